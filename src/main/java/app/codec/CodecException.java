/*
 * Checked exception that carries only a message, with no cause.
 */
package app.codec;

public class CodecException extends Exception {

	public CodecException(final String message) {

		super(message);
	}
}
