/*
 * Fetches the account profile by building a ProfileInfoRequest from the configured account and
 * password hash. It sends the request through a ProfileApi on the static profile endpoint and
 * needs no per-call arguments.
 */
package app.cloud.sdk.api.request;

import app.cloud.sdk.api.ApiConstants;
import app.cloud.sdk.api.ProfileApi;
import app.cloud.sdk.api.model.ProfileInfoRequest;
import app.cloud.xml.XmlResponse;

import java.io.IOException;

import org.xml.sax.SAXException;

public class ProfileRequest extends BaseRequest {
    @Override
    protected XmlResponse buildRequest(ApiConstants constants) throws IOException, SAXException {
	ProfileInfoRequest request = new ProfileInfoRequest(constants.account, constants.passwordHash);
	return new ProfileApi(ApiConstants.profileEndpoint).fetchProfile(request);
    }
}
