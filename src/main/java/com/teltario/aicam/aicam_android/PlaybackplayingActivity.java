/*
 * Plays a clip from a relay URL, with download, share, favorite and delete actions; every task,
 * player callback and server check posts Messages to one PlaybackHandler on the main thread. When
 * object detection is on and an OD file id is given, a worker thread first downloads and parses
 * the OD text into timed detection groups and 10 ms interpolation steps, and only its done message
 * opens the players. Both players then play the same URL and wait for each other: a 10 ms timer
 * zooms and moves the main picture while OdOverlayView outlines the zoomed area over the sub
 * player. ProgressUpdateTask polls every 500 ms for the seek bar, end of stream and player
 * alignment.
 */
package com.teltario.aicam.aicam_android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.constraint.Guideline;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.support.v4.content.ContextCompat;
import com.teltario.aicam.R;
import com.teltario.aicam.aicam_android.Entity.OdItem;
import com.teltario.aicam.aicam_android.Entity.PlanGroup;
import com.teltario.aicam.aicam_android.support.VideoTouchHandler;
import veg.mediaplayer.sdk.MediaPlayer;
import veg.mediaplayer.sdk.MediaPlayerConfig;

/**
 * Activity holding both players, the controls and all OD state. Its nested handler and task
 * classes reach these private fields through weak references, and the OD timer threads read and
 * write the same fields as the main thread.
 */
public class PlaybackplayingActivity extends AppCompatActivity {
    // Player
    private FrameLayout playLayout;
    private ConstraintLayout rootLayout;
    private Guideline guidelineControlTop;
    private Guideline guidelineControlBottom;
    private Guideline guidelineFunctionBottom;
    private Guideline guidelineTop;
    private Guideline guidelineBottom;
    private FrameLayout subLayout;
    private FrameLayout canvasLayout;
    /**
     * Main player. In dual mode drawOdTick zooms and moves its picture, and its state decides what
     * the play/pause button does.
     */
    private MediaPlayer player;
    /**
     * Second player, opened on the same URL only in dual mode; it keeps the picture unzoomed under
     * the OD overlay. The play/pause and seek handlers call it unconditionally, so it must exist
     * even in single mode.
     */
    private MediaPlayer subPlayer;
    private ImageView playPauseView;
    private SeekBar seekBar;
    private TextView durationText;
    /**
     * Created in bindListeners; ProgressUpdateTask reposts itself here every 500 ms while the
     * activity is not finishing.
     */
    private Handler positionHandler;
    private boolean subPlayerStarted;
    /**
     * Set by the PLP_EOS branch and consumed once by ProgressUpdateTask, which shows the replay
     * state and clears it.
     */
    private boolean endReached;

    // Controls | Buttons
    private Handler hideHandler;
    /**
     * Tap handler for the video area; onConfigurationChanged attaches it only in landscape, where
     * controls auto-hide, and removes it in portrait.
     */
    private View.OnClickListener toggleControlsListener;
    private ImageButton closeButton;
    private ImageButton downloadButton;
    private ImageButton shareButton;
    private ImageButton favoriteButton;
    private ImageButton unfavoriteButton;
    private ImageButton deleteButton;
    private ProgressBar playbackProgress;
    private TextView playbackProgressText;
    private ProgressBar favoriteProgress;
    private ProgressBar downloadProgress;
    private ImageButton previousButton;
    private ImageButton nextButton;

    // Data | Objects
    private boolean isAicamFile = false;
    /**
     * Relay download URL for this clip, built in onCreate; it feeds both players, the download
     * task and the share intent.
     */
    private String streamUrl;
    private String fileId;
    private String fileName;
    /**
     * Id of the favorite copy of this clip. A non-empty value makes the unfavorite button the one
     * shown and the file RemoveFileTask removes.
     */
    private String favoriteId;
    protected ProgressDialog progressDialog;
    protected AlertDialog alertDialog;
    private DialogInterface.OnClickListener dialogCancelListener;
    /**
     * Shared app state from AiCamManager.getInstance(): relay config, the device favorite map,
     * pendingDeviceId and the object-detection switch.
     */
    private AiCamManager settings = null;
    /**
     * Key under which deviceNatMap stores favoriteId; onCreate derives it from the file name and
     * the rename step names the favorite copy after it.
     */
    private String favoriteKey;

    private VideoTouchHandler odHelper;
    /**
     * OD file id picked from the intent lists; together with settings.objectDetectionEnabled a
     * non-empty value switches dual mode on.
     */
    private String odFileId;
    private String odStreamUrl;
    /**
     * True from a successful open in playMovie until a close or failure code; several status
     * branches check it before closing again.
     */
    private boolean playerOpened = false;
    /**
     * Busy while a player is in a transition; the stop branches of both status handlers close only
     * when it is not Busy.
     */
    private LiveviewFragment.PlayerState playerState = LiveviewFragment.PlayerState.ReadyForUse;
    private int screenSize = 0;
    private int videoHeight;
    /**
     * Playback position in ms restored from the saved instance state and applied to both players
     * right after Open.
     */
    private int resumePosition = 0;

    /**
     * Detection groups from the OD file in time order. Each title is a yyyy/MM/dd HH:mm:ss.SSS
     * text, and the first item of each group carries the percent center and zoom that steer the
     * main player.
     */
    public ArrayList<PlanGroup> odInfoList = new ArrayList<>();
    /**
     * Interpolated groups 10 ms apart, produced by addTailOdInfo and addIntervalOdInfo; drawOdTick
     * walks it by fakeDrawIndex.
     */
    public ArrayList<PlanGroup> fakeInfoList = new ArrayList<>();
    /**
     * Scratch list filled by averageOdInfo; odInfoList is then replaced by a copy of it.
     */
    public ArrayList<PlanGroup> mergedInfoList = new ArrayList<>();
    /**
     * Sparse sample of odInfoList and fakeInfoList built by buildFakeList; the overlay on the sub
     * player draws from it.
     */
    public ArrayList<PlanGroup> reducedInfoList = new ArrayList<>();
    /**
     * Set when play resumes after a pause, so the next PLP_PLAY_PLAY and the sub player's overlay
     * rebuild leave the running OD timeline in place instead of restarting it from the start.
     */
    private boolean resumedFromPause = false;
    /**
     * Start of the OD timeline in the same text format as the group titles; both OD clocks restart
     * from it on each fresh play.
     */
    public String odStartTime = "";
    public String startOfVideoTime = "";
    public String endOfVideoTime = "";
    /**
     * Index and time of the OD group chosen during a user seek; the next non-user progress change
     * rebuilds the overlay from them and clears odChangeTime.
     */
    private int odChangeCount;
    private String odChangeTime = "";
    /**
     * Last position and zoom handed to the player, compared in zoomAndMove2 to skip repeated view
     * updates.
     */
    private int lastMoveX = 50;
    private int lastMoveY = 50;
    private double lastZoom = 0;
    /**
     * DateTime of the first detection record in the file; addTailOdInfo and drawOdTick use it to
     * tell the lead-in steps from the tracked part.
     */
    public String firstDateTime = "";
    /**
     * Lets PLP_PLAY_PLAY start the OD timeline only once per play; resetZoomFlags clears it
     * together with eofHandled.
     */
    private boolean odStarted = false;
    private boolean eofHandled = false;
    /**
     * Two-player handshake state: empty, then the name of the player whose play succeeded first
     * (it pauses itself), then setfinished once ProgressUpdateTask has aligned both positions.
     */
    private String startedPlayer = "";
    /**
     * Dark cover views added in dual mode over both video areas and removed once both players run
     * in step.
     */
    private TextView subStatusText = null;
    private TextView subDurationText = null;

    // Handler
    private Handler messageHandler;
    /**
     * Delay in ms before the landscape controls hide again.
     */
    private static final int HIDE_CONTROLS_DELAY = 3000;

    /**
     * Closes player and performs cleanups.
     */
    private void releasePlayer2() {
        // Only the main player is guarded by playerOpened; the sub player is closed whenever it
        // exists, even in single mode.
        if (playerOpened) {
            playerOpened = false;
            player.Close();
            playerState = LiveviewFragment.PlayerState.ReadyForUse;
        }
        if (subPlayer != null) {
            subPlayer.Close();
        }

        // The overlay's timer is stopped before its view is removed so no draw tick runs on a
        // detached surface; the OD lists are cleared at the same time.
        if (odSurface != null) {
            odSurface.stopTimer();
            canvasLayout.removeView(odSurface);
            clearOdLists();
            odSurface = null;
        }

        playerOpened = false;
    }

    /**
     * Removes the text views created at runtime from the play and sub-play layouts.
     */
    private void removeSubViews() {
        // Both views stay null until addSubViews runs in dual mode, so in single mode this does
        // nothing.
        if (subStatusText != null) {
            playLayout.removeView(subStatusText);
        }
        if (subDurationText != null) {
            subLayout.removeView(subDurationText);
        }
    }

    /**
     * Sets the visibility of the control buttons except the close button.
     * @param shouldShow Status of the controls.
     */
    private void setControlsVisible(boolean shouldShow) {
        // The favorite state decides which of the two favorite buttons appears: a non-empty
        // favoriteId means the clip is already a favorite.
        if (shouldShow) {
            downloadButton.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
            // Favorite or unfavorite button.
            if (favoriteId != null && (favoriteId.length() > 0))
                unfavoriteButton.setVisibility(View.VISIBLE);
            else
                favoriteButton.setVisibility(View.VISIBLE);
        }
        else {
            downloadButton.setVisibility(View.INVISIBLE);
            shareButton.setVisibility(View.INVISIBLE);
            deleteButton.setVisibility(View.INVISIBLE);
            // Hide both buttons even if unfavoriteButton isn't in use.
            unfavoriteButton.setVisibility(View.INVISIBLE);
            favoriteButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sets the visibility of the close button.
     * @param shouldShow Status of the close button.
     */
    private void setCloseVisible(boolean shouldShow) {
        // GONE rather than INVISIBLE, so the close button gives up its layout space while hidden.
        closeButton.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
    }

    /**
     * Creates text views at runtime that cover the play and sub-play layouts.
     */
    private void addSubViews() {
        // Both covers fill their parent with a dark grey background; ProgressUpdateTask removes
        // them through removeSubViews once the two players are started and aligned.
        subStatusText = new TextView(this);
        subStatusText.setTextColor(Color.BLACK);
        subStatusText.setGravity(Gravity.CENTER);
        subStatusText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        subStatusText.setBackgroundColor(Color.parseColor("#FF333333"));
        playLayout.addView(subStatusText);
        subDurationText = new TextView(this);
        subDurationText.setTextColor(Color.BLACK);
        subDurationText.setGravity(Gravity.CENTER);
        subDurationText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        subDurationText.setBackgroundColor(Color.parseColor("#FF333333"));
        subLayout.addView(subDurationText);
    }

    /**
     * Sets the visibility of the play/pause button, the seek bar and the duration text.
     * @param shouldShow Status of the controls.
     */
    private void setOdVisible(boolean shouldShow) {
        // isControlsShown reads playPauseView's visibility, so this method also decides what the
        // next tap on the video does.
        playPauseView.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
        seekBar.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
        durationText.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets the visibility of the progress bar and the progress percentage text.
     * @param shouldShow Status of the progress visibility.
     */
    private void setProgressVisible(boolean shouldShow) {
        // Shown from onCreate while the stream loads and hidden by showPlayerView; the same text
        // also receives percentages from handleDownloadMessage.
        playbackProgress.setVisibility(shouldShow ? View.VISIBLE : View.INVISIBLE);
        playbackProgressText.setVisibility(shouldShow ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Updates constraints when the screen is switched to landscape mode.
     * @param isDualMode Whether the video stream is playing in dual player mode.
     */
    private void applyLandscapeConstraints(boolean isDualMode) {
        // Starts from the current constraints, so only the guidelines and the active video area
        // change; applyTo then lays the root out again.
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootLayout);

        // Functional buttons.
        constraintSet.setGuidelineBegin(guidelineFunctionBottom.getId(), (int) AiCamManager.dpToPx(48.0F, settings.appContext));

        // Control buttons.
        constraintSet.setGuidelinePercent(guidelineControlTop.getId(), 0.8F);
        // With the previous line the control band takes 80 % to 100 % of the height, and the
        // function buttons end 48 dp from the top.
        constraintSet.setGuidelinePercent(guidelineControlBottom.getId(), 1.0F);

        // Video and sub-video views.
        if (isDualMode) {
            // In dual mode the sub layout is stretched to the full height and its ratio cleared;
            // the main play layout keeps its current constraints.
            constraintSet.connect(subLayout.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0);
            constraintSet.connect(subLayout.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0);
            constraintSet.setDimensionRatio(subLayout.getId(), "");
        }
        else {
            // In single mode the play layout fills the whole height instead, and its ratio is
            // cleared, undoing the 16:9 that portrait sets.
            constraintSet.connect(playLayout.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0);
            constraintSet.connect(playLayout.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0);
            constraintSet.setDimensionRatio(playLayout.getId(), "");
        }

        constraintSet.applyTo(rootLayout);
    }

    /**
     * Updates the constraints when the screen is switched to portrait mode.
     * @param isDualMode Whether the video stream is playing in dual player mode.
     */
    private void applyPortraitConstraints(boolean isDualMode) {
        // Portrait counterpart of applyLandscapeConstraints: the function buttons end 16 dp from
        // the end of the screen.
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootLayout);
        // Functional buttons.
        constraintSet.setGuidelineEnd(guidelineFunctionBottom.getId(), (int) AiCamManager.dpToPx(16.0F, settings.appContext));

        // Control buttons.
        constraintSet.setGuidelinePercent(guidelineControlTop.getId(), 0.45F);
        // The control band from 45 % to 55 % splits the screen: the main video above it and, in
        // dual mode, the sub video below it.
        constraintSet.setGuidelinePercent(guidelineControlBottom.getId(), 0.55F);

        // Video and sub-video views.
        if (isDualMode) {
            // The sub layout starts 8 dp below the control band and ends at guidelineBottom.
            constraintSet.connect(subLayout.getId(), ConstraintSet.TOP, guidelineControlBottom.getId(), ConstraintSet.BOTTOM, (int) AiCamManager.dpToPx(8.0F, settings.appContext));
            constraintSet.connect(subLayout.getId(), ConstraintSet.BOTTOM, guidelineBottom.getId(), ConstraintSet.TOP, 0);
        }
        else {
            // Single mode keeps the play layout between guidelineTop and the control band.
            constraintSet.connect(playLayout.getId(), ConstraintSet.TOP, guidelineTop.getId(), ConstraintSet.BOTTOM, 0);
            constraintSet.connect(playLayout.getId(), ConstraintSet.BOTTOM, guidelineControlTop.getId(), ConstraintSet.TOP, 0);
        }

        // Restores the 16:9 ratio that landscape clears; it is set on the play layout in both
        // modes.
        constraintSet.setDimensionRatio(playLayout.getId(), "16:9");
        constraintSet.applyTo(rootLayout);
    }

    /**
     * Binds some external listeners to the corresponding views.
     */
    private void bindListeners() {
        // Called from every playMovie, so each call installs fresh listeners, a fresh
        // positionHandler with a new progress loop and a fresh hideHandler.
        playPauseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button acts on the main player's state and the sub player follows each
                // change so both stay on the same frame. resetZoomFlags before each action lets
                // the next PLP_PLAY_PLAY and PLP_EOS be acted on again.
                if (player.getState() == MediaPlayer.PlayerState.Started) {
                    resetZoomFlags();
                    player.Pause();
                    subPlayer.Pause();
                    playPauseView.setImageDrawable(ContextCompat.getDrawable(PlaybackplayingActivity.this, R.drawable.play));
                    // Setting both paused flags parks the overlay and OD timer threads in their
                    // 500 ms sleep loops without cancelling them, so both OD clocks freeze where
                    // they are.
                    if (odSurface != null)
                        odSurface.paused = true;
                    paused = true;
                }
                else if (player.getState() == MediaPlayer.PlayerState.Paused) {
                    // Resuming marks resumedFromPause, so handlePlayerStatus does not restart the
                    // OD timeline from odStartTime when PLP_PLAY_PLAY arrives.
                    resetZoomFlags();
                    player.Play();
                    subPlayer.Play();
                    playPauseView.setImageDrawable(ContextCompat.getDrawable(PlaybackplayingActivity.this, R.drawable.pause));
                    if (odSurface != null)
                        odSurface.paused = false;
                    paused = false;
                    resumedFromPause = true;
                }
                else if (player.getState() == MediaPlayer.PlayerState.Stopped) {
                    // Stopped is the state the PLP_EOS branch leaves behind; playing again
                    // restarts both players at position 1 ms.
                    resetZoomFlags();
                    if (odSurface != null)
                        odSurface.paused = false; // when start player again
                    player.Play();
                    player.setStreamPosition(1); // Show the first frame
                    subPlayer.Play();
                    subPlayer.setStreamPosition(1);
                    playPauseView.setImageDrawable(ContextCompat.getDrawable(PlaybackplayingActivity.this, R.drawable.pause));
                    // With resumedFromPause false and odStarted cleared, the next PLP_PLAY_PLAY
                    // rebuilds the OD timeline from the beginning.
                    paused = false;
                    resumedFromPause = false; //reset for initOdTimeline
                }
                else if (player.getState() == MediaPlayer.PlayerState.Closed) {
                    // A closed player, e.g. after a disconnect, is reopened from scratch;
                    // playerOpened is cleared first because playMovie only opens when it is false.
                    playerOpened = false;
                    resetZoomFlags(); // before play (not Started yet) to reset old zoom parameters
                    playMovie(streamUrl);
                    playPauseView.setImageDrawable(ContextCompat.getDrawable(PlaybackplayingActivity.this, R.drawable.pause));
                }
            }
        });

        // Set up player UI progress update.
        positionHandler = new Handler();
        // ProgressUpdateTask holds only a weak reference, so a pending post does not keep a
        // finished activity alive.
        positionHandler.post(new ProgressUpdateTask(PlaybackplayingActivity.this));

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser separates drags on the bar, which seek both players, from the
                // setProgress calls of ProgressUpdateTask, which apply an earlier user seek to the
                // OD overlay.
                if (player != null) {
                    if (fromUser) {
                        player.setStreamPosition((long) progress);
                        subPlayer.setStreamPosition((long) progress);

                        // The label is rebuilt at once instead of waiting for the next poll.
                        // Example: progress 75,500 ms of a 605,000 ms clip gives 01:15 / 10:05.
                        int durationMilis = Long.valueOf(player.getStreamDuration()).intValue();

                        int lengthMinutes = progress / 1000 / 60;
                        int lengthSeconds = progress / 1000 % 60;
                        int durationMinutes = durationMilis / 1000 / 60;
                        int durationSeconds = durationMilis / 1000 % 60;

                        String maxDurationText = String.format(Locale.getDefault(), "%02d:%02d / %02d:%02d", lengthMinutes, lengthSeconds, durationMinutes, durationSeconds);
                        durationText.setText(maxDurationText);
                        // Seeking does not change the player state, so the icon just follows the
                        // main player.
                        if (player.getState() == MediaPlayer.PlayerState.Started) {
                            playPauseView.setImageDrawable(ContextCompat.getDrawable(PlaybackplayingActivity.this, R.drawable.pause));
                        }
                        else {
                            playPauseView.setImageDrawable(ContextCompat.getDrawable(PlaybackplayingActivity.this, R.drawable.play));
                        }

                        // Maps the seek target onto the OD timeline: odStartTime plus the whole
                        // seconds of the progress.
                        if (odStartTime != null && odStartTime.length() > 0) {
                            SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.getDefault());
                            Calendar calendar = Calendar.getInstance();
                            try {
                                Date startOfVideoDt = timeFormat.parse(odStartTime);
                                calendar.setTime(startOfVideoDt);
                                // Only whole seconds are added, so a target of 75,500 ms adds
                                // 75,000 ms.
                                calendar.add(Calendar.MILLISECOND, (lengthMinutes * 60 + lengthSeconds) * 1000);
                                Date d = calendar.getTime();
                                odChangeTime = timeFormat.format(d);
                                Long ut1 = d.getTime();
                                // Picks the first group less than 500 ms before the target.
                                // Example: target 10:01:15.000 with groups at 10:01:14.400 and
                                // 10:01:14.600 skips the first (600 ms earlier) and takes the
                                // second (400 ms). With no match, odChangeTime keeps the computed
                                // target and odChangeCount its previous value.
                                for (int i = 0; i < odInfoList.size(); i++) {
                                    String dt = odInfoList.get(i).getTitle();
                                    Date startOfVideoDt2 = timeFormat.parse(dt);
                                    calendar.setTime(startOfVideoDt2);
                                    Long ut2 = calendar.getTime().getTime();
                                    if (ut1 - ut2 < 500) {
                                        odChangeCount = i;
                                        odChangeTime = dt;
                                        break;
                                    }
                                }
                            }
                            catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    else {
                        // Reached on the next non-user progress change after a seek, i.e. the next
                        // ProgressUpdateTask tick while the player is started, so overlay and zoom
                        // restart from the group chosen above.
                        if (!odChangeTime.isEmpty())
                        {
                            canvasLayout.removeView(odSurface);
                            odSurface = null;
                            // getInstance returns the same view for this activity, so removing,
                            // initialising and adding recycle one overlay; init resets its lists,
                            // clock and draw index.
                            odSurface = OdOverlayView.getInstance(PlaybackplayingActivity.this);
                            // After a seek the overlay is fed odInfoList from index odChangeCount
                            // and the main player, unlike the first overlay, which gets
                            // reducedInfoList from index 0 and the sub player.
                            odSurface.init(PlaybackplayingActivity.this, odInfoList, odChangeTime, odChangeCount, player, fakeInfoList); //for canvasLayout
                            canvasLayout.addView(odSurface); //add View
                            // The main OD timeline jumps too: initOdTimeline re-seats the clock
                            // and odCount, and a timer that already runs keeps running on the new
                            // clock.
                            odDrawIndex = odChangeCount;
                            initOdTimeline(odChangeTime);
                            // Cleared so later progress updates leave the overlay alone until the
                            // next seek.
                            odChangeTime = "";
                        }
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        hideHandler = new Handler();
        // Each tap toggles the close button, the playback controls and the function buttons
        // together, using the play/pause button's visibility as the current state.
        toggleControlsListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isControlsShown()) {
                    setCloseVisible(false);
                    setOdVisible(false);
                    setControlsVisible(false);
                }
                else {
                    setCloseVisible(true);
                    setOdVisible(true);
                    setControlsVisible(true);
                    // Any pending hide is dropped first, so every tap that shows the controls
                    // restarts the full 3 s countdown.
                    hideHandler.removeCallbacksAndMessages(null);
                    hideHandler.postDelayed(new HideControlsTask(PlaybackplayingActivity.this), HIDE_CONTROLS_DELAY);
                }
            }
        };
    }

