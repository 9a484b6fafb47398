package app.cloud.sdk.api.model;

import app.cloud.sdk.api.ApiClient;
import app.cloud.xml.XmlResponse;

/**
 * Reply carrying an entry id: the folder a create made, or the account's own root folder.
 */
public class IdResponse extends XmlResponse {

    private String scrip;

    private long id;

    @Override
    public String toXml() {
        return ApiClient.toXml("result", "status", String.valueOf(status), "scrip", scrip, "id", String.valueOf(id));
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setScrip(String scrip) {
        this.scrip = scrip;
    }
}
