package app.cloud.api.client.request;

import app.cloud.sdk.api.ApiClient;
import app.cloud.sdk.api.ApiConstants;
import app.cloud.sdk.api.request.BaseRequest;
import app.cloud.xml.XmlResponse;

import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * Creates a folder under a parent folder; the reply (IdResponse) carries the folder's id.
 */
public class CreateFolderRequest extends BaseRequest {

    private String parentId;

    private String name;

    private String attribute;

    /**
     * An empty attribute is left out of the request.
     */
    public CreateFolderRequest(String parentId, String name, String attribute) {
	this.parentId = parentId;
	this.name = name;
	this.attribute = attribute;
    }

    @Override
    protected XmlResponse buildRequest(ApiConstants constants) throws IOException, SAXException {
	String xml = ApiClient.toXml("create", "token", constants.token, "userid", constants.account, "parent", parentId,
		"rawfoldername", name, "attribute", (attribute == null || attribute.length() == 0) ? null : attribute);
	return new ApiClient(constants.infoRelay).createFolder(xml);
    }
}
