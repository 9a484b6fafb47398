/*
 * Keeps no state of its own; the inherited execute retries the logout and maps its status.
 */
package app.request;

import app.api.Constants;
import app.api.ServiceAreaApi;
import app.api.model.LogoutRequest;
import app.api.model.XmlMessage;

import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * Sends a LogoutRequest to constants.serviceArea for the current customer and device.
 */
public class LogoutExecutor extends RequestExecutor {

    @Override
    protected XmlMessage send(Constants constants) throws IOException, SAXException {
        // Built from constants on each attempt, so cusId, deviceId and deviceTicket must be set
        // before execute is called.
        LogoutRequest rs = new LogoutRequest(constants.cusId, constants.deviceId, constants.deviceTicket);
        ServiceAreaApi saApi= new ServiceAreaApi(constants.serviceArea);
        return saApi.logout(rs);
    }

}
