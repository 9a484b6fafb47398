/*
 * Wraps a string's bytes, encoded in the platform default charset, in an in-memory InputStream.
 * Each call produces a fresh stream that reads from position zero.
 */
package app.io;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

public class StringStreams {

	static {

		char separator = File.separatorChar;
		
		final StringWriter out = new StringWriter(4);
		final PrintWriter w = new PrintWriter(out);

		w.println();
		
		out.toString();
	}

	public static InputStream toInputStream(final String data) {
		final byte[] bytes = data.getBytes();
		return new ByteArrayInputStream(bytes);
	}
}
