/*
 * Reads a login reply into one LoginResponse as a SAX handler. startElement only notes the start
 * of a package block. endElement then routes each closing tag either into the PackageInfo being
 * filled or, outside that block, into the response's token, status, relay and server fields.
 * firstRelay is never set back to true, so a second reply through the same instance would send
 * every inforelay to the list.
 */
package e.a.a.a.xml;

import app.cloud.xml.LoginResponse;
import app.cloud.xml.PackageInfo;
import app.cloud.xml.XmlResponse;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 用于解析登录(token)的返回值: the first inforelay is the info relay, further ones go to the
 * relay list; the package block fills a PackageInfo.
 */
public class TokenParser extends BaseXmlHandler {

    private LoginResponse response = new LoginResponse();

    private PackageInfo packageInfo;

    /**
     * True between the package start and end tags. While it is set, tags such as id and display
     * fill packageInfo, and anything else there is ignored, status included.
     */
    private boolean inPackage = false;

    /**
     * Example: three inforelay elements give the info relay from the first and a two-entry relay
     * list from the second and third.
     */
    private boolean firstRelay = true;

    @Override
    public XmlResponse getResult() {
	return response;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
	super.startElement(uri, localName, qName, attributes);
	if (localName.equalsIgnoreCase("package")) {
	    packageInfo = new PackageInfo();
	    inPackage = true;
	}
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
	super.endElement(uri, localName, qName);
	String value = text.toString().trim();
	if (inPackage) {
	    if (localName.equalsIgnoreCase("package")) {
		response.setPackageInfo(packageInfo);
		// Closing the block hands the filled PackageInfo to the response and sends later tags to
		// the top-level branches.
		inPackage = false;
	    } else if (localName.equalsIgnoreCase("id")) {
		packageInfo.setId(value);
	    } else if (localName.equalsIgnoreCase("display")) {
		packageInfo.setDisplayName(value);
	    } else if (localName.equalsIgnoreCase("capacity")) {
		packageInfo.setCapacity(value);
	    } else if (localName.equalsIgnoreCase("uploadbandwidth")) {
		packageInfo.setUploadBandwidth(value);
	    } else if (localName.equalsIgnoreCase("downloadbandwidth")) {
		packageInfo.setDownloadBandwidth(value);
	    } else if (localName.equalsIgnoreCase("upload")) {
		// Names are compared whole, so upload and uploadbandwidth reach different setters.
		packageInfo.setUpload(value);
	    } else if (localName.equalsIgnoreCase("download")) {
		packageInfo.setDownload(value);
	    } else if (localName.equalsIgnoreCase("concurrentsession")) {
		packageInfo.setConcurrentSession(value);
	    } else if (localName.equalsIgnoreCase("maxfilesize")) {
		packageInfo.setMaxFileSize(value);
	    } else if (localName.equalsIgnoreCase("hasencryption")) {
		packageInfo.setEncryption(value);
	    } else if (localName.equalsIgnoreCase("expire")) {
		packageInfo.setExpire(value);
	    } else if (localName.equalsIgnoreCase("maxbackuppc")) {
		packageInfo.setMaxBackupPc(value);
	    }
	} else if (localName.equalsIgnoreCase("status")) {
	    // An empty or non-numeric status throws NumberFormatException.
	    response.setStatus(Integer.parseInt(value));
	} else if (localName.equalsIgnoreCase("token")) {
	    response.setToken(value);
	} else if (localName.equalsIgnoreCase("inforelay")) {
	    if (firstRelay) {
		response.setInfoRelay(value);
		firstRelay = false;
	    } else {
		response.getInfoRelays().add(value);
	    }
	} else if (localName.equalsIgnoreCase("webrelay")) {
	    response.setWebRelay(value);
	} else if (localName.equalsIgnoreCase("searchserver")) {
	    response.setSearchServer(value);
	} else if (localName.equalsIgnoreCase("coralfacade")) {
	    response.setCoralFacade(value);
	} else if (localName.equalsIgnoreCase("auxpasswordurl")) {
	    response.setAuxPasswordUrl(value);
	} else if (localName.equalsIgnoreCase("time")) {
	    response.setTime(value);
	}
	text.setLength(0);
    }
}
