/*
 * Serializes the result of a share-code lookup as a getinfobysharecode element holding status,
 * entry id and entry type. Status is written as a decimal number, while both entry fields pass
 * through TextCodec.encode. Only the entry id can be read back; the entry type is set for output
 * and has no getter.
 */
package app.cloud.xml;

import android.util.Xml;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

import app.cloud.util.TextCodec;

public class ShareCodeInfoResponse extends XmlResponse {

    private String entryId;

    private String entryType;

    @Override
    public String toXml() {
        XmlSerializer s = Xml.newSerializer();

        StringWriter writer = new StringWriter();
        try {
            s.setOutput(writer);

            s.startDocument("UTF-8", Boolean.TRUE);
            s.startTag("", "getinfobysharecode");

            // status
            s.startTag("", "status");
            s.text(String.valueOf(this.status));
            s.endTag("", "status");

            // entryId
            s.startTag("", "entryid");
            s.text(TextCodec.encode(this.entryId));
            s.endTag("", "entryid");

            // entryType
            s.startTag("", "entrytype");
            s.text(TextCodec.encode(this.entryType));
            s.endTag("", "entrytype");

            s.endTag("", "getinfobysharecode");

            s.endDocument();
            return writer.toString();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public String getEntryId() {
        return entryId;
    }

    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }

    public void setEntryType(String entryType) {
        this.entryType = entryType;
    }

}
