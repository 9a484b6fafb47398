/*
 * API error for server status 13; errorCode is set to 13.
 */
package app.exception;

public class ConflictException extends ApiException {

    public ConflictException(String msg) {
        super(msg);
        errorCode = 13;
    }

}
