/*
 * Shows a two-row help list in which the first row opens a helpdesk page in ShowTermsActivity and
 * the second builds and mails an error report. For the report, the adapter's click handler dumps
 * logcat into a report file on the UI thread. Only if that succeeds does it show progressDialog
 * and post a LogSaveTask to a fresh background thread. That task waits five seconds, dismisses the
 * dialog and calls sendErrorReport, which appends device details, zips the log directory and opens
 * an email chooser. listView is set in onCreateView and used in onActivityCreated, and onDestroy
 * hands the fragment to LeakCanary's RefWatcher when one is available.
 */
package com.teltario.aicam.aicam_android;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.leakcanary.RefWatcher;

import com.teltario.aicam.R;
import com.teltario.aicam.aicam_android.support.LogUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class HelpFragment extends Fragment
{
    /**
     * Row texts in list order; HelpAdapter.onItemClick dispatches on the same index, so position 0
     * is the FAQ row and position 1 the error-report row.
     */
    private List<String> helpItems;
    private ListView listView;
    /**
     * Assigned by the adapter's click handler on the UI thread and dismissed later by LogSaveTask
     * on the logSave thread.
     */
    protected ProgressDialog progressDialog;

    public HelpFragment()
    {
    }

    /**
     * The order of the two adds fixes which action each row triggers; swapping them swaps the
     * behaviour of the rows. getString needs an attached fragment, which holds because the only
     * caller is onActivityCreated.
     */
    private void addHelpItems()
    {
        helpItems = new ArrayList<>();
        helpItems.add(getString(R.string.helppage_txt_faq));
        helpItems.add(getString(R.string.helppage_txt_errorreport));
    }

    /**
     * Runs on the logSave thread, called from LogSaveTask. Any exception from appending, zipping
     * or building the intent is only logged, so the user gets no message in that case; only
     * ActivityNotFoundException from starting the chooser produces a toast.
     */
    private void sendErrorReport()
    {
        try {
            String EMAIL_PHONEMODEL = LogUtil.getDeviceName();
            String EMAIL_SDKVERSION = LogUtil.getSdkVersion();
            String EMAIL_APPVERSION = LogUtil.getAppTag();
            // Appends device fields to the report file that writeErrorReport created in the cache
            // directory's log folder, so this must run after that write.
            LogUtil.appendLogFile("Phone model", EMAIL_PHONEMODEL, AiCamManager.cacheDir.getPath(), "AiCam_app_error_report.txt");
            LogUtil.appendLogFile("SDK version", EMAIL_SDKVERSION, AiCamManager.cacheDir.getPath(), "AiCam_app_error_report.txt");
            LogUtil.appendLogFile("APP version", EMAIL_APPVERSION, AiCamManager.cacheDir.getPath(), "AiCam_app_error_report.txt");

            // The zip holds the log directory, which includes the report text file (LogUtil writes
            // under the given directory's log folder).
            LogUtil.zipDirectory(AiCamManager.logDir.getPath(), AiCamManager.cacheDir.getPath() + File.separator + "AiCam_app_log.zip");
            File file = new File(AiCamManager.cacheDir, "AiCam_app_log.zip");
            // The attachment is referenced by a file-scheme URI built from the zip's path in the
            // cache directory.
            Uri uri = Uri.fromFile(file);

            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setType("text/plain");
            // The mailto data URI limits ACTION_SENDTO to apps that handle that scheme, and the
            // zip goes in as the stream extra.
            intent.setData(Uri.parse("mailto:feedback@vendor.example"));
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.putExtra(Intent.EXTRA_SUBJECT, "Error report");
            try {
                startActivity(Intent.createChooser(intent, "Send Feedback:"));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
            }
        }  catch (Exception e){
            Log.e("AiCam_Debug", "[" + HelpFragment.class.getSimpleName() + "] " + e.toString());
        }
    }

    /**
     * Returns dumpLogcat's result using the filter from the LogUtil singleton. The file name must
     * match the one sendErrorReport appends to. A false return makes the adapter show the failure
     * toast instead of the dialog.
     */
    private boolean writeErrorReport()
    {
        return LogUtil.dumpLogcat(LogUtil.getInstance().getLogFilter(), AiCamManager.cacheDir.getPath(), "AiCam_app_error_report.txt");
    }

    private void startLogSave()
    {
        // A new thread is started for every report request; the task quits its looper when done.
        HandlerThread logHandler = new HandlerThread("logSave");
        logHandler.start();
        // The handler is bound to the new thread's looper, so the task and its five-second wait
        // run off the UI thread.
        Handler handler3 = new Handler(logHandler.getLooper());
        handler3.post(new LogSaveTask(this));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Relies on onCreateView having already set listView; this runs after the view is created.
        addHelpItems();
        HelpAdapter helpAdapter = new HelpAdapter(this, helpItems);
        listView.setAdapter(helpAdapter);
        listView.setOnItemClickListener(helpAdapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // drawerToggle is a static on MainActivity and is touched only when set; enabling the
        // indicator and syncing it shows the drawer icon for this page.
        if (MainActivity.drawerToggle != null) {
            MainActivity.drawerToggle.setDrawerIndicatorEnabled(true);
            MainActivity.drawerToggle.syncState();
        }
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_help, container, false);
        listView = (ListView) view.findViewById(R.id.listview_help);

        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // componentOf may return null, in which case nothing is watched. Otherwise LeakCanary
        // tracks the destroyed fragment and reports it if it stays reachable.
        RefWatcher refWatcher = MyApplication.componentOf(getActivity());
        if(null != refWatcher) {
            refWatcher.watch(this);
        }
    }

    /**
     * Static, so it holds no implicit reference to the fragment; it reaches the fragment only
     * through the weak reference.
     */
    private static class LogSaveTask implements Runnable
    {
        private WeakReference<HelpFragment> activityRef;

        LogSaveTask(HelpFragment activity)
        {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void run()
        {
            // Resolved once, before the wait. If the fragment was already collected this is null,
            // and the failure on the next use is caught and logged below.
            HelpFragment activity = activityRef.get();
            try {
                // Waits five seconds, then closes the progress dialog and sends the report
                synchronized (this) {
                    // The monitor is this task instance, which nothing in this class notifies, so
                    // the call returns when the 5000 ms timeout expires.
                    wait(5000);
                }
                activity.progressDialog.dismiss();
                activity.sendErrorReport();
            } catch (Exception e) {
                Log.e("AiCam_Debug", "[" + LogSaveTask.class.getSimpleName() + "] " + e.toString());
            } finally {
                // run executes on the logSave thread, so myLooper is that thread's looper, and
                // quitting it ends the thread after this single task.
                Looper looper = Looper.myLooper();
                if (looper != null) {
                    looper.quit();
                }
            }
        }
    }

    /**
     * Inner class, so it calls the enclosing fragment's getActivity, startActivity,
     * writeErrorReport and startLogSave directly, besides holding a weak reference for the failure
     * toast.
     */
    public class HelpAdapter extends BaseAdapter implements ListView.OnItemClickListener
    {
        private WeakReference<HelpFragment> activityRef;
        private LayoutInflater inflater = null;
        private List<String> items;

        private HelpAdapter(HelpFragment helpFragment, List<String> helpItems)
        {
            activityRef = new WeakReference<>(helpFragment);
            // The fragment must already be attached here, or getActivity() has no context to inflate from.
            inflater = LayoutInflater.from(activityRef.get().getActivity());
            // Stores the fragment's list reference; getCount and getView read it directly.
            items = helpItems;
        }

        @Override
        public boolean areAllItemsEnabled()
        {
            return true;
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int position)
        {
            return items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A new row is inflated on every call and convertView is not reused.
            convertView = inflater.inflate(R.layout.fragment_help_listitem, parent, false);
            TextView textView = (TextView) convertView.findViewById(R.id.txt_title);
            textView.setText(items.get(position));

            return convertView;
        }

        @Override
        public boolean isEnabled(int position)
        {
            return true;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position is the index into helpItems. 0 opens the helpdesk page, 1 starts the error
            // report, and any other position does nothing.
            switch (position) {
                case 0:
                    Bundle bundleEula = new Bundle();
                    // Passes the helpdesk URL and the clicked row's text as extras under the keys
                    // urlStr and title.
                    bundleEula.putString("urlStr", "https://www.vendor.example/camera/helpdesk/");
                    bundleEula.putString("title", items.get(position));
                    Intent intentEula = new Intent();
                    intentEula.setClass(getActivity(), ShowTermsActivity.class);
                    intentEula.putExtras(bundleEula);
                    startActivity(intentEula);
                    break;
                case 1:
                    // The logcat dump runs synchronously here. On success the dialog appears and
                    // startLogSave schedules sending about five seconds later; on failure only a
                    // toast is shown.
                    if (writeErrorReport()) {
                        progressDialog = ProgressDialog.show(getActivity(),
                                HelpFragment.this.getString(R.string.progressdialog_title_gatheringdata),
                                HelpFragment.this.getString(R.string.progressdialog_loading));
                        startLogSave();
                    } else {
                        Toast.makeText(activityRef.get().getActivity(),
                                activityRef.get().getString(R.string.helppage_txt_errorreport_fail), Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
