/*
 * Copies one file into a folder on the info relay. buildRequest puts the signed-in account and
 * token from the constants, plus both ids, into the XML request object. ApiClient.copy posts it to
 * /file/copy/ and reads the reply with FileParser.
 */
package app.cloud.api.client.request;

import app.cloud.sdk.api.ApiClient;
import app.cloud.sdk.api.ApiConstants;
import app.cloud.sdk.api.request.BaseRequest;
import app.cloud.xml.XmlResponse;

import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * Copies a file into a folder; the reply (CopyFileResponse) carries the new file's id.
 */
public class CopyFileRequest extends BaseRequest {

    private String fileId;

    private String parentId;

    public CopyFileRequest(String fileId, String parentId) {
	this.fileId = fileId;
	this.parentId = parentId;
    }

    @Override
    protected XmlResponse buildRequest(ApiConstants constants) throws IOException, SAXException {
	app.cloud.xml.CopyFileRequest request = new app.cloud.xml.CopyFileRequest(constants.account, constants.token,
		fileId, parentId);
	return new ApiClient(constants.infoRelay).copy(request);
    }
}
