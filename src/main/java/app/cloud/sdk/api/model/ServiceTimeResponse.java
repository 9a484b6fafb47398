package app.cloud.sdk.api.model;

import app.cloud.sdk.api.ApiClient;
import app.cloud.xml.XmlResponse;

/**
 * Reply of the service gateway lookup: the gateway host (it may carry a ":port") and the server
 * time.
 */
public class ServiceTimeResponse extends XmlResponse {

    private String serviceGateway;

    private String time;

    @Override
    public String toXml() {
        return ApiClient.toXml("requestservicegateway", "status", String.valueOf(status), "servicegateway", serviceGateway,
                "time", time);
    }

    public String getServiceGateway() {
        return serviceGateway;
    }

    public void setServiceGateway(String serviceGateway) {
        this.serviceGateway = serviceGateway;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
