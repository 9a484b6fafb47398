package app.cloud.util;

/**
 * Text helper of the cloud XML models: values pass through encode before they are written.
 */
public class TextCodec {

    /**
     * The value as written into XML: null becomes an empty string (app.util2.TextCodec.nullToEmpty).
     */
    public static String encode(String value) {
        return app.util2.TextCodec.nullToEmpty(value);
    }
}
