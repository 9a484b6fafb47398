package app.cloud.exception;

/**
 * A cloud-storage call that failed before a reply could be read (connection, HTTP or XML
 * error). status stays 999 unless set.
 */
public class ApiException extends Exception {

    public int status = 999;

    public ApiException(String msg) {
        super(msg);
    }

}
