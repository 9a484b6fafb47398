package app.cloud.sdk.api;

import android.util.Log;
import android.util.Xml;

import app.cloud.sdk.api.model.SubmitFileRequest;
import app.cloud.xml.AppConstants;
import app.cloud.xml.BrowseDeviceRequest;
import app.cloud.xml.ChangePasswordRequest;
import app.cloud.xml.CopyFileRequest;
import app.cloud.xml.DeleteShareCodeRequest;
import app.cloud.xml.LoginRequest;
import app.cloud.xml.RemoveRequest;
import app.cloud.xml.ShareCodeRequest;
import app.cloud.xml.SlidingBrowseRequest;
import app.cloud.xml.XmlResponse;
import e.a.a.a.xml.AdvancedShareCodeParser;
import e.a.a.a.xml.AttachableDeviceParser;
import e.a.a.a.xml.BaseXmlHandler;
import e.a.a.a.xml.BrowseParser;
import e.a.a.a.xml.EntryParser;
import e.a.a.a.xml.FileListHandler;
import e.a.a.a.xml.FileParser;
import e.a.a.a.xml.IdParser;
import e.a.a.a.xml.ScripInfoParser;
import e.a.a.a.xml.ScripParser;
import e.a.a.a.xml.ScripResultParser;
import e.a.a.a.xml.ScripStatusParser;
import e.a.a.a.xml.ShareCodeParser;
import e.a.a.a.xml.StatusParser;
import e.a.a.a.xml.TokenParser;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Client of the cloud-storage service: each call is a POST of the request XML to
 * https://host/path, and the reply XML is read by the matching parser. The cloud stand-in in
 * stubs/ serves the same paths.
 */
public class ApiClient {
    // service gateway: member calls (no token)
    public static final String PATH_SERVICE_GATEWAY = "/member/requestservicegateway/";
    /**
     * Member paths on the gateway host, used by requestToken, browseAttachableDevice and
     * changePassword; their bodies carry no token and none goes in the cookie.
     */
    public static final String PATH_TOKEN = "/member/requesttoken/";
    public static final String PATH_ATTACHABLE_DEVICES = "/member/browseattachabledevice/";
    public static final String PATH_CHANGE_PASSWORD = "/member/changepassword/";
    // search server
    public static final String PATH_SQL_QUERY = "/find/sqlquery/";
    // info relay: folders, files and share codes
    public static final String PATH_BROWSE = "/folder/browse/";
    /**
     * Folder and file paths that the request classes reach through the info relay host from the
     * constants.
     */
    public static final String PATH_SLIDING_BROWSE = "/folder/slidingbrowse/";
    public static final String PATH_CREATE_FOLDER = "/folder/create/";
    public static final String PATH_REMOVE_FOLDER = "/folder/remove/";
    public static final String PATH_SYNC_FOLDER = "/folder/getmysyncfolder/";
    public static final String PATH_COPY = "/file/copy/";
    public static final String PATH_REMOVE = "/file/remove/";
    public static final String PATH_RENAME = "/fsentry/rename/";
    /**
     * Share code paths; setadvancedsharecode is the one submitFile posts to.
     */
    public static final String PATH_GET_SHARE_CODE = "/sharecode/getsharecode/";
    public static final String PATH_SET_SHARE_CODE = "/sharecode/setadvancedsharecode/";
    public static final String PATH_DELETE_SHARE_CODE = "/sharecode/deletesharecode/";
    public static final String PATH_SHARE_CODE_INFO = "/sharecode/getinfobysharecode/";
    // web relay (GET)
    public static final String PATH_PREVIEW = "/webrelay/getvideosnapshot/";

    private String host;

    public ApiClient(String host) {
        this.host = host;
    }

    /**
     * Posts xml to https://host + path and parses the reply with handler. loggedXml (the request
     * with its secrets masked) is logged; null logs only the path. A token, when given, travels in
     * the cookie (for calls whose XML carries none).
     */
    protected XmlResponse sendRequest(String path, String xml, String loggedXml, BaseXmlHandler handler, String token)
            throws IOException, SAXException {
        URL url = new URL("https://" + host + path);
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        // 20-second limits on connecting and on each read. A timeout surfaces as an IOException,
        // which BaseRequest.execute turns into an ApiException.
        connection.setConnectTimeout(20 * 1000);
        connection.setReadTimeout(20 * 1000);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        // The cookie is sent on every call; it carries the token only when one is passed.
        connection.addRequestProperty("cookie", cookie(token));
        connection.setDoOutput(true);
        connection.setDoInput(true);
        // Logged before anything is sent, so a failing call still shows its path. The unmasked xml
        // itself is never logged.
        Log.d(ApiConstants.TAG, "POST " + path + (loggedXml == null ? "" : " " + loggedXml));
        try {
            OutputStream outputStream = connection.getOutputStream();
            // The body is encoded as UTF-8, matching the charset in the Content-Type header.
            outputStream.write(xml.getBytes("UTF-8"));
            outputStream.flush();
            outputStream.close();

            // getInputStream throws an IOException for an HTTP error status, so the parser only
            // sees successful replies. A reply that is not well-formed XML throws SAXException.
            Xml.parse(connection.getInputStream(), Xml.Encoding.UTF_8, handler);
        } finally {
            // Runs on success and on any exception, so the connection is released either way.
            connection.disconnect();
        }
        // The handler holds the parsed result once parse returns; the logged status is the one the
        // server sent.
        XmlResponse response = handler.getResult();
        Log.d(ApiConstants.TAG, path + " status " + response.getStatus());
        return response;
    }

