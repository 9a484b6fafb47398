/*
 * Client for the service-area lookup and registration endpoints. Each method logs a masked or
 * redacted form of its request, posts the full XML through sendRequest, and casts the handler's
 * model to the response type.
 */
package app.api;

import app.api.handler.ErrorHandler;
import app.api.handler.ServiceAreaHandler;
import app.api.model.CredentialsRequest;
import app.api.model.RegistrationRequest;
import app.api.model.ServiceAreaResponse;
import app.api.model.StatusResponse;
import app.util.StringUtils;

import java.io.IOException;

import org.xml.sax.SAXException;

public class ServiceAreaRegistrationApi extends BaseApi {

    public ServiceAreaRegistrationApi(String host) {
        super(host);
    }

    public ServiceAreaResponse getServiceArea(CredentialsRequest request)
            throws IOException, SAXException {

        String xml = request.toXml();
        // The log gets toXmlMasked, while the full XML is what gets sent.
        StringUtils.logXml(request.toXmlMasked());

        ServiceAreaResponse response;
        response = (ServiceAreaResponse)
                super.sendRequest("/aae/getservicearea/", xml, new ServiceAreaHandler());

        return response;
    }

    public StatusResponse register(RegistrationRequest request)
            throws IOException, SAXException {

        String xml = request.toXml();
        StringUtils.logXml(request.toRedactedXml());

        StatusResponse response;
        // This path has no trailing slash, unlike the other paths, and its reply is parsed by
        // ErrorHandler into a StatusResponse.
        response = (StatusResponse)
                super.sendRequest("/aae/registration", xml, new ErrorHandler());

        return response;
    }

}
