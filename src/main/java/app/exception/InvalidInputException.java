/*
 * API error for server status 2; errorCode is set to 2.
 */
package app.exception;

public class InvalidInputException extends ApiException {

    public InvalidInputException(String msg) {
       super(msg);
       errorCode = 2;
    }

}