    /**
     * Shows a failure toast for adding a favorite and restores the favorite button.
     */
    private void showFavoriteFailed() {
        // Used by handleTaskFailure for the favorite codes it recognises; it brings back the
        // favorite button the favorite click hid.
        Toast toast = Toast.makeText(this, getString(R.string.toast_msg_addfavoritefail), Toast.LENGTH_LONG);
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.show();
        favoriteProgress.setVisibility(View.INVISIBLE);
        favoriteButton.setVisibility(View.VISIBLE);
    }

    /**
     * Requests adding the current video to the favorite folder.
     */
    private void startAddFavorite() {
        // First step when a device id is pending: copies the clip for that device. The task gets
        // messageHandler, and handleFavoriteMessage carries the chain on from the favorite codes
        // it receives.
        com.teltario.aicam.aicam_android.task.CopyFileTask myTask = new com.teltario.aicam.aicam_android.task.CopyFileTask(messageHandler, "AddFavorite", fileId, settings.pendingDeviceId);
        myTask.start();
    }

    /**
     * Creates the favorite folder.
     */
    private void startAddFavoriteById() {
        // Creates the AicamFavorite folder under the sync folder, with the same AddFavorite tag
        // and messageHandler as the copy, so the chain resumes in handleFavoriteMessage.
        com.teltario.aicam.aicam_android.task.CreateFavoriteFolderTask cfft = new com.teltario.aicam.aicam_android.task.CreateFavoriteFolderTask(messageHandler, "AddFavorite", settings.engineConfig.mySyncFolderId, "AicamFavorite", "");
        cfft.start();
    }

    /**
     * Renames the copied favorite file.
     */
    private void startAddFavoriteNamed(String fIString) {
        // The copy is renamed to favoriteKey, the text onCreate later looks up in deviceNatMap.
        com.teltario.aicam.aicam_android.task.RenameFileTask rft = new com.teltario.aicam.aicam_android.task.RenameFileTask(messageHandler, "AddFavorite", fIString, favoriteKey);
        rft.start();
    }

    /**
     * Stores the favorite file id in the device map.
     */
    private void putFavorite() {
        // Called after the add succeeds, so the next opening of this clip finds the key in
        // onCreate and shows the unfavorite button. A null map or any other failure is only
        // logged.
        try {
            settings.deviceNatMap.put(favoriteKey, favoriteId);
        }
        catch (Exception e) {
            Log.e("AiCam_Debug", "[" + PlaybackplayingActivity.class.getSimpleName() + "] " + e.toString());
        }
    }

    /**
     * Downloads the current video file.
     */
    private void downloadVideo() {
        // The spinner stands in for the button until handleDownloadMessage gets the done code;
        // both branches below start the same task and differ only in the target folder.
        downloadButton.setVisibility(View.INVISIBLE);
        downloadProgress.setVisibility(View.VISIBLE);

        // External storage when mounted, otherwise the app's private files directory; AiCam_Videos
        // is created there when absent.
        if (isStorageMounted()) {
            try {
                File folder = new File(Environment.getExternalStorageDirectory() + File.separator + "AiCam_Videos");
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                // The task gets messageHandler, the folder, the stream URL and the file name;
                // handleDownloadMessage handles its progress and done codes.
                com.teltario.aicam.aicam_android.task.DownloadPlayback dp = new com.teltario.aicam.aicam_android.task.DownloadPlayback(messageHandler, folder, streamUrl, fileName);
                dp.start();
            }
            catch (Exception e) {
                Log.e("AiCam_Debug", "[" + PlaybackplayingActivity.class.getSimpleName() + "] " + e.toString());
            }
        }
        else {
            try {
                File folder = new File(this.getFilesDir() + File.separator + "AiCam_Videos");
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                com.teltario.aicam.aicam_android.task.DownloadPlayback dp = new com.teltario.aicam.aicam_android.task.DownloadPlayback(messageHandler, folder, streamUrl, fileName);
                dp.start();
            }
            catch (Exception e) {
                Log.e("AiCam_Debug", "[" + PlaybackplayingActivity.class.getSimpleName() + "] " + e.toString());
            }
        }
    }

    /**
     * Reached when the main player asks for its surface: hides the loading spinner and percentage
     * and keeps the surface format transparent.
     */
    private void showPlayerView() {
        player.setVisibility(View.VISIBLE);
        setProgressVisible(false);
        player.getSurfaceView().getHolder().setFormat(PixelFormat.TRANSPARENT);
    }

    /**
     * Sub-player counterpart, reached from handleSubPlayerStatus; the loading spinner is left to
     * the main player.
     */
    private void showSubPlayerView() {
        subPlayer.setVisibility(View.VISIBLE);
        subPlayer.getSurfaceView().getHolder().setFormat(PixelFormat.TRANSPARENT);
    }

