/*
 * Deletes one file on the cloud: buildRequest sends the account, the session token and the stored
 * file id to the info relay host through ApiClient.remove, and returns the parsed reply.
 */
package storage.sdk.cloud.api.request;

import app.cloud.sdk.api.ApiClient;
import app.cloud.sdk.api.ApiConstants;
import app.cloud.sdk.api.request.BaseRequest;
import app.cloud.xml.RemoveRequest;
import app.cloud.xml.XmlResponse;

import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * Removes a file by id; the reply is a RemoveResponse (status, scrip).
 */
public class RemoveFileRequest extends BaseRequest {

    private String fileId;

    public RemoveFileRequest(String fileId) {
	// The id is kept as given, with no check here for null or empty.
	this.fileId = fileId;
    }

    @Override
    protected XmlResponse buildRequest(ApiConstants constants) throws IOException, SAXException {
	RemoveRequest request = new RemoveRequest(constants.account, constants.token, fileId, "0");
	return new ApiClient(constants.infoRelay).remove(request);
    }
}
