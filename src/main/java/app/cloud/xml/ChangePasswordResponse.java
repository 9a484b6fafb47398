/*
 * Writes a minimal changepassword document whose only content is the status inherited from
 * XmlResponse, turned into text with String.valueOf and left unencoded. Serializer failures are
 * rethrown as RuntimeException with the cause attached.
 */
package app.cloud.xml;

import android.util.Xml;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class ChangePasswordResponse extends XmlResponse {

    @Override
    public String toXml() {
        final XmlSerializer serializer = Xml.newSerializer();
        final StringWriter stringWriter = new StringWriter();
        try {
            serializer.setOutput(stringWriter);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "changepassword");
            serializer.startTag("", "status");
            serializer.text(String.valueOf(status));
            serializer.endTag("", "status");
            serializer.endTag("", "changepassword");
            serializer.endDocument();
            return stringWriter.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
