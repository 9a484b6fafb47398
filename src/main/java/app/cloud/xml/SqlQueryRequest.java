/*
 * Builds the XML body of a sqlquery request: a sqlquery element holding userid, keyword and kind,
 * in that order. Unlike CopyFileRequest and RemoveRequest, it carries no token and has no redacted
 * variant. The keyword is written as given, and kind as a decimal integer, so a kind of 2 becomes
 * the text 2.
 */
package app.cloud.xml;

import android.util.Xml;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class SqlQueryRequest {

    private String userId;
    private String keyword;
    private int kind;

    public SqlQueryRequest(String userId, String keyword, int kind) {
        super();
        this.userId = userId;
        this.keyword = keyword;
        this.kind = kind;
    }

    public String toXml() {
        XmlSerializer serializer = Xml.newSerializer();

        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", Boolean.TRUE);

            serializer.startTag("", "sqlquery");

            serializer.startTag("", "userid");
            serializer.text(userId);
            serializer.endTag("", "userid");

            serializer.startTag("", "keyword");
            serializer.text(keyword);
            serializer.endTag("", "keyword");

            serializer.startTag("", "kind");
            serializer.text(String.valueOf(kind));
            serializer.endTag("", "kind");

            serializer.endTag("", "sqlquery");

            serializer.endDocument();

            return writer.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
