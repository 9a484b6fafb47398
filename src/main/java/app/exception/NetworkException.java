/*
 * Wraps I/O and protocol failures from send; errorCode keeps the default 999.
 */
package app.exception;

public class NetworkException extends ApiException {

    public NetworkException(String msg) {
        super(msg);
    }

}
