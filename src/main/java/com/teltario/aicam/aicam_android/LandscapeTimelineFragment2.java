/*
 * Shows a camera's cloud recordings on a horizontally scrolling landscape timeline, plays the
 * record under the centre line, and offers cut, bulk download, share and favourite actions for it.
 * Background loaders return record batches, which are merged into alertRecordList and
 * regularRecordList, saved to per-device XML caches and turned by updateTimelineMaps into pixel
 * positions and half-screen pages that TimelineAdapter draws as coloured markers. Scrolling moves
 * centerMillis and picks a record through findRecordAtPosition, and stopping the scroll starts
 * playRecord. Every loader, task and native player callback reports back through TimelineHandler
 * messages. Its CheckBalance and CheckCellcount steps decide whether the two lists are evened out
 * or another earlier window is loaded.
 */
package com.teltario.aicam.aicam_android;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.Xml;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.teltario.aicam.R;
import com.teltario.aicam.aicam_android.Entity.KeyValueItem;
import com.teltario.aicam.aicam_android.Entity.FavoriteEntity;
import com.teltario.aicam.aicam_android.task2.FileBrowseTask;
import com.teltario.aicam.aicam_android.task2.RecordRangeLoader;
import com.teltario.aicam.aicam_android.task.CopyFileTask;
import com.teltario.aicam.aicam_android.task.CreateFavoriteFolderTask;
import com.teltario.aicam.aicam_android.task.CutVideoClipsTask;
import com.teltario.aicam.aicam_android.task.FavoriteFolderTask;
import com.teltario.aicam.aicam_android.task.FolderListFetcher;
import com.teltario.aicam.aicam_android.task.ProfileLoader;
import com.teltario.aicam.aicam_android.task.RemoveFileTask;
import com.teltario.aicam.aicam_android.task.RenameFileTask;
import com.teltario.aicam.aicam_android.task.TimelineCacheTask;
import com.teltario.aicam.aicam_android.support.TimestampFormatter;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

import veg.mediaplayer.sdk.MediaPlayer;
import veg.mediaplayer.sdk.MediaPlayerConfig;

/**
 * Fragment that also receives native player callbacks. Status turns each code into a handler
 * message, so the reaction to it runs on the handler's thread and not inside the callback.
 */
public class LandscapeTimelineFragment2 extends android.support.v4.app.Fragment implements MediaPlayer.MediaPlayerCallback {
    private ConstraintLayout timelineContainer;
    private FrameLayout playerContainer;
    /**
     * Holds the cut, download, share and favourite buttons. It is shown only while a record is
     * selected after scrolling stops, and hidden again when scrolling resumes or playback reaches
     * its end.
     */
    private LinearLayout functionButtons;
    private ImageButton cutClipButton;
    private ImageButton downloadButton;
    private ProgressBar downloadProgress;
    /**
     * Shown while refreshTimeline or resetTimeline runs. It is hidden by loadRecordsForward, by
     * the CheckCellcount step, or by handler codes 100316 and 100334.
     */
    private ProgressBar loadMoreProgress;
    private ImageButton shareButton;
    private ImageButton favoriteButton;
    private ProgressBar favoriteProgress;
    private ImageButton unfavoriteButton;

    /**
     * Player view from the layout, bound in onCreateView. playRecord opens it, and
     * handlePlayerStatus, onScrollStateChanged and closePlayer close it.
     */
    private MediaPlayer mediaPlayer;
    private ImageView snapshotView;
    private ProgressBar playerProgress;
    private TextView dateText;
    private TextView timeText;
    private RecyclerView recyclerView;
    private TimelineAdapter timelineAdapter;
    private LinearLayoutManager layoutManager;
    /**
     * Time anchor for every pixel position, because timestampToPixels measures each record's age
     * from this value. It changes only in onActivityCreated and resetTimeline, and resetTimeline
     * also clears pixelPositions so that old and new positions never mix.
     */
    private long nowMillis;
    /**
     * Time under the centre line. onScrolled shifts it by the scrolled distance, setCenterTime
     * snaps it to a record, and the cut and download dialogs start from it.
     */
    private long centerMillis;
    /**
     * Duration given to video records whose names contain TL. durationToPixels reads it in the
     * same unit as windowSeconds, so 1200 spans one sixth of a 7200-second screen, or 320 px on a
     * 1920 px display.
     */
    private long timelapseDuration = 1200L;
    /**
     * Seconds of recording that fit across one full screen width. onActivityCreated fixes it at
     * 7200, and loadRecordsBefore uses it as the length of each earlier window.
     */
    private BigDecimal windowSeconds;
    /**
     * Longer side of the display in pixels. Taking the longer side gives the landscape width even
     * if the size is read while the screen is still in portrait. Each timeline page is half of it.
     */
    private BigDecimal screenWidth;
    /**
     * Holds pixels per second, computed as screenWidth / windowSeconds to 10 decimal places, e.g.
     * 1920 / 7200 = 0.2666666667. timestampToPixels and durationToPixels multiply by it.
     */
    private BigDecimal pixelsPerMillisFactor;
    /**
     * Seconds per pixel, the inverse of the factor above, e.g. 7200 / 1920 = 3.75. onScrolled
     * multiplies it by dx to move centerMillis.
     */
    private BigDecimal secondsPerPixel;

