/*
 * Client for the "/aae/" service-area endpoints. Each method serializes its request with toXml and
 * posts it through sendRequest to one fixed path with a new handler of a fixed type. It then casts
 * the handler's model to the method's return type. If a handler produces a model of a different
 * class, that cast throws ClassCastException. The instance keeps no state beyond the host, so
 * calls may come in any order.
 */
package app.api;

import app.api.handler.ClockHandler;
import app.api.handler.LoginHandler;
import app.api.handler.ProfileListHandler;
import app.api.handler.ServerTimeHandler;
import app.api.handler.StatusHandler;
import app.api.handler.StatusTimeHandler;
import app.api.handler.SyncTimeHandler;
import app.api.handler.UserListHandler;
import app.api.model.BindDeviceListRequest;
import app.api.model.ListProfileRequest;
import app.api.model.ListProfileResponse;
import app.api.model.LoginRequest;
import app.api.model.LoginResponse;
import app.api.model.LogoutRequest;
import app.api.model.LogoutResponse;
import app.api.model.OfflineNotificationRequest;
import app.api.model.PnsRegRequest;
import app.api.model.RegisterPnsResponse;
import app.api.model.SetOfflineNotificationResponse;
import app.api.model.StatusTimeResponse;
import app.api.model.SyncTimeResponse;
import app.api.model.UnregisterRequest;
import app.api.model.UserBindToDeviceResponse;
import app.api.model.UserBindToDeviceUpdateRequest;
import app.util.StringUtils;

import java.io.IOException;

import org.xml.sax.SAXException;

public class ServiceAreaApi extends BaseApi {

    public ServiceAreaApi(String host) {
        super(host);
    }

    public ListProfileResponse listProfile(ListProfileRequest request)
            throws IOException, SAXException {

        String xml = request.toXml();
        String message = "ServiceAreaApi: " + request.toXmlMasked();
        ListProfileResponse response;
        // ProfileListHandler must build a ListProfileResponse, or this cast throws
        // ClassCastException.
        response = (ListProfileResponse)
                super.sendRequest("/aae/listprofile/", xml, new ProfileListHandler());

        return response;
    }

    public LoginResponse login(LoginRequest request)
            throws IOException, SAXException {

        String xml = request.toXml();
        String message = "ServiceAreaApi: " + request.toXmlMasked();
        LoginResponse response;
        // The reply is parsed by LoginHandler and cast to LoginResponse.
        response = (LoginResponse)
                super.sendRequest("/aae/login/", xml, new LoginHandler());

        return response;
    }

    public LogoutResponse logout(LogoutRequest request)
            throws IOException, SAXException {
        String xml = request.toXml();
        String message = "ServiceAreaApi: " + request.toXmlMasked();
        LogoutResponse response;
        // The logout reply is parsed by ServerTimeHandler, and its model must be a LogoutResponse
        // for this cast to succeed.
        response = (LogoutResponse)
                super.sendRequest("/aae/logout/", xml, new ServerTimeHandler());

        return response;
    }

    public RegisterPnsResponse registerPns(PnsRegRequest request)
            throws IOException, SAXException {

        String xml = request.toXml();
        String message = "ServiceAreaApi: " + request.toXmlMasked();
        RegisterPnsResponse response;
        // The PNS registration reply goes through ClockHandler, whose model is cast to
        // RegisterPnsResponse.
        response = (RegisterPnsResponse)
                super.sendRequest("/aae/pns_reg/", xml, new ClockHandler());

        return response;
    }

    public SetOfflineNotificationResponse setOfflineNotification(OfflineNotificationRequest request)
            throws IOException, SAXException {

        String xml = request.toXml();
        String message = "ServiceAreaApi: " + request.toRedactedXml();
        SetOfflineNotificationResponse response;
        // StatusHandler parses this reply, and its model is cast to
        // SetOfflineNotificationResponse.
        response = (SetOfflineNotificationResponse)
                super.sendRequest("/aae/set_offlinenotification/", xml, new StatusHandler());

        return response;
    }

    public SyncTimeResponse unregister(UnregisterRequest request)
            throws IOException, SAXException {

        String xml = request.toXml();
        // The log receives toRedactedXml while the request itself carries the full toXml, so both
        // serializations are built for each call.
        StringUtils.logXml(request.toRedactedXml());
        SyncTimeResponse response;
        // The unregister reply is parsed by SyncTimeHandler and returned as a SyncTimeResponse.
        response = (SyncTimeResponse)
                super.sendRequest("/aae/unregister/", xml, new SyncTimeHandler());

        return response;
    }

    public UserBindToDeviceResponse listBoundDevices(BindDeviceListRequest request)
            throws IOException, SAXException {

        String xml = request.toXml();
        StringUtils.logXml(request.toRedactedXml());
        UserBindToDeviceResponse response;
        // UserListHandler parses the bound-device list, and its model is cast to
        // UserBindToDeviceResponse.
        response = (UserBindToDeviceResponse)
                super.sendRequest("/aae/userbindtodevice_list/", xml, new UserListHandler());

        return response;
    }

    public StatusTimeResponse updateBoundDevice(UserBindToDeviceUpdateRequest request)
            throws IOException, SAXException {

        String xml = request.toXml();
        StringUtils.logXml(request.toRedactedXml());
        StatusTimeResponse response;
        // StatusTimeHandler's model is cast to StatusTimeResponse, so any other model type throws
        // ClassCastException here.
        response = (StatusTimeResponse)
                super.sendRequest("/aae/userbindtodevice_update/", xml, new StatusTimeHandler());

        return response;
    }

}
