package app.request;

import app.api.Constants;
import app.api.ServiceAreaApi;
import app.api.model.ListProfileRequest;
import app.api.model.XmlMessage;

import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * Lists profiles on constants.host for the customer and friend, using the device ticket.
 */
public class ProfileExecutor extends RequestExecutor {
    @Override
    protected XmlMessage send(Constants constants) throws IOException, SAXException {
    	// constants.host, cusId and deviceTicket must already be set before execute.
    	ListProfileRequest rs = new ListProfileRequest(constants.cusId, constants.friendId, constants.deviceTicket);
        ServiceAreaApi saApi= new ServiceAreaApi(constants.host);
        XmlMessage responseMessage = saApi.listProfile(rs);

        return responseMessage;
    }

}
