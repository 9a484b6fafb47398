/*
 * Renames a file or folder on the info relay. buildRequest writes the rename XML itself through
 * ApiClient.toXml, and ApiClient.rename posts it to /fsentry/rename/, reading the reply with
 * ScripStatusParser.
 */
package app.cloud.request;

import app.cloud.sdk.api.ApiClient;
import app.cloud.sdk.api.ApiConstants;
import app.cloud.sdk.api.request.BaseRequest;
import app.cloud.xml.XmlResponse;

import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * Renames a file or folder by id; the reply is a RemoveResponse (status, scrip).
 */
public class RenameRequest extends BaseRequest {

    private String id;

    private boolean folder;

    private boolean groupAware;

    private String newName;

    public RenameRequest(String id, boolean folder, boolean groupAware, String newName) {
	this.id = id;
	this.folder = folder;
	this.groupAware = groupAware;
	this.newName = newName;
    }

    @Override
    protected XmlResponse buildRequest(ApiConstants constants) throws IOException, SAXException {
	// scrip is the current time in milliseconds, so each call sends a new value. Both flags go out
	// as "1" or "0". A null newName drops the rawentryname element, because toXml skips pairs
	// whose value is null.
	String xml = ApiClient.toXml("rename", "token", constants.token, "scrip", String.valueOf(System.currentTimeMillis()),
		"userid", constants.account, "id", id, "isfolder", folder ? "1" : "0", "isgroupaware", groupAware ? "1" : "0",
		"rawentryname", newName);
	return new ApiClient(constants.infoRelay).rename(xml);
    }
}
