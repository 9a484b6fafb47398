/*
 * Shared base for the request executors: a subclass supplies send, which builds one request from
 * Constants and posts it, and execute wraps send in up to three attempts. The status of each reply
 * picks the outcome: 0 returns the message, 1 to 13 throw the matching ApiException subclass, and
 * any other value is retried until a third miss raises RetryLimitException. Transport and XML
 * failures are logged and turned into ApiException types at once, so only unknown statuses cause a
 * retry.
 */
package app.request;

import android.util.Log;

import app.api.Constants;
import app.api.model.XmlMessage;
import app.exception.AccessDeniedException;
import app.exception.ConflictException;
import app.exception.DuplicateException;
import app.exception.ForbiddenException;
import app.exception.InvalidInputException;
import app.exception.MaintenanceException;
import app.exception.MalformedUrlException;
import app.exception.NetworkException;
import app.exception.QuotaExceededException;
import app.exception.QuotaLimitException;
import app.exception.RateLimitException;
import app.exception.ResponseParseException;
import app.exception.RetryLimitException;
import app.exception.ServerBusyException;
import app.exception.SessionExpiredException;
import app.exception.TimeoutException;
import app.exception.UnavailableException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;

import org.xml.sax.SAXException;

public abstract class RequestExecutor {
    /**
     * Called once per attempt, so implementations build a fresh request each time; the checked
     * failures are left for execute to translate.
     */
    protected abstract XmlMessage send(Constants constants) throws IOException, SAXException;

    /**
     * The only public entry point; the caller must fill constants with the fields its subclass
     * reads before calling.
     */
    public XmlMessage execute(Constants constants) throws AccessDeniedException,
                                                          ConflictException, QuotaExceededException, ServerBusyException,
                                                          RetryLimitException,
                                                          NetworkException, MaintenanceException, InvalidInputException,
                                                          TimeoutException,
                                                          DuplicateException, SessionExpiredException, RateLimitException,
                                                          UnavailableException,
                                                          ResponseParseException,
                                                          ForbiddenException,
                                                          QuotaLimitException,
                                                          MalformedUrlException {
        XmlMessage responseMessage;
        // rt counts the attempts whose status hit the default case; count is both the attempt
        // limit and the threshold for giving up.
        int rt =0;;
        int count = 3;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            // Clears the text of the previous attempt, because the status prefix is appended on
            // every attempt and would otherwise pile up across retries.
            sb.delete(0, sb.length());
            try {
            	responseMessage = send(constants);
                // The prefix is the runtime subclass name plus the status, e.g.
                // "LogoutExecutor(12)" for a LogoutExecutor reply with status 12.
                sb.append(this.getClass().getSimpleName()).append("(").append(responseMessage.getStatus()).append(")");
                // Each status from 1 to 13 throws the exception whose errorCode equals that
                // status.
                switch (responseMessage.getStatus()) {
                    case 0: return responseMessage;
                    case 1: throw new AccessDeniedException(sb.toString());
                    case 2: throw new InvalidInputException(sb.toString());
                    case 3: throw new ServerBusyException(sb.toString());
                    case 4: throw new TimeoutException(sb.toString());
                    case 5: throw new ForbiddenException(sb.toString());
                    case 6: throw new UnavailableException(sb.toString());
                    case 7: throw new MaintenanceException(sb.toString());
                    case 8: throw new QuotaExceededException(sb.toString());
                    case 9: throw new RateLimitException(sb.toString());
                    case 10: throw new QuotaLimitException(sb.toString());
                    case 11: throw new DuplicateException(sb.toString());
                    case 12: throw new SessionExpiredException(sb.toString());
                    case 13: throw new ConflictException(sb.toString());
                    // Unknown statuses such as 14 or -1 count toward the limit and loop again.
                    default: rt++; break;
                }
            } catch (MalformedURLException ex) {
                Log.w(Constants.TAG, "BaseHelper: " + ex.getMessage());
                sb.append(this.getClass().getSimpleName()).append(",").append("MalformedURLException").append(" Error:").append(ex.getMessage());
                // No transport or parse failure is retried; each one exits the loop the first time
                // it occurs.
                throw new MalformedUrlException(sb.toString());
            } catch (ProtocolException ex) {
                Log.w(Constants.TAG, "BaseHelper: " + ex.getMessage());
                sb.append(this.getClass().getSimpleName()).append(",").append("ProtocolException").append(" Error:").append(ex.getMessage());
                throw new NetworkException(sb.toString());
            } catch (IOException ex) {
                Log.w(Constants.TAG, "BaseHelper: " + ex.getMessage());
                sb.append(this.getClass().getSimpleName()).append(",").append("IOException").append(" Error:").append(ex.getMessage());
                throw new NetworkException(sb.toString());
            } catch (SAXException ex) {
                // Parse failures are logged at error level, while the network cases are logged at
                // warning level.
                Log.e(Constants.TAG, "BaseHelper: " + ex.getMessage());
                sb.append(this.getClass().getSimpleName()).append(",").append("SAXException").append(" Error:").append(ex.getMessage());
                throw new ResponseParseException(sb.toString());
            }
        }
        // Three unknown statuses, e.g. 99, 99 and 99, leave rt at 3 and raise this.
        if (rt >= count) {
            throw new RetryLimitException(this.getClass().getSimpleName() + "...many");
        }

        return null;
    }
}
