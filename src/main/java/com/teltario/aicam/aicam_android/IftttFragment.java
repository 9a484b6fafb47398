/*
 * Lets the user open one of four IFTTT applet pages in an embedded WebView by tapping a text
 * entry; the WebView is shown over the screen with a spinner. The WebViewClient steers navigation
 * as pages load. It sends the user to the login page when a marked resource appears, replaces the
 * discover page with a fixed page, and posts the stored account credentials once to the OAuth
 * authorize page. It also clears history once an applet page finishes. Back presses step through
 * WebView history and, when none is left, hide the WebView. Views are looked up in onCreateView
 * and wired in onActivityCreated, and loginState is shared across the client callbacks.
 */
package com.teltario.aicam.aicam_android;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltario.aicam.R;

import java.net.URLEncoder;

public class IftttFragment extends Fragment
{
    private TextView areaCamOffText;
    private TextView areaCamOnText;
    private TextView audioMailText;
    private TextView motionMailText;
    private ProgressBar progressBar;
    private WebView webView;
    /**
     * Assigned in onActivityCreated; onPageStarted reads its account and password when the
     * authorize page starts.
     */
    private AiCamManager accountConfig = null;

    /**
     * Set to "statusPost" once credentials have been posted and reset to "" when an applet or
     * discover page starts, so a later visit to the authorize page posts again.
     */
    String loginState = "";
    /**
     * Attached to the fragment's root view. It acts only on the first ACTION_DOWN of a back press,
     * ignoring key repeats. The event is consumed in both branches, so the activity does not
     * receive this back press.
     */
    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            if (event.getRepeatCount() == 0 && keyCode == KeyEvent.KEYCODE_BACK
                    && event.getAction() == KeyEvent.ACTION_DOWN) {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    webView.setVisibility(View.GONE);
                }
                return true;
            }
            return false;
        }
    };

    private void setupWebView()
    {
        webView.setWebViewClient(webViewClient);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setAppCacheEnabled(true);
        // The app cache directory is the shared cache directory, while LOAD_NO_CACHE makes page
        // loads skip the HTTP cache.
        webView.getSettings().setAppCachePath(AiCamManager.cacheDir.getPath());
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setDomStorageEnabled(true);

        // Sends a desktop Chrome user agent in place of the WebView default, so the server answers
        // as it would to that desktop browser.
        webView.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 10.0; WOW64) " +
                                                 "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/50.0.2661.102 Safari/537.36");

        // Same back handling as keyListener, attached to the WebView so it applies while the
        // WebView itself has focus.
        webView.setOnKeyListener(new View.OnKeyListener()
        {

            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if (event.getRepeatCount() == 0 && keyCode == KeyEvent.KEYCODE_BACK
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        webView.setVisibility(View.GONE);
                    }
                    return true;
                }
                return false;
            }
        });
    }

    WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);

            // Any loaded resource whose URL contains that marker text makes the WebView navigate
            // to the IFTTT login page.
            if (url.contains("grizzly-404_unicorn")) {
                view.loadUrl("https://ifttt.com/login");
            }
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Once a page other than the blank placeholder has finished loading, the spinner is
            // hidden.
            if (!url.equals("about:blank") && progressBar.getVisibility() == View.VISIBLE)
                progressBar.setVisibility(View.GONE);
            // Once an applet page has finished loading, history is cleared, so back navigation
            // does not return to the pages that came before the applet.
            if (url.contains("https://ifttt.com/applets/XnCZaQke") ||
                    url.contains("https://ifttt.com/applets/gFHgXaRk") ||
                    url.contains("https://ifttt.com/applets/ekvHPgyZ") ||
                    url.contains("https://ifttt.com/applets/bhK8YEaf")) {
                webView.clearHistory();
            }
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // Exact string matches map to codes: 0 for the discover page, 1 to 4 for the four
            // applet pages, and -1 for anything else. The String switch uses equals, so the same
            // applet URL with a query string or a trailing slash stays -1 and leaves loginState
            // unchanged.
            int urlint = -1;

            switch (url) {
                case "https://ifttt.com/applets/gFHgXaRk":
                    urlint = 2;
                    break;
                case "https://ifttt.com/applets/ekvHPgyZ":
                    urlint = 3;
                    break;
                case "https://ifttt.com/discover":
                    urlint = 0;
                    break;
                case "https://ifttt.com/applets/XnCZaQke":
                    urlint = 1;
                    break;
                case "https://ifttt.com/applets/bhK8YEaf":
                    urlint = 4;
                    break;
            }
            switch (urlint) {
                case 1:
                case 2:
                case 3:
                case 4:
                    loginState = "";
                    break;
                case 0:
                    loginState = "";
                    // The discover page is replaced by a fixed IFTTT page as soon as it starts
                    // loading.
                    view.loadUrl("https://ifttt.com/aicam");
                    break;
            }

            // Logs in to the authorization page once with the stored account
            if (url.startsWith("https://auth.vendor.example/camera/ifttt/v1/oauth2/authorize?")) {
                // The guard stops a repeat post. The POST itself loads the same authorize URL and
                // fires onPageStarted again, and by then loginState is already "statusPost".
                if(!loginState.equals("statusPost")) {
                    String username = accountConfig.account;
                    String password = accountConfig.password;
                    try {
                        // Values are URL-encoded as UTF-8 form fields; for example "a b" becomes
                        // "a+b". String.valueOf turns a null account or password into the text
                        // "null".
                        String post = "loginFromApp=Yes&username=" + URLEncoder.encode(String.valueOf(username), "UTF-8")
                                + "&password=" + URLEncoder.encode(String.valueOf(password), "UTF-8");
                        loginState = "statusPost";
                        // postUrl loads the authorize URL with this form body; after encoding the
                        // body is plain ASCII, so getBytes with the default charset keeps it
                        // unchanged.
                        webView.postUrl(url, post.getBytes());

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Returning false keeps every navigation inside this WebView rather than handing it to
        // another app.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Android N or above
            return false;
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // getView() is the fragment's root view; it must be focusable to receive the back key listener.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(keyListener);
        }
        // Fetched before the click listeners are set, so it is in place before any applet page can
        // lead to the authorize page.
        accountConfig = AiCamManager.getInstance();

        setupWebView();

        motionMailText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Loading the blank page first clears the previous content. onPageFinished ignores
                // about:blank, so the spinner stays up until the applet page finishes.
                webView.loadUrl("about:blank");
                webView.loadUrl("https://ifttt.com/applets/XnCZaQke");
                webView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
            }
        });

        audioMailText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                webView.loadUrl("about:blank");
                webView.loadUrl("https://ifttt.com/applets/gFHgXaRk");
                webView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
            }
        });

        areaCamOffText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                webView.loadUrl("about:blank");
                webView.loadUrl("https://ifttt.com/applets/ekvHPgyZ");
                webView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
            }
        });

        areaCamOnText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                webView.loadUrl("about:blank");
                webView.loadUrl("https://ifttt.com/applets/bhK8YEaf");
                webView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Same drawer handling as on the other pages: the indicator is enabled and synced only
        // when MainActivity has set drawerToggle.
        if (MainActivity.drawerToggle != null) {
            MainActivity.drawerToggle.setDrawerIndicatorEnabled(true);
            MainActivity.drawerToggle.syncState();
        }
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Fields are assigned here and used in onActivityCreated, which depends on this running first.
        View view = inflater.inflate(R.layout.fragment_iotsetting, container, false);
        motionMailText = (TextView) view.findViewById(R.id.txt_applet_motionmail);
        audioMailText = (TextView) view.findViewById(R.id.txt_applet_audiomail);
        areaCamOffText = (TextView) view.findViewById(R.id.txt_applet_areacamoff);
        areaCamOnText = (TextView) view.findViewById(R.id.txt_applet_areacamon);
        webView = (WebView) view.findViewById(R.id.webview_ifttt);
        progressBar = (ProgressBar) view.findViewById(R.id.progressbar_iot);

        return view;
    }
}
