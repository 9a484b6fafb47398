package cloud.storage.api.core.request;

import app.cloud.sdk.api.ApiClient;
import app.cloud.sdk.api.ApiConstants;
import app.cloud.sdk.api.request.BaseRequest;
import app.cloud.xml.LoginRequest;
import app.cloud.xml.XmlResponse;

import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * Signs in at the service gateway with the account and its password hash; the reply
 * (LoginResponse) carries the token, the hosts to use and the storage plan.
 */
public class TokenHandler extends BaseRequest {

    @Override
    protected XmlResponse buildRequest(ApiConstants constants) throws IOException, SAXException {
	LoginRequest request = new LoginRequest(constants.account, constants.passwordHash);
	return new ApiClient(constants.serviceGateway).requestToken(request);
    }
}