    /**
     * Applies one OD step to the main player: moveModeX and moveModeY are percent positions with
     * 50/50 the middle, and zoom is a factor scaled into the player's zoom percent for the current
     * orientation. Called from the OD timer thread for each matched group and interpolated step.
     */
    private void zoomAndMove2(float moveModeX, float moveModeY, double zoom) {
        int width;
        boolean portrait;

        Display display = ((WindowManager) player.getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        width = display.getWidth();
        display.getHeight();
        int videoPixH = player.getVideoHeight();
        // Before the first decoded frame the video height is 0; the step is skipped and the last
        // applied values stay as they were.
        if (videoPixH == 0) {
            return;
        }

        portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        // Integer arithmetic throughout. Portrait: r0 is the 16:9 strip height as a percent of the
        // video height, e.g. width 1080 and video height 1080 give 1080/16=67, 67*9*100/1080=55,
        // so zoom 2.8 becomes 154 %. Landscape: r is the screen width over the video height, e.g.
        // 2340*100/1080=216, and zoom 1.6 gives 345 %.
        double r = 100;
        double r0;
        if (portrait) {
            r0 = (width / 16) * 9 * 100 / videoPixH;
        }
        else {
            r = width * 100 / videoPixH;
            r0 = 100;
        }

        // The moves are cast to int before the player sees them, so fractional positions from
        // interpolation are truncated.
        player.getConfig().setAspectRatioMoveModeX((int) moveModeX);
        player.getConfig().setAspectRatioMoveModeY((int) moveModeY);

        if (portrait) {
            player.getConfig().setAspectRatioZoomModePercent((int) (r0 * zoom));
        }
        else {
            player.getConfig().setAspectRatioZoomModePercent((int) (r * zoom));
        }
        // Mode 5 is set on every call; onConfigurationChanged sets mode 1 and 100 % again when the
        // screen turns landscape.
        player.getConfig().setAspectRatioMode(5);
        // UpdateView runs only when the position or zoom differs from the last applied values.
        // The position starts at 50/50.
        if (lastMoveX != moveModeX || lastMoveY != moveModeY || lastZoom != zoom) {
            // lastMoveX and lastMoveY are ints compared with floats, so a fractional position such
            // as 37.4 never equals the stored 37 and always triggers UpdateView.
            lastMoveX = (int) moveModeX;
            lastMoveY = (int) moveModeY;
            lastZoom = zoom;
            player.UpdateView();
        }
    }

    /**
     * Adds interpolated entries at 10 ms intervals between consecutive OD entries.
     */
    private void addIntervalOdInfo() {
        if (odFileId == null) {
            return;
        }

        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.getDefault());

        int i = 0;

        // Walks consecutive groups that have items, i and the next such j, filling the gap with
        // one fake group per 10 ms. Each fake OdItem reuses the constructor slots: k in the area
        // slot (read back by getIntervalCount), the step count in spanX, the interpolated center
        // as the end-point strings read by getX and getY, and a 960x540 pixel center.
        for (i = 0; i < odInfoList.size(); i++) {
            if (odInfoList.get(i).getCount() > 0) {
                for (int j = i + 1; j < odInfoList.size(); j++) {

                    if (odInfoList.get(j).getCount() > 0) {
                        long utDiff = 0;

                        try {
                            // A title that does not parse leaves utDiff at 0, so no fakes are made
                            // for that pair.
                            Date dt1 = timeFormat.parse(odInfoList.get(i).getTitle());
                            Date dt2 = timeFormat.parse(odInfoList.get(j).getTitle());
                            long ut1 = dt1.getTime();
                            long ut2 = dt2.getTime();
                            utDiff = ut2 - ut1;
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        // Equal priorities: fakes glide from i's center to j's and are priority 1,
                        // so drawOdTick keeps the step's zoom; nothing is added when both
                        // first-item centers coincide.
                        if (odInfoList.get(i).getPriority() == 0 && odInfoList.get(j).getPriority() == 0 ||
                                odInfoList.get(i).getPriority() == 1 && odInfoList.get(j).getPriority() == 1) {
                            if (utDiff >= 10 && ((odInfoList.get(i).getItems().get(0).getCenterX() != odInfoList.get(j).getItems().get(0).getCenterX()) ||
                                    (odInfoList.get(i).getItems().get(0).getCenterY() != odInfoList.get(j).getItems().get(0).getCenterY()))) {
                                String dateTime = odInfoList.get(i).getTitle();
                                // Example: utDiff 50 ms gives timediffsize 5 and four fakes, k 0
                                // to 3, at +10 to +40 ms; their centers lie 0, 1/5, 2/5 and 3/5 of
                                // the way to j, so the first fake repeats i's center.
                                int timediffsize = (int) (utDiff / 10);
                                for (int k = 0; k < timediffsize - 1; k++) {
                                    Calendar calendar = Calendar.getInstance();
                                    ArrayList<OdItem> list = new ArrayList<>();
                                    try {
                                        Date startOfVideoDt = timeFormat.parse(dateTime);
                                        calendar.setTime(startOfVideoDt);
                                        calendar.add(Calendar.MILLISECOND, 10);
                                        Date d = calendar.getTime();
                                        dateTime = timeFormat.format(d);
                                    } catch (ParseException e) {
                                        Log.e("AiCam_Debug", "[" + PlaybackplayingActivity.class.getSimpleName() + "] addIntervalMoveOdInfo()-1, Exception:" + e.toString());
                                    }
                                    double centerX = odInfoList.get(i).getItems().get(0).getCenterX() + (odInfoList.get(j).getItems().get(0).getCenterX() - odInfoList.get(i).getItems().get(0).getCenterX()) / (double) timediffsize * k;
                                    double centerY = odInfoList.get(i).getItems().get(0).getCenterY() + (odInfoList.get(j).getItems().get(0).getCenterY() - odInfoList.get(i).getItems().get(0).getCenterY()) / (double) timediffsize * k;
                                    list.add(new OdItem(String.valueOf(k), String.valueOf(odInfoList.get(i).getItems().get(0).getCenterX()),
                                            String.valueOf(odInfoList.get(i).getItems().get(0).getCenterY()),
                                            String.valueOf(centerX),
                                            String.valueOf(centerY), k,
                                            timediffsize, 4, 960, 540,
                                            centerX, centerY, odInfoList.get(i).getItems().get(0).getZoomRange()));
                                    PlanGroup group = new PlanGroup(dateTime, 1, list, 1);
                                    fakeInfoList.add(group);
                                }
                            }
                        }
                        else if (odInfoList.get(i).getPriority() == 1 && odInfoList.get(j).getPriority() == 0) {
                            // Tracking followed by general: fakes drift from i's center back to
                            // the frame middle (50, 50) and are priority 0, so drawOdTick eases
                            // the zoom toward the current group's.
                            if (utDiff >= 10) {
                                String dateTime = odInfoList.get(i).getTitle();
                                int timediffsize = (int) (utDiff / 10);
                                for (int k = 0; k < timediffsize - 1; k++) {
                                    Calendar calendar = Calendar.getInstance();
                                    ArrayList<OdItem> list = new ArrayList<>();
                                    try {
                                        Date startOfVideoDt = timeFormat.parse(dateTime);
                                        calendar.setTime(startOfVideoDt);
                                        calendar.add(Calendar.MILLISECOND, 10);
                                        Date d = calendar.getTime();
                                        dateTime = timeFormat.format(d);
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }

                                    // Move back towards the center of the frame.
                                    double centerX = odInfoList.get(i).getItems().get(0).getCenterX() + (50.0 - odInfoList.get(i).getItems().get(0).getCenterX()) / (double) timediffsize * k;
                                    double centerY = odInfoList.get(i).getItems().get(0).getCenterY() + (50.0 - odInfoList.get(i).getItems().get(0).getCenterY()) / (double) timediffsize * k;
                                    list.add(new OdItem(String.valueOf(k), String.valueOf(odInfoList.get(i).getItems().get(0).getCenterX()),
                                            String.valueOf(odInfoList.get(i).getItems().get(0).getCenterY()),
                                            String.valueOf(centerX),
                                            String.valueOf(centerY), k,
                                            timediffsize, 4, 960, 540,
                                            centerX, centerY, odInfoList.get(i).getItems().get(0).getZoomRange()));
                                    PlanGroup group = new PlanGroup(dateTime, 1, list, 0);
                                    fakeInfoList.add(group);
                                }
                            }
                        }
                        else if (odInfoList.get(i).getPriority() == 0 && odInfoList.get(j).getPriority() == 1 && utDiff >= 10) {
                            String dateTime = odInfoList.get(i).getTitle();
                            int timediffsize = (int) (utDiff / 10);
                            for (int k = 0; k < timediffsize - 1; k++) {
                                Calendar calendar = Calendar.getInstance();
                                ArrayList<OdItem> list = new ArrayList<>();
                                try {
                                    Date startOfVideoDt = timeFormat.parse(dateTime);
                                    calendar.setTime(startOfVideoDt);
                                    calendar.add(Calendar.MILLISECOND, 10);
                                    Date d = calendar.getTime();
                                    dateTime = timeFormat.format(d);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                double centerX = odInfoList.get(i).getItems().get(0).getCenterX() + (odInfoList.get(j).getItems().get(0).getCenterX() - odInfoList.get(i).getItems().get(0).getCenterX()) / (double) timediffsize * k;
                                double centerY = odInfoList.get(i).getItems().get(0).getCenterY() + (odInfoList.get(j).getItems().get(0).getCenterY() - odInfoList.get(i).getItems().get(0).getCenterY()) / (double) timediffsize * k;
                                list.add(new OdItem(String.valueOf(k), String.valueOf(odInfoList.get(i).getItems().get(0).getCenterX()),
                                        String.valueOf(odInfoList.get(i).getItems().get(0).getCenterY()),
                                        String.valueOf(centerX),
                                        String.valueOf(centerY), k,
                                        timediffsize, 4, 960, 540,
                                        centerX, centerY, odInfoList.get(i).getItems().get(0).getZoomRange()));
                                PlanGroup group = new PlanGroup(dateTime, 1, list, 2);
                                fakeInfoList.add(group);
                            }
                        }
                        // The outer loop resumes at j, which the next round treats as the new i,
                        // so each pair is handled once.
                        i = j - 1;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Adds interpolated entries that move from the frame center to the first OD entry.
     */
    private void addTailOdInfo() {
        if (odFileId == null) {
            return;
        }

        new ArrayList<OdItem>();
        int i = 0;
        // Finds the first group with items; when none has any, index 0 is used.
        while (true) {
            if (i >= odInfoList.size()) {
                i = 0;
                break;
            }
            if (odInfoList.get(i).getCount() > 0) {
                break;
            }
            i++;
        }
        // Runs before averageOdInfo and reduceOdInfo, so the target is the parsed group, and its
        // fakes are the first entries of fakeInfoList.
        String dateTime = odInfoList.get(i).getTitle();

        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.getDefault());
        Calendar calFirstDt = Calendar.getInstance();
        Calendar calOdDt = Calendar.getInstance();
        long utDiff = 0;
        // The lead-in ends at the first record and lasts at most one second. Example: start
        // 10:00:00.000 and first record 10:00:00.400: one second earlier lies before the start, so
        // the lead-in runs from the start for 400 ms. With the first record at 10:00:05.000 it
        // runs from 10:00:04.000 for 1000 ms.
        try {
            Date dtFirstDt = timeFormat.parse(firstDateTime);
            calFirstDt.setTime(dtFirstDt);
            Date dtOdDt = timeFormat.parse(startOfVideoTime);
            calOdDt.setTime(dtOdDt);
            calFirstDt.add(Calendar.MILLISECOND, -1000);
            if (calFirstDt.getTimeInMillis() < calOdDt.getTimeInMillis()) {
                dateTime = startOfVideoTime;
                utDiff = Math.abs(dtFirstDt.getTime() - dtOdDt.getTime());
            }
            else {
                dateTime = timeFormat.format(calFirstDt.getTime());
                utDiff = 1000;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // 400 ms gives timediffsize 40 and 39 fakes, k 0 to 38, whose centers move from the middle
        // (50, 50) toward the first group's center; priority 2 makes drawOdTick ramp the zoom up
        // from 1.0 before the first record.
        if (utDiff >= 10) {
            int timediffsize = (int) (utDiff / 10);
            for (int k = 0; k < timediffsize - 1; k++) {
                Calendar calendar = Calendar.getInstance();
                ArrayList<OdItem> list = new ArrayList<>();
                try {
                    Date startOfVideoDt = timeFormat.parse(dateTime);
                    calendar.setTime(startOfVideoDt);
                    calendar.add(Calendar.MILLISECOND, 10);
                    Date d = calendar.getTime();
                    dateTime = timeFormat.format(d);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                double centerX = (odInfoList.get(i).getItems().get(0).getCenterX() - 50.0) / (double) timediffsize * k + 50.0;
                double centerY = (odInfoList.get(i).getItems().get(0).getCenterY() - 50.0) / (double) timediffsize * k + 50.0;
                list.add(new OdItem(String.valueOf(k), String.valueOf(odInfoList.get(i).getItems().get(0).getCenterX()),
                        String.valueOf(odInfoList.get(i).getItems().get(0).getCenterY()),
                        String.valueOf(centerX),
                        String.valueOf(centerY), k,
                        timediffsize, 4, 960, 540,
                        centerX, centerY, odInfoList.get(i).getItems().get(0).getZoomRange()));
                PlanGroup group = new PlanGroup(dateTime, 1, list, 2);
                fakeInfoList.add(group);
            }
        }
    }

    /**
     * Copies the remaining elements into a new ArrayList; averageOdInfo uses it to replace
     * odInfoList with a copy of mergedInfoList.
     */
    public static <T> List<T> iteratorToList(Iterator<T> iterator) {
        List<T> list = new ArrayList<T>();
        while (iterator.hasNext()) {
            list.add(iterator.next());
        }
        return list;
    }

    /**
     * Used when pendingDeviceId is empty. Loads the "AicamFavorite" folder, and the favorite chain
     * continues from the result message.
     */
    private void startLoadFavorites() {
        com.teltario.aicam.aicam_android.task.FavoriteFolderTask ledt = new com.teltario.aicam.aicam_android.task.FavoriteFolderTask(messageHandler, "AicamFavorite", 1);
        ledt.start();
    }

    /**
     * Removes the favorite file id from the device map.
     */
    private void removeFavorite() {
        try {
            // Called after an unfavorite, or a delete of an AICAM_ clip, succeeds; a failure is
            // only logged.
            settings.deviceNatMap.remove(favoriteKey);
        }
        catch (Exception e) {
            Log.e("AiCam_Debug", "[" + PlaybackplayingActivity.class.getSimpleName() + "] " + e.toString());
        }
    }

    /**
     * For getting the OD information
     */
    private void downloadOdInfo(final String address) {
        // The download runs on a plain thread and the parsing runs there too, filling the OD lists
        // before the done message is posted, so the main thread only reads them after playMovie is
        // triggered.
        new Thread() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    URL myFileUrl = new URL(address);
                    conn = (HttpURLConnection) myFileUrl.openConnection();
                    // Five-second connect and read timeouts; any response other than HTTP 200
                    // leaves the OD lists empty.
                    conn.setConnectTimeout(5 * 1000);
                    conn.setReadTimeout(5 * 1000);
                    conn.setRequestMethod("GET");
                    int response = conn.getResponseCode();
                    if (response == HttpURLConnection.HTTP_OK) {
                        InputStream isrc = conn.getInputStream();
                        try {
                            parseOdStream(isrc);
                        }
                        finally {
                            isrc.close();
                        }
                    }
                }
                catch (Exception e) {
                    Log.e("AiCam_Debug", "[" + getClass().getSimpleName() + "] " + e.toString());
                }
                finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                    // Posted in finally, so playback starts whether the download and parse
                    // succeeded, failed or threw; dispatchStatus turns this message into
                    // playMovie.
                    Message msg = Message.obtain();
                    msg.what = 1005;
                    msg.arg1 = 10057;
                    msg.obj = "DownloadOD_DONE";
                    messageHandler.sendMessage(msg);
                }
            }
        }.start();
    }

    /**
     * Checks if the controls are shown.
     * @return The visibility of controls.
     */
    private boolean isControlsShown() {
        return playPauseView.getVisibility() == View.VISIBLE;
    }

    /**
     * Runs a server request for the given command on a separate thread.
     * @param cgiCommand Command string.
     */
    private void startCommand(String cgiCommand) {
        // ServerRequestRunnable gets the command and messageHandler. dispatchStatus handles
        // messages whose obj is checkInternet: with internet, their taskname goes to
        // handleTaskFailure, which takes both the numeric codes and the Unfavorite and DeleteVideo
        // names passed here; without it, a dialog ends the activity.
        new Thread(new com.teltario.aicam.aicam_android.network.ServerRequestRunnable(messageHandler, cgiCommand)).start();
    }

    /**
     * Handler class to manage delayed auto-hide on controls.
     */
    private static class HideControlsTask implements Runnable {
        private WeakReference<Context> activityRef;

        HideControlsTask(Context context) {
            activityRef = new WeakReference<>(context);
        }
        @Override
        public void run() {
            PlaybackplayingActivity currentActivity = (PlaybackplayingActivity) activityRef.get();
            // isFinishing is checked so there won't be access to a destroyed activity's reference.
            if (currentActivity != null && !currentActivity.isFinishing()) {
                currentActivity.setCloseVisible(false);
                currentActivity.setOdVisible(false);
                currentActivity.setControlsVisible(false);
            }
        }
    }

    /**
     * Handler class to update the seek bar as time passes.
     */
    private static class ProgressUpdateTask implements Runnable {
        private WeakReference<Context> activityRef;

        ProgressUpdateTask(Context context) {
            activityRef = new WeakReference<>(context);
        }

        @Override
        public void run() {
            PlaybackplayingActivity currentActivity = (PlaybackplayingActivity) activityRef.get();
            // The loop ends by itself once the activity is gone or finishing, because the repost
            // at the bottom sits inside this check.
            if (currentActivity != null && !currentActivity.isFinishing()) {
                // Make sure player is playing before we update UI.
                if (currentActivity.player.getState() == MediaPlayer.PlayerState.Started) {
                    // Example: position 83,250 ms of 605,000 gives 01:23 / 10:05. The bar's range
                    // is the duration in ms, and setProgress reaches onProgressChanged with
                    // fromUser false, which is where a pending seek is applied to the overlay.
                    int durationMillis = Long.valueOf(currentActivity.player.getStreamDuration()).intValue();
                    int currentMillis = Long.valueOf(currentActivity.player.getStreamPosition()).intValue();

                    int currentMinutes = currentMillis / 1000 / 60;
                    int currentSeconds = currentMillis / 1000 % 60;
                    int durationMinutes = durationMillis / 1000 / 60;
                    int durationSeconds = durationMillis / 1000 % 60;

                    String durationText = String.format(Locale.getDefault(), "%02d:%02d / %02d:%02d", currentMinutes, currentSeconds, durationMinutes, durationSeconds);
                    currentActivity.seekBar.setMax(durationMillis);
                    currentActivity.seekBar.setProgress(currentMillis);
                    currentActivity.durationText.setText(durationText);
                    // Keeps the sub player at least as large as the overlay's last locked canvas.
                    if (currentActivity.odSurface != null) {
                        currentActivity.subPlayer.setMinimumHeight(currentActivity.odSurface.canvasHeight);
                        currentActivity.subPlayer.setMinimumWidth(currentActivity.odSurface.canvasWidth);
                    }
                }
                else if (currentActivity.endReached) {
                    // Runs once after PLP_EOS: shows the full duration and the replay icon, stops
                    // both OD timers and clears startedPlayer so the next play repeats the
                    // two-player handshake.
                    int durationMillis = Long.valueOf(currentActivity.player.getStreamDuration()).intValue();
                    int durationMinutes = durationMillis / 1000 / 60;
                    int durationSeconds = durationMillis / 1000 % 60;
                    String durationText = String.format(Locale.getDefault(), "%02d:%02d / %02d:%02d", durationMinutes, durationSeconds, durationMinutes, durationSeconds);
                    currentActivity.seekBar.setProgress(durationMillis);
                    currentActivity.durationText.setText(durationText);
                    currentActivity.playPauseView.setImageDrawable(ContextCompat.getDrawable(currentActivity, R.drawable.ic_replay_white_24dp));
                    currentActivity.endReached = false;
                    currentActivity.resumedFromPause = false;
                    if (currentActivity.odSurface != null) {
                        currentActivity.odSurface.stopTimer();
                    }
                    currentActivity.stopOdTimer();
                    currentActivity.startedPlayer = ""; // Restart after replaying
                    currentActivity.subPlayerStarted = false;
                }

                // For handling synchronization between two players.
                if (currentActivity.startedPlayer.equals("player")) {
                    // Sometimes when playing main video player has not yet begun but sub video has.
                    if (
                            currentActivity.player.getState() == MediaPlayer.PlayerState.Started
                        &&  currentActivity.subPlayer.getState() == MediaPlayer.PlayerState.Started) {
                        // Both players are set to the main player's position, e.g. main at 4,200
                        // ms and sub at 4,350 ms both land on 4,200. The handshake then ends with
                        // setfinished, so this runs once per play.
                        int playerTime = Long.valueOf(currentActivity.player.getStreamPosition()).intValue();
                        int subPlayerTime = Long.valueOf(currentActivity.subPlayer.getStreamPosition()).intValue();

                        if (playerTime != subPlayerTime) {
                            currentActivity.player.setStreamPosition((long) playerTime);
                            currentActivity.subPlayer.setStreamPosition((long) playerTime);
                        }

                        currentActivity.startedPlayer = "setfinished";
                        // Old text can be overwritten after status messages are set over subViews.
                        currentActivity.removeSubViews();
                    }
                }
                else if (currentActivity.startedPlayer.endsWith("subPlayer")) {
                    // Mirror case where the sub player succeeded first: its position wins.
                    if (
                            currentActivity.player.getState() == MediaPlayer.PlayerState.Started
                        &&  currentActivity.subPlayer.getState() == MediaPlayer.PlayerState.Started) {
                        int playerTime = Long.valueOf(currentActivity.player.getStreamPosition()).intValue();
                        int subPlayerTime = Long.valueOf(currentActivity.subPlayer.getStreamPosition()).intValue();

                        if (playerTime != subPlayerTime) {
                            currentActivity.player.setStreamPosition((long) subPlayerTime);
                            currentActivity.subPlayer.setStreamPosition((long) subPlayerTime);
                        }

                        currentActivity.startedPlayer = "setfinished";
                        currentActivity.removeSubViews();
                    }
                }

                // 500 ms polling interval, so the seek bar and label can trail the picture by up
                // to that much.
                currentActivity.positionHandler.postDelayed(this, 500);
            }
        }
    }

    /**
     * Handler class which listens for Handler.Message.
     */
    private static class PlaybackHandler extends Handler {
        private WeakReference<Context> activityRef;

        /**
         * Created in onCreate on the main thread, so every task, player callback and worker thread
         * posting here is handled on the UI thread; the weak reference lets a finished activity be
         * collected while messages are still queued.
         */
        public PlaybackHandler(Context context) {
            activityRef = new WeakReference<>(context);
        }

        /**
         * Executes needed operations regarding the add/remove favorites tasks.
         * @param msg Message to be handled
         */
        private void handleFavoriteMessage(Message msg) {
            PlaybackplayingActivity currentActivity = (PlaybackplayingActivity) activityRef.get();
            int msgArg1 = msg.arg1;
            switch (msgArg1) {
                // With a pending device id a fresh deviceNatMap is created and the copy starts;
                // otherwise the favorite folder is created first.
                case 10033:
                    // Before length() runs, pendingDeviceId must be non-null. The null test here comes
                    // second, so it never protects the call.
                    if (currentActivity.settings.pendingDeviceId.length() != 0 && currentActivity.settings.pendingDeviceId != null) {
                        currentActivity.settings.deviceNatMap = new android.support.v4.util.ArrayMap<>();
                        currentActivity.startAddFavorite();
                        return;
                    }
                    currentActivity.startAddFavoriteById();
                    return;
                // These codes break out to the startCommand at the bottom; handleTaskFailure shows
                // the favorite failure for 10034, 10036 and 10038.
                case 10034:
                case 10038:
                    break;
                case 10035:
                    // The copy's new file id becomes favoriteId and is renamed to favoriteKey
                    // next.
                    currentActivity.favoriteId = msg.getData().getString("fav_fileId", "");
                    currentActivity.startAddFavoriteNamed(currentActivity.favoriteId);
                    return;
                case 10036:
                    // Only a status of 216 sends the chain back to folder creation; any other
                    // status falls through to the internet check like 10034.
                    if (msg.getData().getString("status", "").equals(String.valueOf(216))) {
                        currentActivity.startAddFavoriteById();
                        return;
                    }
                    break;
                // Rebuilds deviceNatMap and starts the copy, as 10033 does when a device id is
                // pending.
                case 10037:
                    currentActivity.settings.deviceNatMap = new android.support.v4.util.ArrayMap<>();
                    currentActivity.startAddFavorite();
                    return;
                // Removal succeeded. Unfavorite of a non-AICAM_ clip just swaps back to the
                // favorite button; Unfavorite of an AICAM_ clip and any DeleteVideo end the
                // activity with removeFileID set to fileId in the result.
                case 100325: {
                    String taskName = msg.getData().getString("taskname", "");
                    switch (taskName) {
                        case "Unfavorite": {
                            Toast toast = Toast.makeText(currentActivity, currentActivity.getString(R.string.toast_msg_removefavoritedone), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                            toast.show();
                            currentActivity.removeFavorite();
                            currentActivity.favoriteProgress.setVisibility(View.INVISIBLE);
                            if (!currentActivity.isAicamFile) {
                                currentActivity.favoriteButton.setVisibility(View.VISIBLE);
                                return;
                            }
                            break;
                        }
                        case "DeleteVideo": {
                            Toast toast = Toast.makeText(currentActivity, currentActivity.getString(R.string.toast_msg_deletevideodone), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                            toast.show();
                            if (currentActivity.isAicamFile) {
                                currentActivity.removeFavorite();
                            }
                            break;
                        }
                        default:
                            return;
                    }
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("removeFileID", currentActivity.fileId);
                    intent.putExtras(bundle);
                    currentActivity.setResult(RESULT_OK, intent);
                    currentActivity.closeButton.performClick();
                    return;
                }
                // Forwards the task name to startCommand; see startCommand for where its answer is
                // handled.
                case 100326:
                    currentActivity.startCommand(msg.getData().getString("taskname", ""));
                    return;
                // Add succeeded: the key is recorded and the unfavorite button replaces the
                // spinner.
                case 100327: {
                    Toast toast = Toast.makeText(currentActivity, currentActivity.getString(R.string.toast_msg_addfavoritedone), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    toast.show();
                    currentActivity.putFavorite();
                    currentActivity.favoriteProgress.setVisibility(View.INVISIBLE);
                    currentActivity.unfavoriteButton.setVisibility(View.VISIBLE);
                    return;
                }
                // handleTaskFailure answers this code with showFavoriteFailed.
                case 100328:
                    currentActivity.startCommand(String.valueOf(msg.arg1));
                    return;
                default:
                    return;
            }
            // Only 10034, 10038 and a 10036 without status 216 reach this line.
            currentActivity.startCommand(String.valueOf(msg.arg1));
        }

        /**
         * Executes needed operations regarding the file download task.
         * @param msg Message to be handled
         */
        private void handleDownloadMessage(Message msg) {
            final PlaybackplayingActivity currentActivity = (PlaybackplayingActivity) activityRef.get();
            int msgArg1 = msg.arg1;
            switch (msgArg1) {
                case 100210:
                    // An empty path ends the download without a scan or toast, but the button
                    // comes back either way.
                    String filePathStr = msg.getData().getString("filepath", "");

                    if (filePathStr.length() > 0) {
                        // Rescans media files.
                        MediaScannerConnection.scanFile(currentActivity, new String[] { filePathStr }, new String[] { "video/mp4" }, null);
                        Toast toast = Toast.makeText(currentActivity, currentActivity.getString(R.string.toast_msg_downloaddone), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                        toast.show();
                    }

                    currentActivity.downloadProgress.setVisibility(View.INVISIBLE);
                    currentActivity.downloadButton.setVisibility(View.VISIBLE);
                    break;
                // Passes the code to startCommand; with internet available, handleTaskFailure
                // shows the download-failed dialog for it.
                case 100211:
                    currentActivity.startCommand(String.valueOf(msgArg1));
                    break;
                case 100212:
                    // DecimalFormat 0.00 keeps two decimals, e.g. 42.5 becomes 42.50 %; the text
                    // goes to playbackProgressText, not next to the download spinner.
                    double progress = msg.getData().getDouble("dlProgress");
                    DecimalFormat df = new DecimalFormat("0.00");
                    String value = df.format(progress) + " %";
                    currentActivity.playbackProgressText.setText(value);
                    break;
                case 100213:
                    // A fresh alert replaces any shown one; its OK button closes the player
                    // through the close button's handler.
                    if (currentActivity.progressDialog != null)
                        currentActivity.progressDialog.dismiss();

                    if (currentActivity.alertDialog.isShowing())
                        currentActivity.alertDialog.dismiss();

                    currentActivity.alertDialog = new AlertDialog.Builder(currentActivity).create();
                    currentActivity.alertDialog.setMessage(currentActivity.getString(R.string.alertdialog_msg_caexception));
                    currentActivity.alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, currentActivity.getString(R.string.alertdialog_btn_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            currentActivity.closeButton.performClick();
                        }
                    });
                    currentActivity.alertDialog.show();
                    break;
                default:
                    break;
            }
        }

        /**
         * Executes needed operations when special task failures occur.
         * @param failTask Identifier which task failed
         */
        private void handleTaskFailure(String failTask) {
            PlaybackplayingActivity currentActivity = (PlaybackplayingActivity) activityRef.get();
            // Non-numeric task names, such as Unfavorite or DeleteVideo, stay at -1.
            int intStatus = -1;
            try {
                intStatus = Integer.valueOf(failTask);
            }
            catch (NumberFormatException e) {
            }
            // Decision table: 10034, 10036, 10038 and 100328 reach showFavoriteFailed at the
            // bottom; 100211 shows the download-failed dialog; Unfavorite restores the unfavorite
            // button with a toast; DeleteVideo closes the progress dialog with a toast; any other
            // value does nothing.
            if (intStatus != 10034 && intStatus != 10036 && intStatus != 10038) {
                if (intStatus == 100211) {
                    if (currentActivity.alertDialog.isShowing())
                        currentActivity.alertDialog.dismiss();

                    currentActivity.alertDialog = new AlertDialog.Builder(currentActivity).create();
                    currentActivity.alertDialog.setTitle(currentActivity.getString(R.string.alertdialog_title_connfail));
                    currentActivity.alertDialog.setMessage(currentActivity.getString(R.string.alertdialog_msg_downloadfail));
                    currentActivity.alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, currentActivity.getString(R.string.alertdialog_btn_ok), currentActivity.dialogCancelListener);
                    currentActivity.alertDialog.show();
                    return;
                }
                if (intStatus != 100328) {
                    switch (failTask) {
                        case "Unfavorite":
                            Toast toast2 = Toast.makeText(currentActivity, currentActivity.getString(R.string.toast_msg_removefavoritefail), Toast.LENGTH_LONG);
                            toast2.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                            toast2.show();
                            currentActivity.favoriteProgress.setVisibility(View.INVISIBLE);
                            currentActivity.unfavoriteButton.setVisibility(View.VISIBLE);
                            return;
                        case "DeleteVideo":
                            currentActivity.progressDialog.dismiss();
                            Toast toast3 = Toast.makeText(currentActivity, currentActivity.getString(R.string.toast_msg_deletevideofail), Toast.LENGTH_LONG);
                            toast3.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                            toast3.show();
                            return;
                        default:
                            return;
                    }
                }
            }
            currentActivity.showFavoriteFailed();
        }

        /**
         * Handles messages sent by player for updating UI.
         * @param msg Message to be handled
         */
        private void handlePlayerStatus(Message msg) {
            PlaybackplayingActivity currentActivity = (PlaybackplayingActivity) activityRef.get();
            // forValue maps the raw arg2 back to the enum; playMovie's callback only posts codes
            // for which it is non-null.
            MediaPlayer.PlayerNotifyCodes notifyCodes = MediaPlayer.PlayerNotifyCodes.forValue(msg.arg2);
            switch (notifyCodes) {
                case PLP_BUILD_SUCCESSFUL:
                case PLP_PLAY_STOP:
                case VRP_FIRSTFRAME:
                case CP_RECORD_STARTED:
                case CP_RECORD_STOPPED:
                    break;
                // First play notification after resetZoomFlags: unless this is a resume from
                // pause, both draw indexes go back to 0 and the OD timer restarts from
                // odStartTime.
                case PLP_PLAY_PLAY:
                    if (!currentActivity.odStarted) {
                        currentActivity.odStarted = true;
                        if (!currentActivity.resumedFromPause) {
                            currentActivity.odDrawIndex = 0;
                            currentActivity.fakeDrawIndex = 0;
                            currentActivity.initOdTimeline(currentActivity.odStartTime);
                        }
                    }
                    break;
                // The surface request marks the player Busy and reveals its view.
                case VRP_NEED_SURFACE:
                    currentActivity.playerState = LiveviewFragment.PlayerState.Busy;
                    currentActivity.showPlayerView();
                    break;
                // In dual mode the first player to succeed pauses itself and records its name in
                // startedPlayer; when the main player succeeds second it starts the waiting sub
                // player and, with an OD file, restarts the OD timeline from the beginning. Single
                // mode only marks the player ready.
                case PLP_PLAY_SUCCESSFUL:
                    currentActivity.playerState = LiveviewFragment.PlayerState.ReadyForUse;
                    if (currentActivity.isDualPlayerMode()) {
                        if (currentActivity.startedPlayer.isEmpty()) {
                            currentActivity.startedPlayer = "player";
                            currentActivity.player.Pause();
                        }
                        else {
                            currentActivity.subPlayer.Play();
                            if (currentActivity.odFileId != null && currentActivity.odFileId.length() > 0) {
                                currentActivity.odDrawIndex = 0;
                                currentActivity.fakeDrawIndex = 0;
                                currentActivity.initOdTimeline(currentActivity.odStartTime);
                            }
                        }
                    }
                    break;
                // eofHandled makes the end handling run once per play; endReached hands the UI
                // part to ProgressUpdateTask.
                case PLP_EOS:
                    if (!currentActivity.eofHandled) {
                        currentActivity.eofHandled = true;
                        currentActivity.endReached = true;
                        currentActivity.player.Stop();
                        currentActivity.subPlayer.Stop();
                        currentActivity.stopOdTimer();
                    }
                    break;
                case PLP_CLOSE_STARTING:
                    currentActivity.playerState = LiveviewFragment.PlayerState.Busy;
                    currentActivity.playerOpened = false;
                    break;
                case PLP_CLOSE_SUCCESSFUL:
                    currentActivity.playerState = LiveviewFragment.PlayerState.ReadyForUse;
                    // Requests a garbage collection after a close; the player is marked unopened
                    // so playMovie opens it again next time.
                    System.gc();
                    currentActivity.playerOpened = false;
                    break;
                case PLP_CLOSE_FAILED:
                    currentActivity.playerState = LiveviewFragment.PlayerState.ReadyForUse;
                    break;
                // Failures mark the player unopened so a later playMovie opens it instead of only
                // closing it.
                case CP_CONNECT_FAILED:
                case PLP_BUILD_FAILED:
                case PLP_PLAY_FAILED:
                case PLP_ERROR:
                case CP_INTERRUPTED:
                    currentActivity.playerState = LiveviewFragment.PlayerState.ReadyForUse;
                    currentActivity.playerOpened = false;
                    break;
                case CP_STOPPED:
                case VDP_STOPPED:
                case VRP_STOPPED:
                case ADP_STOPPED:
                case ARP_STOPPED:
                    // Closes only when no other transition has marked the player Busy; the state
                    // is ready again right after Close returns.
                    if (currentActivity.playerState != LiveviewFragment.PlayerState.Busy) {
                        currentActivity.playerState = LiveviewFragment.PlayerState.Busy;
                        currentActivity.player.Close();
                        currentActivity.playerState = LiveviewFragment.PlayerState.ReadyForUse;
                        currentActivity.playerOpened = false;
                    }
                    break;
                // Data timeouts and disconnects first check the internet; an open player is closed
                // and shows the play icon, and a tap in the Closed state reopens it through
                // playMovie.
                case CP_ERROR_NODATA_TIMEOUT:
                case CP_ERROR_DISCONNECTED:
                    String cgiCommand3 = "checkInternet";
                    currentActivity.startCommand(cgiCommand3);
                    if (currentActivity.playerOpened) {
                        currentActivity.player.Close();
                        currentActivity.playerState = LiveviewFragment.PlayerState.ReadyForUse;
                        currentActivity.playerOpened = false;
                        currentActivity.playPauseView.setImageDrawable(ContextCompat.getDrawable(currentActivity, R.drawable.play));
                    }
                    break;
                case CP_INIT_FAILED:
                    currentActivity.startCommand("checkInternet");
                    break;
                default:
                    // Any code not listed marks the player Busy, which blocks the stop branch
                    // above until a later code sets it ready.
                    currentActivity.playerState = LiveviewFragment.PlayerState.Busy;
                    break;
            }
        }

        /**
         * Handles messages sent by subPlayer for updating UI.
         * The notify codes are matched by their ordinal.
         * @param msg Message to be handled
         */
        private void handleSubPlayerStatus(Message msg) {
            PlaybackplayingActivity currentActivity = (PlaybackplayingActivity) activityRef.get();
            MediaPlayer.PlayerNotifyCodes notifyCodes2 = MediaPlayer.PlayerNotifyCodes.forValue(msg.arg2);
            // Because the codes are compared by enum ordinal, each branch depends on the SDK
            // enum's declaration order; a reordered enum would route codes to other branches.
            int codeOrdinal = notifyCodes2.ordinal();
            switch (codeOrdinal) {
                case 8:
                    System.gc();
                    break;
                case 18:
                case 2:
                case 14:
                case 45:
                case 11:
                    break;
                // Rebuilds the overlay on the sub player from reducedInfoList at index 0, unless
                // play resumed after a pause, in which case the running overlay keeps its place.
                case 12:
                    if (!currentActivity.resumedFromPause) {
                        currentActivity.canvasLayout.removeView(currentActivity.odSurface);
                        currentActivity.initOdView(currentActivity, currentActivity.reducedInfoList, currentActivity.odStartTime, 0, currentActivity.subPlayer, currentActivity.fakeInfoList);
                        currentActivity.canvasLayout.addView(currentActivity.odSurface);
                    }
                    break;
                case 44:
                    currentActivity.showSubPlayerView();
                    break;
                // Handshake from the sub player's side: first to succeed pauses itself; second
                // starts the main player and, with an OD file, creates and attaches the overlay.
                case 5:
                    currentActivity.playerState = LiveviewFragment.PlayerState.ReadyForUse;
                    Log.i("PlaybackplayingAct", "=Status subPlayer PLP_PLAY_SUCCESSFUL:mEndOfVideoTime=" + currentActivity.endOfVideoTime + ", mStartOfVideoTime=" + currentActivity.startOfVideoTime + ", mOdFilePrefixStr" + currentActivity.odStartTime);
                    Log.i("PlaybackplayingAct", "player.getState(): " + currentActivity.player.getState());
                    Log.i("PlaybackplayingAct", "subPlayer.getState(): " + currentActivity.subPlayer.getState());

                    if (currentActivity.startedPlayer.isEmpty()) {
                        currentActivity.startedPlayer = "subPlayer";
                        currentActivity.subPlayer.Pause();
                    }
                    else {
                        currentActivity.player.Play();
                        if (currentActivity.odFileId != null && currentActivity.odFileId.length() > 0) {
                            Log.i("PlaybackplayingAct", "=Status PLP_PLAY_SUCCESSFUL subPlayer getChildCount:" + currentActivity.canvasLayout.getChildCount() + ", getParent:" + currentActivity.canvasLayout.getParent());
                            currentActivity.initOdView(currentActivity, currentActivity.reducedInfoList, currentActivity.odStartTime, 0, currentActivity.subPlayer, currentActivity.fakeInfoList);
                            currentActivity.canvasLayout.addView(currentActivity.odSurface);
                        }
                    }
                    Log.i("PlaybackplayingAct", "player.getState(): " + currentActivity.player.getState());
                    Log.i("PlaybackplayingAct", "subPlayer.getState(): " + currentActivity.subPlayer.getState());
                    break;
                case 21:
                case 25:
                case 26:
                    break;
                case 23:
                case 39:
                case 42:
                case 51:
                case 53:
                    // Closes the sub player unless a transition has marked the shared state Busy;
                    // it also clears playerOpened, which the main player's branches read.
                    if (currentActivity.playerState != LiveviewFragment.PlayerState.Busy) {
                        currentActivity.playerState = LiveviewFragment.PlayerState.Busy;
                        currentActivity.subPlayer.Close();
                        currentActivity.playerState = LiveviewFragment.PlayerState.ReadyForUse;
                        currentActivity.playerOpened = false;
                    }
                    break;
                case 29:
                case 22:
                    // Same as the main player's connection-loss branch, but only the sub player is
                    // closed.
                    String cgiCommand3 = "checkInternet";
                    currentActivity.startCommand(cgiCommand3);
                    if (currentActivity.playerOpened) {
                        currentActivity.subPlayer.Close();
                        currentActivity.playerState = LiveviewFragment.PlayerState.ReadyForUse;
                        currentActivity.playerOpened = false;
                        currentActivity.playPauseView.setImageDrawable(ContextCompat.getDrawable(currentActivity, R.drawable.play));
                    }
                    break;
                case 24:
                    currentActivity.startCommand("checkInternet");
                    break;
                default:
                    // Unlisted codes mark the shared playerState Busy, as for the main player.
                    currentActivity.playerState = LiveviewFragment.PlayerState.Busy;
                    break;
            }
        }

        private void dispatchStatus(Message msg) {
            final PlaybackplayingActivity currentActivity = (PlaybackplayingActivity) activityRef.get();
            Object actionObject = msg.obj;
            // msg.obj names the source; an unknown name keeps status -1 and is ignored.
            String action = actionObject.toString();

            int status = -1;
            switch (action) {
                case "DownloadOD_DONE":
                    status = 0;
                    break;
                case "Player_Status":
                    status = 1;
                    break;
                case "subPlayer_Status":
                    status = 2;
                    break;
                case "checkInternet":
                    status = 3;
                    break;
            }
            switch (status) {
                case 0:
                    // The OD parse has finished or failed on the worker thread, so the players can
                    // open now.
                    currentActivity.playMovie(currentActivity.streamUrl);
                    break;
                case 1:
                    handlePlayerStatus(msg);
                    break;
                case 2:
                    handleSubPlayerStatus(msg);
                    break;
                // Internet check result: with internet, the task name goes to handleTaskFailure,
                // where a name it does not list has no effect; without it, a non-cancelable dialog
                // ends the activity through finishWithoutInternet.
                case 3: {
                    Bundle b1 = msg.getData();
                    boolean r1 = b1.getBoolean("isInternetAvailable");
                    String failTask = msg.getData().getString("taskname", "");
                    if (r1) {
                        handleTaskFailure(failTask);
                    } else {
                        if (currentActivity.progressDialog != null)
                            currentActivity.progressDialog.dismiss();
                        if (currentActivity.alertDialog.isShowing())
                            currentActivity.alertDialog.dismiss();
                        currentActivity.alertDialog = new AlertDialog.Builder(currentActivity).create();
                        currentActivity.alertDialog.setMessage(currentActivity.getString(R.string.alertdialog_msg_alertdialog_msg_settingfail_nointernet));
                        currentActivity.alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, currentActivity.getString(R.string.alertdialog_btn_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                currentActivity.finishWithoutInternet();
                            }
                        });
                        currentActivity.alertDialog.setCancelable(false);
                        currentActivity.alertDialog.show();
                    }
                    break;
                }
            }
        }

        @Override
        public void handleMessage(Message msg) {
            PlaybackplayingActivity currentActivity = (PlaybackplayingActivity) activityRef.get();
            // Messages that arrive after the activity is gone or finishing are dropped, so the
            // branches below use the activity without a null check.
            if (currentActivity != null && !currentActivity.isFinishing()) {
                switch (msg.what) {
                    case 1003:
                        handleFavoriteMessage(msg);
                        break;
                    case 1002:
                        handleDownloadMessage(msg);
                        break;
                    case 1005:
                        dispatchStatus(msg);
                        break;
                }
            }
        }
    }

    //od Animation

    String timerTimeText;
    /**
     * Index of the next odInfoList group drawOdTick waits for; reset to 0 on a fresh play and set
     * from odChangeCount after a seek.
     */
    public int odDrawIndex = 0;
    /**
     * Index of the next fake group drawOdTick waits for; it only advances when the clock hits that
     * group's time, so fakeInfoList must be in time order.
     */
    public int fakeDrawIndex = 0;
    /**
     * OD clock set by initOdTimeline and advanced 10 ms per drawOdTick; it is started alongside
     * the player but not read from its position.
     */
    Calendar timerCalendar;
    SimpleDateFormat timeFormat;
    /**
     * Snapshot of odInfoList's size taken when the timeline starts.
     */
    private int odCount;
    /**
     * Read by the OD timer task; while true the task sleeps in 500 ms steps.
     */
    public boolean paused = false;
    boolean odReached = false;

    private OdOverlayView odSurface;

    /**
     * Non-null only while the OD timer runs; startOdTimer does nothing while it is set.
     */
    private Timer odTimer = null;
    private TimerTask odTimerTask = null;

    /**
     * Clear the ArrayList of OD information and clear all params
     */
    public void clearOdLists() {
        odInfoList.clear();
        mergedInfoList.clear();
        fakeInfoList.clear();
        reducedInfoList.clear();
        // Clearing startedPlayer also restarts the two-player handshake on the next play.
        startedPlayer = "";
    }

    /**
     * Sets the OD start time from the start of the video.
     */
    private void initOdStartTime() {
        if (startOfVideoTime.length() > 0) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.getDefault());
            Calendar calendar = Calendar.getInstance();
            try {
                calendar.setTime(format.parse(startOfVideoTime));
                // Adding 0 ms only normalises the text: odStartTime becomes startOfVideoTime
                // reformatted, and stays unchanged when that does not parse.
                calendar.add(Calendar.MILLISECOND, 0);
                odStartTime = format.format(calendar.getTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses the OD JSON into the OD list, merging overlapping boxes of each entry.
     */
    private void parseOdJson(String json) {
        // Expects the array parseOdStream builds: index 0 holds StartDateTime, the last index
        // EndDateTime, and each index between a DateTime, a Count and an Item array of pixel
        // boxes.
        try {
            JSONArray array = new JSONArray(json);
            String dateTime = "";
            JSONArray items = null;
            int count = 0;
            for (int i = 0; i < array.length(); i++) {
                ArrayList<OdItem> list = new ArrayList<>();
                JSONObject object = array.getJSONObject(i);
                if (i == 0) {
                    startOfVideoTime = object.optString("StartDateTime");
                } else if (i == array.length() - 1) {
                    endOfVideoTime = object.optString("EndDateTime");
                } else {
                    dateTime = object.getString("DateTime");
                    count = object.getInt("Count");
                    items = object.getJSONArray("Item");
                }
                // Index 0 leaves dateTime empty, so firstDateTime takes the DateTime of index 1.
                if (firstDateTime.length() == 0) {
                    firstDateTime = dateTime;
                }
                // Groups without detections are not stored; index 0 always skips here because
                // count starts at 0.
                if (count <= 0) {
                    continue;
                }

                for (int k = 0; k < items.length(); k++) {
                    String id = items.getJSONObject(k).getString("ID");
                    String startX = items.getJSONObject(k).getString("sX");
                    String startY = items.getJSONObject(k).getString("sY");
                    String endX = items.getJSONObject(k).getString("eX");
                    String endY = items.getJSONObject(k).getString("eY");
                    int spanX = Math.abs(Integer.valueOf(endX) - Integer.valueOf(startX));
                    int spanY = Math.abs(Integer.valueOf(endY) - Integer.valueOf(startY));
                    int area = spanX * spanY;
                    int centerX = (Integer.valueOf(endX) + Integer.valueOf(startX)) / 2;
                    int centerY = (Integer.valueOf(endY) + Integer.valueOf(startY)) / 2;
                    double zoom;
                    // Zoom by box area in pixels: 8000 or more gets 1.6, or 3.0 with the center
                    // moved to the upper fifth when the box is more than 1.5 times taller than
                    // wide; 4000 to 7999 gets 4.0; smaller gets 6.0. Example: sX 100, sY 100, eX
                    // 160, eY 300 give 60 by 200, area 12000, tall, so center (130, 140) and zoom
                    // 3.0.
                    if (area >= 8000) {
                        // Tall objects are aimed at their upper part.
                        if (spanX * 1.5 < spanY) {
                            centerY = Integer.valueOf(startY) + spanY / 5;
                            zoom = 3.0;
                        } else {
                            zoom = 1.6;
                        }
                    } else if (area >= 4000) {
                        zoom = 4.0;
                    } else {
                        zoom = 6.0;
                    }
                    // For that example: 130*50/960 = 6 and |140*50/540 - 100| = |12 - 100| = 88.
                    int[] percent = toPercentPosition(centerX, centerY);
                    list.add(new OdItem(id, startX, startY, endX, endY, area, spanX, spanY, centerX, centerY, percent[0], percent[1], zoom));
                }

                // Merge boxes that overlap each other.
                ArrayList<String> mergedIds = new ArrayList<>();
                // Compares each later box j with each earlier box k. A pair stays apart only when
                // the centers are at least half of either box's width apart horizontally and at
                // least half of either box's height apart vertically; otherwise k becomes the
                // union of both and j is marked for removal.
                for (int j = list.size() - 1; j > 0; j--) {
                    for (int k = 0; k < j; k++) {
                        int distanceX = Math.abs(list.get(j).getCenterPixelX() - list.get(k).getCenterPixelX());
                        int distanceY = Math.abs(list.get(j).getCenterPixelY() - list.get(k).getCenterPixelY());
                        Math.min(Integer.valueOf(list.get(j).getY()).intValue(), Integer.valueOf(list.get(k).getY()).intValue());
                        Math.max(Integer.valueOf(list.get(j).getStartY()).intValue(), Integer.valueOf(list.get(k).getStartY()).intValue());
                        int minX = Math.min(Integer.valueOf(list.get(j).getStartX()).intValue(), Integer.valueOf(list.get(k).getStartX()).intValue());
                        int minY = Math.min(Integer.valueOf(list.get(j).getStartY()).intValue(), Integer.valueOf(list.get(k).getStartY()).intValue());
                        int maxX = Math.max(Integer.valueOf(list.get(j).getX()).intValue(), Integer.valueOf(list.get(k).getX()).intValue());
                        int maxY = Math.max(Integer.valueOf(list.get(j).getY()).intValue(), Integer.valueOf(list.get(k).getY()).intValue());
                        if (distanceX >= list.get(k).getSpanX() / 2 && distanceX >= list.get(j).getSpanX() / 2
                                && distanceY >= list.get(k).getSpanY() / 2 && distanceY >= list.get(j).getSpanY() / 2) {
                            continue;
                        }
                        int spanX = Math.abs(maxX - minX);
                        int spanY = Math.abs(maxY - minY);
                        int area = spanX * spanY;
                        int centerX = (maxX + minX) / 2;
                        int centerY = (maxY + minY) / 2;
                        double zoom;
                        // A union under 8000 gets zoom 4.0 or 6.0 like a single box; a larger
                        // union is kept only when it is tall, and then aims at its top edge with
                        // zoom 3.0; a large union that is not tall is not merged.
                        if (area < 8000) {
                            if (area >= 4000) {
                                zoom = 4.0;
                            } else {
                                zoom = 6.0;
                            }
                        } else {
                            if (!(spanX * 1.5 < spanY)) {
                                continue;
                            }
                            centerX = spanX / 2 + minX;
                            centerY = minY;
                            zoom = 3.0;
                        }
                        int[] percent = toPercentPosition(centerX, centerY);
                        list.set(k, new OdItem(list.get(k).getId(), String.valueOf(minX), String.valueOf(minY),
                                String.valueOf(maxX), String.valueOf(maxY), area, spanX, spanY,
                                centerX, centerY, percent[0], percent[1], zoom));
                        mergedIds.add(list.get(j).getId());
                    }
                }

                // Drops every box whose id was merged away. If an id was recorded twice, the
                // second remove() on the same element throws IllegalStateException, which is
                // logged while the loop goes on.
                Iterator<OdItem> iterator = list.iterator();
                while (iterator.hasNext()) {
                    String itemId = iterator.next().getId();
                    for (int m = 0; m < mergedIds.size(); m++) {
                        if (itemId.equals(mergedIds.get(m))) {
                            try {
                                iterator.remove();
                            } catch (Exception e) {
                                Log.e("AiCam_Debug", "[" + getClass().getSimpleName() + "] removeList:" + e.toString());
                            }
                        }
                    }
                }

                // Priority 1 (tracking) when all remaining boxes lie within 40 percent points
                // horizontally and 45 vertically of each other, which a single box always meets;
                // otherwise priority 0 (general).
                boolean continuity = true;
                for (int j = list.size() - 1; j > 0; j--) {
                    for (int k = 0; k < j; k++) {
                        double diffObjectSpanX = Math.abs(list.get(j).getCenterX() - list.get(k).getCenterX());
                        double diffObjectSpanY = Math.abs(list.get(j).getCenterY() - list.get(k).getCenterY());
                        if (diffObjectSpanX > 40 || diffObjectSpanY > 45) {
                            continuity = false;
                            break;
                        }
                    }
                    if (!continuity) {
                        break;
                    }
                }
                odInfoList.add(new PlanGroup(dateTime, list.size(), list, continuity ? 1 : 0));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the OD list with entries whose first item is averaged over groups of entries.
     */
    private void averageOdInfo() {
        if (odFileId == null) {
            return;
        }
        // Example with 13 groups: groupSize is 2, so the boundaries are indexes 1, 3, 5 and so on
        // up to 11; groupCount limits how many boundaries are tried.
        int groupSize = odInfoList.size() / 6;
        int groupCount = 0;
        for (int i = 0; i < odInfoList.size(); i++) {
            if (odInfoList.get(i).getPriority() == 0) {
                groupCount++;
            }
        }
        groupCount += 6;
        // First and last groups are copied. A middle priority-0 group is kept; a middle priority-1
        // group is kept only on a boundary, averaged over the groupSize groups ending there and
        // marked priority 1; other priority-1 groups are dropped. With fewer than 6 groups
        // groupSize is 0, no boundary matches, and every middle priority-1 group goes.
        for (int i = 0; i < odInfoList.size(); i++) {
            PlanGroup group;
            if (i == 0) {
                group = new PlanGroup(odInfoList.get(0).getTitle(), odInfoList.get(0).getCount(), odInfoList.get(0).getItems(),
                        odInfoList.get(0).getPriority());
            } else if (i != odInfoList.size() - 1) {
                for (int g = 0; g <= groupCount; g++) {
                    int lastIndex = groupSize * g - 1;
                    if (lastIndex != odInfoList.size() - 1) {
                        if (i == lastIndex) {
                            int sumX = 0;
                            int sumY = 0;
                            // Sums the first item's percent centers of indexes i down to
                            // (g-1)*groupSize, truncating to int at each step. Example: boundary 3
                            // with X centers 44.2 and 40.6 gives 44, then 84, averaged to 42.
                            for (int k = i; k > (g - 1) * groupSize - 1; k--) {
                                sumX = (int) (sumX + odInfoList.get(k).getItems().get(0).getCenterX());
                                sumY = (int) (sumY + odInfoList.get(k).getItems().get(0).getCenterY());
                            }
                            ArrayList<OdItem> list = new ArrayList<>();
                            for (int k = 0; k < odInfoList.get(i).getItems().size(); k++) {
                                if (k == 0) {
                                    OdItem first = odInfoList.get(i).getItems().get(0);
                                    list.add(new OdItem(String.valueOf(g), first.getStartX(), first.getStartY(), first.getX(),
                                            first.getY(), first.getIntervalCount(), first.getSpanX(), first.getSpanY(),
                                            first.getCenterPixelX(), first.getCenterPixelY(), sumX / groupSize, sumY / groupSize,
                                            first.getZoomRange()));
                                } else {
                                    list.add(odInfoList.get(i).getItems().get(k));
                                }
                            }
                            PlanGroup averaged = new PlanGroup(odInfoList.get(i).getTitle(), list.size(), list, 1);
                            mergedInfoList.add(averaged);
                        } else if (odInfoList.get(i).getPriority() == 0) {
                            mergedInfoList.add(odInfoList.get(i));
                            break;
                        }
                    }
                }
                continue;
            } else {
                group = new PlanGroup(odInfoList.get(i).getTitle(), odInfoList.get(i).getCount(), odInfoList.get(i).getItems(),
                        odInfoList.get(i).getPriority());
            }
            mergedInfoList.add(group);
        }
        // The old slots are nulled before the copy of mergedInfoList replaces the list;
        // mergedInfoList itself keeps the groups until clearOdLists.
        for (int i = 0; i < odInfoList.size(); i++) {
            odInfoList.set(i, null);
        }
        odInfoList = (ArrayList<PlanGroup>) iteratorToList(mergedInfoList.iterator());
    }

    /**
     * Reduce Od Items into UI Zoom range, target number
     */
    public void reduceOdInfo() {
        ArrayList<PlanGroup> reduceFileInfo = new ArrayList<>();
        int listCnt = odInfoList.size();

        // Keeps every second group plus the last: 5 groups keep 0, 2, 4 and 6 groups keep 0, 2, 4,
        // 5.
        int diff = 2;
        for (int i = 0; i < listCnt; i++) {
            if ((i % diff != 0) && i != (listCnt - 1)) //if listCount = 3, then 0, 2
            {
                continue;
            }
            reduceFileInfo.add(odInfoList.get(i));
        }

        odInfoList.clear();
        odInfoList = null;
        odInfoList = new ArrayList<>();
        for (int m = 0; m < reduceFileInfo.size(); m++) {
            odInfoList.add(reduceFileInfo.get(m));
        }

        listCnt = odInfoList.size();

        reduceFileInfo.clear();

        // A moving scene gives every tracking group the common zoom 2.8; this uses the priorities
        // from parsing, which the next loop recomputes.
        if (!isStillScene()) {
            for (int n = 0; n < odInfoList.size(); n++) {
                if (odInfoList.get(n).getPriority() == 1) //Tracking, need to represent the common zoom range;
                {
                    odInfoList.get(n).getItems().get(0).setZoomRange(2.8);
                }
            }
        }

        // Recomputes each group's priority with the same 40/45 rule as parseOdJson, over the
        // groups left after sampling.
        for (int y = 0; y < listCnt; y++) //checking the areas
        {
            boolean continuity = true;
            int objectSize = odInfoList.get(y).getItems().size();
            for (int j = objectSize - 1; j > 0; j--)
            {
                for (int k = 0; k < j; k++) {
                    double diffObjectSpanX = Math.abs(odInfoList.get(y).getItems().get(j).getCenterX() - odInfoList.get(y).getItems().get(k).getCenterX());
                    double diffObjectSpanY = Math.abs(odInfoList.get(y).getItems().get(j).getCenterY() - odInfoList.get(y).getItems().get(k).getCenterY());
                    if (diffObjectSpanX > 40 || diffObjectSpanY > 45) {
                        continuity = false;
                        break;
                    }
                }
                if (continuity == false) {
                    break;
                }
            }
            PlanGroup group = continuity ? new PlanGroup(odInfoList.get(y).getTitle(), odInfoList.get(y).getItems().size(), odInfoList.get(y).getItems(), 1)
                    : new PlanGroup(odInfoList.get(y).getTitle(), odInfoList.get(y).getItems().size(), odInfoList.get(y).getItems(), 0);
            reduceFileInfo.add(group);
        }

        odInfoList.clear();
        odInfoList = null;
        odInfoList = new ArrayList<>();
        for (int m = 0; m < reduceFileInfo.size(); m++) {
            odInfoList.add(reduceFileInfo.get(m));
        }

        // Smooths priorities and zooms between neighbours: two general groups in a row zoom the
        // first out to 1.0; inside a tracking run the previous zoom is carried on once waitCount
        // is above 0; the last group copies its predecessor's zoom and priority.
        int d = 0;
        int waitCount = 0;
        for (int i = 0; i < listCnt; i++) {
            if ((i + 1) == listCnt) {
                if (i > 0) {
                    odInfoList.get(i + 1 - 1).getItems().get(0).setZoomRange(odInfoList.get(i - 1).getItems().get(0).getZoomRange());
                    odInfoList.get(i + 1 - 1).setPriority(odInfoList.get(i - 1).getPriority());
                }
                break;
            }
            // General scene including close and far away
            if (odInfoList.get(i).getPriority() == 0 && odInfoList.get(i + 1).getPriority() == 0) {
                odInfoList.get(i).getItems().get(0).setZoomRange(1.0);
            }
            //Tracking--> 2nd, need to select the common zoom value
            else if (odInfoList.get(i).getPriority() == 1 && odInfoList.get(i + 1).getPriority() == 1)
            {
                if (waitCount > 0) {
                    odInfoList.get(i).getItems().get(0).setZoomRange(odInfoList.get(i - 1).getItems().get(0).getZoomRange());
                }
            }
            //Tracking--> General
            else if (odInfoList.get(i).getPriority() == 1 && odInfoList.get(i + 1).getPriority() == 0) {
                // d counts tracking-to-general drops. Example with priorities 1,0,1,1,0: i=0 sets
                // d=1; i=1 zooms group 1 out and demotes group 2; i=2 now sees 0 then 1 and
                // demotes group 3; i=3 sees 0,0 and zooms out; the last group copies 1.0 and
                // priority 0.
                d++;
                waitCount = 0;
                continue;
            }
            //General -->Tracking
            else if (odInfoList.get(i).getPriority() == 0 && odInfoList.get(i + 1).getPriority() == 1)
            {
                // After a drop the next seven general-to-tracking steps are demoted to general; on
                // the eighth the counters reset and that step keeps its tracking.
                if (d > 0) {
                    if (waitCount < 7) {
                        odInfoList.get(i).getItems().get(0).setZoomRange(1.0);
                        odInfoList.get(i + 1).setPriority(0);//weak tracking, use interval way
                    } else {
                        waitCount = 0;
                        d = 0;
                    }
                }
                waitCount++;
            }
        }
    }

    /**
     * Start a OD Timer
     */
    public void startOdTimer() {
        if (odTimer == null) {
            odTimer = new Timer();
            odTimerTask = new TimerTask() {
                @Override
                public void run() {
                    try {
                        drawOdTick();
                    } catch (Exception ex) {
                        // An exception in a tick cancels the timer; the next initOdTimeline starts
                        // a new one.
                        ex.printStackTrace();
                        stopOdTimer();
                    }
                    // Blocks the timer thread while paused, until this task is stopped.
                    // Timer.schedule uses fixed delay, so missed ticks are not replayed afterwards.
                    while (paused && odTimerTask == this) {
                        try {
                            Thread.sleep(500);
                        }
                        catch (InterruptedException e) {}
                    }
                }
            };
            // No initial delay and 10 ms between the end of one tick and the start of the next,
            // matching the 10 ms drawOdTick adds to the clock, so the OD clock runs at most at
            // real speed and falls behind when ticks take longer.
            odTimer.schedule(odTimerTask, 0, 10);
        }
    }

    /**
     * Stop a OD Timer
     */
    public void stopOdTimer() {
        // Does nothing when no timer runs, so the several callers may call it in any order;
        // nulling odTimerTask also releases a task waiting in the pause loop.
        if (odTimer != null) {
            odTimerTask.cancel();
            odTimerTask = null;
            odTimer.cancel();
            odTimer = null;
        }
    }

    /**
     * Maps a pixel position in the 960x540 detection frame to zoom coordinates.
     */
    public int[] toPercentPosition(int px, int py) {
        int[] result = {50, 50};

        // Example: pixel (480, 270) gives 480*50/960 = 25 and |270*50/540 - 100| = |25 - 100| =
        // 75; Y grows upward, so the top row maps to 100.
        result[0] = px * 50 / 960;
        result[1] = Math.abs(py * 50 / 540 - 100);

        return result;
    }

    public void buildFakeList()
    {
        // Samples the fakes for the overlay: the first group, then the fakes at indexes 150, 250,
        // 350 and so on, one per 100 steps of 10 ms, then the last group. Each sampled title loses
        // its last digit, e.g. 10:00:01.230 becomes 10:00:01.23.
        if (odFileId != null && fakeInfoList.size() > 0) {
            reducedInfoList.add(odInfoList.get(0));
            for (int y = 100; y < fakeInfoList.size(); y++) {
                if (y % 100 == 50) {
                    String tmpDt = fakeInfoList.get(y).getTitle().substring(0, fakeInfoList.get(y).getTitle().length() - 1);
                    PlanGroup group = new PlanGroup(tmpDt, fakeInfoList.get(y).getCount(),
                            fakeInfoList.get(y).getItems(), fakeInfoList.get(y).getPriority());
                    reducedInfoList.add(group);
                }
            }
            reducedInfoList.add(odInfoList.get(odInfoList.size() - 1));
        }
    }

    /**
     * Draw a tick for OD Action Control
     */
    public void drawOdTick() {
        String tmpDt;

        // Both texts lose their last digit before being parsed, so a group at 10:00:01.235 matches
        // the tick whose clock reads 10:00:01.230; the 10 ms clock passes each such value once.
        if (odDrawIndex < odCount) {
            Calendar calFakeDt = null;
            Calendar calOdDt = null;
            tmpDt = odInfoList.get(odDrawIndex).getTitle();
            tmpDt = tmpDt.substring(0, tmpDt.length() - 1);
            timerTimeText = timeFormat.format(timerCalendar.getTime());
            timerTimeText = timerTimeText.substring(0, timerTimeText.length() - 1);
            try {
                Date startOfVideoDt = timeFormat.parse(tmpDt);
                calOdDt = Calendar.getInstance();
                calOdDt.setTime(startOfVideoDt);

                Date startOfVideoDt2 = timeFormat.parse(timerTimeText);
                calFakeDt = Calendar.getInstance();
                calFakeDt.setTime(startOfVideoDt2);
            }
            catch (ParseException e) {
                e.printStackTrace();
            }

            // bStart is also true when the clock text failed to parse.
            boolean bStart = calFakeDt != null && calFakeDt.getTimeInMillis() != calOdDt.getTimeInMillis() ? false : true;
            // On a match the first item's percent center and zoom go to the main player.
            if (bStart && odInfoList.get(odDrawIndex).getCount() > 0) {
                zoomAndMove2((float) odInfoList.get(odDrawIndex).getItems().get(0).getCenterX(), (float) odInfoList.get(odDrawIndex).getItems().get(0).getCenterY(), odInfoList.get(odDrawIndex).getItems().get(0).getZoomRange());
            }

            // After a match the index moves on, and a second group with the same trimmed time is
            // skipped in the same tick, so at most two groups are consumed per 10 ms.
            if (bStart) {
                odDrawIndex++;
                if (odDrawIndex < odCount) {
                    tmpDt = odInfoList.get(odDrawIndex).getTitle();
                    tmpDt = tmpDt.substring(0, tmpDt.length() - 1);
                    try {
                        Date startOfVideoDt = timeFormat.parse(tmpDt);
                        calOdDt = Calendar.getInstance();
                        calOdDt.setTime(startOfVideoDt);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    bStart = calFakeDt != null && calFakeDt.getTimeInMillis() != calOdDt.getTimeInMillis() ? false : true;
                    if (bStart) {
                        odDrawIndex++;
                    }
                }
            }
        }
        else {
            // Once all groups are consumed the timer is cancelled; the fake part below still runs
            // for this tick.
            stopOdTimer();
        }

        // show odTimer
        if (fakeDrawIndex < fakeInfoList.size()) {
            // Fake steps move the view between groups. X and Y come from getX and getY, which hold
            // the interpolated center, and the zoom is eased by the step index k
            // (getIntervalCount) out of the step count (getSpanX).
            tmpDt = fakeInfoList.get(fakeDrawIndex).getTitle();
            tmpDt = tmpDt.substring(0, tmpDt.length() - 1);
            Calendar calFakeDt = null;
            Calendar calTimerDt = null;
            Calendar calFirstDt = null;
            try {
                Date startOfVideoDt = timeFormat.parse(tmpDt);
                calFakeDt = Calendar.getInstance();
                calFakeDt.setTime(startOfVideoDt);

                startOfVideoDt = timeFormat.parse(timerTimeText);
                calTimerDt = Calendar.getInstance();
                calTimerDt.setTime(startOfVideoDt);

                startOfVideoDt = timeFormat.parse(firstDateTime);
                calFirstDt = Calendar.getInstance();
                calFirstDt.setTime(startOfVideoDt);
            }
            catch (ParseException e) {
                e.printStackTrace();
            }

            if (!odReached && calFakeDt.getTimeInMillis() >= calFirstDt.getTimeInMillis()) {
                odReached = true;
            }

            if (calTimerDt != null && calTimerDt.getTimeInMillis() == calFakeDt.getTimeInMillis()) {
                double zoomRange = fakeInfoList.get(fakeDrawIndex).getItems().get(0).getZoomRange();
                double finalzoomX = Double.valueOf(fakeInfoList.get(fakeDrawIndex).getItems().get(0).getX());
                double finalzoomY = Double.valueOf(fakeInfoList.get(fakeDrawIndex).getItems().get(0).getY());

                // Strong trackings start and end
                if (fakeInfoList.get(fakeDrawIndex).getPriority() == 1) {
                    zoomRange = fakeInfoList.get(fakeDrawIndex).getItems().get(0).getZoomRange();
                }
                // Interval
                else if (fakeInfoList.get(fakeDrawIndex).getPriority() == 0) {
                    // Priority 0 eases from the step's zoom toward the current group's zoom, or
                    // toward 1.0 when that zoom is 1.0. Example: zoom 2.8, target 1.0, step 25 of
                    // 50: 2.8 - 1.8/50*25 = 1.9.
                    double zoomDiff = odInfoList.get(odDrawIndex).getItems().get(0).getZoomRange() != 1.0 ?
                            zoomRange - (odInfoList.get(odDrawIndex).getItems().get(0).getZoomRange()) :
                            zoomRange - 1.0;
                    zoomRange -= zoomDiff / (double) fakeInfoList.get(fakeDrawIndex).getItems().get(0).getSpanX() *
                            (double) fakeInfoList.get(fakeDrawIndex).getItems().get(0).getIntervalCount();
                }
                // Keep stable
                else if (fakeInfoList.get(fakeDrawIndex).getPriority() == 2) {
                    // Priority 2 eases upward toward the step's zoom, from the zoom of the group
                    // two places back once the first record is reached, or from 1.0 during the
                    // lead-in or when that zoom is 1.0. Example: from 1.0 to 3.0 at step 10 of 40
                    // gives 1.5. With fewer than two groups passed after the first record the zoom
                    // stays unchanged.
                    boolean reachedFirst = calFirstDt == null || calFakeDt.getTimeInMillis() >= calFirstDt.getTimeInMillis();
                    // Without an earlier OD entry to follow, the zoom stays unchanged.
                    if (!reachedFirst || (odDrawIndex - 2) >= 0) {
                        if (reachedFirst && odInfoList.get(odDrawIndex - 2).getItems().get(0).getZoomRange() != 1.0) {
                            double previousZoom = odInfoList.get(odDrawIndex - 2).getItems().get(0).getZoomRange();
                            zoomRange = (zoomRange - previousZoom) / (double) fakeInfoList.get(fakeDrawIndex).getItems().get(0).getSpanX() *
                                    (double) fakeInfoList.get(fakeDrawIndex).getItems().get(0).getIntervalCount() + previousZoom;
                        }
                        else {
                            zoomRange = (zoomRange - 1.0) / (double) fakeInfoList.get(fakeDrawIndex).getItems().get(0).getSpanX() *
                                    (double) fakeInfoList.get(fakeDrawIndex).getItems().get(0).getIntervalCount() + 1.0;
                        }
                    }
                }
                // Applied for every matched step; zoomAndMove2 skips the view update only when
                // nothing changed.
                zoomAndMove2((float) finalzoomX, (float) finalzoomY, zoomRange);
                fakeDrawIndex++;
            }
        }
        // The clock moves 10 ms per tick whether or not anything matched.
        timerCalendar.add(Calendar.MILLISECOND, 10);
    }

    /**
     * Parses the downloaded OD text into JSON and builds the OD lists from it.
     */
    public void parseOdStream(InputStream stream) {
        // Converts the text into the array parseOdJson expects, one object per line read: Get
        // lines become DateTime/Count/Item objects, End lines EndDateTime and start lines
        // StartDateTime, while any other line adds an empty object. parseOdJson reads start and
        // end by position and stops at an empty middle object, so the text must begin with the
        // start line and end with the End line.
        JSONArray array = new JSONArray();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            String lines = "";
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                String[] fields = line.split(" +");
                JSONObject object = new JSONObject();
                if (fields[0].equals("Get")) {
                    lines = lines + line + "\n";
                    int itemCount = Integer.valueOf(fields[1]);
                    JSONArray items = new JSONArray();
                    // DateTime is fields 5 and 6 joined by a space, minus the first character of
                    // field 5 and the last two of field 6; Count stays a string, which
                    // JSONObject.getInt converts later.
                    object.put("DateTime", fields[5].substring(1) + " " + fields[6].substring(0, fields[6].length() - 2));
                    object.put("Count", fields[1]);
                    if (itemCount > 0) {
                        // Reads exactly the announced number of item lines, stopping early at end
                        // of input; these lines are consumed here and never become array entries
                        // of their own.
                        while (itemCount > 0) {
                            String itemLine = reader.readLine();
                            if (itemLine == null) {
                                break;
                            }
                            itemCount--;
                            // Each item line splits on a comma followed by spaces into key/value
                            // parts; the ID is the second token of its part, while sX, sY, eX and
                            // eY take the third.
                            String[] parts = itemLine.split(", +");
                            JSONObject item = new JSONObject();
                            for (String part : parts) {
                                String[] keyValue = part.split(" +");
                                if (keyValue[0].equals("Item")) {
                                    item.put("ID", keyValue[1]);
                                } else if (keyValue[0].equals("sX")) {
                                    item.put("sX", keyValue[2]);
                                } else if (keyValue[0].equals("sY")) {
                                    item.put("sY", keyValue[2]);
                                } else if (keyValue[0].equals("eX")) {
                                    item.put("eX", keyValue[2]);
                                } else if (keyValue[0].equals("eY")) {
                                    item.put("eY", keyValue[2]);
                                }
                            }
                            items.put(item);
                            object.put("Item", items);
                        }
                    } else {
                        object.put("Item", items);
                    }
                } else if (fields[0].equals("End")) {
                    lines = lines + line + "\n";
                    // The end time comes from fields 3 and 4, minus the first character of field 3
                    // and the last of field 4.
                    object.put("EndDateTime", fields[3].substring(1) + " " + fields[4].substring(0, fields[4].length() - 1));
                } else if (fields[0].toLowerCase().equalsIgnoreCase("start")) {
                    lines = lines + line + "\n";
                    String startDateTime;
                    // Start lines come in two forms: the date after an opening parenthesis inside
                    // field 2, or the date in field 3 after one leading character.
                    if (fields[2].indexOf("(") > 0) {
                        int indexOf = fields[2].indexOf("(");
                        startDateTime = fields[2].substring(indexOf + 1) + " " + fields[3].substring(0, fields[3].length() - 1);
                    } else {
                        startDateTime = fields[3].substring(1) + " " + fields[4].substring(0, fields[4].length() - 1);
                    }
                    object.put("StartDateTime", startDateTime);
                }
                array.put(object);
            }
            // Order matters: initOdStartTime and addTailOdInfo need the parsed start time, the
            // lead-in fakes come before the interval fakes so fakeInfoList stays in time order,
            // averaging runs only when fewer than three groups are general, and buildFakeList
            // samples the finished fakes.
            int generalCount = 0;
            parseOdJson(array.toString());
            initOdStartTime();
            addTailOdInfo();
            for (int i = 0; i < odInfoList.size(); i++) {
                if (odInfoList.get(i).getPriority() == 0) {
                    generalCount++;
                }
            }
            if (generalCount < 3) {
                averageOdInfo();
            }
            reduceOdInfo();
            addIntervalOdInfo();
            buildFakeList();
        } catch (UnsupportedEncodingException e) {
            Log.e("AiCam_Debug", "[" + PlaybackplayingActivity.class.getSimpleName() + "] " + e.toString());
        } catch (IOException e) {
            Log.e("AiCam_Debug", "[" + PlaybackplayingActivity.class.getSimpleName() + "] IOException: " + e.toString());
        } catch (JSONException e) {
            Log.e("AiCam_Debug", "[" + PlaybackplayingActivity.class.getSimpleName() + "] JSONException: " + e.toString());
        }
    }

    public static class OdOverlayView extends SurfaceView implements SurfaceHolder.Callback {
        /**
         * Size of the last locked canvas; ProgressUpdateTask uses it as the sub player's minimum
         * size.
         */
        public int canvasWidth;
        public int canvasHeight;

        /**
         * One overlay per activity context; onDestroy clears it when it belongs to the destroyed
         * activity.
         */
        private static volatile OdOverlayView instance;

        private Paint strokePaint;
        private Paint textPaint = null;

        ArrayList<PlanGroup> odInfos = null;
        ArrayList<PlanGroup> fakeInfos = null;

        /**
         * Index of the next group in odInfos to draw.
         */
        public int drawIndex = 0;
        /**
         * Ticks since the last drawn rectangle; a draw resets it to 0.
         */
        public int tickCounter;
        String startTimeText;
        String timerTimeText;
        int count;
        /**
         * Overlay clock, started from the OD start time in init and advanced 100 ms per drawTick.
         */
        Calendar startCalendar;
        SimpleDateFormat dateFormat;
        MediaPlayer mediaPlayer;
        Canvas canvas = null;
        String firstFakeTime;
        /**
         * Set by the play/pause button; while true the timer task sleeps in 500 ms steps.
         */
        public boolean paused = false;
        Calendar firstFakeCalendar;

        private Timer timer = null;
        private TimerTask timerTask = null;

        /**
         * Computes the zoom rectangle on a 1920x1080 frame.
         */
        private int[] computeRect(int positionX, int positionY, double zoom) {
            int[] result = {0, 0, 100, 100};

            // Visible area of the zoomed picture on a 1920x1080 frame, placed by percent position
            // so it stays inside the frame. Example: zoom 2 at (50, 50) gives half sizes 480 and
            // 270, center (960, 540) and the rectangle 480,270 to 1440,810; Y is flipped, so 100
            // puts it at the top.
            double halfWidth = 1920.0 / zoom / 2.0;
            double halfHeight = 1080.0 / zoom / 2.0;

            double xPosition = positionX * ((1920.0 - halfWidth - halfWidth) / 100.0) + halfWidth;
            double yPosition = Math.abs(positionY - 100) * ((1080.0 - halfHeight - halfHeight) / 100.0) + halfHeight;

            result[0] = (int) (xPosition - halfWidth);
            // For zoom 1 or more the position already keeps the rectangle inside the frame; the
            // clamps only act below zoom 1, where the half sizes exceed it.
            if (result[0] < 0) {
                result[0] = 0;
            }
            result[1] = (int) (yPosition - halfHeight);
            if (result[1] < 0) {
                result[1] = 0;
            }
            result[2] = (int) (xPosition + halfWidth);
            if (result[2] > 1920) {
                result[2] = 1920;
            }
            result[3] = (int) (yPosition + halfHeight);
            if (result[3] > 1080) {
                result[3] = 1080;
            }

            return result;
        }

        private OdOverlayView(Context context) {
            super(context);
        }

        /**
         * Double-checked locking on a volatile field. A new view is created when the context
         * differs from the kept view's context.
         */
        public static OdOverlayView getInstance(Context context) {
            if (instance == null || instance.getContext() != context) {
                synchronized (OdOverlayView.class) {
                    if (instance == null || instance.getContext() != context) {
                        instance = new OdOverlayView(context);
                    }
                }
            }

            return instance;
        }

        public void drawTick() {
            String tmpDt;
            Calendar calFakeDt = null;
            Calendar calOdDt = null;
            Date dtStartOfVideoDt;
            // The next group's title minus one digit is compared with the clock text minus two
            // digits. odInfos is the activity's list itself, so clearOdLists can empty it under a
            // running timer, and the size check stops drawing then.
            if (drawIndex < count && (odInfos.size() > drawIndex)) {
                tmpDt = odInfos.get(drawIndex).getTitle();
                tmpDt = tmpDt.substring(0, tmpDt.length() - 1);
                timerTimeText = dateFormat.format(startCalendar.getTime());
                timerTimeText = timerTimeText.substring(0, timerTimeText.length() - 2);
                tickCounter += 1;
                try {
                    dtStartOfVideoDt = dateFormat.parse(tmpDt);
                    calOdDt = Calendar.getInstance();
                    calOdDt.setTime(dtStartOfVideoDt);

                    dtStartOfVideoDt = dateFormat.parse(timerTimeText);
                    calFakeDt = Calendar.getInstance();
                    calFakeDt.setTime(dtStartOfVideoDt);
                }
                catch (ParseException e) {
                    e.printStackTrace();
                }

                boolean bStart = calFakeDt != null && calFakeDt.getTimeInMillis() != calOdDt.getTimeInMillis() ? false : true;
                // A matched group with items clears the surface and draws one white 3 px outline
                // of the zoom area, scaled from 1920x1080 to the canvas size; lockCanvas returns
                // null while the surface is not ready, and that tick draws nothing.
                if (bStart) {
                    if (odInfos.get(drawIndex).getCount() > 0) {
                        tickCounter = 0;
                        canvas = getHolder().lockCanvas();
                        if (canvas != null) {
                            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                            canvasWidth = canvas.getWidth();
                            canvasHeight = canvas.getHeight();
                            int[] eachRect = computeRect((int) odInfos.get(drawIndex).getItems().get(0).getCenterX(), (int) odInfos.get(drawIndex).getItems().get(0).getCenterY(), odInfos.get(drawIndex).getItems().get(0).getZoomRange());
                            canvas.drawRect(eachRect[0] * canvasWidth / 1920, eachRect[1] * canvasHeight / 1080, eachRect[2] * canvasWidth / 1920, eachRect[3] * canvasHeight / 1080, strokePaint);
                            getHolder().unlockCanvasAndPost(canvas);
                        }
                    }
                }

                // As in drawOdTick, a second group with the same trimmed time is skipped in the
                // same tick.
                if (bStart) {
                    drawIndex++;
                    if (drawIndex < count) {
                        tmpDt = odInfos.get(drawIndex).getTitle();
                        tmpDt = tmpDt.substring(0, tmpDt.length() - 1);
                        try {
                            dtStartOfVideoDt = dateFormat.parse(tmpDt);
                            calOdDt = Calendar.getInstance();
                            calOdDt.setTime(dtStartOfVideoDt);
                        }
                        catch (ParseException e) {
                            e.printStackTrace();
                        }

                        bStart = calFakeDt != null && calFakeDt.getTimeInMillis() != calOdDt.getTimeInMillis() ? false : true;
                        if (bStart) {
                            drawIndex++;
                        }
                    }
                }
            }
            else {
                // With all groups drawn the timer stops, and the last rectangle stays on the
                // surface.
                stopTimer();
                tickCounter = 0;
            }

            // The clock moves 100 ms per tick, matching the timer period.
            startCalendar.add(Calendar.MILLISECOND, 100);
        }

        /**
         * Resets the overlay for a new list: paints, lists, count, start index and the clock from
         * odStartTime; the timer starts when surfaceCreated fires after the view is attached.
         */
        public void init(Context ctx, ArrayList<PlanGroup> infos, String odStartTime, int odCount, MediaPlayer mp, ArrayList<PlanGroup> fakeList) {
            strokePaint = new Paint();
            textPaint = new Paint();
            strokePaint.setColor(Color.WHITE);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(3);
            strokePaint.setAntiAlias(true); // smooth
            strokePaint.setDither(true); // smooth
            textPaint.setColor(Color.WHITE);
            textPaint.setTextSize(24);

            // The lists are kept by reference, so later changes to the activity's lists are seen
            // here.
            odInfos = infos;
            startTimeText = odStartTime;
            count = infos.size();
            drawIndex = odCount;

            mediaPlayer = mp;

            dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.getDefault());

            fakeInfos = fakeList;
            if (fakeList.size() > 0) {
                firstFakeTime = fakeInfos.get(0).getTitle();
                try {
                    Date dtStartOfVideoDt = dateFormat.parse(firstFakeTime);
                    firstFakeCalendar = Calendar.getInstance();
                    firstFakeCalendar.setTime(dtStartOfVideoDt);

                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            tickCounter = 0;
            try {
                Date totalTime_format1 = dateFormat.parse(startTimeText);
                startCalendar = Calendar.getInstance();
                startCalendar.setTime(totalTime_format1);
            }
            catch (ParseException e) {
                e.printStackTrace();
            }

            // Placed above the window so the rectangle shows over the video; the translucent
            // format keeps the rest see-through.
            setZOrderOnTop(true);
            getHolder().setFormat(PixelFormat.TRANSLUCENT);
            getHolder().addCallback(this);
        }

        /**
         * Start a OD Timer
         */
        public void startTimer() {
            if (timer == null) {
                timer = new Timer();
                timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            drawTick();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        while (paused) {
                            try {
                                Thread.sleep(500);
                            }
                            catch (InterruptedException e) {}
                        }
                    }
                };
                // First tick after 10 ms, then 100 ms between ticks.
                timer.schedule(timerTask, 10, 100);
            }
        }

        /**
         * Stop a OD Timer
         */
        public void stopTimer() {
            if (timer != null) {
                timerTask.cancel();
                timerTask = null;
                timer.cancel();
                timer = null;
            }
        }


        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Drawing needs a valid surface, so the timer starts only here.
            startTimer();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Stops drawing and forgets the list; init must run again before the surface comes
            // back.
            stopTimer();
            drawIndex = 0;
            odInfos = null;
        }
    }

    public boolean isStillScene() {
        boolean isStillScene = true;

        // Still means that, for each group with items, the first item's center of every later
        // group stays within 25 percent points in X and Y; one larger jump makes the scene moving.
        for (int i = 0; i < odInfoList.size(); i++) {
            if (odInfoList.get(i).getCount() > 0) {
                //Check if it is in the distance already
                for (int j = i + 1; j < odInfoList.size(); j++) {
                    double diffObjectSpanX = Math.abs(odInfoList.get(i).getItems().get(0).getCenterX() - odInfoList.get(j).getItems().get(0).getCenterX());
                    double diffObjectSpanY = Math.abs(odInfoList.get(i).getItems().get(0).getCenterY() - odInfoList.get(j).getItems().get(0).getCenterY());
                    if (diffObjectSpanX > 25 || diffObjectSpanY > 25) {
                        isStillScene = false;
                        break;
                    }
                }
            }
        }
        return isStillScene;
    }

    /**
     * Called before each play/pause action and on close, so PLP_PLAY_PLAY and PLP_EOS are acted on
     * again.
     */
    public void resetZoomFlags() {
        odStarted = false;
        eofHandled = false;
    }

    // Commonly used methods.
    /**
     * Checks if external storage is available for read and write.
     * @return Whether the external storage is mounted.
     */
    public boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Close program entirely if no internet access.
     */
    public boolean finishWithoutInternet() {
        // Reports isInternetAvailable false to the caller through the result and closes like the
        // close button; the return value is always true.
        Intent returnIntent = new Intent();

        Bundle data = new Bundle();
        data.putBoolean("isInternetAvailable", false);
        returnIntent.putExtras(data);
        setResult(RESULT_OK, returnIntent);

        closeButton.performClick(); // Do the same as close button's click listener.
        return true;
    }

    /**
     * Monitors changes in screen orientations.
     * @param configuration Configuration of changed screen
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        // Also called directly from onCreate and from the first layout pass, so it runs before any
        // play as well.
        super.onConfigurationChanged(configuration);

        // Landscape: fullscreen window, landscape constraints, the player's zoom reset to mode 1
        // at 100 %, and tap-to-toggle controls.
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            applyLandscapeConstraints(isDualPlayerMode());

            // Fixes the zoom ratio after changing orientation.
            if (odHelper != null)
                odHelper.refreshMinZoom();

            // Undoes the OD zoom, which zoomAndMove2 sets in mode 5, and shows the whole picture.
            if (player.getConfig().getAspectRatioMode() != 1) {
                player.getConfig().setAspectRatioMode(1);
                player.getConfig().setAspectRatioZoomModePercent(100);
                player.UpdateView();
                // The next OD zoom is applied again, whatever its values.
                lastZoom = 0;
            }
            // performClick runs the toggle at once: hidden controls appear and the 3 s hide
            // countdown starts.
            playLayout.setOnClickListener(toggleControlsListener);
            playLayout.performClick(); // Manual performing to immediately show control buttons.
        }
        else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait: the controls stay visible, any pending hide is cancelled and taps on the
            // video do nothing.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            applyPortraitConstraints(isDualPlayerMode());

            // Fixes the zoom ratio after changing orientation.
            if (odHelper != null)
                odHelper.refreshMinZoom();

            setOdVisible(true);
            setCloseVisible(true);
            setControlsVisible(true);
            if (hideHandler != null)
                hideHandler.removeCallbacksAndMessages(null);
            playLayout.setOnClickListener(null);
        }
    }

    /**
     * UI initializations
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Position in ms saved by onSaveInstanceState.
            resumePosition = savedInstanceState.getInt("pos");
        }

        setContentView(R.layout.playbackplaying);

        settings = AiCamManager.getInstance();
        // An alert exists from the start, since several paths call alertDialog.isShowing() before
        // replacing it.
        alertDialog = new AlertDialog.Builder(this).create();
        // The handler must exist before any task or command starts, as they all post to it.
        messageHandler = new PlaybackHandler(this);
        // The answer is handled in dispatchStatus, where an offline result shows a dialog that
        // closes the activity.
        startCommand("checkInternet");

        playLayout = (FrameLayout)findViewById(R.id.layout_playvideo);
        rootLayout = (ConstraintLayout)findViewById(R.id.layout_playbackplaying);
        guidelineControlTop = (Guideline)findViewById(R.id.guideline_playcontrol_top);
        guidelineControlBottom = (Guideline)findViewById(R.id.guideline_playcontrol_bottom);
        guidelineFunctionBottom = (Guideline)findViewById(R.id.guideline_funbtn_bottom);

        guidelineTop = (Guideline)findViewById(R.id.guideline_top);
        guidelineBottom = (Guideline)findViewById(R.id.guideline_bottom);

        subLayout = (FrameLayout)findViewById(R.id.layout_subplayvideo);

        canvasLayout = (FrameLayout)findViewById(R.id.canvasLayout);

        playPauseView = (ImageView)findViewById(R.id.btn_play_pause);
        seekBar = (SeekBar)findViewById(R.id.vlc_seekbar);
        durationText = (TextView)findViewById(R.id.vlc_duration);

        player = (MediaPlayer)findViewById(R.id.playerView);
        // Transparent surface formats on both players; the sub player's surface is also put on top
        // and marked as a media overlay.
        player.getSurfaceView().getHolder().setFormat(PixelFormat.TRANSPARENT);
        subPlayer = (MediaPlayer)findViewById(R.id.subPlayerView);
        subPlayer.getSurfaceView().setZOrderOnTop(true);
        subPlayer.getSurfaceView().setZOrderMediaOverlay(true);
        subPlayer.getSurfaceView().getHolder().setFormat(PixelFormat.TRANSPARENT);

        playbackProgress = (ProgressBar)findViewById(R.id.progressBar_playback);
        playbackProgressText = (TextView)findViewById(R.id.vxgProgressText);
        setProgressVisible(true);

        closeButton = (ImageButton) findViewById(R.id.btn_close);
        // Listener for close button click.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close path: stop the overlay, release both players, stop the OD timer, clear the
                // lists and play flags, then finish. Dialogs and finishWithoutInternet close
                // through performClick on this button to share the sequence.
                if (odSurface != null) {
                    odSurface.stopTimer();
                    clearOdLists();
                }

                releasePlayer2();

                PlaybackplayingActivity.this.stopOdTimer();
                clearOdLists();
                resetZoomFlags();
                finish();
            }
        });

        // Variable to control download progressBar and button visibility.
        downloadProgress = (ProgressBar)findViewById(R.id.progressBar_download);

        downloadButton = (ImageButton) findViewById(R.id.btn_download);
        // Listener for download button click.
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writing to external storage needs the permission; a request continues in
                // onRequestPermissionsResult with code 5.
                if (ContextCompat.checkSelfPermission(PlaybackplayingActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    downloadVideo();
                }
                else {
                    ActivityCompat.requestPermissions(PlaybackplayingActivity.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5);
                }
            }
        });

        shareButton = (ImageButton) findViewById(R.id.btn_share);
        // Listener for share button click.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares only the stream URL as plain text.
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_TEXT, streamUrl);
                share.setType("text/plain");
                startActivity(share);
            }
        });

        // Variable to control progressBar and button visibility for favoriteButton.
        favoriteProgress = (ProgressBar)findViewById(R.id.progressBar_favorite);

        favoriteButton = (ImageButton) findViewById(R.id.btn_favorite);
        // Listener for favorite button click.
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner stands in for the button until handleFavoriteMessage reports success
                // or handleTaskFailure a failure.
                favoriteButton.setVisibility(View.INVISIBLE);
                favoriteProgress.setVisibility(View.VISIBLE);

                // Before length() runs, pendingDeviceId must be non-null. The null test here comes
                // second, so it never protects the call.
                if (settings.pendingDeviceId.length() != 0 && settings.pendingDeviceId != null) {
                    startAddFavorite();
                }
                else {
                    startLoadFavorites();
                }
            }
        });

        unfavoriteButton = (ImageButton) findViewById(R.id.btn_unfavorite);
        // Listener for unfavorite button click.
        unfavoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A confirmation dialog replaces any shown one; only Yes starts RemoveFileTask on
                // favoriteId, whose outcome the handler matches by the Unfavorite name.
                if (alertDialog.isShowing())
                    alertDialog.dismiss();
                alertDialog = new AlertDialog.Builder(PlaybackplayingActivity.this).create();
                alertDialog.setMessage(getString(R.string.alertdialog_msg_unfavoritewarning));
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alertdialog_btn_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        unfavoriteButton.setVisibility(View.INVISIBLE);
                        favoriteProgress.setVisibility(View.VISIBLE);

                        com.teltario.aicam.aicam_android.task.RemoveFileTask rft = new com.teltario.aicam.aicam_android.task.RemoveFileTask(messageHandler, favoriteId, "Unfavorite");
                        rft.start();
                    }
                });
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.alertdialog_btn_cancel), dialogCancelListener);
                alertDialog.show();
            }
        });

        deleteButton = (ImageButton) findViewById(R.id.btn_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alertDialog.isShowing())
                    alertDialog.dismiss();
                alertDialog = new AlertDialog.Builder(PlaybackplayingActivity.this).create();
                alertDialog.setMessage(getString(R.string.alertdialog_msg_deletewarning));
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alertdialog_btn_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The progress dialog stays up during the delete; handleTaskFailure
                        // dismisses it on failure.
                        progressDialog = ProgressDialog.show(PlaybackplayingActivity.this, null, getString(R.string.progressdialog_deleting));

                        com.teltario.aicam.aicam_android.task.RemoveFileTask rft = new com.teltario.aicam.aicam_android.task.RemoveFileTask(messageHandler, fileId, "DeleteVideo");
                        rft.start();
                    }
                });
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.alertdialog_btn_cancel), dialogCancelListener);
                alertDialog.show();
            }
        });

        previousButton = (ImageButton) findViewById(R.id.btn_previous);
        nextButton = (ImageButton) findViewById(R.id.btn_next);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // fi is the clip's file id, used in both URLs and in the copy and delete tasks;
            // fileName defaults to empty and decides favoriteKey below.
            fileId = extras.getString("fi", null);
            fileName = extras.getString("fiName", "");
            // The favourites hand on each file's OD id ("" for none) in the order of their file ids.
            ArrayList<CharSequence> fileIds = extras.getCharSequenceArrayList("fileIDList");
            ArrayList<CharSequence> odFileIds = extras.getCharSequenceArrayList("ODfileIDList");
            // The OD id is taken from the position of fileId in fileIDList; without both lists, or
            // when fileId is missing from them, odFileId stays null and the clip plays in single
            // mode.
            if (fileIds != null && odFileIds != null && fileIds.indexOf(fileId) >= 0) {
                odFileId = odFileIds.get(fileIds.indexOf(fileId)).toString();
            }
        }

        // The relay URL carries the relay host, the engine token, a constant dis parameter and the
        // file id.
        streamUrl = "http://" + settings.engineConfig.webRelay + "/webrelay/directdownload/" + settings.engineConfig.token + "/?dis=" + app.cloud.xml.AppConstants.defaultPassword + "&fi=" + fileId;
        Log.i("AiCam_Debug", "[" + PlaybackplayingActivity.class.getSimpleName() + "] urlToStream=" + streamUrl);

        // Same URL with the OD file id; it is built even when odFileId is null but only fetched in
        // dual mode.
        odStreamUrl = "http://" + settings.engineConfig.webRelay + "/webrelay/directdownload/" + settings.engineConfig.token + "/?dis=" + app.cloud.xml.AppConstants.defaultPassword + "&fi=" + odFileId;

        // Builds the key used to look up the favorite file id.
        if (fileName.startsWith("AICAM_")) {
            isAicamFile = true;
            favoriteKey = fileName;
        }
        else {
            // Key examples: an AICAM_ name is used unchanged, AiCAM_x.mp4 becomes AICAM_x.mp4, and
            // x.mp4 with device key cam1 becomes CAM1_x.mp4.
            isAicamFile = false;

            if (fileName.startsWith("AiCAM_")) {
                favoriteKey = fileName.replace("AiCAM_", "AICAM_");
            }
            else {
                favoriteKey = settings.currentDeviceKey.toUpperCase() + "_" + fileName;
            }
        }

        try {
            // A stored key means the clip is already a favorite: its id is restored and the
            // unfavorite button shown. Any exception during the lookup is only logged.
            if (settings.deviceNatMap != null && settings.deviceNatMap.size() > 0 && settings.deviceNatMap.containsKey(favoriteKey)) {
                favoriteId = settings.deviceNatMap.get(favoriteKey);
                favoriteButton.setVisibility(View.INVISIBLE);
                unfavoriteButton.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception e) {
            Log.e("AiCam_Debug", "[" + PlaybackplayingActivity.class.getSimpleName() + "] " + e.toString());
        }

        // Runs once on the first layout pass: removes itself, records the shorter screen side and
        // its 16:9 height, e.g. 1080x2340 gives 1080 and 1080/16*9 = 603, then applies the
        // orientation constraints with real view sizes.
        playLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                playLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int ScreenWidth = size.x;
                int ScreenHeight = size.y;
                int ScreenSize = Math.min(ScreenWidth, ScreenHeight);

                screenSize = ScreenSize;
                videoHeight = screenSize / 16 * 9; // Aspect ratio.

                onConfigurationChanged(getResources().getConfiguration());
            }
        });

        boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if (portrait) {
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            Double.valueOf(Math.min(size.x, size.y) / 16 * 9).intValue();
        }
        else {
            // Landscape at start gets fullscreen and its constraints right away.
            onConfigurationChanged(getResources().getConfiguration());
        }

        // Dual mode shows the covers and the sub area and waits for the OD data; single mode hides
        // the sub area and opens the player now.
        if (isDualPlayerMode()) {
            addSubViews();
            setSubViewShown(true);

            downloadOdInfo(odStreamUrl); // Playback starts once the OD info download is done.
        }
        else {
            setSubViewShown(false);
            playMovie(streamUrl);
        }
    }

    private void setSubViewShown(Boolean shown) {
        subLayout.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    private boolean isDualPlayerMode() {
        return settings.objectDetectionEnabled && odFileId != null && (odFileId.length() > 0);
    }

    private void initOdView(Context context, ArrayList<PlanGroup> odInfo, String strStartTime, int curentIndex, MediaPlayer targetPlayer, ArrayList<PlanGroup> fakeInfo) {
        // Reuses the activity's overlay instance; callers add it to canvasLayout afterwards.
        odSurface = OdOverlayView.getInstance(context);
        odSurface.init(context, odInfo, strStartTime, curentIndex, targetPlayer, fakeInfo); // Will lead to surfaceCreated
    }

    private void initOdTimeline(String startDateTime) {
        timeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.getDefault());
        // odCount is a snapshot, so groups added later are not visited by this timeline.
        odCount = odInfoList.size();
        try {
            Date StartOfVideoDt = timeFormat.parse(startDateTime);
            timerCalendar = Calendar.getInstance();
            // A start text that does not parse leaves timerCalendar as it was, null on the very
            // first call.
            timerCalendar.setTime(StartOfVideoDt);
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
        // If the timer already runs this only re-seats its clock and odCount, which is how a seek
        // moves the running timeline.
        startOdTimer();
    }

    /**
     * Stops players and executes cleanups.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (odHelper != null) {
            odHelper.detachTouchListener();
            odHelper = null;
        }

        // Queued messages and pending polls are dropped before views and players are torn down, so
        // none of them runs against a destroyed activity.
        if (messageHandler != null)
            messageHandler.removeCallbacksAndMessages(null);
        if (positionHandler != null)
            positionHandler.removeCallbacksAndMessages(null);
        if (hideHandler != null)
            hideHandler.removeCallbacksAndMessages(null);

        // The overlay timer stops before the view is removed.
        if (odSurface != null) {
            odSurface.stopTimer();
            canvasLayout.removeView(odSurface);
            odSurface = null;
        }

        releasePlayer2();
        // The static overlay would otherwise keep this activity's context alive; an overlay of
        // another activity is left alone.
        if (OdOverlayView.instance != null && OdOverlayView.instance.getContext() == this) {
            OdOverlayView.instance = null;
        }

        // Hands the activity to the RefWatcher from MyApplication, when there is one, to watch for
        // leaks.
        com.squareup.leakcanary.RefWatcher ref = MyApplication.componentOf(this);
        if (ref != null)
            ref.watch(this);
    }

    /**
     * Handles permission request results.
     * @param requestCode Code of requesting task
     * @param permissions Requested permission
     * @param grantResults Permission result
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 5) {
            // Code 5 is the one the download button requests with; a grant starts the download, a
            // denial shows a dialog instead.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                downloadVideo();
            }
            else {
                if (alertDialog.isShowing())
                    alertDialog.dismiss();
                alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setMessage(getString(R.string.alertdialog_msg_request_storage_download_fail));
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alertdialog_btn_ok), dialogCancelListener);
                alertDialog.show();
            }
        }
    }

    /**
     * Retrieves current video time at the point of activity being interrupted.
     * @param savedInstanceState Instance state
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The main player's position in ms, read back in onCreate as resumePosition.
        int currentTime = Long.valueOf(player.getStreamPosition()).intValue();
        savedInstanceState.putInt("pos", currentTime);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Plays the video stream. Would play both views if it is dual player.
     */
    public void playMovie(String url) {
        // Rebinds the listeners on every call. The local settings hides the field of the same
        // name, which is why the next line reaches the field through this.
        bindListeners();
        PlayerSettings settings = PlayerSettings.getForContext(this.settings.appContext);
        settings.load();

        try {
            if (player != null) {
                // The URL is set on the current config first, and an empty URL ends the call
                // before anything is closed.
                player.getConfig().setConnectionUrl(url);
                if (player.getConfig().getConnectionUrl().isEmpty())
                    return;
                // Both players are closed before reopening.
                player.Close();

                if (isDualPlayerMode() && subPlayer != null) {
                    subPlayer.getConfig().setConnectionUrl(url);
                    if (subPlayer.getConfig().getConnectionUrl().isEmpty())
                        return;
                    subPlayer.Close();
                }

                // If playerOpened was still set, this call only closes the players and clears the
                // flag; the next call opens them.
                if (playerOpened) {
                    playerOpened = false;
                }
                else {
                    PlayerSettings playerSettings = PlayerSettings.getInstance();

                    boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
                    // Portrait forces aspect ratio mode 1; landscape uses the stored setting.
                    int aspectRatio = portrait ? 1 : playerSettings.enableAspectRatio;

                    // Player.
                    player.setVisibility(View.INVISIBLE);
                    MediaPlayerConfig config = new MediaPlayerConfig();
                    config.setConnectionUrl(player.getConfig().getConnectionUrl());
                    config.setConnectionNetworkProtocol(playerSettings.connectionNetworkProtocol);
                    config.setConnectionDetectionTime(5000);
                    config.setConnectionBufferingTime(1000);
                    config.setDecodingType(playerSettings.decodingType);
                    config.setRendererType(playerSettings.rendererType);
                    config.setSynchroEnable(1);
                    config.setSynchroNeedDropVideoFrames(playerSettings.synchroNeedDropVideoFrames);
                    config.setEnableColorVideo(playerSettings.enableColorVideo);
                    config.setEnableAspectRatio(aspectRatio);
                    config.setDataReceiveTimeout(30000);
                    config.setNumberOfCPUCores(0);
                    config.setDecoderLatency(1);
                    // The main player's audio is off in dual mode.
                    config.setEnableAudio(isDualPlayerMode() ? 0 : 1);

                    // Cleared before Open so a stale end flag cannot show the replay state during
                    // the new play.
                    endReached = false;
                    player.Open(config, new MediaPlayer.MediaPlayerCallback() {
                        @Override
                        public int OnReceiveData(ByteBuffer buffer, int size, long time) {
                            return 0;
                        }

                        @Override
                        public int Status(int code)
                        {
                            // The callback only posts: each code forValue knows goes to
                            // messageHandler with what 1005 and the code in arg2, and
                            // handlePlayerStatus acts on it on the main thread; unknown codes are
                            // dropped.
                            MediaPlayer.PlayerNotifyCodes notifyCodes = MediaPlayer.PlayerNotifyCodes.forValue(code);
                            if (messageHandler != null && notifyCodes != null) {
                                Message msg = Message.obtain();
                                msg.what = 1005;
                                msg.arg1 = 10057;
                                msg.obj = "Player_Status";
                                msg.arg2 = code;
                                messageHandler.sendMessage(msg);
                            }
                            return 0;
                        }
                    });
                    // The saved position is applied right after Open, before any status has
                    // arrived.
                    if (resumePosition != 0) {
                        player.setStreamPosition(resumePosition); // Resume from the saved position.
                    }

                    config.setMode(MediaPlayer.PlayerModes.PP_MODE_RECORD);


                    // Sub-player.
                    if (isDualPlayerMode() && subPlayer != null) {
                        PlayerSettings subPlayerSettings = PlayerSettings.getInstance();

                        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
                        int aspectRatio_2 = isPortrait ? 1 : subPlayerSettings.enableAspectRatio;

                        subPlayer.setVisibility(View.INVISIBLE);
                        MediaPlayerConfig config2 = new MediaPlayerConfig();
                        // The sub player reuses the URL set on its config above and the same
                        // timing settings; its audio flag is left at the config default.
                        config2.setConnectionUrl(subPlayer.getConfig().getConnectionUrl());
                        config2.setConnectionNetworkProtocol(subPlayerSettings.connectionNetworkProtocol);
                        config2.setConnectionDetectionTime(5000);
                        config2.setConnectionBufferingTime(1000);
                        config2.setDecodingType(subPlayerSettings.decodingType);
                        config2.setRendererType(subPlayerSettings.rendererType);
                        config2.setSynchroEnable(1);
                        config2.setSynchroNeedDropVideoFrames(subPlayerSettings.synchroNeedDropVideoFrames);
                        config2.setEnableColorVideo(subPlayerSettings.enableColorVideo);
                        config2.setEnableAspectRatio(aspectRatio_2);
                        config2.setDataReceiveTimeout(30000);
                        config2.setNumberOfCPUCores(0);
                        config2.setDecoderLatency(1);

                        subPlayer.Open(config2, new MediaPlayer.MediaPlayerCallback() {
                            @Override
                            public int OnReceiveData(ByteBuffer buffer, int size, long time) {
                                return 0;
                            }

                            @Override
                            public int Status(int code) {
                                // Same forwarding as the main player, tagged subPlayer_Status so
                                // dispatchStatus routes it to handleSubPlayerStatus.
                                MediaPlayer.PlayerNotifyCodes notifyCodes = MediaPlayer.PlayerNotifyCodes.forValue(code);
                                if (messageHandler != null && notifyCodes != null) {
                                    Message msg = Message.obtain();
                                    msg.what = 1005;
                                    msg.arg1 = 10057;
                                    msg.obj = "subPlayer_Status";
                                    msg.arg2 = code;
                                    messageHandler.sendMessage(msg);
                                }
                                return 0;
                            }
                        });

                        if (resumePosition != 0) {
                            subPlayer.setStreamPosition(resumePosition); // Resume from the saved position.
                        }

                        config2.setMode(MediaPlayer.PlayerModes.PP_MODE_RECORD);
                    }

                    // Marks the players as opened; close and failure codes clear it again.
                    playerOpened = true;
                }
            }
        }
        catch (Exception e) {
            Log.e("AiCam_Debug", "[" + PlaybackplayingActivity.class.getSimpleName() + "] playMovie: " + e.toString());
        }
    }
}
