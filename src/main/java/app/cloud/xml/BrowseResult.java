/*
 * Builds the XML body of a paged browse listing. Callers fill the live file and folder lists
 * through the getters and set the scalar fields, then toXml writes one browse document from that
 * state. Elements come in a fixed order: status, one file element per FileMetadata, one folder
 * element per UserInfo, then log message, scrip, folder name, parent, root folder id and the four
 * paging values. Every text value except status goes through TextCodec.encode before the
 * serializer writes it as escaped XML text.
 */
package app.cloud.xml;

import android.util.Xml;

import java.io.StringWriter;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

import app.cloud.util.TextCodec;

public class BrowseResult extends XmlResponse {

    /**
     * Both lists start empty, have no setter and are returned by reference, so adding to the
     * returned list is the only way entries reach the output. An empty list writes no elements at
     * all.
     */
    private List<FileMetadata> files = new LinkedList<FileMetadata>();
    private List<UserInfo> folders = new LinkedList<UserInfo>();
    /**
     * Until their setters are called, the paging fields hold Java defaults (0 or false) and are
     * still written as such.
     */
    private boolean hasNextPage;
    private String logMessage;
    private int pageNo;
    private int pageSize;
    private String parent;
    private String rawFolderName;
    private String rootFolderId;
    private String scrip;
    private int totalCount;

