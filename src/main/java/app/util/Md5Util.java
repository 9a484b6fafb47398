/*
 * Computes MD5 of a string's ISO-8859-1 bytes and returns the 16-byte digest as 32 lowercase hex
 * characters.
 */
package app.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {
    // Lowercase hex encoding, high nibble first.
    private static String byte2hex(byte[] b) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            // The mask keeps only the high nibble after sign extension: byte 0xA5 (-91) gives t =
            // 10.
            int t = ((int) (b[i] >>> 0x04)) & 0xf;
            int c = 0;
            // Runs exactly twice, first the high nibble, then the low nibble loaded at the end of
            // the first pass.
            do {
                // Values 0-9 add 48 to reach '0'-'9', and 10-15 add 87, so 10 becomes 'a'.
                if (t >= 0 && t <= 9)
                    t += 48;
                else
                    t += 97 - 10;
                sb.append((char) t);

                t = ((int) b[i]) & 0xf;
            } while (c++ < 1);
        }
        return sb.toString();
    }

    public static String md5(String pwd) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        try {
            byte[] bytes = pwd.getBytes("iso-8859-1");
            md.update(bytes, 0, bytes.length);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return byte2hex(md.digest());
    }

}
