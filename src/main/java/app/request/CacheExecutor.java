package app.request;

import app.api.Constants;
import app.api.ServiceAreaApi;
import app.api.model.UserBindToDeviceUpdateRequest;
import app.api.model.XmlMessage;

import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * Sends a UserBindToDeviceUpdateRequest to constants.host with client id, secret and headers.
 */
public class CacheExecutor extends RequestExecutor {
	private a.b.f.h.a_2<String, String> headers = new a.b.f.h.a_2<>();
	private String clientId, clientSecret;

	
	/**
	 * The map passed in replaces the field's initial one; the caller's instance itself is kept and
	 * sent.
	 */
	public CacheExecutor(String clientId, String clientSecret, a.b.f.h.a_2<String, String> headers){
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.headers = headers;
	}
	
    @Override
    protected XmlMessage send(Constants constants) throws IOException, SAXException {
       UserBindToDeviceUpdateRequest rs = new UserBindToDeviceUpdateRequest(constants.cusId, clientId, constants.deviceTicket, clientSecret, headers);
        
       ServiceAreaApi saApi= new ServiceAreaApi(constants.host);
       XmlMessage responseMessage= saApi.updateBoundDevice(rs);
       
       return responseMessage;
    }

}
