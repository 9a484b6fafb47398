/*
 * Asks for the devices attachable to the account: buildRequest sends the account and password hash
 * to the service gateway through ApiClient and returns the parsed reply.
 */
package engine.cloud.api.core.request;

import app.cloud.sdk.api.ApiClient;
import app.cloud.sdk.api.ApiConstants;
import app.cloud.sdk.api.request.BaseRequest;
import app.cloud.xml.BrowseDeviceRequest;
import app.cloud.xml.XmlResponse;

import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * Lists the devices attached to the account with their storage plans (BrowseDevicesResponse).
 */
public class BrowseDevicesRequest extends BaseRequest {

    @Override
    protected XmlResponse buildRequest(ApiConstants constants) throws IOException, SAXException {
	// Needs the password hash, not a session token, in the constants.
	BrowseDeviceRequest request = new BrowseDeviceRequest(constants.account, constants.passwordHash);
	return new ApiClient(constants.serviceGateway).browseAttachableDevice(request);
    }
}
