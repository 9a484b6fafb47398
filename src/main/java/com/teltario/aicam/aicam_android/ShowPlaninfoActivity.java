/*
 * Shows an account or plan page in a WebView whose address depends on an exchange value fetched in
 * the background. onCreate configures the WebView and starts ZeneyesExchangeTask. The task's
 * result reaches ResultHandler, which on success builds the page address from the "exchange" value
 * and loads it. The back key and the home arrow step back through the WebView's history before
 * closing the activity, and pull-to-refresh reloads the page. PlanWebViewClient clears the loading
 * indicators when a page finishes and closes the activity through a dialog on certificate errors.
 */
package com.teltario.aicam.aicam_android;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.teltario.aicam.R;
import com.teltario.aicam.aicam_android.task.ZeneyesExchangeTask;
import com.squareup.leakcanary.RefWatcher;

import java.lang.ref.WeakReference;

public class ShowPlaninfoActivity extends AppCompatActivity {

    private WebView webView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Set by ResultHandler to the address built from the exchange value.
     */
    private String url;

    private void setupToolbar() {
        getSupportActionBar().setTitle(getString(R.string.drawer_group_planinfo));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.newaddcamera_wizard_background)));
        getSupportActionBar().setElevation(0.0F);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupToolbar();

        // Reuses the terms layout, which supplies the progress bar, WebView and swipe container
        // looked up below.
        setContentView(R.layout.activity_showterms);

        // Created on the main thread and handed to the task, so its results are handled on the UI
        // thread.
        ResultHandler handler = new ResultHandler(ShowPlaninfoActivity.this);
        progressBar = (ProgressBar) findViewById(R.id.progressbar_showterms);
        webView = (WebView) findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        webView.requestFocus();
        webView.setWebViewClient(new PlanWebViewClient());
        webView.setOnKeyListener(backKeyListener);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_webview);
        // Reloads the current page. The spinner is stopped in onPageFinished.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.i("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] " + webView.getUrl());
                webView.reload();
            }
        });

        // Nothing loads until the task reports success. Until then the WebView stays empty and the
        // progress bar stays visible.
        ZeneyesExchangeTask exchangeTask = new ZeneyesExchangeTask(handler);
        exchangeTask.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.close_new, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Registers the destroyed activity with the RefWatcher when one is available; a null
        // result skips this.
        RefWatcher refWatcher = MyApplication.componentOf(this);
        if (refWatcher != null) {
            refWatcher.watch(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_close:
                finish();
                return true;
            // The toolbar arrow behaves like the back key: it goes back in web history first, and
            // finishes only when there is no history.
            case android.R.id.home:
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private View.OnKeyListener backKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only the first back-key press (repeat count 0, ACTION_DOWN) is consumed. The
            // matching key-up and other keys pass through.
            if ((event.getRepeatCount() == 0) &&
                    (keyCode == KeyEvent.KEYCODE_BACK)) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        finish();
                    }
                    return true;
                }
            }
            return false;
        }
    };

    private class PlanWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            // Hidden once the first page finishes and left hidden for later loads.
            if (progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
            refreshLayout.setRefreshing(false);
        }

        @Override
        public void onReceivedSslError(WebView view,
                                       SslErrorHandler handler, SslError e) {
            // The default WebViewClient handling cancels the load, so the page is not shown. The
            // dialog then closes the activity when OK is tapped.
            super.onReceivedSslError(view, handler, e);
            AlertDialog alertDialog = new AlertDialog.Builder(ShowPlaninfoActivity.this).create();
            alertDialog.setMessage(getString(R.string.alertdialog_msg_caexception));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                    getString(R.string.alertdialog_btn_ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            finish();
                        }
                    });
            alertDialog.show();
        }

        /**
         * Both overloads defer to the default, which lets links load inside this WebView instead
         * of another app.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    /**
     * Weakly holds the activity and ignores results that arrive after it is gone or finishing.
     */
    private static class ResultHandler extends Handler {

        private WeakReference<Context> activityRef;

        public ResultHandler(Context context) {
            this.activityRef = new WeakReference<Context>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            final ShowPlaninfoActivity activity = (ShowPlaninfoActivity) activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            switch (msg.arg1) {
                case 100331: {
                    Log.i("AiCam_Debug", "[" + activity.getClass().getSimpleName() + "] SUCC_GetZeneyesExchange");
                    Bundle bundle = msg.getData();
                    // An empty default gives an address ending in "v=" when the task supplies no
                    // value.
                    String eString = bundle.getString("exchange", "");

                    activity.url = "https://portal.camcloud.example/account?v=" + eString;
                    activity.webView.loadUrl(activity.url);
                    break;
                }
                // Shows the caexception string and finishes the activity when OK is tapped.
                case 100213: {
                    AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                    alertDialog.setMessage(activity.getString(R.string.alertdialog_msg_caexception));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                            activity.getString(R.string.alertdialog_btn_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog,
                                        int whichButton) {
                                    activity.finish();
                                }
                            });
                    alertDialog.show();
                    break;
                }
                // Only logs the failure; the WebView stays blank and the progress bar keeps
                // showing.
                case 100332: {
                    Log.i("AiCam_Debug", "[" + activity.getClass().getSimpleName() + "] FAIL_GetZeneyesExchange");
                    break;
                }
            }
        }
    }
}
