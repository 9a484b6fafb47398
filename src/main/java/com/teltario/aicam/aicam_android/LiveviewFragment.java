package com.teltario.aicam.aicam_android;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.constraint.Guideline;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.aicam.R;
import com.teltario.aicam.aicam_android.support.CameraCommand;
import com.teltario.aicam.aicam_android.support.FwUpgradeMonitor;
import com.teltario.aicam.aicam_android.support.PushtalkHelper;
import com.teltario.aicam.aicam_android.support.ScreenHelper;
import com.teltario.aicam.aicam_android.support.TunnelManager;
import com.teltario.aicam.aicam_android.support.VideoTouchHandler;
import com.teltario.aicam.aicam_android.task.ApiRequest;
import com.teltario.aicam.aicam_android.task.DeviceDiscoverTask;
import com.teltario.aicam.aicam_android.task.ProfileLoader;
import com.teltario.aicam.aicam_android.worker.FileSaveTask;
import com.teltario.aicam.aicam_android.network.ServerRequestRunnable;
import com.teltario.aicam.aicam_android.worker.StatusCheckRunnable;

import com.squareup.leakcanary.RefWatcher;
import com.teltario.natapi.NatNativeAPI;
import com.teltario.natapi.NatTnlInfo;
import com.teltario.natapi.NatTransferSpeed;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.Md5Util;
import jp.wasabeef.blurry.Blurry;
import veg.mediaplayer.sdk.MediaPlayer;
import veg.mediaplayer.sdk.MediaPlayerConfig;

/**
 * Implements MediaPlayerCallback, so the player calls Status for every state change and
 * OnReceiveData for data. Status turns each known code into a 1005/10057 "Player_Status" message,
 * so handlePlayerStatus does the real work on the main thread.
 */
public class LiveviewFragment extends Fragment implements MediaPlayer.MediaPlayerCallback {
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Bundle key read in onCreate with a default of true, so a fragment built through newInstance,
     * which never sets this key, starts with internet assumed available.
     */
    private static final String LIVEVIEW_ARG_INTERNET_STATUS = "internet_status";
    /**
     * Stays null until onActivityCreated fetches the singleton, so nothing that reads appData may
     * run before that callback.
     */
    private AiCamManager appData = null;
    /**
     * Static, so the chosen channel (1 to 3) is shared by every instance and by the static
     * handler. onActivityCreated reloads it from appData.liveQuality.
     */
    public static int currentChannel = 1;
    /**
     * Starts from the arguments, and every checkInternet message overwrites it. onResume uses it
     * to choose between starting the connection and showing the no-internet layout.
     */
    private boolean isInternetAvailable = true;
    /**
     * Copied from appData.currentDeviceKey in onActivityCreated. It is the key into profileMap,
     * deviceInfoMap, deviceCapabilityMap and firmwareVersionMap, and it names both the cover file
     * and the recording files.
     */
    private String cameraId;
    /**
     * Set in onCreate from deviceInfoMap. Most switches in this class act only on "AiCam" or
     * "AiCam_2", so any other value, including the default empty string, falls through to their
     * default or empty branches.
     */
    private String cameraModel = "";
    private String rtspUrl;
    private Guideline topGuideline;
    private ConstraintLayout liveviewLayout;
    private FrameLayout playerContainer;
    /**
     * Set by updateRtspUrl. It then decides, for every HTTP request, talk session and camera
     * command, whether the camera host or the local tunnel port is used.
     */
    private boolean isLocalConnection;
    /**
     * Filled by loadSdStatus from deviceEntityMap. isSdEnabled treats only the string "1" as
     * enabled.
     */
    private String sdStatus;
    private ProgressBar liveviewProgress;
    private TextView camStatusText;
    private ImageView previewImage;
    private ImageView connInfoButton;
    private ImageView muteIcon;
    private TextView qualityNowText;
    private TextView qualityLeftText;
    private TextView qualityRightText;
    private ImageView recordingHintIcon;
    private TextView recordLengthText;
    private ProgressBar speakingProgress;
    private TextView speakingLabel;
    private View noInternetLayout;
    private ImageView noInternetRefresh;
    private TextView noInternetText;
    private ProgressBar checkInternetProgress;
    private ImageButton timelineButton;
    private ImageButton snapshotButton;
    private ImageButton recordButton;
    private ImageButton speakButton;
    private ImageButton optionalButton;
    private ConstraintLayout iconBarLayout;
    private ImageButton timelineOverlayButton;
    private ImageButton snapshotOverlayButton;
    private ImageButton recordOverlayButton;
    private ImageButton speakOverlayButton;
    private ImageButton optionalOverlayButton;
    private ImageView ledControlImage;
    /**
     * The MessageHandler created in onActivityCreated. Every background task and player callback
     * in this class posts to it.
     */
    private Handler messageHandler;
    /**
     * Seconds of the current recording. RecordLengthTask adds one each second, and toggleRecording
     * sets it back to 0 when recording stops.
     */
    private int recordSeconds = 0;
    /**
     * Toggles the left and right channel arrows. It is attached to qualityNowText only while
     * setQualitySwitchVisible(true) is in effect.
     */
    private View.OnClickListener qualityClickListener;
    protected ProgressDialog progressDialog;
    /**
     * Created empty in onActivityCreated so that alertDialog.isShowing() can be called before any
     * real dialog exists. Each dialog method then dismisses it and replaces it with a new one.
     */
    protected AlertDialog alertDialog;
    private DialogInterface.OnClickListener dismissListener;
    private View.OnClickListener iconBarToggleListener;
    private Handler iconBarHandler;
    /**
     * "--" until a getAiCamwifirate response arrives. The connection-info dialog shows whatever
     * value is stored when it opens.
     */
    private String bitrateText = "--";
    /**
     * True from the first video frame until resetPlayerState. The icon-bar toggle and
     * HideIconBarTask use it to decide whether the quality label may reappear.
     */
    private boolean isQualityShown = false;
    /**
     * Set when leaving for settings or for a fresh copy of this page, and cleared by
     * startConnection. While it is true, onStop keeps the tunnel instead of hanging it up.
     */
    private boolean isLeavingPage;
    /**
     * Loop condition of CoverSnapshotTask and gate for the tunnel-ready message. onStop clears it;
     * startConnection and startSnapshotThread set it again.
     */
    private boolean isPageActive = true;
    /**
     * Cleared once the firmware hint is shown, so the hint appears once per visit. startConnection
     * sets it again only when no upgrade monitor is running.
     */
    private boolean isFwCheckAllowed = true;
    /**
     * Highest download percentage seen so far. Progress text updates only when a newer value is
     * larger, so the dialog never moves backwards, and it is reset to 0.0 when an upgrade starts.
     */
    private double fwProgress = 0.0;
    private boolean isSpeaking = false;
    /**
     * Counts talk retries after errorType 1 failures. Retries stop at 5, and the count is reset by
     * each Update_Spreakinglabel message.
     */
    private int speakRetryCount = 0;

    /**
     * Last known WDR state for "AiCam_2". It changes only when a camera value is read or a wdr
     * POST is confirmed, so a failed request leaves it as it was.
     */
    private boolean isWdrOn = false;
    /**
     * Confirmed LED mode as an index into ledIcons and ledTextIds: 0 on, 1 off, 2 auto.
     */
    private int ledStateSaved = 0;
    /**
     * Mode the user just picked, in the same 0 to 2 range. It is copied to ledStateSaved only
     * after SettingCheckTask confirms the camera reports it.
     */
    private int ledStateSelected = 0;
    /**
     * Both LED arrays are filled only by initLedResources, which runs only for "AiCam_2". They
     * stay null for other models.
     */
    private int[] ledTextIds;
    private int[] ledIcons;
    /**
     * Main-thread handler for the 5 second LED-label hide. removeCallbacksAndMessages before each
     * post restarts the countdown.
     */
    private Handler ledHideHandler;
    private Handler recordTimerHandler;

    private Handler settingHandler;

    private Handler fwCheckHandler;

    //Player
    private MediaPlayer mediaPlayer = null;
    /**
     * True between a successful Open in openPlayer and any close path. Close paths check it so the
     * player is not closed twice.
     */
    private boolean isPlayerOpen = false;
    /**
     * Flipped by toggleRecording. openPlayer reads it to set auto-start recording flags, and
     * releasePlayer and resetPlayerState use it to stop a recording first.
     */
    private boolean isRecording = false;
    /**
     * Busy while the player is connecting or closing, ReadyForUse otherwise. The stopped-code
     * branch checks it to avoid re-entering Close while another close is in progress.
     */
    private PlayerState playerState = PlayerState.ReadyForUse;
    /**
     * Only the two states are needed because playerState only guards whether a close may start.
     */
    public enum PlayerState
    {
        Busy,
        ReadyForUse
    }

    //Thread
    private HandlerThread settingThread;
    /**
     * Each of these threads is created fresh by its start method and ended by the matching stop
     * method, which quits its looper. A stopped thread is never restarted.
     */
    private HandlerThread fwCheckThread;
    private HandlerThread recordTimerThread;
    private HandlerThread postThread;
    private HandlerThread snapshotThread;

    private Handler snapshotHandler;
    private Handler postHandler;

    //Tunnel
    public enum ConnectMode{
        Normal,
        PlayerConnectType,
        Reconnecting
    }
    private ConnectMode connectMode;

    //User-Pass
    private String encodedUser;
    private String encodedPassword;
    /**
     * Obtained lazily through initCameraApi. Every sender checks it for null first.
     */
    private CameraCommand cameraApi;

    /**
     * The current push-to-talk session. toggleSpeaking creates a new one each time talking starts
     * and resets it when talking stops.
     */
    private PushtalkHelper liveStreamTask;
    /**
     * Last known music request or response body, holding "musicEnable" as "0" or "1".
     * handleSettingsUpdate flips that value back when a playmusic request fails.
     */
    private JSONObject miniLitooJson;
    private boolean isMiniLitooEnabled = false;

    /**
     * Created only when the user accepts the firmware hint. The upgrade branches of the handler
     * assume it exists.
     */
    private FwUpgradeMonitor fwUpgradeTask;

    // icon bar click
    private View.OnClickListener muteClick;
    private View.OnClickListener muteClickListener;

    /**
     * Zoom and touch handler bound to the container and player. openPlayer creates it, and
     * resetPlayerState and onDestroy detach it.
     */
    private VideoTouchHandler streamOverlay;


    /**
     * Public no-argument constructor that the framework uses to recreate the fragment. State
     * arrives through the argument Bundle instead of constructor parameters.
     */
    public LiveviewFragment() {
        ConnectMode initialMode = ConnectMode.Normal;
    }

    /**
     * Stores the section number under ARG_SECTION_NUMBER. With no internet_status key present,
     * onCreate keeps isInternetAvailable at true.
     */
    public static LiveviewFragment newInstance(int sectionNumber) {
        LiveviewFragment frag = new LiveviewFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        frag.setArguments(args);
        return frag;
    }

    /**
     * openNightviewFragment calls this with false, so the replacement page starts in the
     * no-internet layout until the refresh probe succeeds.
     */
    public static LiveviewFragment newInstanceWithInternet(boolean isInternetAvailable) {
        LiveviewFragment f = new LiveviewFragment();
        Bundle internet = new Bundle();
        internet.putBoolean(LIVEVIEW_ARG_INTERNET_STATUS, isInternetAvailable);
        f.setArguments(internet);
        return f;
    }


    /**
     * Static, and holds the fragment only through a WeakReference, so queued messages do not keep
     * a destroyed fragment alive. All routing by what, arg1 and task name lives here.
     */
    private static class MessageHandler extends Handler{
        private WeakReference<LiveviewFragment> mFragment;
        /**
         * PLAYER_STATUS must match the obj string that Status() sets, and checkInternet doubles as
         * the task name of the refresh probe. The other three names are POST task names used in
         * firmware upgrades.
         */
        private static final String PLAYER_STATUS = "Player_Status";
        private static final String OTA_download_step1 = "OTAdownload_step1";
        private static final String OTA_download_step2 = "OTAdownload_step2";
        private static final String nightview_upgrade = "startUpgradeNightviewFW";
        private static final String checkInternet = "checkInternet";
        public MessageHandler(LiveviewFragment fragment) { mFragment = new WeakReference<LiveviewFragment>(fragment); }
        @Override
        public void handleMessage(Message msg) {
            // The sub-handlers below call mFragment.get() again without a null check. They rely on
            // this guard having passed moments earlier on the same thread.
            Fragment fragment = mFragment.get();
            // verify the fragment instance is not null and is still alive before handling the message
            if (fragment == null || fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
                return;
            }
            // Messages whose what is outside these four values are dropped without any effect.
            switch (msg.what)
            {
                case 1001: //Connection result
                    handleUiMessage(msg);
                    break;
                case 1002: //POST result && GET result
                    handleSpecialMessage(msg);
                    break;
                case 1004: //Network result
                    handleNetworkMessage(msg);
                    break;
                case 1005: //Shared result from Task (Message.obj = "xx")
                    handleMessageType(msg);
                    break;
            }
        }

        // Handles connection/setup and liveview-related tasks.
        private void handleUiMessage(Message msg) {
            // 10011 starts a local or direct connection, 10012 re-sends itself as a task, 10014
            // resets the player, and 10013 means the tunnel is usable. Other codes are ignored.
            int code = msg.arg1;
            LiveviewFragment frag = mFragment.get();
            switch (code) {
                // Posted by connectLiveview when profiles are known and the SSID is unchanged.
                // updateRtspUrl decides local or tunnel, "AiCam" gets a disabled timeline while
                // other models start a status check, and checkCameraStatus then opens the player
                // or asks for a tunnel.
                case 10011:
                    if (frag.progressDialog != null) frag.progressDialog.dismiss();
                    frag.appData.savePreferSsid();
                    frag.updateRtspUrl();
                    if (frag.cameraModel.equals("AiCam")) {
                        frag.updateTimelineButtons(false, false);
                    } else {
                        frag.startStatusCheck();
                    }
                    frag.checkCameraStatus();
                    break;

                // Re-sent as a server task named "10012". When its result returns through the
                // checkInternet branch, handleStatusKey sees the numeric code and resets the
                // player.
                case 10012:
                    frag.sendTask(String.valueOf(10012));
                    break;

                case 10014: // Refresh liveview
                    frag.resetPlayerState();
                    break;

                // Posted by connectNightview when a tunnel to the device already exists. If the
                // page went inactive in the meantime, the tunnel call is hung up instead of
                // playing.
                case 10013: // Tunnel is ready
                    if (frag.isPageActive) {
                        frag.setProgressVisible(true);
                        frag.camStatusText.setText(frag.getString(R.string.liveview_camstatus_getstreaming));
                        frag.setStatusTextVisible(true);
                        // handleRtspReady must run before openPlayer because it writes rtspUrl,
                        // which openPlayer copies into the player config.
                        handleRtspReady(frag.cameraModel);
                        frag.openPlayer();
                        // The firmware check needs both the global notification setting and the
                        // per-visit isFwCheckAllowed flag.
                        if (frag.appData.feUpgradeNotificationEnabled && frag.isFwCheckAllowed) frag.startFwCheck();
                    } else {
                        frag.cancelPendingTasks();
                    }
                    break;

            }
        }
        // Handles messages from background tasks (GET/POST responses).
        private void handleSpecialMessage(Message msg) {
            // 10023 retries a failed task by name, 10021 carries GET responses, 10022 carries
            // confirmed POSTs, and 100213 shows the caexception alert.
            int code = msg.arg1;
            LiveviewFragment frag = mFragment.get();

            switch (code) {
                // Sent by SettingCheckTask after its polls run out. The named task is sent to the
                // server so the reply reaches handleStatusKey, which restores the buttons for that
                // setting.
                case 10023:
                    frag.sendTask(msg.getData().getString("taskname", ""));
                    break;

                case 10021:
                    handleTaskResponse(msg);
                    break;

                case 10022:
                    handlePostMessage(msg);
                    break;

                case 100213:
                    if (frag.progressDialog != null) frag.progressDialog.dismiss();
                    // Relies on alertDialog being the placeholder created in onActivityCreated or
                    // an earlier dialog, so isShowing() has an object to run on.
                    if (frag.alertDialog.isShowing()) frag.alertDialog.dismiss();
                    frag.alertDialog = new AlertDialog.Builder(frag.getActivity()).create();
                    frag.alertDialog.setMessage(frag.getString(R.string.alertdialog_msg_caexception));
                    frag.alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, frag.getString(R.string.alertdialog_btn_ok),
                            frag.dismissListener);
                    frag.alertDialog.show();
                    break;
            }
        }