    /**
     * The client's identity (service id and key, version, phone brand and product, as
     * AiCamManager.init sets them in AppConstants), plus the token when given.
     */
    private static String cookie(String token) {
        // Fields are joined with "; " in a fixed order. For example, a token "abc" adds ";
        // token=abc" at the end.
        StringBuilder sb = new StringBuilder();
        sb.append("sid=").append(AppConstants.defaultPassword);
        sb.append("; progkey=").append(AppConstants.emptyName);
        sb.append("; clientversion=").append(AppConstants.appVersion);
        sb.append("; clientbrand=").append(AppConstants.emptyToken);
        sb.append("; clientproduct=").append(AppConstants.emptySessionId);
        // A null token leaves the field out; that is the case for every call whose XML carries the
        // token itself.
        if (token != null) {
            sb.append("; token=").append(token);
        }
        return sb.toString();
    }

    /**
     * A request document: root with one child per name/value pair, in order; pairs whose value is
     * null are left out.
     */
    public static String toXml(String root, String... namesAndValues) {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", Boolean.TRUE);
            serializer.startTag("", root);
            // Steps over name/value pairs. A trailing name with no value is ignored, because i + 1
            // must stay in range. For example, ("a", "1", "b", null, "c") yields only <a>1</a>:
            // the b pair has a null value and "c" has no partner.
            for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
                if (namesAndValues[i + 1] == null) {
                    continue;
                }
                serializer.startTag("", namesAndValues[i]);
                serializer.text(namesAndValues[i + 1]);
                serializer.endTag("", namesAndValues[i]);
            }
            serializer.endTag("", root);
            serializer.endDocument();
            return writer.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The body sent is toXml; only the toXmlWithDefaultPassword form reaches the log.
     */
    public XmlResponse requestToken(LoginRequest request) throws IOException, SAXException {
        return sendRequest(PATH_TOKEN, request.toXml(), request.toXmlWithDefaultPassword(), new TokenParser(), null);
    }

    public XmlResponse browseAttachableDevice(BrowseDeviceRequest request) throws IOException, SAXException {
        return sendRequest(PATH_ATTACHABLE_DEVICES, request.toXml(), request.toXmlWithDefaultPassword(), new AttachableDeviceParser(), null);
    }

    public XmlResponse changePassword(ChangePasswordRequest request) throws IOException, SAXException {
        return sendRequest(PATH_CHANGE_PASSWORD, request.toXml(), request.toMaskedXml(), new StatusParser(), null);
    }

    public XmlResponse slidingBrowse(SlidingBrowseRequest request) throws IOException, SAXException {
        return sendRequest(PATH_SLIDING_BROWSE, request.toXml(), request.toRedactedXml(), new FileListHandler(), null);
    }

    public XmlResponse sendShareCode(ShareCodeRequest request) throws IOException, SAXException {
        return sendRequest(PATH_GET_SHARE_CODE, request.toXml(), request.toXmlWithDefaultToken(), new ShareCodeParser(), null);
    }

    /**
     * loggedXml is null, so only the path is logged for this body.
     */
    public XmlResponse submitFile(SubmitFileRequest request) throws IOException, SAXException {
        return sendRequest(PATH_SET_SHARE_CODE, request.toXml(), null, new AdvancedShareCodeParser(), null);
    }

    public XmlResponse deleteShareCode(DeleteShareCodeRequest request) throws IOException, SAXException {
        return sendRequest(PATH_DELETE_SHARE_CODE, request.toXml(), request.toRedactedXml(), new ScripParser(), null);
    }

    public XmlResponse copy(CopyFileRequest request) throws IOException, SAXException {
        return sendRequest(PATH_COPY, request.toXml(), request.toRedactedXml(), new FileParser(), null);
    }

    public XmlResponse remove(RemoveRequest request) throws IOException, SAXException {
        return sendRequest(PATH_REMOVE, request.toXml(), request.toRedactedXml(), new ScripInfoParser(), null);
    }

    public XmlResponse removeFolder(RemoveRequest request) throws IOException, SAXException {
        return sendRequest(PATH_REMOVE_FOLDER, request.toXml(), request.toRedactedXml(), new ScripResultParser(), null);
    }

    /**
     * These calls take ready-made XML with no masked copy, so only their path is logged.
     */
    public XmlResponse browse(String xml) throws IOException, SAXException {
        return sendRequest(PATH_BROWSE, xml, null, new BrowseParser(), null);
    }

    public XmlResponse rename(String xml) throws IOException, SAXException {
        return sendRequest(PATH_RENAME, xml, null, new ScripStatusParser(), null);
    }

    public XmlResponse createFolder(String xml) throws IOException, SAXException {
        return sendRequest(PATH_CREATE_FOLDER, xml, null, new IdParser(), null);
    }

    /**
     * Reuses IdParser, like createFolder; both replies carry an entry id.
     */
    public XmlResponse getSyncFolder(String xml) throws IOException, SAXException {
        return sendRequest(PATH_SYNC_FOLDER, xml, null, new IdParser(), null);
    }

    public XmlResponse getInfoBySharecode(String xml) throws IOException, SAXException {
        return sendRequest(PATH_SHARE_CODE_INFO, xml, null, new EntryParser(), null);
    }
}
