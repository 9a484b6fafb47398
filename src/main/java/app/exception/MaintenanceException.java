/*
 * API error for server status 7, thrown by both executors; errorCode is 7.
 */
package app.exception;

public class MaintenanceException extends ApiException {

    public MaintenanceException(String msg) {
        super(msg);
        errorCode = 7;
    }

}
