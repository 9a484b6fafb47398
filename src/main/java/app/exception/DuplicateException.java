/*
 * API error for server status 11; errorCode is set to 11.
 */
package app.exception;

public class DuplicateException extends ApiException {
    public DuplicateException(String msg){
        super(msg);
        errorCode = 11;
    }
}