        // Handles GET responses by their task name.
        private void handleTaskResponse(Message msg) {
            LiveviewFragment frag = mFragment.get();
            try {
                // Unknown task names match no case and are dropped. Any JSON or parse failure is
                // caught at the end of this method and only logged.
                String taskname = msg.getData().getString("GETtaskname", "");
                switch (taskname) {
                    // The field read depends on the model: "AiCam" reads "bitrate" and keeps only
                    // its digits, "AiCam_2" reads "wifirate" as it is, and other models show "--".
                    case "getAiCamwifirate": {
                        JSONObject responseJson = new JSONObject(msg.getData().getString("responseJSON", ""));
                        switch (frag.cameraModel) {
                            case "AiCam":
                                // Removes every non-digit, so a value such as "54 Mbps" becomes
                                // "54" and "1.5M" becomes "15".
                                frag.bitrateText = responseJson.get("bitrate").toString().replaceAll("[^\\d]", "");
                                break;
                            case "AiCam_2":
                                frag.bitrateText = responseJson.get("wifirate").toString();
                                break;
                            default:
                                frag.bitrateText = "--";
                                break;
                        }
                        break;
                    }
                    // While the snapshot button is not clickable (no stream yet), the response is
                    // stored but the enabled flag and icons are left alone. loadMusicState reads
                    // the stored JSON again at the first frame.
                    case "checkplaymusic":
                        frag.miniLitooJson = new JSONObject(msg.getData().getString("responseJSON", ""));
                        if (!frag.isSnapshotBusy()) {
                            frag.isMiniLitooEnabled = frag.miniLitooJson.get("musicEnable").equals("1");
                            frag.updateOptionalButtons(false, false);
                        } else {
                            frag.updateOptionalButtons(true, false);
                        }
                        break;
                    // Handled only while the monitor is still reporting progress and a progress
                    // dialog exists. An empty "progress" leaves nowProgress at 0.0, which is never
                    // larger than fwProgress, so the text stays the same.
                    case "FWdownloadProgress":
                        if (frag.fwUpgradeTask.isReportingProgress() && frag.progressDialog != null) {
                            Double nowProgress = 0.0;
                            if (msg.getData().getString("progress", "").length() > 0) {
                                // Strips the percent sign before parsing, for example "45%"
                                // becomes 45.0. A value that is still not numeric throws and is
                                // logged by the outer catch.
                                nowProgress = Double.valueOf(msg.getData().getString("progress", "").replace("%", ""));
                                Log.i("AiCam_Debug", "[" + getClass().getSimpleName() + "] nowProgress: " + nowProgress);
                            }
                            if (nowProgress > frag.fwProgress) {
                                frag.progressDialog.setTitle(frag.getString(R.string.progressdialog_title_upgradefw_download));
                                frag.progressDialog.setMessage(frag.getString(R.string.progressdialog_msg_upgradefw_downloading_status,
                                        msg.getData().getString("progress", "")));
                                frag.fwProgress = nowProgress;
                            }
                        }
                        break;
                    case "FWupgradeStatus": {
                        String status = new JSONObject(msg.getData().getString("responseJSON", ""))
                                .get("status").toString();
                        switch (status) {
                            case "downloading":
                                Log.i("AiCam_Debug", "[" + getClass().getSimpleName() + "] Downloading firmware");
                                break;
                            // Turns progress reporting off so any later FWdownloadProgress
                            // messages are ignored while the dialog shows the upgrading text.
                            case "upgrading":
                                frag.fwUpgradeTask.setReportProgress(false);
                                frag.progressDialog.setTitle(frag.getString(R.string.progressdialog_title_upgradefw));
                                frag.progressDialog.setMessage(frag.getString(R.string.progressdialog_msg_upgradefw_upgrading));
                                break;
                            // "none" while the task is running counts as success. The camera's
                            // version is recorded as the version listed for its model, so the next
                            // FwHintTask comparison uses that value.
                            case "none":
                                if (frag.fwUpgradeTask.isRunning()) {
                                    frag.fwUpgradeTask.setRunning(false);
                                    frag.fwUpgradeTask.stopMonitor();
                                    frag.appData.firmwareVersionMap.put(frag.cameraId,
                                            frag.appData.shareCodeMap.get(frag.cameraModel));
                                    frag.showFwUpgradeSucceeded();
                                }
                                break;
                            // Any status other than the three above is treated as a failure, but
                            // only while the task is still marked running, so a repeated failure
                            // report shows one dialog.
                            default:
                                Log.e("AiCam_Debug", "[" + getClass().getSimpleName() + "] Upgrade firmware fail: " + status);
                                if (frag.fwUpgradeTask.isRunning()) {
                                    frag.fwUpgradeTask.setRunning(false);
                                    frag.fwUpgradeTask.setReportProgress(false);
                                    frag.fwUpgradeTask.stopMonitor();
                                    frag.showFwUpgradeFailed();
                                }
                                break;
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                Log.e("AiCam_Debug", "[" + MessageHandler.class.getSimpleName() + "] " + e.toString());
            }
        }

        // Handles generic messages via msg.arg1.
        private void handleMessageType(Message msg) {
            // 100513 reloads the SD status and then continues with "enablebutton"; 10057
            // dispatches on the name in obj; any other code is ignored.
            int code = msg.arg1;
            LiveviewFragment frag = mFragment.get();

            switch (code) {
                case 100513:
                    frag.loadSdStatus();
                    // The follow-up message is queued rather than run here, so "enablebutton" is
                    // decided in a later handler pass with sdStatus already refreshed.
                    Message msg2 = Message.obtain();
                    msg2.what = 1005;
                    msg2.arg1 = 10057;
                    msg2.obj = "enablebutton";
                    frag.messageHandler.sendMessage(msg2);
                    break;

                case 10057:
                    handleNamedMessage(msg);
                    break;

                default:
                    break;
            }
        }

        // Handles results of server requests that were sent by task name.
        private void handleStatusKey(String taskname) {
            // Runs when a task result comes back through the checkInternet branch with internet
            // available. Settings names restore their controls, "Speaking_Fail" shows the final
            // talk dialog, and the numeric codes 10012 and 100410 and "Player_Status" reset the
            // player.
            LiveviewFragment frag = mFragment.get();
            int code = -1;
            try {
                code = Integer.valueOf(taskname);
            } catch (NumberFormatException e) {
                // Not a numeric task code
            }
            // A taskname of "10012" or "100410" skips the switch and goes straight to
            // resetPlayerState.
            if (code != 10012 && code != 100410) {
                switch (taskname) {
                    // The break leaves the switch without returning, so "Player_Status" also
                    // reaches resetPlayerState below.
                    case PLAYER_STATUS:
                        break;
                    case "playmusic":
                    case "wdr":
                    case "ledControl":
                    case OTA_download_step1:
                    case OTA_download_step2:
                    case nightview_upgrade:
                        handleSettingsUpdate(taskname);
                        return;
                    // Final talk failure after retries are exhausted. The only button clears
                    // isSpeaking and posts a label update, which restores the speak icons.
                    case "Speaking_Fail":
                        if (frag.alertDialog.isShowing()) frag.alertDialog.dismiss();
                        frag.alertDialog = new AlertDialog.Builder(frag.getActivity()).create();
                        frag.alertDialog.setTitle(frag.getString(R.string.alertdialog_title_connfail));
                        frag.alertDialog.setMessage(frag.getString(R.string.alertdialog_msg_pushtotalk_fail));
                        frag.alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, frag.getString(R.string.alertdialog_btn_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        frag.isSpeaking = false;
                                        Message msg = Message.obtain();
                                        msg.what = 1005;
                                        msg.arg1 = 10057;
                                        msg.obj = "Update_Spreakinglabel";
                                        frag.messageHandler.sendMessage(msg);
                                    }
                                });
                        // Not cancelable, so the back key and outside taps cannot close the dialog
                        // and skip the listener that clears isSpeaking.
                        frag.alertDialog.setCancelable(false);
                        frag.alertDialog.show();
                        return;
                    // Any other name returns without touching the player.
                    default:
                        return;
                }
            }
            frag.resetPlayerState();
        }

        // Handles messages with msg.obj as a task name or status string.
        private void handleNamedMessage(Message msg) {
            // msg.obj must be non-null here. Player status, internet checks, button re-enables,
            // firmware steps and talk updates all arrive as names in obj.
            LiveviewFragment frag = mFragment.get();
            String taskname = msg.obj.toString();
            switch (taskname) {
                case PLAYER_STATUS:
                    handlePlayerStatus(msg);
                    break;
                // Carries the outcome of a server request. With the taskname "checkInternet" it is
                // the refresh probe; with any other taskname it is a task result that goes on to
                // handleStatusKey.
                case checkInternet:
                    frag.isInternetAvailable = msg.getData().getBoolean("isInternetAvailable");
                    String jobname = msg.getData().getString("taskname", "");
                    if(jobname.equals("checkInternet")){
                        if (frag.isInternetAvailable) {
                            frag.checkInternetProgress.setVisibility(View.INVISIBLE);
                            frag.setNoInternetVisible(false);
                            // Connection starts before the playback alert list is attached.
                            frag.startConnection();
                            frag.showPlaybackAlertFragment();
                        } else {
                            frag.noInternetRefresh.setVisibility(View.VISIBLE);
                            frag.checkInternetProgress.setVisibility(View.INVISIBLE);
                        }
                    }
                    else{
                        // With internet available, the named task result goes to handleStatusKey;
                        // without it, the settings failure dialog below is shown.
                        if (frag.isInternetAvailable)
                        {
                            handleStatusKey(jobname);
                        }
                        else{
                            // When the user confirms, openNightviewFragment replaces this page
                            // with a new instance created with isInternetAvailable false.
                            if (frag.progressDialog != null) frag.progressDialog.dismiss();
                            if (frag.alertDialog.isShowing()) frag.alertDialog.dismiss();
                            frag.alertDialog = new AlertDialog.Builder(frag.getActivity()).create();
                            frag.alertDialog.setMessage(frag.getString(R.string.alertdialog_msg_alertdialog_msg_settingfail_nointernet));
                            frag.alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, frag.getString(R.string.alertdialog_btn_ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            frag.openNightviewFragment();
                                        }
                                    });
                            frag.alertDialog.setCancelable(false);
                            frag.alertDialog.show();
                        }
                    }
                    break;

                // Posted by NightviewCheckTask when the camera values never arrived. The optional
                // button stays grey but clickable with a refresh listener, and the timeline gets
                // the same treatment when SD is enabled.
                case "enableRetry":
                    frag.updateOptionalButtons(true, true);
                    if (frag.isSdEnabled()) frag.updateTimelineButtons(true, true);
                    break;
                // With SD disabled, the timeline is enabled at once. Otherwise "checksd" is queued
                // to test the card state first.
                case "enablebutton":
                    if (frag.isSdEnabled() == false) frag.updateTimelineButtons(false, false);
                    else {
                        Message msg2 = Message.obtain();
                        msg2.what = 1005;
                        msg2.arg1 = 10057;
                        msg2.obj = "checksd";
                        frag.messageHandler.sendMessage(msg2);
                    }
                    break;
                // getMode serves as the SD card state. Any non-null value other than "error"
                // enables the timeline; null or "error" leaves it grey but clickable for a retry;
                // a missing map entry throws and is only logged.
                case "checksd":
                    try {
                        String sdCardState = frag.appData.deviceCapabilityMap.get(frag.cameraId).getMode();
                        if (sdCardState != null && !sdCardState.equals("error")) frag.updateTimelineButtons(false, false);
                        else frag.updateTimelineButtons(true, true);
                    } catch (Exception e) {
                        Log.e("AiCam_Debug", e.toString());
                    }
                    break;
                // Posted by FwHintTask when a newer firmware is listed. For "AiCam" the upgrade
                // starts with download step 1, and handlePostMessage chains step 1 to step 2 and
                // step 2 to the monitor. For "AiCam_2" a single startUpgrade POST leads to the
                // monitor.
                case "FWupgration_Hint":
                    if (frag.progressDialog != null) frag.progressDialog.dismiss();
                    if (frag.alertDialog.isShowing()) frag.alertDialog.dismiss();
                    frag.alertDialog = new AlertDialog.Builder(frag.getActivity()).create();
                    frag.alertDialog.setMessage(frag.getString(R.string.alertdialog_msg_fwupgration));
                    frag.alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, frag.getString(R.string.alertdialog_btn_upgrade),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The progress high-water mark is reset so the first
                                    // percentage of this upgrade is shown.
                                    frag.fwProgress = 0.0;
                                    frag.progressDialog = ProgressDialog.show(
                                            frag.getActivity(),
                                            frag.getString(R.string.progressdialog_title_upgradefw),
                                            frag.getString(R.string.progressdialog_loading)
                                    );
                                    frag.fwUpgradeTask = new FwUpgradeMonitor(frag.cameraModel, frag.messageHandler);
                                    frag.fwUpgradeTask.setRemote(frag.isLocalConnection);
                                    switch (frag.cameraModel) {
                                        case "AiCam":
                                            frag.fwUpgradeTask.notifyDownloadStep1();
                                            break;
                                        case "AiCam_2":
                                            frag.fwUpgradeTask.startUpgrade();
                                            break;
                                    }
                                }
                            });
                    frag.alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,frag.getString(R.string.alertdialog_btn_decline),
                            frag.dismissListener);
                    frag.alertDialog.show();
                    // Cleared whether or not the user accepts, so declining does not bring the
                    // hint back until startConnection allows checks again.
                    frag.isFwCheckAllowed = false;
                    break;
                case "Update_Spreakinglabel":
                    // Any label update ends a retry sequence, so the next failure gets a fresh
                    // budget of 5 retries.
                    frag.speakRetryCount = 0;
                    if (frag.isSpeaking) {
                        frag.speakingProgress.setVisibility(View.INVISIBLE);
                        frag.speakingLabel.setVisibility(View.VISIBLE);

                        // While talking on "AiCam", music is marked off and shown with the off
                        // icon.
                        if (frag.cameraModel.equals("AiCam")) {
                            frag.isMiniLitooEnabled = false;
                            frag.optionalButton.setImageResource(R.drawable.music_4x);
                            frag.optionalOverlayButton.setImageResource(R.drawable.music_tra_4x);
                        }
                    } else {
                        frag.speakingProgress.setVisibility(View.INVISIBLE);
                        frag.speakingLabel.setVisibility(View.INVISIBLE);
                        frag.speakButton.setImageResource(R.drawable.speak);
                        frag.speakOverlayButton.setImageResource(R.drawable.speak);
                    }
                    break;
                // For errorType 1, isSpeaking is cleared and toggleSpeaking starts a new session,
                // up to 5 times (counts 0 to 4). The sixth failure, or any other errorType, sends
                // "Speaking_Fail" so handleStatusKey shows the final dialog.
                case "Speaking_Fail":
                    if (msg.getData().getInt("errorType") == 1) {
                        if (frag.speakRetryCount < 5) {
                            frag.isSpeaking = false;
                            frag.toggleSpeaking();
                            frag.speakRetryCount++;
                        } else {
                            frag.sendTask("Speaking_Fail");
                        }
                    } else {
                        frag.sendTask("Speaking_Fail");
                    }
                    break;
                // Posted once per second by RecordLengthTask with an mm:ss string in "length".
                case "UpdateRecordinglength":
                    String recordLength = msg.getData().getString("length", "");
                    frag.recordLengthText.setText(recordLength);
                    break;
                // End of the firmware flow: the monitor stops and both dialogs are replaced by the
                // upgrade-finished message.
                case "wait_reboot":
                    frag.fwUpgradeTask.stopMonitor();
                    if (frag.progressDialog != null) frag.progressDialog.dismiss();
                    if (frag.alertDialog.isShowing()) frag.alertDialog.dismiss();
                    frag.alertDialog = new AlertDialog.Builder(frag.getActivity()).create();
                    frag.alertDialog.setTitle(frag.getString(R.string.progressdialog_title_upgradefw_finish));
                    frag.alertDialog.setMessage(frag.getString(R.string.alertdialog_msg_fwupgradefinish));
                    frag.alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, frag.getString(R.string.alertdialog_btn_ok),
                            frag.dismissListener);
                    frag.alertDialog.show();
                    break;
                case "wait_upgrade":
                    frag.progressDialog.setTitle(frag.getString(R.string.progressdialog_title_upgradefw));
                    frag.progressDialog.setMessage(frag.getString(R.string.progressdialog_msg_upgradefw_upgrading));
                    // Reached once the night-view download passes 99 percent. The progress dialog
                    // switches to the upgrade text and the wait for the camera's reboot starts.
                    frag.fwUpgradeTask.startRebootWait();
                    break;
                // Posted by NightviewCheckTask once the capability entry has both a music state
                // and a caption. It refreshes the WDR flag, the LED icon and, when SD is enabled,
                // the timeline through "checksd".
                case "checkwdr":
                    try {
                        if (!frag.isSnapshotBusy()) {
                            // getMusicState serves as the WDR state, and only "on" counts as on.
                            frag.isWdrOn = frag.appData.deviceCapabilityMap.get(frag.cameraId).getMusicState().equals("on");
                            frag.updateOptionalButtons(false, false);
                        } else {
                            frag.updateOptionalButtons(true, false);
                        }
                        // updateLedFromSetting needs a non-null deviceCapabilityMap entry.
                        // NightviewCheckTask posts "checkwdr" only after that entry and its
                        // night-mode state exist.
                        frag.updateLedFromSetting();
                        if (frag.isSdEnabled()) {
                            Message msg2 = Message.obtain();
                            msg2.what = 1005;
                            msg2.arg1 = 10057;
                            msg2.obj = "checksd";
                            frag.messageHandler.sendMessage(msg2);
                        }
                    } catch (Exception e) {
                        Log.e("AiCam_Debug", e.toString());
                    }
                    break;
            }
        }

        // Restores the control icons after a failed setting task like ledControl, playmusic, etc.
        private void handleSettingsUpdate(String taskname){
            // Task names map to indexes 0 to 5, and any other name leaves -1, which matches no
            // case. Setting flags are never changed here, so each button returns to the state it
            // had before the failed request.
            LiveviewFragment frag = mFragment.get();
            int enablebt = -1;
            switch (taskname) {
                case "playmusic":
                    enablebt = 0;
                    break;
                case "wdr":
                    enablebt = 1;
                    break;
                case "ledControl":
                    enablebt = 2;
                    break;
                case OTA_download_step1:
                    enablebt = 3;
                    break;
                case OTA_download_step2:
                    enablebt = 4;
                    break;
                case nightview_upgrade:
                    enablebt = 5;
                    break;
            }
            switch (enablebt) {
                case 0:
                    try {
                        // The music listener already stored the requested value, so flipping it
                        // restores the old one, for example a requested "1" goes back to "0".
                        // isMiniLitooEnabled was not toggled, so the icons show the old state.
                        String isEnable = (frag.miniLitooJson.get("musicEnable").equals("1")) ? "0" : "1";
                        frag.miniLitooJson.put("musicEnable", isEnable);
                        if (frag.isMiniLitooEnabled) {
                            frag.optionalButton.setImageResource(R.drawable.music_on_4x);
                            frag.optionalOverlayButton.setImageResource(R.drawable.music_on_4x);
                        } else {
                            frag.optionalButton.setImageResource(R.drawable.music_4x);
                            frag.optionalOverlayButton.setImageResource(R.drawable.music_tra_4x);
                        }
                        frag.optionalButton.setClickable(true);
                        frag.optionalOverlayButton.setClickable(true);
                    } catch (Exception e) {
                        Log.e("AiCam_Debug", "[" + MessageHandler.class.getSimpleName() + "] "
                                + e.toString());
                    }
                    break;
                // isWdrOn was not flipped for the failed request, so drawing from it reverts the
                // optimistic icon set by the WDR listener.
                case 1:
                    if (frag.isWdrOn) {
                        frag.optionalButton.setImageResource(R.drawable.ic_hdr_on);
                        frag.optionalOverlayButton.setImageResource(R.drawable.ic_hdr_on);
                    } else {
                        frag.optionalButton.setImageResource(R.drawable.ic_hdr_off);
                        frag.optionalOverlayButton.setImageResource(R.drawable.ic_hdr_off);
                    }
                    frag.optionalButton.setClickable(true);
                    frag.optionalOverlayButton.setClickable(true);
                    break;
                // Restores the last confirmed LED icon in place of the one drawn when the user
                // picked a new mode.
                case 2:
                    if (frag.progressDialog.isShowing()) frag.progressDialog.dismiss();
                    frag.ledControlImage.setImageDrawable(ContextCompat.getDrawable(frag.getActivity(),
                            frag.ledIcons[frag.ledStateSaved]));
                    break;
                // The three firmware POST steps share one generic settings-failure dialog.
                case 3:
                case 4:
                case 5:
                    if (frag.progressDialog != null) frag.progressDialog.dismiss();
                    if (frag.alertDialog.isShowing()) frag.alertDialog.dismiss();
                    frag.alertDialog = new AlertDialog.Builder(frag.getActivity()).create();
                    frag.alertDialog.setTitle(frag.getString(R.string.alertdialog_title_connfail));
                    frag.alertDialog.setMessage(frag.getString(R.string.alertdialog_msg_settingfail));
                    frag.alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, frag.getString(R.string.alertdialog_btn_ok),
                            frag.dismissListener);
                    frag.alertDialog.show();
                    break;
            }
        }

        // Builds the RTSP URL based on camera model.
        private void handleRtspReady(String cameraModel) {
            // The tunnel port comes from appData.currentDeviceId and the channel is placed in the
            // path. With channel 2, "AiCam" gives ".../ChannelID=2&ChannelName=Channel2" and
            // "AiCam_2" gives ".../CH2". Other models leave rtspUrl unchanged.
            LiveviewFragment frag = mFragment.get();
            switch (cameraModel) {
                case "AiCam":
                    frag.rtspUrl = "rtsp://" + frag.encodedUser + ":" + frag.encodedPassword
                            + "@127.0.0.1:" + frag.appData.currentDeviceId
                            + "/ChannelID=" + String.valueOf(currentChannel)
                            + "&ChannelName=Channel" + String.valueOf(currentChannel);
                    // "AiCam" fetches the music state now; "AiCam_2" asks the camera for HDR
                    // values only when its cached entry is missing or at least an hour old, and
                    // always starts the polling check.
                    frag.requestViewerInfo();
                    break;
                case "AiCam_2":
                    frag.rtspUrl = "rtsp://" + frag.encodedUser + ":" + frag.encodedPassword
                            + "@127.0.0.1:" + frag.appData.currentDeviceId
                            + "/CH" + String.valueOf(currentChannel);
                    if (frag.needsStatusRefresh()) {
                        if (frag.cameraApi == null) frag.initCameraApi();
                        frag.sendHdrRequest();
                    }
                    frag.startSettingCheck();
                    break;
            }
        }

        // Handles HTTP POST response messages (e.g., play music, WDR).
        private void handlePostMessage(Message msg) {
            // Every case keys on POSTtaskname. SettingCheckTask posts "wdr" and "ledControl" here
            // only after the camera reports the new value, so these branches commit the change.
            LiveviewFragment frag = mFragment.get();
            String taskname = msg.getData().getString("POSTtaskname", "");
            switch (taskname) {
                case nightview_upgrade:
                case OTA_download_step2:
                    frag.fwUpgradeTask.startMonitor();
                    break;

                case OTA_download_step1:
                    frag.fwUpgradeTask.notifyDownloadStep2();
                    break;

                // Each status report cancels the pending timer first. Downloading reports move the
                // progress on; any other report counts as a retry and schedules another check.
                case "NightviewFWupgradeStatus":
                    try {
                        frag.fwUpgradeTask.cancelTimer();
                        JSONObject responseJson = new JSONObject(msg.getData().getString("responseJSON", ""));
                        String nightStatus = responseJson.has("updateStatus") ? responseJson.get("updateStatus").toString() : "";
                        if (nightStatus.equals("Downloading")) {
                            String progress = responseJson.get("updatePercentage").toString();
                            // The percent sign is removed before parsing, for example "37%"
                            // becomes 37.0, while the original string goes into the message text.
                            Double nowProgress = Double.valueOf(progress.replace("%", ""));
                            if (nowProgress > frag.fwProgress) {
                                frag.progressDialog.setTitle(frag.getString(R.string.progressdialog_title_upgradefw_download));
                                frag.progressDialog.setMessage(frag.getString(R.string.progressdialog_msg_upgradefw_downloading_status, progress));
                                frag.fwProgress = nowProgress;
                            }
                            Log.i("AiCam_Debug", "[" + getClass().getSimpleName() + "] fwUpdateprogress: " + frag.fwProgress);

                            // Above 99.0 the download counts as done, for example 99.5 or 100
                            // triggers "wait_upgrade", while 99.0 keeps polling with the retry
                            // count reset to 0.
                            if (frag.fwProgress > 99.0) {
                                frag.fwUpgradeTask.notifyUi("wait_upgrade");
                            } else {
                                frag.fwUpgradeTask.setRetryCount(0);
                                frag.fwUpgradeTask.scheduleNextCheck();
                            }
                        } else {
                            // The retry count rises by one and another check is scheduled. What
                            // the monitor does with a high count is left to FwUpgradeMonitor.
                            int retryCount = frag.fwUpgradeTask.getRetryCount() + 1;
                            frag.fwUpgradeTask.setRetryCount(retryCount);
                            String retrycountIndex = "retry count: " + frag.fwUpgradeTask.getRetryCount()
                                    + " before count: " + retryCount;
                            frag.fwUpgradeTask.scheduleNextCheck();
                        }
                    } catch (Exception e) {
                        Log.e("AiCam_Debug", "[" + MessageHandler.class.getSimpleName() + "] " + e.toString());
                    }
                    break;

                // The camera now reports the chosen mode, so the selection becomes the saved state
                // and its icon is drawn.
                case "ledControl":
                    frag.ledStateSaved = frag.ledStateSelected;
                    frag.ledControlImage.setImageDrawable(ContextCompat.getDrawable(frag.getActivity(),
                            frag.ledIcons[frag.ledStateSaved]));
                    if (frag.progressDialog.isShowing()) frag.progressDialog.dismiss();
                    break;

                // SettingCheckTask confirmed that the camera reports the opposite of isWdrOn, so
                // flipping the flag here brings it in line with the camera.
                case "wdr":
                    frag.isWdrOn = !frag.isWdrOn;
                    if (frag.isWdrOn) {
                        frag.optionalButton.setImageResource(R.drawable.ic_hdr_on);
                        frag.optionalOverlayButton.setImageResource(R.drawable.ic_hdr_on);
                    } else {
                        frag.optionalButton.setImageResource(R.drawable.ic_hdr_off);
                        frag.optionalOverlayButton.setImageResource(R.drawable.ic_hdr_off);
                    }
                    frag.optionalButton.setClickable(true);
                    frag.optionalOverlayButton.setClickable(true);
                    break;

                case "playmusic":
                    // While talking, a playmusic confirmation leaves the flag and the icons
                    // unchanged.
                    if (frag.isSpeaking) break;
                    frag.isMiniLitooEnabled = !frag.isMiniLitooEnabled;
                    if (frag.isMiniLitooEnabled) {
                        frag.optionalButton.setImageResource(R.drawable.music_on_4x);
                        frag.optionalOverlayButton.setImageResource(R.drawable.music_on_4x);
                    } else {
                        frag.optionalButton.setImageResource(R.drawable.music_4x);
                        frag.optionalOverlayButton.setImageResource(R.drawable.music_tra_4x);
                    }
                    frag.optionalButton.setClickable(true);
                    frag.optionalOverlayButton.setClickable(true);
                    break;
            }
        }

        // Reacts to video player status changes (connecting, recording, idle, etc.).
        private void handlePlayerStatus(Message msg) {
            // arg2 holds the raw status passed to Status(). Failures and closes return the UI to
            // its idle state, VRP_NEED_SURFACE shows the surface, and the first frame enables the
            // controls.
            LiveviewFragment frag = mFragment.get();
            MediaPlayer.PlayerNotifyCodes code = MediaPlayer.PlayerNotifyCodes.forValue(msg.arg2);
            switch (code) {
                case CP_CONNECT_STARTING:
                    frag.playerState = PlayerState.Busy;
                    frag.connectMode = ConnectMode.Normal;
                    break;

                // Failure codes reset the UI and mark the player closed without calling Close.
                case CP_CONNECT_FAILED:
                case CP_INTERRUPTED:
                case PLP_BUILD_FAILED:
                case PLP_PLAY_FAILED:
                case PLP_ERROR:
                    frag.playerState = PlayerState.ReadyForUse;
                    frag.resetPlayerState();
                    frag.isPlayerOpen = false;
                    break;

                // Each stop code ends the cover snapshots. The Busy check means a close already in
                // progress is not repeated; otherwise the player is closed and marked ReadyForUse
                // again.
                case CP_STOPPED:
                case VDP_STOPPED:
                case VRP_STOPPED:
                case ARP_STOPPED:
                case ADP_STOPPED:
                    frag.stopSnapshotThread();
                    if (frag.playerState != PlayerState.Busy) {
                        frag.playerState = PlayerState.Busy;
                        frag.mediaPlayer.Close();
                        frag.resetPlayerState();
                        frag.playerState = PlayerState.ReadyForUse;
                        frag.isPlayerOpen = false;
                    }
                    break;

                // The "Player_Status" task is also sent, and its result later reaches
                // handleStatusKey, which resets the player once more.
                case CP_ERROR_DISCONNECTED:
                case CP_ERROR_NODATA_TIMEOUT:
                    frag.sendTask("Player_Status");
                    if (frag.isPlayerOpen) {
                        frag.mediaPlayer.Close();
                        frag.resetPlayerState();
                        frag.playerState = PlayerState.ReadyForUse;
                        frag.isPlayerOpen = false;
                    }
                    break;

                case CP_INIT_FAILED:
                    frag.sendTask("Player_Status");
                    if (frag.isPlayerOpen) frag.mediaPlayer.Close();
                    frag.resetPlayerState();
                    break;

                case PLP_CLOSE_FAILED:
                    frag.playerState = PlayerState.ReadyForUse;
                    frag.resetPlayerState();
                    break;

                case PLP_BUILD_SUCCESSFUL:
                case CP_RECORD_STOPPED:
                    break;

                // Busy stays set until PLP_PLAY_SUCCESSFUL. showPlayerSurface makes the player
                // view visible and hides the spinner.
                case VRP_NEED_SURFACE:
                    frag.playerState = PlayerState.Busy;
                    frag.showPlayerSurface();
                    break;

                // The first decoded frame is the point where the stream is usable: info, mute and
                // quality controls appear, the preview hides, cover snapshots start and the icon
                // buttons become clickable.
                case VRP_FIRSTFRAME:
                    frag.setConnInfoVisible(true);
                    frag.setMuteButtonVisible(true);
                    frag.isQualityShown = true;
                    frag.setQualitySwitchVisible(true);
                    frag.setPreloadVisible(false);
                    frag.startSnapshotThread();
                    frag.updateIconButtons(false);
                    // The optional button is enabled only if loadMusicState found a known state
                    // for this model.
                    if (frag.loadMusicState()) frag.updateOptionalButtons(false, false);
                    break;

                case PLP_CLOSE_STARTING:
                    frag.playerState = PlayerState.Busy;
                    frag.resetPlayerState();
                    frag.isPlayerOpen = false;
                    break;

                case PLP_CLOSE_SUCCESSFUL:
                    frag.playerState = PlayerState.ReadyForUse;
                    frag.resetPlayerState();
                    System.gc();
                    frag.isPlayerOpen = false;
                    break;

                case PLP_PLAY_SUCCESSFUL:
                    frag.playerState = PlayerState.ReadyForUse;
                    frag.setStatusTextVisible(false);
                    ScreenHelper.apply(frag.getActivity());
                    break;

                case CP_RECORD_STARTED:
                    frag.setRecordingHintVisible(true);
                    frag.startRecordTimer();
                    break;

                // Raw status values 8 and 112 also close and reset the player. Every other
                // unlisted code only marks the player Busy.
                default:
                    String temp = "=handleMessage Player_Status: " + code;
                    if (msg.arg2 == 8 || msg.arg2 == 112) {
                        if (frag.isPlayerOpen) frag.mediaPlayer.Close();
                        frag.resetPlayerState();
                    }
                    frag.playerState = PlayerState.Busy;
                    break;
            }
        }

        // Handles account and shared task results.
        private void handleNetworkMessage(Message msg) {
            // 10049 stores the device list from the Bundle and reconnects; 100410 is re-sent as a
            // task, and its result resets the player through handleStatusKey.
            int code = msg.arg1;
            LiveviewFragment frag = mFragment.get();

            switch (code) {
                case 10049: // User/password
                    frag.appData.updateDeviceList(msg.getData());
                    frag.connectLiveview();
                    break;

                case 100410: // Send shared task
                    frag.sendTask(String.valueOf(100410));
                    break;

            }
        }
    }

    /**
     * Posted 5 seconds after a long press on the LED icon to hide the mode labels again, unless
     * the page has gone away.
     */
    private static class HideLedBarTask implements Runnable {

        private WeakReference<LiveviewFragment> mFragmentRef;

        private HideLedBarTask(LiveviewFragment mFragment) {
            this.mFragmentRef = new WeakReference<>(mFragment);
        }

        @Override
        public void run() {
            LiveviewFragment fragment = mFragmentRef.get();
            if (fragment != null && fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
                fragment.setLedTextVisible(false);
            }
        }
    }

    /**
     * Posted 5 seconds after the icon bar opens. It hides the bar and brings back the quality
     * label when a stream is showing.
     */
    private static class HideIconBarTask implements Runnable {

        private WeakReference<LiveviewFragment> mFragmentRef;

        private HideIconBarTask(LiveviewFragment mFragment) {
            this.mFragmentRef = new WeakReference<>(mFragment);
        }

        @Override
        public void run() {
            LiveviewFragment fragment = mFragmentRef.get();
            if (fragment != null && fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
                fragment.iconBarLayout.setVisibility(View.INVISIBLE);
                if (fragment.isQualityShown) {
                    fragment.setQualitySwitchVisible(true);
                }
            }
        }
    }

    /**
     * Runs on the setting thread and waits for the camera's capability entry to hold both a music
     * state and a caption. It checks up to 21 times, 3 seconds apart, then posts "checkwdr" on
     * success or "enableRetry" on timeout, and stops its own thread either way.
     */
    private static class NightviewCheckTask implements Runnable {

        private WeakReference<LiveviewFragment> mFragmentRef;

        private NightviewCheckTask(LiveviewFragment mFragment) {
            this.mFragmentRef = new WeakReference<>(mFragment);
        }

        @Override
        public void run() {
            LiveviewFragment fragment = mFragmentRef.get();
            if (fragment != null && fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
                int i = 0;
                // i counts misses: each miss waits 3 seconds, and after the 21st miss i is 21 and
                // the loop ends, roughly a minute after starting.
                while (i <= 20) {
                    try {
                        if (!fragment.appData.deviceCapabilityMap.containsKey(fragment.cameraId)
                                || fragment.appData.deviceCapabilityMap.get(fragment.cameraId).getMusicState() == null
                                || fragment.appData.deviceCapabilityMap.get(fragment.cameraId).getCaption() == null) {
                            i++;
                            // Object.wait requires holding the monitor, so the block only provides
                            // a 3 second pause that releases the lock while waiting.
                            synchronized (this) {
                                wait(3000);
                            }
                            continue;
                        }
                        Message msg = Message.obtain();
                        msg.what = 1005;
                        msg.arg1 = 10057;
                        msg.obj = "checkwdr";
                        fragment.messageHandler.sendMessage(msg);
                        // Quitting the looper stops later posts, but this run continues to the
                        // break below.
                        fragment.stopSettingThread();
                    }
                    catch(Exception e){
                        Log.e("AiCam_Debug", "[" + NightviewCheckTask.class.getSimpleName() + "] "
                                + e.toString());
                        // An exception counts as a miss but skips the 3 second wait, so repeated
                        // exceptions use up the 21 attempts quickly.
                        i++;
                        continue;
                    }
                    break;
                }
                if (i > 20) {
                    Message msg = Message.obtain();
                    msg.what = 1005;
                    msg.arg1 = 10057;
                    msg.obj = "enableRetry";
                    fragment.messageHandler.sendMessage(msg);
                    fragment.stopSettingThread();
                }
            }
        }
    }

    /**
     * After a setting POST, polls the cached camera values until they show the requested change.
     * It tries up to 11 times, 3 seconds apart, then posts 1002/10022 to commit the change or
     * 1002/10023 to report the failure.
     */
    private static class SettingCheckTask implements Runnable {

        private WeakReference<LiveviewFragment> mFragmentRef;
        private String taskname;

        private SettingCheckTask(LiveviewFragment mFragment, String taskname) {
            this.mFragmentRef = new WeakReference<>(mFragment);
            this.taskname = taskname;
        }

        // Whether the camera settings already show the selected LED mode
        private boolean isLedApplied() {
            // Matches the camera values against what buildNightModeParams sends: hint "2", caption
            // equal to the mode, and address equal to the schedule. For ledStateSelected 2 that
            // means caption "auto" with address "off"; an index outside 0 to 2 gives mode "" and
            // schedule "".
            LiveviewFragment fragment = mFragmentRef.get();
            String mode = "";
            String schedule = "off";
            switch (fragment.ledStateSelected) {
                case 0:
                    mode = "on";
                    break;
                case 1:
                    mode = "off";
                    break;
                case 2:
                    mode = "auto";
                    break;
                default:
                    schedule = "";
                    break;
            }
            return fragment.appData.deviceCapabilityMap.containsKey(fragment.cameraId)
                    && "2".equalsIgnoreCase(fragment.appData.deviceCapabilityMap.get(fragment.cameraId).getHint())
                    && mode.equalsIgnoreCase(fragment.appData.deviceCapabilityMap.get(fragment.cameraId).getCaption())
                    && schedule.equalsIgnoreCase(fragment.appData.deviceCapabilityMap.get(fragment.cameraId).getAddress());
        }

        // Whether the camera settings already show the toggled WDR state
        private boolean isWdrApplied() {
            // isWdrOn still holds the state from before the request, so success means the camera
            // reports the opposite. With isWdrOn false, the check waits for "on".
            LiveviewFragment fragment = mFragmentRef.get();
            String mode = (fragment.isWdrOn) ? "off" : "on";
            return fragment.appData.deviceCapabilityMap.containsKey(fragment.cameraId)
                    && fragment.appData.deviceCapabilityMap.get(fragment.cameraId).getMusicState().equalsIgnoreCase(mode);
        }

        @Override
        public void run() {
            LiveviewFragment fragment = mFragmentRef.get();
            if (fragment != null && fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
                boolean isSucess = false;
                int i = 0;
                // Eleven checks (i from 0 to 10) of up to 3 seconds each.
                while (i <= 10) {
                    try {
                        // Any task name other than "wdr" or "ledControl" never succeeds, so it
                        // always ends in the timeout branch.
                        switch(taskname){
                            case "wdr":
                                isSucess = isWdrApplied();
                                break;
                            case "ledControl":
                                isSucess = isLedApplied();
                                break;
                        }
                        if (!isSucess) {
                            i++;
                            synchronized (this) {
                                wait(3000);
                            }
                            continue;
                        }
                        Message msg = Message.obtain();
                        msg.what = 1002;
                        msg.arg1 = 10022;
                        Bundle data = new Bundle();
                        data.putString("POSTtaskname", taskname);
                        msg.setData(data);
                        fragment.messageHandler.sendMessage(msg);
                        // This task ran on the post thread, so stopping it ends the thread once
                        // this run returns.
                        fragment.stopPostThread();
                    }
                    catch(Exception e){
                        Log.e("AiCam_Debug", "[" + SettingCheckTask.class.getSimpleName() + "] "
                                + e.toString());
                        i++;
                        continue;
                    }
                    break;
                }
                // The task name goes in the 10023 message so handleSpecialMessage can send it and
                // the reply can restore that setting's controls.
                if(i > 10){
                    Message msg = Message.obtain();
                    msg.what = 1002;
                    msg.arg1 = 10023;
                    Bundle data = new Bundle();
                    data.putString("taskname", taskname);
                    msg.setData(data);
                    fragment.messageHandler.sendMessage(msg);
                    fragment.stopPostThread();
                }
            }
        }
    }

    /**
     * Runs on the firmware-check thread. It waits up to 21 seconds for shareCodeMap to fill, then
     * posts "FWupgration_Hint" if a newer version is listed, and stops its own thread in every
     * outcome.
     */
    private static class FwHintTask implements Runnable{
        private WeakReference<LiveviewFragment> mFragmentRef;
        private FwHintTask(LiveviewFragment mFragment) {
            this.mFragmentRef = new WeakReference<>(mFragment);
        }

        @Override
        public void run() {
            LiveviewFragment fragment = mFragmentRef.get();
            if (fragment != null && fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
                int i = 0;
                while (i <= 20) {
                    try {
                        // shareCodeMap is read once it holds any entry. A model that has no entry
                        // gives an empty current version.
                        if(fragment.appData.shareCodeMap.size() > 0){
                            String currentfw = "";
                            if(fragment.appData.shareCodeMap.containsKey(fragment.cameraModel)) {
                                currentfw = fragment.appData.shareCodeMap.get(fragment.cameraModel);
                            }
                            // Posts the hint when isNewerVersion returns true for the version
                            // listed for this model and the version recorded for this camera in
                            // firmwareVersionMap.
                            if (fragment.appData.isNewerVersion(currentfw, fragment.appData.firmwareVersionMap.get(fragment.cameraId))) {
                                Message msg = Message.obtain();
                                msg.what = 1005;
                                msg.arg1 = 10057;
                                msg.obj = "FWupgration_Hint";
                                fragment.messageHandler.sendMessage(msg);
                                fragment.stopFwThread();
                                return;
                            }
                            fragment.stopFwThread();
                            return;
                        }
                        i++;
                        synchronized (this) {
                            wait(1000);
                        }
                    }
                    catch(Exception e){
                        Log.e("AiCam_Debug","[" + FwHintTask.class.getSimpleName() + "] "
                                + e.toString());
                        // An exception counts as an attempt but does not wait.
                        i++;
                    }
                }
                // Reached after 21 empty checks. It stops quietly without posting anything.
                fragment.stopFwThread();
            }
        }
    }

    /**
     * Runs on the record-timer thread. Each run adds one second, posts the mm:ss text, sleeps for
     * a second and re-posts itself until stopRecordTimer clears the queue and quits the thread.
     */
    private static class RecordLengthTask implements Runnable {

        private WeakReference<LiveviewFragment> mFragmentRef;

        private RecordLengthTask(LiveviewFragment mFragment) {
            this.mFragmentRef = new WeakReference<>(mFragment);
        }

        @Override
        public void run() {
            LiveviewFragment fragment = mFragmentRef.get();
            if (fragment != null && fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
                fragment.recordSeconds++;
                // Minutes are not wrapped into hours: 75 seconds gives "01:15" and 3600 seconds
                // gives "60:00".
                String llivetime = String.format(Locale.getDefault(), "%02d:%02d",
                        fragment.recordSeconds / 60, fragment.recordSeconds % 60);

                Message msg2 = Message.obtain();
                msg2.what = 1005;
                msg2.arg1 = 10057;
                msg2.obj = "UpdateRecordinglength";
                Bundle data = new Bundle();
                data.putString("length", llivetime);
                msg2.setData(data);
                fragment.messageHandler.sendMessage(msg2);
                try {
                    Thread.sleep(1000);
                    // Sleeping on the timer thread and then re-posting gives about one tick per
                    // second. startRecordTimer delays the first tick by a second, so the display
                    // starts at "00:01".
                    fragment.recordTimerHandler.post(this);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Saves a frame every 15 seconds to AicamCovers/<cameraId>.png under the snapshot directory.
     * loadCoverBitmap later reads this file as the preview shown before the stream starts.
     */
    private static class CoverSnapshotTask implements Runnable{
        private WeakReference<LiveviewFragment> mFragmentRef;
        private CoverSnapshotTask(LiveviewFragment mFragment) {
            this.mFragmentRef = new WeakReference<>(mFragment);
        }

        @Override
        public void run() {
            LiveviewFragment fragment = mFragmentRef.get();
            if (fragment != null && fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
                String name = fragment.cameraId + ".png";
                // Without write permission nothing is saved.
                if (ContextCompat.checkSelfPermission(fragment.appData.appContext,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    // The loop runs while the page is active and this thread is still the
                    // registered snapshot thread. stopSnapshotThread clears the field, so the
                    // check fails at the next pass.
                    while (fragment.isPageActive && fragment.snapshotThread == Thread.currentThread()) {
                        try {
                            String path = AiCamManager.snapshotDir.getPath()
                                    + File.separator + "AicamCovers";
                            // Each pass overwrites the same file, so one cover image is kept per
                            // camera.
                            fragment.saveSnapshot(path, name);

                            String key = path + File.separator + name;
                            // The cached bitmap for this path is dropped so the next load decodes
                            // the new file.
                            if (fragment.appData.bitmapCache.get(key) != null) {
                                fragment.appData.bitmapCache.remove(key);
                            }

                            synchronized (this) {
                                // A failed save is logged and the loop continues to the next 15
                                // second pass.
                                wait(15000);
                            }
                        } catch (Exception e) {
                            Log.e("AiCam_Debug", "[" + CoverSnapshotTask.class.getSimpleName() + "] "
                                    + e.toString());
                        }
                    }
                    // The loop ended while this task's thread was still current, so the page is
                    // marked inactive. This stays in step with stopSnapshotThread.
                    if (fragment.snapshotThread == Thread.currentThread()) fragment.isPageActive = false;
                }
            }
        }
    }

    /**
     * Compresses the bitmap as JPEG at quality 100 into the file. It returns false for null input
     * or when the file cannot be opened, otherwise whatever compress returns.
     */
    public static boolean saveBitmapToFile(File file, Bitmap bitmap) {
        if (file == null || bitmap == null) {
            return false;
        }
        FileOutputStream fileStream = null;
        BufferedOutputStream bufferedStream = null;
        try {
            fileStream = new FileOutputStream(file);
            bufferedStream = new BufferedOutputStream(fileStream);
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bufferedStream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Close the buffered stream first so its remaining bytes are flushed to the file
            if (bufferedStream != null) {
                try {
                    bufferedStream.close();
                } catch (Exception e) {
                    Log.e("AiCam_Debug", e.toString());
                }
            }
            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (Exception e) {
                    Log.e("AiCam_Debug", e.toString());
                }
            }
        }
    }

    public void sendPlayerMessage(final String str_Path, final String fileName, final Bitmap bitmap){
        // Creates the file if it is missing, then writes the bitmap. A failed createNewFile is
        // only printed, and the write attempt decides the result.
        File file = new File(str_Path, fileName);
        if(file.exists() == false){
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        String resultMessage;
        if (saveBitmapToFile(file, bitmap)) {
            resultMessage = "[" + LiveviewFragment.class.getSimpleName() + "]  Save file to sdcard successfully!";
        } else {
            resultMessage = "[" + LiveviewFragment.class.getSimpleName() + "]  Save file to sdcard failed!";
        }
        // Frees the bitmap's pixel memory, so callers must not use the bitmap after passing it in.
        bitmap.recycle();
    }

    public Bitmap createBitmapFromBuffer(ByteBuffer buffer, int width, int height){
        // ARGB_8888 needs 4 bytes per pixel, so the buffer must hold width times height times 4
        // bytes, for example 1280 by 720 needs 3,686,400 bytes, or copyPixelsFromBuffer throws.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(buffer);
        return bitmap;
    }
    public String getRecordPath2() {
        File fileDir = new File(Environment.getExternalStorageDirectory(), "AiCam_Videos");
        // Returns "" only when the directory is missing, cannot be created, and is not a directory
        // after the attempt.
        if (fileDir.exists() == false &&
                fileDir.mkdirs() == false &&
                fileDir.isDirectory() == false) {
            String error_msg = "[" + LiveviewFragment.class.getSimpleName() + "] <=getRecordPath() failed to create directory path="
                    + fileDir.getPath();
            Log.e("AiCam_Debug", error_msg);
            return "";
        }
        return fileDir.getPath();
    }


    /**
     * Called by the player for each state change. Codes that forValue cannot map are dropped, and
     * mapped ones are posted as a 1005/10057 "Player_Status" message with the raw code in arg2.
     * The return value is 0.
     */
    @Override
    public int Status(int playerStatus) {
        MediaPlayer.PlayerNotifyCodes playerCode = MediaPlayer.PlayerNotifyCodes.forValue(playerStatus);
        if(messageHandler != null) {
            if(playerCode != null) {
                Log.e("AiCam_Debug", "[" + LiveviewFragment.class.getSimpleName() + "] "
                        + "Form Native Player status: " + playerStatus);
                Message msg = Message.obtain();
                msg.what = 1005;
                msg.arg1 = 10057;
                msg.obj = MessageHandler.PLAYER_STATUS;
                msg.arg2 = playerStatus;
                messageHandler.sendMessage(msg);
            }
        }
        return 0;
    }

    /**
     * Only logs the stream type and timestamp and returns 0; the data buffer is not used.
     */
    @Override
    public int OnReceiveData(ByteBuffer dataBuffer, int streamType, long pts){
        Log.e("AiCam_Debug", "[" + LiveviewFragment.class.getSimpleName() + "] "
                + "Form Native Player OnReceiveData: "
                + "size: " + streamType+", "
                + "pts: " + pts);
        return 0;
    }

    private View.OnClickListener createWdrListener() {
        // Draws the requested state at once, sends it to the camera and locks the button until
        // SettingCheckTask confirms or gives up. With isWdrOn false, the icon switches to on and
        // the parameter is "wdrOnOff=on".
        return (View.OnClickListener) v -> {
            int wdrIconRes = isWdrOn ? R.drawable.ic_hdr_off : R.drawable.ic_hdr_on;
            optionalButton.setImageResource(wdrIconRes);
            optionalOverlayButton.setImageResource(wdrIconRes);
            if (cameraApi == null) {
                initCameraApi();
            }
            // The click count stays locked until handlePostMessage or handleSettingsUpdate makes
            // the buttons clickable again.
            cameraApi.postParams(isLocalConnection, 214, buildWdrParam(!isWdrOn));
            optionalButton.setClickable(false);
            optionalOverlayButton.setClickable(false);
            startPostTask("wdr");
        };
    }


    private View.OnClickListener createMusicListener() {
        // Builds a fresh body holding the requested musicEnable value and posts it as "playmusic".
        // A confirmation flips isMiniLitooEnabled in handlePostMessage, and a failure reaches
        // handleSettingsUpdate, which reverts it.
        return (View.OnClickListener) v -> {
            try {
                miniLitooJson = new JSONObject();
                if (isMiniLitooEnabled) {
                    miniLitooJson.put("musicEnable", "0");
                    optionalButton.setImageResource(R.drawable.music_4x);
                    optionalOverlayButton.setImageResource(R.drawable.music_tra_4x);
                } else {
                    miniLitooJson.put("musicEnable", "1");
                    optionalButton.setImageResource(R.drawable.music_on_4x);
                    optionalOverlayButton.setImageResource(R.drawable.music_on_4x);
                }
                String url;
                if (isLocalConnection) {
                    String host = "";
                    try {
                        host = appData.profileMap.get(cameraId).getHost();
                    } catch (Exception e) {
                        Log.e("AiCam_Debug", e.toString());
                    }
                    url = "http://" + host + "/cgi-bin/viewer_info.cgi";
                } else {
                    // Through the tunnel, appData.deviceStatus is used as the local HTTP port.
                    url = "http://127.0.0.1:" + appData.deviceStatus + "/cgi-bin/viewer_info.cgi";
                }
                HashMap<String, String> param = buildRequestParams("playmusic", url,
                        miniLitooJson.toString());
                new ApiRequest(param, this.messageHandler).startPost();
                optionalButton.setClickable(false);
                optionalOverlayButton.setClickable(false);
            } catch (Exception e) {
                Log.e("AiCam_Debug", e.toString());
            }
        };
    }

    private View.OnClickListener createStatusListener() {
        // Refresh listener installed after "enableRetry" on "AiCam". It locks the button and asks
        // the camera for viewer info again; the checkplaymusic reply re-enables it.
        return (View.OnClickListener) v -> {
            optionalButton.setClickable(false);
            optionalOverlayButton.setClickable(false);
            requestViewerInfo();
            Toast mToast = Toast.makeText(getActivity(), "取得狀態中", Toast.LENGTH_LONG);
            mToast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            mToast.show();
        };
    }

    private View.OnClickListener createHdrStatusListener() {
        // "AiCam_2" refresh listener: it sends a fresh HDR request and starts another
        // NightviewCheckTask, whose "checkwdr" or "enableRetry" re-enables the button.
        return (View.OnClickListener) v -> {
            optionalButton.setClickable(false);
            optionalOverlayButton.setClickable(false);
            if (cameraApi == null) initCameraApi();
            sendHdrRequest();
            startSettingCheck();
            Toast mToast = Toast.makeText(getActivity(), "取得HDR狀態中", Toast.LENGTH_LONG);
            mToast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            mToast.show();
        };
    }

    private View.OnClickListener createTimelineListener() {
        // Replaces the container with the landscape timeline and removes the playback alert list
        // if it is attached. For "AiCam_2" a card error shows an alert instead; other models do
        // nothing.
        return (View.OnClickListener) v -> {
            FragmentManager fragmentManager = getFragmentManager();
            Fragment playbackAlertFrag = null;
            switch (cameraModel) {
                case "AiCam":
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    LandscapeTimelineFragment2 playbackFragment = LandscapeTimelineFragment2.newInstance(1);
                    ft.replace(R.id.container, playbackFragment, "PlaybackTimelineLandFragment");
                    ft.commit();
                    playbackAlertFrag = getFragmentManager().findFragmentByTag("PlaybackAlertFragment");
                    break;
                case "AiCam_2":
                    if (!isSdCardError()) {
                        FragmentTransaction nightft = fragmentManager.beginTransaction();
                        LandscapeTimelineFragment2 npb = LandscapeTimelineFragment2.newInstance(1);
                        nightft.replace(R.id.container, npb, "NightviewPlaybackTimelineLandFragment");
                        nightft.commit();
                        playbackAlertFrag = getFragmentManager().findFragmentByTag("PlaybackAlertFragment");
                    } else {
                        showTimelineUnavailable();
                    }
                    break;
            }
            if (playbackAlertFrag != null) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.remove(playbackAlertFrag);
                ft.commit();
            }
        };
    }

    private View.OnClickListener createSdListener() {
        // Timeline refresh listener used while the SD state is unknown. The HDR request and
        // NightviewCheckTask lead back to "checksd" through "checkwdr".
        return (View.OnClickListener) v -> {
            timelineButton.setClickable(false);
            timelineOverlayButton.setClickable(false);
            if (cameraApi == null) initCameraApi();
            sendHdrRequest();
            startSettingCheck();
            Toast mToast = Toast.makeText(getActivity(), "取得SD狀態中", Toast.LENGTH_LONG);
            mToast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            mToast.show();
        };
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, so every view field is already bound when the listeners below
        // are attached.
        super.onActivityCreated(savedInstanceState);
        appData = AiCamManager.getInstance();
        cameraId = appData.currentDeviceKey;
        alertDialog = new AlertDialog.Builder(getActivity()).create();
        messageHandler = new MessageHandler(this);
        getActivity().setTitle(appData.lastDeviceName);
        initIconBarToggle();


        // The listener removes itself on its first call, so the orientation layout is applied
        // once, after the container has been measured.
        playerContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        playerContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        onConfigurationChanged(getResources().getConfiguration());
                    }
                });
        qualityClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setQualityArrowsVisible(qualityRightText.getVisibility() != View.VISIBLE);
            }
        };

        qualityLeftText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Left arrow: from channel 1 it goes to 2, and from 2 or 3 it goes to 1. This
                // matches the labels switchChannelLabels puts on the left arrow.
                switch (currentChannel) {
                    case 2:
                    case 3:
                        switchChannel(1);
                        break;
                    case 1:
                        switchChannel(2);
                        break;
                    default:
                        break;
                }
            }
        });

        qualityRightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Right arrow: from 1 or 2 it goes to 3, and from 3 it goes to 2.
                switch (currentChannel) {
                    case 1:
                    case 2:
                        switchChannel(3);
                        break;
                    case 3:
                        switchChannel(2);
                        break;
                    default:
                        break;
                }
            }
        });

        noInternetRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The refresh icon swaps to a spinner while the probe runs. The checkInternet
                // branch of the handler hides the spinner and decides what happens next.
                noInternetRefresh.setVisibility(View.INVISIBLE);
                checkInternetProgress.setVisibility(View.VISIBLE);
                new Thread(new ServerRequestRunnable(messageHandler, MessageHandler.checkInternet)).start();
            }
        });

        muteClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips audio between 0 and 1 in the live player config and applies it with
                // UpdateView. The choice is also written to appData and saved, so it carries over
                // to the next openPlayer.
                switch (mediaPlayer.getConfig().getEnableAudio()) {
                    case 0:
                        mediaPlayer.getConfig().setEnableAudio(1);
                        mediaPlayer.UpdateView();
                        muteIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.liveview_sound));
                        appData.liveAudioEnabled = true;
                        break;
                    case 1:
                        mediaPlayer.getConfig().setEnableAudio(0);
                        mediaPlayer.UpdateView();
                        muteIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.liveview_mute));
                        appData.liveAudioEnabled = false;
                        break;
                }
                appData.saveLiveAudio();
            }
        };

        muteClick = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The wifi-rate reply arrives after the dialog is built, so the dialog shows the
                // previous bitrateText, or "--" on the first open.
                requestWifiRate();
                View customLayout = LayoutInflater.from(getActivity()).inflate(
                        R.layout.dialog_conninfo, null);
                TextView connInfoRes = (TextView) customLayout.findViewById(R.id.conninfo_resolution);
                TextView connInfoFps = (TextView) customLayout.findViewById(R.id.conninfo_fps);
                TextView connInfoTunnel = (TextView) customLayout.findViewById(R.id.conninfo_tunneltype);
                TextView connInfoBrate = (TextView) customLayout.findViewById(R.id.conninfo_datarate);

                // Each channel has its own resolution and frame-rate strings, and "AiCam_2"
                // overrides the resolution for channels 1 and 2. Channel 3 has no such override.
                switch (currentChannel) {
                    case 1:
                        connInfoRes.setText(getString(R.string.alertdialog_conninfo_resolution) + " "
                                + getString(R.string.alertdialog_conninfo_resolution_ch1));
                        if(cameraModel.equals("AiCam_2"))
                            connInfoRes.setText(getString(R.string.alertdialog_conninfo_resolution) + " "
                                    + getString(R.string.alertdialog_conninfo_resolution_nightview_ch1));
                        connInfoFps.setText(getString(R.string.alertdialog_conninfo_fps) + " "
                                +  getString(R.string.alertdialog_conninfo_fps_ch1));
                        break;

                    case 2:
                        connInfoRes.setText(getString(R.string.alertdialog_conninfo_resolution) + " "
                                + getString(R.string.alertdialog_conninfo_resolution_ch2));
                        if(cameraModel.equals("AiCam_2"))
                            connInfoRes.setText(getString(R.string.alertdialog_conninfo_resolution) + " "
                                    + getString(R.string.alertdialog_conninfo_resolution_nightview_ch2));
                        connInfoFps.setText(getString(R.string.alertdialog_conninfo_fps) + " "
                                +  getString(R.string.alertdialog_conninfo_fps_ch2));
                        break;

                    case 3:
                        connInfoRes.setText(getString(R.string.alertdialog_conninfo_resolution) + " "
                                + getString(R.string.alertdialog_conninfo_resolution_ch3));
                        connInfoFps.setText(getString(R.string.alertdialog_conninfo_fps) + " "
                                + getString(R.string.alertdialog_conninfo_fps_ch3));
                        break;

                    default:
                        break;
                }

                if (isLocalConnection) {
                    connInfoTunnel.setText(getString(R.string.alertdialog_conninfo_tunneltype) + " "
                            + getString(R.string.alertdialog_conninfo_tunneltype_local));
                } else {
                    //get tnl_info
                    NatTnlInfo tnl_info = new NatTnlInfo();
                    NatTransferSpeed tnl_speed = new NatTransferSpeed();
                    // If either native read throws, the info objects keep their defaults and the
                    // dialog shows whatever type and speed they hold.
                    try {
                        NatNativeAPI.NatReadTnlInfo(
                                appData.deviceRssiMap.get(appData.lastDeviceId),
                                tnl_info);
                        NatNativeAPI.NatReadTnlTransferSpeed(
                                appData.deviceRssiMap.get(appData.lastDeviceId),
                                tnl_speed);
                    } catch (Exception e) {
                        Log.e("AiCam_Debug", "[" + getClass().getSimpleName() + "] "
                                + e.toString());
                    }
                    String tunneltype_info = "" + getString(R.string.alertdialog_conninfo_tunneltype);
                    // rx_speed is divided by 1024, for example 524288 shows as 512. A type outside
                    // 0 to 3 leaves only the label text.
                    switch (tnl_info.tnl_type) {
                        case 0:
                            tunneltype_info += " "
                                    + getString(R.string.alertdialog_conninfo_tunneltype_unknown);
                            break;
                        case 1:
                            tunneltype_info += " "
                                    + getString(R.string.alertdialog_conninfo_tunneltype_tcp)
                                    + " (" + (tnl_speed.rx_speed / 1024) + "Kbps)";
                            break;
                        case 2:
                            tunneltype_info += " "
                                    + getString(R.string.alertdialog_conninfo_tunneltype_turn)
                                    + " (" + (tnl_speed.rx_speed / 1024) + "Kbps)";
                            break;
                        case 3:
                            tunneltype_info += " "
                                    + getString(R.string.alertdialog_conninfo_tunneltype_udp)
                                    + " (" + (tnl_speed.rx_speed / 1024) + "Kbps)";
                            break;
                    }
                    connInfoTunnel.setText(tunneltype_info);
                }

                connInfoBrate.setText(getString(R.string.alertdialog_conninfo_datarate, bitrateText));
                AlertDialog alertDialog =
                        new AlertDialog.Builder(getActivity(), R.style.Theme_Transparent_alertdialog).create();
                alertDialog.setView(customLayout);
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alertdialog_btn_ok),
                        dismissListener);
                alertDialog.show();
            }
        };

        // Snapshots need write permission. Without it, permission is requested with request code 3
        // and nothing is taken until the user taps again.
        View.OnClickListener permissionClickListener = (View.OnClickListener) view -> {
            if (ContextCompat.checkSelfPermission(appData.appContext,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                takeSnapshot();
            } else {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        3);
            }
        };
        snapshotButton.setOnClickListener(permissionClickListener);
        snapshotOverlayButton.setOnClickListener(permissionClickListener);

        View.OnClickListener recordClickListener = (View.OnClickListener) view -> {
            if (ContextCompat.checkSelfPermission(appData.appContext,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // Channel 3 cannot be recorded, so an alert replaces the toggle. Missing write
                // permission is requested with code 4.
                if (currentChannel == 3) {
                    showRecordUnavailable();
                } else {
                    toggleRecording();
                }
            } else {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        4);
            }
        };
        recordButton.setOnClickListener(recordClickListener);
        recordOverlayButton.setOnClickListener(recordClickListener);

        View.OnClickListener speakClickListener = (View.OnClickListener) view -> {
            // Talking needs the microphone. Without RECORD_AUDIO, permission is requested with
            // code 1 and talking does not start on this tap.
            if (ContextCompat.checkSelfPermission(appData.appContext,
                    Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                toggleSpeaking();
            } else {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                        1);
            }
        };
        speakButton.setOnClickListener(speakClickListener);
        speakOverlayButton.setOnClickListener(speakClickListener);

        camStatusText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An online camera (status "2") reconnects directly; any other state reloads the
                // profile list first. The label locks itself so repeated taps do not start
                // parallel attempts.
                if (appData.deviceInfoMap.containsKey(cameraId)
                        && appData.deviceInfoMap.get(cameraId).getStatus().equals("2")) {
                    connectLiveview();
                } else {
                    setProgressVisible(true);
                    camStatusText.setText(getString(R.string.liveview_camstatus_connecting));
                    new ProfileLoader(messageHandler).startListProfile();
                }
                camStatusText.setClickable(false);
            }
        });
        camStatusText.setClickable(false);

        encodedUser = appData.account;
        encodedPassword = appData.password;
        try {
            // URLEncoder turns spaces into "+", which is replaced with %20, so "a b" becomes
            // "a%20b".
            encodedUser = URLEncoder.encode(encodedUser, "UTF-8").replace("+", "%20");
            switch (cameraModel) {
                case "AiCam":
                    encodedPassword = URLEncoder.encode(appData.password, "UTF-8").replace("+", "%20");
                    break;
                case "AiCam_2":
                    // For "AiCam_2" the password field is md5(account + md5(account +
                    // filePathRequestKey)) rather than the stored password; other models keep the
                    // raw password.
                    String hashedSecret = Md5Util.md5(appData.account + appData.dmConfig.filePathRequestKey);
                    encodedPassword = Md5Util.md5(appData.account + hashedSecret);
                    break;
            }
        } catch (Exception e) {
            Log.e("AiCam_Debug", "[" + LiveviewFragment.class.getSimpleName() + "] "
                    + e.toString());
        }

        // The assignment inside the call stores the saved quality as the current channel and
        // labels the selector with that same value.
        switchChannelLabels(currentChannel = appData.liveQuality);
        // All action buttons start grey and unclickable. The first video frame and the
        // camera-state messages enable them later.
        updateIconButtons(true);
        updateOptionalButtons(true, false);
        updateTimelineButtons(true, false);
        // The playback alert list is attached only when online. Otherwise the checkInternet branch
        // attaches it after a successful probe.
        if(isInternetAvailable) showPlaybackAlertFragment();
    }

    private void updateIconButtons(boolean enabled) {
        // true means disabled: every button becomes unclickable and shows the grey icon; false
        // makes them clickable with the normal icons.
        snapshotButton.setClickable(!enabled);
        snapshotOverlayButton.setClickable(!enabled);
        recordButton.setClickable(!enabled);
        recordOverlayButton.setClickable(!enabled);
        speakButton.setClickable(!enabled);
        speakOverlayButton.setClickable(!enabled);

        if (enabled) {
            snapshotButton.setImageResource(R.drawable.snapshot_gray);
            snapshotOverlayButton.setImageResource(R.drawable.snapshot_gray);
            recordButton.setImageResource(R.drawable.record_gray);
            recordOverlayButton.setImageResource(R.drawable.record_gray);
            speakButton.setImageResource(R.drawable.speak_gray);
            speakOverlayButton.setImageResource(R.drawable.speak_gray);
        } else {
            snapshotButton.setImageResource(R.drawable.snapshot);
            snapshotOverlayButton.setImageResource(R.drawable.snapshot);
            recordButton.setImageResource(R.drawable.record);
            recordOverlayButton.setImageResource(R.drawable.record);
            speakButton.setImageResource(R.drawable.speak);
            speakOverlayButton.setImageResource(R.drawable.speak);
        }
    }

    private void initIconBarToggle() {
        // Main-thread handler for the 5 second auto-hide of the overlay icon bar.
        iconBarHandler = new Handler();
        iconBarToggleListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bar and the quality label take turns: showing the bar hides the label, and
                // hiding the bar brings the label back when a stream is shown.
                if (iconBarLayout.getVisibility() == View.VISIBLE) {
                    iconBarLayout.setVisibility(View.INVISIBLE);
                    if (isQualityShown) {
                        setQualitySwitchVisible(true);
                    }
                } else {
                    iconBarLayout.setVisibility(View.VISIBLE);
                    if (isQualityShown) {
                        setQualitySwitchVisible(false);
                    }
                    // Pending hides are removed first, so every tap that opens the bar restarts
                    // the 5 second countdown.
                    iconBarHandler.removeCallbacksAndMessages(null);
                    iconBarHandler.postDelayed(new HideIconBarTask(LiveviewFragment.this), 5000);
                }
            }
        };
    }
    private void updateOptionalButtons(boolean disabled, boolean allowClick) {
        // disabled greys the button for the model and locks it unless allowClick also installs a
        // refresh listener. Enabled installs the music listener for "AiCam" or the WDR listener
        // for "AiCam_2" and hides the button for any other model.
        optionalButton.setClickable(!disabled);
        optionalOverlayButton.setClickable(!disabled);
        if (disabled) {
            switch (cameraModel) {
                case "AiCam":
                    optionalButton.setImageResource(R.drawable.music_gray);
                    optionalOverlayButton.setImageResource(R.drawable.music_gray);
                    break;
                case "AiCam_2":
                    optionalButton.setImageResource(R.drawable.ic_hdr_gray);
                    optionalOverlayButton.setImageResource(R.drawable.ic_hdr_gray);
                    break;
            }
            if (allowClick) {
                optionalButton.setClickable(true);
                optionalOverlayButton.setClickable(true);
                switch (cameraModel) {
                    case "AiCam":
                        optionalButton.setOnClickListener(createStatusListener());
                        optionalOverlayButton.setOnClickListener(createStatusListener());
                        break;
                    case "AiCam_2":
                        optionalButton.setOnClickListener(createHdrStatusListener());
                        optionalOverlayButton.setOnClickListener(createHdrStatusListener());
                        break;
                }
            }
        } else {
            switch (cameraModel) {
                case "AiCam":
                    if (isMiniLitooEnabled) {
                        optionalButton.setImageResource(R.drawable.music_on_4x);
                        optionalOverlayButton.setImageResource(R.drawable.music_on_4x);
                    } else {
                        optionalButton.setImageResource(R.drawable.music_4x);
                        optionalOverlayButton.setImageResource(R.drawable.music_tra_4x);
                    }
                    optionalButton.setOnClickListener(createMusicListener());
                    optionalOverlayButton.setOnClickListener(createMusicListener());
                    break;
                case "AiCam_2":
                    if (isWdrOn) {
                        optionalButton.setImageResource(R.drawable.ic_hdr_on);
                        optionalOverlayButton.setImageResource(R.drawable.ic_hdr_on);
                    } else {
                        optionalButton.setImageResource(R.drawable.ic_hdr_off);
                        optionalOverlayButton.setImageResource(R.drawable.ic_hdr_off);
                    }
                    optionalButton.setOnClickListener(createWdrListener());
                    optionalOverlayButton.setOnClickListener(createWdrListener());
                    // On "AiCam_2" the LED control appears and gets its listeners together with
                    // the WDR toggle.
                    setLedBarVisible(true);
                    break;
                default:
                    optionalButton.setClickable(false);
                    optionalButton.setVisibility(View.INVISIBLE);
                    optionalOverlayButton.setClickable(false);
                    optionalOverlayButton.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    }

    private void updateTimelineButtons(boolean disabled, boolean allowClick) {
        // Disabled shows the grey icon and, with allowClick, keeps the button clickable with the
        // SD refresh listener. Enabled installs the listener that opens the timeline.
        boolean setEnabled = !disabled;
        timelineButton.setClickable(setEnabled);
        timelineOverlayButton.setClickable(setEnabled);

        if (disabled) {
            timelineButton.setImageResource(R.drawable.timeline_gray);
            timelineOverlayButton.setImageResource(R.drawable.timeline_gray);

            if (allowClick) {
                timelineButton.setClickable(true);
                timelineOverlayButton.setClickable(true);
                timelineButton.setOnClickListener(createSdListener());
                timelineOverlayButton.setOnClickListener(createSdListener());
            }

        } else {
            timelineButton.setImageResource(R.drawable.timeline);
            timelineOverlayButton.setImageResource(R.drawable.timeline);
            timelineButton.setOnClickListener(createTimelineListener());
            timelineOverlayButton.setOnClickListener(createTimelineListener());
        }
    }

    private void setMuteButtonVisible(boolean visible) {
        // The listener is attached only while the icon is visible and removed when it hides.
        if (visible) {
            muteIcon.setVisibility(View.VISIBLE);
            muteIcon.setOnClickListener(muteClickListener);
        } else {
            muteIcon.setVisibility(View.INVISIBLE);
            muteIcon.setOnClickListener(null);
        }
    }

    private void setConnInfoVisible(boolean visible) {
        // The info button opens the connection dialog only while it is visible.
        if (visible) {
            connInfoButton.setVisibility(View.VISIBLE);
            connInfoButton.setOnClickListener(muteClick);
        } else {
            connInfoButton.setVisibility(View.INVISIBLE);
            connInfoButton.setOnClickListener(null);
        }
    }

    private void setQualitySwitchVisible(boolean visible) {
        // The current-quality label gets its arrow toggle only while visible.
        if (visible) {
            qualityNowText.setVisibility(View.VISIBLE);
            qualityNowText.setOnClickListener(qualityClickListener);
        } else {
            qualityNowText.setVisibility(View.INVISIBLE);
            qualityNowText.setOnClickListener(null);
        }
    }

    private void setQualityArrowsVisible(boolean visible) {
        // GONE removes the arrows from the layout, while the other toggles here only make views
        // INVISIBLE.
        int visibility = visible ? View.VISIBLE : View.GONE;
        qualityLeftText.setVisibility(visibility);
        qualityRightText.setVisibility(visibility);
    }

    private void setNoInternetVisible(boolean visible) {
        // The panel, its refresh icon and its text always change visibility together.
        int visibility = visible ? View.VISIBLE : View.INVISIBLE;
        noInternetLayout.setVisibility(visibility);
        noInternetRefresh.setVisibility(visibility);
        noInternetText.setVisibility(visibility);
    }

    /**
     * Stops every worker thread this class starts. Called from onDestroy before the view
     * references are cleared.
     */
    private void cancelAllTasks() {
        stopRecordTimer();
        stopFwThread();
        stopSettingThread();
        stopPostThread();
        stopSnapshotThread();
    }

    public boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void initCameraApi() {
        // CameraCommand is a shared instance whose replies go to MainActivity.handler, not to this
        // fragment's handler. Changes are confirmed only through polling tasks such as
        // SettingCheckTask.
        this.cameraApi = CameraCommand.getInstance();
        this.cameraApi.setHandler(MainActivity.handler);
        this.cameraApi.setUid(cameraId);
    }

    private String buildNightModeParams(int param) {
        // Indexes 0 to 2 give the full setting, for example 2 gives
        // "nightModeOnOff=auto&scheduleOnOff=off&nightModeLevel=2". Any other index sends only
        // "nightModeLevel=2". isLedApplied expects exactly these values.
        StringBuilder sb = new StringBuilder();
        switch (param){
            case 0: // on
                sb.append("nightModeOnOff=").append("on");
                break;
            case 1: // off
                sb.append("nightModeOnOff=").append("off");
                break;
            case 2: // auto
                sb.append("nightModeOnOff=").append("auto");
                break;
            default:
                return sb.append("nightModeLevel=").append("2").toString();
        }
        sb.append("&").append("scheduleOnOff=").append("off");
        sb.append("&").append("nightModeLevel=").append("2");
        return sb.toString();
    }

    private void startRecordTimer(){
        // Creates a new timer thread per recording. The first tick is delayed by one second so the
        // first value shown is "00:01".
        recordTimerThread = new HandlerThread("recordLength");
        recordTimerThread.start();
        recordTimerHandler = new Handler(recordTimerThread.getLooper());
        recordTimerHandler.postDelayed(new RecordLengthTask(this), 1000);
    }

    private void sendLedControl(){
        // Sends the selected mode, covers the screen with a progress dialog and polls until the
        // camera reports it. handlePostMessage or handleSettingsUpdate dismisses the dialog.
        if(cameraApi == null) initCameraApi();
        cameraApi.postParams(isLocalConnection,2113,buildNightModeParams(ledStateSelected));
        if (progressDialog != null) progressDialog.dismiss();
        progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.progressdialog_loading));
        startPostTask("ledControl");
    }

    private void showPlaybackAlertFragment() {
        // Attaches the playback alert list under a fixed tag, which the navigation code uses to
        // remove it. A failed commit is only logged.
        try {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.eventlist_container, PlaybackAlertFragment.newInstanceBySection(1), "PlaybackAlertFragment");
            ft.commit();
        } catch (Exception e) {
            Log.e("AiCam_Debug", "[" + LiveviewFragment.class.getSimpleName() + "] "
                    + e.toString());
        }
    }

    // Hangs up the current tunnel call.
    private void cancelPendingTasks() {
        // Used when the tunnel is ready but the page is no longer active, and when the page stops
        // on a tunnel connection.
        TunnelManager.getInstance().scheduleHangup();
    }
    private void connectLiveview() {
        // With profiles loaded and the same SSID as before, the stored profiles are reused through
        // message 10011. Otherwise discovery runs again before connecting.
        if (appData.profileMap != null && appData.preSsid.equals(appData.preferSsid)) {
            Message msg = Message.obtain();
            msg.what = 1001;
            msg.arg1 = 10011;
            messageHandler.sendMessage(msg);
        } else {
            setProgressVisible(true);
            camStatusText.setText(getString(R.string.liveview_camstatus_connecting));
            setStatusTextVisible(true);
            new DeviceDiscoverTask(messageHandler, "LiveviewNightview").start();
        }
    }

    // The snapshot button is only clickable while the stream is playing
    private boolean isSnapshotBusy() {
        // Doubles as a "stream not playing yet" test, because the icon buttons are clickable only
        // from the first frame until the next reset.
        return !snapshotButton.isClickable();
    }

    private void connectNightview() {
        // Reuses an existing tunnel by posting 10013 right away. Without a tunnel, the manager is
        // set up with this handler and told to place a call.
        TunnelManager manager = TunnelManager.getInstance();
        if (!manager.hasTunnel(appData.lastDeviceId)) {
            manager.setup(messageHandler, "LiveviewNightview", appData.lastDeviceId);
            manager.scheduleMakeCall();
        } else {
            Message msg = Message.obtain();
            msg.what = 1001;
            msg.arg1 = 10013;
            messageHandler.sendMessage(msg);
        }
    }

    private void switchChannel(int targetChannel) {
        // The preference is saved and the old player closed before currentChannel changes.
        // resetPlayerState clears the URL, so checkCameraStatus opens a fresh player for the new
        // channel.
        switchChannelLabels(targetChannel);
        setQualityArrowsVisible(false);
        appData.liveQuality = targetChannel;
        appData.saveLiveQuality();
        releasePlayer();
        currentChannel = targetChannel;
        connectLiveview();
    }

    private void showFwUpgradeSucceeded() {
        // After success, OK runs checkCameraStatus so the stream resumes with the camera's new
        // firmware.
        if (progressDialog != null) progressDialog.dismiss();
        if (alertDialog.isShowing()) alertDialog.dismiss();
        alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle(getString(R.string.progressdialog_title_upgradefw_succ));
        alertDialog.setMessage(getString(R.string.alertdialog_msg_latestfw));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alertdialog_btn_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkCameraStatus();
                    }
                });
        alertDialog.show();
    }

    private void showFwUpgradeFailed() {
        // Failure dialog closed with the plain dismiss listener; the stream state is left
        // unchanged.
        if (progressDialog != null) progressDialog.dismiss();
        if (alertDialog.isShowing()) alertDialog.dismiss();
        alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle(getString(R.string.progressdialog_title_upgradefw_fail));
        alertDialog.setMessage(getString(R.string.progressdialog_msg_upgradefw_fail));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alertdialog_btn_ok),
                dismissListener);
        alertDialog.show();
    }

    private void requestViewerInfo() {
        String url;
        if (isLocalConnection) {
            String host;
            try {
                host = appData.profileMap.get(cameraId).getHost();
            } catch (Exception e) {
                Log.e("AiCam_Debug", "[" + LiveviewFragment.class.getSimpleName() + "] "
                        + e.toString());
                host = "";
            }
            url = "http://" + host + "/cgi-bin/viewer_info.cgi";
        } else {
            url = "http://127.0.0.1:" + appData.deviceStatus + "/cgi-bin/viewer_info.cgi";
        }
        HashMap<String, String> param = buildRequestParams("checkplaymusic", url, null);
        new ApiRequest(param, this.messageHandler).startGet();
    }

    private void requestWifiRate() {
        // "AiCam_2" uses /cgi-bin/wifiStatus and, on a local connection, https; through the tunnel
        // every model uses plain http on 127.0.0.1.
        String urlFormat = "/cgi-bin/wireless_status.cgi";
        switch (cameraModel) {
            case "AiCam_2":
                urlFormat = "/cgi-bin/wifiStatus";
                break;
        }
        String url;
        if (isLocalConnection) {
            String host;
            try {
                host = appData.profileMap.get(cameraId).getHost();
            } catch (Exception e) {
                Log.e("AiCam_Debug", "[" + LiveviewFragment.class.getSimpleName() + "] "
                        + e.toString());
                host = "";
            }
            String url_header = "http://";
            switch (cameraModel) {
                case "AiCam_2":
                    url_header = "https://";
                    break;
            }
            url = url_header + host + urlFormat;
        } else {
            url = "http://127.0.0.1:" + appData.deviceStatus + urlFormat;
        }
        HashMap<String, String> param = buildRequestParams("getAiCamwifirate", url, null);
        new ApiRequest(param, this.messageHandler).startGet();
    }

    private HashMap<String, String> buildRequestParams(String taskname, String url, String json_str) {
        // The shared parameter map for ApiRequest. requestParam is null for GET requests.
        HashMap<String, String> param = new HashMap<>();
        param.put("generation", cameraModel);
        param.put("requestURL", url);
        param.put("taskname", taskname);
        param.put("requestParam", json_str);
        return param;
    }
    private String buildWdrParam(boolean isHdrOn) {
        // true gives "wdrOnOff=on" and false gives "wdrOnOff=off".
        return "wdrOnOff=" + (isHdrOn ? "on" : "off");
    }

    private void updateRtspUrl() {
        // Local only when the saved profile's SSID equals the preferred SSID. In that case the
        // RTSP URL points at the camera host; otherwise rtspUrl is left for handleRtspReady.
        if (appData.profileMap.containsKey(cameraId)
                && appData.profileMap.get(cameraId).getSsid().equals(appData.preferSsid)) {
            isLocalConnection = true;
            rtspUrl = "rtsp://" + encodedUser + ":" + encodedPassword + "@"
                    + appData.profileMap.get(cameraId).getHost() + "/CH" + String.valueOf(currentChannel);
        } else {
            isLocalConnection = false;
        }
    }

    private void toggleSpeaking() {
        // Starting a session greys the talk icon to "on", shows the spinner and builds a new
        // PushtalkHelper; stopping restores the icons and resets the helper. "AiCam" also locks
        // the music button while talking.
        if (isSpeaking == false) {
            if (cameraModel.equals("AiCam")) {
                optionalButton.setClickable(false);
                optionalOverlayButton.setClickable(false);
            }

            speakButton.setImageResource(R.drawable.speak_on);
            speakOverlayButton.setImageResource(R.drawable.speak_on);
            speakingProgress.setVisibility(View.VISIBLE);
            isSpeaking = true;
            // Port choice: local AiCam uses 22133 and local AiCam_2 uses 443. Through the tunnel,
            // AiCam uses the talk port (deviceNat) and AiCam_2 the HTTP port (deviceStatus), with 80 when deviceStatus is null.
            int port = 80;
            String host = "127.0.0.1";
            if (isLocalConnection == true) {
                host = appData.profileMap.get(cameraId).getHost();
                switch (cameraModel) {
                    case "AiCam":
                        port = 22133;
                        break;
                    case "AiCam_2":
                        port = 443;
                        break;
                }
            } else {
                switch (cameraModel) {
                    case "AiCam":
                        if (appData.deviceStatus == null) port = 80;
                        else port = Integer.valueOf(appData.deviceNat);
                        break;
                    case "AiCam_2":
                        if (appData.deviceStatus == null) port = 80;
                        else port = Integer.valueOf(appData.deviceStatus);
                        break;
                }
            }
            liveStreamTask = new PushtalkHelper(
                    appData.appContext, cameraModel, messageHandler,
                    host, port, appData.account, encodedPassword);
            // Success or failure comes back as "Update_Spreakinglabel" or "Speaking_Fail" through
            // the handler.
            liveStreamTask.start();

        } else {
            if (cameraModel.equals("AiCam")) {
                optionalButton.setClickable(true);
                optionalOverlayButton.setClickable(true);
            }
            speakButton.setImageResource(R.drawable.speak);
            speakOverlayButton.setImageResource(R.drawable.speak);
            isSpeaking = false;
            speakingProgress.setVisibility(View.INVISIBLE);
            speakingLabel.setVisibility(View.INVISIBLE);
            if (liveStreamTask != null) liveStreamTask.reset();
        }
    }

    private void toggleRecording() {
        // The flag flips before the player check. Starting combines the AUTO_START and
        // SPLIT_BY_TIME flags; stopping resets the timer and length text and hands the folder to
        // FileSaveTask for the cameraId files.
        isRecording = !isRecording;
        if (isRecording) {
            if (mediaPlayer != null) {
                int recordFlags = MediaPlayer.PlayerRecordFlags.forType(MediaPlayer.PlayerRecordFlags.PP_RECORD_AUTO_START)
                        | MediaPlayer.PlayerRecordFlags.forType(MediaPlayer.PlayerRecordFlags.PP_RECORD_SPLIT_BY_TIME);
                mediaPlayer.RecordSetup(getRecordPath2(), recordFlags, 0, 0, cameraId);
                mediaPlayer.RecordStart();
                recordButton.setImageResource(R.drawable.record_pause);
                recordOverlayButton.setImageResource(R.drawable.record_pause);
            } else {
                Toast mToast = Toast.makeText(getActivity(), "cannot record now!", Toast.LENGTH_LONG);
                mToast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                mToast.show();
            }
        } else if (mediaPlayer != null) {
            mediaPlayer.RecordStop();
            recordButton.setImageResource(R.drawable.record);
            recordOverlayButton.setImageResource(R.drawable.record);
            setRecordingHintVisible(false);
            stopRecordTimer();
            recordSeconds = 0;
            recordLengthText.setText(getString(R.string.liveview_status_recording_defaultvalue));
            new Thread(new FileSaveTask(getRecordPath2(), cameraId, "video/mp4")).start();
        }
    }

    private void releasePlayer(){
        String logMsg1 = "[" + LiveviewFragment.class.getSimpleName() + "] releasePlayer";
        // performClick goes through the record listener, so the recording is stopped through
        // toggleRecording before the player closes.
        if(isRecording)
        {recordButton.performClick();}
        // Close runs only for a player marked open, so calling this twice does not close twice.
        if(isPlayerOpen){
            mediaPlayer.Close();
            resetPlayerState();
            playerState = PlayerState.ReadyForUse;
            isPlayerOpen = false;
        }
    }
    private void setRecordingHintVisible(boolean visible) {
        // The recording icon and the length text always appear and disappear together.
        int visibility = visible ? View.VISIBLE : View.GONE;
        recordingHintIcon.setVisibility(visibility);
        recordLengthText.setVisibility(visibility);
    }

    private void takeSnapshot() {
        // Saves into AiCam_Snapshot on external storage when it is mounted, otherwise under the
        // app's files directory. The result is then handed to FileSaveTask.
        String str_Path;
        String logMessage;
        if (isStorageMounted()) {
            str_Path = Environment.getExternalStorageDirectory() + File.separator + "AiCam_Snapshot";
            logMessage = "[" + LiveviewFragment.class.getSimpleName() + "]  External str_Path for snapshot: " + str_Path;
        } else {
            str_Path = getActivity().getFilesDir() + File.separator + "AiCam_Snapshot";
            logMessage = "[" + LiveviewFragment.class.getSimpleName() + "]  Internal str_Path for snapshot: " + str_Path;
        }
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        // getTimeInMillis is epoch milliseconds regardless of the calendar's zone, so the name is
        // just the current instant, for example 1234567_snapshot.png.
        String name = String.valueOf(c.getTimeInMillis()) + "_snapshot.png";
        saveSnapshot(str_Path, name);
        File shotFile = new File(str_Path, name);
        // saveSnapshot catches its own errors, so the file on disk is the only sign of success. A
        // missing or empty file shows the failure toast.
        if (!shotFile.exists() || shotFile.length() == 0) {
            Toast failMsg = Toast.makeText(getActivity(), "cannot take snapshot now!", Toast.LENGTH_LONG);
            failMsg.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            failMsg.show();
            return;
        }
        new Thread(new FileSaveTask(str_Path, name, "image/png")).start();
        Toast mToast = Toast.makeText(getActivity(), "Get Snapshot!", Toast.LENGTH_LONG);
        mToast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        mToast.show();
    }

    private void saveSnapshot(String str_Path, String name) {
        // The directory is created if missing. With no player, or when getVideoShot returns null,
        // nothing is written and no error is raised.
        File file = new File(str_Path);
        try {
            if (file.exists() == false) {
                file.mkdirs();
            }
            try {
                if (mediaPlayer != null) {
                    MediaPlayer.VideoShot shot = mediaPlayer.getVideoShot(-1, -1);
                    if (shot == null) {
                        return;
                    }
                    sendPlayerMessage(str_Path, name, createBitmapFromBuffer(shot.getData(), shot.getWidth(), shot.getHeight()));
                }
            } catch (Exception e) {
                Log.e("AiCam_Debug", "[" + getClass().getSimpleName() + "] "
                        + e.toString());
            }
        } catch (Exception e) {
            String error_msg = "[" + LiveviewFragment.class.getSimpleName() + "] " + e.getMessage();
            Log.e("AiCam_Debug", error_msg);
        }
    }

    private void loadPreviewImage() {
        // Blurs the current preview in place. An empty preview is left as it is.
        if (previewImage.getDrawable() != null) {
            try {
                Blurry.with(getActivity()).capture(previewImage).into(previewImage);
            } catch (Exception e) {
                String logTag = "[" + LiveviewFragment.class.getSimpleName() + "] ";
                Log.e("AiCam_Debug", logTag + e.toString());
            }
        }
    }

    // Load cover bitmap from file, otherwise hide the preview image
    private void loadCoverBitmap() {
        // Without read permission, or with no saved cover for this camera, the preview is hidden
        // instead of loaded.
        String permission = Manifest.permission.READ_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(appData.appContext, permission) == PackageManager.PERMISSION_GRANTED) {
            String mCoverPath = AiCamManager.snapshotDir.getPath()
                    + File.separator + "AicamCovers" + File.separator + cameraId + ".png";
            File mCoverFile = new File(mCoverPath);

            if (mCoverFile.exists()) {
                FileInputStream fIn = null;
                try {
                    fIn = new FileInputStream(mCoverFile);
                    // decodeStream returns null for a file it cannot decode, which leaves the
                    // preview empty.
                    Bitmap bitmap = BitmapFactory.decodeStream(fIn);
                    previewImage.setImageBitmap(bitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (fIn != null) {
                        try {
                            fIn.close();
                        } catch (Exception e) {
                            String tag = "[" + LiveviewFragment.class.getSimpleName() + "] loadBitmap: ";
                            Log.e("AiCam_Debug", tag + e.toString());
                        }
                    }
                }
                return;
            }
        }
        setPreloadVisible(false);
    }

    // Show or hide preview image
    private void setPreloadVisible(boolean visible) {
        // GONE rather than INVISIBLE, so the hidden preview takes no space in the layout.
        previewImage.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setKeepScreenOn(boolean keepOn) {
        // The screen stays on only while the flag is set; resetPlayerState clears it.
        if (keepOn) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private boolean isSdEnabled() {
        // Only the exact string "1" counts as enabled; null and any other value count as disabled.
        return sdStatus != null && sdStatus.equals("1");
    }

    // True when the SD card is enabled but its reported state is not "Normal"
    private boolean isSdCardError() {
        // The direct entry gives the first value, then any entry whose getKey equals cameraId
        // overrides it, with null read as "0". For example, sdState "1" with card state "error"
        // makes the result true.
        String sdState = appData.deviceEntityMap.containsKey(cameraId)
                ? appData.deviceEntityMap.get(cameraId).getNightviewMode() : "-1";
        for (String key : appData.deviceEntityMap.keySet()) {
            if (appData.deviceEntityMap.get(key).getKey().equals(cameraId)) {
                sdState = appData.deviceEntityMap.get(key).getNightviewMode() == null ? "0" : appData.deviceEntityMap.get(key).getNightviewMode();
            }
        }
        String cardState;
        if (appData.deviceCapabilityMap.containsKey(cameraId)) {
            cardState = appData.deviceCapabilityMap.get(cameraId).getMode();
        } else {
            cardState = null;
        }
        return cardState != null && sdState.equals("1") && !cardState.equals("Normal");
    }

    public void openPlayer() {

        // Settings are reloaded on each call so the config below uses current values.
        PlayerSettings.getForContext(appData.appContext).load();

        if (mediaPlayer != null) {
            mediaPlayer.getConfig().setConnectionUrl(rtspUrl);

            // An empty URL means there is no stream address yet, so nothing is opened.
            if (mediaPlayer.getConfig().getConnectionUrl().isEmpty())
                return;

            mediaPlayer.Close();

            // A player marked open is only closed here and marked closed; a later call opens it
            // again with a new config.
            if (isPlayerOpen) {
                isPlayerOpen = false;
            } else {
                PlayerSettings settings = PlayerSettings.getInstance();
                boolean isPortraitMode = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
                // Portrait always uses aspect mode 1, and landscape takes the stored setting.
                int aspectRatio = isPortraitMode ? 1 : settings.enableAspectRatio;
                MediaPlayerConfig conf = new MediaPlayerConfig();
                mediaPlayer.setVisibility(View.INVISIBLE);
                conf.setConnectionUrl(mediaPlayer.getConfig().getConnectionUrl());
                conf.setConnectionNetworkProtocol(settings.connectionNetworkProtocol);
                conf.setConnectionDetectionTime(settings.connectionDetectionTime);
                conf.setConnectionBufferingTime(settings.connectionBufferingTime);
                conf.setDecodingType(settings.decodingType);
                conf.setRendererType(settings.rendererType);
                conf.setSynchroEnable(settings.synchroEnable);
                conf.setSynchroNeedDropVideoFrames(settings.synchroNeedDropVideoFrames);
                conf.setEnableColorVideo(settings.enableColorVideo);
                conf.setEnableAspectRatio(aspectRatio);
                conf.setEnableAudio(appData.liveAudioEnabled ? 1 : 0);
                // Data receive timeout in milliseconds, so 10 seconds without data.
                conf.setDataReceiveTimeout(10000);
                conf.setNumberOfCPUCores(0);
                conf.setExtraDataOnStart(0);
                conf.setExtraDataFilter(1);
                // If a recording was active, the new session starts recording to the same folder
                // at once.
                if (isRecording) {
                    int recordFlags = MediaPlayer.PlayerRecordFlags.forType(
                                    MediaPlayer.PlayerRecordFlags.PP_RECORD_AUTO_START);
                    conf.setRecordPath(getRecordPath2());
                    conf.setRecordFlags(recordFlags);
                } else {
                    conf.setRecordPath("");
                    conf.setRecordFlags(0);
                }
                conf.setRecordSplitTime(0);
                conf.setRecordSplitSize(0);
                String logTag = "[" + LiveviewFragment.class.getSimpleName() + "] ";
                logTag += "conf record=";
                logTag += isRecording;
                // Passing this fragment registers it as the callback, so status codes start
                // reaching Status().
                mediaPlayer.Open(conf, LiveviewFragment.this);
                conf.setMode(MediaPlayer.PlayerModes.PP_MODE_RECORD);
                // A new touch handler is attached for each opened player; resetPlayerState
                // detaches the previous one.
                streamOverlay = new VideoTouchHandler(playerContainer, mediaPlayer);
                streamOverlay.attachTouchListener();
                muteIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(),
                        appData.liveAudioEnabled ? R.drawable.liveview_sound : R.drawable.liveview_mute));
                isPlayerOpen = true;
            }
        }
    }

    private void loadSdStatus() {
        // Lookup order: by current device key, then by last device name, then by scanning entries
        // whose getKey matches. If nothing matches, sdStatus becomes "-1".
        if (appData.deviceEntityMap.containsKey(appData.currentDeviceKey)) {
            sdStatus = appData.deviceEntityMap.get(appData.currentDeviceKey).getNightviewMode();
        } else if (appData.deviceEntityMap.containsKey(appData.lastDeviceName)) {
            sdStatus = appData.deviceEntityMap.get(appData.lastDeviceName).getNightviewMode();
        } else {
            String this_sd_status = "-1";
            for (String key : appData.deviceEntityMap.keySet()) {
                if (appData.deviceEntityMap.get(key).getKey().equals(appData.currentDeviceKey)) {
                    this_sd_status = appData.deviceEntityMap.get(key).getNightviewMode() == null
                            ? "0" : appData.deviceEntityMap.get(key).getNightviewMode();
                }
            }
            sdStatus = this_sd_status;
        }
    }

    private boolean needsStatusRefresh() {
        // 3600000 ms is one hour: an entry stamped 3,600,000 ms or more ago, or a missing entry,
        // needs a refresh.
        return !appData.deviceCapabilityMap.containsKey(cameraId)
                || (Calendar.getInstance(Locale.getDefault()).getTimeInMillis()
                - appData.deviceCapabilityMap.get(cameraId).getTimestamp()) >= 3600000L;
    }

    private void sendHdrRequest() {
        // Only "AiCam_2" sends a request; other models do nothing.
        switch (cameraModel) {
            case "AiCam_2":
                cameraApi.requestValues(isLocalConnection, 110);
                break;
        }
    }

    private void switchChannelLabels(int mode){
        // The current channel goes in the centre label and the other two, in ascending order, on
        // the arrows. Values outside 1 to 3 leave the labels unchanged.
        switch(mode) {
            case 1:
                qualityNowText.setText(getString(R.string.liveview_quality_ch1));
                qualityLeftText.setText(getString(R.string.liveview_quality_ch2));
                qualityRightText.setText(getString(R.string.liveview_quality_ch3));
                break;
            case 2:
                qualityNowText.setText(getString(R.string.liveview_quality_ch2));
                qualityLeftText.setText(getString(R.string.liveview_quality_ch1));
                qualityRightText.setText(getString(R.string.liveview_quality_ch3));
                break;
            case 3:
                qualityNowText.setText(getString(R.string.liveview_quality_ch3));
                qualityLeftText.setText(getString(R.string.liveview_quality_ch1));
                qualityRightText.setText(getString(R.string.liveview_quality_ch2));
                break;
        }
    }

    private boolean loadMusicState(){
        // Returns true only when a state was found for this model, either in miniLitooJson or in
        // the capability cache. A JSON error still returns true and keeps the previous flag.
        switch (cameraModel){
            case "AiCam":
                if( miniLitooJson != null && miniLitooJson.has("musicEnable")){
                    try {
                        isMiniLitooEnabled = miniLitooJson.get("musicEnable").equals("1");
                    }catch(JSONException e){
                        Log.e("AiCam","[" + LiveviewFragment.class.getSimpleName() + "] "
                                + e.toString());
                    }
                    return true;
                }
                break;
            case "AiCam_2":
                if(appData.deviceCapabilityMap.containsKey(cameraId) && appData.deviceCapabilityMap.get(cameraId).getMusicState() != null) {
                    isWdrOn = appData.deviceCapabilityMap.get(cameraId).getMusicState().equals("on");
                    return true;
                }
                break;
        }
        return false;
    }

    private void checkCameraStatus() {
        // Only status "2" counts as online. An empty player URL means no stream is running, so a
        // local connection opens the player at once, while a tunnel connection is requested first.
        if (appData.deviceInfoMap.containsKey(cameraId)
                && appData.deviceInfoMap.get(cameraId).getStatus().equals("2")) {
            // Check valid stream url
            if (mediaPlayer.getConfig().getConnectionUrl().isEmpty()) {
                setProgressVisible(true);
                if (isLocalConnection) {
                    camStatusText.setText(getString(R.string.liveview_camstatus_getstreaming));
                    setStatusTextVisible(true);
                    openPlayer();
                    switch (cameraModel) {
                        case "AiCam":
                            requestViewerInfo();
                            break;
                        case "AiCam_2":
                            if (needsStatusRefresh()) {
                                if (cameraApi == null) initCameraApi();
                                sendHdrRequest();
                            }
                            startSettingCheck();
                            break;
                    }
                    // On a local connection the firmware check starts here, because the
                    // tunnel-ready path that usually starts it is not used.
                    if (appData.feUpgradeNotificationEnabled && isFwCheckAllowed) {
                        startFwCheck();
                    }
                } else {
                    camStatusText.setText(getString(R.string.liveview_camstatus_connecting));
                    setStatusTextVisible(true);
                    connectNightview();
                }
            } else {
                // When the preference says sound is on but the player is muted, a simulated tap on
                // the mute icon turns audio on and saves the preference again.
                if (appData.liveAudioEnabled) {
                    if (mediaPlayer.getConfig().getEnableAudio() == 0) {
                        muteIcon.performClick();
                        appData.liveAudioEnabled = true;
                        appData.saveLiveAudio();
                    }
                }
                setPreloadVisible(false);
            }
        } else {
            // Offline shows a blurred preview with a tappable label that retries the connection.
            setProgressVisible(false);
            setPreloadVisible(false);
            loadPreviewImage();

            setPreloadVisible(true);
            camStatusText.setText(getString(R.string.alertdialog_msg_status_offline));
            camStatusText.setClickable(true);
            setStatusTextVisible(true);
        }
    }

    private void sendTask(String taskname){
        // Each request runs on its own thread, and its reply is posted back to messageHandler.
        new Thread(new ServerRequestRunnable(messageHandler, taskname)).start();
    }

    private void startStatusCheck() {
        // Started for models other than "AiCam" when a local connection is set up; its result
        // arrives through messageHandler.
        new Thread(new StatusCheckRunnable(messageHandler)).start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // cameraModel must be set here, before onCreateView, which inflates the LED stub only for
        // "AiCam_2".
        super.onCreate(savedInstanceState);

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            isInternetAvailable = bundle.getBoolean(LIVEVIEW_ARG_INTERNET_STATUS, true);
        }
        if (MainActivity.drawerToggle != null) {
            MainActivity.drawerToggle.setDrawerIndicatorEnabled(true);
            MainActivity.drawerToggle.syncState();
        }
        setHasOptionsMenu(true);
        // Follows the sensor so the layout can switch between portrait and fullscreen landscape;
        // onDestroy locks the activity back to portrait.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        if (AiCamManager.getInstance().deviceInfoMap != null) {
            cameraModel = AiCamManager.getInstance().deviceInfoMap.containsKey(AiCamManager.getInstance().currentDeviceKey)
                    ? AiCamManager.getInstance().deviceInfoMap.get(AiCamManager.getInstance().currentDeviceKey).getModel() : "";
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The camera settings menu whose action_setting item onOptionsItemSelected handles.
        if (getActivity() != null)
            getActivity().getMenuInflater().inflate(R.menu.camsetting, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds every view once. Each control has a bar version and an overlay version, and the
        // update methods change both together.
        View rootView = inflater.inflate(R.layout.fragment_liveview, container, false);
        mediaPlayer = (MediaPlayer) rootView.findViewById(R.id.playerView);
        liveviewProgress = (ProgressBar) rootView.findViewById(R.id.progressBar_liveview);
        camStatusText = (TextView) rootView.findViewById(R.id.txt_camStatus);
        previewImage = (ImageView) rootView.findViewById(R.id.image_preloadpic);
        connInfoButton = (ImageView) rootView.findViewById(R.id.liveview_conninfo);
        muteIcon = (ImageView) rootView.findViewById(R.id.liveview_mute);
        qualityNowText = (TextView) rootView.findViewById(R.id.quality_swich_now);
        qualityLeftText = (TextView) rootView.findViewById(R.id.quality_swich_left);
        qualityRightText = (TextView) rootView.findViewById(R.id.quality_swich_right);
        recordingHintIcon = (ImageView) rootView.findViewById(R.id.img_recording_hint);
        recordLengthText = (TextView) rootView.findViewById(R.id.txt_record_length);
        speakingProgress = (ProgressBar) rootView.findViewById(R.id.progressBar_speaking);
        speakingLabel = (TextView) rootView.findViewById(R.id.speakinglabel);
        timelineButton = (ImageButton) rootView.findViewById(R.id.imageButton_timeline);
        snapshotButton = (ImageButton) rootView.findViewById(R.id.imageButton_snapshot);
        recordButton = (ImageButton) rootView.findViewById(R.id.imageButton_record);
        speakButton = (ImageButton) rootView.findViewById(R.id.imageButton_speak);
        optionalButton = (ImageButton) rootView.findViewById(R.id.imageButton_optional);
        liveviewLayout = (ConstraintLayout) rootView.findViewById(R.id.layout_liveview);
        topGuideline = (Guideline) rootView.findViewById(R.id.guideline_top);
        playerContainer = (FrameLayout) rootView.findViewById(R.id.player_container);
        iconBarLayout = (ConstraintLayout) rootView.findViewById(R.id.layout_overlay_iconBarLayout);
        timelineOverlayButton = (ImageButton) rootView.findViewById(R.id.imageButton_timeline_overlay);
        snapshotOverlayButton = (ImageButton) rootView.findViewById(R.id.imageButton_snapshot_overlay);
        recordOverlayButton = (ImageButton) rootView.findViewById(R.id.imageButton_record_overlay);
        speakOverlayButton = (ImageButton) rootView.findViewById(R.id.imageButton_speak_overlay);
        optionalOverlayButton = (ImageButton) rootView.findViewById(R.id.imageButton_optional_overlay);
        noInternetLayout = (View) rootView.findViewById(R.id.layout_no_internet);
        noInternetRefresh = (ImageView) rootView.findViewById(R.id.no_internet_refresh);
        noInternetText = (TextView) rootView.findViewById(R.id.txt_no_internet);
        checkInternetProgress = (ProgressBar) rootView.findViewById(R.id.progressBar_checkinternet);
        // Only "AiCam_2" inflates the LED control. For other models ledControlImage and the LED
        // arrays stay null, which is why resetPlayerState checks ledControlImage first.
        if (cameraModel.equals("AiCam_2")) {
            ViewStub ledStump = (ViewStub) rootView.findViewById(R.id.viewstub_ledcontrol);
            ledStump.inflate();
            ledControlImage = (ImageView) rootView.findViewById(R.id.img_ledcontrol);
            initLedResources();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The touch handler is detached before the player reference is dropped.
        if(streamOverlay != null) {
            streamOverlay.detachTouchListener();
            streamOverlay = null;
        }
        // Pending messages are dropped before views are cleared, so queued work cannot reach the
        // nulled fields.
        if(messageHandler != null)
            messageHandler.removeCallbacksAndMessages(null);
        // Restores the portrait lock, action bar and non-fullscreen window that landscape mode may
        // have changed.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        AppCompatActivity parentActivity = (AppCompatActivity) getActivity();
        parentActivity.getSupportActionBar().show();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        cancelAllTasks();
        clearReferences();
        // Registers the fragment with LeakCanary, which reports it if it is not collected after
        // destruction.
        RefWatcher refWatcher = MyApplication.componentOf(getActivity());
        if (refWatcher != null)
            refWatcher.watch(this);
    }

    private void clearIconClickListeners() {
        // Reached only for "AiCam_2", since setLedBarVisible is called only when ledControlImage
        // exists.
        if(this.getView() != null) {
            for (int id :
                    ledTextIds) {
                ((TextView) this.getView().findViewById(id)).setOnClickListener(null);
            }
        }
        ledControlImage.setOnClickListener(null);
        ledControlImage.setOnLongClickListener(null);
    }

    private void clearReferences(){
        // Dialogs are dismissed before their references are dropped so they do not outlive the
        // page. All view fields are then nulled.
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
        if (this.alertDialog != null) {
            this.alertDialog.dismiss();
            this.alertDialog = null;
        }
        this.mediaPlayer = null;
        this.liveviewProgress = null;
        this.camStatusText = null;
        this.previewImage = null;
        this.connInfoButton = null;
        this.muteIcon = null;
        this.qualityNowText = null;
        this.qualityLeftText = null;
        this.qualityRightText = null;
        this.recordingHintIcon = null;
        this.recordLengthText = null;
        this.speakingProgress = null;
        this.speakingLabel = null;
        this.timelineButton = null;
        this.snapshotButton = null;
        this.recordButton = null;
        this.speakButton = null;
        this.optionalButton = null;
        this.liveviewLayout = null;
        this.topGuideline = null;
        this.playerContainer = null;
        this.iconBarLayout = null;
        this.timelineOverlayButton = null;
        this.snapshotOverlayButton = null;
        this.recordOverlayButton = null;
        this.speakOverlayButton = null;
        this.optionalOverlayButton = null;
        this.noInternetLayout = null;
        this.noInternetRefresh = null;
        this.noInternetText = null;
        this.checkInternetProgress = null;
        this.ledControlImage = null;
    }


    private void showTimelineUnavailable() {
        // Closes any open dialog and shows the timeline-unavailable message with a plain OK.
        if (this.progressDialog != null) this.progressDialog.dismiss();
        if (alertDialog.isShowing()) alertDialog.dismiss();
        this.alertDialog = new AlertDialog.Builder(this.getActivity()).create();
        alertDialog.setMessage(getString(R.string.alertdialog_msg_timelineunavailable));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alertdialog_btn_ok), dismissListener);
        alertDialog.show();
    }

    private void showRecordUnavailable() {
        // Closes any open dialog and shows the record-unavailable message.
        if (this.progressDialog != null) this.progressDialog.dismiss();
        if (alertDialog.isShowing()) alertDialog.dismiss();
        this.alertDialog = new AlertDialog.Builder(this.getActivity()).create();
        alertDialog.setMessage(getString(R.string.alertdialog_msg_recordunavailable));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alertdialog_btn_ok), dismissListener);
        alertDialog.show();
    }

    private void setStatusTextVisible(boolean visible) {
        // Showing only sets colour and visibility and leaves clickability to the caller; hiding
        // also locks the label against taps.
        if(visible){
            this.camStatusText.setTextColor(ContextCompat.getColor(getActivity(), R.color.appbackgroud));
            this.camStatusText.setVisibility(View.VISIBLE);
        } else{
            this.camStatusText.setVisibility(View.INVISIBLE);
            this.camStatusText.setClickable(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Settings open a fragment chosen by model; "AiCam_2" also picks the online or offline
        // version by status "2". isLeavingPage keeps the tunnel up across the switch.
        Fragment playbackAlertFrag = null;
        FragmentManager fragmentManager;
        FragmentTransaction ft;
        switch (item.getItemId()) {
            case R.id.action_setting:
                isLeavingPage = true;
                fragmentManager = getFragmentManager();
                Fragment advSettingFragment = null;
                String tag = "";
                switch (cameraModel) {
                    case "AiCam":
                        ft = fragmentManager.beginTransaction();
                        advSettingFragment = AdvancedSettingFragment2.newInstance(1);
                        tag = "AdvSettingFragment";
                        ft.replace(R.id.container, advSettingFragment, tag);
                        ft.commit();
                        playbackAlertFrag = getFragmentManager().findFragmentByTag("PlaybackAlertFragment");
                        break;
                    case "AiCam_2":
                        if (isInternetAvailable) {
                            if(appData.deviceInfoMap.containsKey(cameraId)
                                    && appData.deviceInfoMap.get(cameraId).getStatus().equals("2")){
                                FragmentTransaction ft2 = fragmentManager.beginTransaction();
                                advSettingFragment = AdvancedSettingFragment.newSectionInstance(1);
                                tag = "NightviewAdvSettingFragment";
                                ft2.replace(R.id.container, advSettingFragment, tag);
                                ft2.commit();
                            }
                            else {
                                FragmentTransaction ft2 = fragmentManager.beginTransaction();
                                advSettingFragment = AdvancedSettingFragment3.newInstance(1);
                                tag = "NightviewAdvSettingOfflineFragment";
                                ft2.replace(R.id.container, advSettingFragment, tag);
                                ft2.commit();
                            }
                            playbackAlertFrag = getFragmentManager().findFragmentByTag("PlaybackAlertFragment");
                        } else {
                            return true;
                        }
                        break;
                }
                break;
            case android.R.id.home:
                // Home is consumed so the activity takes no action of its own.
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

        if (playbackAlertFrag != null) {
            ft = getFragmentManager().beginTransaction();
            ft.remove(playbackAlertFrag);
            ft.commit();
        }
        return true;
    }

    private void setProgressVisible(boolean visible) {
        // INVISIBLE keeps the spinner's space in the layout.
        liveviewProgress.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    // Shows the cover image and starts the connection flow.
    private void startConnection() {
        // Runs on every resume with internet. isPageActive and isLeavingPage are set for the new
        // visit, and firmware checks are allowed again unless an upgrade monitor is still running.
        loadCoverBitmap();
        setPreloadVisible(true);
        isPageActive = true;
        isLeavingPage = false;
        if (fwUpgradeTask == null || !fwUpgradeTask.isRunning()) {
            isFwCheckAllowed = true;
        }
        appData.refreshCurrentSsid();
        connectLiveview();
    }

    // Starts a background thread to repeatedly take snapshots for cover display.
    private void startSnapshotThread() {
        // Each call makes a new thread and points snapshotThread at it, so any older
        // CoverSnapshotTask sees a different thread and ends its loop.
        snapshotThread = new HandlerThread("TakeCamsnapshot");
        snapshotThread.start();
        snapshotHandler = new Handler(snapshotThread.getLooper());
        isPageActive = true;
        snapshotHandler.post(new CoverSnapshotTask(this));
    }

    private void setLedBarVisible(boolean visible) {
        // Showing the LED control also wires its click listeners; hiding it removes them.
        if (visible) {
            ledControlImage.setVisibility(View.VISIBLE);
            setupLedControl();
        } else {
            ledControlImage.setVisibility(View.INVISIBLE);
            clearIconClickListeners();
        }
    }

    private void setLedTextVisible(boolean visible) {
        // The labels and the black rounded background appear together, and the background is
        // removed when they hide.
        if(this.getView() == null) return;
        for (int id :
                ledTextIds) {
            this.getView().findViewById(id).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
        this.getView().findViewById(R.id.layout_ledControlbar).setBackground(visible ?
                ContextCompat.getDrawable(getActivity(), R.drawable.bg_roundcorner_right_black) : null);
    }

    private void updateLedFromSetting() {
        // Caption "on", "off" or "auto" maps to 0, 1 or 2. Any other caption, including the empty
        // default, keeps the previous saved index.
        String statusText = appData.deviceCapabilityMap.get(cameraId).getCaption() != null ?
                appData.deviceCapabilityMap.get(cameraId).getCaption() : "";
        switch (statusText) {
            case "on":
                ledStateSaved = 0;
                break;
            case "off":
                ledStateSaved = 1;
                break;
            case "auto":
                ledStateSaved = 2;
                break;
        }
        ledControlImage.setImageDrawable(ContextCompat.getDrawable(getActivity(),
                ledIcons[ledStateSaved]));
    }

    private void setupLedControl() {
        // Tapping a label picks that mode directly. Tapping the icon cycles from the saved mode,
        // for example auto (2) wraps to on (0). Tapping the icon while labels are shown only hides
        // them.
        View.OnClickListener ledClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean needSend = true;
                switch (v.getId()) {
                    case R.id.txt_led_on:
                        ledStateSelected = 0;
                        break;

                    case R.id.txt_led_off:
                        ledStateSelected = 1;
                        break;

                    case R.id.txt_led_auto:
                        ledStateSelected = 2;
                        break;

                    case R.id.img_ledcontrol:
                        if (isLedAutoVisible()) {
                            needSend = false;
                            setLedTextVisible(false);
                        } else {
                            ledStateSelected = ledStateSaved + 1;
                            if (ledStateSelected > 2) ledStateSelected = 0;
                        }
                        break;
                }
                ledControlImage.setImageDrawable(ContextCompat.getDrawable(getActivity(),
                        ledIcons[ledStateSelected]));
                setLedTextVisible(false);
                if (needSend) {
                    String schedule = appData.deviceCapabilityMap.get(cameraId).getAddress() != null
                            ? appData.deviceCapabilityMap.get(cameraId).getAddress() : "";
                    // When the camera's schedule is on and the reminder is enabled, the hint
                    // dialog asks before sending; otherwise the mode is sent at once.
                    if (schedule.equals("on") && appData.ledOffReminderEnabled) {
                        showLedScheduleHint();
                    } else {
                        sendLedControl();
                    }
                }
            }
        };

        ledHideHandler = new Handler();
        // A long press shows the labels for 5 seconds. Earlier hide tasks are removed first, so
        // the countdown restarts.
        View.OnLongClickListener ledLongClick = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                setLedTextVisible(true);
                ledHideHandler.removeCallbacksAndMessages(null);
                ledHideHandler.postDelayed(new HideLedBarTask(LiveviewFragment.this), 5000);
                return true;
            }
        };

        if(this.getView() != null) {
            for (int id :
                    ledTextIds) {
                this.getView().findViewById(id).setOnClickListener(ledClickListener);
            }
        }
        ledControlImage.setOnClickListener(ledClickListener);
        ledControlImage.setOnLongClickListener(ledLongClick);
    }

    private boolean isLedAutoVisible() {
        // The "auto" label's visibility stands for all three labels, since setLedTextVisible
        // changes them together.
        if(this.getView() == null) return false;
        return this.getView().findViewById(R.id.txt_led_auto).getVisibility() == View.VISIBLE;
    }

    public boolean openNightviewFragment(){
        // Replaces this page with a new instance that starts offline. isLeavingPage keeps onStop
        // from hanging up the tunnel, and the alert list is removed if attached.
        isLeavingPage = true;
        FragmentManager fragmentManager = getFragmentManager();
        if(fragmentManager != null) {
            FragmentTransaction ft2 = fragmentManager.beginTransaction();
            LiveviewFragment liveviewFragmentn = LiveviewFragment.newInstanceWithInternet(false);
            ft2.replace(R.id.container, liveviewFragmentn, "LiveviewNightviewFragment");
            ft2.commit();
            Fragment playbackAlertFrag = fragmentManager.findFragmentByTag("PlaybackAlertFragment");
            if (playbackAlertFrag != null) {
                ft2 =  fragmentManager.beginTransaction();
                ft2.remove(playbackAlertFrag);
                ft2.commit();
            }
        }
        return true;
    }

    private void showLedScheduleHint() {
        // A checked box turns the reminder off and saves that choice. Proceed sends the mode;
        // Cancel redraws the saved icon and drops the selection.
        if (this.progressDialog != null) this.progressDialog.dismiss();
        if (this.alertDialog.isShowing()) this.alertDialog.dismiss();
        View customLayout = LayoutInflater.from(this.getActivity()).inflate(
                R.layout.dialog_ledscheduleoff_hint, null);
        CheckBox remindCheckbox = (CheckBox) customLayout.findViewById(R.id.checkbox_notremind);
        remindCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                appData.ledOffReminderEnabled = !isChecked;
                appData.saveLedOffReminder();
            }
        });
        this.alertDialog = new AlertDialog.Builder(this.getActivity()).create();
        alertDialog.setView(customLayout);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alertdialog_btn_processd),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendLedControl();
                    }
                });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.alertdialog_btn_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ledControlImage.setImageDrawable(ContextCompat.getDrawable(getActivity(),
                                ledIcons[ledStateSaved]));
                        ledStateSelected = ledStateSaved;
                    }
                });
        alertDialog.show();
    }

    private void initLedResources() {
        // Both arrays are indexed by LED state 0 on, 1 off, 2 auto, and must stay in the same
        // order.
        this.ledTextIds = new int[]{ R.id.txt_led_on,
                R.id.txt_led_off,
                R.id.txt_led_auto };
        this.ledIcons = new int[]{ R.drawable.led_on,
                R.drawable.led_off,
                R.drawable.led_auto };
    }

    private void showPlayerSurface(){
        // A transparent surface format on the player's SurfaceView; the spinner hides because a
        // surface is now ready.
        mediaPlayer.setVisibility(View.VISIBLE);
        setProgressVisible(false);
        mediaPlayer.getSurfaceView().getHolder().setFormat(PixelFormat.TRANSPARENT);
    }

    private void resetPlayerState(){
        // Returns the page to its pre-stream state. The empty URL it stores is what
        // checkCameraStatus reads as "not playing", and recording stops through the record button.
        if(isRecording)
            recordButton.performClick();
        if(mediaPlayer != null)
            mediaPlayer.getConfig().setConnectionUrl("");
        if(streamOverlay != null)
            streamOverlay.detachTouchListener();
        setProgressVisible(false);
        setStatusTextVisible(true);
        setConnInfoVisible(false);
        setMuteButtonVisible(false);
        isQualityShown = false;
        setQualitySwitchVisible(false);
        setQualityArrowsVisible(false);
        setKeepScreenOn(false);
        updateIconButtons(true);
        updateOptionalButtons(true, false);
        setPreloadVisible(false);
        loadPreviewImage();
        setPreloadVisible(true);
        if(ledControlImage != null) {
            setLedBarVisible(false);
            setLedTextVisible(false);
        }
        // Set preview status text
        if (appData.deviceCapabilityMap.containsKey(cameraId) && appData.deviceCapabilityMap.get(cameraId).getCode() != null
                && appData.deviceCapabilityMap.get(cameraId).getCode().equals("off")) {
            camStatusText.setText(getString(R.string.alertdialog_msg_status_cameraoff));
            camStatusText.setClickable(false);
        } else {
            camStatusText.setText(getString(R.string.alertdialog_msg_statusnotavailable));
            camStatusText.setClickable(true);
        }
    }
    private void startSettingCheck(){
        // Each call starts a new thread running one NightviewCheckTask, which stops its thread
        // when done.
        settingThread = new HandlerThread("CheckAicamSetting");
        settingThread.start();
        settingHandler = new Handler(settingThread.getLooper());
        settingHandler.post(new NightviewCheckTask(this));
    }

    private void stopSettingThread(){
        // Pending runnables are removed before the thread's looper is quit.
        if(settingHandler != null)
            settingHandler.removeCallbacksAndMessages(null);
        if(settingThread != null){
            settingThread.quit();
            if(settingThread.getLooper() != null)
                settingThread.getLooper().quit();
        }
    }

    private void startFwCheck(){
        fwCheckThread = new HandlerThread("CheckFWver");
        fwCheckThread.start();
        fwCheckHandler = new Handler(fwCheckThread.getLooper());
        // Only the two known models run the firmware hint check; for other models the thread
        // starts idle.
        switch(cameraModel) {
            case "AiCam":
            case "AiCam_2":
                fwCheckHandler.post(new FwHintTask(this));
                break;
        }
    }

    private void stopFwThread() {
        // Removes pending hint tasks and quits the check thread.
        if (fwCheckHandler != null)
            fwCheckHandler.removeCallbacksAndMessages(null);
        if (fwCheckThread != null) {
            fwCheckThread.quit();
            if (fwCheckThread.getLooper() != null) fwCheckThread.getLooper().quit();
        }
    }
    private void stopRecordTimer() {
        // Removes the self-posting RecordLengthTask before quitting, so the timer stops at once.
        if (recordTimerHandler != null) {
            recordTimerHandler.removeCallbacksAndMessages(null);
        }
        if (recordTimerThread != null) {
            recordTimerThread.quit();
            if (recordTimerThread.getLooper() != null) recordTimerThread.getLooper().quit();
        }
    }

    private void stopPostThread(){
        // Ends a SettingCheckTask's thread; the task also calls this itself when it finishes.
        if (postHandler != null)
            postHandler.removeCallbacksAndMessages(null);
        if (postThread != null) {
            postThread.quit();
            if (postThread.getLooper() != null) postThread.getLooper().quit();
        }
    }

    private void stopSnapshotThread() {
        // Quits the snapshot thread; clearing the field below ends a loop that is already waiting.
        if (snapshotHandler != null)
            snapshotHandler.removeCallbacksAndMessages(null);
        if (snapshotThread != null) {
            snapshotThread.quit();
            if (snapshotThread.getLooper() != null) snapshotThread.getLooper().quit();
        }
        // Clearing the reference ends a CoverSnapshotTask once its 15 s pause is over.
        snapshotThread = null;
    }
    private void startPostTask(String taskname){
        // Each setting POST gets its own thread running one SettingCheckTask.
        postThread = new HandlerThread("CheckAicamPOST");
        postThread.start();
        postHandler = new Handler(postThread.getLooper());
        postHandler.post(new SettingCheckTask(this, taskname));
    }

    @Override
    public void onPause() {
        super.onPause();
        // The preference keeps the current audio state, and playing audio is muted with a
        // simulated tap. The preference is then set back to true and saved, so checkCameraStatus
        // turns the sound on again on return.
        appData.liveAudioEnabled = mediaPlayer.getConfig().getEnableAudio() == 1;
        if(mediaPlayer.getConfig().getEnableAudio() == 1){
            muteIcon.performClick();
            appData.liveAudioEnabled = true;
            appData.saveLiveAudio();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape goes fullscreen: the container reaches the parent bottom with no ratio, the
        // top guideline moves to 0, the player uses aspect mode 1 at 100 percent zoom, and taps
        // toggle the icon bar. Portrait restores the 16:9 box with an 8 dp top margin.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                ConstraintSet set_landscape = new ConstraintSet();
                set_landscape.clone(liveviewLayout);
                set_landscape.connect(playerContainer.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0);
                set_landscape.setDimensionRatio(playerContainer.getId(), "");
                set_landscape.setGuidelineBegin(topGuideline.getId(), 0);
                set_landscape.applyTo(liveviewLayout);
                if(streamOverlay != null) {
                    streamOverlay.refreshMinZoom();
                }
                if (mediaPlayer.getConfig().getAspectRatioMode() != 1) {
                    mediaPlayer.getConfig().setAspectRatioMode(1);
                    mediaPlayer.getConfig().setAspectRatioZoomModePercent(100);
                    mediaPlayer.UpdateView();
                }
                playerContainer.setOnClickListener(iconBarToggleListener);
                // The simulated tap opens the icon bar, which then hides itself after 5 seconds.
                playerContainer.performClick();
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                ((AppCompatActivity) getActivity()).getSupportActionBar().show();
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                ConstraintSet set_portrait = new ConstraintSet();
                set_portrait.clone(liveviewLayout);
                set_portrait.connect(playerContainer.getId(), ConstraintSet.BOTTOM, ConstraintSet.UNSET, ConstraintSet.BOTTOM, 0);
                set_portrait.setDimensionRatio(playerContainer.getId(), "16:9");
                set_portrait.setGuidelineBegin(topGuideline.getId(), (int) AiCamManager.dpToPx(8.0F, appData.appContext));
                set_portrait.applyTo(liveviewLayout);
                iconBarLayout.setVisibility(View.INVISIBLE);
                if(streamOverlay != null) {
                    streamOverlay.refreshMinZoom();
                }
                playerContainer.setOnClickListener(null);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // With internet the connection starts; without it the no-internet panel offers the refresh
        // probe.
        if(isInternetAvailable) {
            startConnection();
        }
        else{
            setNoInternetVisible(true);
        }
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

    }

    @Override
    public void onStop() {
        super.onStop();
        // The player is released first. The talk session is stopped through the button, which
        // passes the permission check and then toggleSpeaking.
        releasePlayer();
        if (isSpeaking) speakButton.performClick();
        // The tunnel is hung up only for remote connections when not navigating within the app, so
        // the settings and reload paths keep it.
        if (!isLocalConnection && !isLeavingPage) {
            cancelPendingTasks();
            String msg = "[" + LiveviewFragment.class.getSimpleName() + "] Tunnel Hangup";
        }
        // Marks the page inactive so a later tunnel-ready message hangs up, and ends the cover
        // snapshot loop.
        isPageActive = false;
        stopSnapshotThread();
    }
}
