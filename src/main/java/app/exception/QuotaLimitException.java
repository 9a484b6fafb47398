/*
 * API error for server status 10; errorCode is set to 10.
 */
package app.exception;

public class QuotaLimitException extends ApiException {
    public QuotaLimitException(String msg){
        super(msg);
        errorCode = 10;
    }

}
