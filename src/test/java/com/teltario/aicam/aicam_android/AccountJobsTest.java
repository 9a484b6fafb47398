/*
 * Drives the account screens end to end under Robolectric against a CloudState held by the test.
 * Each test seeds accounts, cameras or stored preferences, launches the app, taps views by their
 * shown text and waits with Stand.until for the answer. It then checks the screens, the dialogs,
 * the shared preferences and the cloud's sessions and passwords. The private helpers at the end
 * are the steps a user takes. waitForDialog reads the latest shown alert, so each step must wait
 * for its dialog before pressing it.
 */
package com.teltario.aicam.aicam_android;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.teltario.aicam.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Consumer;

import stubs.cloud.CloudState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Account jobs from the app's start: terms, sign in, auto sign-in, register, change password, sign out. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    @Rule
    public final TestRule process = Stand.process();

    /**
     * The app is launched twice here: once declining the terms, once accepting them.
     */
    @Test
    public void firstStartShowsTheTermsAndTheLoginScreenFollowsTheirAcceptance() {
        // No account is seeded and acceptLegal is unset, so the login screen opens under the terms
        // dialog.
        Stand.cloud();
        LoginActivity declined = loginScreen();
        // Declining must finish the login screen and store nothing, so the next launch shows the
        // terms again.
        Stand.press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue("declining the terms closes the login screen", declined.isFinishing());
        assertEquals("", Stand.prefs().getString("acceptLegal", ""));

        LoginActivity login = loginScreen();
        Dialog terms = ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());
        assertNotNull(terms.findViewById(R.id.txt_acceptlegal_eula));
        // The licence link opens its own screen while the terms dialog stays up, to be accepted
        // afterwards.
        terms.findViewById(R.id.txt_acceptlegal_eula).performClick();
        Activity eula = Stand.next("the licence agreement");
        assertEquals(login.getString(R.string.aboutpage_txt_eula), eula.getTitle().toString());
        assertTrue(Stand.texts(eula).contains(login.getString(R.string.eula_content)));
        Stand.press(terms, DialogInterface.BUTTON_POSITIVE);
        assertFalse(terms.isShowing());
        assertFalse(login.isFinishing());
        // The value "accept" is what later tests write directly to skip the dialog.
        assertEquals("accept", Stand.prefs().getString("acceptLegal", ""));
        assertTrue(Stand.texts(login).contains(login.getString(R.string.login_btn_login)));
    }

    /** Started with a stored account and accepted terms, the app signs in by itself. */
    @Test
    public void startWithStoredAccountSignsInByItself() {
        CloudState cloud = Stand.cloud();
        cloud.putAccount("bob@example.com", "pw123456");
        // The camera named Garage is bound to the account, so its name becomes the main screen's
        // title after sign-in.
        Stand.camera("bob@example.com", "pw123456", "AUT0001", "Garage", "AiCam_2");
        Stand.storedAccount("bob@example.com", "pw123456");
        Activity welcome = Stand.launch();
        assertTrue(welcome instanceof WelcomeActivity);
        MainActivity main = (MainActivity) Stand.next("MainActivity after the automatic sign-in");
        assertTrue(welcome.isFinishing());
        // The device ticket the app holds must map to a live session for the stored account on the
        // cloud.
        assertEquals("bob@example.com", cloud.session(AiCamManager.getInstance().dmConfig.deviceTicket).account);
        assertEquals("bob@example.com", ((TextView) main.findViewById(R.id.header_userAccount)).getText().toString());
        assertEquals("Garage", main.getTitle().toString());
    }

    @Test
    public void nextStartSignsInAgainWhenTheCloudDroppedTheStoredTicket() {
        CloudState cloud = Stand.cloud();
        cloud.putAccount("kim@example.com", "pw123456");
        Stand.camera("kim@example.com", "pw123456", "AUT0002", "Loft", "AiCam_2");
        MainActivity main = Stand.signedIn("kim@example.com", "pw123456");
        String first = AiCamManager.getInstance().dmConfig.deviceTicket;
        main.onBackPressed();
        assertTrue("back leaves the app", main.isFinishing());
        // Ending the first ticket on the cloud side forces the next start to sign in again rather
        // than reuse it.
        assertTrue(cloud.logout(first));
        Stand.launch();
        MainActivity again = (MainActivity) Stand.next("MainActivity after the second start");
        String second = AiCamManager.getInstance().dmConfig.deviceTicket;
        assertFalse(first.equals(second));
        assertEquals("kim@example.com", cloud.session(second).account);
        // The new ticket must also be the one stored under DM_Deviceticket.
        assertEquals(second, Stand.prefs().getString("DM_Deviceticket", ""));
        assertEquals("Loft", again.getTitle().toString());
    }

    @Test
    public void storedAccountWhosePasswordNoLongerWorksLeadsToTheLoginScreen() {
        Stand.cloud().putAccount("old@example.com", "pw123456");
        // The stored password differs from the cloud's, so the automatic sign-in fails with the
        // connection-due alert, whose OK leads to the login screen.
        Stand.storedAccount("old@example.com", "changedElsewhere");
        Activity welcome = Stand.launch();
        Dialog due = waitForDialog(welcome.getString(R.string.alertdialog_msg_conndue));
        Stand.press(due, DialogInterface.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class.getName(), startedClass());
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void signInChecksTheFieldsAndTheCloudThenOpensTheCameras() {
        CloudState cloud = Stand.cloud();
        cloud.putAccount("cat@example.com", "pw123456");
        Stand.camera("cat@example.com", "pw123456", "SIG0001", "Porch", "AiCam_2");
        Stand.prefs().edit().putString("acceptLegal", "accept").commit();
        LoginActivity login = loginScreen();

        // A password of only spaces counts as empty: a toast appears and no session is opened.
        signIn(login, "cat@example.com", "  ");
        assertEquals(login.getString(R.string.toast_msg_logininfo), ShadowToast.getTextOfLatestToast());
        assertNull(cloud.session(AiCamManager.getInstance().dmConfig.deviceTicket));

        signIn(login, "cat@example.com", "wrongpass");
        // Each refusal shows its own alert; the first is dismissed so that the next attempt's
        // alert can be waited for.
        Stand.press(waitForDialog(login.getString(R.string.login_error_msg_authenticationfail)), DialogInterface.BUTTON_POSITIVE);
        signIn(login, "nobody@example.com", "pw123456");
        waitForDialog(login.getString(R.string.login_error_msg_accountnotexist));
        // Neither refusal starts a screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        // Surrounding spaces and capitals in the account are dropped: the session and the stored
        // account use the lower-case, trimmed form.
        signIn(login, " Cat@Example.com ", "pw123456");
        MainActivity main = (MainActivity) Stand.next("MainActivity after signing in");
        assertEquals("cat@example.com", cloud.session(AiCamManager.getInstance().dmConfig.deviceTicket).account);
        assertEquals("cat@example.com", Stand.prefs().getString("account", ""));
        assertTrue(Stand.texts(main).contains("Porch"));
    }

    @Test
    public void registerFromTheLoginScreenThenSignInWithTheNewAccount() {
        CloudState cloud = Stand.cloud();
        Stand.prefs().edit().putString("acceptLegal", "accept").commit();
        LoginActivity login = loginScreen();
        click(login, R.string.login_btn_registration);
        RegistrationActivity reg = (RegistrationActivity) Stand.next("the registration screen");
        // The account is entered with capitals and must be stored lower-case by the cloud.
        fillRegistration(reg, "New@Example.com", "newpass123", "newpass123", true);
        click(reg, R.string.registration_btn_register);
        Stand.press(waitForDialog(reg.getString(R.string.alertdialog_msg_registersucc)), DialogInterface.BUTTON_POSITIVE);
        assertNotNull(cloud.account("new@example.com"));

        // After the success alert, the app passes the welcome screen and signs in with the new
        // account; with no camera, the main screen shows the add-camera hint.
        Stand.next("the welcome screen");
        MainActivity main = (MainActivity) Stand.next("MainActivity after signing in with the new account");
        assertEquals("new@example.com", cloud.session(AiCamManager.getInstance().dmConfig.deviceTicket).account);
        Stand.until("the empty state", () -> Stand.texts(main).contains(main.getString(R.string.addcamhint_description)));
    }

    @Test
    public void registrationRulesAndATakenAccount() {
        Stand.cloud().putAccount("taken@example.com", "pw123456");
        Stand.prefs().edit().putString("acceptLegal", "accept").commit();
        click(loginScreen(), R.string.login_btn_registration);
        RegistrationActivity reg = (RegistrationActivity) Stand.next("the registration screen");
        // Rows run in order on the same screen. The first row, with an empty account, expects its
        // error on the password-again layout; the others expect it on the field at fault.
        String[][] cases = {
                {"", "newpass123", "newpass123", "alertdialog_msg_registerProblem_infoempty", "input_layout_reg_passwordagain"},
                {"no-address", "newpass123", "newpass123", "alertdialog_msg_registerProblem_email", "input_layout_reg_account"},
                {"a@example.com", "short", "short", "alertdialog_msg_registerProblem_pwdlen", "input_layout_reg_password"},
                {"a@example.com", "with space1", "with space1", "alertdialog_msg_registerProblem_pwdspace", "input_layout_reg_password"},
                {"a@example.com", "newpass123", "newpass124", "alertdialog_msg_registerProblem_pwddiff", "input_layout_reg_passwordagain"},
        };
        assertRules(cases, reg.getWindow().getDecorView(), c -> {
            fillRegistration(reg, c[0], c[1], c[2], true);
            click(reg, R.string.registration_btn_register);
        });
        // With every field valid but the terms box unticked, an alert appears instead of a field
        // error.
        fillRegistration(reg, "a@example.com", "newpass123", "newpass123", false);
        click(reg, R.string.registration_btn_register);
        Stand.press(waitForDialog(reg.getString(R.string.alertdialog_msg_registerProblem_agreeterms)), DialogInterface.BUTTON_POSITIVE);

        fillRegistration(reg, "taken@example.com", "newpass123", "newpass123", true);
        click(reg, R.string.registration_btn_register);
        // Null accepts any alert, since the message starts with the cloud's own text and only its
        // ending is fixed.
        Dialog refused = waitForDialog(null);
        assertTrue(Stand.message(refused), Stand.message(refused).contains("already exists"));
        assertTrue(Stand.message(refused).endsWith(reg.getString(R.string.alertdialog_msg_reenter)));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void changePasswordThenTheOldOneStopsWorkingAndTheAppSignsOut() {
        CloudState cloud = Stand.cloud();
        cloud.putAccount("dan@example.com", "pw123456");
        // AiCam_2 as the camera model goes with the needreset_aicam2user wording of the confirm
        // and success alerts; the next test uses AiCam and expects the other wording.
        Stand.camera("dan@example.com", "pw123456", "CPW0001", "Hall", "AiCam_2");
        MainActivity main = Stand.signedIn("dan@example.com", "pw123456");
        Fragment page = changePasswordPage(main);
        fillChangePassword(page, "pw123456", "newpass123", "newpass123");
        Dialog confirm = waitForDialog(main.getString(R.string.changepassword_hint_needreset_aicam2user));
        Stand.press(confirm, DialogInterface.BUTTON_POSITIVE);
        String succeeded = main.getString(R.string.changepassword_hint_succ_needreset_aicam2user);
        Stand.until("the success dialog", () -> {
            TextView shown = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_message);
            return shown != null && succeeded.equals(shown.getText().toString());
        });
        // The change reaches the cloud and the stored preference before the user dismisses the
        // success alert.
        assertFalse(cloud.checkPassword("dan@example.com", "pw123456"));
        assertTrue(cloud.checkPassword("dan@example.com", "newpass123"));
        assertEquals("newpass123", Stand.prefs().getString("password", ""));

        // Its OK button signs out: the login screen follows and the stored account is cleared.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        Stand.next("the login screen after the change");
        assertEquals("", Stand.prefs().getString("account", ""));
    }

    @Test
    public void changePasswordRulesAndARefusalByTheCloud() {
        CloudState cloud = Stand.cloud();
        cloud.putAccount("liz@example.com", "pw123456");
        Stand.camera("liz@example.com", "pw123456", "CPW0002", "Yard", "AiCam");
        MainActivity main = Stand.signedIn("liz@example.com", "pw123456");
        Fragment page = changePasswordPage(main);
        String[][] cases = {
                {"pw123456", "", "", "alertdialog_msg_changepasswordProblem_infoempty", "input_layout_changepwd_oldpassword"},
                {"pw999999", "newpass123", "newpass123", "alertdialog_msg_changepasswordProblem_oldpwdincorrect", "input_layout_changepwd_oldpassword"},
                {"pw123456", "short", "short", "alertdialog_msg_changepasswordProblem_pwdlen", "input_layout_changepwd_newpassword"},
                {"pw123456", "new pass12", "new pass12", "alertdialog_msg_changepasswordProblem_pwdspace", "input_layout_changepwd_newpassword"},
                {"pw123456", "newpass123", "newpass12", "alertdialog_msg_changepasswordProblem_pwddiff", "input_layout_changepwd_passwordagain"},
        };
        // The same page takes each row in turn without being reopened.
        assertRules(cases, page.getView(), c -> fillChangePassword(page, c[0], c[1], c[2]));
        // The password changed at the cloud behind the app's back: the cloud refuses the change.
        cloud.putAccount("liz@example.com", "elsewhere1");
        // The old password entered matches what the app holds, so the refusal comes only from the
        // cloud, and the app's in-memory password must stay unchanged.
        fillChangePassword(page, "pw123456", "newpass123", "newpass123");
        Stand.press(waitForDialog(main.getString(R.string.changepassword_hint_needreset)), DialogInterface.BUTTON_POSITIVE);
        waitForDialog(main.getString(R.string.changepassword_fail));
        assertTrue(cloud.checkPassword("liz@example.com", "elsewhere1"));
        assertEquals("pw123456", AiCamManager.getInstance().password);
    }

    @Test
    public void signOutClearsTheStoredAccountAndTheNextStartShowsTheLoginScreen() {
        CloudState cloud = Stand.cloud();
        cloud.putAccount("eve@example.com", "pw123456");
        Stand.camera("eve@example.com", "pw123456", "OUT0001", "Attic", "AiCam_2");
        MainActivity main = Stand.signedIn("eve@example.com", "pw123456");
        String ticket = AiCamManager.getInstance().dmConfig.deviceTicket;
        // The session must exist before sign-out, so the later null check shows that signing out
        // ended it.
        assertNotNull(cloud.session(ticket));
        Stand.openDrawer(main);
        main.findViewById(R.id.txt_logout).performClick();
        Stand.press(waitForDialog(main.getString(R.string.alertdialog_msg_logout_confirm)), DialogInterface.BUTTON_POSITIVE);
        Stand.next("the login screen after signing out");
        assertTrue(main.isFinishing());
        assertNull("the cloud session ended", cloud.session(ticket));
        assertEquals("", Stand.prefs().getString("account", ""));
        assertEquals("", Stand.prefs().getString("password", ""));

        // With account and password cleared, the welcome screen finishes at once and starts the
        // login screen.
        Activity welcome = Stand.launch();
        assertTrue(welcome.isFinishing());
        assertEquals(LoginActivity.class.getName(), startedClass());
    }

    // ---- the screens a user passes

    private static LoginActivity loginScreen() {
        // The welcome screen must finish on its own when no account is stored, then hand over to
        // the login screen.
        Activity welcome = Stand.launch();
        assertTrue(welcome.isFinishing());
        return (LoginActivity) Stand.next("the login screen");
    }

    private static void signIn(LoginActivity login, String account, String password) {
        ((EditText) login.findViewById(R.id.edt_Uid)).setText(account);
        ((EditText) login.findViewById(R.id.edt_Pwd)).setText(password);
        click(login, R.string.login_btn_login);
    }

    private static void fillRegistration(RegistrationActivity reg, String account, String password, String again, boolean agree) {
        ((EditText) reg.findViewById(R.id.edt_reg_account)).setText(account);
        ((EditText) reg.findViewById(R.id.edt_reg_password)).setText(password);
        ((EditText) reg.findViewById(R.id.edt_reg_passwordagain)).setText(again);
        ((CheckBox) reg.findViewById(R.id.checkbox_agree_terms)).setChecked(agree);
    }

    private static Fragment changePasswordPage(MainActivity main) {
        Stand.openDrawer(main);
        main.findViewById(R.id.txt_changepwd).performClick();
        // Waits until the container holds a ChangePasswordFragment, since the page may not be
        // swapped in at once after the drawer click.
        Stand.until("the change password page",
                () -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ChangePasswordFragment);
        assertEquals(main.getString(R.string.drawer_btn_changepassword), main.getTitle().toString());
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static void fillChangePassword(Fragment page, String old, String password, String again) {
        View v = page.getView();
        ((EditText) v.findViewById(R.id.edt_changepwd_oldpassword)).setText(old);
        ((EditText) v.findViewById(R.id.edt_changepwd_password)).setText(password);
        ((EditText) v.findViewById(R.id.edt_changepwd_passwordagain)).setText(again);
        v.findViewById(R.id.btn_changepwd).performClick();
        // With an always-true condition, the call returns at its first check.
        Stand.until("the page's answer", () -> true);
    }

    /** Clicks the view that shows the text, as a user taps it. */
    private static void click(Activity activity, int textId) {
        // Looking the view up by its shown text ties the tests to the labels, not to ids; the
        // assertion message names the text that was not found.
        View view = Stand.withText(activity.getWindow().getDecorView(), activity.getString(textId));
        assertNotNull(activity.getString(textId), view);
        view.performClick();
        Stand.until("the click", () -> true);
    }

    /** Each case: the three fields, then the name of the error the screen shows and of the field layout showing it. */
    private static void assertRules(String[][] cases, View screen, Consumer<String[]> enter) {
        android.content.res.Resources res = RuntimeEnvironment.getApplication().getResources();
        for (String[] c : cases) {
            enter.accept(c);
            // Resource names are resolved at run time in the com.teltario.aicam package, so a
            // renamed id or string fails here rather than at compile time.
            CharSequence error = ((TextInputLayout) screen.findViewById(res.getIdentifier(c[4], "id", "com.teltario.aicam"))).getError();
            // String.valueOf turns a missing error into "null", so a field without an error fails
            // with the string's name as the message.
            assertEquals(c[3], res.getString(res.getIdentifier(c[3], "string", "com.teltario.aicam")), String.valueOf(error));
        }
    }

    /** Waits for a shown alert whose message is the text (any alert that is no progress dialog when null). */
    private static Dialog waitForDialog(String text) {
        Stand.until("a dialog saying " + text, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // The check looks only at the latest dialog, so an older matching alert hidden by a
            // newer one never satisfies it.
            return d instanceof AlertDialog && d.isShowing() && (text == null || text.equals(Stand.message(d)));
        });
        // Returns the latest dialog again after the wait; a dialog shown in between would be
        // returned instead.
        return ShadowDialog.getLatestDialog();
    }

    private static String startedClass() {
        // getNextStartedActivity takes the intent off the queue, unlike the
        // peekNextStartedActivity used elsewhere, so each started screen is read once.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
    }
}