    /**
     * Creates the fragment with the section number stored in its arguments under the key
     * section_number.
     */
    public static LandscapeTimelineFragment2 newInstance(int sectionNumber) {
        LandscapeTimelineFragment2 fragment = new LandscapeTimelineFragment2();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Page count recorded when refreshTimeline starts. The CheckCellcount step compares it with
     * pageRecordIds.size() to tell whether the load that followed added any pages.
     */
    private int loadedPageCount;
    /**
     * Maps each file id to its distance in pixels from nowMillis. updateTimelineMaps skips ids
     * already present here, so clearing this map is what lets resetTimeline place every record
     * again.
     */
    private HashMap<String, Double> pixelPositions;
    /**
     * Maps a page index to the file ids whose start falls in that half-screen page. Keys run
     * without gaps from 0, because updateTimelineMaps creates every lower index. getItemCount uses
     * the map's size as the adapter count.
     */
    private HashMap<Integer, List<String>> pageRecordIds;
    /**
     * Maps an alert file id to its timestamp, duration and type entries. Other methods tell an
     * alert id from a video id by membership in this map or the next one.
     */
    private HashMap<String, HashMap<String, Long>> alertTimeRanges;
    /**
     * Maps a video file id to the same timestamp, duration and type entries. A type of 1 marks a
     * timelapse record, which gets its own marker drawable and its own seek handling.
     */
    private HashMap<String, HashMap<String, Long>> regularTimeRanges;

    /**
     * Size in bytes of both the read buffer and the BufferedOutputStream in DownloadTask.
     */
    private static int bufferSize = 1024;
    private DownloadExecutor downloadExecutor;
    /**
     * Set by the video loader of a "both" download when it finds nothing. The alert loader shows
     * the empty dialog only if this is already true, so that dialog appears only when the video
     * loader has finished first.
     */
    private boolean downloadAllPending = false;
    /**
     * Cache file names built from currentDeviceKey in saveRecordLists. The merge callbacks pass
     * them to writeRecordXml.
     */
    private String alertXmlName;
    private String regularXmlName;
    /**
     * Static archives of records that insertPlaceholder moved out of the current lists, with each
     * moved group headed by a flag entry. trimRecords pulls records back from them, and
     * writeRecordXml stores them after the current list.
     */
    public static List<FavoriteEntity> allAlertRecords;
    public static List<FavoriteEntity> unusedAlertRecords;
    public static List<FavoriteEntity> allVideoRecords;
    public static List<FavoriteEntity> unusedVideoRecords;
    /**
     * Current alert records. Each sort with recordTimeComparator2 puts them newest first, so the
     * last element is the oldest one and is the starting point of every load of earlier records.
     */
    private List<FavoriteEntity> alertRecordList;
    private List<FavoriteEntity> regularRecordList;
    /**
     * Maps a folder key in yyyyMMddHH form, with the hour rounded down to an even number, to a
     * folder id. The maps are filled from the loaders' result maps. buildPlaybackUrl looks up
     * names containing VO in regularFolders and all other names in alertFolders.
     */
    private HashMap<String, String> regularFolders;
    private HashMap<String, String> alertFolders;
    /**
     * Turns record names into milliseconds using the device's time zone offset. Both record-info
     * builders set it again for each name.
     */
    private TimestampFormatter balanceChecker;
    /**
     * Access level string taken from deviceEntityMap, or "-1" when there is no entry. A value of
     * "1" makes fetchRecordsWithBalance drop records whose raw name lacks currentDeviceKey.
     */
    private String userLevel;
    private AiCamManager appSession = null;
    /**
     * TimelineHandler created on the UI thread in onActivityCreated. Every loader callback,
     * background task and player status reaches the fragment through it.
     */
    private Handler uiHandler;
    /**
     * Orders records newest first by comparing the second timestamp with the first. After a sort,
     * the last element of a list is its oldest record.
     */
    Comparator<FavoriteEntity> recordTimeComparator2 = new Comparator<FavoriteEntity>() {
        @Override
        public int compare(FavoriteEntity e1, FavoriteEntity e2) {
            Timestamp stamp1 = new Timestamp(e1.getTimestamp());
            Timestamp stamp2 = new Timestamp(e2.getTimestamp());
            return stamp2.compareTo(stamp1);
        }
    };
    private DialogInterface.OnClickListener dismissListener;
    protected android.support.v7.app.AlertDialog alertDialog;
    protected android.support.v7.app.AlertDialog downloadProgressDialog;
    protected ProgressDialog progressDialog;
    /**
     * State carried between the steps of the background tasks. cutFirstFileId and cutFileName feed
     * the CutClips copy and rename, favoriteFileId and favoriteKey the add and remove favourite
     * flow, selectedFileName the record picked on the timeline, and shareUrl the last playback
     * URL.
     */
    private String cutFirstFileId;
    private String cutFileName;
    private String favoriteFileId;
    private String favoriteKey;
    private String selectedFileName;
    private String shareUrl;

    private boolean useRemoteUrl = false;

    /**
     * Set when handlePostTask receives a completed Record post task.
     */
    private boolean downloadFlag;

    /**
     * Busy while the player is closing or drawing its surface, ReadyForUse otherwise. The
     * stopped-status branch of handlePlayerStatus closes the player only when the state is not
     * already Busy.
     */
    private LiveviewFragment.PlayerState playerState = LiveviewFragment.PlayerState.ReadyForUse;
    /**
     * True from a successful Open in playRecord until a close, failure or disconnect status
     * arrives. playRecord checks it to decide whether a call only closes the player.
     */
    private boolean playerOpened2 = false;
    /**
     * Per-list loading guards. onScrolled starts no new load while either one is true, and the
     * CheckBalance step waits for both to clear before it evens the lists out.
     */
    private boolean alertLoading = false;
    private boolean regularLoading = false;

    /**
     * Wires up the whole screen once the views exist. It hides the action bar, captures the back
     * key, derives the pixel scale from the display, and sets up the reversed RecyclerView and its
     * scroll logic. It then reads the user level, starts record loading through
     * checkFavoriteOrLoad and attaches the button handlers.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
        // The root view must be focusable and focused for keyListener to receive the back key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(keyListener);

        appSession = AiCamManager.getInstance();
        alertDialog = new android.support.v7.app.AlertDialog.Builder(getActivity()).create();
        downloadProgressDialog = new android.support.v7.app.AlertDialog.Builder(getActivity()).create();

        appSession.deviceInfoMap.get(appSession.currentDeviceKey).getDeviceId();
        // Uses the current device's time zone offset, so record names are read as the device's
        // local time.
        balanceChecker = new TimestampFormatter(appSession.deviceInfoMap.get(appSession.currentDeviceKey).getTimeZoneOffset());
        // Fresh lists and folder maps for each view. The static archives are reset too, so records
        // from an earlier instance of the fragment are not carried over.
        regularFolders = new HashMap<>();
        alertFolders = new HashMap<>();
        alertRecordList = new ArrayList<>();
        allAlertRecords = new ArrayList<>();
        unusedAlertRecords = new ArrayList<>();
        regularRecordList = new ArrayList<>();
        allVideoRecords = new ArrayList<>();
        unusedVideoRecords = new ArrayList<>();

        // The display size supplies the screen width that all the pixel arithmetic below depends
        // on.
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = new BigDecimal(Math.max(size.x, size.y));
        windowSeconds = new BigDecimal(7200);
        // Both factors keep 10 decimal places with half-up rounding, which keeps offsets of
        // several hours accurate. For example, a record 3600 s old at 0.2666666667 px/s sits at
        // 960 px.
        pixelsPerMillisFactor = screenWidth.divide(windowSeconds, 10, BigDecimal.ROUND_HALF_UP);
        secondsPerPixel = windowSeconds.divide(screenWidth, 10, BigDecimal.ROUND_HALF_UP);

        // The timeline starts centred on the current time, which is also the anchor for pixel
        // positions.
        Calendar calNow = Calendar.getInstance(TimeZone.getDefault());
        nowMillis = calNow.getTimeInMillis();
        centerMillis = nowMillis;
        dateText.setText(formatDate(nowMillis));
        timeText.setText(formatTime(centerMillis));

        pixelPositions = new HashMap<String, Double>();
        pageRecordIds = new HashMap<Integer, List<String>>();
        alertTimeRanges = new HashMap<String, HashMap<String, Long>>();
        regularTimeRanges = new HashMap<String, HashMap<String, Long>>();
        loadedPageCount = 0;

        // The handler must exist before checkFavoriteOrLoad and any loader run, because they all
        // post to it.
        uiHandler = new TimelineHandler(this);
        recyclerView.setHasFixedSize(true);
        // horizontal, reversed
        layoutManager = new LinearLayoutManager(getActivity(), 0, true);
        timelineAdapter = new TimelineAdapter(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(timelineAdapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Id under the centre line from the latest onScrolled. It is empty when the centre is
            // over a gap.
            private String lastRecordId = "";

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // 0: scrolling stopped
                if (newState == 0 && lastRecordId.length() > 0) {
                    // Scrolling stopped on a record, so the buttons are shown, the favourite
                    // toggle is updated for this record, and the record starts playing.
                    functionButtons.setVisibility(View.VISIBLE);
                    selectedFileName = lastRecordId;
                    updateFavoriteState();
                    playRecord(lastRecordId);
                } else {
                    // Any other scroll state, or stopping over a gap, stops playback and shows the
                    // snapshot instead. The snapshot image is cleared only when no record is
                    // selected.
                    mediaPlayer.Stop();
                    mediaPlayer.Close();
                    mediaPlayer.setVisibility(View.INVISIBLE);
                    functionButtons.setVisibility(View.INVISIBLE);
                    setPlayerProgressVisible(false);

                    if (lastRecordId.length() <= 0) {
                        snapshotView.setImageDrawable(null);
                    }
                    snapshotView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                View firstView = layoutManager.findViewByPosition(layoutManager.findFirstVisibleItemPosition());
                int lastVisiblePosition = layoutManager.findFirstVisibleItemPosition();

                // Position of the centre within the scrolled content. It is the number of pages
                // before the first visible item at half a screen each, plus how far that item's
                // edge sits from half a screen. E.g. first visible 3, width 1920, left -200 gives
                // 2880 + 760 = 3640.
                double currentScrollX = lastVisiblePosition * (screenWidth.intValue() * 0.5) + Math.abs(screenWidth.intValue() * 0.5 - Math.abs(firstView.getLeft()));
                // The search starts at the page after the first visible one, and
                // findRecordAtPosition also looks one page further.
                lastRecordId = findRecordAtPosition(lastVisiblePosition + 1, currentScrollX);
                // The snapshot follows the centre record continuously while scrolling, before any
                // playback starts.
                loadSnapshot(lastRecordId, snapshotView);

                // Converts the scrolled pixels into milliseconds. E.g. dx 10 at 3.75 s per pixel
                // adds 37500 ms. longValue drops any fraction of a millisecond.
                long timeDeltaMillis = Double.valueOf(secondsPerPixel.doubleValue() * dx * 1000).longValue();
                centerMillis = centerMillis + timeDeltaMillis;
                dateText.setText(formatDate(centerMillis));
                timeText.setText(formatTime(centerMillis));

                // Reaching the last adapter item while moving with negative dx, with no load
                // running, requests records older than the oldest ones held.
                if (layoutManager.findLastVisibleItemPosition() >= layoutManager.getItemCount() - 1 && dx < 0 && !alertLoading && !regularLoading) {
                    refreshTimeline();
                }

                // Reaching page 0 while moving with positive dx sets the whole timeline back to
                // the current time.
                if (layoutManager.findFirstCompletelyVisibleItemPosition() == 0 && dx > 0 && !alertLoading && !regularLoading) {
                    resetTimeline();
                }
            }
        });

        // Level lookup falls back from the current device key to lastDeviceName and then to "-1".
        // The cast assumes the map holds KeyValueItem entries.
        if (appSession.deviceEntityMap.containsKey(appSession.currentDeviceKey)) {
            userLevel = ((KeyValueItem) appSession.deviceEntityMap.get(appSession.currentDeviceKey)).getExtra();
        } else if (appSession.deviceEntityMap.containsKey(appSession.lastDeviceName)) {
            userLevel = ((KeyValueItem) appSession.deviceEntityMap.get(appSession.lastDeviceName)).getExtra();
        } else {
            userLevel = "-1";
        }

        // Starts the loading chain, either through handler code 100313 when the device is pending
        // or through a plain folder sync.
        checkFavoriteOrLoad();

        // Tapping the player area toggles the timeline overlay between visible and invisible.
        playerContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (timelineContainer.getVisibility() == View.VISIBLE) {
                    timelineContainer.setVisibility(View.INVISIBLE);
                } else {
                    timelineContainer.setVisibility(View.VISIBLE);
                }
            }
        });

        cutClipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the cut dialog. The date and time buttons hold the chosen start as text,
                // and every listener parses that text again.
                View viewInflated = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_cutvideoclips, null);
                final Spinner spinnerVtimelapse = (Spinner) viewInflated.findViewById(R.id.spinner_vtimelapse);
                final Button timeBtn = (Button) viewInflated.findViewById(R.id.btn_timepicker);
                final Button dateBtn = (Button) viewInflated.findViewById(R.id.btn_datepicker);
                final TextView txtVideoChoice = (TextView) viewInflated.findViewById(R.id.txt_videochoice);
                final Spinner lenSpinner = (Spinner) viewInflated.findViewById(R.id.spinner_vlen);
                final Spinner speedSpinner = (Spinner) viewInflated.findViewById(R.id.spinner_vspeed);

                spinnerVtimelapse.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Position 0 asks for a clip length and position 1 for a timelapse speed.
                        // Any other position hides all three choice views.
                        if (position == 0) {
                            txtVideoChoice.setText(getString(R.string.landscapetimeline_txt_videochoice_videolen));
                            lenSpinner.setVisibility(View.VISIBLE);
                            speedSpinner.setVisibility(View.INVISIBLE);
                        } else if (position == 1) {
                            txtVideoChoice.setText(getString(R.string.landscapetimeline_txt_videochoice_vtimelapse));
                            lenSpinner.setVisibility(View.INVISIBLE);
                            speedSpinner.setVisibility(View.VISIBLE);
                        } else {
                            txtVideoChoice.setVisibility(View.GONE);
                            lenSpinner.setVisibility(View.GONE);
                            speedSpinner.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

                dateBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Parses the buttons' text to set the picker's starting date. If parsing
                        // fails, the error is logged and the picker opens on today's date in
                        // GMT+8.
                        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
                        String tempDateStr = dateBtn.getText().toString() + " " + timeBtn.getText().toString();
                        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
                        try {
                            cal.setTime(formatter.parse(tempDateStr));
                        } catch (Exception e) {
                            Log.e("AiCam_Debug", "[" + LandscapeTimelineFragment2.class.getSimpleName() + "] " + e.toString());
                        }
                        DatePickerDialog pickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                // Starts from nowMillis so the chosen day keeps the current time
                                // of day, then accepts the day only if it lies within the seven
                                // days up to nowMillis. Otherwise the button text stays as it was.
                                Calendar tempCal = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
                                tempCal.setTimeInMillis(nowMillis);
                                tempCal.set(year, month, dayOfMonth);
                                SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                                if (tempCal.getTimeInMillis() <= nowMillis && tempCal.getTimeInMillis() >= (nowMillis - 7 * 24 * 60 * 60 * 1000)) {
                                    dateBtn.setText(dateFormatter.format(tempCal.getTime()));
                                }
                            }
                        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                        // Limits the picker in the GMT+8 calendar. The latest selectable moment is
                        // the end of today, and the earliest is the start of the day seven days
                        // back.
                        cal.setTimeInMillis(nowMillis);
                        cal.set(Calendar.HOUR_OF_DAY, cal.getMaximum(Calendar.HOUR_OF_DAY));
                        cal.set(Calendar.MINUTE, cal.getMaximum(Calendar.MINUTE));
                        cal.set(Calendar.SECOND, cal.getMaximum(Calendar.SECOND));
                        cal.set(Calendar.MILLISECOND, cal.getMaximum(Calendar.MILLISECOND));
                        pickerDialog.getDatePicker().setMaxDate(cal.getTimeInMillis());
                        cal.setTimeInMillis(nowMillis - 7 * 24 * 60 * 60 * 1000);
                        cal.set(Calendar.HOUR_OF_DAY, cal.getMinimum(Calendar.HOUR_OF_DAY));
                        cal.set(Calendar.MINUTE, cal.getMinimum(Calendar.MINUTE));
                        cal.set(Calendar.SECOND, cal.getMinimum(Calendar.SECOND));
                        cal.set(Calendar.MILLISECOND, cal.getMinimum(Calendar.MILLISECOND));
                        pickerDialog.getDatePicker().setMinDate(cal.getTimeInMillis());
                        pickerDialog.show();
                    }
                });

                timeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
                        String tempDateStr = dateBtn.getText().toString() + " " + timeBtn.getText().toString();
                        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
                        try {
                            cal.setTime(formatter.parse(tempDateStr));
                        } catch (Exception e) {
                            Log.e("AiCam_Debug", "[" + LandscapeTimelineFragment2.class.getSimpleName() + "] " + e.toString());
                        }
                        // A 24-hour picker. onTimeSet formats only the hour and minute, so the
                        // date held in tempCal does not matter.
                        TimePickerDialog pickerDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                Calendar tempCal = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
                                tempCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                tempCal.set(Calendar.MINUTE, minute);
                                SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
                                timeBtn.setText(timeFormatter.format(tempCal.getTime()));
                            }
                        }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true);
                        pickerDialog.show();
                    }
                });

                // Both buttons start at the timeline centre, shown in GMT+8.
                Calendar tempCal = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
                tempCal.setTimeInMillis(centerMillis);
                SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                dateBtn.setText(dateFormatter.format(tempCal.getTime()));
                SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
                timeBtn.setText(timeFormatter.format(tempCal.getTime()));

                android.support.v7.app.AlertDialog.Builder cutDialog = new android.support.v7.app.AlertDialog.Builder(getActivity());
                cutDialog.setTitle("Cut video clips");
                cutDialog.setView(viewInflated);
                cutDialog.setNegativeButton(getString(R.string.alertdialog_btn_cancel), null);
                cutDialog.setPositiveButton("Start Cutting", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A start after nowMillis, or more than seven days before it, shows the
                        // invalid-range dialog instead of cutting.
                        boolean timeError = false;
                        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
                        String tempDateStr = dateBtn.getText().toString() + " " + timeBtn.getText().toString();
                        try {
                            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
                            cal.setTime(formatter.parse(tempDateStr));
                            if (cal.getTimeInMillis() > nowMillis || cal.getTimeInMillis() < (nowMillis - 7 * 24 * 60 * 60 * 1000)) {
                                timeError = true;
                            }

                            if (!timeError) {
                                SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                                String tempDateStr2 = dateFormatter.format(cal.getTime());
                                // The output name is the upper-cased device key, an underscore and
                                // the start as yyyyMMddHHmmss. A CV.mp4 or TV.mp4 suffix is added
                                // below.
                                String newItemName = appSession.currentDeviceKey.toUpperCase() + "_" + tempDateStr2;

                                int vtimelapse = 0;

                                // Length positions 0 to 11 map to 5 to 60 minutes in 5-minute
                                // steps, stored as seconds. E.g. position 2 gives 900. Any other
                                // position leaves 0.
                                switch (lenSpinner.getSelectedItemPosition()) {
                                    case 0:
                                        vtimelapse = 5 * 60;
                                        break;
                                    case 1:
                                        vtimelapse = 10 * 60;
                                        break;
                                    case 2:
                                        vtimelapse = 15 * 60;
                                        break;
                                    case 3:
                                        vtimelapse = 20 * 60;
                                        break;
                                    case 4:
                                        vtimelapse = 25 * 60;
                                        break;
                                    case 5:
                                        vtimelapse = 30 * 60;
                                        break;
                                    case 6:
                                        vtimelapse = 35 * 60;
                                        break;
                                    case 7:
                                        vtimelapse = 40 * 60;
                                        break;
                                    case 8:
                                        vtimelapse = 45 * 60;
                                        break;
                                    case 9:
                                        vtimelapse = 50 * 60;
                                        break;
                                    case 10:
                                        vtimelapse = 55 * 60;
                                        break;
                                    case 11:
                                        vtimelapse = 60 * 60;
                                        break;
                                }

                                String vspeed = "";
                                // Speed positions 0 to 3 halve the value at each step, from 0.5
                                // down to 0.0625. Any other position leaves it empty.
                                switch (speedSpinner.getSelectedItemPosition()) {
                                    case 0:
                                        vspeed = String.valueOf(0.5);
                                        break;
                                    case 1:
                                        vspeed = String.valueOf(0.25);
                                        break;
                                    case 2:
                                        vspeed = String.valueOf(0.125);
                                        break;
                                    case 3:
                                        vspeed = String.valueOf(0.0625);
                                        break;
                                }

                                // A Video choice sends no speed and keeps the chosen length. Any
                                // other choice becomes a timelapse over 86400 seconds, whatever
                                // the length spinner shows.
                                if (spinnerVtimelapse.getSelectedItem().toString().equals("Video")) {
                                    newItemName += "CV.mp4";
                                    vspeed = "";
                                } else {
                                    newItemName += "TV.mp4";
                                    vtimelapse = 24 * 60 * 60;
                                }

                                // Passes the type label as shown in the spinner. cutVideoClips
                                // loads the video records in the range and submits the job.
                                cutVideoClips(LandscapeTimelineFragment2.this, cal.getTimeInMillis(), spinnerVtimelapse.getSelectedItem().toString(), newItemName, vtimelapse, vspeed);
                            } else {
                                android.support.v7.app.AlertDialog.Builder cutErrorDialog = new android.support.v7.app.AlertDialog.Builder(getActivity());
                                cutErrorDialog.setMessage(getString(R.string.alertdialog_msg_cutrangeinvalid));
                                cutErrorDialog.setPositiveButton(getString(R.string.alertdialog_btn_ok), null);
                                cutErrorDialog.show();
                            }
                        } catch (Exception e) {
                            Log.e("AiCam_Debug", "[" + LandscapeTimelineFragment2.class.getSimpleName() + "] " + e.toString());
                        }
                    }
                });
                cutDialog.show();
            }
        });

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Bulk download dialog. It has the same date and time buttons as the cut dialog,
                // plus a type spinner and a length spinner.
                View viewInflated = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_mutipledownload, null);
                final Spinner downloadtypeSpinner = (Spinner) viewInflated.findViewById(R.id.spinner_downloadtype);
                final Button timeBtn = (Button) viewInflated.findViewById(R.id.btn_timepicker);
                final Button dateBtn = (Button) viewInflated.findViewById(R.id.btn_datepicker);
                final Spinner lenSpinner = (Spinner) viewInflated.findViewById(R.id.spinner_downloadlen);

                dateBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
                        String tempDateStr = dateBtn.getText().toString() + " " + timeBtn.getText().toString();
                        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
                        try {
                            cal.setTime(formatter.parse(tempDateStr));
                        } catch (Exception e) {
                            Log.e("AiCam_Debug", "[" + LandscapeTimelineFragment2.class.getSimpleName() + "] " + e.toString());
                        }
                        DatePickerDialog pickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                Calendar tempCal = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
                                tempCal.setTimeInMillis(nowMillis);
                                tempCal.set(year, month, dayOfMonth);
                                SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                                if (tempCal.getTimeInMillis() <= nowMillis && tempCal.getTimeInMillis() >= (nowMillis - 7 * 24 * 60 * 60 * 1000)) {
                                    dateBtn.setText(dateFormatter.format(tempCal.getTime()));
                                }
                            }
                        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                        cal.setTimeInMillis(nowMillis);
                        cal.set(Calendar.HOUR_OF_DAY, cal.getMaximum(Calendar.HOUR_OF_DAY));
                        cal.set(Calendar.MINUTE, cal.getMaximum(Calendar.MINUTE));
                        cal.set(Calendar.SECOND, cal.getMaximum(Calendar.SECOND));
                        cal.set(Calendar.MILLISECOND, cal.getMaximum(Calendar.MILLISECOND));
                        pickerDialog.getDatePicker().setMaxDate(cal.getTimeInMillis());
                        cal.setTimeInMillis(nowMillis - 7 * 24 * 60 * 60 * 1000);
                        cal.set(Calendar.HOUR_OF_DAY, cal.getMinimum(Calendar.HOUR_OF_DAY));
                        cal.set(Calendar.MINUTE, cal.getMinimum(Calendar.MINUTE));
                        cal.set(Calendar.SECOND, cal.getMinimum(Calendar.SECOND));
                        cal.set(Calendar.MILLISECOND, cal.getMinimum(Calendar.MILLISECOND));
                        pickerDialog.getDatePicker().setMinDate(cal.getTimeInMillis());
                        pickerDialog.show();
                    }
                });

                timeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
                        String tempDateStr = dateBtn.getText().toString() + " " + timeBtn.getText().toString();
                        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
                        try {
                            cal.setTime(formatter.parse(tempDateStr));
                        } catch (Exception e) {
                            Log.e("AiCam_Debug", "[" + LandscapeTimelineFragment2.class.getSimpleName() + "] " + e.toString());
                        }
                        TimePickerDialog pickerDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                Calendar tempCal = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
                                tempCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                tempCal.set(Calendar.MINUTE, minute);
                                SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
                                timeBtn.setText(timeFormatter.format(tempCal.getTime()));
                            }
                        }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true);
                        pickerDialog.show();
                    }
                });

                Calendar tempCal = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
                tempCal.setTimeInMillis(centerMillis);
                SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                dateBtn.setText(dateFormatter.format(tempCal.getTime()));
                SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
                timeBtn.setText(timeFormatter.format(tempCal.getTime()));

                // Clears any leftover message dialog before this one opens.
                if (alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }

                android.support.v7.app.AlertDialog.Builder downloadDialog = new android.support.v7.app.AlertDialog.Builder(getActivity());
                downloadDialog.setTitle(getString(R.string.alertdialog_title_multipledownload));
                downloadDialog.setView(viewInflated);
                downloadDialog.setNegativeButton(getString(R.string.alertdialog_btn_cancel), null);
                downloadDialog.setPositiveButton(getString(R.string.alertdialog_btn_startdownload), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean timeError = false;
                        // The progress dialog and a fresh download executor are created before the
                        // input is checked, so each failure path below dismisses the dialog and
                        // shuts the executor down.
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        progressDialog = ProgressDialog.show(getActivity(), getString(R.string.progressdialog_title_conntoserver), getString(R.string.progressdialog_loading));
                        createDownloadExecutor();

                        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
                        String tempDateStr = dateBtn.getText().toString() + " " + timeBtn.getText().toString();
                        try {
                            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
                            cal.setTime(formatter.parse(tempDateStr));
                            // at most 8 days back
                            if (cal.getTimeInMillis() > nowMillis || cal.getTimeInMillis() < (nowMillis - 691200000L)) {
                                timeError = true;
                            }

                            if (!timeError) {
                                // Length positions 0 to 6 map to 5, 10, 20, 30, 40, 50 and 60
                                // minutes in seconds. E.g. position 3 gives 1800.
                                int downloadSpan = 0;
                                switch (lenSpinner.getSelectedItemPosition()) {
                                    case 0:
                                        downloadSpan = 5 * 60;
                                        break;
                                    case 1:
                                        downloadSpan = 10 * 60;
                                        break;
                                    case 2:
                                        downloadSpan = 20 * 60;
                                        break;
                                    case 3:
                                        downloadSpan = 30 * 60;
                                        break;
                                    case 4:
                                        downloadSpan = 40 * 60;
                                        break;
                                    case 5:
                                        downloadSpan = 50 * 60;
                                        break;
                                    case 6:
                                        downloadSpan = 60 * 60;
                                        break;
                                }

                                // Type positions 0, 1 and 2 download video records, alert records
                                // or both.
                                switch (downloadtypeSpinner.getSelectedItemPosition()) {
                                    case 0: {
                                        downloadRecords(LandscapeTimelineFragment2.this, cal.getTimeInMillis(), "video", downloadSpan);
                                    }
                                    break;
                                    case 1: {
                                        downloadRecords(LandscapeTimelineFragment2.this, cal.getTimeInMillis(), "alert", downloadSpan);
                                    }
                                    break;
                                    case 2: {
                                        downloadRecords(LandscapeTimelineFragment2.this, cal.getTimeInMillis(), "both", downloadSpan);
                                    }
                                    break;
                                }
                            } else {
                                progressDialog.dismiss();
                                downloadExecutor.shutdown();
                                android.support.v7.app.AlertDialog.Builder cutErrorDialog = new android.support.v7.app.AlertDialog.Builder(getActivity());
                                cutErrorDialog.setMessage(getString(R.string.alertdialog_msg_cutrangeinvalid));
                                cutErrorDialog.setPositiveButton(getString(R.string.alertdialog_btn_ok), null);
                                cutErrorDialog.show();
                            }
                        } catch (Exception e) {
                            Log.e("AiCam_Debug", "[" + LandscapeTimelineFragment2.class.getSimpleName() + "] " + e.toString());
                            progressDialog.dismiss();
                            downloadExecutor.shutdown();
                        }
                    }
                });
                downloadDialog.show();
            }
        });

        // Shares the playback URL of the last played record as plain text. playRecord sets
        // shareUrl.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            }
        });

        // Without a pending device id, the favourite folder list is requested first. Otherwise the
        // selected record is copied straight away under the AddFavorite task name.
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                favoriteButton.setVisibility(View.INVISIBLE);
                favoriteProgress.setVisibility(View.VISIBLE);

                if (appSession.pendingDeviceId == null || appSession.pendingDeviceId.length() == 0) {
                    requestFavoriteList();
                } else {
                    requestTask("AddFavorite", selectedFileName);
                }
            }
        });

        // Removes the favourite copy whose id updateFavoriteState found in deviceNatMap. The
        // result comes back as handler code 100325 or 100326.
        unfavoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unfavoriteButton.setVisibility(View.INVISIBLE);
                favoriteProgress.setVisibility(View.VISIBLE);
                new RemoveFileTask(uiHandler, favoriteFileId, "Unfavorite").start();
            }
        });
    }

    /**
     * Requests the window before the oldest record of each list. An empty list has its flag
     * cleared at once because no request runs for it. loadRecordsBefore sets both flags again, and
     * loadRecordsForward clears both when it finishes.
     */
    private void loadPagesBefore() {
        alertLoading = true;
        regularLoading = true;

        if (regularRecordList.size() > 0) {
            loadRecordsBefore("video", regularRecordList.get(regularRecordList.size() - 1).getTimestamp());
        } else {
            regularLoading = false;
        }

        if (alertRecordList.size() > 0) {
            loadRecordsBefore("alert", alertRecordList.get(alertRecordList.size() - 1).getTimestamp());
        } else {
            alertLoading = false;
        }
    }

    /**
     * Loads records older than the oldest ones held in each list. Sorting first makes the last
     * element the oldest. loadedPageCount records the page count now so that the CheckCellcount
     * step can later tell whether this load added pages.
     */
    private void refreshTimeline() {
        Collections.sort(regularRecordList, recordTimeComparator2);
        Collections.sort(alertRecordList, recordTimeComparator2);

        alertLoading = true;
        regularLoading = true;

        loadMoreProgress.setVisibility(View.VISIBLE);
        loadedPageCount = pageRecordIds.size();

        if (regularRecordList.size() > 0) {
            loadRecordsAfter("video", regularRecordList.get(regularRecordList.size() - 1).getTimestamp());
        } else {
            regularLoading = false;
        }

        if (alertRecordList.size() > 0) {
            loadRecordsAfter("alert", alertRecordList.get(alertRecordList.size() - 1).getTimestamp());
        } else {
            alertLoading = false;
        }
    }

    /**
     * Sets the timeline back to the current time and reloads the newest batch of each type with a
     * span argument of 15. Page lists are emptied but kept, so the adapter count stays the same
     * until new ids are placed.
     */
    private void resetTimeline() {
        long currentMillis = Calendar.getInstance(TimeZone.getDefault()).getTimeInMillis();
        nowMillis = currentMillis;
        centerMillis = nowMillis;
        dateText.setText(formatDate(nowMillis));
        timeText.setText(formatTime(centerMillis));

        loadMoreProgress.setVisibility(View.VISIBLE);

        // Clearing pixelPositions makes updateTimelineMaps place every record again against the
        // new nowMillis.
        pixelPositions.clear();

        for (int key : pageRecordIds.keySet()) {
            pageRecordIds.get(key).clear();
        }

        // Reset alert List
        alertLoading = true;
        fetchRecordList(this, "alert", 15);

        // Reset video List
        regularLoading = true;
        fetchRecordList(this, "video", 15);
    }

    /**
     * Derives the per-device cache file names and starts a TimelineCacheTask for each type. It
     * runs on handler code 100315, and the merge callbacks depend on the names set here.
     */
    private void saveRecordLists() {
        String DeviceUUID = appSession.currentDeviceKey;

        alertXmlName = DeviceUUID + "_" + "alert.xml";
        regularXmlName = DeviceUUID + "_" + "regular.xml";

        File xmlFile = new File(AiCamManager.cacheDir, alertXmlName);
        new TimelineCacheTask(uiHandler, "alert", xmlFile).startLoadSettings();

        File regularXmlFile = new File(AiCamManager.cacheDir, regularXmlName);
        new TimelineCacheTask(uiHandler, "video", regularXmlFile).startLoadSettings();
    }

    /**
     * Closes the player only if playRecord opened it, and marks it ready for the next Open.
     */
    private void closePlayer() {
        if (playerOpened2) {
            mediaPlayer.Close();
            playerState = LiveviewFragment.PlayerState.ReadyForUse;
            playerOpened2 = false;
        }
    }

    /**
     * The arguments are the oldest video and oldest alert timestamps. The list whose oldest record
     * is newer is extended back toward the other one. E.g. video oldest at T and alert oldest at T
     * + 1800000 ms loads alerts from T + 1800000 across 1800 seconds. Equal timestamps take the
     * video branch with a span of zero.
     */
    private void loadAdjacentRecords(long timestamp1, long timestamp2) {
        int timeDelta = 0;
        long earlyTimestamp = 0;
        String loadType = "";
        if (timestamp1 < timestamp2) {
            timeDelta = Long.valueOf((timestamp2 - timestamp1) / 1000).intValue();
            earlyTimestamp = timestamp2;
            loadType = "alert";
        } else {
            timeDelta = Long.valueOf((timestamp1 - timestamp2) / 1000).intValue();
            earlyTimestamp = timestamp1;
            loadType = "video";
        }

        alertLoading = true;
        regularLoading = true;

        String loadUrl = "";
        if (loadType.equals("alert")) {
            loadUrl = (String) appSession.awsFolderName.get("alert");
        } else {
            loadUrl = (String) appSession.awsFolderName.get("video");
        }

        switch (loadType) {
            case "alert":
                loadRecordsAround(this, loadType, loadUrl, String.valueOf(earlyTimestamp), timeDelta);
                break;
            case "video":
                loadRecordsAround(this, loadType, loadUrl, String.valueOf(earlyTimestamp), timeDelta);
                break;
            default:
                break;
        }
    }

    private void loadRecordsBefore(String loadType, long timestamp) {
        // A window of earlier time is requested as a negative span equal to the window size, -7200
        // seconds.
        int timeDelta = -1 * Double.valueOf(windowSeconds.doubleValue() * 1).intValue();

        alertLoading = true;
        regularLoading = true;

        String loadUrl = "";
        if (loadType.equals("alert")) {
            loadUrl = (String) appSession.awsFolderName.get("alert");
        } else {
            loadUrl = (String) appSession.awsFolderName.get("video");
        }

        switch (loadType) {
            case "alert":
                loadRecordsForward(this, loadType, loadUrl, timestamp, timeDelta);
                break;
            case "video":
                loadRecordsForward(this, loadType, loadUrl, timestamp, timeDelta);
                break;
            default:
                break;
        }
    }

    /**
     * Static, so the loader's callback reaches the fragment through self. It loads the video
     * records from the start time across vtimelapse seconds, then splits their ids into the job's
     * first, middle and last parts.
     */
    private static void cutVideoClips(final LandscapeTimelineFragment2 activity, final long timestamp, final String videoType, final String newItemName, final int vtimelapse, final String vspeed) {
        WeakReference<LandscapeTimelineFragment2> weakSelf = new WeakReference<LandscapeTimelineFragment2>(activity);
        final LandscapeTimelineFragment2 self = weakSelf.get();

        new RecordRangeLoader((String) self.appSession.awsFolderName.get("video"), String.valueOf(timestamp), vtimelapse) {

            @Override
            protected void onRecordsLoaded(List<FavoriteEntity> list1, List<FavoriteEntity> list2) {

                // For example, ids A, B, C, D give first A, middle "B,C" and last D. A single id
                // leaves last and middle empty, and two ids leave only the middle empty.
                if (!list1.isEmpty()) {
                    String firstFileId = "";
                    String lastFileId = "";
                    String mediateRawFileIds = "";
                    for (int i = 0; i < list1.size(); i++) {
                        if (i == 0) {
                            firstFileId = list1.get(i).getFileId();
                        } else if (i == list1.size() - 1) {
                            lastFileId = list1.get(i).getFileId();
                        } else {
                            if (mediateRawFileIds.length() == 0) {
                                mediateRawFileIds = list1.get(i).getFileId();
                            } else {
                                mediateRawFileIds += "," + list1.get(i).getFileId();
                            }
                        }
                    }

                    // Submits the cut job to the coralFacade host and also starts a copy of the
                    // first source file under CutClips. Handler code 10035 for CutClips then
                    // renames that copy to cutFileName.
                    String taskUrl = "https://" + self.appSession.engineConfig.coralFacade + "/coralfacade/submitasyncjob";
                    JSONObject taskJson = self.buildCutJob(firstFileId, mediateRawFileIds, lastFileId, newItemName, vspeed);
                    new CutVideoClipsTask(self.uiHandler, "cutvideo", taskUrl, taskJson).start();

                    self.cutFirstFileId = firstFileId;
                    self.cutFileName = newItemName + "temp";
                    self.requestTask("CutClips", self.cutFirstFileId);
                } else {
                    // No records in the range, so the empty-list message is shown instead of
                    // submitting a job.
                    if (self.alertDialog.isShowing()) {
                        self.alertDialog.dismiss();
                    }
                    self.alertDialog = new android.support.v7.app.AlertDialog.Builder(self.getActivity()).create();
                    self.alertDialog.setMessage(self.getString(R.string.alertdialog_msg_cutlistempty));
                    self.alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, self.getString(R.string.alertdialog_btn_ok), self.dismissListener);
                    self.alertDialog.show();
                }
            }
        }.execute(new Void[]{null});
    }

