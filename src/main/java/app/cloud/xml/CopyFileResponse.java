/*
 * Serializes the outcome of a copy into a copy element holding status, fileid and failid children.
 * Status comes from the XmlResponse superclass and is written with String.valueOf. The two id
 * strings are set through setters and passed through TextCodec.encode before being written.
 */
package app.cloud.xml;

import android.util.Xml;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

import app.cloud.util.TextCodec;

public class CopyFileResponse extends XmlResponse {
	private  String fileId;
	private  String failId;
	
	@Override
	public String toXml() {
        XmlSerializer serializer = Xml.newSerializer();

        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", Boolean.TRUE);

            serializer.startTag("", "copy");

            serializer.startTag("", "status");
            serializer.text(String.valueOf(status));
            serializer.endTag("", "status");
            
            serializer.startTag("", "fileid");
            // Both ids go through TextCodec.encode here, unlike the raw values CopyFileRequest
            // writes.
            serializer.text(TextCodec.encode(fileId));
            serializer.endTag("", "fileid");
            
            serializer.startTag("", "failid");
            serializer.text(TextCodec.encode(failId));
            serializer.endTag("", "failid");

            serializer.endTag("", "copy");

            serializer.endDocument();

            return writer.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
	}

	/**
	 * Returns the field exactly as last set; encoding is applied only when toXml writes it.
	 */
	public String getFileId() {
		return fileId;
	}

	public void setFailId(String failId) {
		this.failId = failId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}
}
