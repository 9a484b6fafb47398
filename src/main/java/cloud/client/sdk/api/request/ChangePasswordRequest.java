package cloud.client.sdk.api.request;

import app.cloud.sdk.api.ApiClient;
import app.cloud.sdk.api.ApiConstants;
import app.cloud.sdk.api.request.BaseRequest;
import app.cloud.xml.XmlResponse;
import app.util2.Md5;

import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * Changes the account's password at the service gateway: sends the current password hash and the
 * hash (md5 hex of the lower-cased text) of the new one; the reply is a ChangePasswordResponse.
 */
public class ChangePasswordRequest extends BaseRequest {

    private String newPassword;

    public ChangePasswordRequest(String newPassword) {
	this.newPassword = newPassword;
    }

    @Override
    protected XmlResponse buildRequest(ApiConstants constants) throws IOException, SAXException {
	app.cloud.xml.ChangePasswordRequest request = new app.cloud.xml.ChangePasswordRequest(constants.account,
		constants.passwordHash, Md5.md5Hex(newPassword.toLowerCase()));
	return new ApiClient(constants.serviceGateway).changePassword(request);
    }
}
