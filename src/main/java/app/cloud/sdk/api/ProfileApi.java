package app.cloud.sdk.api;

import app.cloud.sdk.api.model.ProfileInfoRequest;
import app.cloud.xml.XmlResponse;
import e.a.a.a.xml.ServiceTimeParser;

import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * The service gateway lookup: which gateway serves the account (status, servicegateway, time).
 */
public class ProfileApi extends ApiClient {

    public ProfileApi(String host) {
        super(host);
    }

    public XmlResponse fetchProfile(ProfileInfoRequest request) throws IOException, SAXException {
        return sendRequest(PATH_SERVICE_GATEWAY, request.toXml(), null, new ServiceTimeParser(), null);
    }
}
