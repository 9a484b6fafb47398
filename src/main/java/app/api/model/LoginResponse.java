/*
 * Holds the fields of a login response and renders them as a login XML document. Status comes from
 * XmlMessage, the string fields pass through StringUtils.nullToEmpty, and the relay, STUN and TURN
 * sets each add one element per entry. The userticket and deviceticket elements always carry the
 * mask text, so the rendered document never contains userId or userAlias. Callers populate the
 * object through setters and by adding to the sets returned from the three set getters.
 */
package app.api.model;

import android.util.Xml;

import java.io.StringWriter;
import java.util.HashSet;

import org.xmlpull.v1.XmlSerializer;

import app.api.Constants;
import app.util.StringUtils;

public class LoginResponse extends XmlMessage {
	/**
	 * Has a setter but no getter; only toXml reads it.
	 */
	private String userSvcLevel;
	
	// basic info
	private String cusId;
	/**
	 * userId and userAlias have getters and setters but are never written by toXml.
	 */
	private String userId;
	private String userNickname;
	private String userLastName;
	private String ssoFlag;
	private String deviceId;
	private String userAlias;
	private String deviceTicketExpireTime;
	
	// server info
	private HashSet<String> relayInfos = new HashSet<String>();
	private HashSet<String> stunInfos = new HashSet<String>();
	private HashSet<String> turnInfos = new HashSet<String>();
	
	private String time;

	@Override
	public String toXml() {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            
            serializer.startTag("", "login");

            serializer.startTag("", "status");
            // A status of 0 becomes the text 0 through String.valueOf.
            serializer.text(String.valueOf(status));
            serializer.endTag("", "status");
            
            serializer.startTag("", "usersvclevel");
            serializer.text(StringUtils.nullToEmpty(userSvcLevel));
            serializer.endTag("", "usersvclevel");
            
            // basic info
            serializer.startTag("", "cusid");
            serializer.text(StringUtils.nullToEmpty(cusId));
            serializer.endTag("", "cusid");
            
            // Tickets (held in userId and userAlias) are always written as the mask text, so
            // toXml is suitable only for logging.
            serializer.startTag("", "userticket");
            serializer.text(Constants.MASK);
            serializer.endTag("", "userticket");
            
            serializer.startTag("", "usernickname");
            serializer.text(StringUtils.nullToEmpty(userNickname));
            serializer.endTag("", "usernickname");
            
            serializer.startTag("", "userlastname");
            serializer.text(StringUtils.nullToEmpty(userLastName));
            serializer.endTag("", "userlastname");
            
            serializer.startTag("", "ssoflag");
            serializer.text(StringUtils.nullToEmpty(ssoFlag));
            serializer.endTag("", "ssoflag");
            
            serializer.startTag("", "deviceid");
            serializer.text(StringUtils.nullToEmpty(deviceId));
            serializer.endTag("", "deviceid");
            
            // Written as the mask text whatever the fields hold, like userticket above.
            serializer.startTag("", "deviceticket");
            serializer.text(Constants.MASK);
            serializer.endTag("", "deviceticket");
            
            // server info
            for (String relay : relayInfos){
                serializer.startTag("", "relayinfo");
                // Set entries are written directly with no nullToEmpty call, unlike the scalar
                // fields.
                serializer.text(relay);
                serializer.endTag("", "relayinfo");
            }
            
            for (String stun : stunInfos){
                serializer.startTag("", "stuninfo");
                serializer.text(stun);
                serializer.endTag("", "stuninfo");
            }
            
            for (String turn : turnInfos){
                serializer.startTag("", "turninfo");
                serializer.text(turn);
                serializer.endTag("", "turninfo");
            }
            
            // The expiry time is written in full even though both tickets are masked.
            serializer.startTag("", "deviceticketexpiretime");
            serializer.text(StringUtils.nullToEmpty(deviceTicketExpireTime));
            serializer.endTag("", "deviceticketexpiretime");
            
            serializer.startTag("", "time");
            serializer.text(StringUtils.nullToEmpty(time));
            serializer.endTag("", "time");
            
            serializer.endTag("", "login");

            serializer.endDocument();

            return writer.toString();
        } catch (Exception e) {
            // Serializer failures surface as an unchecked RuntimeException.
            throw new RuntimeException(e);
        }
	}

	public String getCusId() {
		return cusId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getUserAlias() {
		return userAlias;
	}

	public String getDeviceTicketExpireTime() {
		return deviceTicketExpireTime;
	}

	/**
	 * Returns the live set, not a copy; callers fill server info by adding to it, as the sets have
	 * no setters.
	 */
	public HashSet<String> getRelayInfos() {
		return relayInfos;
	}

	public HashSet<String> getStunInfos() {
		return stunInfos;
	}

	public HashSet<String> getTurnInfos() {
		return turnInfos;
	}

	public String getUserId() {
		return userId;
	}

	public void setCusId(String cusId) {
		this.cusId = cusId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setUserAlias(String userAlias) {
		this.userAlias = userAlias;
	}

	public void setDeviceTicketExpireTime(String deviceTicketExpireTime) {
		this.deviceTicketExpireTime = deviceTicketExpireTime;
	}

	public void setSsoFlag(String ssoFlag) {
		this.ssoFlag = ssoFlag;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setUserLastName(String userLastName) {
		this.userLastName = userLastName;
	}

	public void setUserNickname(String userNickname) {
		this.userNickname = userNickname;
	}

	public void setUserSvcLevel(String userSvcLevel) {
		this.userSvcLevel = userSvcLevel;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
