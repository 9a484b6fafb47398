/*
 * Computes the MD5 digest of a string's ISO-8859-1 bytes and returns it as 32 lowercase
 * hexadecimal characters. md5Hex does the hashing, and toHexString turns each digest byte into two
 * hex digits, high nibble first.
 */
package app.util2;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5 {

	private static String toHexString(final byte[] data) {

		final StringBuffer sb = new StringBuffer();

		int repeat = 0, value = 0, pos = 0;

		while (pos < data.length) {

			// extrai um nibble por vez (half byte)
			value = (data[pos] >>> 4) & 0x0F;

			// gera codigo hex de 0-9, a-f
			for (repeat = 0; repeat < 2; repeat++) {

				if ((value >= 0) && (value <= 9)) {

					value += '0';
				} else {

					value += 'a' - 10;
				}

				// adiciona o character
				sb.append((char) value);

				// passa para o segundo nibble
				value = data[pos] & 0x0F;
			}

			pos++;
		}

		return sb.toString();
	}

	public static String md5Hex(final String value) {

		// objeto para criar md5
		MessageDigest md = null;

		// cria o md5
		try {

			md = MessageDigest.getInstance("MD5");
		} catch (final NoSuchAlgorithmException nsa) {

			nsa.printStackTrace();
		}

		// digere os dados em iso-8859-1
		try {
			byte[] bytes = value.getBytes("iso-8859-1");
			// ISO-8859-1 may produce fewer bytes than value.length() (a surrogate pair becomes one
			// byte), so the encoded length is used.
			md.update(bytes, 0, bytes.length);
		} catch (final UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// compute
		return toHexString(md.digest());
	}
}
