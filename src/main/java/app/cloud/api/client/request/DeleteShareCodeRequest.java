/*
 * Drops the share code of one entry. buildRequest passes the token, account, entry type and entry
 * id to the XML request object. ApiClient.deleteShareCode posts it to /sharecode/deletesharecode/
 * and parses the reply with ScripParser.
 */
package app.cloud.api.client.request;

import app.cloud.sdk.api.ApiClient;
import app.cloud.sdk.api.ApiConstants;
import app.cloud.sdk.api.request.BaseRequest;
import app.cloud.xml.XmlResponse;

import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * Deletes the share code of an entry; the reply is a DeleteShareCodeResponse.
 */
public class DeleteShareCodeRequest extends BaseRequest {

    private String entryType;

    private String entryId;

    public DeleteShareCodeRequest(String entryType, String entryId) {
	this.entryType = entryType;
	this.entryId = entryId;
    }

    @Override
    protected XmlResponse buildRequest(ApiConstants constants) throws IOException, SAXException {
	// The token comes before the account here, the reverse of the copy request's argument order;
	// the last argument is always null.
	app.cloud.xml.DeleteShareCodeRequest request = new app.cloud.xml.DeleteShareCodeRequest(constants.token,
		constants.account, entryType, entryId, null);
	return new ApiClient(constants.infoRelay).deleteShareCode(request);
    }
}
