/*
 * Abstract checked base of the API errors; subclasses overwrite the public errorCode, which
 * otherwise stays 999.
 */
package app.exception;

public abstract class ApiException extends Exception {

    public int errorCode = 999;

    public ApiException(String msg) {
        super(msg);
    }

}
