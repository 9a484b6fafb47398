package app.request;

import app.api.Constants;
import app.api.ServiceAreaApi;
import app.api.model.OfflineNotificationRequest;
import app.api.model.XmlMessage;

import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * Sends an OfflineNotificationRequest to constants.serviceArea with the resource given at construction.
 */
public class ReportExecutor extends RequestExecutor {
	private String resource;
	
	/**
	 * The resource string is stored as given and sent unchanged on every attempt.
	 */
	public ReportExecutor(String rs) {
		resource = rs;
	}
	
    @Override
    protected XmlMessage send(Constants constants) throws IOException, SAXException {
    	OfflineNotificationRequest rs = new OfflineNotificationRequest(constants.cusId, resource, constants.deviceTicket);

        ServiceAreaApi saApi= new ServiceAreaApi(constants.serviceArea);
        return saApi.setOfflineNotification(rs);
    }

}
