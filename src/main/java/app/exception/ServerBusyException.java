/*
 * API error for server status 3; errorCode is set to 3.
 */
package app.exception;

public class ServerBusyException extends ApiException {

    public ServerBusyException(String msg) {
        super(msg);
        errorCode = 3;
    }

}
