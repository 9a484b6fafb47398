/*
 * Collects an email account and a password typed twice, checks them locally, and sends a
 * registration request on a background thread when they pass. registerFunction shows a progress
 * dialog and calls validateInput. The numeric code it returns (0 to 6) either starts the network
 * path or shows an inline field error or a dialog. The worker thread wraps its outcome in a
 * Message with what 1004 and arg1 100412 (success) or 100413 (failure). MessageHandler turns that
 * into a dialog on the main thread; confirming success stores the credentials and opens
 * WelcomeActivity. setupTermsText builds the clickable legal-document sentence beside the
 * checkbox, and Cancel and Back both return to LoginActivity.
 */
package com.teltario.aicam.aicam_android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.aicam.R;

import app.api.Constants;
import app.api.model.StatusResponse;
import app.api.model.XmlMessage;
import app.request.PollingExecutor;

import java.lang.ref.WeakReference;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

public class RegistrationActivity extends AppCompatActivity {

    /**
     * Holds this activity so inner code can use it as a Context, as the progress dialog does.
     */
    private final Context context = this;
    /**
     * Replaced with a new dialog on every message rather than reused. Any showing instance is
     * dismissed first, so at most one of these dialogs is visible.
     */
    protected AlertDialog alertDialog;

    private EditText accountEdit;
    private EditText passwordEdit;
    private EditText passwordAgainEdit;
    private TextInputLayout accountLayout;
    private TextInputLayout passwordLayout;
    private TextInputLayout passwordAgainLayout;

    private CheckBox agreeCheckBox;
    private DialogInterface.OnClickListener okListener;
    /**
     * Shown at the start of every registerFunction call and dismissed by whichever branch ends
     * that attempt: a validation case there, or MessageHandler once the worker reports back.
     */
    protected ProgressDialog progressDialog;
    private TextView termsDescription;

    /**
     * Shared request object taken from AiCamManager. registerFunction writes the account and
     * password into it, and the worker thread passes the same object to PollingExecutor.
     */
    public Constants request;
    private AiCamManager config;

    /**
     * Created in onCreate on the main thread, so messages posted by the worker thread are handled
     * on the UI thread.
     */
    private Handler handler;

    /**
     * Returns true only when InternetAddress both parses the string and accepts it in validate().
     * An AddressException from either step resets the flag to false.
     */
    public static boolean isValidEmail(String email) {
        boolean isValid = false;
        try {
            InternetAddress emailAddr = new InternetAddress(email);
            isValid = true;
            emailAddr.validate();
        } catch (AddressException ex) {
            isValid = false;
        }
        return isValid;
    }

    /**
     * Adapts a plain View.OnClickListener to a ClickableSpan, so any listener can be attached to a
     * range of the terms text.
     */
    private static class LinkSpan extends ClickableSpan {

        private View.OnClickListener listener;

        LinkSpan(View.OnClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View widget) {
            listener.onClick(widget);
        }
    }

    private int validateInput(String accountStr, String newpassword,
                              String rePassword) {
        int byteAccount;
        int bytePassword;
        int byteRePassword;
        int statusCode = 0;

        byteAccount = accountStr.length();
        bytePassword = newpassword.length();
        byteRePassword = rePassword.length();

        // The product is zero when any one of the three lengths is zero, so one test covers all
        // three empty-field cases.
        if ((byteAccount * bytePassword * byteRePassword) == 0) {
            statusCode = 1;
            return statusCode;
        }

        if (!isValidEmail(accountStr)) {
            statusCode = 2;
            return statusCode;
        }

        // Both bounds are inclusive: 8 and 25 characters pass, 7 and 26 fail. Callers trim the
        // input first, so leading and trailing spaces are not counted.
        if (newpassword.length() < 8 || newpassword.length() > 25) {
            statusCode = 3;
            return statusCode;
        }

        // Checks the full-width (ideographic) space as well as the ASCII space. After trimming,
        // only inner spaces can remain.
        if (newpassword.contains(" ") || newpassword.contains("　")) {
            statusCode = 4;
            return statusCode;
        }

        // Compared only after the length and space checks, so a bad password is reported on the
        // password field before any mismatch.
        if (!newpassword.equals(rePassword)) {
            statusCode = 5;
            return statusCode;
        }

        // Checked last, so the agree-terms dialog appears only once every text field is valid.
        if (!agreeCheckBox.isChecked()) {
            statusCode = 6;
            return statusCode;
        }
        return statusCode;
    }

