/*
 * API error for server status 6, thrown by both executors; errorCode is 6.
 */
package app.exception;

public class UnavailableException extends ApiException {
    public UnavailableException(String msg) {
        super(msg);
        errorCode = 6;
    }
}
