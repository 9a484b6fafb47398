package app.request;

import app.api.Constants;
import app.api.ServiceAreaRegistrationApi;
import app.api.model.CredentialsRequest;
import app.api.model.XmlMessage;

import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * Sends a credentials request to the fixed SERVICE_AREA_HOST rather than constants.serviceArea.
 */
public class ServiceCallExecutor extends RequestExecutor {
    @Override
    protected XmlMessage send(Constants constants) throws IOException, SAXException {
    	// Built fresh on every attempt, so retries resend the same account and password.
    	CredentialsRequest rs = new CredentialsRequest(constants.account, constants.password);
        ServiceAreaRegistrationApi api = new ServiceAreaRegistrationApi(Constants.SERVICE_AREA_HOST);
        return api.getServiceArea(rs);
    }
}
