/*
 * Serializes a setadvancedsharecode document from share-code state: status, scrip, share code, the
 * password and group flags, one shareforuserid element per target user, expiry time, folder quota,
 * and one invaliduserid element per listed id. Callers add ids to the live lists from the getters
 * and set the string fields, then call toXml. Every value except status goes through
 * TextCodec.encode. Flag-like fields are held and written as strings exactly as set.
 */
package app.cloud.xml;

import android.util.Xml;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

import app.cloud.util.TextCodec;

public class ShareCodeRequest2 extends XmlResponse {

    /**
     * Both lists start empty and are returned by reference. Duplicate ids are kept, and each is
     * written as its own element.
     */
    private List<String> invalidUserIds = new ArrayList<String>();
    private String shareCode;
    private List<String> shareForUserIds = new ArrayList<String>();
    private String scrip;
    private String passwordNeeded;
    private String groupAware;
    private String expiredTime;
    private String folderQuota;

    @Override
    public String toXml() {
        final XmlSerializer serializer = Xml.newSerializer();
        final StringWriter stringWriter = new StringWriter();
        try {
            serializer.setOutput(stringWriter);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "setadvancedsharecode");

            // status
            serializer.startTag("", "status");
            // status comes from XmlResponse and is written with String.valueOf, bypassing
            // TextCodec.
            serializer.text(String.valueOf(status));
            serializer.endTag("", "status");

            // scrip
            serializer.startTag("", "scrip");
            serializer.text(TextCodec.encode(scrip));
            serializer.endTag("", "scrip");

            // shareCode
            serializer.startTag("", "sharecode");
            serializer.text(TextCodec.encode(shareCode));
            serializer.endTag("", "sharecode");

            // passwordNeeded
            serializer.startTag("", "ispasswordneeded");
            serializer.text(TextCodec.encode(passwordNeeded));
            serializer.endTag("", "ispasswordneeded");

            // groupAware
            serializer.startTag("", "isgroupaware");
            serializer.text(TextCodec.encode(groupAware));
            serializer.endTag("", "isgroupaware");

            // shareForUserIds
            for (String shareForUserId: shareForUserIds) {
                serializer.startTag("", "shareforuserid");
                serializer.text(TextCodec.encode(shareForUserId));
                serializer.endTag("", "shareforuserid");
            }

            // expiredTime
            serializer.startTag("", "expiredtime");
            serializer.text(TextCodec.encode(expiredTime));
            serializer.endTag("", "expiredtime");

            // folderQuota
            serializer.startTag("", "folderquota");
            serializer.text(TextCodec.encode(folderQuota));
            serializer.endTag("", "folderquota");

            // invalidUserIds
            for (String invalidUserId: invalidUserIds) {
                serializer.startTag("", "invaliduserid");
                serializer.text(TextCodec.encode(invalidUserId));
                serializer.endTag("", "invaliduserid");
            }
            serializer.endTag("", "setadvancedsharecode");
            serializer.endDocument();
            return stringWriter.toString();
        } catch (Exception e) {
            // Serializer failures are rethrown unchecked with the cause attached, so a partial
            // document is never returned.
            throw new RuntimeException(e);
        }
    }


    public List<String> getInvalidUserIds() {
        return invalidUserIds;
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

    public void setGroupAware(String groupAware) {
        this.groupAware = groupAware;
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
