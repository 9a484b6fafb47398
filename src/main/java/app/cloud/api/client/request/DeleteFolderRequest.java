/*
 * Removes a folder on the info relay. buildRequest packs the account, token, folder id and group
 * flag into a RemoveRequest. ApiClient.removeFolder posts it to /folder/remove/ and reads the
 * reply with ScripResultParser.
 */
package app.cloud.api.client.request;

import app.cloud.sdk.api.ApiClient;
import app.cloud.sdk.api.ApiConstants;
import app.cloud.sdk.api.request.BaseRequest;
import app.cloud.xml.RemoveRequest;
import app.cloud.xml.XmlResponse;

import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * Deletes a folder with everything in it; the reply is a RemoveResponse (status, scrip).
 */
public class DeleteFolderRequest extends BaseRequest {

    private String folderId;

    private boolean groupAware;

    public DeleteFolderRequest(String folderId, boolean groupAware) {
	this.folderId = folderId;
	this.groupAware = groupAware;
    }

    @Override
    protected XmlResponse buildRequest(ApiConstants constants) throws IOException, SAXException {
	// The group flag goes out as text: "1" for true, "0" for false.
	RemoveRequest request = new RemoveRequest(constants.account, constants.token, folderId, groupAware ? "1" : "0");
	return new ApiClient(constants.infoRelay).removeFolder(request);
    }
}
