/*
 * Runs the device's sign-in, device-listing and logout flows on a private HandlerThread and
 * reports each outcome as a Message to the caller's Handler. The public start methods only post
 * one of four Runnables to the worker. Those Runnables call blocking request methods in turn,
 * write the results into AiCamManager's shared engineConfig and dmConfig objects, and route each
 * integer status through handleLoginResult, handleAwsError or handleProfileResult. The auto-login
 * chain runs loginCheckTask, then gatewayCheckTask, then listProfileTask, and the first two stages
 * fetch only values that are still blank. Every result message goes out through a send method that
 * first calls releaseWorker, so once a result is reported the worker's looper has quit and the
 * instance has served its single flow.
 */
package com.teltario.aicam.aicam_android.task;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import app.cloud.sdk.api.ApiConstants;
import app.cloud.sdk.api.model.ServiceTimeResponse;
import app.cloud.sdk.api.request.ProfileRequest;
import cloud.storage.api.core.request.TokenHandler;
import com.teltario.aicam.aicam_android.AiCamManager;
import app.api.Constants;
import app.exception.ApiException;
import app.api.model.DeviceProfile;
import app.api.model.ListProfileResponse;
import app.api.model.LoginResponse;
import app.api.model.LogoutResponse;
import app.api.model.ServiceAreaResponse;
import app.request.LogoutExecutor;
import app.request.ProfileExecutor;
import app.request.ServiceCallExecutor;
import app.request.UploadExecutor;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class ProfileLoader
{
	public Constants deviceInfo; // Device Management related configuration
	public ApiConstants serviceConfig; // How to log in to API Gateway and Cloud services
	private AiCamManager appState = null;
	/**
	 * Owned by the caller and only sent to here; what names the result group and arg1 carries the
	 * detailed status.
	 */
	private Handler callbackHandler;
	/**
	 * Bound to workerThread's looper, so all four posted Runnables execute one after another on
	 * that thread and never concurrently.
	 */
	private Handler workerHandler;
	private HandlerThread workerThread;
	/**
	 * Set only by the two-argument constructor; when true, the offline, generic and second-failure
	 * paths end in sendRetryFailure instead of a user-facing login message.
	 */
	private boolean autoLogin = false;
	/**
	 * Status of the latest step, shared by the Runnables and checked before the next step; 0 means
	 * success and 1000 is set whenever AiCamManager reports no connection.
	 */
	private int loginStatus;
	/**
	 * True for the chained flow; startLogin and startListProfile clear it so the flow stops after
	 * its own stage, and it also decides whether a failed request wipes cached config.
	 */
	private boolean allowRetry = true;
	/**
	 * Limits the auto-login recovery in handleProfileResult to a single fresh login attempt.
	 */
	private boolean profileRetried = false;

	/**
	 * The six lists are filled in parallel by requestProfileList with one entry per accepted
	 * profile, so index i in each list describes the same device; sendProfileList passes them to
	 * the caller as they are.
	 */
	private ArrayList<CharSequence> deviceIdList;
	private ArrayList<CharSequence> deviceStatusList;
	private ArrayList<CharSequence> deviceNameList;
	private ArrayList<CharSequence> deviceNatList;
	private ArrayList<CharSequence> deviceDescList;
	private ArrayList<CharSequence> pairedShareCodeList;

	/**
	 * Device-management stage: fetches the service area and then the device ticket, each only if
	 * its cached value is blank, and posts listProfileTask once both succeed. A nonzero status
	 * from either request is reported through handleLoginResult, which stops the stage.
	 */
	private Runnable gatewayCheckTask = new Runnable() {

		@Override
		public void run() {
			// Offline becomes status 1000, which handleLoginResult turns into a retry failure for
			// auto-login or into the 10055 connection message otherwise.
			if (!appState.isOnline()) {
				loginStatus = 1000;
				handleLoginResult(loginStatus);
				StringBuilder sb = new StringBuilder();
				sb.setLength(0);
				sb.append("[").append(this.getClass().getSimpleName()).append("] ").append("checkOnlineState() false");
				sb.toString();
				return;
			}
			loginStatus = 0;
			if (deviceInfo.serviceArea == null
					|| deviceInfo.serviceArea.trim().length() == 0) {
				loginStatus = 999;
				loginStatus = requestServiceArea();
				StringBuilder sb = new StringBuilder();
				sb.setLength(0);
				sb.append("[").append(this.getClass().getSimpleName()).append("] ")
						.append(loginStatus);
				sb.toString();
				handleLoginResult(loginStatus);
			}
			// Skipped when the service-area request failed, because handleLoginResult has already
			// sent a result and released the worker.
			if (loginStatus == 0) {
				if (deviceInfo.deviceTicket == null
						|| deviceInfo.deviceTicket.trim().length() == 0) {
					loginStatus = 999;
					loginStatus = requestDeviceTicket();
					handleLoginResult(loginStatus);
				}
			}
			if (loginStatus == 0) {
				workerHandler.post(listProfileTask);
			}
		}

	};

	/**
	 * Cloud-service stage: fills the service gateway and then the token if they are blank, and
	 * reports any nonzero status through handleAwsError.
	 */
	private Runnable loginCheckTask = new Runnable()
	{
		@Override
		public void run() {
			// Offline is mapped to 1000, which handleAwsError sends as a retry failure in
			// auto-login or as 10055 otherwise.
			if (!appState.isOnline()) {
				loginStatus = 1000;
				handleAwsError(loginStatus);
				StringBuilder sb = new StringBuilder();
				sb.setLength(0);
				sb.append("[").append(this.getClass().getSimpleName()).append("] ").append("checkOnlineState() false");
				sb.toString();
				return;
			}
			
			loginStatus = 0;
			if (serviceConfig.serviceGateway == null
					|| serviceConfig.serviceGateway.trim().length() == 0) {
				loginStatus = 999;
				loginStatus = requestServiceGateway();
				StringBuilder sb = new StringBuilder();
				sb.setLength(0);
				sb.append("[").append(this.getClass().getSimpleName()).append("] ")
						.append(loginStatus);
				sb.toString();
				handleAwsError(loginStatus);
			}
			// A failed gateway request leaves loginStatus nonzero, so the token is requested only
			// once a gateway is known.
			if (loginStatus == 0) {
				if (serviceConfig.token == null
						|| serviceConfig.token.trim().length() == 0) {
					loginStatus = 999;
					loginStatus = requestToken();
					handleAwsError(loginStatus);
				}
			}
			// With allowRetry set, control moves on to the device-management stage. With it
			// cleared by startLogin, a zero status ends the flow here by persisting everything and
			// reporting 100333, which sendLoginResult files under what 1003.
			if (allowRetry) {
				workerHandler.post(gatewayCheckTask);
			} else if (loginStatus == 0) {
				saveLoginState();
				sendLoginResult(100333);
				workerThread.interrupt();
			}
		}

	};

	/**
	 * Fetches the device list and hands the status to handleProfileResult, which chooses between
	 * success, one re-login or a failure message.
	 */
	private Runnable listProfileTask = new Runnable()
	{
		@Override
		public void run() {
			if (!appState.isOnline()) {
				loginStatus = 1000;
			}
			else{
				loginStatus = requestProfileList();
			}
			handleProfileResult(loginStatus);
		}
	};

	/**
	 * Calls the server logout, then wipes local login state and preferences whatever status came
	 * back, and finally reports through sendProfileError, so the caller receives arg1 100411 after
	 * a logout.
	 */
	private Runnable logoutTask = new Runnable()
	{
		@Override
		public void run() {
			loginStatus = requestLogout();
			{
				StringBuilder sb = new StringBuilder();
				sb.setLength(0);
				sb.append("[").append(this.getClass().getSimpleName()).append("] ")
						.append("Logout status: ").append(loginStatus);
				sb.toString();
			}
			logout();
			sendProfileError();
		}
	};

	/**
	 * Builds a loader with autoLogin false, for startLogin, startListProfile or startLogout.
	 * serviceConfig and deviceInfo alias the singleton's engineConfig and dmConfig, so every field
	 * written by this class is visible to the rest of the app. The worker thread starts at once
	 * and runs until releaseWorker quits it.
	 */
	public ProfileLoader(Handler callbackHandler)
	{
		this.callbackHandler = callbackHandler;
		this.deviceIdList = new ArrayList<CharSequence>();
		this.deviceStatusList = new ArrayList<CharSequence>();
		this.deviceNameList = new ArrayList<CharSequence>();
		this.deviceNatList = new ArrayList<CharSequence>();
		this.deviceDescList = new ArrayList<CharSequence>();
		this.pairedShareCodeList = new ArrayList<CharSequence>();
		this.appState = AiCamManager.getInstance();
		serviceConfig = appState.engineConfig;
		deviceInfo = appState.dmConfig;

		workerThread = new HandlerThread("ListProfile");
		workerThread.start();
		workerHandler = new Handler(workerThread.getLooper());
	}

	/**
	 * Same setup as the other constructor but records autoLogin, which routes most failures to
	 * sendRetryFailure and enables the single re-login in handleProfileResult.
	 */
	public ProfileLoader(Handler callbackHandler, boolean autoLogin)
	{
		this.callbackHandler = callbackHandler;
		this.autoLogin = autoLogin;
		this.deviceIdList = new ArrayList<CharSequence>();
		this.deviceStatusList = new ArrayList<CharSequence>();
		this.deviceNameList = new ArrayList<CharSequence>();
		this.deviceNatList = new ArrayList<CharSequence>();
		this.deviceDescList = new ArrayList<CharSequence>();
		this.pairedShareCodeList = new ArrayList<CharSequence>();
		this.appState = AiCamManager.getInstance();
		serviceConfig = appState.engineConfig;
		deviceInfo = appState.dmConfig;
		workerThread = new HandlerThread("Autologin");
		workerThread.start();
		workerHandler = new Handler(workerThread.getLooper());
	}

	/**
	 * Blanks every string key that saveLoginState writes, plus three plain relay, stun and turn
	 * keys. The three Set keys are removed rather than blanked because they hold string sets.
	 * apply updates the in-memory preferences at once and writes to disk in the background.
	 */
	private void clearPreferences() {
		SharedPreferences.Editor editor = appState.prefs.edit();
		editor.putString("account", "");
		editor.putString("password", "");
		editor.putString("ServiceGateway", "");
		editor.putString("token", "");
		editor.putString("searchserver", "");
		editor.putString("infoRelay", "");
		editor.putString("webRelay", "");
		editor.putString("coralfacade", "");
		editor.putString("packageDisplay", "");
		editor.putString("capacity", "");
		editor.putString("expireDate", "");
		editor.putString("mySyncFolderId", "");
		editor.putString("DM_ServiceArea", "");
		editor.putString("DM_Deviceid", "");
		editor.putString("DM_Deviceticket", "");
		editor.putString("DM_DeviceticketExpiretime", "");
		editor.putString("DM_cusid", "");
		editor.putString("DM_userticket", "");
		editor.putString("DM_relayinfo", "");
		editor.putString("DM_stuninfo", "");
		editor.putString("DM_turninfo", "");
		editor.remove("DM_relayinfoSet");
		editor.remove("DM_stuninfoSet");
		editor.remove("DM_turninfoSet");
		editor.putString("AWSFolderStructure", "");
		editor.apply();
	}

	/**
	 * Terminal result for auto-login failures: quits the worker, wipes the in-memory device and
	 * service config so the next attempt starts from scratch, and sends what 1005 with arg1 10053
	 * and no bundle.
	 */
	private void sendRetryFailure() {
		releaseWorker();
		clearDeviceInfo();
		clearServiceConfig();

		Message msg = Message.obtain();
		msg.what = 1005;
		msg.arg1 = 10053;
		callbackHandler.sendMessage(msg);
	}

	/**
	 * Successful listing result: what 1004, arg1 10049, with the six parallel lists in the bundle
	 * under fixed keys that the caller reads back.
	 */
	private void sendProfileList() {
		releaseWorker();
		Message msg = Message.obtain();
		msg.what = 1004;
		msg.arg1 = 10049;
		Bundle bundle = new Bundle();

		bundle.putString("message", "SUCC_Listprofile");

		bundle.putCharSequenceArrayList("deviceidList", deviceIdList);
		bundle.putCharSequenceArrayList("devicestatusList", deviceStatusList);
		bundle.putCharSequenceArrayList("devicenameList", deviceNameList);
		bundle.putCharSequenceArrayList("devicenatList", deviceNatList);
		bundle.putCharSequenceArrayList("devicedescList", deviceDescList);
		bundle.putCharSequenceArrayList("paired_share_codeList", pairedShareCodeList);

		msg.setData(bundle);
		callbackHandler.sendMessage(msg);
	}

	/**
	 * Sends what 1004 with arg1 100411 and no bundle; logoutTask uses it as its completion signal.
	 */
	private void sendProfileError() {
		releaseWorker();
		Message msg = Message.obtain();
		msg.what = 1004;
		msg.arg1 = 100411;
		callbackHandler.sendMessage(msg);
	}

	/**
	 * Blocking server logout using dmConfig; returns the response status, or the exception's
	 * errorCode when ApiException is thrown.
	 */
	private Integer requestLogout()
	{
		StringBuilder sb = new StringBuilder();
		int status = 0;
		try
		{
			LogoutExecutor handler = new LogoutExecutor();
			LogoutResponse requestResult = null;
			requestResult = (LogoutResponse) handler.execute(appState.dmConfig);

			status = requestResult.getStatus();
		}
		catch (ApiException ex)
		{
			sb.setLength(0);
			sb.append("Logout Error:").append(ex.getMessage() == null ? "" : ex.getMessage());
			Log.e("AiCam_Debug", "[" + ProfileLoader.class.getSimpleName() + "] " + sb.toString(), ex);
			status = ex.errorCode;
		}
		return status;
	}

	/**
	 * Persists the in-memory login state under the same keys that clearPreferences blanks.
	 * deviceInfo.account must be non-null because it is lowercased before storing, e.g. "Cam01" is
	 * saved as "cam01".
	 */
	private void saveLoginState() {
		SharedPreferences.Editor editor = appState.prefs.edit();
		editor.putString("account", deviceInfo.account.toLowerCase());
		editor.putString("password", deviceInfo.password);
		editor.putString("ServiceGateway", serviceConfig.serviceGateway);
		editor.putString("token", serviceConfig.token);
		editor.putString("searchserver", serviceConfig.searchServer);
		editor.putString("infoRelay", serviceConfig.infoRelay);
		editor.putString("webRelay", serviceConfig.webRelay);
		editor.putString("coralfacade", serviceConfig.coralFacade);
		editor.putString("packageDisplay", serviceConfig.packageDisplay);
		editor.putString("capacity", serviceConfig.capacity);
		editor.putString("expireDate", serviceConfig.expireDate);
		editor.putString("mySyncFolderId", serviceConfig.mySyncFolderId);
		editor.putString("DM_ServiceArea", deviceInfo.serviceArea);
		editor.putString("DM_Deviceid", deviceInfo.deviceId);
		editor.putString("DM_Deviceticket", deviceInfo.deviceTicket);
		editor.putString("DM_DeviceticketExpiretime", deviceInfo.deviceTicketExpireTime);
		editor.putString("DM_cusid", deviceInfo.cusId);
		editor.putString("DM_userticket", deviceInfo.userTicket);
		editor.putStringSet("DM_relayinfoSet", deviceInfo.relayInfoSet);
		editor.putStringSet("DM_stuninfoSet", deviceInfo.stunInfoSet);
		editor.putStringSet("DM_turninfoSet", deviceInfo.turnInfoSet);
		editor.apply();
	}

	/**
	 * Maps a detailed status to a group in what and a text in the bundle, while arg1 always
	 * carries the status itself. For example, 10055 yields what 1005 with the connection-failure
	 * text, and 100333 yields what 1003 with the success text. An unlisted status leaves what as
	 * Message.obtain returned it and sends an empty message string.
	 */
	private void sendLoginResult(int loginStatus) {
		releaseWorker();
		Message msg = Message.obtain();
		switch (loginStatus) {
		case 10054:
		case 10055:
			msg.what = 1005;
			break;
		case 100213:
			msg.what = 1002;
			break;
		case 100410:
			msg.what = 1004;
			break;
		case 100333:
		case 100334:
		case 100335:
		case 100336:
		case 100337:
			msg.what = 1003;
			break;
		default:
			break;
		}
		msg.arg1 = loginStatus;

		Bundle bundle = new Bundle();

		switch (loginStatus) {
		case 10054:
			bundle.putString("message", "Authentication Fail");
			break;
		case 100334:
			bundle.putString("message", "AWS_LOGIN_FAIL");
			break;
		case 100333:
			bundle.putString("message", "AWS_login_SUCC");
			break;
		case 100337:
			bundle.putString("message", "ACCOUNT_NOT_EXSIST");
			break;
		case 100335:
			bundle.putString("message", "ACCOUNT_NEED_INTEGRATION");
			break;
		case 100336:
			bundle.putString("message", "ACCOUNT_ASUS_UNSYNCABLE");
			break;
		case 10055:
			bundle.putString("message", "Login failed. Please check if your WiFi connect to internet and try again.");
			break;
		case 100213:
			bundle.putString("message", "MSG_FAIL_CertPathValidation");
			break;
		default:
			bundle.putString("message", "");
			break;
		}

		msg.setData(bundle);
		callbackHandler.sendMessage(msg);
	}

	/**
	 * Turns a cloud-service status into a result message and marks the worker stopped; 0 returns
	 * at once so the caller can continue. Status 2 or 990 becomes a retry failure in auto-login,
	 * 10054 in the chained flow, or 100334 once startLogin has cleared allowRetry. 10000, 100213,
	 * 20 and 9999 each map to a fixed result whatever the mode.
	 */
	private void handleAwsError(int loginStatus) {
		switch (loginStatus) {
		case 0:
			return;
		case 10000:
			sendLoginResult(100337);
			break;
		case 100213:
			sendLoginResult(100213);
			break;
		case 2:
		case 990:
			if (!autoLogin) {
				if (allowRetry) {
					sendLoginResult(10054);
				} else {
					sendLoginResult(100334);
				}
			} else {
				sendRetryFailure();
			}
			break;
		case 20:
			sendLoginResult(100335);
			break;
		case 1000:
			if (autoLogin) {
				sendRetryFailure();
			} else {
				sendLoginResult(10055);
			}
			break;
		case 9999:
			sendLoginResult(100336);
			break;
		// For unlisted codes the outcome depends on the mode: auto-login gives a retry failure,
		// startLogin gives 100334, and the manual chained flow takes the early return below.
		default:
			if (!autoLogin) {
				if (allowRetry) {
					// Retry is still allowed: keep the worker running
					return;
				} else {
					sendLoginResult(100334);
				}
			} else {
				sendRetryFailure();
			}
			break;
		}
		// Reached only after a result was sent, so releaseWorker has already quit the looper; the
		// interrupt additionally flags the worker thread.
		workerThread.interrupt();
	}

	/**
	 * Blocking request for the service gateway using serviceConfig. On status 0 the gateway is
	 * stored with any trailing port removed; otherwise the response status is returned. This catch
	 * takes the cloud package's ApiException, whose code is read from status rather than
	 * errorCode.
	 */
	private Integer requestServiceGateway()
	{
		StringBuilder sb = new StringBuilder();
		int status = 0;
		try
		{
			ProfileRequest handler = new ProfileRequest();
			ServiceTimeResponse requestResult = null;
			requestResult = (ServiceTimeResponse) handler.execute(serviceConfig);

			if (requestResult.getStatus() == 0)
			{
				sb.setLength(0);
				serviceConfig.serviceGateway = requestResult.getServiceGateway();
				// Strip the port from the gateway address
				if (serviceConfig.serviceGateway
						.lastIndexOf(":") > 0) {
					// Cuts at the last colon, e.g. "host:8443" becomes "host"; a colon at index 0
					// is left in place because the check needs an index above 0.
					int index = serviceConfig.serviceGateway
							.lastIndexOf(":");
					serviceConfig.serviceGateway =
							serviceConfig.serviceGateway
									.substring(0, index);
				}
				sb.append("Got ServiceGateway : [")
						.append(serviceConfig.serviceGateway)
						.append("]");
				String msg = "[" + this.getClass().getSimpleName() + "] " + sb.toString();
				status = requestResult.getStatus();
			}
			else
			{
				sb.setLength(0);
				sb.append("Request ServiceGateway Fail, Stats:").append(requestResult.getStatus());
				Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] " + sb.toString());
				status = requestResult.getStatus();
			}
		}
		catch (app.cloud.exception.ApiException ex)
		{
			sb.setLength(0);
			sb.append("Request ServiceGateway Error:").append(ex.getMessage() == null ? "" : ex.getMessage());
			Log.e("AiCam_Debug", "[" + ProfileLoader.class.getSimpleName() + "] " + sb.toString(), ex);
			status = ex.status;
		}
		return status;
	}

	/**
	 * Blocking token login with serviceConfig. On status 0 it copies the token, servers, relays
	 * and package details into serviceConfig, so getPackageInfo must be non-null on success. On
	 * ApiException the cached service config is wiped when allowRetry is set, and the status
	 * becomes 100213 when the message text names a CertPathValidatorException, or the exception's
	 * status otherwise.
	 */
	private Integer requestToken()
	{
		StringBuilder sb = new StringBuilder();
		app.cloud.xml.LoginResponse requestResult = null;
		int status = 0;
		try
		{
			sb.delete(0, sb.length());
			TokenHandler handler = new TokenHandler();
			requestResult = (app.cloud.xml.LoginResponse) handler.execute(serviceConfig);
			if (requestResult.getStatus() == 0) {
				serviceConfig.token = requestResult.getToken();
				serviceConfig.searchServer = requestResult.getSearchServer();
				serviceConfig.infoRelay = requestResult.getInfoRelay();
				serviceConfig.infoRelays = requestResult.getInfoRelays();
				serviceConfig.webRelay = requestResult.getWebRelay();
				serviceConfig.coralFacade = requestResult.getCoralFacade();
				serviceConfig.packageDisplay = requestResult.getPackageInfo().getDisplayName();
				serviceConfig.capacity = requestResult.getPackageInfo().getCapacity();
				serviceConfig.expireDate = requestResult.getPackageInfo().getExpire();
				// Prefer an info relay outside the ird02-176 group
				if(serviceConfig.infoRelay.contains("ird02-176"))
				{
					// Takes the first entry in infoRelays without the marker. If every entry has
					// it, the original infoRelay stays. infoRelays must be non-null here.
					Iterator<String> iterator = serviceConfig.infoRelays.iterator();
					while (iterator.hasNext()) {
						String value = iterator.next();
						if(!value.contains("ird02-176")){
							serviceConfig.infoRelay = value;
							break;
						}
					}
				}
				sb.append("searchserver:[").append(serviceConfig.searchServer).append("]\n");
				sb.append("InfoRelay:[").append(serviceConfig.infoRelay).append("]\n");
				sb.append("WebRelay:[").append(serviceConfig.webRelay).append("]\n");
				sb.append("Coralfacade:[").append(serviceConfig.coralFacade).append("]\n");
				sb.append("Package:[").append(serviceConfig.packageDisplay).append("]\n");
				sb.append("Capacity:[").append(serviceConfig.capacity).append("]\n");
				sb.append("ExpireDate:[").append(serviceConfig.expireDate).append("]");
				String msg = "[" + this.getClass().getSimpleName() + "] " + sb.toString();
				status = requestResult.getStatus();
			} else {
				sb.append("Acquire Token Fail, Status:[").append(requestResult.getStatus()).append("]");
				Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] " + sb.toString());
				status = requestResult.getStatus();
			}
		}
		catch (app.cloud.exception.ApiException ex)
		{
			sb.append("Acquire Token Error:").append(ex.getMessage() == null ? "" : ex.getMessage());
			Log.e("AiCam_Debug", "[" + ProfileLoader.class.getSimpleName() + "] " + sb.toString(), ex);
			if (allowRetry) {
				clearServiceConfig();
			}
			// Certificate-path failures are recognised only by searching the exception's message
			// text.
			if (sb.toString().contains("CertPathValidatorException")) {
				status = 100213;
			} else {
				status = ex.status;
			}
		}
		return status;
	}

	/**
	 * In auto-login, the first listing failure clears the device config and restarts at
	 * loginCheckTask, so gatewayCheckTask finds area and ticket blank and fetches them again; a
	 * second failure ends in sendRetryFailure. Outside auto-login a failure is reported as 100213
	 * for certificate errors or 100410 otherwise, which sendLoginResult files under what 1004.
	 * Success persists state before sending the lists.
	 */
	private void handleProfileResult(int loginStatus) {
		if (loginStatus != 0 && autoLogin && !profileRetried) {
			profileRetried = true;
			clearDeviceInfo();
			workerHandler.post(loginCheckTask);
		} else if (loginStatus != 0 && autoLogin) {
			sendRetryFailure();
			workerThread.interrupt();
		} else if (loginStatus != 0) {
			if (loginStatus == 100213) {
				sendLoginResult(100213);
			} else {
				sendLoginResult(100410);
			}
			workerThread.interrupt();
		} else {
			saveLoginState();
			sendProfileList();
		}
	}

	/**
	 * Blocking list request with deviceInfo. On status 0 it appends the accepted profiles to the
	 * six lists and returns 0; otherwise it returns the response status. On ApiException the
	 * device config is cleared when allowRetry is set, and the status is 100213 for certificate
	 * errors or the exception's errorCode.
	 */
	private Integer requestProfileList()
	{
		StringBuilder sb = new StringBuilder();
		int status = 0;

		try
		{
			String deviceId, deviceStatus, deviceName, deviceService, deviceNat, deviceDesc, deviceip;
			String pairedShareCodeString;
			ProfileExecutor handler = new ProfileExecutor();
			ListProfileResponse requestResult = null;
			requestResult = (ListProfileResponse) handler.execute(deviceInfo);

			if (requestResult.getStatus() == 0)
			{
				{
					sb.setLength(0);
					sb.append("[").append(this.getClass().getSimpleName()).append("] ")
							.append(requestResult.getStatus());
					sb.toString();
				}

				for (DeviceProfile profile : requestResult.getProfiles()) {

					// Only profiles whose service value equals one of these two codes reach the
					// lists; getDeviceService must be non-null for every profile.
					if (profile.getDeviceService().equals("1002") || profile.getDeviceService().equals("39747443")) {

						deviceIdList.add(profile.getDeviceId());
						deviceStatusList.add(profile.getDeviceStatus());
						// A blank or null optional field is stored as "empty", so each list gets
						// exactly one entry per kept profile and the indexes stay aligned; a name
						// of "  " becomes "empty".
						if (profile.getPairedShareCode() == null || profile.getPairedShareCode().trim().length() == 0) {
							pairedShareCodeList.add("empty");
						} else {
							pairedShareCodeList.add(profile.getPairedShareCode());
						}
						if (profile.getDeviceName() == null || profile.getDeviceName().trim().length() == 0) {
							deviceNameList.add("empty");
						} else {
							deviceNameList.add(profile.getDeviceName());
						}
						if (profile.getDeviceNat() == null || profile.getDeviceNat().trim().length() == 0) {
							deviceNatList.add("empty");
						} else {
							deviceNatList.add(profile.getDeviceNat());
						}
						if (profile.getDeviceDesc() == null || profile.getDeviceDesc().trim().length() == 0) {
							deviceDescList.add("empty");
						} else {
							deviceDescList.add(profile.getDeviceDesc());
						}
					}

					deviceId = profile.getDeviceId();
					deviceStatus = profile.getDeviceStatus();
					deviceName = profile.getDeviceName();
					deviceService = profile.getDeviceService();
					deviceNat = profile.getDeviceNat();
					deviceDesc = profile.getDeviceDesc();
					deviceip = profile.getDeviceIp();
					pairedShareCodeString = profile.getPairedShareCode();
					sb.setLength(0);
					sb.append("[").append(this.getClass().getSimpleName()).append("] ");
					sb.append("deviceid: " + deviceId + "\n");
					sb.append("devicestatus: " + deviceStatus + "\n");
					sb.append("devicename: " + deviceName + "\n");
					sb.append("deviceservice: " + deviceService + "\n");
					sb.append("devicenat: " + deviceNat + "\n");
					sb.append("devicedesc: " + deviceDesc + "\n");
					sb.append("deviceip: " + deviceip + "\n");
					sb.append("paired_share_code: " + pairedShareCodeString + "\n\n");
					sb.toString();
				}
				
				status = requestResult.getStatus();
			}
			else
			{
				sb.setLength(0);
				sb.append("[").append(this.getClass().getSimpleName()).append("] ").append(requestResult.getStatus());
				sb.toString();
				status = requestResult.getStatus();
			}
		}
		catch (ApiException ex)
		{
			sb.setLength(0);
			sb.append("ListProfile Error:").append(ex.getMessage() == null ? "" : ex.getMessage());
			Log.e("AiCam_Debug", "[" + ProfileLoader.class.getSimpleName() + "] " + sb.toString(), ex);
			if (allowRetry) {
				clearDeviceInfo();
			}
			if (sb.toString().contains("CertPathValidatorException")) {
				status = 100213;
			} else {
				status = ex.errorCode;
			}
		}
		return status;
	}

	/**
	 * Reports a device-management status. In auto-login any nonzero status is a retry failure;
	 * otherwise 1 becomes 10054, 100213 passes through, and every other nonzero code becomes
	 * 10055. Status 0 returns without sending, so the stage continues.
	 */
	private void handleLoginResult(int loginStatus) {
		if (loginStatus != 0 && autoLogin) {
			sendRetryFailure();
			workerThread.interrupt();
			return;
		}
		switch (loginStatus) {
		case 0:
			return;
		case 1:
			sendLoginResult(10054);
			break;
		case 100213:
			sendLoginResult(100213);
			break;
		default:
			sendLoginResult(10055);
			break;
		}
		workerThread.interrupt();
	}

	/**
	 * Blocking device login with deviceInfo. On status 0 it fills the device id, the ticket (taken
	 * from getUserAlias), expiry, customer id, user ticket and the relay, STUN and TURN sets. A
	 * null user id is stored as an empty string so saveLoginState writes a value. On ApiException
	 * the device config is cleared whatever allowRetry says.
	 */
	private Integer requestDeviceTicket()
	{
		StringBuilder sb = new StringBuilder();
		int status = 0;

		try
		{
			UploadExecutor handler = new UploadExecutor();
			LoginResponse requestResult = null;
			requestResult = (LoginResponse) handler.execute(deviceInfo);

			if (requestResult.getStatus() == 0)
			{
				{
					deviceInfo.deviceId = requestResult.getDeviceId();
					deviceInfo.deviceTicket = requestResult.getUserAlias();
					deviceInfo.deviceTicketExpireTime = requestResult.getDeviceTicketExpireTime();
					deviceInfo.cusId = requestResult.getCusId();
					if (requestResult.getUserId() == null) {
						deviceInfo.userTicket = "";
					} else {
						deviceInfo.userTicket = requestResult.getUserId();
					}
					deviceInfo.relayInfoSet = requestResult.getRelayInfos();
					deviceInfo.stunInfoSet = requestResult.getStunInfos();
					deviceInfo.turnInfoSet = requestResult.getTurnInfos();
					sb.delete(0, sb.length());
					sb.append("[").append(this.getClass().getSimpleName()).append("] Deviceticket Expiredtime: ")
							.append(deviceInfo.deviceTicketExpireTime);
					sb.toString();
					sb.delete(0, sb.length());
					sb.append("[").append(this.getClass().getSimpleName()).append("] cusid: ")
							.append(deviceInfo.cusId);
					sb.toString();
					status = requestResult.getStatus();
				}
			}
			else
			{
				sb.delete(0, sb.length());
				sb.append("[").append(this.getClass().getSimpleName()).append("] ").append(requestResult.getStatus());
				sb.toString();
				status = requestResult.getStatus();
			}
		}
		catch (ApiException ex)
		{
			sb.setLength(0);
			sb.append("Login Error:").append(ex.getMessage() == null ? "" : ex.getMessage());
			Log.e("AiCam_Debug", "[" + ProfileLoader.class.getSimpleName() + "] " + sb.toString(), ex);
			clearDeviceInfo();
			if (sb.toString().contains("CertPathValidatorException")) {
				status = 100213;
			} else {
				status = ex.errorCode;
			}
		}
		return status;
	}

	/**
	 * Blocking service-area request with deviceInfo; stores the area on status 0 and leaves cached
	 * state untouched on failure. The status returned is the response's, 100213 for certificate
	 * errors, or the exception's errorCode.
	 */
	private Integer requestServiceArea()
	{
		StringBuilder sb = new StringBuilder();
		int status = 0;

		try
		{
			ServiceCallExecutor handler = new ServiceCallExecutor();
			ServiceAreaResponse requestResult = null;
			requestResult = (ServiceAreaResponse) handler.execute((deviceInfo));

			if (requestResult.getStatus() == 0)
			{
				{
					sb.delete(0, sb.length());
					sb.append("[").append(this.getClass().getSimpleName()).append("] ").append(requestResult.getStatus());
					sb.toString();
					deviceInfo.serviceArea = requestResult.getServiceArea();

					sb.delete(0, sb.length());
					sb.append("[").append(this.getClass().getSimpleName()).append("] ServiceArea: ")
							.append(deviceInfo.serviceArea);
					sb.toString();
					status = requestResult.getStatus();
				}
			}
			else
			{
				sb.delete(0, sb.length());
				sb.append("[").append(this.getClass().getSimpleName()).append("] ").append(requestResult.getStatus());
				Log.i("AiCam_Debug", sb.toString());
				status = requestResult.getStatus();
			}
		}
		catch (ApiException ex)
		{
			sb.setLength(0);
			sb.append("GetServiceArea Error:").append(ex.getMessage() == null ? "" : ex.getMessage());
			Log.e("AiCam_Debug", "[" + ProfileLoader.class.getSimpleName() + "] " + sb.toString(), ex);
			if (sb.toString().contains("CertPathValidatorException")) {
				status = 100213;
			} else {
				status = ex.errorCode;
			}
		}
		return status;
	}

	/**
	 * Wipes everything login produced: the in-memory device and service config, the credentials on
	 * the manager and on both configs, the cached profile JSON (replaced by an empty object) and
	 * the persisted preferences. It sends no message itself; logoutTask follows it with
	 * sendProfileError.
	 */
	public void logout() {
		clearDeviceInfo();
		clearServiceConfig();
		appState.account = "";
		appState.password = "";
		serviceConfig.account = "";
		serviceConfig.passwordHash = "";
		deviceInfo.account = "";
		deviceInfo.password = "";
		appState.profileJson = new JSONObject();
		clearPreferences();
	}

	/**
	 * Manual login: clearing allowRetry makes loginCheckTask finish after the cloud-service stage
	 * with 100333 on success instead of chaining into the device stage.
	 */
	public void startLogin() {
		allowRetry = false;
		workerHandler.post(loginCheckTask);
	}

	/**
	 * An auto-login instance with a cached customer id goes straight to listing; otherwise the
	 * full chain starts with allowRetry still true. dmConfig.cusId must be non-null.
	 */
	public void startAutoLogin() {
		if (autoLogin && appState.dmConfig.cusId.length() > 0) {
			workerHandler.post(listProfileTask);
		} else {
			workerHandler.post(loginCheckTask);
		}
	}

	/**
	 * Lists devices with the current config; clearing allowRetry keeps a failed request from
	 * wiping the cached device config.
	 */
	public void startListProfile() {
		allowRetry = false;
		workerHandler.post(listProfileTask);
	}

	public void startLogout() {
		workerHandler.post(logoutTask);
	}

	/**
	 * Blanks the service fields so that loginCheckTask treats the gateway and token as missing and
	 * fetches them again; account, passwordHash and infoRelays are left as they are.
	 */
	public void clearServiceConfig() {
		serviceConfig.serviceGateway = "";
		serviceConfig.token = "";
		serviceConfig.searchServer = "";
		serviceConfig.infoRelay = "";
		serviceConfig.webRelay = "";
		serviceConfig.coralFacade = "";
		serviceConfig.packageDisplay = "";
		serviceConfig.capacity = "";
		serviceConfig.expireDate = "";
		serviceConfig.mySyncFolderId = "";
	}

	/**
	 * Drops any pending Runnables, then quits the worker looper; after this, posts to
	 * workerHandler are not run, so the loader cannot start another flow. Every send method calls
	 * it before the result goes out.
	 */
	public void releaseWorker() {
		if (workerHandler != null) {
			workerHandler.removeCallbacks(gatewayCheckTask);
			workerHandler.removeCallbacks(loginCheckTask);
			workerHandler.removeCallbacks(listProfileTask);
			workerHandler.removeCallbacks(logoutTask);
		}
		if (workerThread != null) {
			workerThread.quit();
		}
	}

	/**
	 * Blanks the device-management fields so that gatewayCheckTask fetches the area and ticket
	 * again; the three sets are emptied in place and so must be non-null. Account and password are
	 * kept.
	 */
	public void clearDeviceInfo() {
		deviceInfo.serviceArea = "";
		deviceInfo.deviceId = "";
		deviceInfo.deviceTicket = "";
		deviceInfo.deviceTicketExpireTime = "";
		deviceInfo.cusId = "";
		deviceInfo.userTicket = "";
		deviceInfo.relayInfoSet.clear();
		deviceInfo.stunInfoSet.clear();
		deviceInfo.turnInfoSet.clear();
	}
}
