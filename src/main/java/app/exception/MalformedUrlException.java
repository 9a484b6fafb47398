/*
 * Wraps a MalformedURLException raised by send; errorCode is set to 1.
 */
package app.exception;

public class MalformedUrlException extends ApiException {
    public MalformedUrlException(String msg){
        super(msg);
        errorCode = 1;
    }
}
