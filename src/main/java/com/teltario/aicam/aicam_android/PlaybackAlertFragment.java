/*
 * Shows a camera's alert recordings as a card list, combining pages fetched from cloud folders
 * with an XML cache kept on disk between visits. On creation the cache is read on a worker thread
 * while the folder mode is resolved and the first page is fetched; if both succeed, whichever
 * finishes second writes the merged list back to the cache. AlertHandler on the main thread
 * receives the numeric messages posted by workers and tasks and routes them to loading, re-login,
 * connectivity dialogs and cache cleanup. The shown list, alertRecords, is newest first; older
 * cached stretches not yet joined to it wait in savedRecords, split by flag entries, and
 * appendNewRecords joins them once a load reaches a record they share. Pull-to-refresh fetches the
 * first page again, and load-more asks for older records by timestamp, retrying across day folders
 * for the "AiCam_2" generation.
 */
package com.teltario.aicam.aicam_android;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.util.Xml;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.aicam.R;
import com.teltario.aicam.aicam_android.Entity.FavoriteEntity;
import com.teltario.aicam.aicam_android.Entity.KeyValueItem;
import com.teltario.aicam.aicam_android.support.TimestampFormatter;
import com.teltario.aicam.aicam_android.task.FolderListFetcher;
import com.teltario.aicam.aicam_android.task.ProfileLoader;
import com.teltario.aicam.aicam_android.task.ShareCodeInfoFetcher;
import com.teltario.aicam.aicam_android.task2.FileBrowseTask;
import com.teltario.aicam.aicam_android.task2.RecordRangeLoader;
import com.teltario.aicam.aicam_android.network.AwsLoginRunnable;
import com.teltario.aicam.aicam_android.network.ServerRequestRunnable;

import com.google.firebase.crash.FirebaseCrash;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Lists and views exist only between onActivityCreated and onDestroy, so the tasks and handlers
 * below reach the fragment through weak references and check it before use where they can.
 */
public class PlaybackAlertFragment extends Fragment {
    /**
     * Main-thread AlertHandler. Every worker, task and runnable here reports back through it, so
     * it must exist before startReadCache or any fetch begins; onActivityCreated creates it first.
     */
    private Handler uiHandler;
    /**
     * Time of the last V2 folder-list request made by loadPlaybacks. It limits such requests to
     * one per 300000 ms (five minutes).
     */
    private long lastLoadMoreTime = 0L;
    /**
     * Maps folder names to cloud folder ids. It is filled from the profile's alarmchild list and
     * from each first-page browse, and load-more looks up yyyyMMdd day keys in it when moving to
     * an earlier day.
     */
    private HashMap<String, String> folderIdMap;

    protected ProgressDialog loadingDialog;
    /**
     * The handler dismisses both dialogs before building a new alertDialog. alertDialog starts as
     * an empty dialog, so isShowing can be called on it before anything has been shown.
     */
    protected AlertDialog alertDialog;

    /**
     * Each cache job gets its own HandlerThread, started on demand and quit by the matching stop
     * method when the job's completion message arrives, or in onDestroy.
     */
    private HandlerThread readCacheThread;
    private Handler readCacheHandler;
    private HandlerThread deleteCacheThread;
    private Handler deleteCacheHandler;

    private AiCamManager appConfig = null;
    private DialogInterface.OnClickListener retryClickListener;
    private XListView listView = null;
    private TextView noAlertText;
    private ImageView noAlertImage;
    /**
     * Records shown in the list, newest first: mergeRecords prepends a fresh first page and
     * load-more appends older pages. The adapter holds this same list object, so any change needs
     * notifyDataSetChanged to show.
     */
    private List<FavoriteEntity> alertRecords;
    /**
     * Older cached records not yet joined to alertRecords, kept in cache order and split into
     * stretches by flag entries. appendNewRecords moves a stretch over once the last shown record
     * is also found here.
     */
    private List<FavoriteEntity> savedRecords;
    /**
     * Cached records older than eight days, collected by parseAlertXml on the read thread.
     * CacheDeleteTask deletes their snapshot files, and it only starts after the read's 10051
     * message, so the list is complete by then.
     */
    private List<FavoriteEntity> expiredRecords;
    /**
     * The cache file name is the device key followed by "_alert.xml". deviceName holds the device
     * generation, which chooses the load-more path in PullListener.
     */
    private String alertXmlFileName, deviceName;
    /**
     * resolveFolderId sets alertMode: "0" and "1" choose the profile section as in the G1 and G2
     * branches, and "-1" means no entity matched yet. shareCode comes from the fragment arguments
     * and may be empty.
     */
    private String alertMode, shareCode;
    private PlaybackAdapter adapter;
    /**
     * Shared, stateful formatter. getView sets a timestamp on it and then reads the date and time,
     * so each row's reads must follow that row's own setTimestamp.
     */
    private TimestampFormatter dateHelper;
    /**
     * Set by onStop so that onResume fetches the first page again only when the fragment comes
     * back from a stop.
     */
    private boolean paused = false;

    // Do not add any parameter here.
    public PlaybackAlertFragment() {}

    /**
     * Main-thread dispatcher: what 1005 goes to handleEvent, 1002 to showCaDialog and 1003 to
     * handleCommand, and arg1 picks the case within each. It holds the fragment weakly, and
     * handleMessage drops a message once the fragment or its activity is gone or finishing, so the
     * helpers assume a live fragment.
     */
    private static class AlertHandler extends Handler {

        private WeakReference<PlaybackAlertFragment> activityRef;

        public AlertHandler(PlaybackAlertFragment activity) {
            this.activityRef = new WeakReference<PlaybackAlertFragment>(activity);
        }

        /**
         * Commands from tasks and helpers. The failures 100314, 100316, 100318 and 100334 all
         * start a connectivity check tagged with the code as text, which is the form
         * handleFailCode parses from a 10057 event's taskname.
         */
        private void handleCommand(Message command) {
            PlaybackAlertFragment activity = this.activityRef.get();

            switch (command.arg1) {
                case 100313:
                    activity.loadPlaybacks();
                    break;

                case 100314: // failed to get the AWS folder list
                case 100316:
                case 100318:
                    activity.startInternetCheck(String.valueOf(command.arg1));
                    break;

                case 100317:
                    // A missing or empty shareFolderid is ignored. Otherwise the id is stored
                    // under the device key and loadPlaybacks runs again with it.
                    String sharedFolderId = command.getData().getString("shareFolderid", "");
                    if(sharedFolderId.length() > 0) {
                        activity.saveSharedFolderId(sharedFolderId);
                        activity.loadPlaybacks();
                    }
                    break;

                case 100315:
                    activity.startRefresh();
                    break;
                // Runs the same two steps that onActivityCreated takes when the device is already
                // known.
                case 100333:
                    activity.resolveFolderId();
                    activity.refreshPlaybacks();
                    break;
                case 100334: // AWS login failed
                    activity.startInternetCheck(String.valueOf(command.arg1));
                    break;
            }
        }

        /**
         * Runs only when a failed request's connectivity check reports the internet as reachable.
         * taskname is parsed as an int; text such as "checkInternet" is not a number, leaves code
         * at -1 and falls to default. For 100314 the stored service config is cleared and
         * ProfileLoader starts a new login, reporting to uiHandler.
         */
        private void handleFailCode(String taskname) {
            PlaybackAlertFragment activity = this.activityRef.get();
            int code = -1;

            try {
                code = Integer.valueOf(taskname);
            } catch(NumberFormatException e) {
                // don't care NumberFormatException
            }

            switch (code) {
                case 100314:
                    String LOG001 = "[" + activity.getClass().getSimpleName() + "] in FAIL_GetAWSfolderlist";
                    ProfileLoader profileLoader = new ProfileLoader(activity.uiHandler);
                    profileLoader.clearServiceConfig();
                    profileLoader.startLogin();
                    FirebaseCrash.log("PlaybackAlertFrag reLogin, call runAWSlogin");
                    com.crashlytics.android.Crashlytics.log("PlaybackAlertFrag reLogin, call runAWSlogin");
                    break;

                // A failed AWS login is reported to Firebase Crash and Crashlytics; nothing is
                // retried here.
                case 100334:
                    FirebaseCrash.report(new Exception("AWS_LOGIN_FAIL"));
                    com.crashlytics.android.Crashlytics.log("AWS_LOGIN_FAIL");
                    String LOG002 = "[" + this.getClass().getSimpleName() + "] MSG_FAIL: " + code;
                    break;

                case 100316:
                case 100318:
                    String LOG003 = "[" + this.getClass().getSimpleName() + "] MSG_FAIL: " + code;
                    break;

                default:
                    break;
            }
        }

        /**
         * For arg1 100213, replaces any loading or alert dialog with one OK dialog that carries
         * the CA-exception message and retryClickListener. Other arg1 values are ignored.
         */
        private void showCaDialog(Message msg) {
            PlaybackAlertFragment activity = this.activityRef.get();

            if (msg.arg1 == 100213) { // CA exception
                if (activity.loadingDialog != null) {
                    activity.loadingDialog.dismiss();
                }
                // alertDialog is non-null here: onActivityCreated creates one, and onDestroy
                // removes pending handler messages before releaseViews clears it.
                if (activity.alertDialog.isShowing()) {
                    activity.alertDialog.dismiss();
                }

                activity.alertDialog = new AlertDialog.Builder(
                        activity.getActivity())
                        .create();

                activity.alertDialog.setMessage(
                        activity.getString(R.string.alertdialog_msg_caexception));

                activity.alertDialog
                        .setButton(
                                AlertDialog.BUTTON_POSITIVE,
                                activity.getString(R.string.alertdialog_btn_ok),
                                activity.retryClickListener
                        );
                activity.alertDialog.show();
            }
        }

