/*
 * Shared base for response messages: an integer status and abstract toXml.
 */
package app.api.model;

public abstract class XmlMessage {
	protected int status;
	
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public abstract String toXml();
}
