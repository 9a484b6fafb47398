package app.cloud.sdk.api.model;

import app.cloud.sdk.api.ApiClient;

/**
 * Body of the service gateway lookup: the account and its password hash.
 */
public class ProfileInfoRequest {

    private String userId;

    private String password;

    public ProfileInfoRequest(String userId, String password) {
        this.userId = userId;
        this.password = password;
    }

    public String toXml() {
        return ApiClient.toXml("requestservicegateway", "userid", userId, "password", password);
    }
}
