/*
 * Checked API error for server status 1; errorCode is set to 1.
 */
package app.exception;

public class AccessDeniedException extends ApiException {

    public AccessDeniedException(String msg) {
        super(msg);
        errorCode = 1;
    }

}