    /**
     * Starts LoginActivity and finishes this activity, so registration is not left on the back
     * stack.
     */
    public void CancelFunction(View v) {

        Intent intent = new Intent();
        intent.setClass(RegistrationActivity.this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Replaces the default back behaviour so the user always lands on LoginActivity, whatever
     * activity lies below this one.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.setClass(RegistrationActivity.this, LoginActivity.class);
        startActivity(intent);
        finish();
    }


    /**
     * Wires the views and the message handler, redirects to WelcomeActivity when no account is
     * configured, then builds the terms text.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        config = AiCamManager.getInstance();
        // Starts with an empty, unshown dialog, so the isShowing() checks in registerFunction and
        // MessageHandler always have an object to call.
        alertDialog = new AlertDialog.Builder(RegistrationActivity.this).create();
        request = config.dmConfig;

        accountLayout = (TextInputLayout) findViewById(R.id.input_layout_reg_account);
        passwordLayout = (TextInputLayout) findViewById(R.id.input_layout_reg_password);
        passwordAgainLayout = (TextInputLayout) findViewById(R.id.input_layout_reg_passwordagain);

        accountEdit = (EditText) findViewById(R.id.edt_reg_account);
        passwordEdit = (EditText) findViewById(R.id.edt_reg_password);
        passwordAgainEdit = (EditText) findViewById(R.id.edt_reg_passwordagain);
        agreeCheckBox = (CheckBox) findViewById(R.id.checkbox_agree_terms);
        termsDescription = (TextView) findViewById(R.id.txt_agree_terms_description);

        handler = new MessageHandler(this);

        // finish() does not end onCreate, so setupTermsText below still runs for a redirected
        // activity.
        if (config.account == null) {
            Intent intent = new Intent();
            intent.setClass(RegistrationActivity.this, WelcomeActivity.class);
            startActivity(intent);
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }

        setupTermsText();

    }

    /**
     * The span covers the whole text, from 0 to its length, so every character of the label
     * responds to a tap.
     */
    private SpannableString createClickableSpan(CharSequence clickableText,
                                                View.OnClickListener listener) {
        SpannableString spannable = new SpannableString(clickableText);
        spannable.setSpan(
                new LinkSpan(listener), 0, clickableText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    /**
     * A ClickableSpan only receives taps when the TextView uses LinkMovementMethod. This installs
     * it unless it is already set or the view has link clicks turned off.
     */
    private void enableLinkMovement(TextView textView) {
        MovementMethod movementMethod = textView.getMovementMethod();
        if ((movementMethod == null || !(movementMethod instanceof LinkMovementMethod))
                && textView.getLinksClickable()) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Appends the five legal links to the existing description, separated by the "and" string. The
     * EULA link opens eulaActivity directly; the others open ShowTermsActivity with a page
     * address. Each call appends again, so calling it twice would duplicate the links.
     */
    private void setupTermsText() {
        SpannableString scTermUrl = createClickableSpan(getString(R.string.acceptlegal_description_terms),
                createTermsClickListener(getString(R.string.acceptlegal_description_terms),
                        "https://www.vendor.example/Terms_of_Use_Notice_Privacy_Policy/Official-Site"));
        SpannableString scPolicyUrl = createClickableSpan(getString(R.string.acceptlegal_description_privacy),
                createTermsClickListener(getString(R.string.acceptlegal_description_privacy),
                        "https://www.vendor.example/Terms_of_Use_Notice_Privacy_Policy/Privacy_Policy/"));

        SpannableString scEulaUrl = createClickableSpan(getString(R.string.registration_terms_eula), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(RegistrationActivity.this, eulaActivity.class);
                startActivity(intent);
            }
        });

        SpannableString scAwsEulaUrl = createClickableSpan(getString(R.string.registration_terms_awseula),
                createTermsClickListener(getString(R.string.registration_terms_awseula),
                        "https://service.cloud-drive.example/eula/"));

        SpannableString scAwsPrivacyUrl = createClickableSpan(getString(R.string.registration_terms_awsprivacy),
                createTermsClickListener(getString(R.string.registration_terms_awsprivacy),
                        "https://service.cloud-drive.example/privacy/"));

        // Separates the first link from the text already set on the view by the layout.
        termsDescription.append(" ");
        termsDescription.append(scTermUrl);
        termsDescription.append(getString(R.string.registration_terms_msg_and));
        termsDescription.append(scPolicyUrl);
        termsDescription.append(getString(R.string.registration_terms_msg_and));
        termsDescription.append(scEulaUrl);
        termsDescription.append(getString(R.string.registration_terms_msg_and));
        termsDescription.append(scAwsEulaUrl);
        termsDescription.append(getString(R.string.registration_terms_msg_and));
        termsDescription.append(scAwsPrivacyUrl);
        // Must run after the spans are appended for them to respond to taps.
        enableLinkMovement(termsDescription);
    }

    /**
     * Captures the title and address in the returned listener. ShowTermsActivity receives them as
     * the extras "title" and "urlStr".
     */
    private View.OnClickListener createTermsClickListener(final String title, final String urlStr) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("urlStr", urlStr);
                bundle.putString("title", title);
                Intent intent = new Intent();
                intent.setClass(RegistrationActivity.this, ShowTermsActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        };
    }

    /**
     * Trims the three inputs, shows the progress dialog, clears earlier field errors, then acts on
     * the validateInput code.
     */
    public void registerFunction(View v) {

        String accountStr = accountEdit.getText().toString().trim();
        final String newpasswordStr = passwordEdit.getText().toString().trim();
        final String rePasswordStr = passwordAgainEdit.getText().toString().trim();
        // Shown before validation runs, so every non-zero case below must dismiss it again.
        progressDialog = ProgressDialog.show(context, getString(R.string.progressdialog_title_registration),
                getString(R.string.progressdialog_connecting));

        // Clearing all three layouts first ensures only the errors from this attempt are shown.
        accountLayout.setError(null);
        accountLayout.setErrorEnabled(false);

        passwordLayout.setError(null);
        passwordLayout.setErrorEnabled(false);

        passwordAgainLayout.setError(null);
        passwordAgainLayout.setErrorEnabled(false);

        int status = validateInput(accountStr, newpasswordStr, rePasswordStr);

        switch (status) {
            case 0: // Info Gotcha
                // The worker thread reads these values from the same shared request object.
                request.account = accountStr;
                request.password = newpasswordStr;

                try {
                    Runnable runnable = new Runnable() {
                        public void run() {
                            Message message;
                            String status;
                            StringBuilder errMessage = new StringBuilder();
                            try {
                                //Execute Connection
                                XmlMessage response = (StatusResponse) new PollingExecutor().execute(request);

                                // A status of 0 means success. Any other status is sent to the
                                // handler as text, e.g. status 5 shows "5" above the re-enter
                                // line.
                                if (response.getStatus() == 0) {

                                    //Request Succ.(Response Status = 0)
                                    status = "[" + this.getClass().getSimpleName() + "] " + String.valueOf(response.getStatus());
                                    message = Message.obtain();
                                    message.what = 1004;
                                    message.arg1 = 100412;
                                    handler.sendMessage(message);
                                } else {
                                    message = Message.obtain();
                                    message.what = 1004;
                                    message.arg1 = 100413;
                                    Bundle reqregBundle = new Bundle();
                                    reqregBundle.putString("message", String.valueOf(response.getStatus()));
                                    message.setData(reqregBundle);
                                    handler.sendMessage(message);
                                }
                            }//try
                            catch (Exception e) {
                                //Request Fail.
                                Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] " + e.getMessage());
                                errMessage.append(e.getMessage());

                                message = Message.obtain();
                                message.what = 1004;
                                message.arg1 = 100413;
                                Bundle reqregBundle = new Bundle();
                                reqregBundle.putString("message", errMessage.toString());
                                message.setData(reqregBundle);
                                handler.sendMessage(message);
                                Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] " + errMessage.toString(), e);
                            }//catch

                        }//runnable
                    };//Runnable

                    Thread thread = new Thread(runnable);
                    thread.start();

                } catch (Exception csex) {
                    Log.e("AiCam_Debug", "[" + RegistrationActivity.class.getSimpleName() + "] " + csex.toString());
                    Toast.makeText(RegistrationActivity.this, "Couldn't run", Toast.LENGTH_SHORT).show();
                }
                break;
            // Marks all three fields, because code 1 does not say which field was empty.
            case 1: // If parameter is empty
                if (null != progressDialog) {
                    progressDialog.dismiss();
                }

                accountLayout.setErrorEnabled(true);
                accountLayout.setError(getString(R.string.alertdialog_msg_registerProblem_infoempty));

                passwordLayout.setErrorEnabled(true);
                passwordLayout.setError(getString(R.string.alertdialog_msg_registerProblem_infoempty));

                passwordAgainLayout.setErrorEnabled(true);
                passwordAgainLayout.setError(getString(R.string.alertdialog_msg_registerProblem_infoempty));

                break;
            case 2: // Invalid eMail Address format
                if (null != progressDialog) {
                    progressDialog.dismiss();
                }

                accountLayout.setErrorEnabled(true);
                accountLayout.setError(getString(R.string.alertdialog_msg_registerProblem_email));
                break;
            case 3:
                if (null != progressDialog) {
                    progressDialog.dismiss();
                }

                passwordLayout.setErrorEnabled(true);
                passwordLayout.setError(getString(R.string.alertdialog_msg_registerProblem_pwdlen));
                break;
            case 4:
                if (null != progressDialog) {
                    progressDialog.dismiss();
                }

                passwordLayout.setErrorEnabled(true);
                passwordLayout.setError(getString(R.string.alertdialog_msg_registerProblem_pwdspace));
                break;
            case 5: // Password and confirm password needed to be the same
                if (null != progressDialog) {
                    progressDialog.dismiss();
                }

                passwordAgainLayout.setErrorEnabled(true);
                passwordAgainLayout.setError(getString(R.string.alertdialog_msg_registerProblem_pwddiff));
                break;
            case 6:
                if (null != progressDialog) {
                    progressDialog.dismiss();
                }

                // The checkbox has no TextInputLayout to hold an error, so this case uses a dialog
                // instead.
                if (alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }

                alertDialog = new AlertDialog.Builder(RegistrationActivity.this).create();
                alertDialog.setMessage(getString(R.string.alertdialog_msg_registerProblem_agreeterms));
                alertDialog.setButton(
                        AlertDialog.BUTTON_POSITIVE,
                        getString(R.string.alertdialog_btn_ok),
                        okListener);
                alertDialog.show();
                break;
            default:
                if (null != progressDialog) {
                    progressDialog.dismiss();
                }
                break;
        }//switch
    }//Function


    /**
     * Static, and holds the activity only weakly, so queued messages do not keep a closed activity
     * alive. Messages that arrive after the activity is gone or finishing are dropped.
     */
    private static class MessageHandler extends Handler {

        private WeakReference<Context> activityRef;

        public MessageHandler(Context context) {
            this.activityRef = new WeakReference<Context>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            // The cast relies on the handler being built with a RegistrationActivity, as onCreate
            // does.
            final RegistrationActivity activity = (RegistrationActivity) activityRef.get();
            if (null == activity || true == activity.isFinishing()) {
                return;
            }

            DialogInterface.OnClickListener listener;
            // 100412 is success. 100213 shows the caexception string. Every other arg1, including
            // 100413, falls to the last branch, which shows the carried message.
            if (msg.arg1 == 100412) {
                if (null != activity.progressDialog)
                    activity.progressDialog.dismiss();

                if (activity.alertDialog.isShowing()) {
                    activity.alertDialog.dismiss();
                }

                activity.alertDialog = new AlertDialog.Builder(activity).create();

                activity.alertDialog.setTitle(activity.getString(R.string.alertdialog_title_registersucc));
                activity.alertDialog.setMessage(activity.getString(R.string.alertdialog_msg_registersucc));
                listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Reads the credentials from the fields when OK is tapped, not when the
                        // request was sent, and stores the account in lower case. apply() writes
                        // asynchronously.
                        SharedPreferences.Editor editor = activity.config.prefs.edit();
                        editor.putString("account", activity.accountEdit.getText().toString().trim().toLowerCase());
                        editor.putString("password", activity.passwordEdit.getText().toString().trim());
                        editor.apply();

                        Intent intent = new Intent();
                        intent.setClass(activity, WelcomeActivity.class);
                        activity.startActivity(intent);
                        activity.finish();
                    }
                };
            } else if (msg.arg1 == 100213) {
                if (null != activity.progressDialog)
                    activity.progressDialog.dismiss();

                if (activity.alertDialog.isShowing()) {
                    activity.alertDialog.dismiss();
                }

                activity.alertDialog = new AlertDialog.Builder(activity).create();
                activity.alertDialog.setMessage(activity.getString(R.string.alertdialog_msg_caexception));
                listener = activity.okListener;
            } else {
                // Get exception info
                String errMessage;
                Bundle bundle = msg.getData();
                // Defaults to an empty string when no message was attached, so the dialog then
                // shows only the re-enter line.
                errMessage = bundle.getString("message", "");

                if (null != activity.progressDialog)
                    activity.progressDialog.dismiss();

                if (activity.alertDialog.isShowing()) {
                    activity.alertDialog.dismiss();
                }

                activity.alertDialog = new AlertDialog.Builder(activity).create();
                activity.alertDialog.setMessage(errMessage + "\n" + activity.getString(R.string.alertdialog_msg_reenter));
                listener = activity.okListener;
            }

            // All three branches share this tail: the dialog built above gets an OK button with
            // the listener chosen for that branch.
            activity.alertDialog.setButton(
                    AlertDialog.BUTTON_POSITIVE,
                    activity.getString(R.string.alertdialog_btn_ok),
                    listener);

            activity.alertDialog.show();

        }
    }


}//Class end
