/*
 * Holds a username and password for the bound-device lookup: send combines them with the customer
 * id and device ticket from constants. The inherited execute calls send up to three times and
 * turns the returned status into a result or an exception.
 */
package app.request;

import app.api.Constants;
import app.api.ServiceAreaApi;
import app.api.model.BindDeviceListRequest;
import app.api.model.XmlMessage;

import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * Lists bound devices on constants.serviceArea, passing the username and password given at construction.
 */
public class AuthExecutor extends RequestExecutor {
	private String username, password;
	
	public AuthExecutor(String username, String password){
		this.username = username;
		this.password = password;
	}
	
    @Override
    protected XmlMessage send(Constants constants) throws IOException, SAXException {
    	BindDeviceListRequest rs = new BindDeviceListRequest(constants.cusId, username, constants.deviceTicket, password);
    	ServiceAreaApi saApi= new ServiceAreaApi(constants.serviceArea);
        return saApi.listBoundDevices(rs);
    }
}
