/*
 * Base for the response types. It stores an integer status, defaulting to 0, and requires each
 * subclass to render itself as an XML string through toXml.
 */
package app.cloud.xml;

public abstract class XmlResponse {

    protected int status;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public abstract String toXml();

}