    @Override
    public String toXml() {
        // A fresh serializer and writer on each call means repeated calls give independent
        // documents, so the object can be serialized again after it changes.
        final XmlSerializer serializer = Xml.newSerializer();
        final StringWriter stringWriter = new StringWriter();
        try {
            serializer.setOutput(stringWriter);
            // The second argument marks the document standalone in the XML declaration. The
            // encoding name only labels that declaration, because the StringWriter holds chars and
            // no bytes.
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "browse");
            // status
            serializer.startTag("", "status");
            // status is inherited from XmlResponse and written with String.valueOf only; unlike
            // every other value here, it is not passed through TextCodec.
            serializer.text(String.valueOf(status));
            serializer.endTag("", "status");
            // files
            for (FileMetadata file : files) {
                serializer.startTag("", "file");
                {
                    serializer.startTag("", "id");
                    // Each file writes its child elements in this fixed order. Booleans and
                    // numbers become text with String.valueOf first, so a size of 2048 is encoded
                    // as "2048".
                    serializer.text(TextCodec.encode(file.getParentId()));
                    serializer.endTag("", "id");

                    serializer.startTag("", "isgroupaware");
                    serializer.text(TextCodec.encode(file.getHash()));
                    serializer.endTag("", "isgroupaware");

                    serializer.startTag("", "rawfilename");
                    serializer.text(TextCodec.encode(file.getPath()));
                    serializer.endTag("", "rawfilename");

                    serializer.startTag("", "size");
                    serializer.text(TextCodec.encode(String.valueOf(file.getSize())));
                    serializer.endTag("", "size");

                    serializer.startTag("", "isbackup");
                    serializer.text(TextCodec.encode(String.valueOf(file.isFolder())));
                    serializer.endTag("", "isbackup");

                    serializer.startTag("", "isorigdeleted");
                    serializer.text(TextCodec.encode(String.valueOf(file.isShared())));
                    serializer.endTag("", "isorigdeleted");

                    serializer.startTag("", "isinfected");
                    serializer.text(TextCodec.encode(String.valueOf(file.isHidden())));
                    serializer.endTag("", "isinfected");

                    serializer.startTag("", "ispublic");
                    serializer.text(TextCodec.encode(String.valueOf(file.isDeleted())));
                    serializer.endTag("", "ispublic");

                    serializer.startTag("", "headversion");
                    serializer.text(TextCodec.encode(String.valueOf(file.getVersion())));
                    serializer.endTag("", "headversion");

                    serializer.startTag("", "createdtime");
                    serializer.text(TextCodec.encode(file.getName()));
                    serializer.endTag("", "createdtime");

                    serializer.startTag("", "markid");
                    serializer.text(TextCodec.encode(file.getMimeType()));
                    serializer.endTag("", "markid");
                }
                serializer.endTag("", "file");
            }
            // folder
            for (UserInfo folder : folders) {
                serializer.startTag("", "folder");
                {
                    serializer.startTag("", "id");
                    serializer.text(TextCodec.encode(folder.getUserId()));
                    serializer.endTag("", "id");

                    serializer.startTag("", "treesize");
                    serializer.text(TextCodec.encode(folder.getSessionToken()));
                    serializer.endTag("", "treesize");

                    serializer.startTag("", "isgroupaware");
                    serializer.text(TextCodec.encode(String.valueOf(folder.isAdmin())));
                    serializer.endTag("", "isgroupaware");

                    serializer.startTag("", "rawfoldername");
                    serializer.text(TextCodec.encode(folder.getEmail()));
                    serializer.endTag("", "rawfoldername");

                    serializer.startTag("", "isbackup");
                    serializer.text(TextCodec.encode(String.valueOf(folder.isEnabled())));
                    serializer.endTag("", "isbackup");

                    serializer.startTag("", "isorigdeleted");
                    serializer.text(TextCodec.encode(String.valueOf(folder.isLocked())));
                    serializer.endTag("", "isorigdeleted");

                    serializer.startTag("", "ispublic");
                    serializer.text(TextCodec.encode(String.valueOf(folder.isVerified())));
                    serializer.endTag("", "ispublic");

                    serializer.startTag("", "createdtime");
                    serializer.text(TextCodec.encode(folder.getNickname()));
                    serializer.endTag("", "createdtime");

                    serializer.startTag("", "markid");
                    serializer.text(TextCodec.encode(folder.getAvatarUrl()));
                    serializer.endTag("", "markid");
                }
                serializer.endTag("", "folder");
            }
            // logMessage
            serializer.startTag("", "logmessage");
            // These top-level strings are written even when never set, so a null field still
            // reaches TextCodec.encode and its output depends on that method.
            serializer.text(TextCodec.encode(logMessage));
            serializer.endTag("", "logmessage");

            // scrip
            serializer.startTag("", "scrip");
            serializer.text(TextCodec.encode(scrip));
            serializer.endTag("", "scrip");

            // rawFolderName
            serializer.startTag("", "rawfoldername");
            serializer.text(TextCodec.encode(rawFolderName));
            serializer.endTag("", "rawfoldername");

            // parent
            serializer.startTag("", "parent");
            serializer.text(TextCodec.encode(parent));
            serializer.endTag("", "parent");

            // rootFolderId
            serializer.startTag("", "rootfolderid");
            serializer.text(TextCodec.encode(rootFolderId));
            serializer.endTag("", "rootfolderid");

            // pageNo
            serializer.startTag("", "pageno");
            // The paging ints and hasNextPage become text via String.valueOf before encoding;
            // pageNo 3, pageSize 50, totalCount 120 and hasNextPage true give "3", "50", "120" and
            // "true".
            serializer.text(TextCodec.encode(String.valueOf(pageNo)));
            serializer.endTag("", "pageno");

            // pageSize
            serializer.startTag("", "pagesize");
            serializer.text(TextCodec.encode(String.valueOf(pageSize)));
            serializer.endTag("", "pagesize");

            // totalCount
            serializer.startTag("", "totalcount");
            serializer.text(TextCodec.encode(String.valueOf(totalCount)));
            serializer.endTag("", "totalcount");

            // hasNextPage
            serializer.startTag("", "hasnextpage");
            serializer.text(TextCodec.encode(String.valueOf(hasNextPage)));
            serializer.endTag("", "hasnextpage");
            // Closing browse and then calling endDocument closes any open tags and flushes the
            // serializer into the StringWriter, so the writer is only read afterwards.
            serializer.endTag("", "browse");
            serializer.endDocument();
            return stringWriter.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    public List<FileMetadata> getFiles() {
        return files;
    }

    public List<UserInfo> getFolders() {
        return folders;
    }

    /**
     * totalCount is whatever was set and is independent of files.size(); it can be 120 while the
     * list holds one page of 50.
     */
    public int getTotalCount() {
        return totalCount;
    }

    public void setHasNextPage(boolean hasNextPage) {
        this.hasNextPage = hasNextPage;
    }

    public void setLogMessage(String logMessage) {
        this.logMessage = logMessage;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public void setRawFolderName(String rawFolderName) {
        this.rawFolderName = rawFolderName;
    }

    public void setRootFolderId(String rootFolderId) {
        this.rootFolderId = rootFolderId;
    }

    public void setScrip(String scrip) {
        this.scrip = scrip;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }
}
