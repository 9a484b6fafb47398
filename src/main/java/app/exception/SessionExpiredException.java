/*
 * API error for server status 12, thrown by both executors; errorCode is 12.
 */
package app.exception;

public class SessionExpiredException extends ApiException {
    public SessionExpiredException(String msg) {
        super(msg);
        errorCode = 12;
    }
}
