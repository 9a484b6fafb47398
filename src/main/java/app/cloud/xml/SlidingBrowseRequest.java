/*
 * Builds the XML body of a slidingbrowse request for one folder. Four constructors fill different
 * subsets of the fields and leave the rest at their defaults. Both serializers always write token,
 * userid and folderid, and write each remaining element only when its field holds a non-default
 * value. toXml and toRedactedXml share every condition and differ only in the token text, so a
 * change to one condition must be mirrored in the other.
 */
package app.cloud.xml;

import android.util.Xml;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

import app.cloud.sdk.api.ApiConstants;

public class SlidingBrowseRequest {
    private String token;
    private String userId;
    private String folderId;
    /**
     * 0 means no timestamp: the timestamp element is emitted only for a non-zero value, negative
     * ones included.
     */
    private long timestamp = 0L;
    /**
     * Only the first constructor sets this; at 0 the durationinsecond element is omitted.
     */
    private int durationInSeconds = 0;
    /**
     * The fetchamount and isforwardfetch elements are written together only when this is above 0,
     * so a zero or negative amount drops both.
     */
    private int fetchAmount = 0;
    /**
     * The default 1 reaches the XML only when fetchAmount is positive, and any int is written as
     * its decimal text.
     */
    private int forwardFetch = 1;
    /**
     * Set only by the fourth constructor; null omits the rawfilename element, but an empty string
     * is still written as an empty element.
     */
    private String rawFileName;
    /**
     * Both null and empty omit the filenamefilter element.
     */
    private String fileNameFilter;
    
    /**
     * Time-window form: fetchAmount stays 0, so no fetch elements are written, and forwardFetch
     * keeps its default without appearing in the output.
     */
    public SlidingBrowseRequest(String token, String userId, String folderId,
			long timestamp, int durationInSeconds) {
		super();
		this.token = token;
		this.userId = userId;
		this.folderId = folderId;
		this.timestamp = timestamp;
		this.durationInSeconds = durationInSeconds;
	}

    /**
     * Count form: with fetchAmount 20 and forwardFetch 0 the output gains fetchamount 20 and
     * isforwardfetch 0, and durationinsecond is omitted because durationInSeconds stays 0.
     */
    public SlidingBrowseRequest(String token, String userId, String folderId,
			long timestamp, int fetchAmount, int forwardFetch) {
		super();
		this.token = token;
		this.userId = userId;
		this.folderId = folderId;
		this.timestamp = timestamp;
		this.fetchAmount = fetchAmount;
		this.forwardFetch = forwardFetch;
	}
    
    /**
     * Same as the previous constructor plus a name filter; a null or empty pattern yields exactly
     * the XML of that constructor.
     */
    public SlidingBrowseRequest(String token, String userId, String folderId,
			long timestamp, int fetchAmount, int forwardFetch, String pattern) {
		super();
		this.token = token;
		this.userId = userId;
		this.folderId = folderId;
		this.timestamp = timestamp;
		this.fetchAmount = fetchAmount;
		this.forwardFetch = forwardFetch;
		this.fileNameFilter = pattern;
	}
    
    
    
    /**
     * File-name form: timestamp stays 0L, so no timestamp element is written and rawfilename is
     * sent instead; with fetchAmount 0 the output is token, userid, folderid, rawfilename and the
     * filter if non-empty.
     */
    public SlidingBrowseRequest(String token, String userId, String folderId,
			String fileName, int fetchAmount, int forwardFetch, String pattern) {
		super();
		this.token = token;
		this.userId = userId;
		this.folderId = folderId;
		this.rawFileName = fileName;
		this.fetchAmount = fetchAmount;
		this.forwardFetch = forwardFetch;
		this.fileNameFilter = pattern;
	}

	/**
	 * Mirrors toXml with ApiConstants.TOKEN in the token element.
	 */
	public String toRedactedXml() {
        XmlSerializer serializer = Xml.newSerializer();

        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", Boolean.TRUE);

            serializer.startTag("", "slidingbrowse");

            serializer.startTag("", "token");
            serializer.text(ApiConstants.TOKEN);
            serializer.endTag("", "token");

            serializer.startTag("", "userid");
            serializer.text(userId);
            serializer.endTag("", "userid");

            serializer.startTag("", "folderid");
            serializer.text(folderId);
            serializer.endTag("", "folderid");
            
            if (timestamp!=0L) {
            	serializer.startTag("", "timestamp");
                serializer.text(String.valueOf(timestamp));
                serializer.endTag("", "timestamp");
			}
            
            // The test is != 0, not > 0, so a negative duration is still written.
            if (durationInSeconds!=0) {
				serializer.startTag("", "durationinsecond");
				serializer.text(String.valueOf(durationInSeconds));
				serializer.endTag("", "durationinsecond");
			}
            
            if (fetchAmount>0) {
            	serializer.startTag("", "fetchamount");
                serializer.text(String.valueOf(fetchAmount));
                serializer.endTag("", "fetchamount");
                serializer.startTag("", "isforwardfetch");
                serializer.text(String.valueOf(forwardFetch));
                serializer.endTag("", "isforwardfetch");
			}

            if (rawFileName!=null) {
				serializer.startTag("", "rawfilename");
				serializer.text(rawFileName);
				serializer.endTag("", "rawfilename");
			}
            
            if (fileNameFilter!=null && fileNameFilter.length()>0) {
            	serializer.startTag("", "filenamefilter");
                serializer.text(fileNameFilter);
                serializer.endTag("", "filenamefilter");
			}
            
            serializer.endTag("", "slidingbrowse");

            serializer.endDocument();

            return writer.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
	}
	
	public String toXml() {
        XmlSerializer serializer = Xml.newSerializer();

        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", Boolean.TRUE);

            serializer.startTag("", "slidingbrowse");

            serializer.startTag("", "token");
            serializer.text(token);
            serializer.endTag("", "token");

            serializer.startTag("", "userid");
            serializer.text(userId);
            serializer.endTag("", "userid");

            serializer.startTag("", "folderid");
            serializer.text(folderId);
            serializer.endTag("", "folderid");
            
            if (timestamp!=0L) {
            	serializer.startTag("", "timestamp");
                serializer.text(String.valueOf(timestamp));
                serializer.endTag("", "timestamp");
			}
            
            if (durationInSeconds!=0) {
				serializer.startTag("", "durationinsecond");
				serializer.text(String.valueOf(durationInSeconds));
				serializer.endTag("", "durationinsecond");
			}
            
            // isforwardfetch is nested in this branch, so the direction is never sent without an
            // amount; for example, fetchAmount 20 and forwardFetch 1 give fetchamount 20 then
            // isforwardfetch 1.
            if (fetchAmount>0) {
            	serializer.startTag("", "fetchamount");
                serializer.text(String.valueOf(fetchAmount));
                serializer.endTag("", "fetchamount");
                serializer.startTag("", "isforwardfetch");
                serializer.text(String.valueOf(forwardFetch));
                serializer.endTag("", "isforwardfetch");
			}

            if (rawFileName!=null) {
				serializer.startTag("", "rawfilename");
				serializer.text(rawFileName);
				serializer.endTag("", "rawfilename");
			}
            
            if (fileNameFilter!=null && fileNameFilter.length()>0) {
            	serializer.startTag("", "filenamefilter");
                serializer.text(fileNameFilter);
                serializer.endTag("", "filenamefilter");
			}
            
            serializer.endTag("", "slidingbrowse");

            serializer.endDocument();

            return writer.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
	}
}
