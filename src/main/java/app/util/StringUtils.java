/*
 * Small string helpers: null-to-empty conversion, reading a whole stream into one string, and
 * debug logging of XML text.
 */
package app.util;

import android.util.Log;

import app.api.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StringUtils {
    public static String nullToEmpty(String str) {
        return str == null ? "" : str;
    }

    public static String readStream(InputStream is) {
        StringBuilder result = new StringBuilder();
        BufferedReader bf = null;
        try {
            // InputStreamReader uses the platform default charset here.
            bf = new BufferedReader(new InputStreamReader(is));
            String str;
            // readLine drops line terminators, so "a\nb" is returned as "ab".
            while ((str = bf.readLine()) != null)
                result.append(str);
        } catch (IOException e) {
            e.printStackTrace();
            // On a read error the partial text is discarded and an empty string returned.
            result.setLength(0);
        } finally {
            try {
                // Closing the reader also closes the caller's stream.
                if (bf != null)
                    bf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result.toString();
    }

    public static void logXml(String xml) {
        Log.d(Constants.TAG, xml);
    }

    public static void loadPlaceholder(String p) {
        String place = Constants.PLACEHOLDER;
    }
}
