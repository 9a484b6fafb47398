package app.cloud.sdk.api;

import app.cloud.xml.SqlQueryRequest;
import app.cloud.xml.XmlResponse;
import e.a.a.a.xml.EntryListHandler;

import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * The search server's keyword query (sqlquery). Its XML carries no token, so the token of the
 * constants goes in the cookie.
 */
public class BaseResponse extends ApiClient {

    public BaseResponse(String host) {
        super(host);
    }

    public XmlResponse query(SqlQueryRequest request, ApiConstants constants) throws IOException, SAXException {
        return sendRequest(PATH_SQL_QUERY, request.toXml(), request.toXml(), new EntryListHandler(), constants.token);
    }
}
