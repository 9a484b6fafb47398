/*
 * Builds the XML body of a share-code request under a getsharecode root: token, user id, folder
 * flag, entry id and an optional client setting, all fixed at construction. toXml writes the
 * stored token, while toXmlWithDefaultToken writes ApiConstants.defaultValue in its place and is
 * otherwise identical. A change to one layout therefore needs the same change in the other.
 */
package app.cloud.xml;

import android.util.Xml;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

import app.cloud.sdk.api.ApiConstants;

public class ShareCodeRequest {

    private String token;

    private String userId;

    /**
     * Kept as a string and written under the isfolder element, so the caller decides the exact
     * text that stands for true or false.
     */
    private String folder;

    private String entryId;

    private String clientSet;

    public ShareCodeRequest(String token, String userId, String folder, String entryId, String clientSet) {
        this.token = token;
        this.userId = userId;
        this.folder = folder;
        this.entryId = entryId;
        this.clientSet = clientSet;
    }

    // Same as toXml(), but the token field carries ApiConstants.defaultValue instead of the real token
    public String toXmlWithDefaultToken() {
        XmlSerializer s = Xml.newSerializer();

        StringWriter writer = new StringWriter();
        try {
            s.setOutput(writer);

            s.startDocument("UTF-8", Boolean.TRUE);
            s.startTag("", "getsharecode");

            // token
            s.startTag("", "token");
            s.text(ApiConstants.defaultValue);
            s.endTag("", "token");

            // userId
            s.startTag("", "userid");
            // Request values are written without TextCodec, so the serializer's own text escaping
            // is the only transformation applied.
            s.text(this.userId);
            s.endTag("", "userid");

            // folder
            s.startTag("", "isfolder");
            s.text(this.folder);
            s.endTag("", "isfolder");

            // entryId
            s.startTag("", "entryid");
            s.text(this.entryId);
            s.endTag("", "entryid");

            // The clientset element is optional. A null, empty or whitespace-only value omits it
            // entirely, while any other value is written as given, untrimmed; for example, " web "
            // keeps its spaces.
            if (this.clientSet != null && this.clientSet.trim().length() > 0) {
                s.startTag("", "clientset");
                s.text(this.clientSet);
                s.endTag("", "clientset");
            }

            s.endTag("", "getsharecode");
            s.endDocument();
            return writer.toString();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public String toXml() {
        XmlSerializer s = Xml.newSerializer();

        StringWriter writer = new StringWriter();
        try {
            s.setOutput(writer);

            s.startDocument("UTF-8", Boolean.TRUE);
            s.startTag("", "getsharecode");

            // token
            s.startTag("", "token");
            s.text(this.token);
            s.endTag("", "token");

            // userId
            s.startTag("", "userid");
            s.text(this.userId);
            s.endTag("", "userid");

            // folder
            s.startTag("", "isfolder");
            s.text(this.folder);
            s.endTag("", "isfolder");

            // entryId
            s.startTag("", "entryid");
            s.text(this.entryId);
            s.endTag("", "entryid");

            if (this.clientSet != null && this.clientSet.trim().length() > 0) {
                s.startTag("", "clientset");
                s.text(this.clientSet);
                s.endTag("", "clientset");
            }

            s.endTag("", "getsharecode");
            s.endDocument();
            return writer.toString();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

}
