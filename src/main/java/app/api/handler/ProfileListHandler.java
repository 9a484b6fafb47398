/*
 * Builds a ListProfileResponse from a reply holding profile blocks. startElement opens a fresh
 * DeviceProfile on each profile tag and sets inProfile, and endElement routes device fields into
 * it while inside and adds it to the model's list on the closing tag. Outside a profile, only
 * status, deviceticketexpiretime and time are read.
 */
package app.api.handler;

import app.api.model.DeviceProfile;
import app.api.model.ListProfileResponse;
import app.api.model.XmlMessage;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ProfileListHandler extends BaseXmlHandler {
    private ListProfileResponse model = new ListProfileResponse();
    /**
     * Profile being filled, replaced on each profile start tag.
     */
    DeviceProfile currentProfile;
    /**
     * Chooses whether endElement writes to currentProfile or to the response itself.
     */
    boolean inProfile = false;

    @Override
    public XmlMessage getModel() {
        return model;
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        // While inside a profile, status or time elements are ignored, since only this branch
        // runs.
        if (inProfile) {
            if (localName.equalsIgnoreCase("profile")) {
                model.getProfiles().add(currentProfile);
                // The closing profile tag ends the block, so later device elements outside a
                // profile are skipped.
                inProfile = false;
            } else if (localName.equalsIgnoreCase("deviceid")) {
                currentProfile.setDeviceId(buffer.toString().trim());
            } else if (localName.equalsIgnoreCase("devicestatus")) {
                currentProfile.setDeviceStatus(buffer.toString().trim());
            } else if (localName.equalsIgnoreCase("devicename")) {
                currentProfile.setDeviceName(buffer.toString().trim());
            } else if (localName.equalsIgnoreCase("deviceservice")) {
                currentProfile.setDeviceService(buffer.toString().trim());
            } else if (localName.equalsIgnoreCase("devicenat")) {
                currentProfile.setDeviceNat(buffer.toString().trim());
            } else if (localName.equalsIgnoreCase("devicedesc")) {
                currentProfile.setDeviceDesc(buffer.toString().trim());
            } else if (localName.equalsIgnoreCase("deviceip")) {
                currentProfile.setDeviceIp(buffer.toString().trim());
            } else if (localName.equalsIgnoreCase("paired_share_code")) {
                currentProfile.setPairedShareCode(buffer.toString().trim());
            }
        } else if (localName.equalsIgnoreCase("status")) {
            // parseInt throws NumberFormatException on empty or non-numeric status.
            model.setStatus(Integer.parseInt(buffer.toString().trim()));
        } else if (localName.equalsIgnoreCase("deviceticketexpiretime")) {
            model.setDeviceTicketExpireTime(buffer.toString().trim());
        } else if (localName.equalsIgnoreCase("time")) {
            model.setTime(buffer.toString().trim());
        }
        buffer.setLength(0);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        if (localName.equalsIgnoreCase("profile")) {
            // A new object per block leaves earlier profiles, already in the list, unchanged.
            currentProfile = new DeviceProfile();
            inProfile = true;
        }
    }
}
