/*
 * Registers the endpoint given at construction through registerPns on the service area, using the
 * customer id, device id and device ticket from constants; retries and status mapping come from
 * RequestExecutor.execute.
 */
package app.request;

import app.api.Constants;
import app.api.ServiceAreaApi;
import app.api.model.PnsRegRequest;
import app.api.model.XmlMessage;

import java.io.IOException;

import org.xml.sax.SAXException;

public class DeleteExecutor extends RequestExecutor {
	private String endpoint;
	
	public DeleteExecutor(String ep) {
		endpoint = ep;
	}
	
    @Override
    protected XmlMessage send(Constants constants) throws IOException, SAXException {
    	PnsRegRequest rs = new PnsRegRequest(constants.cusId, constants.deviceId, constants.deviceTicket, endpoint);
        ServiceAreaApi saApi= new ServiceAreaApi(constants.serviceArea);
        return saApi.registerPns(rs);
    }

}
