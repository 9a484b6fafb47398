/*
 * Output stream that quoted-printable encodes everything written to it. It delegates all work to a
 * single QuotedPrintableEncoder bound to the same underlying stream and created with a 1024-byte
 * setting. Single-byte writes are routed through the array write, so the closed check applies to
 * both.
 */
package app.codec.qp;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Streaming transform from raw to quoted-printable.
 * 
 */
public class QuotedPrintableOutputStream extends FilterOutputStream {

	private boolean closed = false;

	private QuotedPrintableEncoder encoder;

	public QuotedPrintableOutputStream(final OutputStream out, final boolean breakLines) {

		super(out);

		encoder = new QuotedPrintableEncoder(1024, breakLines);

		encoder.reset(out);
	}

	/**
	 * Writes the remaining encoded bytes to the underlying stream. The underlying stream is not closed.
	 * 
	 * @exception IOException
	 *                if an I/O error occurs
	 */
	@Override
	public void close() throws IOException {

		/* Ignore repeated calls to close() */
		if (closed) {
			return;
		}

		try {

			// closed is set in the finally block, so even if finishing throws, later writes fail
			// with IOException and a second close does nothing.
			this.encoder.finish();
		} finally {
			this.closed = true;
		}
	}

	/**
	 * Writes the buffered encoded bytes to the underlying stream without flushing it.
	 * 
	 * @throws IOException
	 *             if an I/O error occurs.
	 */
	@Override
	public void flush() throws IOException {

		this.encoder.flushBuffer();
	}

	/**
	 * Writes a single byte, quoted-printable encoded.
	 * 
	 * @param pByte
	 *            the byte to write
	 * @exception IOException
	 *                if an I/O error occurs
	 */
	@Override
	public void write(final int pByte) throws IOException {

		this.write(new byte[] { (byte) pByte }, 0, 1);
	}

	@Override
	public void write(final byte pArray[], final int pOffset, final int pLen) throws IOException {

		if (closed) {

			throw new IOException("QuotedPrintableOutputStream has been closed");
		}

		// Encoded output reaches the underlying stream only when the encoder's buffer fills, or on
		// flush or close.
		this.encoder.encodeBytes(pArray, pOffset, pLen);
	}
}
