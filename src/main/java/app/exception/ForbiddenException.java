/*
 * API error for server status 5; errorCode is set to 5.
 */
package app.exception;

public class ForbiddenException extends ApiException {
    public ForbiddenException(String msg) {
        super(msg);
        errorCode = 5;
    }
}
