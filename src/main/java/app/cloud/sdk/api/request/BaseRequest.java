package app.cloud.sdk.api.request;

import android.util.Log;

import app.cloud.exception.ApiException;
import app.cloud.sdk.api.ApiConstants;
import app.cloud.xml.XmlResponse;

import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * One cloud-storage call: a subclass builds and sends its request; execute returns the parsed
 * reply (its status is the server's) or throws ApiException when no reply could be read.
 */
public abstract class BaseRequest {

    protected abstract XmlResponse buildRequest(ApiConstants constants) throws IOException, SAXException;

    public XmlResponse execute(ApiConstants constants) throws ApiException {
	try {
	    return buildRequest(constants);
	} catch (IOException ex) {
	    Log.w(ApiConstants.TAG, getClass().getSimpleName() + ": " + ex.toString());
	    throw new ApiException(getClass().getSimpleName() + ",IOException Error:" + ex.toString());
	} catch (SAXException ex) {
	    Log.e(ApiConstants.TAG, getClass().getSimpleName() + ": " + ex.toString());
	    throw new ApiException(getClass().getSimpleName() + ",SAXException Error:" + ex.toString());
	}
    }
}
