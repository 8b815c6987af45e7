/*
 * Exercises password recovery and change against the backend. The forgot-password form mails a new
 * password and restarts SplashActivity; a sign-in with the mailed password opens a reset form, and
 * afterwards only the password created there signs in. The settings path verifies the current
 * password before it accepts a new one. mActivity holds the current SplashActivity or
 * MainActivity, and every helper reads the fragment shown in it, so openSignIn or an explicit
 * assignment must set it before tap, type or showsSoon run. Server state is read back from
 * BackendServer user records and its mail log.
 */
package com.cyvetix;

import static com.cyvetix.TestHost.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvetix.activity.MainActivity;
import com.cyvetix.activity.SplashActivity;
import com.cyvetix.constants.Constants;
import com.cyvetix.fragment.ChangePasswordFragment;
import com.cyvetix.fragment.ForgotPasswordFragment;
import com.cyvetix.fragment.ResetPasswordFragment;
import com.cyvetix.fragment.SettingsFragment;
import com.cyvetix.fragment.SigninFragment;
import com.cyvetix.utility.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;

import java.net.InetAddress;
import java.net.ServerSocket;

/** J7: a forgotten password mailed anew and then reset, and the password changed in the settings. */
@RunWith(RobolectricTestRunner.class)
public class PasswordResetTest {

    private static final String EMAIL = "pia@password.test";
    /**
     * The server's literal text for a refused sign-in; showsSoon compares it as typed.
     */
    private static final String WRONG_LOGIN = "Wrong email, username or password.";

