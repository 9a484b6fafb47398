package app.request;

import app.api.Constants;
import app.api.ServiceAreaApi;
import app.api.model.LoginRequest;
import app.api.model.XmlMessage;

import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * Sends a LoginRequest to constants.serviceArea with the account, password and the phone's md5 id and description.
 */
public class UploadExecutor extends RequestExecutor {
    @Override
    protected XmlMessage send(Constants constants) throws IOException, SAXException {
    	// Needs the account and password as well as the phone's md5 id and description.
    	LoginRequest rs = new LoginRequest(constants.account, constants.password, constants.androidId, constants.deviceDescription);
        ServiceAreaApi saApi = new ServiceAreaApi(constants.serviceArea);
        return saApi.login(rs);
    }
}
