/*
 * API error for server status 4; errorCode is set to 4.
 */
package app.exception;

public class TimeoutException extends ApiException {
    public TimeoutException(String msg) {
       super(msg);
       errorCode = 4;
    }
}
