/*
 * Downloads one preview image over an HTTPS GET and decodes it. fetchPreview builds the URL from
 * the host, the token and extra query of the constants, and the file id. It reads the body into a
 * Bitmap and disconnects afterwards, whatever the outcome.
 */
package app.cloud.sdk.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import app.cloud.xml.AppConstants;
import app.cloud.xml.PreviewFileId;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Loads the preview image of a file from the web relay:
 * GET https://host/webrelay/getvideosnapshot/token/urlencode("fi=id,pv=0|1").jpg?dis=sid&ecd=1 plus
 * the extra query of the constants.
 */
public class ImageFetcher {

    private String host;

    public ImageFetcher(String host) {
        this.host = host;
    }

    public Bitmap fetchPreview(PreviewFileId fileId, ApiConstants constants) throws IOException {
        // For example, id 42 with preview set gives "fi=42,pv=1", which encodes to
        // "fi%3D42%2Cpv%3D1".
        String file = URLEncoder.encode("fi=" + fileId.getFileId() + ",pv=" + (fileId.isPreview() ? 1 : 0), "UTF-8");
        URL url = new URL("https://" + host + ApiClient.PATH_PREVIEW + constants.token + "/" + file + ".jpg?dis="
                + AppConstants.defaultPassword + "&ecd=1" + constants.extraQuery);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(20 * 1000);
        connection.setReadTimeout(20 * 1000);
        try {
            int code = connection.getResponseCode();
            // Any status other than 200 becomes an IOException that names the file id and the
            // code.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("preview " + fileId + ": HTTP " + code);
            }
            InputStream in = connection.getInputStream();
            // decodeStream returns null when the body is not an image. That null is logged and
            // returned to the caller, not thrown.
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            Log.d(ApiConstants.TAG, "preview " + fileId + (bitmap == null ? " not an image" : ""));
            return bitmap;
        } finally {
            connection.disconnect();
        }
    }
}
