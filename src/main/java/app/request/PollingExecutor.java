/*
 * Sends a registration request with the account and password to the registration host, and
 * replaces the shared retry loop with its own. Its execute reads each reply as a StatusResponse:
 * status 0 is returned, statuses 6, 7 and 12 throw with the server's error description, and any
 * other status leads to another try, three in all. Transport and parse errors end the loop at once
 * as exceptions that carry the class name and the cause's message.
 */
package app.request;

import android.util.Log;

import app.api.Constants;
import app.api.ServiceAreaRegistrationApi;
import app.api.model.RegistrationRequest;
import app.api.model.StatusResponse;
import app.api.model.XmlMessage;
import app.exception.MaintenanceException;
import app.exception.MalformedUrlException;
import app.exception.NetworkException;
import app.exception.ResponseParseException;
import app.exception.RetryLimitException;
import app.exception.SessionExpiredException;
import app.exception.UnavailableException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;

import org.xml.sax.SAXException;

public class PollingExecutor extends RequestExecutor {

    /**
     * Needs only constants.account and constants.password; no tickets or service area are read.
     */
    @Override
    protected XmlMessage send(Constants constants) throws IOException, SAXException {
        RegistrationRequest rs = new RegistrationRequest(constants.account, constants.password);
        // Goes to the fixed REGISTER_HOST, not constants.serviceArea.
        ServiceAreaRegistrationApi api = new ServiceAreaRegistrationApi(Constants.REGISTER_HOST);
        return api.register(rs);
    }
    
    /**
     * Declares fewer exceptions than the base execute, because statuses such as 1 or 13 are
     * retried here instead of thrown.
     */
    @Override
    public XmlMessage execute(Constants constants) throws RetryLimitException,
                                                              NetworkException, MaintenanceException,SessionExpiredException,
                                                              UnavailableException,
                                                              ResponseParseException,
                                                              MalformedUrlException {
        StatusResponse sRs;
        // rt counts the attempts whose status fell to the default case.
        int rt =0;;
        int count = 3;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.delete(0, sb.length());
            try {
                // The cast needs register to return a StatusResponse; any other XmlMessage type
                // throws ClassCastException, which none of the catches handle.
                sRs = (StatusResponse)send(constants);
                int iStatus = sRs.getStatus();
                switch (iStatus){
                    case 0:
                            return sRs;
                    // The message is just getErrorDesc, not the class name and status that
                    // RequestExecutor uses.
                    case 6:
                        sb.append(sRs.getErrorDesc());
                        throw new UnavailableException(sb.toString());
                    case 7:
                        sb.append(sRs.getErrorDesc());
                        throw new MaintenanceException(sb.toString());
                    case 12:
                        sb.append(sRs.getErrorDesc());
                        throw new SessionExpiredException(sb.toString());
                    // Statuses 1 to 5, 8 to 11, 13 and unknown values all land here and are
                    // retried.
                    default:
                        rt++;
                        break;
                }
            } catch (MalformedURLException ex) {
                Log.w(Constants.TAG, "BaseHelper: " + ex.getMessage());
                sb.append(PollingExecutor.class.getSimpleName()).append(",").append(" Error:").append(ex.getMessage());
                throw new MalformedUrlException(sb.toString());
            } catch (ProtocolException ex) {
                Log.w(Constants.TAG, "BaseHelper: " + ex.getMessage());
                sb.append(PollingExecutor.class.getSimpleName()).append(",").append("ProtocolException").append(" Error:").append(ex.getMessage());
                throw new NetworkException(sb.toString());
            } catch (IOException ex) {
                Log.w(Constants.TAG, "BaseHelper: " + ex.getMessage());
                sb.append(PollingExecutor.class.getSimpleName()).append(",").append("IOException").append(" Error:").append(ex.getMessage());
                throw new NetworkException(sb.toString());
            } catch (SAXException ex) {
                Log.e(Constants.TAG, "BaseHelper: " + ex.getMessage());
                sb.append(PollingExecutor.class.getSimpleName()).append(",").append(" Error:").append(ex.getMessage());
                throw new ResponseParseException(sb.toString());
            }
        }
        // After three default-case statuses, e.g. 2, 5 and 9, rt is 3 and this throws.
        if (rt >= count) {
            throw new RetryLimitException(PollingExecutor.class.getSimpleName() + "...many");
        }

        return null;
    }

}
