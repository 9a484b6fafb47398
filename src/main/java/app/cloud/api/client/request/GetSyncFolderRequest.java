package app.cloud.api.client.request;

import app.cloud.sdk.api.ApiClient;
import app.cloud.sdk.api.ApiConstants;
import app.cloud.sdk.api.request.BaseRequest;
import app.cloud.xml.XmlResponse;

import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * Asks for the id of the account's own root folder; the reply is an IdResponse.
 */
public class GetSyncFolderRequest extends BaseRequest {

    @Override
    protected XmlResponse buildRequest(ApiConstants constants) throws IOException, SAXException {
	String xml = ApiClient.toXml("getmysyncfolder", "token", constants.token, "userid", constants.account);
	return new ApiClient(constants.infoRelay).getSyncFolder(xml);
    }
}
