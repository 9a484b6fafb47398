/*
 * API error for server status 9; errorCode is set to 9.
 */
package app.exception;

public class RateLimitException extends ApiException {
    public RateLimitException(String msg){
        super(msg);
        errorCode = 9;
    }
}
