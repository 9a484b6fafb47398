package cloud.storage.client.api.request;

import app.cloud.sdk.api.ApiClient;
import app.cloud.sdk.api.ApiConstants;
import app.cloud.sdk.api.request.BaseRequest;
import app.cloud.xml.XmlResponse;

import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * Looks up the entry a share code stands for; the reply is a ShareCodeInfoResponse (entry id and
 * type).
 */
public class ShareCodeInfoRequest extends BaseRequest {

    private String shareCode;

    public ShareCodeInfoRequest(String shareCode) {
	this.shareCode = shareCode;
    }

    @Override
    protected XmlResponse buildRequest(ApiConstants constants) throws IOException, SAXException {
	String xml = ApiClient.toXml("getinfobysharecode", "token", constants.token, "userid", constants.account,
		"sharecode", shareCode);
	return new ApiClient(constants.infoRelay).getInfoBySharecode(xml);
    }
}
