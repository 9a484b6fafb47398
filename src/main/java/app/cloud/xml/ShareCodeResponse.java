/*
 * Serializes a share-code result under a getsharecode root, in this order: status, scrip, share
 * code, password-needed flag, one shareforuserid element per listed user, expiry time and folder
 * quota. Callers add users through the live list from getShareForUserIds and set the other fields
 * through setters. Status is written as a number; every other value passes through
 * TextCodec.encode.
 */
package app.cloud.xml;

import android.util.Xml;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

import app.cloud.util.TextCodec;

public class ShareCodeResponse extends XmlResponse {

    private String scrip;

    private String shareCode;

    private String passwordNeeded;

    /**
     * Created empty so the loop in toXml writes nothing when no users are added. Duplicates are
     * kept, and each produces its own element.
     */
    private List<String> shareForUserIds = new ArrayList<String>();

    private String expiredTime;

    private String folderQuota;

    @Override
    public String toXml() {
        XmlSerializer s = Xml.newSerializer();

        StringWriter writer = new StringWriter();
        try {
            s.setOutput(writer);

            s.startDocument("UTF-8", Boolean.TRUE);
            s.startTag("", "getsharecode");

            // status
            s.startTag("", "status");
            s.text(String.valueOf(this.status));
            s.endTag("", "status");

            // scrip
            s.startTag("", "scrip");
            s.text(TextCodec.encode(this.scrip));
            s.endTag("", "scrip");

            // shareCode
            s.startTag("", "sharecode");
            s.text(TextCodec.encode(this.shareCode));
            s.endTag("", "sharecode");

            // passwordNeeded
            s.startTag("", "ispasswordneeded");
            s.text(TextCodec.encode(this.passwordNeeded));
            s.endTag("", "ispasswordneeded");

            // User elements sit between ispasswordneeded and expiredtime. With two ids in the
            // list, two shareforuserid elements appear there in list order.
            for (String shareForUserId : shareForUserIds) {
                s.startTag("", "shareforuserid");
                // The user ids in this loop are written with TextCodec.encode, like the other
                // values in this method.
                s.text(TextCodec.encode(shareForUserId));
                s.endTag("", "shareforuserid");
            }

            // expiredTime
            s.startTag("", "expiredtime");
            // Reads through the getter rather than the field; in this class both return the same
            // stored value.
            s.text(TextCodec.encode(this.getExpiredTime()));
            s.endTag("", "expiredtime");

            // folderQuota
            s.startTag("", "folderquota");
            s.text(TextCodec.encode(this.folderQuota));
            s.endTag("", "folderquota");

            s.endTag("", "getsharecode");

            s.endDocument();
            return writer.toString();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public String getExpiredTime() {
        return expiredTime;
    }

    public String getShareCode() {
        return shareCode;
    }

    public List<String> getShareForUserIds() {
        return shareForUserIds;
    }

    public void setExpiredTime(String expiredTime) {
        this.expiredTime = expiredTime;
    }

    public void setFolderQuota(String folderQuota) {
        this.folderQuota = folderQuota;
    }

    public void setPasswordNeeded(String passwordNeeded) {
        this.passwordNeeded = passwordNeeded;
    }

    public void setScrip(String scrip) {
        this.scrip = scrip;
    }

    public void setShareCode(String shareCode) {
        this.shareCode = shareCode;
    }

}
