package app.request;

import app.api.Constants;
import app.api.ServiceAreaApi;
import app.api.model.LoginRequest;
import app.api.model.XmlMessage;

import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * Sends a LoginRequest to constants.host with user, MAC, device name and service.
 */
public class UploadExecutor extends RequestExecutor {
    @Override
    protected XmlMessage send(Constants constants) throws IOException, SAXException {
    	// Needs userId and deviceMd5Mac as well as the device name and service fields.
    	LoginRequest rs = new LoginRequest(constants.userId, constants.deviceMd5Mac, constants.deviceName, constants.deviceService);
        ServiceAreaApi saApi = new ServiceAreaApi(constants.host);
        XmlMessage responseMessage = saApi.login(rs);
        return responseMessage;
    }
}
