/*
 * Factory methods that wrap an OutputStream, either in a RawOutputStream or in a
 * QuotedPrintableOutputStream with the given breakLines flag.
 */
package app.codec.qp;

import java.io.OutputStream;

public class EncoderStreams {

	public static OutputStream wrapRaw(final OutputStream out) {
		return new RawOutputStream(out);
	}

	public static OutputStream wrapQuotedPrintable(final OutputStream out, final boolean breakLines) {

		return new QuotedPrintableOutputStream(out, breakLines);
	} 
}
