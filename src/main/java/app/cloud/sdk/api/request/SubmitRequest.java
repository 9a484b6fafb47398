/*
 * Submits files for publishing by packing the configured token and account, the session, token,
 * owner, mime type and file id list into a SubmitFileRequest, then sending it via ApiClient to the
 * info relay.
 */
package app.cloud.sdk.api.request;

import app.cloud.sdk.api.ApiClient;
import app.cloud.sdk.api.ApiConstants;
import app.cloud.sdk.api.model.SubmitFileRequest;
import app.cloud.xml.XmlResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

/**
 * 发布文件的接口调用
 * */

public class SubmitRequest extends BaseRequest {

    private String ownerId = null;

    /**
     * The constructor sets none of the fields from here through password, so each of them reaches
     * SubmitFileRequest as null.
     */
    private String fileName = null;

    private String fileType = null;

    private String fileSize = null;

    private String fileHash = null;

    private String filePath = null;

    private String fileExtension = null;

    private String mimeType = null;

    private String password = null;

    /**
     * The constructor replaces this empty list with the caller's list, so a null argument leaves
     * null here.
     */
    private List<String> fileIds = new ArrayList<String>();

    private String sessionId;

    /**
     * Separate from constants.token; both tokens are passed to SubmitFileRequest.
     */
    private String token;

    public SubmitRequest(String sessionId, String token, String ownerId, String mimeType, List<String> fileIds) {
	this.sessionId = sessionId;
	this.token = token;
	this.ownerId = ownerId;
	this.mimeType = mimeType;
	this.fileIds = fileIds;
    }

    @Override
    protected XmlResponse buildRequest(ApiConstants constants) throws IOException, SAXException {
	SubmitFileRequest request = new SubmitFileRequest(constants.token, constants.account, sessionId, token,
		ownerId, fileName, fileType, fileSize, fileHash, filePath, fileExtension, mimeType, fileIds, password);
	return new ApiClient(constants.infoRelay).submitFile(request);
    }
}
