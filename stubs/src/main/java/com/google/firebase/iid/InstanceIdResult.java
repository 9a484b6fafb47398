// Stand-in for Firebase Instance ID's InstanceIdResult (no served Firebase fits the support
// library): the token handed out for this app installation.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
