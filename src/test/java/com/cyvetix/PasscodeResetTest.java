/*
 * Checks two ways to replace Olga's passcode 2580 against the BackendServer returned by
 * TestHost.prepare. One is the forgotten-passcode path, reached from the lock, which checks her
 * username and password again before it takes a new passcode. The other is the change form in the
 * settings, which first verifies the old passcode. The helpers act on whatever fragment
 * shown(mMain) returns at call time, so each tap or type reaches the screen current at that step.
 * Assertions read both the server's stored user record and the local value kept by Utils, and
 * refused input must leave the server's passcode at 2580.
 */
package com.cyvetix;

import static com.cyvetix.TestHost.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.cyvetix.activity.MainActivity;
import com.cyvetix.fragment.ChangePasscodeFragment;
import com.cyvetix.fragment.ForgottenPasscodeFragment;
import com.cyvetix.fragment.HowItWorksFragment;
import com.cyvetix.fragment.PasscodeLockerFragment;
import com.cyvetix.fragment.ResetPasscodeFragment;
import com.cyvetix.fragment.SettingsFragment;
import com.cyvetix.fragment.cyvetix.listing.CyvetixResultListFragment;
import com.cyvetix.utility.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import backend.BackendServer;

/** J6: a forgotten passcode reset from the lock screen, and the passcode changed in the settings. */
@RunWith(RobolectricTestRunner.class)
public class PasscodeResetTest {

    private static final String EMAIL = "olga@reset.test";

