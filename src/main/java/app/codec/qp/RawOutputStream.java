/*
 * Passes the bytes written to it on to the wrapped stream unchanged (no encoding).
 */
package app.codec.qp;

import java.io.FilterOutputStream;
import java.io.OutputStream;

public class RawOutputStream extends FilterOutputStream {

	public RawOutputStream(final OutputStream out) {
		super(out);
	}
}
