/*
 * Builds the XML body of a device-browse request from a user id and password fixed at
 * construction. Both builders share one layout: a browseattachabledevice root with userid and then
 * passwd children. One writes the stored password and the other writes ApiConstants.defaultValue
 * in its place. Each call creates a fresh serializer and writer, so one instance can be serialized
 * any number of times.
 */
package app.cloud.xml;

import android.util.Xml;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

import app.cloud.sdk.api.ApiConstants;

public class BrowseDeviceRequest {

    private String userId;

    private String password;

    public BrowseDeviceRequest(String userId, String password) {
        this.userId = userId;
        this.password = password;
    }

    // Same as toXml(), but the password field carries ApiConstants.defaultValue instead of the real password
    public String toXmlWithDefaultPassword() {
        XmlSerializer s = Xml.newSerializer();

        StringWriter writer = new StringWriter();
        try {
            // The output target must be set before startDocument. The serializer writes into the
            // StringWriter, whose contents become the return value once endDocument has closed the
            // tags and flushed.
            s.setOutput(writer);

            s.startDocument("UTF-8", Boolean.TRUE);
            s.startTag("", "browseattachabledevice");

            // userId
            s.startTag("", "userid");
            // Request values are written raw, without TextCodec; XmlSerializer.text still escapes
            // markup characters.
            s.text(this.userId);
            s.endTag("", "userid");

            // password
            s.startTag("", "passwd");
            s.text(ApiConstants.defaultValue);
            s.endTag("", "passwd");

            s.endTag("", "browseattachabledevice");

            s.endDocument();
            return writer.toString();
        } catch (Exception ex) {
            // Any serializer failure, such as an IOException from the writer or an
            // IllegalStateException from a wrong call order, is rethrown unchecked, so callers
            // need not declare it.
            throw new RuntimeException(ex);
        }
    }

    public String toXml() {
        XmlSerializer s = Xml.newSerializer();

        StringWriter writer = new StringWriter();
        try {
            s.setOutput(writer);

            s.startDocument("UTF-8", Boolean.TRUE);
            s.startTag("", "browseattachabledevice");

            // userId
            s.startTag("", "userid");
            s.text(this.userId);
            s.endTag("", "userid");

            // password
            s.startTag("", "passwd");
            s.text(this.password);
            s.endTag("", "passwd");

            s.endTag("", "browseattachabledevice");

            s.endDocument();
            return writer.toString();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

}
