/*
 * Lets a signed-in user change the account password, checking the three input fields locally
 * before any network call. onCreateView binds the views and onActivityCreated then wires the
 * listeners to them, so onCreateView has to run first. A valid submit opens a confirmation dialog
 * whose Continue button starts ChangePasswordTask with the shared handler. Results come back as
 * messages keyed on arg1 and are handled by ChangePasswordHandler. On success the new password is
 * stored in AiCamManager and a success dialog is shown whose OK button logs out. Each dialog step
 * replaces the alertDialog field, and later steps take their context from the dialog before them.
 */
package com.teltario.aicam.aicam_android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.teltario.aicam.R;
import com.teltario.aicam.aicam_android.task.ChangePasswordTask;
import com.teltario.aicam.aicam_android.task.ProfileLoader;
import com.teltario.aicam.aicam_android.task.RegpnsTask;

import java.lang.ref.WeakReference;

public class ChangePasswordFragment extends android.support.v4.app.Fragment {

    protected ProgressDialog progressDialog;
    protected android.support.v7.app.AlertDialog alertDialog;
    private ConstraintLayout rootLayout;
    private TextInputLayout newPasswordLayout, oldPasswordLayout, confirmPasswordLayout;
    private TextInputEditText newPasswordEdit, oldPasswordEdit, confirmPasswordEdit;
    private Button submitButton;
    private AiCamManager accountManager;
    private Handler handler;

    /**
     * Result codes matched against msg.arg1 in ChangePasswordHandler.
     */
    private static final int CHANGEPASSWORD_SUCCESSED = 10031;
    private static final int CHANGEPASSWORD_FAILED = 10032;
    private static final int VALIDATE_CA_EXCEPTION = 100213;
    private static final int TOKEN_EXPIRED = 100411;

    /**
     * Return codes of validatePasswords; only VALIDATE_PASSWORD_SUCCESS lets a submit go on to the
     * confirmation dialog.
     */
    private final static int VALIDATE_PASSWORD_SUCCESS = 0;
    private final static int VALIDATE_PASSWORD_EMPTY = 1;
    private final static int VALIDATE_PASSWORD_OLDINCORRECT = 2;

    private final static int VALIDATE_PASSWORD_TOOSHORT_OR_LONG = 3;
    private final static int VALIDATE_PASSWORD_HASSPACE = 4;
    private final static int VALIDATE_PASSWORD_NOTEQUAL = 5;

    private DialogInterface.OnClickListener cancelListener;

    /**
     * Checks run in a fixed order and the first failure is returned, so the user sees one problem
     * at a time: an empty field, then an old password that differs from the one held in
     * accountManager, then new-password length, then spaces, then a mismatched confirmation. For
     * example, with the correct old password, new "abc" and confirm "abc" returns
     * VALIDATE_PASSWORD_TOOSHORT_OR_LONG even though the confirmation matches.
     */
    private int validatePasswords(String oldPassword, String password, String confirmPassword) {
        // The product of the three lengths is zero when any string is empty, e.g. 8 * 0 * 8 = 0.
        if(oldPassword.length() * password.length() * confirmPassword.length() == 0) {
            // one of them is empty
            return VALIDATE_PASSWORD_EMPTY;
        } else if (!oldPassword.equals(accountManager.password)) {
            return VALIDATE_PASSWORD_OLDINCORRECT;
        } else if (password.length() < 8 || password.length() > 25) {
            return VALIDATE_PASSWORD_TOOSHORT_OR_LONG;
        } else if (password.contains(" ") || password.contains("\u3000")) {
            return VALIDATE_PASSWORD_HASSPACE;
        } else if (!password.equals(confirmPassword)) {
            return VALIDATE_PASSWORD_NOTEQUAL;
        }
        return VALIDATE_PASSWORD_SUCCESS;
    }

    /**
     * Picks which hint text the dialogs show: true as soon as any device in
     * accountManager.deviceInfoMap reports generation "AiCam_2", false when none does or the map
     * is empty.
     */
    private boolean hasAiCam2Account () {
        boolean flagHasAiCam2 = false;
        for (String key : accountManager.deviceInfoMap.keySet()) {
            if (accountManager.deviceInfoMap.get(key).getGeneration().equals("AiCam_2")) {
                flagHasAiCam2 = true;
                break;
            }
        }
        return flagHasAiCam2;
    }

