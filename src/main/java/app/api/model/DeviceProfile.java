/*
 * Plain mutable bean with eight string fields for one device entry, each with a getter and setter
 * and no validation. ListProfileResponse.toXml reads these getters to write one profile element
 * per instance, passing each value through StringUtils.nullToEmpty except deviceNat, which it
 * null-checks inline.
 */
package app.api.model;

public class DeviceProfile {
	private String deviceId;
	private String deviceStatus;
	private String deviceName;
	private String deviceService;
	private String deviceNat;
	private String deviceDesc;
	private String deviceIp;
	/**
	 * Written under the element name paired_share_code, the only underscored child tag of a
	 * profile element.
	 */
	private String pairedShareCode;
	
	public String getDeviceDesc() {
		return deviceDesc;
	}
	
	public String getDeviceId() {
		return deviceId;
	}
	
	public String getDeviceIp() {
		return deviceIp;
	}
	
	public String getDeviceName() {
		return deviceName;
	}
	
	public String getDeviceNat() {
		return deviceNat;
	}
	
	public String getDeviceService() {
		return deviceService;
	}
	
	public String getDeviceStatus() {
		return deviceStatus;
	}
	
	public String getPairedShareCode() {
		return pairedShareCode;
	}

	public void setDeviceDesc(String deviceDesc) {
		this.deviceDesc = deviceDesc;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setDeviceIp(String deviceIp) {
		this.deviceIp = deviceIp;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public void setDeviceNat(String deviceNat) {
		this.deviceNat = deviceNat;
	}

	public void setDeviceService(String deviceService) {
		this.deviceService = deviceService;
	}

	public void setDeviceStatus(String deviceStatus) {
		this.deviceStatus = deviceStatus;
	}

	public void setPairedShareCode(String pairedShareCode) {
		this.pairedShareCode = pairedShareCode;
	}
}
