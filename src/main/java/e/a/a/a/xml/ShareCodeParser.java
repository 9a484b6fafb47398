/*
 * Reads a getsharecode XML reply into one ShareCodeResponse: each matching closing tag, compared
 * by local name ignoring case, stores its trimmed text. It has the same fields as the advanced
 * parser, minus the group-aware flag and the invalid user ids.
 */
package e.a.a.a.xml;

import app.cloud.xml.ShareCodeResponse;
import app.cloud.xml.XmlResponse;

import org.xml.sax.SAXException;

/**
 * 用于解析getsharecode的返回值
 */
public class ShareCodeParser extends BaseXmlHandler {

    private ShareCodeResponse response = new ShareCodeResponse();

    @Override
    public XmlResponse getResult() {
	return response;
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
	super.endElement(uri, localName, qName);
	String value = text.toString().trim();
	if (localName.equalsIgnoreCase("status")) {
	    // An empty or non-numeric status throws NumberFormatException.
	    response.setStatus(Integer.parseInt(value));
	} else if (localName.equalsIgnoreCase("scrip")) {
	    response.setScrip(value);
	} else if (localName.equalsIgnoreCase("sharecode")) {
	    response.setShareCode(value);
	} else if (localName.equalsIgnoreCase("ispasswordneeded")) {
	    response.setPasswordNeeded(value);
	} else if (localName.equalsIgnoreCase("shareforuserid")) {
	    // Each shareforuserid element adds one id, while other fields keep the last value.
	    response.getShareForUserIds().add(value);
	} else if (localName.equalsIgnoreCase("expiredtime")) {
	    response.setExpiredTime(value);
	} else if (localName.equalsIgnoreCase("folderquota")) {
	    response.setFolderQuota(value);
	}
	text.setLength(0);
    }
}
