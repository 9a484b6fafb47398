/*
 * Thrown after three attempts that all got unhandled statuses; errorCode is 30.
 */
package app.exception;

public class RetryLimitException extends ApiException {

    public RetryLimitException(String msg) {
        super(msg);
        errorCode = 30;
    }

}
