/*
 * Serializes a login result to XML under a root named aaa: status, a token slot, relay and server
 * addresses, an auxiliary-password URL, a time, and an optional package block built from
 * PackageInfo. Relay addresses come from two sources, the single infoRelay field and the
 * infoRelays list, and both end up as inforelay elements. Values other than status and the token
 * slot pass through TextCodec.encode.
 */
package app.cloud.xml;

import android.util.Xml;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

import app.cloud.sdk.api.ApiConstants;
import app.cloud.util.TextCodec;

public class LoginResponse extends XmlResponse {

    private String token;

    private String infoRelay;

    /**
     * Holds extra relay addresses. It starts empty so the loop in toXml writes nothing by default.
     * Since there is no setter, callers fill it through the live list returned by getInfoRelays.
     */
    private List<String> infoRelays = new ArrayList<String>();

    private String webRelay;

    private String searchServer;

    private String coralFacade;

    private String auxPasswordUrl;

    /**
     * Set through setTime and written to the time element, but no getter reads it back.
     */
    private String time;

    private PackageInfo packageInfo;

    @Override
    public String toXml() {
        XmlSerializer s = Xml.newSerializer();

        StringWriter writer = new StringWriter();
        try {
            s.setOutput(writer);

            s.startDocument("UTF-8", Boolean.TRUE);
            s.startTag("", "aaa");

            // status
            s.startTag("", "status");
            s.text(String.valueOf(this.status));
            s.endTag("", "status");

            // token
            s.startTag("", "token");
            // Writes ApiConstants.defaultValue whatever setToken stored, so the XML output never
            // contains the token field's value. That value is reachable only through getToken and
            // toString.
            s.text(ApiConstants.defaultValue);
            s.endTag("", "token");

            // infoRelay
            s.startTag("", "inforelay");
            s.text(TextCodec.encode(this.infoRelay));
            s.endTag("", "inforelay");

            for (String infoRelay : infoRelays) {
                s.startTag("", "inforelay");
                s.text(TextCodec.encode(infoRelay));
                s.endTag("", "inforelay");
            }

            // webrelay
            s.startTag("", "webrelay");
            s.text(TextCodec.encode(this.webRelay));
            s.endTag("", "webrelay");

            // searchServer
            s.startTag("", "searchserver");
            s.text(TextCodec.encode(this.searchServer));
            s.endTag("", "searchserver");

            // coralFacade
            s.startTag("", "coralfacade");
            s.text(TextCodec.encode(this.coralFacade));
            s.endTag("", "coralfacade");

            // auxPasswordUrl
            s.startTag("", "auxpasswordurl");
            s.text(TextCodec.encode(this.auxPasswordUrl));
            s.endTag("", "auxpasswordurl");

            // time
            s.startTag("", "time");
            s.text(TextCodec.encode(this.time));
            s.endTag("", "time");

            // package
            if (this.packageInfo != null) {
                s.startTag("", "package");

                s.startTag("", "id");
                s.text(TextCodec.encode(this.packageInfo.getId()));
                s.endTag("", "id");

                s.startTag("", "display");
                s.text(TextCodec.encode(this.packageInfo.getDisplayName()));
                s.endTag("", "display");

                s.startTag("", "capacity");
                s.text(TextCodec.encode(this.packageInfo.getCapacity()));
                s.endTag("", "capacity");

                s.startTag("", "uploadbandwidth");
                s.text(TextCodec.encode(this.packageInfo.getUploadBandwidth()));
                s.endTag("", "uploadbandwidth");

                s.startTag("", "downloadbandwidth");
                s.text(TextCodec.encode(this.packageInfo.getDownloadBandwidth()));
                s.endTag("", "downloadbandwidth");

                s.startTag("", "upload");
                s.text(TextCodec.encode(this.packageInfo.getUpload()));
                s.endTag("", "upload");

                s.startTag("", "download");
                s.text(TextCodec.encode(this.packageInfo.getDownload()));
                s.endTag("", "download");

                s.startTag("", "concurrentsession");
                s.text(TextCodec.encode(this.packageInfo.getConcurrentSession()));
                s.endTag("", "concurrentsession");

                s.startTag("", "maxfilesize");
                s.text(TextCodec.encode(this.packageInfo.getMaxFileSize()));
                s.endTag("", "maxfilesize");

                // The element is named hasencryption while its value comes from getEncryption, so
                // renaming either side does not change the other.
                s.startTag("", "hasencryption");
                s.text(TextCodec.encode(this.packageInfo.getEncryption()));
                s.endTag("", "hasencryption");

                s.startTag("", "expire");
                s.text(TextCodec.encode(this.packageInfo.getExpire()));
                s.endTag("", "expire");

                s.startTag("", "maxbackuppc");
                s.text(TextCodec.encode(this.packageInfo.getMaxBackupPc()));
                s.endTag("", "maxbackuppc");

                s.endTag("", "package");
            }

            s.endTag("", "aaa");

            s.endDocument();
            return writer.toString();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public String getAuxPasswordUrl() {
        return auxPasswordUrl;
    }

    public String getCoralFacade() {
        return coralFacade;
    }

    /**
     * Returns the field itself, not a copy, so additions made through the result appear in the
     * next toXml output.
     */
    public List<String> getInfoRelays() {
        return infoRelays;
    }

    public String getInfoRelay() {
        return infoRelay;
    }

    public PackageInfo getPackageInfo() {
        return packageInfo;
    }

    public String getSearchServer() {
        return searchServer;
    }

    public String getToken() {
        return token;
    }

    public String getWebRelay() {
        return webRelay;
    }

    public void setAuxPasswordUrl(String auxPasswordUrl) {
        this.auxPasswordUrl = auxPasswordUrl;
    }

    public void setCoralFacade(String coralFacade) {
        this.coralFacade = coralFacade;
    }

    public void setInfoRelay(String inforelay) {
        this.infoRelay = inforelay;
    }

    public void setPackageInfo(PackageInfo packageInfo) {
        this.packageInfo = packageInfo;
    }

    public void setSearchServer(String searchServer) {
        this.searchServer = searchServer;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setWebRelay(String webRelay) {
        this.webRelay = webRelay;
    }

    /**
     * Builds a multi-line summary with one name:value pair per line, covering status, token,
     * infoRelay, webRelay, searchServer and the package display name. Unset fields print as null,
     * a missing packageInfo prints null for the display name, and the last line has no trailing
     * newline.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("Status").append(":").append(this.status).append("\n");
        sb.append("Token").append(":").append(this.token).append("\n");
        sb.append("InfoRelay").append(":").append(this.infoRelay).append("\n");
        sb.append("WebRelay").append(":").append(this.webRelay).append("\n");
        sb.append("SearchServer").append(":").append(this.searchServer).append("\n");
        sb.append("PackageDisplay").append(":").append(this.packageInfo != null ? this.packageInfo.getDisplayName() : null);

        return sb.toString();
    }

}
