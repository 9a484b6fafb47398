package com.teltario.aicam.aicam_android;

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
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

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
import java.util.Locale;
import java.util.TimeZone;

import com.teltario.aicam.R;
import com.teltario.aicam.aicam_android.support.ScreenHelper;
import com.teltario.aicam.aicam_android.support.TunnelManager;
import com.teltario.aicam.aicam_android.support.VideoTouchHandler;
import com.teltario.aicam.aicam_android.task.DeviceDiscoverTask;
import com.teltario.aicam.aicam_android.task.ProfileLoader;
import com.teltario.aicam.aicam_android.worker.FileSaveTask;
import com.teltario.aicam.aicam_android.network.ServerRequestRunnable;
import app.util.Md5Util;
import jp.wasabeef.blurry.Blurry;
import veg.mediaplayer.sdk.MediaPlayer;
import veg.mediaplayer.sdk.MediaPlayerConfig;

/**
 * The player calls Status and OnReceiveData on this fragment because openPlayer passes it to Open
 * as the callback; Status only forwards codes to uiHandler and does no UI work itself.
 */
public class LiveViewFragment extends Fragment implements MediaPlayer.MediaPlayerCallback {
    //AiCamManager
    private AiCamManager camera = null;

    //View
    private ConstraintLayout overlayLayout;
    private ImageView previewImage;
    private ProgressBar liveviewProgress;
    private TextView camStatusText;
    private TextView qualityNowText;
    private TextView qualityLeftText;
    private TextView qualityRightText;
    private TextView recordLengthText;
    private ImageView muteButton;
    private ImageView recordingHint;
    private ImageButton timelineButton;
    private ImageButton snapshotButton;
    private ImageButton recordButton;
    private ImageButton speakButton;
    private ImageButton optionalButton;
    private ImageButton timelineOverlayButton;
    private ImageButton snapshotOverlayButton;
    private ImageButton recordOverlayButton;
    private ImageButton speakOverlayButton;
    private ImageButton optionalOverlayButton;
    private MediaPlayer playerView = null;
    private Guideline topGuideline;
    private FrameLayout playerContainer;
    private View noInternetLayout;
    private ImageView noInternetRefresh;
    private TextView noInternetText;
    private ProgressBar checkInternetProgress;

    //plugin
    private boolean internetAvailable = true;
    /**
     * Set by switchToShareFragment so this instance's onStop leaves the tunnel up for the
     * replacement fragment; refreshCoverAndPlay clears it again.
     */
    private boolean openingShare;
    /**
     * Set by buildRtspUrl: true when a profile for the current device has the preferred SSID, so
     * the camera host is dialled directly; false means connectShareCam and the tunnel URL are
     * used, and onStop then hangs up the tunnel.
     */
    private boolean isRemoteStream;
    /**
     * True from a successful Open in openPlayer until a close, failure or releasePlayer clears it;
     * openPlayer uses it to decide between closing only and reopening.
     */
    private boolean playerOpen = false;

    //playback
    private String channelSuffix = "";
    private String modelName;

    //recording
    private boolean isRecording = false;
    /**
     * Seconds of the current recording, raised by RecordTimerTask on its own thread and reset to 0
     * when recording stops or the player is released.
     */
    private int recordSeconds = 0;

    //SurfaceCaptureTime
    private boolean firstFrameShown = false;
    /**
     * CoverSaveTask checks it before each capture; startSnapshotThread sets it to true after
     * calling stopSnapshotThread, which clears it.
     */
    private boolean snapshotRunning = true;   //true to capture next picture, false to stop task

    //HandlerThread
    private Handler uiHandler;
    /**
     * Runs HideOverlayTask on the main thread; pending hides are dropped each time the overlay is
     * shown so every show gets a full 3 seconds.
     */
    private Handler overlayHandler;
    private Handler snapshotHandler;
    /**
     * CoverSaveTask compares its running thread with this field, so a task whose thread has been
     * replaced ends its loop.
     */
    private HandlerThread snapshotThread;
    private HandlerThread recordTimerThread;
    private Handler recordTimerHandler;

    //case: lifecycle
    private PlayerState playerState = PlayerState.ReadyForUse;

    /**
     * Busy marks a connect, surface setup or close in progress; the stop codes in
     * handlePlayerNotify only close the player when the state is not Busy.
     */
    private enum PlayerState {
        Busy,
        ReadyForUse
    }

    //Dialog
    protected AlertDialog checkDialog;

    //rtsp
    public static int qualityChannel = 1;
    /**
     * Filled by buildRtspUrl for a direct stream or by handleCommand case 10013 for a tunnel;
     * openPlayer copies it into the player config.
     */
    private String rtspUrl;
    private String rtspUser;
    private String rtspPassword;

    //gesture
    private VideoTouchHandler overlayController;

    //listener
    private View.OnClickListener overlayClickListener;
    private View.OnClickListener qualityRightClickListener;
    private View.OnClickListener muteClickListener;
    private DialogInterface.OnClickListener dialogOkListener;

    private enum ConnectType {
        Normal,
        PlayerConnectType,
        Reconnecting
    }

    /**
     * Reset to Normal each time the player reports CP_CONNECT_STARTING.
     */
    private ConnectType connectType = ConnectType.Normal;

    public LiveViewFragment() {
        // Required empty public constructor
    }

    /**
     * Status "2" in deviceInfoMap counts as online. An online camera whose player already has a
     * connection URL is already streaming, so only its audio is synced. Otherwise it starts a
     * direct or tunnelled connection. An offline camera gets a blurred cover and a clickable
     * status text for retry.
     */
    private void refreshCameraStatus() {
        if (camera.deviceInfoMap.containsKey(camera.currentDeviceKey) && camera.deviceInfoMap.get(camera.currentDeviceKey).getStatus().equals("2")) { //ifcamstatus == online/streaming

            if (!playerView.getConfig().getConnectionUrl().isEmpty()) {    //if already streaming
                //live audio
                if (camera.liveAudioEnabled && playerView.getConfig().getEnableAudio() == 0) {
                    // The click runs muteClickListener, which turns audio from 0 to 1 and saves
                    // the preference; the two lines below write and save the same value again.
                    muteButton.performClick();
                    camera.liveAudioEnabled = true;
                    camera.saveLiveAudio();
                }
                setPreviewVisible(false);
            } else {
                // Progress stays visible until showSurface or resetPlayerUi hides it.
                setProgressVisible(true);
                if (isRemoteStream) {
                    camStatusText.setText(getString(R.string.liveview_camstatus_getstreaming));
                    setStatusTextVisible(true);
                    openPlayer();
                } else {
                    camStatusText.setText(getString(R.string.liveview_camstatus_connecting));
                    setStatusTextVisible(true);
                    connectShareCam();
                }
            }
        } else {
            setProgressVisible(false);
            setPreviewVisible(false);
            // The cover is hidden, blurred in place by clearPreview, then shown again, so the
            // offline screen shows a blurred last frame.
            clearPreview();
            setPreviewVisible(true);
            camStatusText.setText(getString(R.string.alertdialog_msg_status_offline));
            camStatusText.setClickable(true);
            setStatusTextVisible(true);
        }
    }

