/*
 * Builds the setadvancedsharecode body. toXml writes each field as one child element in a fixed
 * order, with one shareforuserid element per listed user id just before password. element skips
 * null values, so optional fields disappear from the document. ApiClient.submitFile posts the
 * result without logging its XML.
 */
package app.cloud.sdk.api.model;

import android.util.Xml;

import java.io.StringWriter;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/**
 * Body of setadvancedsharecode: shares an entry (isfolder, entryid) with the listed user ids.
 * Null values are left out.
 */
public class SubmitFileRequest {

    /**
     * All fields are wire text. Flags such as isFolder and isGroupAware are strings, so callers
     * choose their encoding.
     */
    private String token;
    private String userId;
    private String isFolder;
    private String entryId;
    private String clientSet;
    private String fileName;
    private String fileType;
    private String fileSize;
    private String fileHash;
    private String filePath;
    private String fileExtension;
    private String isGroupAware;
    private List<String> shareForUserIds;
    private String password;

    /**
     * No argument is checked; any of them may be null.
     */
    public SubmitFileRequest(String token, String userId, String isFolder, String entryId, String clientSet,
            String fileName, String fileType, String fileSize, String fileHash, String filePath, String fileExtension,
            String isGroupAware, List<String> shareForUserIds, String password) {
        this.token = token;
        this.userId = userId;
        this.isFolder = isFolder;
        this.entryId = entryId;
        this.clientSet = clientSet;
        this.fileName = fileName;
        this.fileType = fileType;
        this.fileSize = fileSize;
        this.fileHash = fileHash;
        this.filePath = filePath;
        this.fileExtension = fileExtension;
        this.isGroupAware = isGroupAware;
        this.shareForUserIds = shareForUserIds;
        this.password = password;
    }

    public String toXml() {
        XmlSerializer s = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            s.setOutput(writer);
            s.startDocument("UTF-8", Boolean.TRUE);
            // The order of the element calls below fixes the order of the children in the
            // document.
            s.startTag("", "setadvancedsharecode");
            element(s, "token", token);
            element(s, "userid", userId);
            element(s, "isfolder", isFolder);
            element(s, "entryid", entryId);
            element(s, "clientset", clientSet);
            element(s, "rawfilename", fileName);
            element(s, "filetype", fileType);
            element(s, "filesize", fileSize);
            element(s, "filehash", fileHash);
            element(s, "filepath", filePath);
            element(s, "fileextension", fileExtension);
            element(s, "isgroupaware", isGroupAware);
            // A null or empty list writes no shareforuserid elements. A null id inside the list is
            // skipped by element, so ["u1", null, "u2"] yields two elements.
            if (shareForUserIds != null) {
                for (String id : shareForUserIds) {
                    element(s, "shareforuserid", id);
                }
            }
            element(s, "password", password);
            s.endTag("", "setadvancedsharecode");
            s.endDocument();
            return writer.toString();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Writes the element only for a non-null value. An empty string still yields an empty element.
     */
    private static void element(XmlSerializer s, String name, String value) throws java.io.IOException {
        if (value != null) {
            s.startTag("", name);
            s.text(value);
            s.endTag("", name);
        }
    }
}