    private BackendServer mServer;
    /**
     * Replaced by openSignIn each time a new SplashActivity is built, or set to the MainActivity
     * that sign-in returns.
     */
    private AppCompatActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mServer = TestHost.prepare();
        TestHost.account(EMAIL, "pia", "Pia12345", 3, "3691");
    }

    /** Waits until the screen shows the text (a snack bar comes after the server's answer). */
    private void showsSoon(String text) {
        TestHost.waitFor(() -> TestHost.texts(mActivity.getWindow().getDecorView()).contains(text));
    }

    private void tap(int id) {
        shown(mActivity).getView().findViewById(id).performClick();
        TestHost.settle(1000);
    }

    private void type(int id, String text) {
        ((EditText) shown(mActivity).getView().findViewById(id)).setText(text);
    }

    /** The sign-in screen, as the app opens it for a signed-out user. */
    private void openSignIn(Intent intent) {
        // setup() takes the activity through create, start and resume; callers pass either an
        // isLogin flag or the intent the previous activity started.
        mActivity = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        TestHost.settle(300);
        assertTrue(shown(mActivity) instanceof SigninFragment);
    }

    private void signInWith(String password) {
        type(R.id.emailUsernameET, EMAIL);
        type(R.id.passwordET, password);
        tap(R.id.signInBT);
    }

    /** Waits for the notice dialog, checks what it says and closes it with its close button. */
    private void closeNotice(int message) {
        // Only a showing dialog that has a dialogBodyTV view counts, so a dialog without that body
        // view is passed over.
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialogBodyTV) != null);
        Dialog notice = ShadowDialog.getLatestDialog();
        // message is a string resource id, compared with the body's text.
        assertEquals(mActivity.getString(message),
                ((TextView) notice.findViewById(R.id.dialogBodyTV)).getText().toString());
        notice.findViewById(R.id.closeBT).performClick();
        TestHost.settle(500);
    }

    @Test
    public void aForgottenPasswordIsMailedAnewThenResetAndOnlyTheNewOneSignsIn() {
        openSignIn(new Intent().putExtra("isLogin", true));
        tap(R.id.forgotPasswordTV);
        assertTrue(shown(mActivity) instanceof ForgotPasswordFragment);
        type(R.id.usernameET, EMAIL);
        tap(R.id.submitBT);
        // The mailed password is taken from the server's last mail to Pia after the notice is
        // closed.
        closeNotice(R.string.forgot_password_message);
        String mailed = mServer.lastMailTo(EMAIL).get("password").getAsString();
        // Closing the notice starts a fresh SplashActivity and finishes the current one.
        Intent next = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(mActivity.isFinishing());

        openSignIn(next);
        signInWith("Pia12345");
        showsSoon(WRONG_LOGIN); // the old password is refused once a new one is mailed
        signInWith(mailed);
        // The mailed password is accepted, but it leads to the reset form rather than into the
        // app.
        TestHost.waitFor(() -> shown(mActivity) instanceof ResetPasswordFragment);
        type(R.id.passwordET, "Pia67890");
        // The confirmation swaps the last two digits, which gives the mismatch message.
        type(R.id.confirmPasswordET, "Pia67809");
        tap(R.id.createPasswordBT);
        showsSoon(mActivity.getString(R.string.password_doesnot_match_with_confirm_password));
        type(R.id.confirmPasswordET, "Pia67890");
        tap(R.id.createPasswordBT);
        closeNotice(R.string.new_password_generated);
        // The reset clears the stored auth_token and returns to the sign-in screen.
        assertFalse("the session is cleared", Utils.getInstance().containtsKey("auth_token"));
        assertTrue(shown(mActivity) instanceof SigninFragment);

        // Once reset, the mailed password is refused like the old one.
        signInWith(mailed);
        showsSoon(WRONG_LOGIN);
        signInWith("Pia67890");
        // A successful sign-in finishes SplashActivity and starts MainActivity.
        TestHost.waitFor(() -> mActivity.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theForgotPasswordScreenChecksTheAddressBeforeAnythingIsSent() {
        openSignIn(new Intent().putExtra("isLogin", true));
        tap(R.id.forgotPasswordTV);
        // The checks come in order: an empty field, then "pia", which is not an email, then an
        // address with no account; only the last answer comes from the server.
        tap(R.id.submitBT);
        showsSoon(mActivity.getString(R.string.enter_email));
        type(R.id.usernameET, "pia");
        tap(R.id.submitBT);
        showsSoon(mActivity.getString(R.string.invalid_email_address));
        type(R.id.usernameET, "nobody@password.test");
        tap(R.id.submitBT);
        showsSoon("No account is registered with this email or username.");
        // Nothing was mailed to Pia, and no password-reset flag is set locally.
        assertFalse(mServer.lastMailTo(EMAIL).has("password"));
        assertFalse(Utils.getInstance().getBool("isPasswordReset"));
    }

    @Test
    public void thePasswordIsChangedInTheSettingsAfterTheOldOneIsChecked() throws Exception {
        MainActivity main = (MainActivity) TestHost.signIn(EMAIL, "Pia12345");
        mActivity = main;
        // Pia's passcode 3691 unlocks the pad before the drawer is used.
        TestHost.enterPasscode(main, "3691");
        ListView menu = main.mDrawerLV;
        // Item 7 of the drawer is the settings entry, as the passcode test checks by its label.
        menu.performItemClick(menu.getAdapter().getView(7, null, menu), 7, 7);
        TestHost.settle(500);
        assertTrue(shown(mActivity) instanceof SettingsFragment);
        tap(R.id.lnrLayoutChangePassword);
        assertTrue(shown(mActivity) instanceof ChangePasswordFragment);

        type(R.id.passwordET, "Pia54321");
        tap(R.id.btnVerifyPassword);
        // A wrong current password keeps the new-password section hidden.
        showsSoon("The password is not correct.");
        assertFalse(shown(mActivity).getView().findViewById(R.id.rltLayoutChangePassword).isShown());
        type(R.id.passwordET, "Pia12345");
        tap(R.id.btnVerifyPassword);
        TestHost.waitFor(() -> shown(mActivity).getView().findViewById(R.id.rltLayoutChangePassword).isShown());

        // Unlike the other passwords here it has no capital letter or digit, and it is refused
        // with the password_validation message.
        type(R.id.edtTextPassword, "pianoforte");
        type(R.id.edtTextConfirmPassword, "pianoforte");
        tap(R.id.btnChangePassword);
        showsSoon(mActivity.getString(R.string.password_validation));
        // Only the first field changes, so the two fields now differ.
        type(R.id.edtTextPassword, "Pia24680");
        tap(R.id.btnChangePassword);
        showsSoon(mActivity.getString(R.string.password_doesnot_match_with_confirm_password));
        // None of the refused attempts changed the stored password.
        assertEquals("Pia12345", mServer.user(EMAIL).get("password").getAsString());

        // A server that takes the request and never answers: after one timeout the wait ends
        // with a message instead of the request being sent again and again.
        type(R.id.edtTextConfirmPassword, "Pia24680");
        // BASE_URL is a static field; it is swapped only for this one request and put back in
        // finally, so later steps and tests reach the test server again even if an assertion
        // fails.
        String server = Constants.BASE_URL;
        // Port 0 lets the system choose a free port, and the socket is bound to the loopback
        // address with a backlog of 1.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Constants.BASE_URL = "http://127.0.0.1:" + silent.getLocalPort();
            tap(R.id.btnChangePassword);
            TestHost.settle(9500);
            showsSoon(mActivity.getString(R.string.unable_to_connect_to_server));
        } finally {
            Constants.BASE_URL = server;
        }
        // The silent server never passed the request on, so the stored password is still the old
        // one.
        assertEquals("Pia12345", mServer.user(EMAIL).get("password").getAsString());

        // The same fields are sent again, now to the real test server.
        tap(R.id.btnChangePassword);
        TestHost.waitFor(() -> shown(mActivity) instanceof SettingsFragment);
        showsSoon(mActivity.getString(R.string.password_changed_successfully));
        // A fresh sign-in with the new password has to reach MainActivity.
        assertTrue(TestHost.signIn(EMAIL, "Pia24680") instanceof MainActivity);
    }
}