        /**
         * Events from workers: connectivity check results, a retry after the plans arrive, and the
         * completion of the cache read and of the cache cleanup.
         */
        private void handleEvent(Message msg) {
            PlaybackAlertFragment activity = this.activityRef.get();

            switch (msg.arg1) {
                // Result of a connectivity check. With internet, the failure is handled according
                // to its code. Without internet, a dialog is shown whose OK button switches to the
                // live view fragment.
                case 10057: // a request failed
                    boolean isInternetAvailable = msg.getData().getBoolean("isInternetAvailable");
                    String taskname = msg.getData().getString("taskname", "");

                    if(isInternetAvailable) {
                        this.handleFailCode(taskname);
                    }
                    else {
                        if (activity.loadingDialog != null) {
                            activity.loadingDialog.dismiss();
                        }
                        if (activity.alertDialog.isShowing()) {
                            activity.alertDialog.dismiss();
                        }

                        activity.alertDialog = new AlertDialog.Builder(activity.getActivity()).create();
                        activity.alertDialog.setMessage(
                                activity.getString(R.string.alertdialog_msg_alertdialog_msg_settingfail_nointernet)
                        );

                        activity.alertDialog
                                .setButton(
                                        AlertDialog.BUTTON_POSITIVE,
                                        activity.getString(R.string.alertdialog_btn_ok),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                activity.showNightviewFragment();
                                            }
                                        }
                                );
                        // Not cancelable, so the OK button and its switch away from this list are
                        // the only way out.
                        activity.alertDialog.setCancelable(false);
                        activity.alertDialog.show();
                    }
                    break;

