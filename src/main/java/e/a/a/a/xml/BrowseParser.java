/*
 * Builds a BrowseResult from a browse reply with SAX events. The parser tracks whether it is
 * inside a file or a folder element, so the same tag names (id, isgroupaware, createdtime, markid
 * and others) land on the current FileMetadata, the current UserInfo or the result itself. Each
 * file or folder is added to the result's lists at its own end tag. Tags outside both go to the
 * status and paging fields. getResult returns the one result object, which fills as parsing goes.
 */
package e.a.a.a.xml;

import app.cloud.xml.BrowseResult;
import app.cloud.xml.FileMetadata;
import app.cloud.xml.UserInfo;
import app.cloud.xml.XmlResponse;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 用于解析browse的返回值: each file and folder element fills the model BrowseResult writes it
 * from (file id into parentId, folder id into userId, names into path and email, ...).
 */
public class BrowseParser extends BaseXmlHandler {

    private BrowseResult response = new BrowseResult();

    /**
     * Non-null only from a file start tag to its end tag; whether it is set decides where the next
     * end tags go.
     */
    private FileMetadata file;

    /**
     * Works the same way for a folder element, but is checked only when no file is open.
     */
    private UserInfo folder;

    @Override
    public XmlResponse getResult() {
	return response;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
	super.startElement(uri, localName, qName, attributes);
	if (localName.equalsIgnoreCase("file")) {
	    // A new object for each element, so values from the previous entry never carry over.
	    file = new FileMetadata();
	} else if (localName.equalsIgnoreCase("folder")) {
	    folder = new UserInfo();
	}
	// Clears text gathered between tags, so only the element's own text is read at its end.
	text.setLength(0);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
	super.endElement(uri, localName, qName);
	String value = text.toString().trim();
	// The file branch comes first, so while a file is open no tag reaches the folder or top-level
	// branches, and unknown tags inside it are dropped.
	if (file != null) {
	    if (localName.equalsIgnoreCase("file")) {
		response.getFiles().add(file);
		// Resetting to null sends later tags back to the folder or top-level branches.
		file = null;
	    } else if (localName.equalsIgnoreCase("id")) {
		file.setParentId(value);
	    } else if (localName.equalsIgnoreCase("isgroupaware")) {
		file.setHash(value);
	    } else if (localName.equalsIgnoreCase("rawfilename")) {
		file.setPath(value);
	    } else if (localName.equalsIgnoreCase("size")) {
		// An empty or non-numeric size throws NumberFormatException.
		file.setSize(Long.parseLong(value));
	    } else if (localName.equalsIgnoreCase("isbackup")) {
		file.setFolder(isTrue(value));
	    } else if (localName.equalsIgnoreCase("isorigdeleted")) {
		file.setShared(isTrue(value));
	    } else if (localName.equalsIgnoreCase("isinfected")) {
		file.setHidden(isTrue(value));
	    } else if (localName.equalsIgnoreCase("ispublic")) {
		file.setDeleted(isTrue(value));
	    } else if (localName.equalsIgnoreCase("headversion")) {
		file.setVersion(Integer.parseInt(value));
	    } else if (localName.equalsIgnoreCase("createdtime")) {
		file.setName(value);
	    } else if (localName.equalsIgnoreCase("markid")) {
		file.setMimeType(value);
	    }
	} else if (folder != null) {
	    if (localName.equalsIgnoreCase("folder")) {
		response.getFolders().add(folder);
		folder = null;
	    } else if (localName.equalsIgnoreCase("id")) {
		folder.setUserId(value);
	    } else if (localName.equalsIgnoreCase("treesize")) {
		folder.setSessionToken(value);
	    } else if (localName.equalsIgnoreCase("isgroupaware")) {
		folder.setAdmin(isTrue(value));
	    } else if (localName.equalsIgnoreCase("rawfoldername")) {
		folder.setEmail(value);
	    } else if (localName.equalsIgnoreCase("isbackup")) {
		folder.setEnabled(isTrue(value));
	    } else if (localName.equalsIgnoreCase("isorigdeleted")) {
		folder.setLocked(isTrue(value));
	    } else if (localName.equalsIgnoreCase("ispublic")) {
		folder.setVerified(isTrue(value));
	    } else if (localName.equalsIgnoreCase("createdtime")) {
		folder.setNickname(value);
	    } else if (localName.equalsIgnoreCase("markid")) {
		folder.setAvatarUrl(value);
	    }
	} else if (localName.equalsIgnoreCase("status")) {
	    response.setStatus(Integer.parseInt(value));
	} else if (localName.equalsIgnoreCase("logmessage")) {
	    response.setLogMessage(value);
	} else if (localName.equalsIgnoreCase("scrip")) {
	    response.setScrip(value);
	} else if (localName.equalsIgnoreCase("rawfoldername")) {
	    response.setRawFolderName(value);
	} else if (localName.equalsIgnoreCase("parent")) {
	    response.setParent(value);
	} else if (localName.equalsIgnoreCase("rootfolderid")) {
	    response.setRootFolderId(value);
	} else if (localName.equalsIgnoreCase("pageno")) {
	    response.setPageNo(Integer.parseInt(value));
	} else if (localName.equalsIgnoreCase("pagesize")) {
	    response.setPageSize(Integer.parseInt(value));
	} else if (localName.equalsIgnoreCase("totalcount")) {
	    response.setTotalCount(Integer.parseInt(value));
	} else if (localName.equalsIgnoreCase("hasnextpage")) {
	    response.setHasNextPage(isTrue(value));
	}
	text.setLength(0);
    }

    /** Flags come as "1"/"0" or "true"/"false". */
    private static boolean isTrue(String value) {
	// Example: "1", "TRUE" and "true" give true; "0", "yes" and an empty string give false.
	return value.equals("1") || value.equalsIgnoreCase("true");
    }
}