    // download
    private static void downloadRecords(final LandscapeTimelineFragment2 activity, final long timestamp, final String type, int inputTimeSpan) {
        // Each loader dismisses the connecting dialog, then either queues one DownloadTask per
        // record into the executor created by the dialog's button, or shows the empty dialog.
        WeakReference<LandscapeTimelineFragment2> weakSelf = new WeakReference<LandscapeTimelineFragment2>(activity);
        final LandscapeTimelineFragment2 self = weakSelf.get();
        int timeSpan = inputTimeSpan;

        // The "both" case runs two separate loaders into the same executor and progress dialog.
        // The alert loader opens the progress dialog only if the video loader has not already done
        // so.
        if (type.equals("both")) {
            self.downloadAllPending = false;

            // video
            new RecordRangeLoader((String) self.appSession.awsFolderName.get("video"), String.valueOf(timestamp), timeSpan) {

                @Override
                protected void onRecordsLoaded(List<FavoriteEntity> list1, List<FavoriteEntity> list2) {
                    if (self.progressDialog != null) {
                        self.progressDialog.dismiss();
                    }

                    if (!list1.isEmpty()) {
                        self.showDownloadProgress();
                        try {
                            File videoDir = self.getVideoDirectory("video");
                            self.submitDownloads(videoDir, list1);
                        } catch (Exception e) {
                            Log.e("AiCam_Debug", "[" + LandscapeTimelineFragment2.class.getSimpleName() + "] " + e.toString());
                        }
                    } else {
                        // An empty video result is recorded so that the alert loader can report
                        // both types as empty.
                        self.downloadAllPending = true;
                    }
                }
            }.execute(new Void[]{null});

            // alert
            new RecordRangeLoader((String) self.appSession.awsFolderName.get("alert"), String.valueOf(timestamp), timeSpan) {

                @Override
                protected void onRecordsLoaded(List<FavoriteEntity> list1, List<FavoriteEntity> list2) {
                    if (self.progressDialog != null) {
                        self.progressDialog.dismiss();
                    }

                    if (!list1.isEmpty()) {
                        if (!self.downloadProgressDialog.isShowing()) {
                            self.showDownloadProgress();
                        }

                        try {
                            File videoDir = self.getVideoDirectory("alert");
                            self.submitDownloads(videoDir, list1);
                        } catch (Exception e) {
                            Log.e("AiCam_Debug", "[" + LandscapeTimelineFragment2.class.getSimpleName() + "] " + e.toString());
                        }
                    } else {
                        if (self.downloadAllPending) {
                            self.showDownloadEmptyDialog("both");
                        }
                    }
                }
            }.execute(new Void[]{null});

        } else {
            String downloadUrl = "";
            switch (type) {
                case "video":
                    downloadUrl = (String) self.appSession.awsFolderName.get("video");
                    break;
                case "alert":
                    downloadUrl = (String) self.appSession.awsFolderName.get("alert");
                    break;
            }

            new RecordRangeLoader(downloadUrl, String.valueOf(timestamp), timeSpan) {

                @Override
                protected void onRecordsLoaded(List<FavoriteEntity> list1, List<FavoriteEntity> list2) {
                    if (self.progressDialog != null) {
                        self.progressDialog.dismiss();
                    }

                    if (!list1.isEmpty()) {
                        self.showDownloadProgress();
                        try {
                            File videoDir = self.getVideoDirectory(type);
                            self.submitDownloads(videoDir, list1);
                        } catch (Exception e) {
                            Log.e("AiCam_Debug", "[" + LandscapeTimelineFragment2.class.getSimpleName() + "] " + e.toString());
                        }
                    } else {
                        self.showDownloadEmptyDialog(type);
                    }
                }
            }.execute(new Void[]{null});
        }
    }

    /**
     * Adds a FileBrowseTask batch to the end of the matching list, pulls archived records back
     * with trimRecords, and rewrites the cache. It then places new ids on the timeline and posts
     * CheckBalance so the two lists can be evened out.
     */
    private static void fetchRecordsWithBalance(final LandscapeTimelineFragment2 activity, final String type, int timeSpan) {
        final WeakReference<LandscapeTimelineFragment2> weakSelf = new WeakReference<LandscapeTimelineFragment2>(activity);

        new FileBrowseTask(type, timeSpan) {
            final LandscapeTimelineFragment2 self = weakSelf.get();

            @Override
            protected void onBrowseComplete(List<FavoriteEntity> fileList, HashMap<String, String> resultMap, List<FavoriteEntity> targetRecords) {
                // Level 1 keeps only records whose raw name contains the current device key.
                // Removal happens after the scan, so the list is not changed while it is being
                // iterated.
                if (self.userLevel.equals("1")) {
                    List<FavoriteEntity> tempList = new ArrayList<>();
                    for (FavoriteEntity tempEntity : fileList) {
                        if (!tempEntity.getRawName().contains(self.appSession.currentDeviceKey)) {
                            tempList.add(tempEntity);
                        }
                    }
                    for (FavoriteEntity tempEntity : tempList) {
                        fileList.remove(tempEntity);
                    }
                }

                List<FavoriteEntity> allRecords = new ArrayList<>();
                switch (type) {
                    case "alert": {
                        self.alertFolders.putAll(resultMap);
                        self.alertRecordList.addAll(fileList);
                        self.trimRecords(self.alertRecordList, allAlertRecords);
                        allRecords.addAll(self.alertRecordList);
                        // The cache is not written once the fragment has no activity.
                        if (self.getActivity() != null) {
                            self.writeRecordXml(self.alertXmlName, self.alertRecordList, allAlertRecords);
                        }
                        self.updateTimelineMaps(allRecords, "alert");
                    }
                    break;
                    case "video": {
                        self.regularFolders.putAll(resultMap);
                        self.regularRecordList.addAll(fileList);
                        self.trimRecords(self.regularRecordList, allVideoRecords);
                        allRecords.addAll(self.regularRecordList);
                        if (self.getActivity() != null) {
                            self.writeRecordXml(self.regularXmlName, self.regularRecordList, allVideoRecords);
                        }
                        self.updateTimelineMaps(allRecords, "video");
                    }
                    break;
                }

                self.timelineAdapter.notifyDataSetChanged();

                switch (type) {
                    case "alert":
                        self.alertLoading = false;
                        break;
                    case "video":
                        self.regularLoading = false;
                        break;
                }

                // The CheckBalance name travels both as obj, which handleStatusMessage reads, and
                // in the message bundle.
                Message msg = Message.obtain();
                msg.what = 1005;
                msg.arg1 = 10057;
                msg.obj = "CheckBalance";

                Bundle bundle = new Bundle();
                bundle.putString("message", "CheckBalance");
                msg.setData(bundle);
                self.uiHandler.sendMessage(msg);
            }

        }.execute(new Void[]{null});
    }

    /**
     * Requests records starting from the given timestamp, with counts 15 and 0, and merges them
     * through loadAndMergeRecords, which ends by posting CheckBalance.
     */
    private void loadRecordsAfter(String loadType, long timestamp) {
        String loadUrl = "";
        if (loadType.equals("alert")) {
            loadUrl = (String) appSession.awsFolderName.get("alert");
        } else {
            loadUrl = (String) appSession.awsFolderName.get("video");
        }

        loadAndMergeRecords(this, loadType, loadUrl, String.valueOf(timestamp), 15, 0);
    }

