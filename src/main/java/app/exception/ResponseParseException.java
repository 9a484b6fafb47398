/*
 * Wraps a SAXException from parsing a reply; errorCode keeps the default 999.
 */
package app.exception;

public class ResponseParseException extends ApiException {
    public ResponseParseException(String msg) {
        super(msg);
    }
}
