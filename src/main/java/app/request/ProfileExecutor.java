package app.request;

import app.api.Constants;
import app.api.ServiceAreaApi;
import app.api.model.ListProfileRequest;
import app.api.model.XmlMessage;

import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * Lists profiles on constants.serviceArea for the customer, using the user and device tickets.
 */
public class ProfileExecutor extends RequestExecutor {
    @Override
    protected XmlMessage send(Constants constants) throws IOException, SAXException {
    	// constants.serviceArea, cusId and deviceTicket must already be set before execute.
    	ListProfileRequest rs = new ListProfileRequest(constants.cusId, constants.userTicket, constants.deviceTicket);
        ServiceAreaApi saApi= new ServiceAreaApi(constants.serviceArea);
        return saApi.listProfile(rs);
    }

}
