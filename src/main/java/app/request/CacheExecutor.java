/*
 * Sends a bound-device update that carries client credentials and headers supplied by the caller;
 * each attempt of the inherited execute loop builds a new request from the current constants.
 */
package app.request;

import app.api.Constants;
import app.api.ServiceAreaApi;
import app.api.model.UserBindToDeviceUpdateRequest;
import app.api.model.XmlMessage;

import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * Sends a UserBindToDeviceUpdateRequest to constants.serviceArea with client id, secret and headers.
 */
public class CacheExecutor extends RequestExecutor {
	/**
	 * The constructor replaces this empty map with the caller's map by reference, so later changes
	 * to that map reach later sends.
	 */
	private android.support.v4.util.ArrayMap<String, String> headers = new android.support.v4.util.ArrayMap<>();
	private String clientId, clientSecret;

	
	public CacheExecutor(String clientId, String clientSecret, android.support.v4.util.ArrayMap<String, String> headers){
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.headers = headers;
	}
	
    @Override
    protected XmlMessage send(Constants constants) throws IOException, SAXException {
       UserBindToDeviceUpdateRequest rs = new UserBindToDeviceUpdateRequest(constants.cusId, clientId, constants.deviceTicket, clientSecret, headers);
        
       ServiceAreaApi saApi= new ServiceAreaApi(constants.serviceArea);
       return saApi.updateBoundDevice(rs);
    }

}
