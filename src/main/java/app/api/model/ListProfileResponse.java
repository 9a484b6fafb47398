/*
 * Renders a device-list response as a listprofile XML document: the status inherited from
 * XmlMessage, then one profile element per DeviceProfile in list order, then the ticket expiry and
 * time strings. Callers fill the object through getProfiles, which returns the live list, and the
 * two setters; there are no getters for expiry or time. Optional strings go through
 * StringUtils.nullToEmpty before they are written.
 */
package app.api.model;

import android.util.Xml;

import java.io.StringWriter;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

import app.util.StringUtils;

public class ListProfileResponse extends XmlMessage {
	/**
	 * Kept in insertion order; an empty list yields no profile elements, so status is followed
	 * directly by deviceticketexpiretime.
	 */
	private List<DeviceProfile> profiles = new LinkedList<DeviceProfile>();
	private String deviceTicketExpireTime;
	private String time;
	
	@Override
	public String toXml() {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            
            serializer.startTag("", "listprofile");
            
            serializer.startTag("", "status");
            // The int status is turned into text with String.valueOf, so a status of 0 is written
            // as <status>0</status>.
            serializer.text(String.valueOf(status));
            serializer.endTag("", "status");
            
            // Each profile element holds its eight children in a fixed order, deviceid first and
            // paired_share_code last, whichever values are set.
            for (DeviceProfile cp : profiles) {
                serializer.startTag("", "profile");
                
                serializer.startTag("", "deviceid");
                serializer.text(StringUtils.nullToEmpty(cp.getDeviceId()));
                serializer.endTag("", "deviceid");
                
                serializer.startTag("", "devicestatus");
                serializer.text(StringUtils.nullToEmpty(cp.getDeviceStatus()));
                serializer.endTag("", "devicestatus");
                
                serializer.startTag("", "devicename");
                serializer.text(StringUtils.nullToEmpty(cp.getDeviceName()));
                serializer.endTag("", "devicename");
                
                serializer.startTag("", "deviceservice");
                serializer.text(StringUtils.nullToEmpty(cp.getDeviceService()));
                serializer.endTag("", "deviceservice");
                
                serializer.startTag("", "devicenat");
                // A null NAT value is written as empty text by this inline check rather than
                // through StringUtils.
                serializer.text(cp.getDeviceNat() == null ? "" : cp.getDeviceNat());
                serializer.endTag("", "devicenat");
                
                serializer.startTag("", "devicedesc");
                serializer.text(StringUtils.nullToEmpty(cp.getDeviceDesc()));
                serializer.endTag("", "devicedesc");
                
                serializer.startTag("", "deviceip");
                serializer.text(StringUtils.nullToEmpty(cp.getDeviceIp()));
                serializer.endTag("", "deviceip");
                
                serializer.startTag("", "paired_share_code");
                serializer.text(StringUtils.nullToEmpty(cp.getPairedShareCode()));
                serializer.endTag("", "paired_share_code");
                
                serializer.endTag("", "profile");
            }
            
            serializer.startTag("", "deviceticketexpiretime");
            serializer.text(StringUtils.nullToEmpty(deviceTicketExpireTime));
            serializer.endTag("", "deviceticketexpiretime");
            
            serializer.startTag("", "time");
            serializer.text(StringUtils.nullToEmpty(time));
            serializer.endTag("", "time");
            
            serializer.endTag("", "listprofile");

            serializer.endDocument();

            return writer.toString();
        } catch (Exception e) {
            // Any serializer exception is rethrown unchecked, wrapping the original cause.
            throw new RuntimeException(e);
        }
	}

	/**
	 * Returns the field itself, not a copy, so adding to the result changes what toXml writes.
	 */
	public List<DeviceProfile> getProfiles() {
		return profiles;
	}

	public void setDeviceTicketExpireTime(String deviceTicketExpireTime) {
		this.deviceTicketExpireTime = deviceTicketExpireTime;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