    /**
     * Gives the tests the server's stored user record, read with user(EMAIL).
     */
    private BackendServer mServer;
    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        mServer = TestHost.prepare();
        TestHost.account(EMAIL, "olga", "Olga1234", 3, "2580");
        // Every test starts at the passcode pad; tests that need the app behind it enter 2580
        // themselves, while the refusal test goes straight to the pad's forgotten link.
        mMain = (MainActivity) TestHost.signIn(EMAIL, "Olga1234");
    }

    /** Waits until the screen shows the text (a snack bar comes after the server's answer). */
    private void showsSoon(String text) {
        // Texts are collected from the whole decor view and not only from the fragment's view, so
        // a snack bar shown over the window is found too.
        TestHost.waitFor(() -> TestHost.texts(mMain.getWindow().getDecorView()).contains(text));
    }

    private void tap(int id) {
        // The id is looked up in the fragment shown at call time, then TestHost.settle(1000) runs
        // before the next step.
        shown(mMain).getView().findViewById(id).performClick();
        TestHost.settle(1000);
    }

    private void type(int id, String text) {
        ((EditText) shown(mMain).getView().findViewById(id)).setText(text);
    }

    /** Types one digit into each of the four boxes. */
    private void typeDigits(String digits, int... ids) {
        // Box i gets character i of digits, so "9173" over four ids types 9, 1, 7 and 3; digits
        // shorter than ids throws StringIndexOutOfBoundsException.
        for (int i = 0; i < ids.length; i++)
            type(ids[i], digits.substring(i, i + 1));
    }

    private void typeNewPasscode(String passcode, String confirmation) {
        // The first row holds the new passcode and the second its confirmation.
        typeDigits(passcode, R.id.passcode1ET, R.id.passcode2ET, R.id.passcode3ET, R.id.passcode4ET);
        typeDigits(confirmation, R.id.confirmPasscode1ET, R.id.confirmPasscode2ET, R.id.confirmPasscode3ET,
                R.id.confirmPasscode4ET);
    }

    @Test
    public void aForgottenPasscodeIsResetFromTheInactivityLock() {
        TestHost.enterPasscode(mMain, "2580");
        long now = SystemClock.uptimeMillis();
        // A lone ACTION_DOWN marks the last interaction before the five idle minutes.
        mMain.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        TestHost.settle(300);
        assertTrue(shown(mMain) instanceof PasscodeLockerFragment);

        tap(R.id.forgottenTV);
        TestHost.waitFor(() -> shown(mMain) instanceof ForgottenPasscodeFragment);
        // Tapping the forgotten link already sets passcodeReset on the server, before any
        // credentials are typed.
        assertTrue(mServer.user(EMAIL).get("passcodeReset").getAsBoolean());
        // The username, not the email, is used to prove who she is.
        type(R.id.emailUsernameET, "olga");
        type(R.id.passwordET, "Olga1234");
        tap(R.id.continueBT);
        TestHost.waitFor(() -> shown(mMain) instanceof ResetPasscodeFragment);
        showsSoon(mMain.getString(R.string.create_passcode_title));

        typeNewPasscode("9173", "9173");
        tap(R.id.submitBT);
        // A matching pair saves the passcode, clears the server's reset flag and leads to
        // HowItWorksFragment.
        TestHost.waitFor(() -> shown(mMain) instanceof HowItWorksFragment);
        assertEquals("9173", mServer.user(EMAIL).get("passcode").getAsString());
        assertFalse(mServer.user(EMAIL).get("passcodeReset").getAsBoolean());
        assertEquals("9173", Utils.getInstance().getString("passcode"));

        // The start button starts a new MainActivity and finishes this one; the test builds the
        // new activity from the captured intent.
        tap(R.id.startBT);
        Intent next = shadowOf(mMain).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(mMain.isFinishing());
        mMain = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TestHost.settle(500);
        // With the reset done, the new activity shows the result list with no passcode pad in
        // front of it.
        assertTrue(shown(mMain) instanceof CyvetixResultListFragment);
    }

    @Test
    public void theResetRefusesAWrongPasswordAndPasscodesThatDiffer() {
        tap(R.id.forgottenTV);
        TestHost.waitFor(() -> shown(mMain) instanceof ForgottenPasscodeFragment);

        // Both fields are still empty, so the prompt for a username or email appears.
        tap(R.id.continueBT);
        showsSoon(mMain.getString(R.string.enter_username_or_email));
        type(R.id.emailUsernameET, EMAIL);
        type(R.id.passwordET, "Olga9999");
        tap(R.id.continueBT);
        // The server's refusal text is shown and the screen does not move on.
        showsSoon("Wrong email, username or password.");
        assertTrue(shown(mMain) instanceof ForgottenPasscodeFragment);

        type(R.id.passwordET, "Olga1234");
        tap(R.id.continueBT);
        TestHost.waitFor(() -> shown(mMain) instanceof ResetPasscodeFragment);
        // 9173 against 9137 differ in the last two digits, which gives the mismatch message.
        typeNewPasscode("9173", "9137");
        tap(R.id.submitBT);
        showsSoon(mMain.getString(R.string.passcode_doesnot_match));
        assertTrue(shown(mMain) instanceof ResetPasscodeFragment);
        assertEquals("2580", mServer.user(EMAIL).get("passcode").getAsString());

        // The same two digits in both rows are not a passcode.
        for (int id : new int[]{R.id.passcode3ET, R.id.passcode4ET, R.id.confirmPasscode3ET, R.id.confirmPasscode4ET})
            type(id, "");
        // Half-filled rows are refused with the enter-passcode prompt rather than the mismatch
        // message, and the server keeps 2580.
        tap(R.id.submitBT);
        showsSoon(mMain.getString(R.string.enter_passcode));
        assertTrue(shown(mMain) instanceof ResetPasscodeFragment);
        assertEquals("2580", mServer.user(EMAIL).get("passcode").getAsString());
    }

    @Test
    public void thePasscodeIsChangedInTheSettingsAfterTheOldOneIsChecked() {
        TestHost.enterPasscode(mMain, "2580");
        ListView menu = mMain.mDrawerLV;
        // Settings is item 7 of the drawer adapter; the click passes that item's view, position 7
        // and id 7.
        assertEquals("Settings", menu.getAdapter().getItem(7));
        menu.performItemClick(menu.getAdapter().getView(7, null, menu), 7, 7);
        TestHost.settle(500);
        assertTrue(shown(mMain) instanceof SettingsFragment);
        tap(R.id.lnrLayoutChangePasscode);
        assertTrue(shown(mMain) instanceof ChangePasscodeFragment);
        // The submit button is kept so its label can be read as the form moves from verifying to
        // changing.
        Button submit = shown(mMain).getView().findViewById(R.id.submitBT);
        int[] old = {R.id.oldPasscode1ET, R.id.oldPasscode2ET, R.id.oldPasscode3ET, R.id.oldPasscode4ET};

        // 2850 is a wrong old passcode: the label stays at verify and the new-passcode section
        // stays hidden.
        typeDigits("2850", old);
        tap(R.id.submitBT);
        assertEquals(mMain.getString(R.string.verify_passcode), submit.getText().toString());
        assertFalse(shown(mMain).getView().findViewById(R.id.rltLayoutChangePassword).isShown());

        typeDigits("2580", old);
        tap(R.id.submitBT);
        // The looper runs one more second before the new-passcode section is expected to be
        // visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shown(mMain).getView().findViewById(R.id.rltLayoutChangePassword).isShown());
        assertEquals(mMain.getString(R.string.change_passcode), submit.getText().toString());

        typeNewPasscode("1593", "1539");
        tap(R.id.submitBT);
        // A mismatched pair empties the first new-passcode box, and nothing reaches the server.
        assertEquals("", ((EditText) shown(mMain).getView().findViewById(R.id.passcode1ET)).getText().toString());
        assertEquals("2580", mServer.user(EMAIL).get("passcode").getAsString());

        typeNewPasscode("1593", "1593");
        tap(R.id.submitBT);
        // A matching pair returns to the settings with a confirmation and updates both the server
        // and Utils.
        TestHost.waitFor(() -> shown(mMain) instanceof SettingsFragment);
        showsSoon(mMain.getString(R.string.passcode_updated_succesfully));
        assertEquals("1593", mServer.user(EMAIL).get("passcode").getAsString());
        assertEquals("1593", Utils.getInstance().getString("passcode"));
    }
}
