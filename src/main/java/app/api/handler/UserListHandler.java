/*
 * Parses a reply into a UserBindToDeviceResponse with status and time fields plus a list of user
 * IDs.
 */
package app.api.handler;

import app.api.model.UserBindToDeviceResponse;
import app.api.model.XmlMessage;

import org.xml.sax.SAXException;

public class UserListHandler extends BaseXmlHandler {
    private UserBindToDeviceResponse model = new UserBindToDeviceResponse();

    @Override
    public XmlMessage getModel() {
        return model;
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        if (localName.equalsIgnoreCase("status")) {
            model.setStatus(Integer.parseInt(buffer.toString().trim()));
        } else if (localName.equalsIgnoreCase("time")) {
            model.setTime(buffer.toString().trim());
        } else if (localName.equalsIgnoreCase("userid")) {
            // Each userid element appends one entry, so three userid tags yield three list entries
            // in document order, with duplicates kept.
            model.getUserIds().add(buffer.toString().trim());
        }
        buffer.setLength(0);
    }
}
