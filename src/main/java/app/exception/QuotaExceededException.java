/*
 * API error for server status 8; errorCode is set to 8.
 */
package app.exception;

public class QuotaExceededException extends ApiException {

    public QuotaExceededException(String msg) {
        super(msg);
        errorCode = 8;
    }

}
