/*
 * SAX handler that turns an attachable-device list reply into a BrowseDevicesResponse. Each
 * attachabledevice start tag creates a fresh AttachableDevice and sets inDevice. While the flag is
 * set, endElement routes child text into that device, and the closing attachabledevice tag appends
 * the device to the response list and clears the flag. Outside a device, only status and
 * oauthresponse are read, and all tag names are matched ignoring case.
 */
package e.a.a.a.xml;

import app.cloud.xml.AttachableDevice;
import app.cloud.xml.BrowseDevicesResponse;
import app.cloud.xml.XmlResponse;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 用于解析可绑定设备列表的返回值
 */
public class AttachableDeviceParser extends BaseXmlHandler {

    private BrowseDevicesResponse response = new BrowseDevicesResponse();

    /**
     * True between an attachabledevice start tag and its end tag; it decides whether a closing tag
     * is read as a device field or a top-level field.
     */
    boolean inDevice = false;

    AttachableDevice device;

    @Override
    public XmlResponse getResult() {
	return response;
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
	if (inDevice) {
	    if (localName.equalsIgnoreCase("attachabledevice")) {
		response.getAttachableDevices().add(device);
		inDevice = false;
	    } else if (localName.equalsIgnoreCase("owneruserid")) {
		device.setOwnerUserId(text.toString().trim());
	    } else if (localName.equalsIgnoreCase("deviceid")) {
		device.setDeviceId(text.toString().trim());
	    } else if (localName.equalsIgnoreCase("attachabledevicename")) {
		device.setDeviceName(text.toString().trim());
	    } else if (localName.equalsIgnoreCase("devicemanagerhost")) {
		device.setManagerHost(text.toString().trim());
	    } else if (localName.equalsIgnoreCase("merchandisetype")) {
		device.setMerchandiseType(text.toString().trim());
	    } else if (localName.equalsIgnoreCase("state")) {
		// Integer.parseInt throws NumberFormatException on empty or non-numeric text, which stops
		// the parse.
		device.setState(Integer.parseInt(text.toString().trim()));
	    } else if (localName.equalsIgnoreCase("expiredtime")) {
		device.setExpiredTime(text.toString().trim());
	    } else if (localName.equalsIgnoreCase("filelifetime")) {
		device.setFileLifetime(text.toString().trim());
	    } else if (localName.equalsIgnoreCase("version")) {
		device.setVersion(text.toString().trim());
	    } else if (localName.equalsIgnoreCase("scheme")) {
		device.setScheme(text.toString().trim());
	    }
	} else {
	    // A status tag inside a device never reaches here because the device branch is taken
	    // first.
	    if (localName.equalsIgnoreCase("status")) {
		response.setStatus(Integer.parseInt(text.toString().trim()));
	    } else if (localName.equalsIgnoreCase("oauthresponse")) {
		response.setOauthResponse(text.toString().trim());
	    }
	}
	// Cleared after every end tag so the next element's value does not include this one's text.
	text.setLength(0);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
	super.startElement(uri, localName, qName, attributes);
	if (localName.equalsIgnoreCase("attachabledevice")) {
	    inDevice = true;
	    device = new AttachableDevice();
	}
    }
}