    /**
     * Shows a logout progress dialog, clears the static server host, then starts RegpnsTask with
     * an empty string and ProfileLoader's logout, both given the shared handler. It is called only
     * from the OK button of the success dialog.
     */
    private void logout() {
        progressDialog = ProgressDialog.show(getActivity(),
                ChangePasswordFragment.this.getString(R.string.progressdialog_title_logout),
                ChangePasswordFragment.this.getString(R.string.progressdialog_msg_logout));
        AiCamManager.serverHost = null;
        new RegpnsTask(handler, "").start();
        new ProfileLoader(handler).startLogout();
    }

    /**
     * Static and holding only a weak reference, so messages still queued from the background tasks
     * do not keep a destroyed fragment alive.
     */
    private static class ChangePasswordHandler extends Handler {
        private WeakReference<ChangePasswordFragment> activityRef;
        public ChangePasswordHandler(ChangePasswordFragment activity) {
            activityRef = new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(final Message msg) {
            ChangePasswordFragment fragment = activityRef.get();
            // Drops the message when the fragment was collected, is detached from its activity, or
            // the activity is finishing, since every case below needs getActivity() or
            // getString().
            if (fragment == null
                    || fragment.getActivity() == null
                    || fragment.getActivity().isFinishing()) return;

            String errStr = "";
            // Dispatches on arg1, not msg.what; codes not listed here are ignored.
            switch (msg.arg1) {
                case CHANGEPASSWORD_SUCCESSED:
                    // The new password is read again from the input field when the result arrives,
                    // so this relies on the field not having been edited while the task ran.
                    fragment.accountManager.setPassword(fragment.newPasswordEdit.getText().toString());
                    if (fragment.progressDialog != null) fragment.progressDialog.dismiss();
                    fragment.showResetSuccessDialog();
                    break;

                case CHANGEPASSWORD_FAILED:
                    errStr += "[" + fragment.getClass().getSimpleName() + "]  FAIL_Changepassword: "
                            + msg.getData().getString("status","");

                    if (fragment.progressDialog != null) fragment.progressDialog.dismiss();
                    // Reuses the current dialog object rather than building a new one, so its
                    // message and positive button are overwritten in place; with
                    // setCancelable(false) only the OK button closes it.
                    if (fragment.alertDialog.isShowing()) fragment.alertDialog.dismiss();
                    fragment.alertDialog.setMessage(fragment.getString(R.string.changepassword_fail));
                    fragment.alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                            fragment.getString(R.string.alertdialog_btn_ok),
                            fragment.cancelListener);
                    fragment.alertDialog.setCancelable(false);
                    fragment.alertDialog.show();
                    break;

                case VALIDATE_CA_EXCEPTION:
                    if (fragment.progressDialog != null) fragment.progressDialog.dismiss();
                    if (fragment.alertDialog.isShowing()) fragment.alertDialog.dismiss();
                    // A fresh dialog is built here, so no buttons from the previous dialog carry
                    // over.
                    fragment.alertDialog = new android.support.v7.app.AlertDialog.Builder(fragment.getActivity()).create();
                    fragment.alertDialog.setMessage(fragment.getString(R.string.alertdialog_msg_caexception));
                    fragment.alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                            fragment.getString(R.string.alertdialog_btn_ok),
                            fragment.cancelListener);
                    fragment.alertDialog.show();
                    break;
                case TOKEN_EXPIRED:
                    if (fragment.progressDialog != null) fragment.progressDialog.dismiss();
                    // The session is no longer valid: account state is reset, the login screen is
                    // started and the hosting activity is finished, so the user cannot navigate
                    // back here.
                    fragment.accountManager.reset();
                    Intent intent = new Intent();
                    intent.setClass(fragment.getActivity(), LoginActivity.class);
                    fragment.startActivity(intent);
                    fragment.getActivity().finish();
                    break;
            }
        }
    }

    /**
     * Forwards span clicks to the given listener. updateDrawState does not call the ClickableSpan
     * version, so the default link colour is not applied and the underline is turned off.
     */
    private static class PasswordLinkSpan extends ClickableSpan {
        private View.OnClickListener clickListener;
        PasswordLinkSpan(View.OnClickListener listener) {
            clickListener = listener;
        }
        public void onClick(View view) {
            clickListener.onClick(view);
        }
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
        }
    }

    /**
     * Wraps the whole text in one PasswordLinkSpan, from index 0 to its length, so tapping
     * anywhere in it runs the listener.
     */
    private SpannableString makeClickableSpan(CharSequence pText, View.OnClickListener listener) {
        final SpannableString pStx = new SpannableString(pText);
        pStx.setSpan(new PasswordLinkSpan(listener), 0, pText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return pStx;
    }

    /**
     * A ClickableSpan only receives taps when the TextView uses LinkMovementMethod; it is
     * installed only when some other method or none is set and the view allows link clicks.
     */
    private void enableLinkMovement(TextView pTxt) {
        MovementMethod pMethod = pTxt.getMovementMethod();
        if ((pMethod == null || !(pMethod instanceof LinkMovementMethod)) && pTxt.getLinksClickable()) {
            pTxt.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Second step of a valid submit: it dismisses the progress dialog shown on submit and asks for
     * confirmation. The new dialog takes its context from the previous alertDialog, so the
     * placeholder created in onActivityCreated must already exist. Continue shows a new progress
     * dialog and starts ChangePasswordTask with the validated password; the outcome arrives in
     * ChangePasswordHandler.
     */
    private void showNeedResetDialog(final String password) {
        if (progressDialog != null) progressDialog.dismiss();
        if (alertDialog.isShowing()) alertDialog.dismiss();
        alertDialog = new android.support.v7.app.AlertDialog.Builder(alertDialog.getContext()).create();
        alertDialog.setMessage(getString(hasAiCam2Account() ?
                R.string.changepassword_hint_needreset_aicam2user : R.string.changepassword_hint_needreset));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                getString(R.string.alertdialog_btn_continue), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        progressDialog = ProgressDialog.show(getActivity(), null,
                                getString(R.string.progressdialog_connecting));
                        new ChangePasswordTask(handler, password).start();
                    }
                });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                getString(R.string.alertdialog_btn_cancel), cancelListener);
        alertDialog.show();
    }

    /**
     * Called by the handler after a successful change. It replaces the dialog with a custom layout
     * holding the result text, a link that opens the camera reset wizard, and an OK button that
     * logs out. The dialog is not cancelable, so OK, and with it logout, is the only way to leave
     * it.
     */
    private void showResetSuccessDialog() {
        if (progressDialog != null) progressDialog.dismiss();
        if (alertDialog.isShowing()) alertDialog.dismiss();
        SpannableString spanHowToReset = makeClickableSpan(getString(R.string.newaddcamera_w1_nothing_howtoreset),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle bundle = new Bundle();
                        bundle.putString("generation", "AiCam");
                        Intent intent = new Intent();
                        // By click time alertDialog already refers to the success dialog built
                        // below, so its context is used. The wizard is launched through the
                        // activity with request code 0, so any result goes to the activity rather
                        // than to this fragment.
                        intent.setClass(alertDialog.getContext(), Wizard_resetcam.class);
                        intent.putExtras(bundle);
                        getActivity().startActivityForResult(intent, 0);
                    }
                });
        // rootLayout is passed only so the inflated view gets matching layout params; attachToRoot
        // is false because the view goes into the dialog.
        View view = LayoutInflater.from(alertDialog.getContext())
                .inflate(R.layout.dialog_changepwd_succ, rootLayout, false);
        ((TextView)view.findViewById(R.id.txt_message)).setText(getString(hasAiCam2Account()?
                R.string.changepassword_hint_succ_needreset_aicam2user : R.string.changepassword_hint_succ_needreset));
        TextView txt_howToReset = (TextView)view.findViewById(R.id.txt_howtoreset);
        txt_howToReset.setText(spanHowToReset);
        enableLinkMovement(txt_howToReset);
        ((Button)view.findViewById(R.id.btn_ok)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logout();
            }
        });
        // Built from the old dialog's context just before that reference is overwritten.
        alertDialog = new android.support.v7.app.AlertDialog.Builder(alertDialog.getContext()).create();
        alertDialog.setView(view);
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Hides the soft keyboard for the window the given view belongs to.
     */
    public void hideKeyboard(View view ) {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        accountManager = AiCamManager.getInstance();
        handler = new ChangePasswordHandler(this);
        // Placeholder dialog that is never shown here; it gives the isShowing() and getContext()
        // calls in the dialog methods a non-null dialog to work with.
        alertDialog = new android.support.v7.app.AlertDialog.Builder(getActivity()).create();
        // Tapping the background clears focus from all three fields, which fires their focus
        // listeners and hides the keyboard.
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                newPasswordEdit.clearFocus();
                oldPasswordEdit.clearFocus();
                confirmPasswordEdit.clearFocus();
            }
        });
        newPasswordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(! hasFocus) {
                    hideKeyboard(v);
                }
            }
        });
        oldPasswordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(! hasFocus) {
                    hideKeyboard(v);
                }
            }
        });
        confirmPasswordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(! hasFocus) {
                    hideKeyboard(v);
                }
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                newPasswordEdit.clearFocus();
                oldPasswordEdit.clearFocus();
                confirmPasswordEdit.clearFocus();
                // The progress dialog is shown before validation; on failure it is dismissed just
                // below, and on success showNeedResetDialog dismisses it.
                progressDialog = ProgressDialog.show(getActivity(), null,
                        getString(R.string.progressdialog_connecting));
                // Errors from a previous attempt are cleared first so only the current problem is
                // shown.
                newPasswordLayout.setError(null);
                newPasswordLayout.setErrorEnabled(false);
                oldPasswordLayout.setError(null);
                oldPasswordLayout.setErrorEnabled(false);
                confirmPasswordLayout.setError(null);
                confirmPasswordLayout.setErrorEnabled(false);
                String newPassword = newPasswordEdit.getText().toString();
                String oldPassword = oldPasswordEdit.getText().toString();
                String confirmPassword = confirmPasswordEdit.getText().toString();
                int flag_checkpassword = validatePasswords(oldPassword, newPassword, confirmPassword);
                if (flag_checkpassword == VALIDATE_PASSWORD_SUCCESS) {
                    showNeedResetDialog(newPassword);
                } else {
                    if(progressDialog!=null) progressDialog.dismiss();
                    String msg;
                    switch (flag_checkpassword) {
                        // Which field is empty is not known here, so the same message is put on
                        // all three inputs.
                        case VALIDATE_PASSWORD_EMPTY:
                            oldPasswordLayout.setErrorEnabled(true);
                            oldPasswordLayout.setError(getString(R.string.alertdialog_msg_changepasswordProblem_infoempty));
                            newPasswordLayout.setErrorEnabled(true);
                            newPasswordLayout.setError(getString(R.string.alertdialog_msg_changepasswordProblem_infoempty));
                            confirmPasswordLayout.setErrorEnabled(true);
                            confirmPasswordLayout.setError(getString(R.string.alertdialog_msg_changepasswordProblem_infoempty));
                            break;
                        case VALIDATE_PASSWORD_OLDINCORRECT:
                            oldPasswordLayout.setErrorEnabled(true);
                            msg = getString(R.string.alertdialog_msg_changepasswordProblem_oldpwdincorrect);
                            oldPasswordLayout.setError(msg);
                            break;
                        case VALIDATE_PASSWORD_TOOSHORT_OR_LONG:
                            newPasswordLayout.setErrorEnabled(true);
                            msg = getString(R.string.alertdialog_msg_changepasswordProblem_pwdlen);
                            newPasswordLayout.setError(msg);
                            break;
                        case VALIDATE_PASSWORD_HASSPACE:
                            newPasswordLayout.setErrorEnabled(true);
                            msg = getString(R.string.alertdialog_msg_changepasswordProblem_pwdspace);
                            newPasswordLayout.setError(msg);
                            break;
                        case VALIDATE_PASSWORD_NOTEQUAL:
                            confirmPasswordLayout.setErrorEnabled(true);
                            msg = getString(R.string.alertdialog_msg_changepasswordProblem_pwddiff);
                            confirmPasswordLayout.setError(msg);
                            break;
                    }
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_changepassword, container, false);
        rootLayout = (ConstraintLayout)v.findViewById(R.id.layout_changepwd);
        newPasswordLayout = (TextInputLayout)v.findViewById(R.id.input_layout_changepwd_newpassword);
        oldPasswordLayout = (TextInputLayout)v.findViewById(R.id.input_layout_changepwd_oldpassword);
        confirmPasswordLayout = (TextInputLayout)v.findViewById(R.id.input_layout_changepwd_passwordagain);
        newPasswordEdit = (TextInputEditText)v.findViewById(R.id.edt_changepwd_password);
        oldPasswordEdit = (TextInputEditText)v.findViewById(R.id.edt_changepwd_oldpassword);
        confirmPasswordEdit = (TextInputEditText)v.findViewById(R.id.edt_changepwd_passwordagain);
        submitButton = ((Button)v.findViewById(R.id.btn_changepwd));
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops messages still queued for the handler so none is handled after the fragment is
        // destroyed.
        if(handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }
}