    /**
     * Reload path used by resetTimeline. It puts the newest batch at the front through
     * prependRecords, rewrites the cache and places the ids, then sorts the list newest first
     * before posting CheckBalance.
     */
    private static void fetchRecordList(final LandscapeTimelineFragment2 activity, final String type, int timeSpan) {
        final WeakReference<LandscapeTimelineFragment2> weakSelf = new WeakReference<LandscapeTimelineFragment2>(activity);

        new FileBrowseTask(type, timeSpan) {

            @Override
            protected void onBrowseComplete(List<FavoriteEntity> fileList, HashMap<String, String> resultMap, List<FavoriteEntity> targetRecords) {
                final LandscapeTimelineFragment2 self = weakSelf.get();
                List<FavoriteEntity> allRecords = new ArrayList<>();

                self.prependRecords(fileList, type);

                switch (type) {
                    case "alert": {
                        self.alertFolders.putAll(resultMap);
                        allRecords.addAll(self.alertRecordList);
                        if (self.getActivity() != null) {
                            self.writeRecordXml(self.alertXmlName, self.alertRecordList, allAlertRecords);
                        }
                        self.updateTimelineMaps(allRecords, "alert");
                    }
                    break;
                    case "video": {
                        self.regularFolders.putAll(resultMap);
                        allRecords.addAll(self.regularRecordList);
                        if (self.getActivity() != null) {
                            self.writeRecordXml(self.regularXmlName, self.regularRecordList, allVideoRecords);
                        }
                        self.updateTimelineMaps(allRecords, "video");
                    }
                    break;
                }

                self.timelineAdapter.notifyDataSetChanged();

                switch (type) {
                    case "alert":
                        self.alertLoading = false;
                        Collections.sort(self.alertRecordList, self.recordTimeComparator2);
                        break;
                    case "video":
                        self.regularLoading = false;
                        Collections.sort(self.regularRecordList, self.recordTimeComparator2);
                        break;
                }

                Message msg = Message.obtain();
                msg.what = 1005;
                msg.arg1 = 10057;
                msg.obj = "CheckBalance";
                self.uiHandler.sendMessage(msg);
            }
        }.execute(new Void[]{null});
    }

    /**
     * Runs after the player closes successfully, to move on from the finished record. The record's
     * end time is converted to pixels, and the closest other records on each side of that point
     * are found. Larger pixel values mean earlier times.
     */
    private void scrollToRecord(String fileName) {
        long recordEnd = 0;
        double recordPixel = 0.0;
        if (alertTimeRanges.containsKey(fileName)) {
            recordEnd = alertTimeRanges.get(fileName).get("timestamp") + alertTimeRanges.get(fileName).get("duration");
            recordPixel = timestampToPixels(recordEnd);
        } else if (regularTimeRanges.containsKey(fileName)) {
            recordEnd = regularTimeRanges.get(fileName).get("timestamp") + regularTimeRanges.get(fileName).get("duration");
            recordPixel = timestampToPixels(recordEnd);
        }

        // nearest records on both sides of the finished one
        double prevDelta = Double.POSITIVE_INFINITY;
        double nextDelta = Double.POSITIVE_INFINITY;
        String nextRecordId = "";
        String prevRecordId = "";
        // HashMap order decides ties. A record at exactly the same pixel as the end point counts
        // on the previous side.
        for (String recordId : pixelPositions.keySet()) {
            if (!recordId.equals(fileName)) {
                if (pixelPositions.get(recordId) > recordPixel) {
                    double tempDelta = pixelPositions.get(recordId) - recordPixel;
                    if (tempDelta < nextDelta) {
                        nextRecordId = recordId;
                        nextDelta = tempDelta;
                    }
                    continue;
                }
                double tempDelta = recordPixel - pixelPositions.get(recordId);
                if (tempDelta < prevDelta) {
                    prevRecordId = recordId;
                    prevDelta = tempDelta;
                }
            }
        }

        LinearLayoutManager recyclerLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        View firstView = recyclerLayoutManager.findViewByPosition(recyclerLayoutManager.findFirstVisibleItemPosition());
        int lastVisiblePosition = recyclerLayoutManager.findFirstVisibleItemPosition();

        // Current centre position, using the same formula as onScrolled.
        double currentScrollX = lastVisiblePosition * (screenWidth.intValue() * 0.5) + Math.abs(screenWidth.intValue() * 0.5 - Math.abs(firstView.getLeft()));
        boolean foundRecord = false;
        boolean usePrevious = false;
        // check if the next record still runs after the finished one
        if (alertTimeRanges.containsKey(nextRecordId)) {
            long timestampEnd = alertTimeRanges.get(nextRecordId).get("timestamp") + alertTimeRanges.get(nextRecordId).get("duration");
            if (timestampEnd > recordEnd) {
                foundRecord = true;
            } else {
                usePrevious = true;
            }
        } else if (regularTimeRanges.containsKey(nextRecordId)) {
            long timestampEnd = regularTimeRanges.get(nextRecordId).get("timestamp") + regularTimeRanges.get(nextRecordId).get("duration");
            if (timestampEnd > recordEnd) {
                foundRecord = true;
            } else {
                usePrevious = true;
            }
        }

        // If the next record is still running at the finished one's end, the view scrolls so that
        // end point sits at the centre, the centre time is set to it, and the next record plays.
        // Otherwise the previous record is chosen and centred on its start. With no next
        // candidate, nothing moves even if a previous one exists.
        if (foundRecord) {
            // scrollBy takes the current centre minus the target pixel, cut to whole pixels.
            int scrollDelta = Double.valueOf(currentScrollX - recordPixel).intValue();
            recyclerView.scrollBy(scrollDelta, 0);
            setCenterTime(recordEnd);
            functionButtons.setVisibility(View.VISIBLE);
            selectedFileName = nextRecordId;
            updateFavoriteState();
            playRecord(nextRecordId);
        } else if (usePrevious) {
            if (alertTimeRanges.containsKey(prevRecordId)) {
                int scrollDelta = Double.valueOf(currentScrollX - pixelPositions.get(prevRecordId)).intValue();
                recyclerView.scrollBy(scrollDelta, 0);
                setCenterTime(alertTimeRanges.get(prevRecordId).get("timestamp"));
                functionButtons.setVisibility(View.VISIBLE);
                selectedFileName = prevRecordId;
                updateFavoriteState();
                playRecord(prevRecordId);
            } else if (regularTimeRanges.containsKey(prevRecordId)) {
                int scrollDelta = Double.valueOf(currentScrollX - pixelPositions.get(prevRecordId)).intValue();
                recyclerView.scrollBy(scrollDelta, 0);
                setCenterTime(regularTimeRanges.get(prevRecordId).get("timestamp"));
                functionButtons.setVisibility(View.VISIBLE);
                selectedFileName = prevRecordId;
                updateFavoriteState();
                playRecord(prevRecordId);
            }
        }
    }

    /**
     * Raw data callback from the player. It returns 0 and leaves the buffer untouched.
     */
    @Override
    public int OnReceiveData(ByteBuffer data, int size, long pts) {
        String testStr = "[" + LandscapeTimelineFragment2.class.getSimpleName() + "] Form Native Player OnReceiveData: size: " + size + ", pts: " + pts;
        return 0;
    }

    /**
     * Only posts the code as a Player_Status message with the status in arg2, so
     * handlePlayerStatus changes views on the handler's thread. Codes that forValue does not
     * recognise, and codes arriving before uiHandler exists, are dropped.
     */
    @Override
    public int Status(int status) {
        MediaPlayer.PlayerNotifyCodes statusCode = MediaPlayer.PlayerNotifyCodes.forValue(status);
        if (uiHandler != null && statusCode != null) {
            String testStr = "[" + LandscapeTimelineFragment2.class.getSimpleName() + "] Form Native Player status: " + status;
            Message msg = Message.obtain();
            msg.what = 1005;
            msg.arg1 = 10057;
            msg.obj = "Player_Status";
            msg.arg2 = status;
            uiHandler.sendMessage(msg);
        }
        return 0;
    }

    /**
     * Forces sensor landscape and full screen before the view is built. onDestroy reverses both,
     * and onResume applies them again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds the views that onActivityCreated configures later. The layout must provide every
        // id used here.
        View root = inflater.inflate(R.layout.fragment_timeline_landver, container, false);
        snapshotView = (ImageView) root.findViewById(R.id.img_landsnapshot);
        mediaPlayer = (MediaPlayer) root.findViewById(R.id.playerView);
        playerProgress = (ProgressBar) root.findViewById(R.id.progressBar_landtimeline);
        dateText = (TextView) root.findViewById(R.id.txt_center_date);
        timeText = (TextView) root.findViewById(R.id.txt_center_time);
        loadMoreProgress = (ProgressBar) root.findViewById(R.id.progressBar_landloadmore);
        recyclerView = (RecyclerView) root.findViewById(R.id.recycler_view);
        playerContainer = (FrameLayout) root.findViewById(R.id.player_container);
        timelineContainer = (ConstraintLayout) root.findViewById(R.id.timeline_container);
        functionButtons = (LinearLayout) root.findViewById(R.id.layout_functionbtns);
        cutClipButton = (ImageButton) root.findViewById(R.id.btn_cutvideoclip);
        downloadButton = (ImageButton) root.findViewById(R.id.btn_download);
        downloadProgress = (ProgressBar) root.findViewById(R.id.progressBar_download);
        shareButton = (ImageButton) root.findViewById(R.id.btn_share);
        favoriteButton = (ImageButton) root.findViewById(R.id.btn_favorite);
        unfavoriteButton = (ImageButton) root.findViewById(R.id.btn_unfavorite);
        favoriteProgress = (ProgressBar) root.findViewById(R.id.progressBar_favorite);

        return root;
    }

    /**
     * Drops pending handler messages first so no queued message runs for the destroyed fragment.
     * It then restores the action bar, the window flags and portrait orientation.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Releases the player whenever the fragment stops, so playback does not continue in the
     * background.
     */
    @Override
    public void onStop() {
        super.onStop();
        closePlayer();
    }

    /**
     * Returns the index of the first element with the same file id, or -1 if there is none. The
     * final position comes from List.indexOf, which matches by equals.
     */
    public int indexOfRecord(FavoriteEntity entity, List<FavoriteEntity> recordList) {
        int index = -1;
        for (FavoriteEntity favEntity : recordList) {
            if (entity.getFileId().equals(favEntity.getFileId())) {
                index = recordList.indexOf(favEntity);
                break;
            }
        }
        return index;
    }

    /**
     * Replaces this fragment with LiveviewFragment. commitAllowingStateLoss lets this run even
     * after the activity has saved its state. It always returns true.
     */
    public boolean returnToLiveview() {
        android.support.v4.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.container, LiveviewFragment.newInstance(1), "LiveviewNightviewFragment");
        transaction.commitAllowingStateLoss();

