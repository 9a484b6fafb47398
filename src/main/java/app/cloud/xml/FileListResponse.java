/*
 * Serializes a listing as a root element holding the inherited status, followed by one file
 * element per ShareItem in list order. Callers fill the list returned by getFiles before calling
 * toXml. Each file element carries id, rawfilename, createdtime and size children, and every
 * child's text is passed through TextCodec.encode.
 */
package app.cloud.xml;

import android.util.Xml;

import java.io.StringWriter;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

import app.cloud.util.TextCodec;

public class FileListResponse extends XmlResponse {

	/**
	 * Starts empty and is never replaced, so the list handed out by getFiles is the one toXml
	 * walks; with no items the output holds only status.
	 */
	private List<ShareItem> files = new LinkedList<ShareItem>();


    @Override
    public String toXml() {
        XmlSerializer serializer = Xml.newSerializer();

        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", Boolean.TRUE);

            // The root element is named as the request that this answers.
            serializer.startTag("", "slidingbrowse");

            serializer.startTag("", "status");
            serializer.text(String.valueOf(status));
            serializer.endTag("", "status");

            for (ShareItem entry : files) {
                serializer.startTag("", "file");

                serializer.startTag("", "id");
                serializer.text(TextCodec.encode(entry.getName()));
                serializer.endTag("", "id");
                
                serializer.startTag("", "rawfilename");
                serializer.text(TextCodec.encode(entry.getPath()));
                serializer.endTag("", "rawfilename");
                
                serializer.startTag("", "createdtime");
                serializer.text(TextCodec.encode(entry.getCode()));
                serializer.endTag("", "createdtime");
                
                serializer.startTag("", "size");
                // The size is turned into a string with String.valueOf first, since encode is
                // called only on strings here.
                serializer.text(TextCodec.encode(String.valueOf(entry.getSize())));
                serializer.endTag("", "size");
                
                serializer.endTag("", "file");
            }

            serializer.endTag("", "slidingbrowse");

            serializer.endDocument();

            return writer.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

	/**
	 * Returns the live list, not a copy; items added to it appear in the next toXml call.
	 */
	public List<ShareItem> getFiles() {
		return files;
	}
}
