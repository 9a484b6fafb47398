/*
 * Login screen that checks the typed account and password, copies them into the shared
 * AiCamManager settings and its two config objects, shows a progress dialog and starts a
 * ProfileLoader that is given the activity's handler. LoginHandler receives messages on that
 * handler and switches on what, then on arg1. Each case either shows a failure dialog or, for a
 * device-list result, stores the devices, picks the current camera and moves to MainActivity. On
 * creation the screen instead hands off to WelcomeActivity when no account is stored, or shows a
 * legal-acceptance dialog when the terms are not yet accepted.
 */
package com.teltario.aicam.aicam_android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.aicam.R;
import com.teltario.aicam.aicam_android.task.ProfileLoader;

import app.api.Constants;
import app.util2.Md5;
import app.cloud.sdk.api.ApiConstants;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class LoginActivity extends AppCompatActivity {

    /**
     * Static nested class that holds the activity only through a WeakReference, so messages still
     * queued after the activity is gone do not keep it reachable.
     */
    private static class LoginHandler extends Handler {

        private WeakReference<Context> activityRef;

        public LoginHandler(Context context) {
            activityRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            // The cast assumes the Context given to the constructor is a LoginActivity, as
            // onCreate passes this.
            LoginActivity activity = ((LoginActivity)(activityRef.get()));
            // Messages that arrive after the activity is collected or finishing are dropped, so
            // the handle methods below may assume a live activity.
            if((activity == null) || activity.isFinishing())
                return;

            // Any what value not listed, and later any arg1 value a handle method does not test,
            // is ignored without closing the progress dialog.
            switch (msg.what) {
                case 1004: this.handleDeviceListResult(msg); return;
                case 1003: this.handleLoginFailure(msg); return;
                case 1005: this.handleAuthOrConnectionFailure(msg); return;
                case 1002: this.handleCaError(msg); return;
                default: return;

            }
        }

        private void handleCaError(Message msg) {
            LoginActivity act = (LoginActivity)(activityRef.get());
            // Only arg1 100213 produces a dialog; that case falls through to default, which only
            // returns.
            switch(msg.arg1) {
                case 100213: {
                    // progressDialog is null until loginFunction first shows it, hence the check;
                    // alertDialog needs no check because onCreate assigns it before the handler
                    // exists.
                    if(act.progressDialog != null)
                         act.progressDialog.dismiss();
                    if(act.alertDialog.isShowing())
                        act.alertDialog.dismiss();

                    // A new dialog replaces the old one rather than reusing it, so a title,
                    // message or button from an earlier failure cannot carry over; -1 is
                    // DialogInterface.BUTTON_POSITIVE.
                    act.alertDialog = (new AlertDialog.Builder(act)).create();
                    act.alertDialog.setTitle(act.getString(R.string.alertdialog_title_loginfail));
                    act.alertDialog.setMessage(act.getString(R.string.alertdialog_msg_caexception));
                    act.alertDialog.setButton(-1, act.getString(R.string.alertdialog_btn_ok), act.cancelListener);
                    act.alertDialog.show();
                }
                default: return;
            }
        }

        private void handleLoginFailure(Message msg) {
            LoginActivity act = (LoginActivity)(activityRef.get());
            // Three arg1 values are handled, each with its own message: 100337 in the final else,
            // then 100336 and 100335; any other arg1 does nothing.
            if(msg.arg1 != 100337) {
                if(msg.arg1 != 100336) {
                    // Only this case has two buttons: the positive one opens a web page through an
                    // ACTION_VIEW intent, and -2, BUTTON_NEGATIVE, uses cancelListener.
                    if(msg.arg1 == 100335) {
                        if(act.progressDialog != null)
                            act.progressDialog.dismiss();

                        if(act.alertDialog.isShowing())
                            act.alertDialog.dismiss();

                        act.alertDialog = (new AlertDialog.Builder(act)).create();
                        act.alertDialog.setTitle(act.getString(R.string.alertdialog_title_loginfail));
                        act.alertDialog.setMessage(act.getString(R.string.login_error_msg_accountintegration));
                        act.alertDialog.setButton(-1, act.getString(R.string.alertdialog_btn_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface param1, int param2) {
                                Intent myIntent = new Intent("android.intent.action.VIEW", Uri.parse("https://account.vendor.example/account_integrate.aspx"));
                                act.startActivity(myIntent);
                            }
                        });

                        act.alertDialog.setButton(-2, act.getString(R.string.alertdialog_btn_cancel), act.cancelListener);
                        act.alertDialog.show();
                        return;
                    }
                } else {
                    if(act.progressDialog != null)
                        act.progressDialog.dismiss();
                    if(act.alertDialog.isShowing())
                        act.alertDialog.dismiss();

                    act.alertDialog = (new AlertDialog.Builder(act)).create();
                    act.alertDialog.setTitle(act.getString(R.string.alertdialog_title_loginfail));
                    act.alertDialog.setMessage(act.getString(R.string.login_error_msg_accountunsyncable));
                    act.alertDialog.setButton(-1, act.getString(R.string.alertdialog_btn_ok), act.cancelListener);
                    act.alertDialog.show();
                }
            } else {
                    if(act.progressDialog != null)
                        act.progressDialog.dismiss();
                    if(act.alertDialog.isShowing())
                        act.alertDialog.dismiss();

                // Builds into a local and then stores it in the field, which ends in the same
                // state as the branches that assign the field directly.
                AlertDialog alertDialog = (new AlertDialog.Builder(act)).create();
                act.alertDialog = alertDialog;
                alertDialog.setTitle(act.getString(R.string.alertdialog_title_loginfail));
                act.alertDialog.setMessage(act.getString(R.string.login_error_msg_accountnotexist));
                act.alertDialog.setButton(-1, act.getString(R.string.alertdialog_btn_ok), act.cancelListener);
                act.alertDialog.show();
            }
        }

        private void handleDeviceListResult(Message msg) {
            LoginActivity act = (LoginActivity)(activityRef.get());
            // arg1 10049 is the only path that leaves the login screen; 100410 shows a dialog with
            // a literal message string; other values do nothing.
            if(msg.arg1 != 10049) {
                if(msg.arg1 == 100410) {
                    // The progress dialog is closed in this branch, as in every other failure
                    // path.
                    if(act.progressDialog != null)
                        act.progressDialog.dismiss();
                    if(act.alertDialog.isShowing())
                        act.alertDialog.dismiss();

                    AlertDialog alertDialog = (new AlertDialog.Builder(act)).create();
                    act.alertDialog = alertDialog;
                    alertDialog.setTitle(act.getString(R.string.alertdialog_title_loginfail));
                    act.alertDialog.setMessage("Service error, please try again");
                    act.alertDialog.setButton(-1, act.getString(R.string.alertdialog_btn_ok), act.cancelListener);
                    act.alertDialog.show();
                }
            } else {
                // On success only the progress dialog is closed, and the activity then finishes.
                if(act.progressDialog != null)
                    act.progressDialog.dismiss();
                // Called before the loop, which reads deviceInfoMap.
                act.userSettings.updateDeviceList(msg.getData());
                // select the previously used camera, otherwise the last one in the list
                for (String key : new ArrayList<>(act.userSettings.deviceInfoMap.keySet())) {
                    // The key set is copied into a list and walked in its iteration order; each
                    // pass overwrites currentDeviceKey, lastDeviceName (from getCover) and
                    // lastDeviceId (from getIcon).
                    act.userSettings.currentDeviceKey = key;
                    act.userSettings.lastDeviceName = act.userSettings.deviceInfoMap.get(key).getCover();
                    act.userSettings.lastDeviceId = act.userSettings.deviceInfoMap.get(key).getIcon();
                    // Example: for keys A, B, C where only B's getIcon equals preCamDeviceId, the
                    // loop stops at B; with no match, all three are written and C's values remain.
                    // If the map is empty, the three fields keep their earlier values and
                    // MainActivity still starts.
                    if (act.userSettings.lastDeviceId.equals(act.userSettings.preCamDeviceId)) {
                        break;
                    }
                }

                // Finishing right after starting MainActivity means Back from there does not
                // return to this screen.
                Intent intent = new Intent();
                intent.setClass(act, MainActivity.class);
                act.startActivity(intent);
                act.finish();
            }
        }

        private void handleAuthOrConnectionFailure(Message msg) {
            LoginActivity act = (LoginActivity)(activityRef.get());
            // 10054 and 10055 each close both dialogs and show their own message; 10055 falls
            // through to default, which only returns, and other codes do nothing.
            switch(msg.arg1) {
                case 10054:
                    if (act.progressDialog != null)
                        act.progressDialog.dismiss();

                    if (act.alertDialog.isShowing())
                        act.alertDialog.dismiss();

                    act.alertDialog = (new AlertDialog.Builder(act)).create();
                    act.alertDialog.setTitle(act.getString(R.string.alertdialog_title_loginfail));                    act.alertDialog.setMessage(act.getString(R.string.login_error_msg_authenticationfail));
                    act.alertDialog.setButton(-1, act.getString(R.string.alertdialog_btn_ok), act.cancelListener);
                    act.alertDialog.show();
                    return;

                case 10055:
                    if (act.progressDialog != null)
                        act.progressDialog.dismiss();

                    if (act.alertDialog.isShowing())
                        act.alertDialog.dismiss();

                    AlertDialog alertDialog = (new AlertDialog.Builder(act)).create();
                    act.alertDialog = alertDialog;
                    alertDialog.setTitle(act.getString(R.string.alertdialog_title_loginfail));
                    act.alertDialog.setMessage(act.getString(R.string.login_error_msg_nointernet));
                    act.alertDialog.setButton(-1, act.getString(R.string.alertdialog_btn_ok), act.cancelListener);
                    act.alertDialog.show();
                default: return;

            }
        }
    }

    /**
     * Shared settings singleton: read in onCreate to prefill the form, written by loginFunction,
     * the legal dialog and the handler.
     */
    private AiCamManager userSettings;
    private EditText uidInput;
    private EditText pwdInput;
    /**
     * The field initializer runs during construction, so context is the activity itself; it is
     * passed where toasts, dialogs and intents need a Context.
     */
    private final Context context = this;
    /**
     * Null until loginFunction first shows it; every handler branch checks for null before
     * dismissing it.
     */
    protected ProgressDialog progressDialog;
    /**
     * Assigned in onCreate and afterwards only replaced by new dialogs, never set to null, so
     * isShowing can be called on it directly.
     */
    protected AlertDialog alertDialog;

    /**
     * Opens a web page through an ACTION_VIEW intent; the login screen stays open underneath.
     */
    public void forgetPwdFunction(View view) {
        Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse("https://account.vendor.example/forgot.aspx"));
        this.startActivity(browserIntent);
    }

    /**
     * onCreate points these at userSettings.engineConfig and userSettings.dmConfig, so
     * loginFunction's writes through them change those shared objects.
     */
    public ApiConstants session;
    public Constants account;

    /**
     * Returns right after starting the loader; no login result comes back through this method.
     */
    public void loginFunction(View view) {
        StringBuilder errorMsg = new StringBuilder();
        String uidStr = this.uidInput.getText().toString();
        String pwdStr = this.pwdInput.getText().toString();
        // 1 only when both fields still contain text after trimming; for example a user id of
        // three spaces gives 0 and takes the toast path.
        int successCode = uidStr.trim().length() > 0 && pwdStr.trim().length() > 0 ? 1 : 0;
        if(successCode == 0) {
            // Clears the builder, which is empty at this point, before the prompt text is
            // appended.
            errorMsg.delete(0, errorMsg.length());
            Toast.makeText(this.context, errorMsg.append(this.getString(R.string.toast_msg_logininfo)).toString(), Toast.LENGTH_LONG).show();
        } else {

            // The loader gets this activity's handler, whose LoginHandler acts on what codes 1002
            // to 1005; logout runs before the new credentials are written and before
            // startAutoLogin.
            ProfileLoader profileLoader = new ProfileLoader(this.handler, false);
            profileLoader.logout();
            // The user id is trimmed and lower-cased in every copy, so " Bob " becomes "bob"; the
            // password is only trimmed in the first two copies.
            this.userSettings.account = uidStr.trim().toLowerCase();
            this.userSettings.password = pwdStr.trim();

            account.account = uidStr.trim().toLowerCase();
            account.password = pwdStr.trim();

            session.account = uidStr.trim().toLowerCase();
            // Unlike the other copies, this password is lower-cased before being passed to
            // Md5.md5Hex.
            session.passwordHash = Md5.md5Hex(pwdStr.trim().toLowerCase());

            // Shown before startAutoLogin so that it exists for the handler branches that dismiss
            // it.
            this.progressDialog = ProgressDialog.show(this.context, this.getString(R.string.progressdialog_title_login), this.getString(R.string.progressdialog_connecting));
            profileLoader.startAutoLogin();
        }
    }

    /**
     * Created in onCreate before either branch, so a later loginFunction call has a handler to
     * pass to ProfileLoader.
     */
    private Handler handler;
    private DialogInterface.OnClickListener cancelListener;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_login);
        this.userSettings = AiCamManager.getInstance();
        // An empty placeholder so alertDialog is never null; the handler and the legal prompt call
        // isShowing on it without a check.
        this.alertDialog = (new AlertDialog.Builder(this)).create();
        this.session = this.userSettings.engineConfig;
        this.account = this.userSettings.dmConfig;
        this.uidInput = (EditText)this.findViewById(R.id.edt_Uid);
        // Prefills both fields from the stored credentials.
        this.uidInput.setText(this.userSettings.account);
        this.pwdInput = (EditText)this.findViewById(R.id.edt_Pwd);
        this.pwdInput.setText(this.userSettings.password);

        this.handler = new LoginHandler(this);
        // With no stored account, control passes to WelcomeActivity and this screen closes with a
        // fade; the legal dialog is not shown in that case.
        if(this.userSettings.account == null) {
            intent = new Intent();
            intent.setClass(this.context, WelcomeActivity.class);
            this.startActivity(intent);
            this.finish();
            this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } else if(!this.userSettings.isLegalAccepted){
            ViewGroup inflateDialogView = (ViewGroup)(this.findViewById(R.id.container));
            // Inflated against the container for its layout parameters but not attached
            // (attachToRoot false); the dialog shows it through setView.
            View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_acceptlegal, inflateDialogView, false);

            // Declared final so the anonymous listener can read its text, which is sent as the
            // title extra to ShowTermsActivity along with urlStr.
            final TextView termsLink = (TextView) dialogView.findViewById(R.id.txt_acceptlegal_term);
            termsLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String urlStr = "https://www.vendor.example/Terms_of_Use_Notice_Privacy_Policy/Official-Site";
                    Bundle bundle = new Bundle();
                    bundle.putString("urlStr", urlStr);
                    Intent termsIntent = new Intent();
                    termsIntent.setClass(LoginActivity.this, ShowTermsActivity.class);
                    bundle.putString("title", termsLink.getText().toString());
                    termsIntent.putExtras(bundle);
                    startActivity(termsIntent);

                }
            });

            // Same pattern as the terms link, with a different page URL and this link's text as
            // the title.
            final TextView privacyLink = (TextView) dialogView.findViewById(R.id.txt_acceptlegal_privacy);
            privacyLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String urlStr = "https://www.vendor.example/Terms_of_Use_Notice_Privacy_Policy/Privacy_Policy/";
                    Bundle bundle = new Bundle();
                    bundle.putString("urlStr", urlStr);
                    Intent termsIntent = new Intent();
                    termsIntent.setClass(LoginActivity.this, ShowTermsActivity.class);
                    bundle.putString("title",privacyLink.getText().toString());
                    termsIntent.putExtras(bundle);
                    startActivity(termsIntent);
                }
            });

            // Unlike the other two links, this opens eulaActivity with no extras.
            TextView eulaLink = (TextView) dialogView.findViewById(R.id.txt_acceptlegal_eula);
            eulaLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setClass(LoginActivity.this, eulaActivity.class);
                    startActivity(intent);
                }
            });

            if(this.alertDialog.isShowing())
                this.alertDialog.dismiss();

            this.alertDialog = (new AlertDialog.Builder(this)).create();
            this.alertDialog.setView(dialogView);
            // Accept sets the in-memory flag and persists acceptLegal=accept with apply, which
            // writes asynchronously; the dialog closes and the login form stays.
            this.alertDialog.setButton(-1, this.getString(R.string.alertdialog_btn_accept), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface param1, int param2) {
                    LoginActivity.this.userSettings.isLegalAccepted = true;
                    SharedPreferences.Editor editor = LoginActivity.this.userSettings.prefs.edit();
                    editor.putString("acceptLegal", "accept");
                    editor.apply();
                }
            });
            // Decline finishes the whole activity, not just the dialog.
            this.alertDialog.setButton(-2, this.getString(R.string.alertdialog_btn_decline), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface param1, int param2) {
                    LoginActivity.this.finish();
                }
            });
            // Back and outside touches do not close it, so one of the two buttons has to be
            // chosen.
            this.alertDialog.setCancelable(false);
            this.alertDialog.show();
        }
    }

    /**
     * Opens RegistrationActivity and finishes this screen, so Back from registration does not
     * return here.
     */
    public void registrationFunction(View view) {
        Intent intent2 = new Intent();
        intent2.setClass(this.context, RegistrationActivity.class);
        this.startActivity(intent2);
        this.finish();
    }
}