    private void toggleRecording() {
        // The assignment inside the condition flips isRecording first, so this branch starts
        // recording and the else branch stops it.
        if ((isRecording = !isRecording)) {
            if (playerView != null) {
                // Flags are combined with bitwise OR: auto-start plus split-by-time. The split
                // time and split size passed to RecordSetup are both 0.
                int value = MediaPlayer.PlayerRecordFlags.forType(MediaPlayer.PlayerRecordFlags.PP_RECORD_AUTO_START);
                value |= MediaPlayer.PlayerRecordFlags.forType(MediaPlayer.PlayerRecordFlags.PP_RECORD_SPLIT_BY_TIME);
                playerView.RecordSetup(getRecordPath(), value, 0, 0, camera.currentDeviceKey);
                playerView.RecordStart();
                // Only the icons change here; the recording hint and the timer start when the
                // player reports CP_RECORD_STARTED.
                recordButton.setImageResource(R.drawable.record_pause);
                recordOverlayButton.setImageResource(R.drawable.record_pause);
            } else {
                Toast notSupportMsg = Toast.makeText(getActivity(), "cannot record now!", Toast.LENGTH_LONG);
                notSupportMsg.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, 0);
                notSupportMsg.show();
            }
        } else  //stop record
        {
            if (playerView != null) {
                playerView.RecordStop();
                recordButton.setImageResource(R.drawable.record);
                recordOverlayButton.setImageResource(R.drawable.record);
                setRecordingHintVisible(false);
                stopRecordTimer();
                recordSeconds = 0;
                recordLengthText.setText(getString(R.string.liveview_status_recording_defaultvalue));
                // FileSaveTask gets the record directory, the device key and the video/mp4 type
                // and runs on its own thread, so the click returns at once.
                Thread thread = new Thread(new FileSaveTask(getRecordPath(), camera.currentDeviceKey, "video/mp4"));
                thread.start();
            }
        }
    }

    private void takeSnapshot() {
        String savePath = null;
        String fileName;

        if (isSdCardMounted()) {
            // External Pictures/AicamSnapshots is used when external storage is mounted; otherwise
            // the app's internal files directory holds the same subfolder.
            savePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + "AicamSnapshots";
            Log.d("AiCam_Debug", "[" + LiveViewFragment.class.getSimpleName() + "]  External str_Path for snapshot: " + savePath);
        } else {
            savePath = getActivity().getFilesDir() + File.separator + "AicamSnapshots";
            Log.d("AiCam_Debug", "[" + LiveViewFragment.class.getSimpleName() + "]  Internal str_Path for snapshot: " + savePath);
        }

        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        // getTimeInMillis is epoch milliseconds, so the GMT+8 zone does not change the number; a
        // value of 1700000000000 gives 1700000000000_snapshot.png.
        fileName = String.valueOf(calendar.getTimeInMillis()) + "_snapshot.png";

        saveVideoShot(savePath, fileName);

        File shotFile = new File(savePath, fileName);
        // saveVideoShot logs its errors instead of throwing, so success is judged by a non-empty
        // file on disk. A missing frame or a failed write both end up here.
        if (!shotFile.exists() || shotFile.length() == 0) {
            Toast failMsg = Toast.makeText(getActivity(), "cannot take snapshot now!", Toast.LENGTH_LONG);
            failMsg.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, 0);
            failMsg.show();
            return;
        }

        // FileSaveTask gets the folder, the file name and the image/png type and runs on its own
        // thread.
        Thread thread = new Thread(new FileSaveTask(savePath, fileName, "image/png"));
        thread.start();

        Toast notSupportMsg = Toast.makeText(getActivity(), "Get Snapshot!", Toast.LENGTH_LONG);
        notSupportMsg.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, 0);
        notSupportMsg.show();
    }

    /**
     * Creates the folder if needed, takes the player's current frame with -1, -1 as width and
     * height, and writes it through bufferToBitmap and saveBitmapToFile. Exceptions are caught and
     * logged at two levels, so callers see no error and must check the file. Both takeSnapshot and
     * CoverSaveTask, on the snapshot thread, call it.
     */
    private void saveVideoShot(String savePath, String fileName) {
        File dirPath = new File(savePath);
        try {
            if (!dirPath.exists()) {
                // The mkdirs result is not checked; if the folder cannot be made, the later file
                // write fails inside the catch blocks and is only logged.
                boolean mkdirs = dirPath.mkdirs();
            }

            try {
                if (playerView != null) {
                    MediaPlayer.VideoShot videoShot = playerView.getVideoShot(-1, -1);

                    // With no frame, nothing is written and an existing file keeps its old
                    // content.
                    if (videoShot == null) //may be null
                        return;
                    Bitmap newBitmap = bufferToBitmap(videoShot.getData(), videoShot.getWidth(), videoShot.getHeight());

                    saveBitmapToFile(savePath, fileName, newBitmap);
                }
            } catch (Exception e) {
                Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] " + e.toString());
            }

        } catch (Exception e3) {
            Log.e("AiCam_Debug", "[" + LiveViewFragment.class.getSimpleName() + "] " + e3.getMessage());
        }
    }

    private void sendPlayerStatus(String status) {
        // Runs the server request on a fresh thread with uiHandler as the reply target; the status
        // string is passed as the request's name.
        Thread thread = new Thread(new ServerRequestRunnable(uiHandler, status));
        thread.start();
    }

    /**
     * onCreate reads the flag with a default of true, so a fragment made without arguments behaves
     * as online.
     */
    public static LiveViewFragment newInstance(boolean connectionAvailable) {
        LiveViewFragment fragment = new LiveViewFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("internet_status", connectionAvailable);
        // Arguments must be set before the fragment is attached. onCreate reads "internet_status" from
        // them.
        fragment.setArguments(bundle);
        return fragment;
    }


    /**
     * Closes the player only when openPlayer left it open, then resets the UI and marks the player
     * ready. Recording state is cleared separately, so the record icon and timer reset even when
     * the player was not open. Used by onStop and switchQuality.
     */
    private void releasePlayer() {
        final String TAG = "[" + LiveViewFragment.class.getSimpleName() + "] " + "releasePlayer";

        if (playerOpen) {
            playerView.Close();
            resetPlayerUi();
            playerState = PlayerState.ReadyForUse;

            playerOpen = false;
        }

        // RecordStop and FileSaveTask are not called on this path; only the flag, the timer and
        // the icons are reset.
        if (isRecording) {
            isRecording = false;
            stopRecordTimer();
            recordSeconds = 0;
            recordButton.setImageResource(R.drawable.record);
            recordOverlayButton.setImageResource(R.drawable.record);
        }
    }

    /**
     * Runs last in onDestroy, after uiHandler's queue has been emptied, so the fragment keeps no
     * references to destroyed views.
     */
    private void clearViews() {
        playerView = null;
        liveviewProgress = null;
        camStatusText = null;
        previewImage = null;
        muteButton = null;
        qualityNowText = null;
        qualityLeftText = null;
        qualityRightText = null;
        recordingHint = null;
        recordLengthText = null;
        timelineButton = null;
        snapshotButton = null;
        recordButton = null;
        speakButton = null;
        optionalButton = null;
        topGuideline = null;
        playerContainer = null;
        overlayLayout = null;
        timelineOverlayButton = null;
        snapshotOverlayButton = null;
        recordOverlayButton = null;
        speakOverlayButton = null;
        optionalOverlayButton = null;
        noInternetLayout = null;
        noInternetRefresh = null;
        noInternetText = null;
        checkInternetProgress = null;
    }

    /**
     * Puts the PlaybackAlertFragment, keyed by channelSuffix, into eventlist_container under a tag
     * that switchToShareFragment and the timeline listener look up to remove it.
     * commitAllowingStateLoss avoids the exception a normal commit raises after state is saved,
     * and any other failure is logged.
     */
    private void showPlaybackAlert() {
        try {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            PlaybackAlertFragment fragment = PlaybackAlertFragment.newInstanceByShareCode(channelSuffix);
            transaction.replace(R.id.eventlist_container, fragment, "PlaybackAlertFragment");
            transaction.commitAllowingStateLoss();


        } catch (Exception alertE) {
            Log.e("AiCam_Debug", "[" + LiveViewFragment.class.getSimpleName() + "] " + alertE.toString());
        }
    }

    public static boolean saveJpeg(File file2save, Bitmap bmp) {
        // A null file or bitmap returns false without opening a stream.
        if((file2save == null) || (bmp == null)) {
            return false;
        }

        boolean result = false;

        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        try {
            fos = new FileOutputStream(file2save);
            bos = new BufferedOutputStream(fos);
            // The result is compress's own return value at JPEG quality 100; a
            // FileNotFoundException leaves it false.
            result = bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
        } finally {
            // The buffered stream is closed first, so its remaining bytes reach the file.
            if(bos != null) {
                try {bos.close();} catch(Exception e) {Log.e("AiCam_Debug", e.toString());}
            }
            if(fos != null) {
                try {fos.close();} catch(Exception e) {Log.e("AiCam_Debug", e.toString());}
            }
        }

        return result;
    }

    /**
     * Blurry captures the current image and draws the blurred copy back into the same view; with
     * no drawable there is nothing to blur and the view is left as is.
     */
    private void clearPreview() {

        if (previewImage.getDrawable() != null) {
            Blurry.with(getActivity())
                    .capture(previewImage)
                    .into(previewImage);
        }
    }

    /**
     * The parameter works in reverse: true makes snapshot and record unclickable with gray icons,
     * false enables them. resetPlayerUi and onActivityCreated pass true, and VRP_FIRSTFRAME passes
     * false.
     */
    private void setControlsEnabled(boolean isStreaming) {
        snapshotButton.setClickable(!isStreaming);
        snapshotOverlayButton.setClickable(!isStreaming);
        recordButton.setClickable(!isStreaming);
        recordOverlayButton.setClickable(!isStreaming);

        if (isStreaming) {
            snapshotButton.setImageResource(R.drawable.snapshot_gray);
            snapshotOverlayButton.setImageResource(R.drawable.snapshot_gray);
            recordButton.setImageResource(R.drawable.record_gray);
            recordOverlayButton.setImageResource(R.drawable.record_gray);
        } else {
            snapshotButton.setImageResource(R.drawable.snapshot);
            snapshotOverlayButton.setImageResource(R.drawable.snapshot);
            recordButton.setImageResource(R.drawable.record);
            recordOverlayButton.setImageResource(R.drawable.record);
        }
    }

    private void setMuteButtonVisible(boolean visible) {
        if (visible) {
            muteButton.setVisibility(View.VISIBLE);
            // The listener is removed while hidden, so an invisible button cannot toggle audio.
            muteButton.setOnClickListener(muteClickListener);
        } else {
            muteButton.setVisibility(View.INVISIBLE);
            muteButton.setOnClickListener(null);
        }
    }

    /**
     * Shows the stored cover, clears openingShare so a later onStop hangs up the tunnel again,
     * refreshes the SSID, then starts the connect chain. Called from onResume and after a
     * successful internet check.
     */
    private void refreshCoverAndPlay() {
        loadCoverImage();
        setPreviewVisible(true);
        openingShare = false;
        camera.refreshCurrentSsid();
        connectCamera();
    }

    private void setNoInternetVisible(boolean visible) {
        noInternetLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        noInternetRefresh.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        noInternetText.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    private void loadCoverImage() {
        if (ContextCompat.checkSelfPermission(camera.appContext, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            boolean exist;
            // The cover path is snapshotDir/AicamCovers/<device key>.png, the same file
            // CoverSaveTask rewrites; for key "cam1" the name is cam1.png.
            String coverPath = AiCamManager.snapshotDir.getPath() + File.separator + "AicamCovers" + File.separator + camera.currentDeviceKey + ".png";

            File coverFile = new File(coverPath);
            exist = coverFile.exists();
            if (exist) {
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(coverFile); //read file
                    // decodeStream returns null for data it cannot decode, which leaves the
                    // preview empty instead of raising.
                    Bitmap bitmap = BitmapFactory.decodeStream(fis);
                    previewImage.setImageBitmap(bitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (fis != null)
                            fis.close(); //close file
                    } catch (Exception e) {
                        Log.e("AiCam_Debug", "[" + LiveViewFragment.class.getSimpleName() + "] " + "loadBitmap: " + e.toString());
                    }
                }
                // Returning here skips the hide below; without read permission or with no cover
                // file, the preview is removed from layout.
                return;
            }
        }
        //load cover failed
        previewImage.setVisibility(View.GONE);
    }

    private void setPreviewVisible(boolean visible) {
        previewImage.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setProgressVisible(boolean visible) {
        liveviewProgress.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    private void setQualityNowVisible(boolean visible) {
        qualityNowText.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        // The current-quality label is clickable only while visible; its click toggles the two
        // other choices.
        qualityNowText.setOnClickListener(visible ? qualityRightClickListener : null);
    }

    private void setQualityOtherVisible(boolean visible) {
        qualityLeftText.setVisibility(visible ? View.VISIBLE : View.GONE);
        qualityRightText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setQualityText(int quality) {
        // The current channel goes into the middle label and the other two go left and right in
        // ascending order; for 2 this gives ch2, then ch1 left and ch3 right. Other values leave
        // all three labels unchanged.
        switch (quality) {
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
            default:
                break;
        }
    }

    private void setRecordingHintVisible(boolean visible) {
        recordingHint.setVisibility(visible ? View.VISIBLE : View.GONE);
        recordLengthText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setKeepScreenOn(boolean enabled) {
        if (enabled) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void setStatusTextVisible(boolean visible) {
        if (visible) {
            // Showing sets the text color but not clickability; callers that want a retry tap call
            // setClickable(true) themselves, while hiding always clears it.
            camStatusText.setTextColor(ContextCompat.getColor(getActivity(), R.color.appbackgroud));
            camStatusText.setVisibility(View.VISIBLE);
        } else {
            camStatusText.setVisibility(View.INVISIBLE);
            camStatusText.setClickable(false);
        }
    }

    /**
     * Builds the landscape tap listener that toggles the overlay icon bar. The current-quality
     * label swaps visibility with the bar once the first frame has arrived. onConfigurationChanged
     * attaches the listener to playerContainer only in landscape.
     */
    private void initOverlayListeners() {
        // Hide Overlay IconBar after 3s.
        overlayHandler = new Handler();

        // Click to show overlay IconBar. Auto hide after 3s.
        overlayClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding the bar brings back the quality label, and showing it hides the label, so
                // the two never cover each other after the first frame.
                if (overlayLayout.getVisibility() == View.VISIBLE) {
                    overlayLayout.setVisibility(View.INVISIBLE);
                    if (firstFrameShown)
                        setQualityNowVisible(true);
                } else {
                    overlayLayout.setVisibility(View.VISIBLE);
                    if (firstFrameShown)
                        setQualityNowVisible(false);
                    // Earlier pending hides are dropped before a new 3000 ms hide is posted;
                    // without this an old timer could hide a freshly shown bar early.
                    overlayHandler.removeCallbacksAndMessages(null);
                    overlayHandler.postDelayed(new HideOverlayTask(LiveViewFragment.this), 3000);
                }
            }
        };
    }

    private void resetPlayerUi() {
        if (playerView != null)
            playerView.getConfig().setConnectionUrl(""); // clear the connection URL

        // The touch handler is detached so gestures stop acting on a closed player; openPlayer
        // builds a new one.
        if (overlayController != null)
            overlayController.detachTouchListener();
        setProgressVisible(false);
        // The status text becomes the not-available message and is left clickable, so a tap runs
        // camStatusText's retry listener.
        camStatusText.setText(getString(R.string.alertdialog_msg_statusnotavailable));
        camStatusText.setClickable(true);
        setStatusTextVisible(true);
        setMuteButtonVisible(false);
        firstFrameShown = false;
        setQualityNowVisible(false);
        setQualityOtherVisible(false);
        setKeepScreenOn(false);
        // Snapshot and record are disabled again until the next first frame; the screen-on flag is
        // cleared and the cover is blurred.
        setControlsEnabled(true);

        setPreviewVisible(false);
        clearPreview();
        setPreviewVisible(true);
    }

    private void showTimelineUnavailableDialog() {
        // Any open check dialog is dismissed first, so only one checkDialog is shown at a time.
        if (checkDialog != null && checkDialog.isShowing()) {
            checkDialog.dismiss();
        }
        checkDialog = new AlertDialog.Builder(getActivity())
                .create();
        checkDialog.setMessage(getString(R.string.alertdialog_msg_timelineunavailable));
        checkDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alertdialog_btn_ok), dialogOkListener);
        checkDialog.show();
    }

    private void showSurface() {
        playerView.setVisibility(View.VISIBLE);
        setProgressVisible(false);
        // Runs on VRP_NEED_SURFACE: openPlayer hid the player until now, so this makes it visible,
        // hides the progress bar and sets a transparent surface format.
        playerView.getSurfaceView().getHolder().setFormat(PixelFormat.TRANSPARENT);
    }

    private void startSnapshotThread() {
        // Stopping first ensures a single cover thread; stopSnapshotThread clears snapshotRunning,
        // so it must be set back to true after this call.
        stopSnapshotThread();
        snapshotThread = new HandlerThread("TakeCamsnapshot");
        snapshotThread.start();
        snapshotHandler = new Handler(snapshotThread.getLooper());
        snapshotRunning = true;

        // Only one task is posted; CoverSaveTask loops inside run, capturing every 15 seconds,
        // instead of reposting itself.
        snapshotHandler.post(
                new CoverSaveTask(LiveViewFragment.this)
        );
    }

    private void startRecordTimer() {
        // A new timer thread is made for each recording; the first tick is posted 1000 ms later
        // and RecordTimerTask then reposts itself.
        recordTimerThread = new HandlerThread("recordLength");
        recordTimerThread.start();
        recordTimerHandler = new Handler(recordTimerThread.getLooper());
        recordTimerHandler.postDelayed(new LiveViewFragment.RecordTimerTask(LiveViewFragment.this), 1000);
    }

    private void hangupTunnel() {
        TunnelManager.getInstance().scheduleHangup();
    }

    private void connectShareCam() {
        TunnelManager tunnelManager = TunnelManager.getInstance();
        // The tunnel is keyed by lastDeviceId. A new one is set up with uiHandler as its reply
        // target and a call is scheduled.
        if (!tunnelManager.hasTunnel(camera.lastDeviceId)) {
            tunnelManager.setup(uiHandler, "LiveviewSharecam", camera.lastDeviceId);
            tunnelManager.scheduleMakeCall();
        } else {
            Message message = Message.obtain();
            message.what = 1001;
            message.arg1 = 10013;
            uiHandler.sendMessage(message);
        }
    }

    private void switchQuality(int qualityNumber) {
        setQualityText(qualityNumber);
        setQualityOtherVisible(false);
        // The static channel is set before releasePlayer and connectCamera, so the URL rebuilt in
        // buildRtspUrl or case 10013 uses the new channel; from channel 1, the left label switches
        // to 2.
        qualityChannel = qualityNumber;

        //releasePlayer
        releasePlayer();
        connectCamera();   //restart
    }

    private void stopSnapshotThread() {
        // Pending tasks are removed first. A CoverSaveTask that is already running is not stopped
        // here; it stops when it sees snapshotRunning is false or that a different thread now owns
        // the capture.
        if (snapshotHandler != null) {
            snapshotHandler.removeCallbacksAndMessages(null);
        }
        if (snapshotThread != null) {
            snapshotThread.quit();
            if (snapshotThread.getLooper() != null)
                snapshotThread.getLooper().quit();
        }
        // Cleared even when no thread exists, so a running loop ends at its next check.
        snapshotRunning = false;
    }

    private void stopRecordTimer() {
        // Pending ticks are removed and the looper quits. A tick that is sleeping still tries to
        // repost, and a Handler on a quit looper refuses the post, which ends the cycle.
        if (recordTimerHandler != null) {
            recordTimerHandler.removeCallbacksAndMessages(null);
        }
        if (recordTimerThread != null) {
            recordTimerThread.quit();
            if (recordTimerThread.getLooper() != null)
                recordTimerThread.getLooper().quit();
        }
    }
    private boolean isNightviewMode() {
        String nightviewMode ="-1";
        String cap = null;

        // Defaults of "-1" and null stand for unknown entity or capability data and give false.
        if (camera.deviceEntityMap.containsKey(camera.currentDeviceKey)) {
            nightviewMode = camera.deviceEntityMap.get(camera.currentDeviceKey).getNightviewMode();
        }
        if (camera.deviceCapabilityMap.containsKey(camera.currentDeviceKey)) {
            cap = camera.deviceCapabilityMap.get(camera.currentDeviceKey).getMode();
        }
        // True only when the entity's night view mode is "1" and a capability mode is known and is
        // not "Normal". The timeline listener uses this for "AiCam_2".
        if(cap != null && nightviewMode.equals("1") && !cap.equals("Normal")) {
            return true;
        } else {
            return false;
        }
    }
    private void buildRtspUrl() {
        // A direct stream is chosen only when this device's stored profile SSID equals preferSsid;
        // otherwise rtspUrl keeps its old value until case 10013 overwrites it.
        if (camera.profileMap.containsKey(camera.currentDeviceKey) && camera.profileMap.get(camera.currentDeviceKey).getSsid().equals(camera.preferSsid)) {
            isRemoteStream = true;
            rtspUrl = "rtsp://" + rtspUser + ":" + rtspPassword + "@" + camera.profileMap.get(camera.currentDeviceKey).getHost() + "/" + "CH" + String.valueOf(qualityChannel);
        } else
            isRemoteStream = false;
    }

    // refresh the camera status directly when the SSID is unchanged, otherwise discover the device first
    private void connectCamera() {
        // When the previous SSID equals the preferred one, the stored profiles are used directly
        // through message 10011. Otherwise DeviceDiscoverTask reports to uiHandler, and
        // handleConnectResult's 10049 case updates the device list and calls this method again.
        if (camera.profileMap != null && camera.preSsid.equals(camera.preferSsid)) {
            Message message = Message.obtain();
            message.what = 1001;
            message.arg1 = 10011;
            uiHandler.sendMessage(message);
        } else
            new DeviceDiscoverTask(uiHandler, "LiveviewSharecam").start();

    }


    public void saveBitmapToFile(String savePath, String fileName, Bitmap bitmap) {
        //File
        File file = new File(savePath, fileName);

        // The file is only created when missing; saveJpeg then writes over it either way.
        if (!file.exists()) //avoid duplicated created.
        {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Whatever the result, the bitmap is recycled below, so callers must not use it after this
        // call.
        if(saveJpeg(file, bitmap)) {
            Log.d("AiCam_Debug", "[" + LiveViewFragment.class.getSimpleName() + "] Save file to sdcard successfully!");
        } else {
            Log.d("AiCam_Debug", "[" + LiveViewFragment.class.getSimpleName() + "] Save file to sdcard failed!");
        }

        //You should recycle a bitmap object before removing it from your app (setting it to null) to make sure the memory used by the bitmap is free up immediately.
        bitmap.recycle();
    }

    public Bitmap bufferToBitmap(ByteBuffer byteBuffer, int width, int height) {
        // ARGB_8888 uses 4 bytes per pixel, so a 1280x720 frame needs 3,686,400 bytes from the
        // buffer's position.
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888); //bitmapConfig==ARGB_8888
        // copyPixelsFromBuffer throws when the buffer holds fewer bytes than the bitmap needs;
        // saveVideoShot's catch logs that case.
        bmp.copyPixelsFromBuffer(byteBuffer);
        return bmp;
    }

    public String getRecordPath() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "RecordsMediaPlayer");
        // Succeeds when the DCIM/RecordsMediaPlayer folder exists, can be made, or is a directory
        // after a failed mkdirs; otherwise an empty string is returned.
        if (!(dir.exists() || dir.mkdirs() || dir.isDirectory())) {
            Log.e("AiCam_Debug", "[" + LiveViewFragment.class.getSimpleName() + "] <=getRecordPath() failed to create directory path=" + dir.getPath());
            return "";
        } else {

            return dir.getPath();
        }
    }

    public boolean switchToShareFragment() {
        // Set before the swap so this instance's onStop keeps the tunnel for the new fragment.
        openingShare = true;

        FragmentManager manager = getFragmentManager();

        if (manager != null) {
            //swith to LiveViewFragment
            FragmentTransaction transaction = manager.beginTransaction();
            // The replacement is built with connectionAvailable false, so its onResume shows the
            // no-internet layout instead of connecting.
            transaction.replace(R.id.container, newInstance(false), "LiveviewSharecamFragment");
            transaction.commitAllowingStateLoss();

            // Any PlaybackAlertFragment shown by showPlaybackAlert is removed in a separate
            // transaction; without a FragmentManager, nothing is replaced and the method still
            // returns true.
            Fragment alertFragment = manager.findFragmentByTag("PlaybackAlertFragment");
            if (alertFragment != null) {
                FragmentTransaction transaction1 = manager.beginTransaction();
                transaction1.remove(alertFragment);
                transaction1.commitAllowingStateLoss();
            }
        }

        return true;
    }
    //plugin
    public boolean isSdCardMounted() {

        // Only MEDIA_MOUNTED counts; a read-only mount returns false and takeSnapshot falls back
        // to internal storage.
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    public void openPlayer() {
        //Native Player
        PlayerSettings.getForContext(camera.appContext).load();

        // Stored settings are loaded first, since PlayerSettings.getInstance supplies every config
        // value below.
        if (playerView != null) {
            playerView.getConfig().setConnectionUrl(rtspUrl); //to Native
            // An empty URL means no address was built, so nothing is closed or opened.
            if (!playerView.getConfig().getConnectionUrl().isEmpty()) {
            } else {
                return;
            }
            // Closing first drops any previous session. If the player was marked open, this call
            // only clears the flag and returns, and a later call opens it again.
            playerView.Close();
            if (playerOpen) {
                playerOpen = false;
            } else {
                PlayerSettings settings = PlayerSettings.getInstance();
                //From Native
                int enableAspectRatio = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 1 : settings.enableAspectRatio;
                MediaPlayerConfig config = new MediaPlayerConfig();
                // The player stays invisible until VRP_NEED_SURFACE runs showSurface.
                playerView.setVisibility(View.INVISIBLE);
                config.setConnectionUrl(playerView.getConfig().getConnectionUrl());
                config.setConnectionNetworkProtocol(settings.connectionNetworkProtocol);
                config.setConnectionDetectionTime(settings.connectionDetectionTime);
                config.setConnectionBufferingTime(settings.connectionBufferingTime);
                config.setDecodingType(settings.decodingType);
                config.setRendererType(settings.rendererType);
                config.setSynchroEnable(settings.synchroEnable);
                config.setSynchroNeedDropVideoFrames(settings.synchroNeedDropVideoFrames);
                config.setEnableColorVideo(settings.enableColorVideo);
                config.setEnableAspectRatio(enableAspectRatio);
                // Audio starts from the saved preference, which muteClickListener and onPause keep
                // in camera.liveAudioEnabled.
                config.setEnableAudio(camera.liveAudioEnabled ? 1 : 0);
                config.setDataReceiveTimeout(30000);
                config.setNumberOfCPUCores(0);
                config.setExtraDataOnStart(0);
                config.setExtraDataFilter(1);
                // If a recording is in progress across a reopen, the new session records to
                // getRecordPath with auto-start only, without the split flag toggleRecording uses.
                if (isRecording) {
                    int value = MediaPlayer.PlayerRecordFlags.forType(MediaPlayer.PlayerRecordFlags.PP_RECORD_AUTO_START);
                    config.setRecordPath(getRecordPath());
                    config.setRecordFlags(value);
                } else {
                    config.setRecordPath("");
                    config.setRecordFlags(0);
                }
                config.setRecordSplitTime(0);
                config.setRecordSplitSize(0);
                Log.d("AiCam_Debug", "[" + LiveViewFragment.class.getSimpleName() + "] conf record=" + isRecording);

                // Passing this as callback routes the player's status codes into Status and on to
                // handlePlayerNotify.
                playerView.Open(config, this);
                config.setMode(MediaPlayer.PlayerModes.PP_MODE_RECORD);
                // A new touch handler is built for every open. resetPlayerUi and onDestroy detach the
                // previous one.
                overlayController = new VideoTouchHandler(
                        playerContainer,
                        playerView);
                overlayController.attachTouchListener();

                //Live audio
                muteButton.setImageDrawable(camera.liveAudioEnabled ? ContextCompat.getDrawable(getActivity(), R.drawable.liveview_sound) : ContextCompat.getDrawable(getActivity(), R.drawable.liveview_mute));
                playerOpen = true;
            }
        }

    }
    //From Native Player
    @Override
    public int OnReceiveData(ByteBuffer byteBuffer, int byteBufferLength, long sampleTime) {

        // Frames are only logged here; returning 0 leaves the player's data untouched.
        Log.e("AiCam_Debug", "[" + LiveViewFragment.class.getSimpleName() + "] " + "Form Native Player OnReceiveData: size: " + byteBufferLength + ", pts: " + sampleTime);
        return 0;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        camera = AiCamManager.getInstance();
        uiHandler = new LiveViewFragment.UiHandler(LiveViewFragment.this);
        getActivity().setTitle(camera.lastDeviceName);

        //get Modelname
        modelName = camera.deviceInfoMap.containsKey(camera.currentDeviceKey) ? camera.deviceInfoMap.get(camera.currentDeviceKey).getModelName() : "";
        initOverlayListeners();

        // The listener removes itself first, so the orientation layout is applied once after the
        // first layout pass, when the container has a size.
        playerContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                playerContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                onConfigurationChanged(getResources().getConfiguration());
            }
        });

        //refresh button
        noInternetRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is swapped for a spinner while the check runs; the reply comes back
                // to handleStatusMessage as "checkInternet".
                noInternetRefresh.setVisibility(View.INVISIBLE);
                checkInternetProgress.setVisibility(View.VISIBLE);

                Thread thread = new Thread(
                        new ServerRequestRunnable(uiHandler, "checkInternet")
                );
                thread.start();
            }
        });

        //listeners
        muteClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int enableAudio = playerView.getConfig().getEnableAudio();
                switch (enableAudio) {
                    case 0:
                        playerView.getConfig().setEnableAudio(1);
                        playerView.UpdateView();
                        muteButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.liveview_sound));
                        camera.liveAudioEnabled = true;
                        break;
                    case 1:
                        playerView.getConfig().setEnableAudio(0);
                        playerView.UpdateView();
                        muteButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.liveview_mute));
                        camera.liveAudioEnabled = false;
                        break;
                }
                camera.saveLiveAudio();
            }
        };

        // Attached to the current-quality label by setQualityNowVisible; it shows the left and
        // right choices when hidden and hides them when shown.
        qualityRightClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setQualityOtherVisible(qualityRightText.getVisibility() != View.VISIBLE);
            }
        };

        // Matches the left label from setQualityText: channel 1 goes to 2, and channels 2 and 3 go
        // to 1.
        qualityLeftText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (qualityChannel) {
                    case 1:
                        switchQuality(2);
                        break;
                    case 2:
                    case 3:
                        switchQuality(1);
                        break;
                }
            }
        });

        // Matches the right label from setQualityText: channels 1 and 2 go to 3, and channel 3
        // goes to 2.
        qualityRightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (qualityChannel) {
                    case 1:
                    case 2:
                        switchQuality(3);
                        break;
                    case 3:
                        switchQuality(2);
                        break;
                }
            }
        });

        View.OnClickListener snapshotClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without write permission the click only requests it, with request code 3 here
                // and 4 for recording.
                if (ContextCompat.checkSelfPermission(camera.appContext, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    takeSnapshot();
                } else {
                    requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
                }
            }
        };
        snapshotButton.setOnClickListener(snapshotClickListener);
        snapshotOverlayButton.setOnClickListener(snapshotClickListener);

        View.OnClickListener recordClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ContextCompat.checkSelfPermission(camera.appContext, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    toggleRecording();
                } else {
                    requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 4);
                }
            }
        };
        recordButton.setOnClickListener(recordClickListener);
        recordOverlayButton.setOnClickListener(recordClickListener);

        // "AiCam" always opens the landscape timeline, "AiCam_2" opens it only outside night view
        // mode, and any other model does nothing. After a swap, the PlaybackAlertFragment is
        // looked up and removed in its own transaction.
        View.OnClickListener timelineClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = null;
                FragmentManager manager = getFragmentManager();
                FragmentTransaction transaction;

                switch (modelName) {
                    case "AiCam":
                        transaction = manager.beginTransaction();
                        transaction.replace(R.id.container, LandscapeTimelineFragment2.newInstance(1), "PlaybackTimelineLandFragment");
                        transaction.commitAllowingStateLoss();
                        fragment = getFragmentManager().findFragmentByTag("PlaybackAlertFragment");
                        break;
                    case "AiCam_2":
                        if (!isNightviewMode()) { // check device mode
                            transaction = manager.beginTransaction();
                            transaction.replace(R.id.container, LandscapeTimelineFragment2.newInstance(1), "NightviewPlaybackTimelineLandFragment");
                            transaction.commitAllowingStateLoss();
                            fragment = getFragmentManager().findFragmentByTag("PlaybackAlertFragment");
                        } else { // nightview mode, show warning dialog
                            showTimelineUnavailableDialog();
                        }
                        break;
                    default:
                        break;
                }
                if (fragment != null) {
                    FragmentTransaction transaction1 = getFragmentManager().beginTransaction();
                    transaction1.remove(fragment);
                    transaction1.commitAllowingStateLoss();
                }
            }
        };
        timelineButton.setOnClickListener(timelineClickListener);
        timelineOverlayButton.setOnClickListener(timelineClickListener);

        //speak and optional buttons are hidden
        speakButton.setVisibility(View.INVISIBLE);
        speakOverlayButton.setVisibility(View.INVISIBLE);
        optionalButton.setVisibility(View.INVISIBLE);
        optionalOverlayButton.setVisibility(View.INVISIBLE);

        // Click camStatusText: refresh status and continue streaming
        camStatusText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Online cameras reconnect through connectCamera; otherwise the profiles are
                // reloaded by ProfileLoader, which reports to uiHandler.
                if (camera.deviceInfoMap.containsKey(camera.currentDeviceKey) && camera.deviceInfoMap.get(camera.currentDeviceKey).getStatus().equals("2")) {
                    connectCamera();
                } else {
                    setProgressVisible(true);
                    camStatusText.setText(getString(R.string.liveview_camstatus_connecting));
                    ProfileLoader profileLoader = new ProfileLoader(uiHandler);
                    profileLoader.startListProfile();
                }
                // Made unclickable so repeated taps cannot start parallel connects; resetPlayerUi
                // and the offline branch of refreshCameraStatus re-enable it.
                camStatusText.setClickable(false);
            }
        });

        //Disable Clickable while streaming at the first time
        camStatusText.setClickable(false);

        //rtsp credentials
        rtspUser = "streamuser@vendor.example";
        // The camera password stays in place only if the encoding or hashing below throws.
        rtspPassword = camera.password;
        String tmpcheckPwdString;
        String deviceIp = "";
        try {
            // URLEncoder turns spaces into '+', which this replaces with %20 so the user part
            // suits an RTSP URL.
            rtspUser = URLEncoder.encode("streamuser@vendor.example", "UTF-8").replace("+", "%20");
            deviceIp = camera.deviceInfoMap.containsKey(camera.currentDeviceKey) ? camera.deviceInfoMap.get(camera.currentDeviceKey).getAddress() : "";
            // An address of the form host:port is split once: the port becomes channelSuffix and
            // only the host is used in the hash. An address without ':' is used whole and leaves
            // the suffix empty.
            if(deviceIp.contains(":")){
                channelSuffix = deviceIp.split(":")[1];
                deviceIp = deviceIp.split(":")[0];
            }
            // The password is MD5 of the fixed user string followed by MD5 of host plus
            // lastDeviceId, as built here with Md5Util.
            tmpcheckPwdString = "streamuser@vendor.example"+ Md5Util.md5(deviceIp + camera.lastDeviceId);
            rtspPassword = Md5Util.md5(tmpcheckPwdString);
        } catch (Exception e) {
            Log.e("AiCam_Debug", "[" + LiveViewFragment.class.getSimpleName() + "] " + e.toString());
        }

        //Quality Class Variable
        switch (modelName) {
            case "AiCam":
                qualityChannel = 2;
                break;
            case "AiCam_2":
                qualityChannel = 1;
                break;
            default:
                break;
        }
        // "AiCam" starts on channel 2 and "AiCam_2" on channel 1; other models keep the static
        // value from any earlier instance.
        setQualityText(qualityChannel);
        //Hide timeline button
        if (channelSuffix.length() <= 0) {
            // Without a port suffix there is no playback target, so both timeline buttons are
            // hidden.
            timelineButton.setVisibility(View.INVISIBLE);
            timelineOverlayButton.setVisibility(View.INVISIBLE);
        }
        //Disable controls while streaming at the first time
        setControlsEnabled(true);
        // The playback alert is skipped when offline; handleStatusMessage shows it once a check
        // succeeds.
        if (internetAvailable)
            showPlaybackAlert();
    }

    //From Native Player Status
    @Override
    public int Status(int notifyCode) {
        MediaPlayer.PlayerNotifyCodes playerCode = MediaPlayer.PlayerNotifyCodes.forValue(notifyCode);
        if (uiHandler != null && playerCode != null) { //avoid message without handler or with null
            Log.e("AiCam_Debug", "[" + LiveViewFragment.class.getSimpleName() + "] " + "Form Native Player status: " + notifyCode);
            Message message = Message.obtain();
            message.what = 1005;
            message.arg1 = 10057;
            message.obj = "Player_Status";
            message.arg2 = notifyCode;
            uiHandler.sendMessage(message);
        }

        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Missing arguments keep the default of true.
            internetAvailable = getArguments().getBoolean("internet_status", true);
        }

        if (MainActivity.drawerToggle != null) {
            MainActivity.drawerToggle.setDrawerIndicatorEnabled(true);
            MainActivity.drawerToggle.syncState();
        }

        setHasOptionsMenu(true);
        // The sensor orientation lets the user rotate into the landscape full-screen layout;
        // onDestroy locks the activity back to portrait.
        getActivity().setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View fragmentLayout = inflater.inflate(R.layout.fragment_liveview, container, false);

        //Native Player
        playerView = (MediaPlayer) fragmentLayout.findViewById(R.id.playerView);
        liveviewProgress = (ProgressBar) fragmentLayout.findViewById(R.id.progressBar_liveview);
        camStatusText = (TextView) fragmentLayout.findViewById(R.id.txt_camStatus);
        previewImage = (ImageView) fragmentLayout.findViewById(R.id.image_preloadpic);
        qualityNowText = (TextView) fragmentLayout.findViewById(R.id.quality_swich_now);
        qualityLeftText = (TextView) fragmentLayout.findViewById(R.id.quality_swich_left);
        qualityRightText = (TextView) fragmentLayout.findViewById(R.id.quality_swich_right);
        muteButton = (ImageView) fragmentLayout.findViewById(R.id.liveview_mute);
        recordingHint = (ImageView) fragmentLayout.findViewById(R.id.img_recording_hint);
        recordLengthText = (TextView) fragmentLayout.findViewById(R.id.txt_record_length);
        timelineButton = (ImageButton) fragmentLayout.findViewById(R.id.imageButton_timeline);
        snapshotButton = (ImageButton) fragmentLayout.findViewById(R.id.imageButton_snapshot);
        recordButton = (ImageButton) fragmentLayout.findViewById(R.id.imageButton_record);
        speakButton = (ImageButton) fragmentLayout.findViewById(R.id.imageButton_speak);
        optionalButton = (ImageButton) fragmentLayout.findViewById(R.id.imageButton_optional);
        topGuideline = (Guideline) fragmentLayout.findViewById(R.id.guideline_top);
        playerContainer = (FrameLayout) fragmentLayout.findViewById(R.id.player_container);
        overlayLayout = (ConstraintLayout) fragmentLayout.findViewById(R.id.layout_overlay_iconBarLayout);
        timelineOverlayButton = (ImageButton) fragmentLayout.findViewById(R.id.imageButton_timeline_overlay);
        snapshotOverlayButton = (ImageButton) fragmentLayout.findViewById(R.id.imageButton_snapshot_overlay);
        recordOverlayButton = (ImageButton) fragmentLayout.findViewById(R.id.imageButton_record_overlay);
        speakOverlayButton = (ImageButton) fragmentLayout.findViewById(R.id.imageButton_speak_overlay);
        optionalOverlayButton = (ImageButton) fragmentLayout.findViewById(R.id.imageButton_optional_overlay);
        noInternetLayout = fragmentLayout.findViewById(R.id.layout_no_internet);
        noInternetRefresh = (ImageView) fragmentLayout.findViewById(R.id.no_internet_refresh);
        noInternetText = (TextView) fragmentLayout.findViewById(R.id.txt_no_internet);
        checkInternetProgress = (ProgressBar) fragmentLayout.findViewById(R.id.progressBar_checkinternet);


        return fragmentLayout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The touch handler is detached before views are dropped so it holds no listener on the
        // player container.
        if (overlayController != null) {
            overlayController.detachTouchListener();
            overlayController = null;
        }

        if (uiHandler != null) {
            // Pending messages are removed so none reach a fragment whose views clearViews is
            // about to null.
            uiHandler.removeCallbacksAndMessages(null);
        }

        //Final settings
        getActivity().setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        getActivity().getWindow().clearFlags(1024); //1024: full-screen
        // Runs last because the steps above still use the activity and the touch handler.
        clearViews();
    }

    @Override
    public void onPause() {
        super.onPause();

        //live audio
        camera.liveAudioEnabled = playerView.getConfig().getEnableAudio() == 1;
        // When audio is on, clicking mute turns it off while paused. The listener stores false, so
        // the two lines below put the saved preference back to true and save it.
        // refreshCameraStatus turns audio on again on return.
        if (playerView.getConfig().getEnableAudio() == 1) {
            muteButton.performClick();
            camera.liveAudioEnabled = true;
            camera.saveLiveAudio();
        }
    }

    //(Native Player) Control Overlay View
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Landscape hides the action bar, goes full screen, moves the top guideline to 0 and
        // enables tap-to-show overlay.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //Final settings
            ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
            getActivity().getWindow().addFlags(1024); //1024: full-screen
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) topGuideline.getLayoutParams();
            layoutParams.guideBegin = 0;
            topGuideline.setLayoutParams(layoutParams);

            //Player
            if (overlayController != null)
                overlayController.refreshMinZoom();
            // Aspect ratio mode 1 with 100 percent zoom is applied once; later calls skip
            // UpdateView when mode 1 is already set.
            if (playerView.getConfig().getAspectRatioMode() != 1) {
                playerView.getConfig().setAspectRatioMode(1);
                playerView.getConfig().setAspectRatioZoomModePercent(100);
                playerView.UpdateView();
            }

            //playerOverlay
            playerContainer.setOnClickListener(overlayClickListener);
            // The click runs overlayClickListener, which toggles the bar, so it shows with its 3
            // second auto-hide when it was hidden before.
            playerContainer.performClick();

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().show();
            getActivity().getWindow().clearFlags(1024); //1024: full-screen
            topGuideline.setVisibility(View.VISIBLE);
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) topGuideline.getLayoutParams();
            // Portrait puts the guideline back at 8 dp, converted to pixels for this screen.
            layoutParams.guideBegin = (int) AiCamManager.dpToPx(8.0F, camera.appContext);
            topGuideline.setLayoutParams(layoutParams);
            // The bar is hidden and the tap listener removed, so taps in portrait do not show the
            // overlay.
            overlayLayout.setVisibility(View.INVISIBLE);

            //Player
            if (overlayController != null)
                overlayController.refreshMinZoom();

            //playerOverlay
            playerContainer.setOnClickListener(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Online fragments start the connect chain each time they resume; offline ones show the
        // no-internet layout and wait for the refresh button.
        if (internetAvailable)
            refreshCoverAndPlay();
        else
            setNoInternetVisible(true);

        getActivity().setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    @Override
    public void onStop() {
        super.onStop();

        // The player is released on every stop, so returning always reconnects through onResume.
        releasePlayer();
        // The tunnel is hung up only when the stream used it and no share fragment is taking over.
        if (!isRemoteStream && !openingShare) {
            hangupTunnel();
            Log.d("AiCam_Debug", "[" + LiveViewFragment.class.getSimpleName() + "] " + "Tunnel Hangup");
        }
        snapshotRunning = false;
        // Cover capture stops; a capture in progress finishes before the loop sees the cleared
        // flag.
        stopSnapshotThread();
    }

    /**
     * Posted by overlayClickListener after 3000 ms. The weak reference lets the fragment be
     * collected while a hide is pending. The task does nothing once the fragment or its activity
     * is gone or finishing.
     */
    private static class HideOverlayTask implements Runnable {
        private WeakReference<LiveViewFragment> activityRef;

        private HideOverlayTask(LiveViewFragment activity) {
            this.activityRef = new WeakReference(activity);
        }

        @Override
        public void run() {
            LiveViewFragment ui = activityRef.get();
            // The same guard as UiHandler; when it passes, the bar hides and the quality label
            // returns after the first frame.
            if (!(ui == null || ui.getActivity() == null || ui.getActivity().isFinishing())) {
                ui.overlayLayout.setVisibility(View.INVISIBLE);
                if (ui.firstFrameShown)
                    ui.setQualityNowVisible(true);
            }
        }
    }

    /**
     * Runs on snapshotThread and rewrites this device's cover image every 15 seconds while the
     * stream plays. It holds only a weak reference to the fragment. It does nothing without write
     * permission.
     */
    private static class CoverSaveTask implements Runnable {
        private WeakReference<LiveViewFragment> activityRef;

        private CoverSaveTask(LiveViewFragment activity) {
            this.activityRef = new WeakReference(activity);
        }

        @Override
        public void run() {
            LiveViewFragment ui = activityRef.get();
            if (!(ui == null || ui.getActivity() == null || ui.getActivity().isFinishing())) {
                // The file name is <device key>.png, the same name loadCoverImage reads from
                // AicamCovers.
                String fileName = ui.camera.currentDeviceKey + ".png";

                if (ContextCompat.checkSelfPermission(ui.camera.appContext, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    // The loop runs until snapshotRunning is cleared, which stopSnapshotThread and
                    // onStop do, or until a newer cover thread replaces this one. The wait below
                    // only ends by timeout, because nothing notifies this
                    // task. So a stop request takes effect at the next 15-second boundary, or when
                    // quitting the looper interrupts nothing, and the current capture always
                    // finishes first.
                    while (ui.snapshotRunning && Thread.currentThread() == ui.snapshotThread) {
                        try {
                            String savePath = AiCamManager.snapshotDir.getPath() + File.separator + "AicamCovers";

                            ui.saveVideoShot(savePath, fileName);

                            //refresh bitmap cache
                            String coversPath = savePath + File.separator + fileName;
                            // The cache is keyed by the full cover path; removing the entry makes
                            // the next load read the new file.
                            if ( ui.camera.bitmapCache.get(coversPath) != null ){
                                ui.camera.bitmapCache.remove(coversPath);
                            }

                            synchronized (this) {
                                wait(15000);     // capture a new cover every 15 seconds
                            }

                        } catch (Exception snapshotE) {
                            Log.e("AiCam_Debug", "[" + CoverSaveTask.class.getSimpleName() + "] " + snapshotE.toString());
                        }
                    }
                }
                // Only the thread that still owns the capture clears the flag, so an old task
                // ending cannot stop a newer one.
                if (Thread.currentThread() == ui.snapshotThread)
                    ui.snapshotRunning = false;
            }
        }
    }

    /**
     * Counts recording time once a second on recordTimerThread. It sends the text to uiHandler as
     * what 1005 with obj "UpdateRecordinglength". Each run sleeps 1000 ms on the timer thread and
     * then reposts itself, so ticks run about a second apart plus the work done.
     */
    private static class RecordTimerTask implements Runnable {
        private WeakReference<LiveViewFragment> activityRef;

        private RecordTimerTask(LiveViewFragment activity) {
            this.activityRef = new WeakReference(activity);
        }

        @Override
        public void run() {
            LiveViewFragment ui = activityRef.get();
            if (!(ui == null || ui.getActivity() == null || ui.getActivity().isFinishing()))
            {
                ui.recordSeconds += 1;
                // Minutes are not wrapped: 75 seconds shows "01:15" and 3600 seconds shows
                // "60:00".
                String length = String.format(Locale.getDefault(), "%02d:%02d", ui.recordSeconds / 60, ui.recordSeconds % 60);
                Message message = Message.obtain();
                message.what = 1005;
                message.arg1 = 10057;
                message.obj = "UpdateRecordinglength";
                Bundle bundle = new Bundle();
                bundle.putString("length", length);
                message.setData(bundle);
                ui.uiHandler.sendMessage(message);

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // After stopRecordTimer quits the looper this post is refused, which ends the
                // loop.
                ui.recordTimerHandler.post(this);
            }
        }
    }

    /**
     * Created on the main thread in onActivityCreated, so every message from worker threads and
     * the player is handled there. The weak reference keeps queued messages from holding the
     * fragment.
     */
    private static class UiHandler extends Handler {
        private WeakReference<LiveViewFragment> activityRef;

        public UiHandler(LiveViewFragment activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        private void handleConnectResult(Message message) {

            LiveViewFragment ui = activityRef.get();
            // Case 10049 updates the device list and retries connectCamera; case 100410 is
            // reported to the server through sendPlayerStatus.
            switch (message.arg1) {
                case 10049:
                    ui.camera.updateDeviceList(message.getData());
                    ui.connectCamera();
                    break;
                case 100410:
                    ui.sendPlayerStatus(String.valueOf(100410));
                    break;
            }
        }


        private void handleCommand(Message message) {
            LiveViewFragment ui = activityRef.get();
            switch (message.arg1) {
                // 10011 saves the preferred SSID, chooses the direct or tunnel route, then acts on
                // the camera's status.
                case 10011:
                    ui.camera.savePreferSsid();
                    ui.buildRtspUrl();
                    ui.refreshCameraStatus();
                    break;

                case 10012:
                    ui.sendPlayerStatus(String.valueOf(10012));
                    break;

                case 10013:

                    ui.setProgressVisible(true);
                    ui.camStatusText.setText(ui.getString(R.string.liveview_camstatus_getstreaming));
                    ui.setStatusTextVisible(true);

                    //rtsp connections
                    if (ui.modelName.equals("AiCam")) {
                        ui.rtspUrl = "rtsp://" + ui.rtspUser + ":" + ui.rtspPassword + "@" + "127.0.0.1:" + ui.camera.currentDeviceId + "/" + "ChannelID=" + String.valueOf(qualityChannel) + "&" + "ChannelName=Channel" + String.valueOf(qualityChannel);
                    } else if (ui.modelName.equals("AiCam_2")) {
                        ui.rtspUrl = "rtsp://" + ui.rtspUser + ":" + ui.rtspPassword + "@" + "127.0.0.1:" + ui.camera.currentDeviceId + "/" + "CH" + String.valueOf(qualityChannel);
                    }
                    ui.openPlayer();
                    break;

                // 10014 resets the player UI; other codes are ignored.
                case 10014:
                    ui.resetPlayerUi();
                    break;

                default:
                    break;
            }
        }

        private void handleCaException(Message message) {
            LiveViewFragment ui = activityRef.get();
            // Only code 100213 shows the CA exception dialog, replacing any open check dialog.
            if (message.arg1 == 100213) {
                if (ui.checkDialog != null && ui.checkDialog.isShowing()) {
                    ui.checkDialog.dismiss();
                }
                ui.checkDialog = new AlertDialog.Builder(ui.getActivity())
                        .create();
                ui.checkDialog.setMessage(ui.getString(R.string.alertdialog_msg_caexception));
                ui.checkDialog.setButton(DialogInterface.BUTTON_POSITIVE, ui.getString(R.string.alertdialog_btn_ok), ui.dialogOkListener);
                ui.checkDialog.show();
            }

        }

        private void handlePlayerStatus(String taskname) {

            LiveViewFragment ui = activityRef.get();

            int playerTimeoutEnum;
            try {
                // Numeric names such as "10012" become codes; any other name becomes -1 and
                // matches no numeric case.
                playerTimeoutEnum = Integer.valueOf(taskname);
            } catch (NumberFormatException e) {
                playerTimeoutEnum = -1;
            }

            switch (playerTimeoutEnum) {
                case 100410:
                case 10012:
                    ui.resetPlayerUi();
                    break;
            }

            // The name "Player_Status" also resets the UI; other names change nothing.
            switch (taskname) {
                case "Player_Status":
                    ui.resetPlayerUi();
            }
        }

        private void handlePlayerNotify(Message message) {
            LiveViewFragment ui = activityRef.get();
            MediaPlayer.PlayerNotifyCodes notifyCode = MediaPlayer.PlayerNotifyCodes.forValue(message.arg2);
            // Status only forwards codes that map to a PlayerNotifyCodes value, so notifyCode is
            // not null here.
            switch (notifyCode) {
                // Busy from the start of a connect, so stop codes during connecting do not close
                // the player.
                case CP_CONNECT_STARTING:
                    ui.playerState = PlayerState.Busy;
                    ui.connectType = ConnectType.Normal;
                    break;
                case PLP_BUILD_SUCCESSFUL:
                case CP_RECORD_STOPPED:
                    break;
                case VRP_NEED_SURFACE:
                    ui.playerState = PlayerState.Busy;
                    ui.showSurface();
                    break;
                // The first frame shows the mute button and quality label, hides the cover, starts
                // 15 second cover capture and enables snapshot and record.
                case VRP_FIRSTFRAME:
                    ui.setMuteButtonVisible(true);
                    ui.firstFrameShown = true;
                    ui.setQualityNowVisible(true);
                    ui.setPreviewVisible(false);
                    ui.startSnapshotThread();
                    ui.setControlsEnabled(false);
                    break;
                // A successful play hides the status text and keeps the screen on while the stream
                // plays.
                case PLP_PLAY_SUCCESSFUL:
                    ui.playerState = PlayerState.ReadyForUse;
                    ui.setStatusTextVisible(false);

                    ScreenHelper.apply(ui.getActivity());
                    break;
                // While closing, the state is Busy and playerOpen is cleared, so openPlayer's next
                // call opens a new session.
                case PLP_CLOSE_STARTING:
                    ui.playerState = PlayerState.Busy;
                    ui.resetPlayerUi();
                    ui.playerOpen = false;
                    break;
                case PLP_CLOSE_SUCCESSFUL:
                    ui.playerState = PlayerState.ReadyForUse;
                    ui.resetPlayerUi();
                    // A garbage collection is requested after a finished close.
                    System.gc();
                    ui.playerOpen = false;
                    break;
                case PLP_CLOSE_FAILED:
                    ui.playerState = PlayerState.ReadyForUse;
                    ui.resetPlayerUi();
                    break;
                // Any connect, build or play failure resets the UI and marks the player closed and
                // ready for a new attempt.
                case CP_INTERRUPTED:
                case CP_CONNECT_FAILED:
                case PLP_BUILD_FAILED:
                case PLP_PLAY_FAILED:
                case PLP_ERROR:
                    ui.playerState = PlayerState.ReadyForUse;
                    ui.resetPlayerUi();
                    ui.playerOpen = false;
                    break;
                // Any component stop ends cover capture.
                case CP_STOPPED:
                case VDP_STOPPED:
                case VRP_STOPPED:
                case ADP_STOPPED:
                case ARP_STOPPED:
                    ui.stopSnapshotThread();
                    // The close runs only when the state is not Busy, such as during a connect or
                    // close, and the state returns to ReadyForUse afterwards.
                    if (ui.playerState != PlayerState.Busy) {
                        ui.playerState = PlayerState.Busy;
                        ui.playerView.Close();
                        ui.resetPlayerUi();
                        ui.playerState = PlayerState.ReadyForUse;
                        ui.playerOpen = false;
                    }
                    break;
                // The failure is reported to the server as "Player_Status"; the player is closed
                // only if it was open, but the report is sent either way.
                case CP_ERROR_DISCONNECTED:
                case CP_ERROR_NODATA_TIMEOUT:
                    ui.sendPlayerStatus("Player_Status");
                    if (ui.playerOpen) {
                        ui.playerView.Close();
                        ui.resetPlayerUi();
                        ui.playerState = PlayerState.ReadyForUse;
                        ui.playerOpen = false;
                    }
                    break;
                // Startup failure is reported, and the UI is reset even when the player was never
                // marked open.
                case CP_INIT_FAILED:
                    ui.sendPlayerStatus("Player_Status");
                    if (ui.playerOpen) {
                        ui.playerView.Close();
                    }
                    ui.resetPlayerUi();     //Player startup failure, reset UI
                    break;
                // The hint and the mm:ss counter start only when the player confirms recording.
                case CP_RECORD_STARTED:
                    ui.setRecordingHintVisible(true);
                    ui.startRecordTimer();
                    break;
                default:
                    // Raw codes 0x08 and 0x70 close an open player and reset the UI; every
                    // unlisted code then sets the state to Busy.
                    if (message.arg2 == 0x08 || message.arg2 == 0x70) {
                        if (ui.playerOpen) {
                            ui.playerView.Close();
                        }
                        ui.resetPlayerUi();
                    }
                    ui.playerState = PlayerState.Busy;
                    break;
            }
        }

        @Override
        public void handleMessage(Message message) {
            LiveViewFragment ui = activityRef.get();

            // Messages are dropped once the fragment is collected or its activity is gone or
            // finishing, so none of the handlers below run without views.
            if (ui == null || ui.getActivity() == null || ui.getActivity().isFinishing())
                return;


            // Routes by what: 1001 command, 1002 CA exception, 1004 connect result, 1005 status;
            // other values are ignored.
            switch (message.what) {
                case 1001:
                    handleCommand(message);
                    break;
                case 1002:
                    handleCaException(message);
                    break;
                case 1004:
                    handleConnectResult(message);
                    break;
                case 1005:
                    handleStatusMessage(message);
                    break;
            }

        }

        private void handleStatusMessage(Message message) {
            final LiveViewFragment ui = activityRef.get();

            // Each what 1005 sender sets obj to a string: "checkInternet", "UpdateRecordinglength"
            // or "Player_Status".
            String taskname = message.obj.toString();

            switch (taskname) {
                case "checkInternet":
                    // The bundle carries both the online result and a task name. The name
                    // "checkInternet" marks a check started by the refresh button.
                    ui.internetAvailable = message.getData().getBoolean("isInternetAvailable");
                    taskname = message.getData().getString("taskname", "");

                    // After a successful check, the layout is hidden, the connect chain restarts
                    // and the playback alert is shown; a failed check brings back the refresh
                    // button.
                    if (taskname.equals("checkInternet")) {
                        if (ui.internetAvailable) {
                            ui.checkInternetProgress.setVisibility(View.INVISIBLE);
                            ui.setNoInternetVisible(false);
                            ui.refreshCoverAndPlay();
                            ui.showPlaybackAlert();
                        } else {
                            ui.noInternetRefresh.setVisibility(View.VISIBLE);
                            ui.checkInternetProgress.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        // Other task names go to handlePlayerStatus when online; offline, a dialog
                        // that cannot be dismissed replaces the check dialog.
                        if (ui.internetAvailable) {
                            handlePlayerStatus(taskname);
                        } else {
                            if (ui.checkDialog != null && ui.checkDialog.isShowing()) {
                                ui.checkDialog.dismiss();
                            }
                            ui.checkDialog = new AlertDialog.Builder(ui.getActivity())
                                    .create();
                            ui.checkDialog.setMessage(ui.getString(R.string.alertdialog_msg_alertdialog_msg_settingfail_nointernet));
                            ui.checkDialog.setButton(DialogInterface.BUTTON_POSITIVE, ui.getString(R.string.alertdialog_btn_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // OK swaps in a fresh offline fragment through
                                    // switchToShareFragment, which keeps the tunnel up.
                                    ui.switchToShareFragment();
                                }
                            });
                            ui.checkDialog.setCancelable(false);
                            ui.checkDialog.show();
                        }
                    }
                    break;
                case "UpdateRecordinglength":
                    // The text arrives already formatted as mm:ss by RecordTimerTask.
                    String length = message.getData().getString("length", "");
                    ui.recordLengthText.setText(length);
                    break;
                case "Player_Status":
                    handlePlayerNotify(message);
                    break;
            }
        }
    }

}
