/*
 * Fills a LoginResponse from a login reply, one field per closed element, matched on local name
 * ignoring case. Single-valued elements overwrite on repeat, while relayinfo, stuninfo and
 * turninfo append to their lists, so each occurrence is kept in document order.
 */
package app.api.handler;

import app.api.model.LoginResponse;
import app.api.model.XmlMessage;

import org.xml.sax.SAXException;

public class LoginHandler extends BaseXmlHandler {
    private LoginResponse model = new LoginResponse();

    @Override
    public XmlMessage getModel() {
        return model;
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        if (localName.equalsIgnoreCase("status")) {
            // A missing or non-numeric status fails the parse with NumberFormatException.
            model.setStatus(Integer.parseInt(buffer.toString().trim()));
        } else if (localName.equalsIgnoreCase("usersvclevel")) {
            model.setUserSvcLevel(buffer.toString().trim());
        } else if (localName.equalsIgnoreCase("cusid")) {
            model.setCusId(buffer.toString().trim());
        } else if (localName.equalsIgnoreCase("userticket")) {
            // The userticket value is stored through setUserId.
            model.setUserId(buffer.toString().trim());
        } else if (localName.equalsIgnoreCase("usernickname")) {
            model.setUserNickname(buffer.toString().trim());
        } else if (localName.equalsIgnoreCase("userlastname")) {
            model.setUserLastName(buffer.toString().trim());
        } else if (localName.equalsIgnoreCase("ssoflag")) {
            model.setSsoFlag(buffer.toString().trim());
        } else if (localName.equalsIgnoreCase("deviceid")) {
            model.setDeviceId(buffer.toString().trim());
        } else if (localName.equalsIgnoreCase("deviceticket")) {
            // The deviceticket value is stored through setUserAlias.
            model.setUserAlias(buffer.toString().trim());
        } else if (localName.equalsIgnoreCase("relayinfo")) {
            // Lists accumulate: three relayinfo elements give three entries, and nothing here
            // clears them, so one instance serves one document.
            model.getRelayInfos().add(buffer.toString().trim());
        } else if (localName.equalsIgnoreCase("stuninfo")) {
            model.getStunInfos().add(buffer.toString().trim());
        } else if (localName.equalsIgnoreCase("turninfo")) {
            model.getTurnInfos().add(buffer.toString().trim());
        } else if (localName.equalsIgnoreCase("deviceticketexpiretime")) {
            // Kept as the trimmed string, not parsed.
            model.setDeviceTicketExpireTime(buffer.toString().trim());
        } else if (localName.equalsIgnoreCase("time")) {
            model.setTime(buffer.toString().trim());
        }
        // Cleared after every end tag so the next element starts from empty text.
        buffer.setLength(0);
    }

}
