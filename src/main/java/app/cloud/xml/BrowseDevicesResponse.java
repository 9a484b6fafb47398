/*
 * Serializes a device-listing result to XML: status, an encoded oauth response, then one
 * attachabledevice element per list entry, in list order. Callers fill the list through
 * getAttachableDevices and set status and the oauth response through setters before calling toXml.
 * Every string value except status passes through TextCodec.encode.
 */
package app.cloud.xml;

import android.util.Xml;

import java.io.StringWriter;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

import app.cloud.util.TextCodec;

public class BrowseDevicesResponse extends XmlResponse {

    /**
     * Created eagerly so toXml can iterate it without a null check. An empty list simply yields no
     * attachabledevice elements.
     */
    private List<AttachableDevice> attachableDevices = new LinkedList<AttachableDevice>();

    private String oauthResponse;

    @Override
    public String toXml() {
        XmlSerializer s = Xml.newSerializer();

        StringWriter writer = new StringWriter();
        try {
            s.setOutput(writer);

            s.startDocument("UTF-8", Boolean.TRUE);
            s.startTag("", "browseattachabledevice");

            // status
            s.startTag("", "status");
            // Status comes from XmlResponse and is written as a plain decimal without TextCodec;
            // for example, a status of 0 is written as "0".
            s.text(String.valueOf(this.status));
            s.endTag("", "status");

            // oauthResponse
            s.startTag("", "oauthresponse");
            s.text(TextCodec.encode(this.oauthResponse));
            s.endTag("", "oauthresponse");

            // The order of children inside each device element is fixed by this sequence of calls.
            // Reordering them changes the element order in the output.
            for (AttachableDevice attachableDevice : attachableDevices) {
                s.startTag("", "attachabledevice");

                s.startTag("", "owneruserid");
                s.text(TextCodec.encode(attachableDevice.getOwnerUserId()));
                s.endTag("", "owneruserid");

                s.startTag("", "deviceid");
                s.text(TextCodec.encode(attachableDevice.getDeviceId()));
                s.endTag("", "deviceid");

                s.startTag("", "attachabledevicename");
                s.text(TextCodec.encode(attachableDevice.getDeviceName()));
                s.endTag("", "attachabledevicename");

                s.startTag("", "devicemanagerhost");
                s.text(TextCodec.encode(attachableDevice.getManagerHost()));
                s.endTag("", "devicemanagerhost");

                s.startTag("", "merchandisetype");
                s.text(TextCodec.encode(attachableDevice.getMerchandiseType()));
                s.endTag("", "merchandisetype");

                s.startTag("", "state");
                // The int state is converted to text before encoding, so for state 2 the codec
                // receives "2".
                s.text(TextCodec.encode(String.valueOf(attachableDevice.getState())));
                s.endTag("", "state");

                s.startTag("", "expiredtime");
                s.text(TextCodec.encode(attachableDevice.getExpiredTime()));
                s.endTag("", "expiredtime");

                s.startTag("", "filelifetime");
                s.text(TextCodec.encode(attachableDevice.getFileLifetime()));
                s.endTag("", "filelifetime");

                s.startTag("", "version");
                s.text(TextCodec.encode(attachableDevice.getVersion()));
                s.endTag("", "version");

                s.startTag("", "scheme");
                s.text(TextCodec.encode(attachableDevice.getScheme()));
                s.endTag("", "scheme");

                s.endTag("", "attachabledevice");
            }

            s.endTag("", "browseattachabledevice");

            s.endDocument();
            return writer.toString();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Returns the field itself, not a copy, so adding to the result is how devices get into the
     * response.
     */
    public List<AttachableDevice> getAttachableDevices() {
        return attachableDevices;
    }

    public void setOauthResponse(String oauthResponse) {
        this.oauthResponse = oauthResponse;
    }

}
