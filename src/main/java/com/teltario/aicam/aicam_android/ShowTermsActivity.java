/*
 * Displays one web page, named by the "urlStr" and "title" intent extras, in a WebView with
 * JavaScript and pinch zoom enabled. The back key and the toolbar arrow step back through the
 * WebView history and close the activity once there is no history left; the close item closes it
 * at once. TermsWebViewClient hides the progress bar and stops the pull-to-refresh spinner when a
 * page finishes. On an SSL error it shows a dialog whose OK button closes the page.
 */
package com.teltario.aicam.aicam_android;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.teltario.aicam.R;

public class ShowTermsActivity extends AppCompatActivity {
    private String pageTitle;

    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private WebView webView;

    private View.OnKeyListener backKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only the first event of a press is handled. A back-key ACTION_DOWN goes back in
            // history or finishes, and is consumed; other keys and the release event are left to
            // the WebView.
            if (event.getRepeatCount() == 0) {
                switch (keyCode) {
                    // Back button
                    case KeyEvent.KEYCODE_BACK:
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            if (webView.canGoBack()) {
                                webView.goBack();
                            }
                            else {
                                finish();
                            }

                            return true;
                        }
                }
            }

            return false;
        }
    };

    private void setupActionBar() {
        // Assumes the theme supplies a support action bar, since a null here would throw;
        // pageTitle must already be set when this runs.
        ActionBar actionBar = getSupportActionBar();

        actionBar.setTitle(pageTitle);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.newaddcamera_wizard_background)));
        actionBar.setElevation(0f);
    }

    @Override
    public void onBackPressed() {
        // Closes directly without consulting the WebView history; stepping back through history is
        // done by backKeyListener and the home item.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_showterms);

        // Retrieve the user passed parameters
        String urlStr = "";
        pageTitle = "";

        Bundle bundle = getIntent().getExtras();

        // A missing extras bundle makes getString throw, leaving both values as empty strings; a
        // missing key yields null instead.
        try {
            urlStr = bundle.getString("urlStr");
            pageTitle = bundle.getString("title");
        }
        catch (Exception e) {
            Log.e("AiCam_Debug", "[" + ShowTermsActivity.class.getSimpleName() + "] " + e.toString());
        }

        // Set up the actionbar
        setupActionBar();

        progressBar = (ProgressBar)findViewById(R.id.progressbar_showterms);
        webView = (WebView)findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);

        // Enable zoom function
        webView.getSettings().setBuiltInZoomControls(true);

        // Hide default zoom buttons
        webView.getSettings().setDisplayZoomControls(false);

        // Set webview settings
        webView.requestFocus();
        // With this client installed, links stay inside the WebView, since both
        // shouldOverrideUrlLoading overrides below return the default false.
        webView.setWebViewClient(new TermsWebViewClient());

        // Load url
        webView.loadUrl(urlStr);
        webView.setOnKeyListener(backKeyListener);

        // Set up pull-down refreshing
        swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_webview);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A reload ends in onPageFinished, which clears the refreshing spinner.
                webView.reload();
            }
        });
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
        com.squareup.leakcanary.RefWatcher refWatcher = MyApplication.componentOf(this);
        if (refWatcher != null) refWatcher.watch(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Go back button
            case android.R.id.home:
                if (webView.canGoBack()) {
                    webView.goBack();
                }
                else {
                    finish();
                }

                return true;

            // Close button
            case R.id.action_close:
                finish();

                return true;

            // Default
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }



    // Private class for handling web contents
    private class TermsWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            // Update loading progressbar status
            if (progressBar.getVisibility() == View.VISIBLE) {
                // Nothing in this class shows the progress bar again, so it is hidden after the
                // first finished page and stays hidden on later loads and refreshes.
                progressBar.setVisibility(View.GONE);
            }

            // Cancel the pull-down refreshing indicator
            swipeRefreshLayout.setRefreshing(false);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error) {
            // The default WebViewClient implementation cancels the load, so the page is not shown;
            // the dialog tells the user, and OK closes the activity.
            super.onReceivedSslError(view, handler, error);

            // Prompt to WebView UI
            AlertDialog alertDialog = new AlertDialog.Builder(ShowTermsActivity.this).create();
            alertDialog.setMessage(getString(R.string.alertdialog_msg_caexception));
            alertDialog.setButton(android.content.DialogInterface.BUTTON_POSITIVE, getString(R.string.alertdialog_btn_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            alertDialog.show();
        }

        /**
         * API 24 and later call the request-based overload and older platforms call the String
         * one; both keep the default result.
         */
        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request) {
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            return super.shouldOverrideUrlLoading(view, url);
        }
    }
}
