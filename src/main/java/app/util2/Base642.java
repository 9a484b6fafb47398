/*
 * Encodes byte arrays and strings to standard Base64, using the A-Z, a-z, 0-9, + and / alphabet
 * with = padding. Every public encoder funnels into one of two parallel routines, encodeToBytes
 * and encodeToChars, which run the same algorithm and differ only in element type. The String
 * methods go through encodeToChars. Both routines take a prefix length and an optional chunked
 * mode that puts a CRLF after every 76 output characters, but never after the last line. The
 * static block builds a reverse lookup table from the alphabet.
 */
package app.util2;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class Base642 {

	/** Empty byte array, returned for empty input. */
	private static final byte[] EMPTY_BYTES = new byte[] {};

	/** Empty char array, returned for empty input. */
	private static final char[] EMPTY_CHARS = new char[] {};

	/**
	 * Base64 character encoding table.
	 */
	private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
			.concat("0123456789+/").toCharArray();

	/**
	 * Reverse lookup table for the Base64 character set.
	 */
	private static final int[] DECODE_TABLE = new int[256];

	static {
		// Fill the decoding table with value -1.
		Arrays.fill(DECODE_TABLE, -1);

		// Set the value for each character in the ALPHABET.
		final int alphabetLength = ALPHABET.length;
		for (int index = 0; index < alphabetLength; index++) {
			// Each alphabet character maps to its 6-bit index, for example 'A' to 0 and '/' to 63.
			// Every other entry stays -1.
			DECODE_TABLE[ALPHABET[index]] = index;
		}
		// Padding maps to 0 instead of -1, so it reads as a zero value rather than an invalid one.
		DECODE_TABLE['='] = 0;
	}

	/**
	 * Encodes the UTF-8 bytes of a string. Returns the input unchanged if UTF-8 is unsupported.
	 * 
	 * @param string
	 *            the text to encode
	 * @return a Base64 encoded string.
	 */
	public static String encodeUtf8String(final String string) {

		String encoded = string;

		try {
			encoded = encodeToString(string.getBytes("UTF-8"));
		} catch (final UnsupportedEncodingException fatal) {
			// should never happen
		}

		return encoded;
	}

	/**
	 * Encodes the bytes of a string in the given charset.
	 * 
	 * @param string
	 *            the text to encode
	 * @param charset
	 *            the charset name
	 * @return a Base64 encoded string.
	 * @throws UnsupportedEncodingException
	 *             if the charset is not supported
	 */
	public static String encodeWithCharset(final String string, final String charset) throws UnsupportedEncodingException {
		return encodeToString(string.getBytes(charset));
	}

	/**
	 * Base64 encodes the whole array without line breaks, returning the result as a raw byte array. The returned byte
	 * array will have a length that is a multiple of four.
	 * 
	 * @param array
	 *            Data to encode
	 * @return A byte array of base64 encoded array data
	 */
	public static final byte[] encode(final byte[] array) {
		// Output is never chunked. A null array throws NullPointerException at array.length.
		return encodeToBytes(array, array.length, false);
	}

	/**
	 * Encode an array of bytes into an array of bytes containing character codes in the base64 range.
	 * 
	 * @param array
	 *            input
	 * @param len
	 *            length of the prefix of 'array' to base64 (array.length might be bigger)
	 * @param chunked
	 *            whether or not to encode the characters in a line-chunked manner
	 * @return an array of character bytes, in the ISO-8859-1 encoding
	 */
	public static final byte[] encodeToBytes(final byte[] array, final int len, final boolean chunked) {

		// Both emptiness checks come before the length check, so len 0 is accepted even for an
		// empty array. A len larger than the array is rejected.
		if (array.length == 0 || len == 0) {
			return EMPTY_BYTES;
		}

		if (len > array.length) {
			throw new IllegalArgumentException("len:" + len + " > array.length:" + array.length);
		}

		// three bytes to four
		final int lenRemainder = len % 3;
		// This is len rounded down to a multiple of three, for example 3 for len 5, and the loop
		// below stops at this offset. The next line sizes the output at four characters per
		// started group: ((4 / 3) + 1) << 2 = 8 for len 5.
		final int lenTimesFourDividedByThree = (len / 3) * 3;
		// add (len-1)/3 to include the remainder
		int enclen = (((len - 1) / 3) + 1) << 2;
		// newlines, except for the last
		if (chunked) {
			// Adds two bytes for each full 76-character line except the last. For example, 60
			// input bytes give 80 characters, and (79 / 76) << 1 adds 2, for 82 in total.
			enclen += ((enclen - 1) / 76) << 1;
		}

		final byte[] encoded = new byte[enclen];

		int offset = 0;
		int idx = 0;
		int lineLength = 0;
		while (offset < lenTimesFourDividedByThree) {

			// Packs three bytes into a 24-bit value. The & 0xFF stops negative bytes from
			// sign-extending into the higher bits before each 6-bit slice is looked up.
			int value = (array[offset++] & 0xFF) << 16;
			value |= (array[offset++] & 0xFF) << 8;
			value |= array[offset++] & 0xFF;

			encoded[idx++] = (byte) ALPHABET[(value >>> 18) & 0x3F];
			encoded[idx++] = (byte) ALPHABET[(value >>> 12) & 0x3F];
			encoded[idx++] = (byte) ALPHABET[(value >>> 6) & 0x3F];
			encoded[idx++] = (byte) ALPHABET[value & 0x3F];

			if (chunked) {

				// line separator after every 76 chars = 19 chunks
				if (++lineLength == 19 && idx < (enclen - 2)) {
					lineLength = 0;
					encoded[idx++] = '\r';
					encoded[idx++] = '\n';
				}
			}
		}

		// read the remainder
		if (lenRemainder > 0) {

			// The one or two leftover bytes are shifted so the first three 6-bit slices line up.
			// For the single byte 'M' (77), value is 77 << 10 = 78848, which gives indices 19 and
			// 16, so the tail reads TQ==.
			int value = (array[lenTimesFourDividedByThree] & 0xFF) << 10;

			if (lenRemainder == 2) {

				value |= (array[len - 1] & 0xFF) << 2;
			}

			// The tail is written at fixed positions from the end, which stays correct when
			// chunking has placed a CRLF just before it. Because value stays below 2^18, value >>
			// 12 needs no mask.
			encoded[enclen - 4] = (byte) ALPHABET[value >> 12];
			encoded[enclen - 3] = (byte) ALPHABET[(value >>> 6) & 0x3F];
			encoded[enclen - 2] = (lenRemainder == 2) ? (byte) ALPHABET[value & 0x3F] : (byte) '=';
			encoded[enclen - 1] = '=';
		}

		return encoded;
	}

	/**
	 * Encode an array of bytes into an array of characters in the base64 range.
	 * 
	 * @param array
	 *            input
	 * @param len
	 *            length of the prefix of 'array' to base64 (array.length might be bigger)
	 * @param chunked
	 *            whether or not to encode the characters in a line-chunked manner
	 * @return an array of characters in the base64 range
	 */
	public static final char[] encodeToChars(final byte[] array, final int len, final boolean chunked) {

		if (array.length == 0 || len == 0) {
			return EMPTY_CHARS;
		}

		if (len > array.length) {
			throw new IllegalArgumentException("len:" + len + " > array.length:" + array.length);
		}

		// three bytes to four
		final int lenRemainder = len % 3;
		final int lenTimesFourDividedByThree = (len / 3) * 3;
		// add (len-1)/3 to include the remainder
		int enclen = (((len - 1) / 3) + 1) << 2;
		// newlines, except for the last
		if (chunked) {
			enclen += ((enclen - 1) / 76) << 1;
		}

		// Same layout as encodeToBytes, except that the alphabet chars are stored directly,
		// without a byte cast.
		final char[] encoded = new char[enclen];

		int offset = 0;
		int idx = 0;
		int lineLength = 0;
		while (offset < lenTimesFourDividedByThree) {

			int value = (array[offset++] & 0xFF) << 16;
			value |= (array[offset++] & 0xFF) << 8;
			value |= array[offset++] & 0xFF;

			encoded[idx++] = ALPHABET[(value >>> 18) & 0x3F];
			encoded[idx++] = ALPHABET[(value >>> 12) & 0x3F];
			encoded[idx++] = ALPHABET[(value >>> 6) & 0x3F];
			encoded[idx++] = ALPHABET[value & 0x3F];

			if (chunked) {

				// line separator after every 76 chars = 19 chunks
				if (++lineLength == 19 && idx < (enclen - 2)) {
					lineLength = 0;
					encoded[idx++] = '\r';
					encoded[idx++] = '\n';
				}
			}
		}

		// read the remainder
		if (lenRemainder > 0) {

			int value = (array[lenTimesFourDividedByThree] & 0xFF) << 10;

			if (lenRemainder == 2) {

				value |= (array[len - 1] & 0xFF) << 2;
			}

			encoded[enclen - 4] = ALPHABET[value >> 12];
			encoded[enclen - 3] = ALPHABET[(value >>> 6) & 0x3F];
			encoded[enclen - 2] = (lenRemainder == 2) ? ALPHABET[value & 0x3F] : '=';
			encoded[enclen - 1] = '=';
		}

		return encoded;
	}

	/**
	 * Equivalent to calling <code>encodeToChunkedString(array, array.length, false)</code>
	 * 
	 * @param array
	 *            a byte array
	 * @return a base64 string
	 */
	public static final String encodeToString(final byte[] array) {
		return encodeToChunkedString(array, array.length, false);
	}

	/**
	 * Convenience method to call <code>encodeToChars()</code>.
	 * 
	 * @param array
	 *            input
	 * @param len
	 *            length of the prefix of 'array' to base64 (array.length might be bigger)
	 * @param chunked
	 *            whether or not to encode the characters in a line-chunked manner
	 * @return a base64 string based on the array input
	 */
	public static final String encodeToChunkedString(final byte[] array, final int len, final boolean chunked) {
		return new String(encodeToChars(array, len, chunked));
	}
}
