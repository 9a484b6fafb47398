/*
 * Encodes bytes as quoted-printable into an internal buffer, which is written to the stream set by
 * reset. Each byte passes through encodeByte, which writes it raw, escapes it as =XX or, when
 * breakLines is false, holds a space, tab or CR as pending until the next byte decides how it is
 * written. lineLength counts the characters left on the current line, and a soft break (= then
 * CRLF) is inserted before it runs out. reset must come before any encodeBytes call. finish writes
 * pending bytes and the buffer without flushing the stream.
 */
package app.codec.qp;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 
 * Streaming quoted-printable translator.
 * 
 */
final class QuotedPrintableEncoder {

	/**
	 * Upper-case hex digits as byte codes (ASCII), used to write <code>=XX</code> escapes.
	 */
	private static final byte[] HEX_DIGITS = new byte[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B',
			'C', 'D', 'E', 'F' };

	private final byte[] buffer;
	private int bufferPos;
	private final boolean breakLines;
	private int lineLength;
	private boolean pendingSpace;
	private boolean pendingTab;
	private boolean pendingCr;
	private OutputStream out;

	public QuotedPrintableEncoder(final int bufferSize, final boolean breakLines) {

		final byte[] scratchBuffer = new byte[bufferSize];

		// The buffer is three times bufferSize (3072 for 1024) because an escape turns one byte
		// into three. writeByte flushes whenever the buffer fills, so the size only sets how often
		// the stream is written.
		this.buffer = new byte[scratchBuffer.length * 3]; // assuming every byte expands into 3
		this.bufferPos = 0;

		this.lineLength = 77;

		this.out = null;

		this.breakLines = breakLines;

		this.pendingSpace = false;
		this.pendingTab = false;
		this.pendingCr = false;
	}

	private void resetPending() {

		this.pendingSpace = false;
		this.pendingTab = false;
		this.pendingCr = false;
	}

	private void encodeByte(final byte current) throws IOException {

		if (current == '\n') {

			if (!breakLines) {
				// With breakLines false, CR LF becomes a real CRLF, and whitespace just before it
				// is escaped instead of written raw. For example, the input 'a', space, CR, LF
				// produces a=20 followed by CRLF.
				if (this.pendingCr) {
					if (this.pendingSpace) {
						writeEncodedByte((byte) ' ');
					} else if (this.pendingTab) {
						writeEncodedByte((byte) '\t');
					}
					writeCrlf();
					resetPending();
					return;
				} else {
					// An LF with no preceding CR writes any pending whitespace raw, then falls
					// through and is written raw itself.
					flushPending();
				}
			} else {
				flushPending();
				writeEncodedByte(current);
				return;
			}
		} else if (current == '\r') {

			if (!breakLines) {
				if (pendingCr) {
					flushPending();
				}
				pendingCr = true;
				return;
			}

			writeEncodedByte(current);
			return;
		} else {

			flushPending();

			if (current == ' ') {

				if (!breakLines) {
					pendingSpace = true;
					return;
				} else {
					writeEncodedByte(current);
					return;
				}
			} else if (current == '\t') {

				if (!breakLines) {
					pendingTab = true;
					return;
				} else {
					writeEncodedByte(current);
					return;
				}
			}

			// byte is signed, so values 0x80 to 0xFF arrive as negatives and match current < 32.
			// current > 126 matches only 127.
			if (current < 32 || current > 126) {

				writeEncodedByte(current);
				return;
			}

			if (current == '=') {

				writeEncodedByte(current);
				return;
			}
		}

		writeRawByte(current);
		return;
	}

	private void writeEncodedByte(final byte current) throws IOException {

		// The soft-break check happens once, before the three-character escape, when three or
		// fewer places would remain.
		if (--this.lineLength <= 3) {
			writeSoftBreak();
		}

		final int valueToEncode = current & 255;

		writeByte((byte) '=');
		lineLength--;
		writeByte(HEX_DIGITS[valueToEncode >> 4]);
		lineLength--;
		writeByte(HEX_DIGITS[valueToEncode % 16]);
	}

	private void writeCrlf() throws IOException {

		writeByte((byte) '\r');
		writeByte((byte) '\n');
		lineLength = 76;
	}

	private void writeRawByte(final byte value) throws IOException {

		if (--lineLength <= 1) {
			writeSoftBreak();
		}
		writeByte(value);
	}

	private void writeSoftBreak() throws IOException {

		writeByte((byte) '=');
		writeCrlf();
	}

	private void writeByte(final byte out) throws IOException {

		this.buffer[this.bufferPos++] = out;

		if (this.bufferPos >= this.buffer.length) {

			flushBuffer();
		}
	}

	private void flushPending() throws IOException {

		if (pendingSpace) {
			writeRawByte((byte) ' ');
		} else if (pendingTab) {
			writeRawByte((byte) '\t');
		}
		if (pendingCr) {
			writeRawByte((byte) '\r');
		}
		// Writes a pending space or tab, with space taking priority over tab, then a pending CR,
		// then clears all three flags.
		resetPending();
	}

	void finish() throws IOException {

		if (pendingSpace) {
			writeEncodedByte((byte) ' ');
			pendingSpace = false;
		} else if (pendingTab) {
			writeEncodedByte((byte) '\t');
			pendingTab = false;
		}
		flushPending();

		flushBuffer();
	}

	void encodeBytes(final byte[] buff, final int off, final int numBytes) throws IOException {

		for (int count = off; count < numBytes + off; count++) {

			encodeByte(buff[count]);
		}
	}

	/**
	 * Writes the encoded bytes to the output stream and resets the buffer position.
	 * 
	 * @throws IOException
	 *             if an I/O error occurs.
	 */
	void flushBuffer() throws IOException {

		if (this.bufferPos < this.buffer.length) {

			out.write(this.buffer, 0, this.bufferPos);
		} else {

			out.write(this.buffer);
		}

		this.bufferPos = 0;
	}

	void reset(final OutputStream out) {

		this.out = out;

		this.pendingSpace = false;
		this.pendingTab = false;
		this.pendingCr = false;

		this.lineLength = 77;
	}
}
