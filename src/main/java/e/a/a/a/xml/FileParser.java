/*
 * Fills a CopyFileResponse from a copy-file reply. On each closing tag, status is parsed as an
 * integer, fileid and failid are stored as trimmed strings, and text from any other tag is
 * dropped.
 */
package e.a.a.a.xml;

import app.cloud.xml.CopyFileResponse;
import app.cloud.xml.XmlResponse;

import org.xml.sax.SAXException;

/**
 * 用于解析copyfile的返回值
 */
public class FileParser extends BaseXmlHandler {

    private CopyFileResponse response = new CopyFileResponse();

    @Override
    public XmlResponse getResult() {
	return response;
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
	super.endElement(uri, localName, qName);
	if (localName.equalsIgnoreCase("status")) {
	    // Throws NumberFormatException if the status text is not numeric.
	    response.setStatus(Integer.parseInt(text.toString().trim()));
	} else if (localName.equalsIgnoreCase("fileid")) {
	    response.setFileId(text.toString().trim());
	} else if (localName.equalsIgnoreCase("failid")) {
	    response.setFailId(text.toString().trim());
	}
	text.setLength(0);
    }

}
