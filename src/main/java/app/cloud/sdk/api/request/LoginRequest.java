/*
 * Sends a login as a ShareCodeRequest to the info relay through ApiClient.sendShareCode. The
 * request carries the configured token and account plus the given user name, password and device
 * id.
 */
package app.cloud.sdk.api.request;

import app.cloud.sdk.api.ApiClient;
import app.cloud.sdk.api.ApiConstants;
import app.cloud.xml.ShareCodeRequest;
import app.cloud.xml.XmlResponse;

import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * 登陆向外提供的类
 * */

public class LoginRequest extends BaseRequest {

    private String userName;

    private String password;

    /**
     * Passed on unchanged, so a null argument is sent as null.
     */
    private String deviceId = null;

    public LoginRequest(String userName, String password, String deviceId) {
	this.userName = userName;
	this.password = password;
	this.deviceId = deviceId;
    }

    @Override
    protected XmlResponse buildRequest(ApiConstants constants) throws IOException, SAXException {
	ShareCodeRequest request = new ShareCodeRequest(constants.token, constants.account, userName, password,
		deviceId);
	return new ApiClient(constants.infoRelay).sendShareCode(request);
    }

}
