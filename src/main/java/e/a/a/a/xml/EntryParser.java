/*
 * Reads status, entryid and entrytype from a share-code reply into a ShareCodeInfoResponse,
 * matching tag names case-sensitively.
 */
package e.a.a.a.xml;

import app.cloud.xml.ShareCodeInfoResponse;
import app.cloud.xml.XmlResponse;

import org.xml.sax.SAXException;

/**
 * 用于解析口令的返回值
 */
public class EntryParser extends BaseXmlHandler {

    private ShareCodeInfoResponse response = new ShareCodeInfoResponse();

    @Override
    public XmlResponse getResult() {
	return response;
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
	super.endElement(uri, localName, qName);
	if (localName.equals("status")) {
	    response.setStatus(Integer.parseInt(text.toString().trim()));
	} else if (localName.equals("entryid")) {
	    response.setEntryId(text.toString().trim());
	} else if (localName.equals("entrytype")) {
	    response.setEntryType(text.toString().trim());
	}
	// Resets the buffer after each end tag so a parent element's text does not include child
	// values.
	text.setLength(0);
    }

}