                // Posted by onPlansLoaded while alertMode is still "-1". Resolving again may now
                // find a mode and start the load.
                case 100513:
                    activity.resolveFolderId();
                    activity.refreshPlaybacks();
                    break;
                case 10051: // cache read finished
                    // Order matters. The read thread is stopped first, fetchedFirst notes whether
                    // the first-page fetch already merged records, the cached stretches are
                    // joined, and only then are the adapter and list built. A fetch that finished
                    // first skipped the cache write, so the write happens here. Cleanup starts
                    // last because expiredRecords is complete only after the read.
                    activity.stopReadCache();
                    // Example: a fetch that finished first with 15 records gives true. A cache
                    // read that finished first, with the list still empty, gives false, and the
                    // later onBrowseComplete writes the file instead.
                    boolean fetchedFirst = !activity.alertRecords.isEmpty();
                    activity.savedRecords.addAll((List<FavoriteEntity>) msg.obj);
                    activity.appendNewRecords();
                    activity.setupListView();
                    if (fetchedFirst) {
                        activity.writeAlertXml(activity.alertXmlFileName, activity.alertRecords, activity.savedRecords);
                    }
                    activity.startDeleteCache();
                    break;
                case 10058: // cache cleanup finished
                    // The cleanup thread posted its completion, so it is quit here.
                    activity.stopDeleteCache();
                    break;
            }
        }

        @Override
        public void handleMessage(Message msg) {
            PlaybackAlertFragment activity = this.activityRef.get();
            // A message may arrive after the fragment is detached or while the activity is
            // finishing. Dropping it here keeps the branches below from touching released views.
            if (activity == null
                    || activity.getActivity() == null
                    || activity.getActivity().isFinishing()) {
                return;
            }

            switch (msg.what) {
                case 1005:
                    this.handleEvent(msg);
                    break;
                case 1002:
                    this.showCaDialog(msg);
                    break;
                case 1003:
                    this.handleCommand(msg);
                    break;
            }
        }
    }

    /**
     * Fetches the newest page (15 items) of the "alert" folder for the first load, for the 100315
     * command and in onResume. It can finish before or after the cache read, so it checks adapter
     * before updating the rows or writing the cache.
     */
    private static class PlaybackFetchTask extends FileBrowseTask {
        private WeakReference<PlaybackAlertFragment> activityRef;

        PlaybackFetchTask(PlaybackAlertFragment activity, String folderName, int pageSize) {
            this.activityRef = new WeakReference<PlaybackAlertFragment>(activity);
            this.setFolder(folderName);
            this.setPageSize(pageSize);
        }

        @Override
        protected void onError(int exception) {
            PlaybackAlertFragment activity = this.activityRef.get();

            if (activity != null && activity.getActivity() != null) {
                if (exception == 2) {
                    FirebaseCrash.log("PlaybackAlertFrag runGetplaybacks EXC_AAA, Force to relogin aws");
                    com.crashlytics.android.Crashlytics.log("PlaybackAlertFrag runGetplaybacks EXC_AAA, Force to relogin aws");
                    AiCamManager appConfig = activity.appConfig;
                    if (appConfig.deviceInfoMap.containsKey(appConfig.currentDeviceKey)
                            && appConfig.deviceInfoMap.get(appConfig.currentDeviceKey).getAwsStatus()
                            .equals("empty")) {
                        Message msg = Message.obtain();
                        msg.what = 1003;
                        msg.arg1 = 100314;
                        activity.uiHandler.sendMessage(msg);
                    }
                } else {
                    activity.startInternetCheck("checkInternet");
                }
                activity.noAlertText.setText(activity.getString(R.string.alertdialog_msg_AWSconnfail));
                activity.setNoAlertVisible(activity.alertRecords.size() <= 0);
                activity.listView.setPullRefreshEnable(true);
            }
            return;
        }

        @Override
        protected void onBrowseComplete(List<FavoriteEntity> recordList, HashMap<String, String> folderIdResult, List<FavoriteEntity> tagList) {
            PlaybackAlertFragment activity = this.activityRef.get();

            if (activity == null || activity.getActivity() == null) {
                return;
            }
            int index;

            // New folder ids from the browse are merged and written back to the profile's
            // alarmchild list before the records are used.
            activity.folderIdMap.putAll(folderIdResult);
            activity.saveAlarmChildren();
            // Pairs each MD tag with a record. ".od" is removed from the tag's raw name, and the
            // first record whose raw name contains the rest receives the tag's fileId as its OD
            // file id. Example: tag "P_MD.od" searches for "P_MD" and marks record "P_MD.x". Tags
            // without MD, or with no matching record, are skipped.
            for(FavoriteEntity flagRecord : tagList) {
                if(flagRecord.getRawFileName().contains("MD")) {
                    index = -1;
                    String inputString = flagRecord.getRawFileName().replace(".od", "");
                    for(FavoriteEntity recordToSet : recordList) {
                        if(recordToSet.getRawFileName().contains(inputString)) {
                            index = recordList.indexOf(recordToSet);
                            break;
                        }
                    }
                    if(index > -1) {
                        recordList.get(index).setOdFileId(flagRecord.getFileId());
                    }
                }
            }
            // Prepends the page. It either replaces the overlapping head of alertRecords or, when
            // there is no overlap, first moves the old list into savedRecords behind a flag.
            activity.mergeRecords(recordList);
            String LOG002 = "[" + this.getClass().getSimpleName() + "] GetPlaybacksTask DONE";
            activity.setNoAlertVisible(activity.alertRecords.size() <= 0);
            // The first fetch may end before the cache read has built the adapter (10051), which
            // then shows the merged records.
            if (activity.adapter != null) {
                activity.adapter.notifyDataSetChanged();
            }
            // Pull-to-refresh stays off from setupListView until this fetch ends. Load-more is
            // allowed only when there is a last record to continue from.
            activity.listView.setPullRefreshEnable(true);
            activity.listView.setPullLoadEnable(
                    activity.alertRecords.size() > 0);
            // While the cache file is still being read, 10051 writes it instead.
            if (activity.adapter != null) {
                activity.writeAlertXml(activity.alertXmlFileName, activity.alertRecords, activity.savedRecords);
            }
        }
    }

    /**
     * Load-more for "AiCam_2" devices, whose records sit in per-day folders. Each run asks for
     * records before timestamp in folder alertName. When too few new records come back, it starts
     * another run, either in the same folder from an older timestamp or in an earlier day folder,
     * for the count still needed. The chain ends when enough records arrive or no earlier folder
     * is found, and only the run that ends it updates the list and the cache.
     */
    private static class PlaybackLoadMoreRetryTask extends RecordRangeLoader {
        private WeakReference<PlaybackAlertFragment> activityRef;
        private PlaybackAlertFragment activity;
        private String alertName, timestamp, tag;
        private int count, limit;

        PlaybackLoadMoreRetryTask(PlaybackAlertFragment activity
                , String alertName, String timestamp, int count, int limit, String tag) {
            // The timestamp string is parsed with Long.valueOf, so a non-numeric value throws
            // here, before the task exists.
            super(alertName, Long.valueOf(timestamp), count, limit, tag);
            this.activityRef = new WeakReference<PlaybackAlertFragment>(activity);
            this.activity = this.activityRef.get();
            this.alertName = alertName;
            this.timestamp = timestamp;
            this.count = count;
            this.limit = limit;
            this.tag = tag;
        }

        @Override
        protected void onError(int exception) {
            this.activity.startInternetCheck("checkInternet");
            return;
        }

        @Override
        protected void onRecordsLoaded(List<FavoriteEntity> recordList, List<FavoriteEntity> flagList) {
            // itemCount counts the returned records that were not already shown and were therefore
            // appended.
            int itemCount = 0, index;
            // stays true unless another load is started
            boolean finishLoading = true;

            for(FavoriteEntity item : recordList) {
                String G1_LOT_1 = "[" + this.getClass().getSimpleName() + "] onLoadMore1 rawfilename: " + item.getRawFileName() + ", id: " + item.getFileId();
            }
            for(FavoriteEntity flagRecord : flagList) {
                if(flagRecord.getRawFileName().contains("MD")) {
                    index = -1;
                    String inputString = flagRecord.getRawFileName().replace(".od", "");
                    for(FavoriteEntity recordToSet : recordList) {
                        if(recordToSet.getRawFileName().contains(inputString)) {
                            index = recordList.indexOf(recordToSet);
                            break;
                        }
                    }
                    if(index > -1) {
                        recordList.get(index).setOdFileId(flagRecord.getFileId());
                    }
                }
            }
            // Records already shown are skipped by fileId; new ones are appended at the older end.
            if (!recordList.isEmpty()) {
                for (int i = 0; i < recordList.size(); i++) {
                    if (!this.activity.containsRecord(recordList.get(i), this.activity.alertRecords)) {
                        this.activity.alertRecords.add(recordList.get(i));
                        itemCount++;
                    }
                }
            }

            try {
                // Nothing new came back. With at most one item returned, the current day folder
                // counts as used up: the search moves to the nearest earlier day folder within
                // seven days, starting from the end of that day, for the same count. If no folder
                // is found, the finally block ends the chain.
                if (itemCount == 0) {
                    if (flagList.size() + recordList.size() <= 1) {
                        String str1 = "";
                        String cTimeRange = String.valueOf(this.activity.getRecordTimestamp(this.activity.alertRecords.get(this.activity.alertRecords.size() - 1).getRawFileName(), timestamp));
                        HashMap<String, String> lastFolder = this.activity.getFolderTimeRange(cTimeRange);
                        str1 = lastFolder.get("folderID");
                        cTimeRange = lastFolder.get("timestamp");
                        if (str1.length() > 0) {
                            finishLoading = false;
                            this.activity.startLoadMoreRetry(str1, cTimeRange, count, limit, tag);
                            return;
                        }
                    } else {
                        // Several items came back but all were already shown. The run repeats in
                        // the same folder from the older of the current timestamp and the time in
                        // the last returned name, taking the last flag entry's name when there is
                        // one.
                        String lastTimestamp = String.valueOf(flagList.size() > 0
                                ? this.activity.getRecordTimestamp(flagList.get(flagList.size() - 1).getRawFileName(), timestamp)
                                : this.activity.getRecordTimestamp(recordList.get(recordList.size() - 1).getRawFileName(), timestamp));
                        finishLoading = false;
                        this.activity.startLoadMoreRetry(alertName, lastTimestamp, count, limit, tag);
                    }
                } else {
                    // Size before appendNewRecords, used to tell whether cached stretches filled
                    // the gap.
                    int tmpLastLen = this.activity.alertRecords.size();

                    this.activity.appendNewRecords();
                    String LOG004 = "[" + this.getClass().getSimpleName() + "] G2 onLoadMore GetPlaybacksTask DONE";

                    // Goes on only if more than one record is still missing and the cache added
                    // none. Example: count 15 with 5 new records leaves 10, so the next run asks
                    // for 10; with 14 new records only 1 remains and the chain ends.
                    if (count - itemCount > 1 && this.activity.alertRecords.size() == tmpLastLen) {
                        if (flagList.size() + recordList.size() <= 1) {
                            String str1 = "";
                            String cTimeRange = String.valueOf(this.activity.getRecordTimestamp(this.activity.alertRecords.get(this.activity.alertRecords.size() - 1).getRawFileName(), timestamp));
                            HashMap<String, String> lastFolder = this.activity.getFolderTimeRange(cTimeRange);
                            str1 = lastFolder.get("folderID");
                            cTimeRange = lastFolder.get("timestamp");

                            if (str1.length() > 0) {
                                finishLoading = false;
                                this.activity.startLoadMoreRetry(str1, cTimeRange, count - itemCount, limit, tag);
                                return;
                            }
                        } else {
                            // Here the point to continue from comes from the last shown record,
                            // not from the returned lists.
                            String lastTimestamp = String.valueOf(this.activity.getRecordTimestamp(this.activity.alertRecords.get(this.activity.alertRecords.size() - 1).getRawFileName(), timestamp));
                            finishLoading = false;
                            this.activity.startLoadMoreRetry(alertName, lastTimestamp, count - itemCount, limit, tag);
                        }
                    }
                }
            } catch (Exception e) {
                // An exception, such as reading the last record of an empty alertRecords, leaves
                // finishLoading as it was; if it is still true, the finally block ends the load
                // normally.
                Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] " + e.toString());

            } finally {
                // Also runs on the early returns above, but finishLoading is false there. So only
                // the run that ends the chain joins cached stretches, refreshes the rows, resets
                // the footer and writes the cache.
                if(finishLoading) {
                    this.activity.appendNewRecords();
                    this.activity.adapter.notifyDataSetChanged();
                    String LOG005 = "[" + this.getClass().getSimpleName() + "] G2 onLoadMore notifyDataSetChanged DONE";
                    this.activity.stopRefreshing();
                    this.activity.writeAlertXml(this.activity.alertXmlFileName, this.activity.alertRecords, this.activity.savedRecords);
                }
            }
        }
    }

    /**
     * Load-more for "AiCam" devices: a single request for older records in the one alert folder,
     * with no retries. Records not already shown (by fileId) are appended, cached stretches are
     * joined, and the list and the cache are updated.
     */
    private static class PlaybackLoadMoreTask extends RecordRangeLoader {
        private WeakReference<PlaybackAlertFragment> activityRef;
        private PlaybackAlertFragment activity;

        PlaybackLoadMoreTask(PlaybackAlertFragment activity, String folder, String lastTimestamp, int count, int limit) {
            super(folder, lastTimestamp, count, limit);
            this.activityRef = new WeakReference<PlaybackAlertFragment>(activity);
            this.activity = this.activityRef.get();
        }

        @Override
        protected void onError(int exception) {
            // Besides starting the connectivity check, the footer is reset so that load-more can
            // be pulled again.
            this.activity.startInternetCheck("checkInternet");
            this.activity.stopRefreshing();
            return;
        }

        @Override
        protected void onRecordsLoaded(List<FavoriteEntity> recordList, List<FavoriteEntity> flagList) {

            if(!recordList.isEmpty()) {
                for(int i = 0 ; i < recordList.size() ; i++)
                {
                    if(!activity.containsRecord(recordList.get(i), activity.alertRecords))
                        activity.alertRecords.add(recordList.get(i));
                }
            }

            activity.appendNewRecords();
            String LOG002 = "[" + this.getClass().getSimpleName() + "] onLoadMore GetPlaybacksTask DONE";
            activity.adapter.notifyDataSetChanged();
            String LOG003 = "[" + this.getClass().getSimpleName() + "] onLoadMore notifyDataSetChanged DONE";
            activity.stopRefreshing();
            activity.writeAlertXml(activity.alertXmlFileName, activity.alertRecords, activity.savedRecords);
        }
    }

    /**
     * Pull-to-refresh fetch of the newest 15 alert records. Only PullListener starts it, and
     * setupListView registers that listener after creating the adapter, so unlike
     * PlaybackFetchTask this task uses adapter without a check.
     */
    private static class PlaybackRefreshTask extends FileBrowseTask {
        private WeakReference<PlaybackAlertFragment> activityRef;
        private PlaybackAlertFragment activity;

        PlaybackRefreshTask(PlaybackAlertFragment activity, String folderName, int pageSize) {
            super(folderName, pageSize);
            this.activityRef = new WeakReference<PlaybackAlertFragment>(activity);
            this.activity = this.activityRef.get();
        }

        @Override
        protected void onError(int exception) {
            // Same error handling as PlaybackFetchTask.onError, except that the refresh header is
            // stopped as well, and the view updates are guarded only by getActivity.
            if (exception == 2) {
                FirebaseCrash.log("PlaybackAlertFrag onRefresh EXC_AAA, Force to relogin aws");
                com.crashlytics.android.Crashlytics.log("PlaybackAlertFrag onRefresh EXC_AAA, Force to relogin aws");
                AiCamManager appConfig = this.activity.appConfig;
                if (appConfig.deviceInfoMap.containsKey(appConfig.currentDeviceKey)
                        && appConfig.deviceInfoMap.get(appConfig.currentDeviceKey).getAwsStatus()
                        .equals("empty")) {
                    Message msg = Message.obtain();
                    msg.what = 1003;
                    msg.arg1 = 100314;
                    this.activity.uiHandler.sendMessage(msg);
                }
            } else {
                this.activity.startInternetCheck("checkInternet");
            }
            if (this.activity.getActivity() != null) {
                this.activity.noAlertText.setText(this.activity.getString(R.string.alertdialog_msg_AWSconnfail));
                this.activity.setNoAlertVisible(this.activity.alertRecords.size() <= 0);
                this.activity.stopRefreshing();
            }
            return;
        }

        @Override
        protected void onBrowseComplete(List<FavoriteEntity> recordList, HashMap<String, String> folderIdResult, List<FavoriteEntity> tagList) {
            this.activity.folderIdMap.putAll(folderIdResult);
            this.activity.saveAlarmChildren();

            int index;

            for(FavoriteEntity flagRecord : tagList) {
                if(flagRecord.getRawFileName().contains("MD")) {
                    index = -1;
                    String inputString = flagRecord.getRawFileName().replace(".od", "");
                    for(FavoriteEntity recordToSet : recordList) {
                        if(recordToSet.getRawFileName().contains(inputString)) {
                            index = recordList.indexOf(recordToSet);
                            break;
                        }
                    }
                    if(index > -1) {
                        recordList.get(index).setOdFileId(flagRecord.getFileId());
                    }
                }
            }
            this.activity.mergeRecords(recordList);
            String LOG001 = "[" + this.getClass().getSimpleName() + "] onRefresh GetPlaybacksTask DONE";
            this.activity.setNoAlertVisible(this.activity.alertRecords.size() <= 0);
            this.activity.adapter.notifyDataSetChanged();
            String LOG002 = "[" + this.getClass().getSimpleName() + "] onRefresh notifyDataSetChanged DONE";
            this.activity.stopRefreshing();
            this.activity.writeAlertXml(this.activity.alertXmlFileName, this.activity.alertRecords, this.activity.savedRecords);
        }
    }

    /**
     * Reads the device's profile section. It either requests the folder entries and returns early,
     * or records the folder names and starts the first-page fetch. A section with a single key is
     * read as holding only "folderid", whose value becomes currentCamId for the folder-list
     * request; the handler's 100313 command runs this method again. A JSON error is logged and
     * ends the load.
     */
    private void loadPlaybacks() {
        try {
            boolean queryAWSv2 = false;

            String sectionName = "";
            // G2 devices share the "V2" profile section; every other mode reads the section stored
            // under the device key.
            switch (this.alertMode) {
                case "0": // G1
                    sectionName = appConfig.currentDeviceKey;
                    break;
                case "1": // G2
                    sectionName = "V2";
                    break;
                default:
                    sectionName = appConfig.currentDeviceKey;
                    break;
            }
            JSONObject alertInfo = appConfig.profileJson.getJSONObject(sectionName);
            if(this.alertMode.equals("1")) {
                // A one-key V2 section has not been expanded yet. Otherwise the device needs its
                // own entry inside it.
                if(alertInfo.length() == 1){
                    queryAWSv2 = true;
                }else{
                    if(!alertInfo.has(appConfig.currentDeviceKey)){
                        // Without a device entry, the V2 list is requested again only when no
                        // share code is in use and five minutes (300000 ms) have passed since the
                        // last request. The method returns either way.
                        if((this.shareCode == null || this.shareCode.length() <= 0)  && (Calendar.getInstance().getTimeInMillis() - lastLoadMoreTime) > 300000) {
                            appConfig.currentCamId = alertInfo.getString("folderid");
                            new FolderListFetcher(this.uiHandler, appConfig.currentCamId, sectionName)
                                    .startAddFolderEntriesV2();
                            lastLoadMoreTime = Calendar.getInstance().getTimeInMillis();
                        }
                        String LOG001 = "[" + this.getClass().getSimpleName() + "] aws folder not exsist";
                        return;
                    }else{
                        // The nested device entry follows the same one-key rule as the outer
                        // section.
                        alertInfo = alertInfo.getJSONObject(appConfig.currentDeviceKey);

                        if(alertInfo.length() == 1){
                            appConfig.currentCamId = alertInfo.getString("folderid");
                            new FolderListFetcher(this.uiHandler, appConfig.currentCamId, appConfig.currentDeviceKey)
                                    .startAddFolderEntriesNested();
                            return;
                        }

                        this.parseAlarmJson(alertInfo);
                    }
                }
            }else{
                if(alertInfo.length() == 1){
                    appConfig.currentCamId = alertInfo.getString("folderid");
                    new FolderListFetcher(this.uiHandler, appConfig.currentCamId, sectionName)
                            .startAddFolderEntries();
                    return;
                }else{
                    this.parseAlarmJson(alertInfo);
                }
            }

            if(queryAWSv2) {
                appConfig.currentCamId = alertInfo.getString("folderid");
                new FolderListFetcher(this.uiHandler, appConfig.currentCamId, sectionName)
                        .startAddFolderEntriesV2();
                return;
            }

            // Reached only after parseAlarmJson has filled in this device's folder names.
            this.startRefresh();
        } catch (JSONException e) {
            Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] " + e.toString());
        }
    }

    /**
     * Starts the load once the mode is known. If the profile has a section for the mode, the load
     * goes ahead; otherwise a folder sync is requested first. Modes other than "0" and "1" (such
     * as "-1") act only for shared cameras: when the device's AWS status is not "empty" and a
     * share code is present, the share-code info is fetched.
     */
    private void refreshPlaybacks() {
        if (this.alertMode.equals("0")) { // G1
            if (appConfig.profileJson.has(appConfig.currentDeviceKey)) {
                this.loadPlaybacks();
            } else {
                new FolderListFetcher(this.uiHandler).startFolderSync();
            }
        } else if (this.alertMode.equals("1")) { // G2
            if (appConfig.profileJson.has("V2")) {
                this.loadPlaybacks();
            } else {
                new FolderListFetcher(this.uiHandler).startFolderSync();
            }
        } else {
            AiCamManager appConfig = this.appConfig;
            if (appConfig.deviceInfoMap.containsKey(appConfig.currentDeviceKey)
                    && !appConfig.deviceInfoMap.get(appConfig.currentDeviceKey).getAwsStatus().equals("empty")) {
                if(this.shareCode != null && this.shareCode.length() > 0) {
                    new ShareCodeInfoFetcher(this.uiHandler, this.shareCode).start();
                }
            }
        }
    }

    private void startRefresh() {
        new PlaybackFetchTask(this, "alert", 15).execute(new Void[0]);
    }

    /**
     * Called when the camera plans arrive. The list reads its camera's folder kind from them; a
     * list that looked before they came ("-1") looks again (its 100513).
     */
    void onPlansLoaded() {
        if ("-1".equals(this.alertMode)) {
            this.uiHandler.obtainMessage(1005, 100513, 0).sendToTarget();
        }
    }

    /**
     * Runs the connectivity check off the main thread. errorMsg is handed to ServerRequestRunnable
     * as the task name.
     */
    private void startInternetCheck(String errorMsg) {
        new Thread(new ServerRequestRunnable(this.uiHandler, errorMsg)).start();
    }

    private void startAwsLogin() {
        new Thread(new AwsLoginRunnable(this.uiHandler)).start();
    }

    /**
     * Starts a new cleanup thread each time it is called; the 10051 event calls it once per cache
     * read.
     */
    private void startDeleteCache() {
        this.deleteCacheThread = new HandlerThread("deleteCache");
        this.deleteCacheThread.start();
        this.deleteCacheHandler = new Handler(this.deleteCacheThread.getLooper());
        this.deleteCacheHandler.post(new CacheDeleteTask(this));
    }

    private void stopDeleteCache() {
        if (this.deleteCacheHandler != null) {
            this.deleteCacheHandler.removeCallbacksAndMessages(null);
        }

        if (this.deleteCacheThread != null) {
            this.deleteCacheThread.quit();

            if (this.deleteCacheThread.getLooper() != null) {
                this.deleteCacheThread.getLooper().quit();
            }
        }
    }

    /**
     * Runs on the cleanup thread. It deletes the snapshot files of expired cached records, then
     * any snapshot of this device whose file is older than eight days, and posts 10058 so the
     * handler quits the thread. It returns without posting if the fragment is gone.
     */
    private static class CacheDeleteTask implements Runnable {
        private WeakReference<PlaybackAlertFragment> activityRef;

        private CacheDeleteTask(PlaybackAlertFragment activity) {
            this.activityRef = new WeakReference<PlaybackAlertFragment>(activity);
        }

        @Override
        public void run() {
            PlaybackAlertFragment activity = this.activityRef.get();
            if (activity == null
                    || activity.getActivity() == null
                    || activity.getActivity().isFinishing()) {
                return;
            }

            for (FavoriteEntity expiredRecord : activity.expiredRecords) {
                // Snapshot files are named by the device key, an underscore and the file id.
                File expiredSnapshot = new File(AiCamManager.snapshotDir, (activity.appConfig.currentDeviceKey + "_" + expiredRecord.getFileId()));
                if (expiredSnapshot.exists()) {
                    expiredSnapshot.delete();
                }
            }

            // Matches the current device's snapshots by their device-key prefix, so files of other
            // devices are left alone.
            FilenameFilter fFilt = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.startsWith(activity.appConfig.currentDeviceKey + "_");
                }
            };

            File snapshotDir = new File(AiCamManager.snapshotDir.getPath());
            // listFiles returns null when the folder is missing or cannot be read, and the age
            // check is then skipped.
            File[] snapshots = snapshotDir.listFiles(fFilt);
            if (snapshots != null && snapshots.length > 0) {
                // snapshots older than eight days are removed
                long minCacheTimestamp = Calendar.getInstance(TimeZone
                        .getDefault()).getTimeInMillis() - 691200000L;

                for (File cachedSnapshot : snapshots) {
                    if (cachedSnapshot.lastModified() < minCacheTimestamp) {
                        cachedSnapshot.delete();
                    }
                }
            }
            Message notifyMsg = Message.obtain();
            notifyMsg.what = 1005;
            notifyMsg.arg1 = 10058;
            activity.uiHandler.sendMessage(notifyMsg);
        }
    }

    /**
     * Reads the XML cache on its own thread to keep file I/O off the main thread; the result
     * arrives as a 10051 event.
     */
    private void startReadCache() {
        this.readCacheThread = new HandlerThread("readCache");
        this.readCacheThread.start();
        this.readCacheHandler = new Handler(this.readCacheThread.getLooper());
        this.readCacheHandler.post(new CacheReadTask(this));
    }

    private void stopReadCache() {
        if (this.readCacheHandler != null) {
            this.readCacheHandler.removeCallbacksAndMessages(null);
        }

        if (this.readCacheThread != null) {
            this.readCacheThread.quit();

            // Read once: the thread may end between two reads, and an ended thread has no looper.
            Looper looper = this.readCacheThread.getLooper();
            if (looper != null) {
                looper.quit();
            }
        }
    }

    private static class CacheReadTask implements Runnable {
        private WeakReference<PlaybackAlertFragment> activityRef;

        private CacheReadTask(PlaybackAlertFragment activity) {
            this.activityRef = new WeakReference<PlaybackAlertFragment>(activity);
        }

        /**
         * Loads the cache file on the worker thread; 10051 adds the records to savedRecords. The finally block posts
         * 10051 even when the file is missing or unreadable, so the list view is always set up.
         * The early return when the fragment is gone posts nothing.
         */
        @Override
        public void run() {
            PlaybackAlertFragment activity = this.activityRef.get();
            if (activity == null
                    || activity.getActivity() == null
                    || activity.getActivity().isFinishing()) {
                return;
            }

            BufferedInputStream inputStream = null;
            List<FavoriteEntity> cachedRecords = new ArrayList<FavoriteEntity>();
            // A missing file leaves the list empty, and 10051 still follows, so the list is still
            // set up.
            File xmlFile = new File(AiCamManager.cacheDir, activity.alertXmlFileName);
            try {
                if (xmlFile.exists()) {
                    inputStream = new BufferedInputStream(new FileInputStream(xmlFile));
                    cachedRecords = activity.parseAlertXml(inputStream);
                }

            } catch (Exception e) {
                Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] " + e.toString());

            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] " + e.toString());
                    }
                }
                Message notifyMsg = Message.obtain();
                notifyMsg.what = 1005;
                notifyMsg.arg1 = 10051;
                notifyMsg.obj = cachedRecords;
                activity.uiHandler.sendMessage(notifyMsg);
            }
        }
    }

    /**
     * Builds the web relay URL for one record's snapshot. The query "fi=<id>,pv=0" is URL-encoded
     * as one path segment, e.g. id 123 gives fi%3D123%2Cpv%3D0, and is placed before ".jpg". As a
     * side effect it sets the shared engineConfig.extraQuery to "&fss=3", which then ends the URL.
     */
    private String buildSnapshotUrl(String fileID) {
        String queryString = "fi=" + fileID + "," + "pv=" + 0,
                queryStringEncoded = null;
        try {
            queryStringEncoded = java.net.URLEncoder.encode(queryString, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is supported on every Java platform, so this catch is not expected to run.
            e.printStackTrace();
        }

        appConfig.engineConfig.extraQuery = "&fss=3";

        String baseUrlFmt = "https://%s/webrelay/getvideosnapshot/%s/%s.jpg?dis=%s&ecd=1%s",
                snapshotUrl = String.format(baseUrlFmt, appConfig.engineConfig.webRelay, appConfig.engineConfig.token
                , queryStringEncoded, app.cloud.xml.AppConstants.defaultPassword, appConfig.engineConfig.extraQuery);

        return snapshotUrl;
    }

    /**
     * Loads one row's snapshot through CacheGlideHelper into the given image view, showing
     * loading_page until it arrives. getView calls it for each row it binds.
     */
    public void loadSnapshot(String fileID, ImageView imgView) {
        String snapshotUrl = buildSnapshotUrl(fileID);
        GlideRequestBuilder<Drawable> loadingAction = null;
        loadingAction = CacheGlideHelper
                .with(this)
                .loadObject(snapshotUrl);

        loadingAction.placeholder(R.drawable.loading_page);
        loadingAction.into(imgView);
    }

    /**
     * Only inflates the layout and keeps view references; loading waits for onActivityCreated,
     * when the activity and the arguments are available.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater
                .inflate(R.layout.fragment_playback_eventlist, container, false);

        this.listView = (XListView) rootView
                .findViewById(R.id.list_playback);

        this.noAlertText = (TextView) rootView
                .findViewById(R.id.txt_eventlist_noalert);

        this.noAlertImage = (ImageView) rootView
                .findViewById(R.id.img_eventlist_noalert);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle sharecodeBundle = this.getArguments();
        if (sharecodeBundle != null) {
            this.shareCode = this.getArguments().getString(
                    "aws_sharecode", "");
        }

        this.appConfig = AiCamManager.getInstance();
        this.alertXmlFileName = appConfig.currentDeviceKey + "_alert.xml";
        this.deviceName = (appConfig.deviceInfoMap.containsKey(appConfig.currentDeviceKey) ? appConfig.deviceInfoMap.get(appConfig.currentDeviceKey).getGeneration() : "");
        // Uses the device's own time-zone offset when the device is known, and
        // TimestampFormatter's default otherwise.
        this.dateHelper = (appConfig.deviceInfoMap.containsKey(appConfig.currentDeviceKey) ? new TimestampFormatter(appConfig.deviceInfoMap.get(appConfig.currentDeviceKey).getTimeZoneOffset()) : new TimestampFormatter());
        this.folderIdMap = new HashMap();
        this.alertRecords = new ArrayList();
        this.savedRecords = new ArrayList();
        this.expiredRecords = new ArrayList();
        this.alertDialog = new AlertDialog.Builder(
                                        getActivity())
                                .create();
        this.uiHandler = new AlertHandler(this);

        // The cache read starts before the network load, so the two run side by side; the 10051
        // event combines their results.
        this.startReadCache();
        // A device with an entity entry, or with an AWS status other than "empty", loads now.
        // Otherwise an AWS login is started; the 100333 command runs the same two steps.
        if (appConfig.deviceEntityMap.containsKey(appConfig.currentDeviceKey)
                || !appConfig.deviceInfoMap.get(appConfig.currentDeviceKey).getAwsStatus()
                .equals("empty")) {
            this.resolveFolderId();
            this.refreshPlaybacks();
        } else {
            this.startAwsLogin();
        }
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (this.uiHandler != null) {
            this.uiHandler.removeCallbacksAndMessages(null);
        }

        this.stopThreads();
        this.releaseViews();
        com.squareup.leakcanary.RefWatcher refWatcher = MyApplication.componentOf(getActivity());
        if(refWatcher != null) {
            refWatcher.watch(this);
        }
    }

    private void stopThreads() {
        this.stopReadCache();
        this.stopDeleteCache();
    }

    private void releaseViews() {
        if (this.loadingDialog != null) {
            this.loadingDialog.dismiss();
            this.loadingDialog = null;
        }

        if (this.alertDialog != null) {
            this.alertDialog.dismiss();
            this.alertDialog = null;
        }

        this.listView = null;
        this.noAlertText = null;
        this.noAlertImage = null;
    }


    /**
     * Row view cache, stored in each row's tag so that recycled rows skip findViewById.
     */
    public final class ViewHolder {
        CardView cardView;
        public ImageView snapshotImage;
        TextView timeText;
        TextView dateText;
        ImageView alertTypeImage;
    }

    /**
     * Binds alertRecords (the same list object) to cards and opens the player on click. Positions
     * in getView index the records directly, but positions in onItemClick include the header row.
     */
    public class PlaybackAdapter extends BaseAdapter
            implements AdapterView.OnItemClickListener {

        private WeakReference<PlaybackAlertFragment> fragmentRef;
        private LayoutInflater inflater = null;
        private List<FavoriteEntity> records;

        private PlaybackAdapter(PlaybackAlertFragment activity, List<FavoriteEntity> recordList) {
            this.fragmentRef = new WeakReference<PlaybackAlertFragment>(activity);
            this.inflater = LayoutInflater.from(this.fragmentRef.get().getActivity());
            this.records = recordList;
        }

        @Override
        public int getCount() {
            return this.records.size();
        }

        @Override
        public Object getItem(int position) {
            return this.records.get(position);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            PlaybackAlertFragment.ViewHolder holder = null;
            if (view == null) {
                holder = new PlaybackAlertFragment.ViewHolder();
                view = this.inflater.inflate(
                        R.layout.fragment_playback_eventlist_listitem,
                        parent,
                        false);

                holder.cardView = (CardView) view
                        .findViewById(R.id.card_view);

                holder.snapshotImage = (ImageView) view
                        .findViewById(R.id.img_video_snapshot);

                holder.dateText = (TextView) view
                        .findViewById(R.id.txt_date);

                holder.timeText = (TextView) view
                        .findViewById(R.id.txt_time);

                holder.alertTypeImage = (ImageView) view
                        .findViewById(R.id.img_alert_type);

                view.setTag(holder);
            } else {
                holder = (PlaybackAlertFragment.ViewHolder) view.getTag();
            }

            PlaybackAlertFragment.this.loadSnapshot(this.records.get(position).getFileId(), holder.snapshotImage);

            PlaybackAlertFragment.this.dateHelper.setTimestamp(this.records.get(position).getRawFileName()
                    , PlaybackAlertFragment.this.appConfig.timeZoneId);
            holder.dateText
                    .setText(PlaybackAlertFragment.this
                            .formatDateLabel(
                                    PlaybackAlertFragment.this.dateHelper.getDate()));

            holder.timeText.setText(PlaybackAlertFragment.this.dateHelper.getTime());

            // Types containing MD get the motion icon and those containing AD the audio icon; MD
            // is tested first.
            if (this.records.get(position).getVideoType().contains("MD")) {
                holder.alertTypeImage.setImageResource(R.drawable.alert_motion);
            } else if (this.records
                    .get(position).getVideoType().contains("AD")) {
                holder.alertTypeImage.setImageResource(R.drawable.alert_audio);
            }

            return view;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent playbackIntent = null;
            Bundle recordInfo = new Bundle();

            // the list's first row is the pull-to-refresh header
            recordInfo.putString("fi", this.records.get(position - 1).getFileId());
            recordInfo.putString("fiName", this.records.get(position - 1).getRawFileName());
            playbackIntent = new Intent();
            playbackIntent.setClass(PlaybackAlertFragment.this.getActivity(),
                    PlaybackplayingActivity.class);
            playbackIntent.putExtras(recordInfo);
            PlaybackAlertFragment.this.startActivityForResult(playbackIntent, 20);
        }
    }

    /**
     * Receives the list's pull gestures; setupListView registers it.
     */
    public static class PullListener implements XListView.IXListViewListener {
        private WeakReference<PlaybackAlertFragment> activityRef;
        private PlaybackAlertFragment activity;

        PullListener(PlaybackAlertFragment activity) {
            this.activityRef = new WeakReference<PlaybackAlertFragment>(activity);
            this.activity = this.activityRef.get();
        }

        @Override
        public void onRefresh() {
            this.activity.setNoAlertVisible(false);
            new PlaybackRefreshTask(activity, "alert", 15).execute(new Void[0]);
        }

        @Override
        public void onLoadMore() {

            this.activity.listView.setPullLoadEnable(false);

            if (!this.activity.alertRecords.isEmpty()) {
                long timestampToLoad = this.activity.alertRecords.get(this.activity.alertRecords.size() - 1).getTimestamp();
                String G1_LOT_1 = "[" + this.getClass().getSimpleName() + "] onLoadMore timestampToLoad- rawfilename: " + this.activity.alertRecords.get(this.activity.alertRecords.size() - 1).getRawFileName();
                switch (this.activity.deviceName) {
                    case "AiCam":
                        String folderName = "";
                        if (this.activity.appConfig.awsFolderName != null) {
                            folderName = (this.activity.appConfig.awsFolderName.containsKey("alert") ? this.activity.appConfig.awsFolderName.get("alert") : "");
                        }
                        this.activity.startLoadMore(folderName, String.valueOf(timestampToLoad), 15, 0);
                        break;

                    case "AiCam_2":
                        folderName = this.activity.getFolderIdFromName(this.activity.alertRecords.get(this.activity.alertRecords.size() - 1).getRawFileName());
                        this.activity.startLoadMoreRetry(folderName, String.valueOf(timestampToLoad), 15, 0, "");
                        break;

                    default:
                        break;
                }

            } else {
                // An empty list has nothing to continue from, so a no-more-data toast is shown and
                // the footer is reset.
                Toast toast = Toast
                        .makeText(this.activity.getActivity(),
                                this.activity.getString(R.string.toast_msg_nomoredata),
                                Toast.LENGTH_LONG);
                toast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, 0);
                toast.show();
                this.activity.stopRefreshing();
            }
        }
    }

    /**
     * Linear search by fileId only; other fields may differ. item's fileId must not be null.
     */
    public boolean containsRecord(FavoriteEntity item, List<FavoriteEntity> recordList) {
        boolean isContain = false;

        for (FavoriteEntity record : recordList) {
            if (item.getFileId().equals(record.getFileId())) {
                isContain = true;
                break;
            }
        }

        return isContain;
    }

    /**
     * Turns a yyyyMMdd string into a label in the app's time zone. The string parses to midnight
     * of that day, and whole days since then are counted: 0 gives "today", 1 gives "yesterday",
     * and anything else returns the string unchanged. Example: at 10:00, yesterday's midnight is
     * 34 hours back, and 34 / 24 is 1. If parsing fails, targetDate keeps the current time, giving
     * 0.
     */
    public String formatDateLabel(String dateInStr) {
        Calendar today = Calendar.getInstance(
                TimeZone
                        .getTimeZone(appConfig.timeZoneId)),
                targetDate = Calendar.getInstance(
                        TimeZone
                                .getTimeZone(appConfig.timeZoneId));

        SimpleDateFormat dateFormatter = new SimpleDateFormat(
                "yyyyMMdd",
                Locale.getDefault());
        dateFormatter.setTimeZone(TimeZone.getTimeZone(appConfig.timeZoneId));

        try {
            targetDate.setTime(dateFormatter.parse(dateInStr));
        } catch (Exception e) {
            Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] " + e.toString());
        }

        Long diffInDay = (today.getTimeInMillis() - targetDate.getTimeInMillis())
                / (24 * 60L * 60 * 1000);

        String dateLabel = "";
        switch (diffInDay.intValue()) {
            case 0:
                dateLabel = this.getResources().getString(R.string.eventlist_title_today);
                break;
            case 1:
                dateLabel = this.getResources().getString(R.string.eventlist_title_yesterday);
                break;
            default:
                dateLabel = dateInStr;
                break;
        }

        return dateLabel;
    }

    /**
     * Flag entries are recognised only by this fixed file id, which insertFlagRecord and
     * writeAlertXml give them.
     */
    public boolean isFlagRecord(FavoriteEntity item) {
        return item.getFileId().equals("000000423");
    }

    /**
     * Returns the position of the first record with the same fileId, or -1 if there is none.
     */
    public int indexOfRecord(FavoriteEntity item, List<FavoriteEntity> recordList) {
        int index = -1;
        for (FavoriteEntity record : recordList) {
            if (item.getFileId().equals(record.getFileId())) {
                index = recordList.indexOf(record);
                break;
            }
        }
        return index;
    }

    /**
     * Moves the cached stretch that continues alertRecords from savedRecords to the end of
     * alertRecords, stopping before the next flag, then drops the moved part from savedRecords.
     * With an empty list, the stretch starts after index 0, the flag that writeAlertXml puts
     * first. Otherwise it starts after the saved copy of the last shown record; if that record is
     * not in savedRecords, nothing moves.
     */
    public void appendNewRecords() {
        int backStopIndex = -1;
        if(this.alertRecords.isEmpty()) {
            for(FavoriteEntity record : this.savedRecords) {
                if(this.savedRecords.indexOf(record) <= 0) {
                    continue;
                }
                if(this.isFlagRecord(record)) {
                    backStopIndex = indexOfRecord(record, this.savedRecords);
                    break;
                }
                this.alertRecords.add(record);
            }
            // Example: savedRecords [F0, A, B, F1, C] with an empty list moves A and B, stops at
            // F1 (backStopIndex 3), and removing indexes 0 to 2 leaves [F1, C]. With no later
            // flag, backStopIndex stays -1 and savedRecords is cleared, since everything has
            // moved.
            this.removeRecordRange(0, backStopIndex);
        } else {
            try {
                if(this.containsRecord(this.alertRecords.get(this.alertRecords.size() - 1), this.savedRecords)) {
                    // Example: the shown list ends with B and savedRecords is [F0, A, B, C, F1,
                    // D]. anchorIndex is 2, C is appended, F1 at index 4 stops the loop, and
                    // indexes 0 to 3 are dropped, leaving [F1, D].
                    int anchorIndex = indexOfRecord(this.alertRecords.get(this.alertRecords.size() - 1), this.savedRecords);

                    for(FavoriteEntity record : this.savedRecords) {
                        if(this.savedRecords.indexOf(record) <= anchorIndex) {
                            continue;
                        }
                        if(this.isFlagRecord(record)) {
                            backStopIndex = indexOfRecord(record, this.savedRecords);
                            break;
                        }
                        this.alertRecords.add(record);
                    }

                    this.removeRecordRange(0, backStopIndex);
                }
            } catch (Exception e) {
                Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] " + e.toString());
            }
        }
    }

    /**
     * Called when a fresh page does not overlap the shown list. The whole shown list moves to the
     * front of savedRecords behind a new flag stamped now, and alertRecords is emptied for the new
     * page. appendNewRecords stops at flags, so the old list rejoins only after load-more reaches
     * one of its records.
     */
    public void insertFlagRecord() {
        try {
            this.savedRecords.addAll(0, this.alertRecords);
            FavoriteEntity tagItem = new FavoriteEntity();
            tagItem.setFileId("000000423");
            tagItem.setRawFileName("");
            tagItem.setTimestamp(Calendar.getInstance(
                    TimeZone.getDefault()).getTimeInMillis());
            tagItem.setVideoType("flag");
            this.savedRecords.add(0, tagItem);
            this.alertRecords.clear();
        } catch (Exception e) {
            Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] " + e.toString());
        }
    }

    /**
     * Rewrites the cache file as one records list: a flag record stamped now, then lastestList,
     * then cachedList, each record with fileId, rawfilename, timestamp, videoType, and ODfileId
     * when it is set. On the next read this puts a flag at index 0 of savedRecords, which
     * appendNewRecords skips. Nothing is written unless WRITE_EXTERNAL_STORAGE is granted (0 is
     * PERMISSION_GRANTED).
     */
    public void writeAlertXml(String alertXmlFileName, List<FavoriteEntity> lastestList, List<FavoriteEntity> cachedList) {
        FileOutputStream outputStream = null;
        XmlSerializer xmlSerializer = Xml.newSerializer();
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this.appConfig.appContext, "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
            File xmlFile = new File(AiCamManager.cacheDir, alertXmlFileName);
            try {
                if (!xmlFile.exists()) {
                    xmlFile.createNewFile();
                }else{
                    String L000 = "[" + this.getClass().getSimpleName() + "] xmlFIle exists: " + alertXmlFileName;
                }
            } catch (IOException e) {
                Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] IOException: exception in createNewFile() method");
            }

            try {
                // FileOutputStream truncates the file, so an error while serialising can leave a
                // partial cache; parseAlertXml then keeps what it read before the error.
                outputStream = new FileOutputStream(xmlFile);
            } catch (FileNotFoundException e) {
                Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] FileNotFoundException: can't create FileOutputStream");
            }
            try {
                xmlSerializer.setOutput(outputStream, "UTF-8");
                xmlSerializer.startDocument(null, Boolean.valueOf(true));
                xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
                xmlSerializer.startTag(null, "records");
                // The leading flag is written here rather than taken from the lists, so every file
                // written starts with one.
                xmlSerializer.startTag(null, "record");
                xmlSerializer.startTag(null, "fileId");
                xmlSerializer.text("000000423");
                xmlSerializer.endTag(null, "fileId");
                xmlSerializer.startTag(null, "rawfilename");
                xmlSerializer.text("");
                xmlSerializer.endTag(null, "rawfilename");
                xmlSerializer.startTag(null, "timestamp");
                xmlSerializer.text(String.valueOf(
                        Calendar.getInstance(TimeZone.getDefault()).getTimeInMillis()));
                xmlSerializer.endTag(null, "timestamp");
                xmlSerializer.startTag(null, "videoType");
                xmlSerializer.text("");
                xmlSerializer.endTag(null, "videoType");
                xmlSerializer.endTag(null, "record");

                for (FavoriteEntity record : lastestList) {
                    xmlSerializer.startTag(null, "record");
                    xmlSerializer.startTag(null, "fileId");
                    xmlSerializer.text(record.getFileId());
                    xmlSerializer.endTag(null, "fileId");
                    xmlSerializer.startTag(null, "rawfilename");
                    xmlSerializer.text(record.getRawFileName());
                    xmlSerializer.endTag(null, "rawfilename");
                    xmlSerializer.startTag(null, "timestamp");
                    xmlSerializer.text(String.valueOf(record.getTimestamp()));
                    xmlSerializer.endTag(null, "timestamp");
                    xmlSerializer.startTag(null, "videoType");
                    xmlSerializer.text(record.getVideoType());
                    xmlSerializer.endTag(null, "videoType");
                    if (record.getOdFileId() != null) {
                        xmlSerializer.startTag(null, "ODfileId");
                        xmlSerializer.text(record.getOdFileId());
                        xmlSerializer.endTag(null, "ODfileId");
                    }
                    xmlSerializer.endTag(null, "record");
                }

                for (FavoriteEntity record : cachedList) {
                    xmlSerializer.startTag(null, "record");
                    xmlSerializer.startTag(null, "fileId");
                    xmlSerializer.text(record.getFileId());
                    xmlSerializer.endTag(null, "fileId");
                    xmlSerializer.startTag(null, "rawfilename");
                    xmlSerializer.text(record.getRawFileName());
                    xmlSerializer.endTag(null, "rawfilename");
                    xmlSerializer.startTag(null, "timestamp");
                    xmlSerializer.text(String.valueOf(record.getTimestamp()));
                    xmlSerializer.endTag(null, "timestamp");
                    xmlSerializer.startTag(null, "videoType");
                    xmlSerializer.text(record.getVideoType());
                    xmlSerializer.endTag(null, "videoType");
                    if (record.getOdFileId() != null) {
                        xmlSerializer.startTag(null, "ODfileId");
                        xmlSerializer.text(record.getOdFileId());
                        xmlSerializer.endTag(null, "ODfileId");
                    }
                    xmlSerializer.endTag(null, "record");
                }

                xmlSerializer.endTag(null, "records");
                xmlSerializer.endDocument();

                xmlSerializer.flush();
                outputStream.close();
            } catch (Exception e) {
                Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] Exception: error occurred while creating xml file");
            }

        }
    }

    /**
     * Streams the cache with a pull parser. The start of a record creates a new entry, the end of
     * each field stores the latest text in that field, and the end of a record files the entry.
     * Entries older than eight days go to expiredRecords instead of the result. Any error, such as
     * a non-numeric timestamp, is logged and the records read so far are returned.
     */
    public List<FavoriteEntity> parseAlertXml(InputStream inputStream) {
        List<FavoriteEntity> localList = new ArrayList();
        String elementName = "";
        int eventType = 0;
        FavoriteEntity tempAlert = null;

        // records older than eight days are treated as expired
        long minTimestampThreshold = Calendar.getInstance(TimeZone
                .getDefault()).getTimeInMillis() - 691200000L;

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            // A null encoding lets the parser take it from the XML declaration.
            parser.setInput(inputStream, null);
            eventType = parser.getEventType();
            // Event numbers are XmlPullParser constants: 0 START_DOCUMENT, 1 END_DOCUMENT, 2
            // START_TAG, 3 END_TAG, 4 TEXT.
            while (eventType != 1) {
                String name = parser.getName();
                switch (eventType) {
                    case 0:
                        break;
                    case 2:
                        if (name.equalsIgnoreCase("record")) {
                            tempAlert = new FavoriteEntity();
                        }
                        break;
                    case 4:
                        // Whitespace between tags also arrives as TEXT, so elementName holds the
                        // most recent text, which is a field's content when its END_TAG is
                        // reached.
                        elementName = parser.getText();
                        break;
                    case 3:
                        if (name.equalsIgnoreCase("record")) {
                            // Runs on the read thread, so expiredRecords is filled off the main
                            // thread before the 10051 message hands the result over.
                            if(tempAlert.getTimestamp() < minTimestampThreshold) {
                                this.expiredRecords.add(tempAlert);
                            } else {
                                localList.add(tempAlert);
                            }
                        } else if (name.equalsIgnoreCase("fileId")) {
                            tempAlert.setFileId(elementName);
                        } else if (name.equalsIgnoreCase("rawfilename")) {
                            tempAlert.setRawFileName(elementName);
                        } else if (name.equalsIgnoreCase("timestamp")) {
                            tempAlert.setTimestamp(Long.parseLong(elementName));
                        } else if (name.equalsIgnoreCase("videoType")) {
                            tempAlert.setVideoType(elementName);
                        } else if (name.equalsIgnoreCase("ODfileId")) {
                            tempAlert.setOdFileId(elementName);
                        }

                        break;

                    default:
                        break;
                }
                eventType = parser.next();
            }
            return localList;
        } catch (XmlPullParserException e) {
            Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] XmlPullParserException: " + e.toString());
        } catch (IOException e) {
            Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] IOException: " + e.toString());
        } catch (Exception e) {
            Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] " + e.toString());
        }
        return localList;
    }

    /**
     * Puts a freshly fetched first page in front of alertRecords. If the page's oldest record is
     * already shown, the shown records up to and including it are dropped before the page is
     * prepended, which keeps one continuous run; if it is the last shown record, the whole list is
     * replaced. If it is not shown at all, the old list first moves to savedRecords behind a flag.
     * An empty page changes nothing.
     */
    public void mergeRecords(List<FavoriteEntity> recordList) {
        if(!recordList.isEmpty()) {
            try {
                if(this.containsRecord(recordList.get(recordList.size() - 1), this.alertRecords)) {
                    int anchorIndex = this.indexOfRecord(recordList.get(recordList.size() - 1), this.alertRecords);

                    // Example: shown [C, B, A] and page [D, C]. anchorIndex is 0, so C is removed
                    // and the result is [D, C, B, A].
                    if (anchorIndex != this.alertRecords.size() - 1 && anchorIndex != -1) {
                        List<FavoriteEntity> tempList = new ArrayList<>();
                        tempList.addAll(this.alertRecords.subList(0, anchorIndex + 1));
                        this.alertRecords.removeAll(tempList);
                    } else {
                        this.alertRecords.clear();
                    }
                } else {
                    this.insertFlagRecord();
                }
                this.alertRecords.addAll(0, recordList);
            } catch(Exception e) {
                Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] " + e.toString());
            }
        }
    }

    /**
     * Drops savedRecords from startIndex up to, but not including, endIndex. endIndex -1 means no
     * flag was found, and everything is cleared. Removal goes through removeAll, which compares
     * records with their equals.
     */
    public void removeRecordRange(int startIndex, int endIndex) {
        try {
            if(endIndex == -1) {
                this.savedRecords.clear();

            } else {
                List<FavoriteEntity> tempList = new ArrayList<>();
                tempList.addAll(this.savedRecords.subList(startIndex, endIndex));
                this.savedRecords.removeAll(tempList);
            }
        } catch(Exception e) {
            Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] " + e.toString());
        }
    }

    /**
     * Replaces the container with LiveviewFragment.newInstanceWithInternet(false) under the tag
     * "LiveviewNightviewFragment", then removes the fragment tagged "PlaybackAlertFragment" if it
     * is still found. commitAllowingStateLoss lets this run from dialog callbacks and activity
     * results even after state was saved. Does nothing without a FragmentManager and returns true
     * in every case.
     */
    public boolean showNightviewFragment() {
        LiveviewFragment nightFragment = null;
        Fragment targetFragment = null;
        FragmentManager supportFragmentManager = null;
        FragmentTransaction supportFragmentTransaction = null;

        supportFragmentManager = this.getFragmentManager();

        if (supportFragmentManager != null) {
            supportFragmentTransaction = supportFragmentManager.beginTransaction();
            nightFragment = LiveviewFragment.newInstanceWithInternet(false);

            supportFragmentTransaction.replace(R.id.container,
                    nightFragment, "LiveviewNightviewFragment");

            supportFragmentTransaction.commitAllowingStateLoss();
            targetFragment = supportFragmentManager.findFragmentByTag("PlaybackAlertFragment");
            if (targetFragment != null) {
                supportFragmentTransaction = supportFragmentManager.beginTransaction();
                supportFragmentTransaction.remove(targetFragment);
                supportFragmentTransaction.commitAllowingStateLoss();
            }
        }

        return true;
    }

    /**
     * Stores a shared camera's folder id as {"folderid": id} under the device key. An existing
     * entry with the same id is left as it is; a different id replaces the whole entry and drops
     * its other keys, so in modes other than "1" loadPlaybacks then sees a one-key section and
     * fetches its folder entries.
     */
    private void saveSharedFolderId(String shareId) {
        JSONObject folderInfo = null;
        try {
            if (!appConfig.profileJson.has(appConfig.currentDeviceKey)) {
                folderInfo = new JSONObject();
                folderInfo.put("folderid", shareId);
                appConfig.profileJson.put(
                        appConfig.currentDeviceKey,
                        folderInfo);
            } else {
                folderInfo = appConfig.profileJson
                        .getJSONObject(appConfig.currentDeviceKey);

                String availableShareFid = folderInfo.getString("folderid");
                if (availableShareFid.equals(shareId)) {
                    return;
                } else {
                    folderInfo = new JSONObject();
                    folderInfo.put("folderid", shareId);
                    appConfig.profileJson.put(
                            appConfig.currentDeviceKey,
                            folderInfo);
                }
            }

        } catch (JSONException e) {
            Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] " + e.toString());
        }
    }

    /**
     * Sets alertMode from the extra value of the device's entity entry, looked up first by the
     * current device key and then by the last device name. If both fail, it scans the entities for
     * one whose key equals the current device key: a null extra gives "0", otherwise the extra is
     * used. With no match the mode stays "-1", and onPlansLoaded triggers another try.
     */
    private void resolveFolderId() {
        AiCamManager configInfo = this.appConfig;
        if (configInfo.deviceEntityMap.containsKey(configInfo.currentDeviceKey)) {
            this.alertMode = ((KeyValueItem) configInfo.deviceEntityMap.get(configInfo.currentDeviceKey)).getExtra();
        } else if (this.appConfig.deviceEntityMap.containsKey(configInfo.lastDeviceName)) {
            this.alertMode = ((KeyValueItem) configInfo.deviceEntityMap.get(configInfo.lastDeviceName)).getExtra();
        } else {
            this.alertMode = "-1";

            for(String key : this.appConfig.deviceEntityMap.keySet()) {
                if(this.appConfig.deviceEntityMap.get(key).getKey().equals(this.appConfig.currentDeviceKey)) {
                    if(this.appConfig.deviceEntityMap.get(key).getExtra() == null) {
                        this.alertMode = "0"; // G1
                    } else {
                        this.alertMode = this.appConfig.deviceEntityMap.get(key).getExtra();
                    }
                }
            }
            return;
        }
    }

    /**
     * Builds the adapter over alertRecords itself and wires the pull and click listeners; it is
     * called from the 10051 event. Pull-to-refresh stays off until the first-page fetch turns it
     * on, and load-more needs at least one record.
     */
    private void setupListView() {
        this.adapter = new PlaybackAdapter(this, this.alertRecords);
        this.listView.setAdapter(this.adapter);
        this.listView.setPullRefreshEnable(false);
        this.listView.setPullLoadEnable(this.alertRecords.size() > 0);
        this.setNoAlertVisible(this.alertRecords.size() <= 0);
        this.listView.setXListViewListener(new PlaybackAlertFragment.PullListener(this));
        this.listView.setOnItemClickListener(adapter);
    }

    /**
     * Copies folder names from a profile section into the shared appConfig.awsFolderName, taking
     * "alarm" before "alert" and "record" before "video", one of each pair. Each alarmchild entry
     * adds a name-to-id pair to folderIdMap; a malformed entry stops the loop, and the entries
     * before it are kept.
     */
    private void parseAlarmJson(JSONObject alertInfo) {
        String itemName = "", folderId = "";
        try {
            if(appConfig.awsFolderName == null) {
                appConfig.awsFolderName = new android.support.v4.util.ArrayMap<>();
            }

            if(alertInfo.has("alarm")) {
                appConfig.awsFolderName.put("alarm", alertInfo.getString("alarm"));

            } else if(alertInfo.has("alert")) {
                appConfig.awsFolderName.put("alert", alertInfo.getString("alert"));
            }

            if(alertInfo.has("record")) {
                appConfig.awsFolderName.put("record", alertInfo.getString("record"));

            } else if(alertInfo.has("video")) {
                appConfig.awsFolderName.put("video", alertInfo.getString("video"));
            }

            if(alertInfo.has("alarmchild")) {
                JSONArray childInfoList = alertInfo.getJSONArray("alarmchild");

                for(int i = 0; i < childInfoList.length(); i++) {
                    JSONObject childInfo = childInfoList.getJSONObject(i);
                    itemName = childInfo.getString("name");
                    folderId = childInfo.getString("id");

                    this.folderIdMap.put(itemName, folderId);
                }
            }
        } catch (JSONException e) {
            Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] " + e.toString());
        }
    }

    /**
     * Writes folderIdMap back as the alarmchild array of the device's entry, replacing the old
     * array. The entry sits inside "V2" in mode "1" and at the top level otherwise; a missing
     * entry throws and is logged.
     */
    private void saveAlarmChildren() {
        try {
            JSONArray childInfoList = new JSONArray();
            for(String key : this.folderIdMap.keySet()) {
                JSONObject childInfo = new JSONObject();
                childInfo.put("name", key);
                childInfo.put("id", this.folderIdMap.get(key));

                childInfoList.put(childInfo);
            }
            (this.alertMode.equals("1") ?
                    this.appConfig.profileJson.getJSONObject("V2")
                    : this.appConfig.profileJson
            ).getJSONObject(this.appConfig.currentDeviceKey)
                    .put("alarmchild", childInfoList);
        } catch(Exception e) {
            Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] " + e.toString());
        }
    }

    /**
     * Finds the nearest earlier day folder for load-more. In the device's time zone ("GMT" plus
     * its offset), it steps back one day at a time from tailTimestamp, up to seven days, and looks
     * up each yyyyMMdd day in folderIdMap. The result holds folderID (empty if none) and
     * timestamp, which is the last second of the day reached. Example: from a time on day D with
     * only D−2 in the map, D−1 misses, D−2 hits, and timestamp is 23:59:59 on D−2.
     */
    private HashMap<String, String> getFolderTimeRange(String tailTimestamp) {
        String folderId = "";
        HashMap<String, String> result = new HashMap<>();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd"
                , Locale.getDefault());

        sdf.setTimeZone(TimeZone.getTimeZone("GMT" + appConfig.deviceInfoMap.get(appConfig.currentDeviceKey).getTimeZoneOffset()));

        Calendar anchorTime = Calendar.getInstance(sdf.getTimeZone());
        try {
            // A tail that cannot be parsed leaves anchorTime at the current time.
            anchorTime.setTimeInMillis(Long.valueOf(tailTimestamp));
        } catch ( Exception e ) {
            Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] " + e.toString());
        }
        // look back at most seven days for a day folder
        for(int i = 0; i < 7; i++) {
            anchorTime.add(Calendar.DAY_OF_MONTH, -1);
            if(folderIdMap.containsKey(sdf.format(anchorTime.getTime()))) {
                folderId = folderIdMap.get(sdf.format(anchorTime.getTime()));
                break;
            }
        }
        // Applied whether or not a folder was found; with none, the timestamp is the end of the
        // seventh day back. Milliseconds are left as they were.
        anchorTime.set(Calendar.HOUR_OF_DAY, anchorTime.getMaximum(Calendar.HOUR_OF_DAY));
        anchorTime.set(Calendar.MINUTE, anchorTime.getMaximum(Calendar.MINUTE));
        anchorTime.set(Calendar.SECOND, anchorTime.getMaximum(Calendar.SECOND));

        result.put("folderID", folderId);
        result.put("timestamp", String.valueOf(anchorTime.getTimeInMillis()));

        return result;
    }

    private void startLoadMore(String folderId, String timestamp, int count, int limit) {
        new PlaybackLoadMoreTask(this, folderId, timestamp, count, limit).execute(new Void[0]);
    }

    private void startLoadMoreRetry(String folderId, String timestamp, int count, int limit, String tag) {
        new PlaybackLoadMoreRetryTask(this, folderId, timestamp, count, limit, tag).execute(new Void[0]);
    }

    /**
     * Maps a record's raw file name to its day folder id. Names starting with "AiCAM" use their
     * third underscore-separated part, and the first eight characters (yyyyMMdd) of the name are
     * the day key. Returns an empty string when the name is too short or the day is not in
     * folderIdMap.
     */
    private String getFolderIdFromName(String fileName) {
        String folderName = "", folderId = "";

        if (fileName.startsWith("AiCAM")) {
            fileName = fileName.split("_")[2];
        }
        try {
            folderName = fileName.substring(0, "yyyyMMdd".length());
        } catch(Exception e) {
            Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] " + e.toString());
        }
        if(this.folderIdMap.containsKey(folderName)) {
            folderId = this.folderIdMap.get(folderName);
        }
        String LOG001 = "[" + this.getClass().getSimpleName() + "] getNowFolderID foldername: " + folderName;
        String LOG002 = "[" + this.getClass().getSimpleName() + "] getNowFolderID folderID: " + folderId;

        return folderId;
    }

    /**
     * Returns the earlier of the time in a raw file name and timestampToLoad, in milliseconds. The
     * name's first fourteen characters, taken after the same "AiCAM" handling as
     * getFolderIdFromName, are read as yyyyMMddHHmmss in the device's time zone. Example: a name
     * one hour older than timestampToLoad returns the name's time. A name that fails to parse
     * leaves the current time, so timestampToLoad is returned unless it lies in the future.
     */
    private long getRecordTimestamp(String fileName, String timestampToLoad) {
        long lastTimeStamp;
        String dateFormat = "yyyyMMddHHmmss";
        if(fileName.startsWith("AiCAM")) {
            fileName = fileName.split("_")[2];
        }

        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.getDefault());

        sdf.setTimeZone(TimeZone.getTimeZone("GMT" + appConfig.deviceInfoMap.get(appConfig.currentDeviceKey).getTimeZoneOffset()));

        Calendar c_lastDisplayrecord = Calendar.getInstance();
        Calendar c_timestampToLoad = Calendar.getInstance();
        try {
            c_lastDisplayrecord.setTime(sdf.parse(fileName.substring(0, dateFormat.length())));
            c_timestampToLoad.setTimeInMillis(Long.valueOf(timestampToLoad));
        } catch ( Exception e ) {
            Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] " + e.toString());
        }
        String LOG001 = "[" + this.getClass().getSimpleName() + "] c_lastDisplayrecord filename: " + fileName;
        String LOG002 = "[" + this.getClass().getSimpleName() + "] c_lastDisplayrecord: " + c_lastDisplayrecord.getTimeInMillis();
        String LOG003 = "[" + this.getClass().getSimpleName() + "] c_timestampToLoad: " + c_timestampToLoad.getTimeInMillis();

        lastTimeStamp = Math.min(c_lastDisplayrecord.getTimeInMillis(), c_timestampToLoad.getTimeInMillis());

        return lastTimeStamp;
    }

    @Override
    public void onStop() {
        super.onStop();
        this.paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        if(this.paused) {
            if(this.adapter != null) {
                this.startRefresh();
            }
        }
    }

    /**
     * Ends both the refresh header and the load-more footer and turns load-more back on. The load
     * paths call this when they finish, and PullListener.onLoadMore relies on it to allow the next
     * pull.
     */
    private void stopRefreshing() {
        this.listView.stopRefresh();
        this.listView.stopLoadMore();
        this.listView.setPullLoadEnable(true);
    }

    /**
     * Shows the empty-state text and image together, or removes both from the layout (GONE).
     */
    private void setNoAlertVisible(boolean isVisible) {
        int visibility = isVisible ? View.VISIBLE : View.GONE;
        this.noAlertText.setVisibility(visibility);
        this.noAlertImage.setVisibility(visibility);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        String removeFileID;

        if (requestCode == 20 && resultCode == -1) { // PlaybackplayingActivity
            boolean isInternetAvailable = data.getBooleanExtra("isInternetAvailable", true);

            if(isInternetAvailable) {
                removeFileID = data.getStringExtra("removeFileID");
                int removeIndex = -1;
                // The loop does not break, so the last matching index is kept.
                for (FavoriteEntity record : this.alertRecords) {
                    if (record.getFileId().equals(removeFileID)) {
                        removeIndex = this.alertRecords.indexOf(record);
                    }
                }
                if (removeIndex > -1) {
                    this.alertRecords.remove(removeIndex);
                    this.adapter.notifyDataSetChanged();
                    this.writeAlertXml(this.alertXmlFileName, this.alertRecords, this.savedRecords);
                }
            }
            else {
                this.showNightviewFragment();
            }
        }
    }

    /**
     * Builds the fragment with only a section_number argument. getArguments is then non-null and
     * the missing "aws_sharecode" key reads as "", so shareCode is empty.
     */
    public static PlaybackAlertFragment newInstanceBySection(int sectionNumber) {
        PlaybackAlertFragment fragment = new PlaybackAlertFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the fragment for a shared camera. onActivityCreated reads aws_sharecode into
     * shareCode, which enables the share-code path in refreshPlaybacks.
     */
    public static PlaybackAlertFragment newInstanceByShareCode(String aws_shareCode) {
        PlaybackAlertFragment fragment = new PlaybackAlertFragment();
        Bundle args = new Bundle();
        args.putString("aws_sharecode", aws_shareCode);
        fragment.setArguments(args);
        return fragment;
    }
}
