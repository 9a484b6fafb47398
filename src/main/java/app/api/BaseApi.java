/*
 * Posts an XML request body over HTTPS to a path on one host and parses the UTF-8 XML reply with a
 * SAX handler the caller supplies, returning the model that handler built. Subclasses fix the host
 * when they are constructed and call sendRequest once per endpoint, passing a new handler each
 * time, because the handler holds the parse state.
 */
package app.api;

import android.util.Log;
import android.util.Xml;

import app.api.handler.BaseXmlHandler;
import app.api.model.AppVersion;
import app.api.model.XmlMessage;
import app.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.xml.sax.SAXException;

public abstract class BaseApi {
    private String host;

    protected BaseApi(String host) {
        this.host = host;
    }

    protected XmlMessage sendRequest(String uri, String xml, BaseXmlHandler handler)
            throws IOException, SAXException {

        // Connect
        URL url;
        url = new URL("https://" + host + uri);

        // The cast holds because the URL built above always uses the https scheme.
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setConnectTimeout(20 * 1000); //20 seconds
        connection.setReadTimeout(20 * 1000);
        connection.setRequestMethod("POST");
        // Every request carries the same cookie, built from the static AppVersion fields at call
        // time.
        connection.addRequestProperty("cookie",
                "ONE_VER=1_0; path=/; sid=" + AppVersion.appVersion + "; devicetype=" + AppVersion.deviceType
                + "; appver=" + AppVersion.sdkVersion);
        connection.setDoOutput(true);
        connection.setDoInput(true);

        // Connect failures are logged and rethrown unchanged, so the caller still receives the
        // IOException.
        try {
            connection.connect();
        } catch (IOException e) {
            Log.e(Constants.TAG, "BaseApi: Get Connection Error:" + e.getMessage(), e);
            throw e;
        }

        try {
            // Output
            OutputStream outputStream = connection.getOutputStream();
            try {
                // The body is encoded as UTF-8, the same encoding the reply is parsed with below.
                outputStream.write(xml.getBytes("UTF8"));
                outputStream.flush();
            } finally {
                outputStream.close();
            }

            // Parse Response
            InputStream inputStream = connection.getInputStream();
            try {
                // Malformed XML throws SAXException here, which skips the logging and return but
                // still runs the disconnect below. An HTTP error status makes getInputStream throw
                // IOException before parsing starts.
                Xml.parse(inputStream, Xml.Encoding.UTF_8, handler);
            } finally {
                inputStream.close();
            }

            // Return Response
            XmlMessage response = handler.getModel();
            StringUtils.logXml(response.toXml());

            return response;
        } finally {
            // This finally block disconnects whether writing, reading or parsing succeeded or
            // threw.
            connection.disconnect();
        }
    }

}