        return true;
    }

    /**
     * Completion service that keeps a reference to its pool, so DownloadMonitorThread can read
     * task counts and termination and callers can shut the pool down.
     */
    public class DownloadExecutor extends ExecutorCompletionService {
        private ThreadPoolExecutor pool = null;

        DownloadExecutor(ThreadPoolExecutor p) {
            super(p);
            this.pool = p;
        }

        long getCompletedTaskCount() {
            return this.pool.getCompletedTaskCount();
        }

        long getTaskCount() {
            return this.pool.getTaskCount();
        }

        boolean isTerminated() {
            return this.pool.isTerminated();
        }

        void shutdown() {
            this.pool.shutdown();
        }
    }

    /**
     * Creates a new pool for each bulk download and starts a monitor for it, replacing
     * downloadExecutor each time. The pool size is twice the processor count, e.g. 4 cores give 8
     * fixed threads.
     */
    public void createDownloadExecutor() {
        int execThreadCount = Runtime.getRuntime().availableProcessors();
        int downloadPoolSize = execThreadCount * 2;

        // With an unbounded queue the pool never fills up, so the discard policy only applies to
        // tasks that the pool rejects, such as submissions after shutdown.
        ThreadPoolExecutor downloadThreadPool = new ThreadPoolExecutor(
                downloadPoolSize,
                downloadPoolSize,
                60L,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new ThreadPoolExecutor.DiscardOldestPolicy());

        downloadExecutor = new DownloadExecutor(downloadThreadPool);
        new DownloadMonitorThread(downloadExecutor).start();
    }

    /**
     * Watches one executor and reports when all its submitted downloads have completed, then shuts
     * it down.
     */
    public class DownloadMonitorThread extends Thread {

        private DownloadExecutor executor;

        DownloadMonitorThread(DownloadExecutor exec) {
            executor = exec;
        }

        @Override
        public void run() {
            super.run();
            try {
                // Each pass waits up to a second for a finished task. The loop keeps waiting while
                // tasks are still finishing, while nothing has been submitted yet, or while the
                // completed count is behind the submitted count. E.g. with 3 tasks it goes on only
                // after all 3 finish and a poll returns nothing.
                while (!executor.isTerminated()) {
                    if (executor.poll(1L, TimeUnit.SECONDS) != null || executor.getTaskCount() <= 0L
                            || executor.getTaskCount() != executor.getCompletedTaskCount()) {
                        continue;
                    }
                    // all submitted downloads finished
                    executor.shutdown();

                    // Posted as Multiple_Download_Done so the progress dialog is dismissed on the
                    // handler's thread.
                    Message msg = Message.obtain();
                    msg.what = 1005;
                    msg.arg1 = 10057;
                    msg.obj = "Multiple_Download_Done";

                    Bundle bundle = new Bundle();
                    bundle.putString("message", "Multiple_Download_Done");
                    msg.setData(bundle);

                    uiHandler.sendMessage(msg);
                }
            } catch (InterruptedException e) {
                Log.e("AiCam_Debug", "[" + DownloadMonitorThread.class.getSimpleName() + "] " + e.toString());
            }
        }
    }

    /**
     * Downloads one file. call returns the HTTP status after a successful copy, the status itself
     * when it is 400 or above, or -1 when the target name was rejected or writing failed.
     */
    public class DownloadTask implements Callable<Integer> {

        String url;
        File targetFile;

        DownloadTask(File downloadFolder, String downloadUrl, String targetFileName) {
            this.url = downloadUrl;
            try {
                // The canonical path must stay inside the download folder, so a name such as
                // ../x.mp4 is rejected. targetFile then stays null, and call returns -1 without
                // connecting.
                File candidate = new File(downloadFolder, targetFileName);
                String basePath = downloadFolder.getCanonicalPath() + File.separator;
                if (!candidate.getCanonicalPath().startsWith(basePath)) {
                    throw new IOException("Invalid file name: " + targetFileName);
                }
                this.targetFile = candidate;
            } catch (Exception e) {
                Log.e("AiCam_Debug", "[" + DownloadTask.class.getSimpleName() + "] " + e.toString());
            }
        }

        @Override
        public Integer call() throws IOException {
            if (targetFile == null) {
                return -1;
            }
            return downloadFile(url);
        }

        private int downloadFile(String sourceUrl) throws IOException {
            URL url = new URL(sourceUrl);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Connecting and reading each get a one-minute limit.
            conn.setConnectTimeout(60 * 1000);
            conn.setReadTimeout(60 * 1000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);

            String connectionErrorMsg = "";
            // A failed connect is only logged. getResponseCode below makes its own attempt, and
            // any IOException from it leaves call.
            try {
                conn.connect();
            } catch (IOException e) {
                connectionErrorMsg = e.getMessage();
                Log.e("AiCam_Debug", "[" + DownloadTask.class.getSimpleName() + "] " + "Get Connection Error:" + connectionErrorMsg, e);
            }

            int status = conn.getResponseCode();
            String statusStr = "[" + DownloadTask.class.getSimpleName() + "] " + "conn status: " + status;
            // Error statuses return before any file is created.
            if (status >= 400) {
                conn.disconnect();
                return status;
            }
            InputStream is = null;
            FileOutputStream fs = null;
            BufferedOutputStream bs = null;
            boolean failed = false;
            try {
                is = conn.getInputStream();
                // Creates the file if it is missing. The FileOutputStream then overwrites any
                // existing content.
                targetFile.createNewFile();
                targetFile.setWritable(true);
                fs = new FileOutputStream(targetFile);
                bs = new BufferedOutputStream(fs, bufferSize);
                byte[] buffer = new byte[bufferSize];
                int buffLen;
                // Copies until read returns -1 at the end of the stream.
                while ((buffLen = is.read(buffer, 0, bufferSize)) >= 0) {
                    bs.write(buffer, 0, buffLen);
                }
                bs.close();
                fs.close();
                is.close();
                // Registers the finished file with the media scanner under the type video/mp4.
                MediaScannerConnection.scanFile(getActivity(), new String[]{targetFile.getAbsolutePath()}, new String[]{"video/mp4"}, null);
            } catch (Exception e) {
                Log.e("AiCam_Debug", "[" + getClass().getSimpleName() + "] " + e.toString());
                failed = true;
            } finally {
                // Streams are closed a second time here, which has no effect on a stream that is
                // already closed. On failure the partial file is deleted and -1 is returned.
                closeQuietly(bs);
                closeQuietly(fs);
                closeQuietly(is);
                if (failed) {
                    targetFile.delete();
                    status = -1;
                }
                conn.disconnect();
            }
            return status;
        }

        /**
         * Closes one stream and logs an IOException instead of throwing it, so the later closes in
         * the finally block still run.
         */
        private void closeQuietly(Closeable c) {
            if (c == null) {
                return;
            }
            try {
                c.close();
            } catch (IOException e) {
                Log.e("AiCam_Debug", "[" + DownloadTask.class.getSimpleName() + "] " + e.toString());
            }
        }
    }

    /**
     * Queues one task per record. The URL is the direct-download endpoint for the file id, and the
     * record's raw name becomes the local file name, subject to the folder check in DownloadTask.
     */
    private void submitDownloads(File downloadFolder, List<FavoriteEntity> favList) {
        for (FavoriteEntity favEntity : favList) {
            String url = "http://" + appSession.engineConfig.webRelay + "/webrelay/directdownload/" + appSession.engineConfig.token + "/?dis=" + app.cloud.xml.AppConstants.defaultPassword + "&fi=" + favEntity.getFileId();
            downloadExecutor.submit(new DownloadTask(downloadFolder, url, favEntity.getRawName()));
        }
    }

    /**
     * Adapter whose items are half-screen pages of the timeline. Page i draws the ids that
     * updateTimelineMaps put under key i.
     */
    public class TimelineAdapter extends RecyclerView.Adapter<TimelineAdapter.TimelineViewHolder> {
        private final LayoutInflater inflater;

        TimelineAdapter(Context context) {
            WeakReference<Context> weakContext = new WeakReference<Context>(context);
            inflater = LayoutInflater.from(weakContext.get());
        }

        @Override
        public TimelineViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TimelineViewHolder(inflater.inflate(R.layout.fragment_timeline_landver_bar, parent, false));
        }

        @Override
        public void onBindViewHolder(TimelineViewHolder holder, int position) {
            // Every page is half the screen width, e.g. 960 px on a 1920 px display, so two pages
            // fill the screen.
            int pointsContainerWidth = Double.valueOf(screenWidth.intValue() * 0.5).intValue();
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(pointsContainerWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            holder.pointsContainer.setLayoutParams(params);

            // Both marker rows are cleared and rebuilt only when the page has an id list. Alert
            // ids go to the alert row and video ids to the regular row, each placed by
            // createMarkerLayoutParams.
            List<String> pageRecord = pageRecordIds.get(position);
            if (pageRecord != null) {
                holder.regularPoints.removeAllViews();
                holder.alertPoints.removeAllViews();
                for (String recordId : pageRecord) {
                    if (alertTimeRanges.containsKey(recordId)) {
                        holder.alertPoints.addView(createMarkerView(recordId), createMarkerLayoutParams(recordId, position));
                    } else if (regularTimeRanges.containsKey(recordId)) {
                        holder.regularPoints.addView(createMarkerView(recordId), createMarkerLayoutParams(recordId, position));
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            // The item count equals the number of page keys.
            return pageRecordIds == null ? 0 : pageRecordIds.size();
        }

        class TimelineViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout regularPoints;
            RelativeLayout alertPoints;
            LinearLayout pointsContainer;

            TimelineViewHolder(View itemView) {
                super(itemView);
                regularPoints = (RelativeLayout) itemView.findViewById(R.id.layout_landtimeline_regular_points);
                alertPoints = (RelativeLayout) itemView.findViewById(R.id.layout_landtimeline_alert_points);
                pointsContainer = (LinearLayout) itemView.findViewById(R.id.layout_landtimeline);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                    }
                });
            }
        }
    }

    /**
     * Linear check by file id. Two objects with the same id count as the same record.
     */
    public boolean containsRecord(FavoriteEntity entity, List<FavoriteEntity> recordList) {
        boolean contains = false;
        for (FavoriteEntity favEntity : recordList) {
            if (entity.getFileId().equals(favEntity.getFileId())) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * Writes the cache as a records element holding record elements, each with fileId,
     * rawfilename, timestamp and videoType. First comes a flag record with the current time, then
     * the ordered list, then the archive list. Nothing is written without the external-storage
     * write permission, and exceptions are only logged.
     */
    public void writeRecordXml(String xmlFileName, List<FavoriteEntity> orderedRecordList, List<FavoriteEntity> unOrderedRecordList) {// write xml document
        String xmlFIleReadTest = "";

        if (android.support.v4.content.ContextCompat.checkSelfPermission(appSession.appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            File xmlFile = new File(AiCamManager.cacheDir, xmlFileName);
            try {
                // createNewFile is needed only when the file is missing, because the
                // FileOutputStream below truncates an existing file.
                if (!xmlFile.exists()) {
                    xmlFile.createNewFile();
                } else {
                    xmlFIleReadTest = "[" + getClass().getSimpleName() + "] " + "xmlFIle exists: " + xmlFileName;
                }
            } catch (IOException e) {
                Log.e("AiCam_Debug", "[" + LandscapeTimelineFragment2.class.getSimpleName() + "] " + "IOException: exception in createNewFile() method");
            }
            FileOutputStream fileos = null;
            try {
                fileos = new FileOutputStream(xmlFile);
            } catch (FileNotFoundException e) {
                Log.e("AiCam_Debug", "[" + LandscapeTimelineFragment2.class.getSimpleName() + "] " + "FileNotFoundException: can't create FileOutputStream");
            }
            XmlSerializer serializer = Xml.newSerializer();
            try {
                serializer.setOutput(fileos, "UTF-8");
                serializer.startDocument(null, Boolean.valueOf(true));

                // Asks the serializer for indented output.
                serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
                //start a tag called "records"
                serializer.startTag(null, "records");
                serializer.startTag(null, "record");
                //start a tag called "fileId"
                serializer.startTag(null, "fileId");
                // The leading record uses the id that isFlagRecord recognises, with an empty name
                // and type.
                serializer.text("000000423");
                //end tag for "fileID"
                serializer.endTag(null, "fileId");
                //start a tag called "rawfilename"
                serializer.startTag(null, "rawfilename");
                serializer.text("");
                //end tag for "rawfilename"
                serializer.endTag(null, "rawfilename");
                //start a tag called "timestamp"
                serializer.startTag(null, "timestamp");
                Calendar calNow = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
                long tempTimeStamp = calNow.getTimeInMillis();
                serializer.text(String.valueOf(tempTimeStamp));
                //end tag for "timestamp"
                serializer.endTag(null, "timestamp");
                //start a tag called "videoType"
                serializer.startTag(null, "videoType");
                serializer.text("");
                //end tag for "videoType"
                serializer.endTag(null, "videoType");
                // close a tag
                serializer.endTag(null, "record");

                for (FavoriteEntity favEntity : orderedRecordList) {
                    serializer.startTag(null, "record");
                    //start a tag called "fileId"
                    serializer.startTag(null, "fileId");
                    serializer.text(favEntity.getFileId());
                    //end tag for "fileID"
                    serializer.endTag(null, "fileId");
                    //start a tag called "rawfilename"
                    serializer.startTag(null, "rawfilename");
                    serializer.text(favEntity.getRawName());
                    //end tag for "rawfilename"
                    serializer.endTag(null, "rawfilename");
                    //start a tag called "timestamp"
                    serializer.startTag(null, "timestamp");
                    serializer.text(String.valueOf(favEntity.getTimestamp()));
                    //end tag for "timestamp"
                    serializer.endTag(null, "timestamp");
                    //start a tag called "videoType"
                    serializer.startTag(null, "videoType");
                    serializer.text(favEntity.getVideoType());
                    //end tag for "videoType"
                    serializer.endTag(null, "videoType");
                    // close a tag
                    serializer.endTag(null, "record");
                }

                // Archive entries follow the current list, including the flag entries that
                // insertPlaceholder put into the archive.
                for (FavoriteEntity favEntity : unOrderedRecordList) {
                    serializer.startTag(null, "record");
                    //start a tag called "fileId"
                    serializer.startTag(null, "fileId");
                    serializer.text(favEntity.getFileId());
                    //end tag for "fileID"
                    serializer.endTag(null, "fileId");
                    //start a tag called "rawfilename"
                    serializer.startTag(null, "rawfilename");
                    serializer.text(favEntity.getRawName());
                    //end tag for "rawfilename"
                    serializer.endTag(null, "rawfilename");
                    //start a tag called "timestamp"
                    serializer.startTag(null, "timestamp");
                    serializer.text(String.valueOf(favEntity.getTimestamp()));
                    //end tag for "timestamp"
                    serializer.endTag(null, "timestamp");
                    //start a tag called "videoType"
                    serializer.startTag(null, "videoType");
                    serializer.text(favEntity.getVideoType());
                    //end tag for "videoType"
                    serializer.endTag(null, "videoType");
                    // close a tag
                    serializer.endTag(null, "record");
                }
                serializer.endTag(null, "records");
                serializer.endDocument();//end the document
                serializer.flush();
                fileos.close();
            } catch (Exception e) {
                Log.e("AiCam_Debug", "[" + LandscapeTimelineFragment2.class.getSimpleName() + "] " + "Exception: error occurred while creating xml file");
            }
        }
    }

    /**
     * Applies landscape and full screen again, in case they changed while the fragment was paused.
     */
    @Override
    public void onResume() {
        super.onResume();

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Finds the record at the centre position by searching the given page and the next one. It
     * returns an empty string when no record is close enough.
     */
    public String findRecordAtPosition(int adapterPosition, double pixelPos) {
        List<String> pageRecords = new ArrayList<>();

        if (pageRecordIds.get(adapterPosition) != null) {
            pageRecords.addAll(pageRecordIds.get(adapterPosition));
        }
        if (pageRecordIds.get(adapterPosition + 1) != null) {
            pageRecords.addAll(pageRecordIds.get(adapterPosition + 1));
        }

        double recordDelta = Double.POSITIVE_INFINITY;
        double alertRecordDelta = Double.POSITIVE_INFINITY;
        String tempAlertRecordId = "";
        String tempRecordId = "";
        // The first pass looks at video ids only and picks the nearest one at or beyond pixelPos.
        // It is accepted if the distance is within its own duration in pixels, with a minimum of
        // 3. E.g. a 1200-second record is 320 px wide at 0.2667 px/s, so a distance of 200 selects
        // it.
        for (String recordId : pageRecords) {
            if (regularTimeRanges.containsKey(recordId)) {
                double tempDelta = pixelPositions.get(recordId) - pixelPos;
                if (tempDelta >= 0 && tempDelta < recordDelta) {
                    tempAlertRecordId = recordId;
                    recordDelta = tempDelta;
                }
            }
        }
        int limit = 0;
        if (regularTimeRanges.get(tempAlertRecordId) != null) {
            limit = durationToPixels(regularTimeRanges.get(tempAlertRecordId).get("duration"));
        }
        if (recordDelta <= (limit <= 3 ? 3 : limit)) {
            return tempAlertRecordId;
        }

        // Only if no video record is close enough does the same search run over alert ids. A
        // 6-second alert is about 1 px wide, so the 3-pixel minimum decides for alerts.
        for (String recordId : pageRecords) {
            if (alertTimeRanges.containsKey(recordId)) {
                double tempDelta = pixelPositions.get(recordId) - pixelPos;
                if (tempDelta >= 0 && tempDelta < alertRecordDelta) {
                    tempRecordId = recordId;
                    alertRecordDelta = tempDelta;
                }
            }
        }
        int alertLimit = 0;
        if (alertTimeRanges.get(tempRecordId) != null) {
            alertLimit = durationToPixels(alertTimeRanges.get(tempRecordId).get("duration"));
        }
        if (alertRecordDelta <= (alertLimit > 3 ? alertLimit : 3)) {
            return tempRecordId;
        }

        return "";
    }

    /**
     * If the list's last record appears in the archive, the archive entries after it are added to
     * the list up to the next flag entry. The archive is then cut back to that flag. E.g. archive
     * [A, B, F, C] with last record A adds B and leaves [F, C]. With no flag found, every entry
     * after A is added and the archive is cleared.
     */
    public void trimRecords(List<FavoriteEntity> recordList, List<FavoriteEntity> allRecordList) {
        if (!recordList.isEmpty()) {
            try {
                boolean containsAllRecords = containsRecord(recordList.get(recordList.size() - 1), allRecordList);
                if (containsAllRecords) {
                    int lastRecordIndex = indexOfRecord(recordList.get(recordList.size() - 1), allRecordList);
                    int lastIndex = -1;
                    for (FavoriteEntity entity : allRecordList) {
                        if (allRecordList.indexOf(entity) > lastRecordIndex) {
                            if (isFlagRecord(entity)) {
                                lastIndex = indexOfRecord(entity, allRecordList);
                                break;
                            }
                            recordList.add(entity);
                        }
                    }
                    removeRange(0, lastIndex, allRecordList);
                }
            } catch (Exception e) {
                Log.e("AiCam_Debug", "[" + LandscapeTimelineFragment2.class.getSimpleName() + "] " + e.toString());
            }
        }
    }

    /**
     * Flag entries are recognised only by this fixed file id, which insertPlaceholder and
     * writeRecordXml also use.
     */
    public boolean isFlagRecord(FavoriteEntity entity) {
        return entity.getFileId().equals("000000423");
    }

    /**
     * Keeps the current picture as the placeholder so the view does not go blank while the next
     * snapshot loads. An empty record id still produces a request.
     */
    public void loadSnapshot(final String recordId, ImageView snapshotView) {
        GlideRequestBuilder<Drawable> requestBuilder = CacheGlideHelper.with(this).loadObject(buildSnapshotUrl(recordId));
        requestBuilder.placeholderDrawable(snapshotView.getDrawable());
        requestBuilder.into(snapshotView);
    }

    /**
     * Moves the current list to the front of the matching archive, puts a new flag entry ahead of
     * it, and empties the list. E.g. list [X, Y] and archive [Z] become list [] and archive [flag,
     * X, Y, Z]. An unknown type changes nothing.
     */
    public void insertPlaceholder(String type) {
        try {
            FavoriteEntity tempEntity = new FavoriteEntity();
            tempEntity.setFileId("000000423");
            tempEntity.setRawName("");
            Calendar tempCal = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
            tempEntity.setTimestamp(tempCal.getTimeInMillis());
            tempEntity.setVideoType("flag");

            switch (type) {
                case "alert":
                    allAlertRecords.addAll(0, alertRecordList);
                    allAlertRecords.add(0, tempEntity);
                    alertRecordList.clear();
                    break;
                case "video":
                    allVideoRecords.addAll(0, regularRecordList);
                    allVideoRecords.add(0, tempEntity);
                    regularRecordList.clear();
                    break;
            }
        } catch (Exception e) {
            Log.e("AiCam_Debug", "[" + LandscapeTimelineFragment2.class.getSimpleName() + "] " + e.toString());
        }
    }

    /**
     * Chooses a seek offset, then opens the player on the record's URL. Alerts and timelapse
     * videos centre on their start and use -1, which skips seeking. Plain videos seek by the
     * centre's distance into the record, e.g. 30000 when the centre is 30000 ms past the start.
     * Unknown ids seek 0.
     */
    public void playRecord(String recordId) {
        String playUrl = buildPlaybackUrl(recordId);
        shareUrl = playUrl;

        long seekTimestamp = 0;
        long recordType = 0;
        if (alertTimeRanges.containsKey(recordId)) {
            setFavoriteButtonsVisible(true);
            setCenterTime(alertTimeRanges.get(recordId).get("timestamp"));
            seekTimestamp = centerMillis;
            recordType = 1;
        } else if (regularTimeRanges.containsKey(recordId)) {
            setFavoriteButtonsVisible(true);
            seekTimestamp = regularTimeRanges.get(recordId).get("timestamp");
            recordType = regularTimeRanges.get(recordId).get("type");
            if (recordType == 1) {
                setCenterTime(regularTimeRanges.get(recordId).get("timestamp"));
                seekTimestamp = centerMillis;
            }
        } else {
            seekTimestamp = centerMillis;
            recordType = 0;
        }

        int seekDelta = 0;
        if (recordType == 1) {
            seekDelta = -1;
        } else {
            seekDelta = Long.valueOf(centerMillis - seekTimestamp).intValue();
        }

        setPlayerProgressVisible(true);
        // Loads the stored player settings that PlayerSettings.getInstance returns below.
        PlayerSettings.getForContext(appSession.appContext).load();

        try {
            if (mediaPlayer != null) {
                mediaPlayer.getConfig().setConnectionUrl(playUrl);
                // An empty URL stops here, after shareUrl has already been updated.
                if (mediaPlayer.getConfig().getConnectionUrl().isEmpty()) {
                    return;
                }
                mediaPlayer.Close();

                // If a player was open, this call only closes it and clears the flag. The
                // resulting close status can lead through scrollToRecord to a new playRecord call,
                // which then opens a player.
                if (playerOpened2) {
                    playerOpened2 = false;
                    return;
                }

                PlayerSettings currentSettings = PlayerSettings.getInstance();
                boolean needToFixAspectRatio = false;
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    needToFixAspectRatio = true;
                }

                // Portrait forces aspect-ratio mode 1, and landscape uses the stored setting.
                int aspectRatio = needToFixAspectRatio ? 1 : currentSettings.enableAspectRatio;
                // <--- Player settings
                final MediaPlayerConfig config = new MediaPlayerConfig();

                mediaPlayer.setVisibility(View.INVISIBLE);
                config.setConnectionUrl(mediaPlayer.getConfig().getConnectionUrl());

                config.setConnectionNetworkProtocol(currentSettings.connectionNetworkProtocol);
                config.setConnectionDetectionTime(5000);
                config.setConnectionBufferingTime(1000);
                config.setDecodingType(currentSettings.decodingType);
                config.setRendererType(currentSettings.rendererType);
                config.setSynchroEnable(1);
                config.setSynchroNeedDropVideoFrames(currentSettings.synchroNeedDropVideoFrames);
                config.setEnableColorVideo(currentSettings.enableColorVideo);
                config.setEnableAspectRatio(aspectRatio);
                config.setDataReceiveTimeout(10 * 1000);
                config.setNumberOfCPUCores(0);
                config.setDecoderLatency(1);
                config.setExtraDataOnStart(0);
                config.setExtraDataFilter(1);
                // --->
                mediaPlayer.Open(config, this);
                // A negative delta leaves playback at the start of the stream.
                if (seekDelta >= 0) {
                    mediaPlayer.setStreamPosition(seekDelta);
                }
                config.setMode(MediaPlayer.PlayerModes.PP_MODE_RECORD);

                playerOpened2 = true;
            }
        } catch (Exception ex) {
            Log.e("AiCam_Debug", "[" + LandscapeTimelineFragment2.class.getSimpleName() + "] " + ex.toString());
        }
    }

    /**
     * Adds a fetched batch to the front of the matching list. If some fetched records are already
     * held, only the new ones are added, e.g. fetched [N, X] with X held adds N. If none are held,
     * the current list is archived through insertPlaceholder and the whole batch becomes the list.
     * An empty batch changes nothing.
     */
    public void prependRecords(List<FavoriteEntity> fetchedRecords, String type) {
        List<FavoriteEntity> tempList = new ArrayList<>();
        if (!fetchedRecords.isEmpty()) {
            try {
                boolean expiredPage = true;
                for (FavoriteEntity entity : fetchedRecords) {
                    switch (type) {
                        case "alert":
                            if (!containsRecord(entity, alertRecordList)) {
                                tempList.add(entity);
                            } else {
                                expiredPage = false;
                            }
                            break;
                        case "video":
                            if (!containsRecord(entity, regularRecordList)) {
                                tempList.add(entity);
                            } else {
                                expiredPage = false;
                            }
                            break;
                    }
                }
                if (expiredPage) {
                    insertPlaceholder(type);
                    switch (type) {
                        case "alert":
                            alertRecordList.addAll(0, fetchedRecords);
                            break;
                        case "video":
                            regularRecordList.addAll(0, fetchedRecords);
                            break;
                    }
                } else {
                    switch (type) {
                        case "alert":
                            if (tempList.size() > 0) {
                                alertRecordList.addAll(0, tempList);
                            }
                            break;
                        case "video":
                            if (tempList.size() > 0) {
                                regularRecordList.addAll(0, tempList);
                            }
                            break;
                    }
                }
            } catch (Exception e) {
                Log.e("AiCam_Debug", "[" + LandscapeTimelineFragment2.class.getSimpleName() + "] " + e.toString());
            }
        }
    }

    /**
     * A lastIndex of -1 clears the whole list. Otherwise the range is copied and removed with
     * removeAll, which also drops any equal element outside the range.
     */
    public void removeRange(int startIndex, int lastIndex, List<FavoriteEntity> recordList) {
        try {
            if (lastIndex == -1) {
                recordList.clear();
            } else {
                List<FavoriteEntity> tempList = new ArrayList<>();
                tempList.addAll(recordList.subList(startIndex, lastIndex));
                recordList.removeAll(tempList);
            }
        } catch (Exception e) {
            Log.e("AiCam_Debug", "[" + LandscapeTimelineFragment2.class.getSimpleName() + "] " + e.toString());
        }
    }

    /**
     * Static handler that holds the fragment weakly. Messages are ignored once the fragment is
     * gone or its activity is finishing. what 1005 goes to handleUiMessage, 1002 to
     * handleDownloadMessage and 1003 to handleFavoriteMessage.
     */
    private static class TimelineHandler extends Handler {
        private WeakReference<LandscapeTimelineFragment2> activityRef;

        public TimelineHandler(final LandscapeTimelineFragment2 activity) {
            this.activityRef = new WeakReference<LandscapeTimelineFragment2>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            LandscapeTimelineFragment2 self = activityRef.get();
            if (self != null && self.getActivity() != null && !self.getActivity().isFinishing()) {
                switch (msg.what) {
                    case 1005:
                        handleUiMessage(msg);
                        break;
                    case 1002:
                        handleDownloadMessage(msg);
                        break;
                    case 1003:
                        handleFavoriteMessage(msg);
                        break;
                }
            }
        }

        /**
         * Code 10057 carries a status name in obj. Code 10051 shows the load progress and reloads
         * the type named in the bundle's taskname.
         */
        private void handleUiMessage(Message msg) {
            LandscapeTimelineFragment2 f = activityRef.get();
            switch (msg.arg1) {
                case 10057:
                    handleStatusMessage(msg);
                    break;
                case 10051:
                    f.loadMoreProgress.setVisibility(View.VISIBLE);
                    String taskname = msg.getData().getString("taskname", "");
                    handleRecordLoad(taskname);
                    break;
                default:
                    break;
            }
        }

        /**
         * Keeps playerState and playerOpened2 in step with the player's reports and updates the
         * views for each one.
         */
        private void handlePlayerStatus(Message msg) {
            LandscapeTimelineFragment2 obj = activityRef.get();

            MediaPlayer.PlayerNotifyCodes playerStatus = MediaPlayer.PlayerNotifyCodes.forValue(msg.arg2);
            switch (playerStatus) {
                case PLP_BUILD_SUCCESSFUL:
                    break;
                case PLP_PLAY_SUCCESSFUL:
                case PLP_CLOSE_FAILED:
                    obj.playerState = LiveviewFragment.PlayerState.ReadyForUse;
                    break;
                // Stop reports close the player unless a close is already under way, which the
                // Busy state marks.
                case CP_STOPPED:
                case VDP_STOPPED:
                case VRP_STOPPED:
                case ARP_STOPPED:
                case ADP_STOPPED:
                    if (obj.playerState != LiveviewFragment.PlayerState.Busy) {
                        obj.playerState = LiveviewFragment.PlayerState.Busy;
                        obj.mediaPlayer.Close();
                        obj.playerState = LiveviewFragment.PlayerState.ReadyForUse;
                        obj.playerOpened2 = false;
                    }
                    break;
                case CP_CONNECT_FAILED:
                case PLP_BUILD_FAILED:
                case PLP_PLAY_FAILED:
                case PLP_ERROR:
                case CP_INTERRUPTED:
                    obj.playerState = LiveviewFragment.PlayerState.ReadyForUse;
                    obj.playerOpened2 = false;
                    break;
                // Timeouts and disconnects close the player only if it is still marked open.
                case CP_ERROR_NODATA_TIMEOUT:
                case CP_ERROR_DISCONNECTED:
                    if (obj.playerOpened2) {
                        obj.mediaPlayer.Close();
                        obj.playerState = LiveviewFragment.PlayerState.ReadyForUse;
                        obj.playerOpened2 = false;
                    }
                    break;
                case PLP_CLOSE_STARTING:
                    obj.playerState = LiveviewFragment.PlayerState.Busy;
                    obj.playerOpened2 = false;
                    break;
                // After a completed close, playback continues with a neighbouring record through
                // scrollToRecord.
                case PLP_CLOSE_SUCCESSFUL:
                    obj.playerState = LiveviewFragment.PlayerState.ReadyForUse;
                    System.gc();
                    obj.playerOpened2 = false;
                    // continue with the neighbouring record
                    obj.scrollToRecord(obj.selectedFileName);
                    break;
                case CP_RECORD_STARTED:
                    obj.mediaPlayer.RecordGetFileName(1);
                    break;
                case CP_RECORD_STOPPED:
                    obj.mediaPlayer.RecordGetFileName(0);
                    break;
                // The player needs its surface, so the player view is made visible.
                case VRP_NEED_SURFACE: {
                    obj.playerState = LiveviewFragment.PlayerState.Busy;
                    obj.showPlayerSurface();
                }
                break;
                // With the first frame drawn, the spinner and the snapshot are hidden.
                case VRP_FIRSTFRAME:
                    obj.setPlayerProgressVisible(false);
                    obj.snapshotView.setVisibility(View.INVISIBLE);
                    break;
                // At the end of the stream the player stops and closes, and the buttons and
                // spinner are hidden.
                case PLP_EOS:
                    obj.mediaPlayer.Stop();
                    obj.mediaPlayer.Close();
                    obj.mediaPlayer.setVisibility(View.INVISIBLE);
                    obj.functionButtons.setVisibility(View.INVISIBLE);
                    obj.setPlayerProgressVisible(false);
                    break;
                // Any code not listed above marks the player Busy.
                default:
                    obj.playerState = LiveviewFragment.PlayerState.Busy;
                    break;
            }
        }

        /**
         * Reloads one type with a span argument of 15 and sets its loading flag first, so
         * onScrolled does not start an overlapping load.
         */
        private void handleRecordLoad(String taskname) {
            LandscapeTimelineFragment2 f = activityRef.get();
            switch (taskname) {
                case "alert":
                    f.alertLoading = true;
                    fetchRecordsWithBalance(f, "alert", 15);
                    break;
                case "video":
                    f.regularLoading = true;
                    fetchRecordsWithBalance(f, "video", 15);
                    break;
            }
        }

        /**
         * Handles results of the favourite, cut, download-notice, folder and cache tasks. Each
         * failure branch restores the button that was hidden while the task ran.
         */
        private void handleFavoriteMessage(Message msg) {
            LandscapeTimelineFragment2 f = activityRef.get();
            switch (msg.arg1) {
                // Code 10029 tells the user the cut has been submitted.
                case 10029: {
                    if (f.alertDialog.isShowing()) {
                        f.alertDialog.dismiss();
                    }
                    f.alertDialog = new android.support.v7.app.AlertDialog.Builder(f.getActivity()).create();
                    f.alertDialog.setMessage(f.getString(R.string.alertdialog_msg_cuting));
                    f.alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, f.getString(R.string.alertdialog_btn_ok), f.dismissListener);
                    f.alertDialog.show();
                }
                break;
                case 10033: {
                    // Without a pending device id, the favourite folder is created first.
                    // Otherwise the cached favourites map is replaced with an empty one and the
                    // selected record is copied.
                    if (f.appSession.pendingDeviceId == null || f.appSession.pendingDeviceId.length() == 0) {
                        f.requestFavorite("AddFavorite");
                    } else {
                        f.appSession.deviceNatMap = new android.support.v4.util.ArrayMap<>();
                        f.requestTask("AddFavorite", f.selectedFileName);
                    }
                }
                break;
                case 10034:
                case 10038: {
                    Toast toast = Toast.makeText(f.getActivity(),
                            "Add MyFavorite Fail",
                            Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 0);
                    toast.show();
                    f.favoriteProgress.setVisibility(View.INVISIBLE);
                    f.favoriteButton.setVisibility(View.VISIBLE);
                }
                break;
                // A finished copy is renamed next. AddFavorite uses favoriteKey as the new name,
                // and CutClips uses cutFileName.
                case 10035: {
                    String taskName = msg.getData().getString("taskname", "");
                    switch (taskName) {
                        case "AddFavorite": {
                            f.favoriteFileId = msg.getData().getString("fav_fileId", "");
                            f.submitFavorite("AddFavorite", f.favoriteFileId, f.favoriteKey);
                        }
                        break;
                        case "CutClips": {
                            f.submitFavorite("CutClips", msg.getData().getString("fav_fileId", ""), f.cutFileName);
                        }
                        break;
                    }
                }
                break;
                case 10036: {
                    String taskName = msg.getData().getString("taskname", "");
                    String taskStatus = msg.getData().getString("status", "");
                    // Status 216 creates the favourite folder and retries under the same task
                    // name. Other failures are only reported, and only for AddFavorite.
                    if (taskStatus.equals("216")) {
                        f.requestFavorite(taskName);
                        break;
                    }
                    switch (taskName) {
                        case "AddFavorite": {
                            Toast toast = Toast.makeText(f.getActivity(),
                                    "Add MyFavorite Fail",
                                    Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 0);
                            toast.show();
                            f.favoriteProgress.setVisibility(View.INVISIBLE);
                            f.favoriteButton.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                }
                break;
                case 10037: {
                    String taskName = msg.getData().getString("taskname", "");
                    // The cached favourites map is replaced with an empty one before the copy is
                    // retried for the same task.
                    f.appSession.deviceNatMap = new android.support.v4.util.ArrayMap<>();
                    switch (taskName) {
                        case "AddFavorite":
                            f.requestTask(taskName, f.selectedFileName);
                            break;
                        case "CutClips":
                            f.requestTask(taskName, f.cutFirstFileId);
                            break;
                    }
                }
                break;
                case 100210: {
                    // The download-done notice registers the file path with the media scanner and
                    // restores the download button.
                    if (msg.getData().getString("filepath", "") != null) {
                        MediaScannerConnection.scanFile(f.getActivity(),
                                new String[]{msg.getData().getString("filepath", "")},
                                new String[]{"video/mp4"}, null);
                    }
                    Toast toast = Toast.makeText(f.getActivity(), f.getString(R.string.toast_msg_downloaddone), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 0);
                    toast.show();
                    f.downloadProgress.setVisibility(View.INVISIBLE);
                    f.downloadButton.setVisibility(View.VISIBLE);
                }
                break;
                case 100211: {
                    if (f.alertDialog.isShowing()) {
                        f.alertDialog.dismiss();
                    }
                    f.alertDialog = new android.support.v7.app.AlertDialog.Builder(f.getActivity()).create();
                    f.alertDialog.setTitle(f.getString(R.string.alertdialog_title_connfail));
                    f.alertDialog.setMessage(f.getString(R.string.alertdialog_msg_downloadfail));
                    f.alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, f.getString(R.string.alertdialog_btn_ok), f.dismissListener);
                    f.alertDialog.show();
                }
                break;
                case 100313: {
                    // Chooses the folder binding key: V2 for level 1, otherwise the current device
                    // key. If reading the level fails, the key is empty and currentCamId keeps its
                    // value.
                    String bindKey = "V2";
                    boolean levelRead = false;
                    boolean isLevelOne = false;
                    try {
                        String level;
                        if (f.appSession.deviceEntityMap.containsKey(f.appSession.currentDeviceKey)) {
                            level = ((KeyValueItem) f.appSession.deviceEntityMap.get(f.appSession.currentDeviceKey)).getExtra();
                        } else if (!f.appSession.deviceEntityMap.containsKey(f.appSession.lastDeviceName)) {
                            level = "-1";
                        } else {
                            level = ((KeyValueItem) f.appSession.deviceEntityMap.get(f.appSession.lastDeviceName)).getExtra();
                        }
                        isLevelOne = level.equals("1");
                        if (!isLevelOne) {
                            bindKey = f.appSession.currentDeviceKey;
                        }
                        levelRead = true;
                    } catch (Exception e) {
                        bindKey = "";
                        Log.e("AiCam_Debug", "[" + TimelineHandler.class.getSimpleName() + "] " + e.toString());
                    }
                    if (levelRead) {
                        try {
                            f.appSession.currentCamId = (String) f.appSession.pendingSsid.get(isLevelOne ? "V2" : f.appSession.currentDeviceKey);
                        } catch (Exception e) {
                            Log.e("AiCam_Debug", "[" + TimelineHandler.class.getSimpleName() + "] " + e.toString());
                        }
                    }
                    new FolderListFetcher(f.uiHandler, f.appSession.currentCamId, bindKey).startAddFolderEntries();
                }
                break;
                case 100314: {
                    String reLoginLog = "[" + TimelineHandler.class.getSimpleName() + "] reLogin";
                    // Clears the stored service configuration and logs in again.
                    ProfileLoader reLoginTask = new ProfileLoader(f.uiHandler);
                    reLoginTask.clearServiceConfig();
                    reLoginTask.startLogin();
                }
                break;
                case 100315:
                    // Code 100315 derives the cache names and starts the cache loads.
                    f.saveRecordLists();
                    break;
                case 100316:
                    f.loadMoreProgress.setVisibility(View.INVISIBLE);
                    break;
                case 100325: {
                    Toast toast = Toast.makeText(f.getActivity(),
                            "Remove Favorite Done",
                            Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 0);
                    toast.show();

                    // The favourite was removed, so its key is dropped from the cache and the add
                    // button returns.
                    f.removeFavoriteRecord();
                    f.favoriteProgress.setVisibility(View.INVISIBLE);
                    f.favoriteButton.setVisibility(View.VISIBLE);
                }
                break;
                case 100326: {
                    Toast toast = Toast.makeText(f.getActivity(),
                            "Remove Favorite Fail",
                            Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 0);
                    toast.show();
                    f.favoriteProgress.setVisibility(View.INVISIBLE);
                    f.unfavoriteButton.setVisibility(View.VISIBLE);
                }
                break;
                case 100327: {
                    String taskName = msg.getData().getString("taskname", "");
                    switch (taskName) {
                        case "AddFavorite": {
                            Toast toast = Toast.makeText(f.getActivity(),
                                    "Add MyFavorite Done",
                                    Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 0);
                            toast.show();
                            // The favourite was added, so its key and copy id are cached and the
                            // remove button appears.
                            f.addFavoriteRecord();
                            f.favoriteProgress.setVisibility(View.INVISIBLE);
                            f.unfavoriteButton.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                }
                break;
                case 100328: {
                    String taskName = msg.getData().getString("taskname", "");
                    switch (taskName) {
                        case "AddFavorite": {
                            Toast toast = Toast.makeText(f.getActivity(),
                                    "Add MyFavorite Fail",
                                    Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 0);
                            toast.show();

                            f.favoriteProgress.setVisibility(View.INVISIBLE);
                            f.favoriteButton.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                }
                break;
                case 100333:
                    // Code 100333 runs the start-up load check again.
                    f.checkFavoriteOrLoad();
                    break;
                case 100334:
                    f.loadMoreProgress.setVisibility(View.INVISIBLE);
                    break;
                default:
                    break;
            }
        }

        /**
         * Handles post-task results, cut errors and code 100213, which closes any open dialog and
         * shows the exception message.
         */
        private void handleDownloadMessage(Message msg) {
            LandscapeTimelineFragment2 f = activityRef.get();
            switch (msg.arg1) {
                case 10022:
                    String POSTtaskname = msg.getData().getString("POSTtaskname", "");
                    handlePostTask(POSTtaskname);
                    break;
                case 10023:
                    handleCutError(msg);
                    break;
                case 100213:
                    if (f.progressDialog != null) {
                        f.progressDialog.dismiss();
                    }
                    if (f.alertDialog.isShowing()) {
                        f.alertDialog.dismiss();
                    }

                    f.alertDialog = new android.support.v7.app.AlertDialog.Builder(f.getActivity()).create();
                    f.alertDialog.setMessage(f.getString(R.string.alertdialog_msg_caexception));
                    f.alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, f.getString(R.string.alertdialog_btn_ok), f.dismissListener);
                    f.alertDialog.show();
                    break;
            }
        }

        /**
         * Only a Record post task has an effect, setting downloadFlag.
         */
        private void handlePostTask(String postTaskName) {
            LandscapeTimelineFragment2 f = activityRef.get();
            switch (postTaskName) {
                case "Record": {
                    try {
                        f.downloadFlag = true;
                    } catch (Exception e) {
                        Log.e("AiCam_Debug", "[" + TimelineHandler.class.getSimpleName() + "] " + e.toString());
                    }
                }
                break;
            }
        }

        /**
         * Shows the server's error text for a failed cutvideo request. Other task names are
         * ignored.
         */
        private void handleCutError(Message msg) {
            LandscapeTimelineFragment2 f = activityRef.get();
            String cutName = msg.getData().getString("taskname", "");
            switch (cutName) {
                case "cutvideo": {
                    if (f.alertDialog.isShowing()) {
                        f.alertDialog.dismiss();
                    }
                    f.alertDialog = new android.support.v7.app.AlertDialog.Builder(f.getActivity()).create();
                    f.alertDialog.setTitle(f.getString(R.string.alertdialog_title_cutrequesterror));
                    f.alertDialog.setMessage(msg.getData().getString("errmsg", ""));
                    f.alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, f.getString(R.string.alertdialog_btn_ok), f.dismissListener);
                    f.alertDialog.show();
                }
                break;
            }
        }

        /**
         * Maps the status name in obj to a branch. Unknown names leave -1 and do nothing.
         */
        private void handleStatusMessage(Message msg) {
            LandscapeTimelineFragment2 f = activityRef.get();
            String statusStr = msg.obj.toString();
            int statusCode = -1;

            switch (statusStr) {
                case "CheckBalance":
                    statusCode = 1;
                    break;
                case "CheckCellcount":
                    statusCode = 0;
                    break;
                case "Multiple_Download_Done":
                    statusCode = 3;
                    break;
                case "Player_Status":
                    statusCode = 2;
                    break;
            }

            switch (statusCode) {
                case 0: { // CheckCellCount
                    // The load is finished when pages were added since refreshTimeline recorded
                    // its count, or when there are no pages at all. Otherwise one more earlier
                    // window is loaded. E.g. recorded 10 and now 12 stops, while still 10 loads
                    // again.
                    if (f.loadedPageCount < f.pageRecordIds.size() || f.pageRecordIds.size() <= 0) {
                        f.loadMoreProgress.setVisibility(View.INVISIBLE);
                    } else {
                        f.loadPagesBefore();
                    }
                    break;
                }
                case 1: { // CheckBalance
                    // Runs only when neither list is loading. With both lists non-empty it evens
                    // out their oldest times; otherwise it goes straight on to CheckCellcount.
                    if (!f.alertLoading && !f.regularLoading) {
                        if (f.regularRecordList.size() > 0 && f.alertRecordList.size() > 0) {
                            f.loadAdjacentRecords(f.regularRecordList.get(f.regularRecordList.size() - 1).getTimestamp(), f.alertRecordList.get(f.alertRecordList.size() - 1).getTimestamp());
                        } else {
                            Message obMsg = Message.obtain();
                            obMsg.what = 1005;
                            obMsg.arg1 = 10057;
                            obMsg.obj = "CheckCellcount";
                            f.uiHandler.sendMessage(obMsg);
                        }
                    }
                    break;
                }
                case 2: { // Player_Status
                    handlePlayerStatus(msg);
                    break;
                }
                case 3: { // Multiple_Download_Done
                    f.downloadProgressDialog.dismiss();
                    Toast toast = Toast.makeText(f.getActivity(), f.getString(R.string.toast_msg_downloaddone), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 0);
                    toast.show();
                    break;
                }
            }
        }
    }

    /**
     * Moves the centre to the given time and updates the date and time labels.
     */
    private void setCenterTime(long timestamp) {
        centerMillis = timestamp;
        dateText.setText(formatDate(timestamp));
        timeText.setText(formatTime(centerMillis));
    }

    private void updateFavoriteState() {
        // The key is the upper-cased device key, an underscore and the record's name from
        // findNearbyRecordName. With an empty or missing cache map, the buttons keep their current
        // state.
        favoriteKey = appSession.currentDeviceKey.toUpperCase() + "_" + findNearbyRecordName(selectedFileName);

        try {
            if (appSession.deviceNatMap != null && appSession.deviceNatMap.size() > 0) {
                if (appSession.deviceNatMap.containsKey(favoriteKey)) {
                    favoriteFileId = appSession.deviceNatMap.get(favoriteKey);
                    favoriteButton.setVisibility(View.INVISIBLE);
                    unfavoriteButton.setVisibility(View.VISIBLE);
                } else {
                    favoriteButton.setVisibility(View.VISIBLE);
                    unfavoriteButton.setVisibility(View.INVISIBLE);
                }
            }
        } catch (Exception e) {
            Log.e("AiCam_Debug", "[" + LandscapeTimelineFragment2.class.getSimpleName() + "] " + e.toString());
        }
    }

    /**
     * A device listed in pendingSsid takes the 100313 path, which binds folders for that device.
     * Any other device starts a plain folder sync.
     */
    private void checkFavoriteOrLoad() {
        boolean isPending = false;
        if (appSession.pendingSsid != null) {
            if (appSession.pendingSsid.containsKey(appSession.currentDeviceKey)) {
                isPending = true;
            }
        }

        if (isPending) {
            Message msg = Message.obtain();
            msg.what = 1003;
            msg.arg1 = 100313;
            uiHandler.sendMessage(msg);
        } else {
            FolderListFetcher folderList = new FolderListFetcher(uiHandler);
            folderList.startFolderSync();
        }
    }

    /**
     * The last parameter is sent as the vtimelapse property, and callers pass the speed string
     * there. The cut points and the keep-raw-files flag are fixed, and the output goes to the
     * pendingDeviceId folder under newItemName.
     */
    private JSONObject buildCutJob(String firstFileId, String mediateRawFileIds, String lastFileId, String newItemName, String vtimelapse) {
        JSONObject jsonInfo = new JSONObject();
        JSONObject subInfo = new JSONObject();
        try {
            subInfo.put("firstrawsourcefileid", firstFileId);
            subInfo.put("firstclipcutstarttime", "1000");
            subInfo.put("firstclipcutendtime", "");
            subInfo.put("lastrawsourcefileid", lastFileId);
            subInfo.put("lastclipcutendtime", "120000");
            subInfo.put("mediaterawfileids", mediateRawFileIds);
            subInfo.put("isdeleterawfiles", "N");
            subInfo.put("vfaststart", "Y");
            subInfo.put("vtimelapse", vtimelapse);
            subInfo.put("cookedfolderid", appSession.pendingDeviceId);
            subInfo.put("cookedfilename", newItemName);
            jsonInfo.put("jobtype", "reuniav");
            jsonInfo.put("jobprops", subInfo);
        } catch (Exception e) {
            Log.e("AiCam_Debug", "[" + LandscapeTimelineFragment2.class.getSimpleName() + "] " + e.toString());
        }
        return jsonInfo;
    }

    private void requestFavoriteList() {
        // Asks for the AicamFavorite folder, with the result coming back to uiHandler.
        FavoriteFolderTask favoriteFolderTask = new FavoriteFolderTask(uiHandler, "AicamFavorite", 1);
        favoriteFolderTask.start();
    }

    private void requestTask(String actionType, String fileId) {
        // Copies a file into the pending device folder under the given task name. The task name
        // decides how the copy result is handled later.
        CopyFileTask copyFileTask = new CopyFileTask(uiHandler, actionType, fileId, appSession.pendingDeviceId);
        copyFileTask.start();
    }

    private void requestFavorite(String taskType) {
        // Creates the AicamFavorite folder inside mySyncFolderId. The task type is kept so the
        // caller's action can be retried afterwards.
        CreateFavoriteFolderTask createFavoriteFolderTask = new CreateFavoriteFolderTask(uiHandler, taskType, appSession.engineConfig.mySyncFolderId, "AicamFavorite", "");
        createFavoriteFolderTask.start();
    }

    /**
     * Merges an earlier window into the matching list, skipping ids already held, then trims,
     * caches and places the records. It always ends by clearing both flags and hiding the progress
     * bar, and posts no follow-up message, so the load chain stops here.
     */
    private static void loadRecordsForward(final LandscapeTimelineFragment2 activity, final String type, String timelineUrl, long timestamp, int timeDelta) {
        final WeakReference<LandscapeTimelineFragment2> weakSelf = new WeakReference<LandscapeTimelineFragment2>(activity);
        new RecordRangeLoader(timelineUrl, String.valueOf(timestamp), timeDelta) {
            @Override
            protected void onRecordsLoaded(List<FavoriteEntity> list1, List<FavoriteEntity> list2) {
                final LandscapeTimelineFragment2 self = weakSelf.get();
                if (!list1.isEmpty()) {
                    List<FavoriteEntity> allRecords = new ArrayList<>();
                    switch (type) {
                        case "alert":
                            for (int i = 0; i < list1.size(); i++) {
                                if (!self.containsRecord(list1.get(i), self.alertRecordList)) {
                                    self.alertRecordList.add(list1.get(i));
                                }
                            }
                            self.trimRecords(self.alertRecordList, allAlertRecords);
                            allRecords.addAll(self.alertRecordList);
                            if (self.getActivity() != null) {
                                self.writeRecordXml(self.alertXmlName, self.alertRecordList, allAlertRecords);
                            }
                            self.updateTimelineMaps(allRecords, "alert");
                            break;
                        case "video":
                            for (int i = 0; i < list1.size(); i++) {
                                if (!self.containsRecord(list1.get(i), self.regularRecordList)) {
                                    self.regularRecordList.add(list1.get(i));
                                }
                            }
                            self.trimRecords(self.regularRecordList, allVideoRecords);
                            allRecords.addAll(self.regularRecordList);
                            if (self.getActivity() != null) {
                                self.writeRecordXml(self.regularXmlName, self.regularRecordList, allVideoRecords);
                            }
                            self.updateTimelineMaps(allRecords, "video");
                            break;
                    }
                }
                self.timelineAdapter.notifyDataSetChanged();
                self.alertLoading = false;
                self.regularLoading = false;
                self.loadMoreProgress.setVisibility(View.INVISIBLE);
            }
        }.execute(new Void[]{null});
    }

    private void submitFavorite(String actionType, String copiedFileId, String targetFileName) {
        // Renames a copied file to targetFileName, with the result reported under actionType.
        RenameFileTask renameTask = new RenameFileTask(uiHandler, actionType, copiedFileId, targetFileName);
        renameTask.start();
    }

    /**
     * Merges records loaded from a timestamp, skipping ids already held. The adapter is notified
     * only when something arrived, only this type's flag is cleared, and CheckBalance always
     * follows.
     */
    private static void loadAndMergeRecords(final LandscapeTimelineFragment2 activity, final String type, String timelineUrl, String timestamp, int numberOfRealCount, int tempCount) {
        final WeakReference<LandscapeTimelineFragment2> weakSelf = new WeakReference<LandscapeTimelineFragment2>(activity);
        new RecordRangeLoader(timelineUrl, String.valueOf(timestamp), numberOfRealCount, tempCount) {
            @Override
            protected void onRecordsLoaded(List<FavoriteEntity> list1, List<FavoriteEntity> list2) {
                final LandscapeTimelineFragment2 self = weakSelf.get();
                if (!list1.isEmpty()) {
                    List<FavoriteEntity> allRecords = new ArrayList<>();
                    switch (type) {
                        case "alert":
                            for (int i = 0; i < list1.size(); i++) {
                                if (!self.containsRecord(list1.get(i), self.alertRecordList)) {
                                    self.alertRecordList.add(list1.get(i));
                                }
                            }
                            self.trimRecords(self.alertRecordList, allAlertRecords);
                            allRecords.addAll(self.alertRecordList);
                            if (self.getActivity() != null) {
                                self.writeRecordXml(self.alertXmlName, self.alertRecordList, allAlertRecords);
                            }
                            self.updateTimelineMaps(allRecords, "alert");
                            break;
                        case "video":
                            for (int i = 0; i < list1.size(); i++) {
                                if (!self.containsRecord(list1.get(i), self.regularRecordList)) {
                                    self.regularRecordList.add(list1.get(i));
                                }
                            }
                            self.trimRecords(self.regularRecordList, allVideoRecords);
                            allRecords.addAll(self.regularRecordList);
                            if (self.getActivity() != null) {
                                self.writeRecordXml(self.regularXmlName, self.regularRecordList, allVideoRecords);
                            }
                            self.updateTimelineMaps(allRecords, "video");
                            break;
                    }
                    self.timelineAdapter.notifyDataSetChanged();
                }

                switch (type) {
                    case "alert":
                        self.alertLoading = false;
                        break;
                    case "video":
                        self.regularLoading = false;
                        break;
                }
                Message msg = Message.obtain();
                msg.what = 1005;
                msg.arg1 = 10057;
                msg.obj = "CheckBalance";
                self.uiHandler.sendMessage(msg);
            }
        }.execute(new Void[]{null});
    }

    private void removeFavoriteRecord() {
        try {
            // Forgets the favourite copy for the current key.
            appSession.deviceNatMap.remove(favoriteKey);
        } catch (Exception e) {
            Log.e("AiCam_Debug", "[" + LandscapeTimelineFragment2.class.getSimpleName() + "] " + e.toString());
        }
    }

    /**
     * Used by the balancing step. It merges the loaded window like the other loaders, clears both
     * flags, and then posts CheckCellcount to decide on further loading.
     */
    private static void loadRecordsAround(final LandscapeTimelineFragment2 activity, final String type, String timelineUrl, String initialTimestamps, int timeDelta) {
        final WeakReference<LandscapeTimelineFragment2> weakSelf = new WeakReference<>(activity);
        new RecordRangeLoader(timelineUrl, initialTimestamps, timeDelta) {
            @Override
            protected void onRecordsLoaded(List<FavoriteEntity> list1, List<FavoriteEntity> list2) {
                final LandscapeTimelineFragment2 self = weakSelf.get();
                if (!list1.isEmpty()) {
                    List<FavoriteEntity> allRecords = new ArrayList<>();
                    switch (type) {
                        case "alert":
                            for (int i = 0; i < list1.size(); i++) {
                                if (!self.containsRecord(list1.get(i), self.alertRecordList)) {
                                    self.alertRecordList.add(list1.get(i));
                                }
                            }
                            self.trimRecords(self.alertRecordList, allAlertRecords);
                            allRecords.addAll(self.alertRecordList);
                            if (self.getActivity() != null) {
                                self.writeRecordXml(self.alertXmlName, self.alertRecordList, allAlertRecords);
                            }
                            self.updateTimelineMaps(allRecords, "alert");
                            break;
                        case "video":
                            for (int i = 0; i < list1.size(); i++) {
                                if (!self.containsRecord(list1.get(i), self.regularRecordList)) {
                                    self.regularRecordList.add(list1.get(i));
                                }
                            }
                            self.trimRecords(self.regularRecordList, allVideoRecords);
                            allRecords.addAll(self.regularRecordList);
                            if (self.getActivity() != null) {
                                self.writeRecordXml(self.regularXmlName, self.regularRecordList, allVideoRecords);
                            }
                            self.updateTimelineMaps(allRecords, "video");
                            break;
                    }
                }
                self.timelineAdapter.notifyDataSetChanged();
                self.alertLoading = false;
                self.regularLoading = false;

                Message msg = Message.obtain();
                msg.what = 1005;
                msg.arg1 = 10057;
                msg.obj = "CheckCellcount";
                self.uiHandler.sendMessage(msg);
            }
        }.execute(new Void[]{null});
    }

    private void addFavoriteRecord() {
        try {
            // Records the favourite copy id under the current key, so updateFavoriteState shows
            // the remove button for this record.
            appSession.deviceNatMap.put(favoriteKey, favoriteFileId);
        } catch (Exception e) {
            Log.e("AiCam_Debug", "[" + LandscapeTimelineFragment2.class.getSimpleName() + "] " + e.toString());
        }
    }

    /**
     * Offset of a record within its page. E.g. pixel 1500 on page 2 of a 960 px page gives 1500 -
     * 960 = 540. Page 0 always gives 0.
     */
    private int computeRecordOffset(double pixelPosition, int pageIndex) {
        int offset = 0;
        int calculatedDelta = pageIndex - 1;
        if (calculatedDelta >= 0) {
            offset = Double.valueOf(pixelPosition - calculatedDelta * 0.5 * screenWidth.intValue()).intValue();
        }
        return offset;
    }

    /**
     * Age in whole seconds times pixels per second. The integer division drops milliseconds. E.g.
     * a record 3600.9 s old becomes 3600 s, or 960 px at 0.2666666667.
     */
    private double timestampToPixels(long timestamp) {
        BigDecimal timeDelta = new BigDecimal((nowMillis - timestamp) / 1000);
        String testStr = "[" + LandscapeTimelineFragment2.class.getSimpleName() + "] " + "CalculatePixelValue: " + timeDelta.multiply(pixelsPerMillisFactor).doubleValue();
        return timeDelta.multiply(pixelsPerMillisFactor).doubleValue();
    }

    /**
     * Width of a duration in pixels, never less than 1. E.g. 6 s gives 1.6, which is cut to 1, and
     * 1200 s gives 320.
     */
    private int durationToPixels(long duration) {
        BigDecimal durationBD = new BigDecimal(duration);
        int pixels = durationBD.multiply(pixelsPerMillisFactor).intValue();
        if (pixels > 0) {
            return pixels;
        } else {
            return 1;
        }
    }

    /**
     * Date label in the default time zone as yyyy-MM-dd. One is added to the month because
     * Calendar months start at 0.
     */
    private String formatDate(long timestamp) {
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        cal.setTimeInMillis(timestamp);
        String dateStr = "";
        try {
            dateStr = String.format(Locale.getDefault(), "%04d-%02d-%02d",
                    cal.get(Calendar.YEAR),
                    cal.get(Calendar.MONTH) + 1,
                    cal.get(Calendar.DAY_OF_MONTH));
        } catch (Exception e) {
            Log.e("AiCam_Debug", "[" + LandscapeTimelineFragment2.class.getSimpleName() + "] " + e.toString());
        }
        return dateStr;
    }

    /**
     * Builds the preview image URL from the file id and pv=0, URL-encoded. Each call also sets the
     * shared extraQuery to &fss=3 before it is appended.
     */
    private String buildSnapshotUrl(String fileId) {
        StringBuilder builder = new StringBuilder();
        builder.append("fi=");
        builder.append(fileId);
        builder.append(",pv=");
        builder.append(0);

        String builderStr = builder.toString();
        String subUrlParameter = null;
        try {
            subUrlParameter = URLEncoder.encode(builderStr, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        appSession.engineConfig.extraQuery = "&fss=3";

        String attachUrl = "https://" + appSession.engineConfig.webRelay + app.cloud.sdk.api.ApiClient.PATH_PREVIEW + appSession.engineConfig.token + "/" + subUrlParameter + ".jpg?dis=" + app.cloud.xml.AppConstants.defaultPassword + "&ecd=1" + appSession.engineConfig.extraQuery;
        return attachUrl;
    }

    /**
     * Shows the player view and hides the spinner. The transparent surface format is set here,
     * when the player asks for a surface.
     */
    private void showPlayerSurface() {
        mediaPlayer.setVisibility(View.VISIBLE);
        setPlayerProgressVisible(false);
        mediaPlayer.getSurfaceView().getHolder().setFormat(PixelFormat.TRANSPARENT);
    }

    /**
     * Hiding uses GONE, so the favourite and share buttons give up their space in the button row.
     */
    private void setFavoriteButtonsVisible(boolean visible) {
        if (visible) {
            favoriteButton.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.VISIBLE);
        } else {
            favoriteButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
        }
    }

    private void setPlayerProgressVisible(boolean visible) {
        if (visible) {
            playerProgress.setVisibility(View.VISIBLE);
        } else {
            playerProgress.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Replaces any progress dialog with a new one that the user cannot dismiss by tapping outside.
     * Its Cancel button shuts the pool down, which blocks new submissions while downloads already
     * queued still run.
     */
    private void showDownloadProgress() {
        if (downloadProgressDialog.isShowing()) {
            downloadProgressDialog.dismiss();
        }
        downloadProgressDialog = new android.support.v7.app.AlertDialog.Builder(getActivity()).create();
        downloadProgressDialog.setTitle(getString(R.string.progressdialog_title_mutipledownload));
        View viewInflated = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_processing, null);
        downloadProgressDialog.setView(viewInflated);
        downloadProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.alertdialog_btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialoginterface, int i) {
                downloadExecutor.shutdown();
            }
        });
        downloadProgressDialog.setCancelable(false);
        downloadProgressDialog.show();
    }

    /**
     * Stops the executor, then shows the empty message for video or alert. Any other type, such as
     * both, shows the cut-list-empty text.
     */
    private void showDownloadEmptyDialog(String type) {
        downloadExecutor.shutdown();
        if (alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        alertDialog = new android.support.v7.app.AlertDialog.Builder(getActivity()).create();
        switch (type) {
            case "video":
                alertDialog.setMessage(getString(R.string.alertdialog_msg_downloadlistempty_regular));
                break;
            case "alert":
                alertDialog.setMessage(getString(R.string.alertdialog_msg_downloadlistempty_alert));
                break;
            default:
                alertDialog.setMessage(getString(R.string.alertdialog_msg_cutlistempty));
                break;
        }
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alertdialog_btn_ok), dismissListener);
        alertDialog.show();
    }

    /**
     * Places each record not yet positioned. Alert names are read by buildRegularRecordInfo and
     * video names by buildAlertRecordInfo.
     */
    private void updateTimelineMaps(List<FavoriteEntity> records, String type) {
        for (FavoriteEntity entity : records) {
            if (pixelPositions.containsKey(entity.getFileId())) {
                continue;
            }
            switch (type) {
                case "alert": {
                    HashMap<String, Long> recordInfo = buildRegularRecordInfo(entity.getRawName());
                    pixelPositions.put(entity.getFileId(), timestampToPixels(recordInfo.get("timestamp")));
                    alertTimeRanges.put(entity.getFileId(), recordInfo);
                }
                break;
                case "video": {
                    HashMap<String, Long> recordInfo = buildAlertRecordInfo(entity.getRawName());
                    pixelPositions.put(entity.getFileId(), timestampToPixels(recordInfo.get("timestamp")));
                    regularTimeRanges.put(entity.getFileId(), recordInfo);
                }
                break;
            }

            // each page covers half a screen width
            double pixelPos = pixelPositions.get(entity.getFileId());
            int pageIndex = Double.valueOf(pixelPos / (screenWidth.intValue() * 0.5)).intValue() + 1;
            if (!pageRecordIds.containsKey(pageIndex) || !pageRecordIds.containsKey(pageIndex + 1)) {
                for (int i = pageIndex + 1; i >= 0; i--) {
                    if (!pageRecordIds.containsKey(i)) {
                        pageRecordIds.put(i, new ArrayList<String>());
                    }
                }
            }
            pageRecordIds.get(pageIndex).add(entity.getFileId());
        }
    }

    /**
     * Time label as HH:mm in the default time zone.
     */
    private String formatTime(long timestamp) {
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        cal.setTimeInMillis(timestamp);
        String timeStr = "";
        try {
            timeStr = String.format(Locale.getDefault(), "%02d:%02d",
                    cal.get(Calendar.HOUR_OF_DAY),
                    cal.get(Calendar.MINUTE));
        } catch (Exception e) {
            Log.e("AiCam_Debug", "[" + LandscapeTimelineFragment2.class.getSimpleName() + "] " + e.toString());
        }
        return timeStr;
    }

    /**
     * The type does not change the folder. External storage is used when mounted, otherwise the
     * app's files directory, and the folder is created if missing.
     */
    private File getVideoDirectory(String type) {
        File targetDir;
        if (isExternalStorageMounted()) {
            targetDir = new File(Environment.getExternalStorageDirectory() + File.separator + "AiCam_Videos");
        } else {
            targetDir = new File(getActivity().getFilesDir() + File.separator + "AiCam_Videos");
        }
        if (!targetDir.exists()) {
            targetDir.mkdirs();
        }
        return targetDir;
    }

    /**
     * Alert timing: the parsed time moved 3 seconds earlier and a fixed duration of 6. MD in the
     * name gives type 1 and AD gives type 2, with MD checked first. If parsing fails, the
     * timestamp stays 0.
     */
    private HashMap<String, Long> buildRegularRecordInfo(String rawName) {
        HashMap<String, Long> tempInfo = new HashMap<>();
        long recordTimestamp = 0;
        long recordDuration = 0;
        long recordType = 0;

        try {
            balanceChecker.setTimestamp(rawName, appSession.deviceInfoMap.get(appSession.currentDeviceKey).getTimeZoneOffset());
            recordTimestamp = balanceChecker.getMillis() - (3 * 1000);
        } catch (Exception e) {
            Log.e("AiCam_Debug", "[" + LandscapeTimelineFragment2.class.getSimpleName() + "] " + e.toString());
        }

        recordDuration = 6;

        if (rawName.contains("MD")) {
            recordType = 1;
        } else if (rawName.contains("AD")) {
            recordType = 2;
        }

        tempInfo.put("timestamp", recordTimestamp);
        tempInfo.put("duration", recordDuration);
        tempInfo.put("type", recordType);
        return tempInfo;
    }

    /**
     * Looks in the alert list first and returns the raw name as it is. A video match keeps its
     * first 14 characters followed by RV.mp4, and a shorter name is returned unchanged. Returns an
     * empty string if the id is in neither list.
     */
    private String findNearbyRecordName(String targetFileId) {
        String rawName = "";
        for (FavoriteEntity entity : alertRecordList) {
            if (entity.getFileId().equals(targetFileId)) {
                rawName = entity.getRawName();
                break;
            }
        }

        if (rawName.length() <= 0) {
            for (FavoriteEntity entity : regularRecordList) {
                if (entity.getFileId().equals(targetFileId)) {
                    rawName = entity.getRawName();
                    try {
                        rawName = rawName.substring(0, 14) + "RV.mp4";
                    } catch (Exception e) {
                        Log.e("AiCam_Debug", "[" + LandscapeTimelineFragment2.class.getSimpleName() + "] " + e.toString());
                    }
                    break;
                }
            }
        }
        return rawName;
    }

    /**
     * Video timing: names containing TL get type 1 and timelapseDuration. Other names take their
     * duration from the text between the first underscore and the next dot, e.g. CAM_45.mp4 gives
     * 45. A parse failure leaves 0.
     */
    private HashMap<String, Long> buildAlertRecordInfo(String rawName) {
        HashMap<String, Long> tempInfo = new HashMap<>();
        long recordTimestamp = 0;
        long recordDuration = 0;
        long recordType = 0;

        if (rawName.contains("TL")) {
            recordType = 1;
            recordDuration = timelapseDuration;
        }

        try {
            balanceChecker.setTimestamp(rawName, appSession.deviceInfoMap.get(appSession.currentDeviceKey).getTimeZoneOffset());
            recordTimestamp = balanceChecker.getMillis();
            if (recordType == 0) {
                recordDuration = Integer.valueOf(rawName.split("_")[1].split("\\.")[0]);
            }
        } catch (Exception e) {
            Log.e("AiCam_Debug", "[" + LandscapeTimelineFragment2.class.getSimpleName() + "] " + e.toString());
        }

        tempInfo.put("timestamp", recordTimestamp);
        tempInfo.put("duration", recordDuration);
        tempInfo.put("type", recordType);
        return tempInfo;
    }

    /**
     * Alerts of type 2 get the sound colour and all other alerts the motion colour. Timelapse
     * videos get a drawable and other videos a plain blue bar.
     */
    private ImageView createMarkerView(String recordId) {
        ImageView markerView = new ImageView(getActivity());
        if (alertTimeRanges.containsKey(recordId)) {
            int recordType = alertTimeRanges.get(recordId).get("type").intValue();
            switch (recordType) {
                case 2: // Sound
                    markerView.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.timeline_soundalert));
                    break;
                default: // Motion
                    markerView.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.timeline_motionalert));
                    break;
            }
        } else if (regularTimeRanges.containsKey(recordId)) {
            int recordType = regularTimeRanges.get(recordId).get("type").intValue();
            switch (recordType) {
                case 1:
                    markerView.setBackground(android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable.timelapse));
                    markerView.setAdjustViewBounds(true);
                    break;
                default:
                    markerView.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.all_blue));
                    break;
            }
        }
        return markerView;
    }

    /**
     * An id made only of digits becomes a direct-download URL. Any other id is treated as a record
     * name: its start selects the storage folder, and the URL points at the local relay or the
     * profile's IP.
     */
    private String buildPlaybackUrl(String recordId) {
        StringBuilder builder = new StringBuilder();
        SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHH", Locale.getDefault());
        if (recordId.matches("\\d+")) {
            builder.append("http://");
            builder.append(appSession.engineConfig.webRelay);
            builder.append("/webrelay/directdownload/");
            builder.append(appSession.engineConfig.token);
            builder.append("/?dis=");
            builder.append(app.cloud.xml.AppConstants.defaultPassword);
            builder.append("&fi=");
            builder.append(recordId);
        } else {
            String timezoneName = "GMT" + appSession.deviceInfoMap.get(appSession.currentDeviceKey).getTimeZoneOffset();

            // timebuilder
            String tempTimestampStr = recordId.substring(0, 10);
            Calendar tempCal = Calendar.getInstance();
            tempCal.setTimeZone(TimeZone.getTimeZone(timezoneName));
            timestampFormat.setTimeZone(TimeZone.getTimeZone(timezoneName));

            try {
                tempCal.setTime(timestampFormat.parse(tempTimestampStr));
            } catch (Exception e) {
                Log.e("AiCam_Debug", "[" + LandscapeTimelineFragment2.class.getSimpleName() + "] " + e.toString());
            }

            // Folder keys use even hours, so an odd hour is rounded down, e.g. hour 13 looks up
            // the folder for hour 12.
            String pStr = String.format(Locale.getDefault(), "%04d%02d%02d%02d",
                    tempCal.get(Calendar.YEAR),
                    tempCal.get(Calendar.MONTH) + 1,
                    tempCal.get(Calendar.DAY_OF_MONTH),
                    (tempCal.get(Calendar.HOUR_OF_DAY) % 2 == 0) ? tempCal.get(Calendar.HOUR_OF_DAY) : tempCal.get(Calendar.HOUR_OF_DAY) - 1);
            // timebuilder

            boolean tempBool = recordId.contains("VO");
            String folderId = "";

            if (tempBool) {
                if (regularFolders.containsKey(pStr)) {
                    folderId = regularFolders.get(pStr) + "/";
                }
            } else {
                if (alertFolders.containsKey(pStr)) {
                    folderId = alertFolders.get(pStr) + "/";
                }
            }

            try {
                // URLEncoder turns spaces into +, so those are changed to %20 for use in a path.
                recordId = URLEncoder.encode(recordId, "UTF-8");
                recordId = recordId.replace("+", "%20");
            } catch (UnsupportedEncodingException e) {
                Log.e("AiCam_Debug", "[" + LandscapeTimelineFragment2.class.getSimpleName() + "] " + e.toString());
            }

            String localUuid = "";

            if (!useRemoteUrl) {
                builder.append("http://127.0.0.1:");
                builder.append(appSession.deviceStatus);
            } else {
                try {
                    localUuid = appSession.profileMap.get(appSession.currentDeviceKey).getIp();
                } catch (Exception e) {
                    Log.e("AiCam_Debug", "[" + LandscapeTimelineFragment2.class.getSimpleName() + "] " + e.toString());
                }
                builder.append("http://");
                builder.append(localUuid);
            }

            builder.append(folderId);
            builder.append(recordId);
            builder.append(".mp4");
        }
        return builder.toString();
    }

    /**
     * Width comes from the record's duration, and the left margin is half a screen minus the
     * offset within the page. E.g. offset 540 with 960 px pages gives a margin of 420. An unknown
     * id gets a 0 by 0 layout.
     */
    private RelativeLayout.LayoutParams createMarkerLayoutParams(String recordId, int pageIndex) {
        int margin = 0;
        RelativeLayout.LayoutParams params;
        if (alertTimeRanges.containsKey(recordId)) {
            int width = durationToPixels(alertTimeRanges.get(recordId).get("duration"));
            margin = computeRecordOffset(pixelPositions.get(recordId), pageIndex);
            params = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.MATCH_PARENT);
        } else if (regularTimeRanges.containsKey(recordId)) {
            int width = 0;
            if (regularTimeRanges.get(recordId).get("type") != 1) { // video
                width = durationToPixels(regularTimeRanges.get(recordId).get("duration"));
                margin = computeRecordOffset(pixelPositions.get(recordId), pageIndex);
                params = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.MATCH_PARENT);
            } else { // timelapse
                width = durationToPixels(regularTimeRanges.get(recordId).get("duration"));
                margin = computeRecordOffset(pixelPositions.get(recordId), pageIndex);
                params = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.MATCH_PARENT);
            }
        } else {
            return new RelativeLayout.LayoutParams(0, 0);
        }
        margin = Double.valueOf(screenWidth.intValue() * 0.5).intValue() - margin;
        params.leftMargin = margin;
        return params;
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED.
     */
    public boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The back key's down event is consumed. On the following event the view returns to live view
     * and false is returned.
     */
    private View.OnKeyListener keyListener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    return true;
                }
                returnToLiveview();
            }

            return false;
        }
    };
}
