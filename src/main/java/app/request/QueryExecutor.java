package app.request;

import app.api.Constants;
import app.api.ServiceAreaApi;
import app.api.model.UnregisterRequest;
import app.api.model.XmlMessage;

import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * Sends an UnregisterRequest to constants.serviceArea for the name given at construction.
 */
public class QueryExecutor extends RequestExecutor {
	private String name;
	
	/**
	 * The name goes into every attempt's request together with cusId and deviceTicket.
	 */
	public QueryExecutor(String name) {
		this.name = name;
	}
	
    @Override
    protected XmlMessage send(Constants constants) throws IOException, SAXException {
        UnregisterRequest rs = new UnregisterRequest(constants.cusId, constants.deviceTicket, name);
        ServiceAreaApi saApi= new ServiceAreaApi(constants.serviceArea);
        return saApi.unregister(rs);
    }

}
