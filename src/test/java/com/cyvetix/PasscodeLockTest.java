/*
 * Drives MainActivity through Robolectric to check the inactivity lock. A signed-in client unlocks
 * with the passcode, lets the main looper's clock run with no touches, and then expects a
 * PasscodeLockerFragment in place of the screen that was shown, with the left drawer locked
 * closed. Each test starts from the host and Nora's account prepared in setUp. signInAndUnlock
 * stores the activity in mMain, which touch, idle and drawerLocked then read. Unlocking by the
 * passcode pad or by a faked successful fingerprint scan must bring back the very same fragment
 * instance, which assertSame checks.
 */
package com.cyvetix;

import static com.cyvetix.TestHost.shown;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MotionEvent;

import com.cyvetix.activity.MainActivity;
import com.cyvetix.fragment.PasscodeLockerFragment;
import com.cyvetix.fragment.profile.registration.RegBecomeCyveTixFragment;
import com.cyvetix.fragment.cyvetix.listing.CyvetixResultListFragment;
import com.cyvetix.utility.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.time.Duration;

/** J5: the lock after the inactivity time, unlocked by the passcode or by the fingerprint. */
@RunWith(RobolectricTestRunner.class)
public class PasscodeLockTest {

    /**
     * Set by signInAndUnlock or by a test's own sign-in; drawerLocked dereferences it, so it must
     * be called after one of them.
     */
    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        // The host is prepared before any account is created on it.
        TestHost.prepare();
        // Nora's passcode 4826 is the one the passcode unlocks in this class type.
        TestHost.account("nora@lock.test", "nora", "Nora1234", 3, "4826");
    }

    /** Signs in, unlocks the passcode pad and answers the result list that the client then sees. */
    private Fragment signInAndUnlock() {
        // The cast fails with ClassCastException if the sign-in ends on another activity, as
        // Vera's does in the last test.
        mMain = (MainActivity) TestHost.signIn("nora@lock.test", "Nora1234");
        TestHost.enterPasscode(mMain, "4826");
        // The result list is checked before it is returned, so later assertSame calls compare
        // against the right fragment.
        assertTrue(shown(mMain) instanceof CyvetixResultListFragment);
        return shown(mMain);
    }

    /** A finger on the screen: the activity sees a user interaction. */
    private static void touch(Activity activity) {
        long now = SystemClock.uptimeMillis();
        // DOWN and UP share one timestamp and go through dispatchTouchEvent, the same entry point
        // a real finger reaches; (10, 10) lies near the window's top-left corner.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /** The device's side: a fingerprint sensor with one finger enrolled (before the app starts). */
    private static ShadowFingerprintManager fingerprintReader() {
        // Shadow.extract returns the Robolectric shadow behind the system FingerprintManager, so
        // the test decides what the hardware reports.
        ShadowFingerprintManager reader = Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        // This must run before signIn; the first test skips it and checks that the lock then hides
        // its fingerprint offer.
        reader.setIsHardwareDetected(true);
        reader.setDefaultFingerprints(1);
        return reader;
    }

    /** Time passes with nobody touching the screen. */
    private void idle(int minutes) {
        // idleFor advances the main looper's clock and runs every posted task that falls due in
        // that span, so a timer scheduled at the last touch fires here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes));
        TestHost.settle(300);
    }

    private boolean drawerLocked() {
        // Only LOCK_MODE_LOCKED_CLOSED on the left drawer counts; unlocked or locked-open modes
        // both give false.
        return mMain.mDrawerLayout.getDrawerLockMode(Gravity.LEFT) == DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
    }

    @Test
    public void fiveIdleMinutesLockTheScreenAndThePasscodeUnlocksIt() {
        Fragment list = signInAndUnlock();
        touch(mMain);
        // Worked timing: 4 idle minutes, a touch, then 4 more make 8 minutes in all, but never 5
        // since a touch, so the list must still be the same instance.
        idle(4);
        touch(mMain);
        idle(4);
        assertSame("each touch starts the five minutes again", list, shown(mMain));

        // Opened without animation, so isDrawerOpen is already true on the next line.
        mMain.mDrawerLayout.openDrawer(Gravity.LEFT, false);
        assertTrue(mMain.mDrawerLayout.isDrawerOpen(Gravity.LEFT));
        // This minute makes 4 + 1 = 5 since the last touch, the point where the lock appears.
        idle(1);
        assertTrue(shown(mMain) instanceof PasscodeLockerFragment);
        assertTrue("an open drawer is closed and locked", drawerLocked());
        assertTrue(TestHost.texts(shown(mMain).getView()).contains(mMain.getString(R.string.lb_enter_passcode)));
        assertFalse("no fingerprint hardware: no fingerprint offer",
                shown(mMain).getView().findViewById(R.id.useFingerPrintTV).isShown());

        // 4862 swaps the last two digits of the real passcode 4826.
        TestHost.enterPasscode(mMain, "4862");
        assertTrue("a wrong passcode keeps the lock", shown(mMain) instanceof PasscodeLockerFragment);
        TestHost.enterPasscode(mMain, "4826");
        // The lock returns the original list instance and releases the drawer.
        assertSame(list, shown(mMain));
        assertFalse(drawerLocked());
    }

    @Test
    public void theFingerprintDialogUnlocksTheScreen() {
        // The reader is set up before sign-in so the lock screen offers the fingerprint.
        ShadowFingerprintManager fingerprints = fingerprintReader();
        Fragment list = signInAndUnlock();
        touch(mMain);
        // A single touch followed by five straight idle minutes reaches the timeout.
        idle(5);
        assertTrue(shown(mMain) instanceof PasscodeLockerFragment);

        shown(mMain).getView().findViewById(R.id.useFingerPrintTV).performClick();
        TestHost.settle(300);
        // The dialog is found by its fragment tag; if it were absent, dialog would be null and
        // getDialog would throw NullPointerException.
        DialogFragment dialog = (DialogFragment) mMain.getSupportFragmentManager().findFragmentByTag("[DIGITUS_FPDIALOG]");
        assertTrue(dialog.getDialog().isShowing());
        // Reports a successful scan to the authentication the dialog started.
        fingerprints.authenticationSucceeds();
        TestHost.settle(500);
        assertSame(list, shown(mMain));
        assertFalse(drawerLocked());
        // The unlock leaves the flag is_finger_print_used set in the values Utils holds.
        assertTrue(Utils.getInstance().getBool("is_finger_print_used"));
    }

    @Test
    public void theLockLocksAClosedDrawerToo() {
        // The drawer is never opened here, so the locked mode must be applied to a closed drawer
        // as well.
        signInAndUnlock();
        touch(mMain);
        idle(5);
        assertTrue(shown(mMain) instanceof PasscodeLockerFragment);
        assertTrue(drawerLocked());
    }

    @Test
    public void afterAFingerprintUnlockTheLockOpensTheFingerprintDialogByItself() {
        ShadowFingerprintManager fingerprints = fingerprintReader();
        mMain = (MainActivity) TestHost.signIn("nora@lock.test", "Nora1234");
        // Right after sign-in the passcode pad's fingerprint link is reached through the activity;
        // this first fingerprint unlock is what the later lock reacts to.
        mMain.findViewById(R.id.useFingerPrintTV).performClick();
        TestHost.settle(300);
        fingerprints.authenticationSucceeds();
        TestHost.settle(1000);
        Fragment list = shown(mMain);
        assertTrue(list instanceof CyvetixResultListFragment);
        touch(mMain);
        idle(5);

        // There is no click on the link this time: the dialog must already be showing once the
        // five minutes run out.
        DialogFragment dialog = (DialogFragment) mMain.getSupportFragmentManager().findFragmentByTag("[DIGITUS_FPDIALOG]");
        assertTrue(dialog.getDialog().isShowing());
        fingerprints.authenticationSucceeds();
        TestHost.settle(500);
        assertSame(list, shown(mMain));
    }

    @Test
    public void theLockAlsoCoversAProfileBeingBuiltAndTheFingerprintUnlocksIt() throws Exception {
        ShadowFingerprintManager fingerprints = fingerprintReader();
        // Vera's account differs from Nora's in its fourth argument, and her sign-in ends on an
        // activity holding the registration form rather than MainActivity, so it is typed as
        // AppCompatActivity.
        TestHost.account("vera@lock.test", "vera", "Vera1234", 4, "7410");
        AppCompatActivity splash = (AppCompatActivity) TestHost.signIn("vera@lock.test", "Vera1234");
        Fragment form = splash.getSupportFragmentManager().findFragmentById(R.id.containerFL);
        assertTrue(form instanceof RegBecomeCyveTixFragment);
        touch(splash);
        idle(5);
        // The lock takes the form's place in the same containerFL container.
        Fragment lock = splash.getSupportFragmentManager().findFragmentById(R.id.containerFL);
        assertTrue(lock instanceof PasscodeLockerFragment);

        lock.getView().findViewById(R.id.useFingerPrintTV).performClick();
        TestHost.settle(300);
        fingerprints.authenticationSucceeds();
        TestHost.settle(500);
        // The fingerprint unlock must put back the same form instance that was being filled in.
        assertSame(form, splash.getSupportFragmentManager().findFragmentById(R.id.containerFL));
    }
}
