/*
 * Robolectric tests of the settings screen for a client account (type 3, passcode 1234), which
 * setUp creates, signs in and unlocks before it opens drawer row 7. Each test works through the
 * screen's views. It then checks the backend's stored user record, the values kept by Utils, or
 * both, so a change is checked on the server and locally. The helpers tapMenu, openSettings and
 * tapAndBack share mActivity, and each asserts which fragment is shown after its step.
 */
package com.cyvetix;

import static com.cyvetix.TestHost.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;

import com.cyvetix.activity.SplashActivity;
import com.cyvetix.fragment.ChangePasscodeFragment;
import com.cyvetix.fragment.ChangePasswordFragment;
import com.cyvetix.fragment.ClientAccountFragment;
import com.cyvetix.fragment.SettingsFragment;
import com.cyvetix.fragment.cyvetix.listing.ChooseLocationFragment;
import com.cyvetix.utility.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;

/** J19: the settings (sound, notifications, location), their links, and deleting the profile. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The email is both the sign-in name and the key used to read the user record back from
     * mServer.
     */
    private static final String EMAIL = "cleo@client.test";
    private BackendServer mServer;
    private Activity mActivity;

    @Before
    public void setUp() throws Exception {
        mServer = TestHost.prepare();
        TestHost.account(EMAIL, "cleoclient", "Cleo1234", 3, "1234");
        mActivity = TestHost.signIn(EMAIL, "Cleo1234");
        // The passcode pad has to be passed before the drawer can be used, so openSettings comes
        // last.
        TestHost.enterPasscode(mActivity, "1234");
        openSettings();
    }

    private void tapMenu(int position) {
        ListView drawer = mActivity.findViewById(R.id.drawerLV);
        // The row view comes from the adapter for the same position, and the position doubles as
        // the row id; settle follows so the fragment switch has run before shown() is read.
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        TestHost.settle(500);
    }

    private void openSettings() {
        // Row 7 of a client's drawer leads to settings; the assertion fails at once if the menu
        // order shifts.
        tapMenu(7);
        assertTrue(shown(mActivity) instanceof SettingsFragment);
    }

    private CheckBox box(int id) {
        return mActivity.findViewById(id);
    }

    private void tapAndBack(int id, Class<?> screen) {
        mActivity.findViewById(id).performClick();
        TestHost.settle(500);
        // The failure message holds the shown fragment's string, so a failing run names the screen
        // actually reached.
        assertTrue(String.valueOf(shown(mActivity)), screen.isInstance(shown(mActivity)));
        mActivity.onBackPressed();
        TestHost.settle(500);
        assertTrue(String.valueOf(shown(mActivity)), shown(mActivity) instanceof SettingsFragment);
    }

    @Test
    public void eachSettingIsSavedAndShownWhenTheScreenOpensAgain() {
        // Defaults for a new account: push and sound on, GPS location off.
        assertTrue(box(R.id.pushNotiCB).isChecked());
        assertTrue(box(R.id.soundVibCB).isChecked());
        assertFalse(box(R.id.currentLocationCB).isChecked());

        box(R.id.pushNotiCB).performClick();
        // Each tap waits for its own field on the server (notification 1 to 0, appSound 1 to 0,
        // currentLocation 0 to 1) before the next tap, so each request is checked on its own.
        TestHost.waitFor(() -> mServer.user(EMAIL).get("notification").getAsInt() == 0);
        box(R.id.soundVibCB).performClick();
        TestHost.waitFor(() -> mServer.user(EMAIL).get("appSound").getAsInt() == 0);
        box(R.id.currentLocationCB).performClick();
        TestHost.waitFor(() -> mServer.user(EMAIL).get("currentLocation").getAsInt() == 1);
        TestHost.waitFor(() -> !Utils.getInstance().getBool("is_push_enabled")
                && !Utils.getInstance().getBool("is_app_sound_enabled") && Utils.getInstance().getBool("is_location_from_gps"));

        // Going to the account screen and back rebuilds the settings fragment, so the boxes below
        // must be restored from saved state, not from the old views.
        tapMenu(2);
        assertTrue(shown(mActivity) instanceof ClientAccountFragment);
        openSettings();
        assertFalse(box(R.id.pushNotiCB).isChecked());
        assertFalse(box(R.id.soundVibCB).isChecked());
        assertTrue(box(R.id.currentLocationCB).isChecked());

        // A second tap switches back: the app sends the state it holds and keeps what the server answers.
        box(R.id.currentLocationCB).performClick();
        // is_custom_location turning true marks the reply as handled; by then the server holds 0
        // and the box is unchecked again.
        TestHost.waitFor(() -> Utils.getInstance().getBool("is_custom_location"));
        assertEquals(0, mServer.user(EMAIL).get("currentLocation").getAsInt());
        assertFalse(box(R.id.currentLocationCB).isChecked());
    }

    @Test
    public void theLinksOpenTheirScreensAndBackReturnsToSettings() {
        // tapAndBack asserts SettingsFragment after each link, so no link depends on the one
        // before it.
        tapAndBack(R.id.lnrLayoutChangePassword, ChangePasswordFragment.class);
        tapAndBack(R.id.lnrLayoutChangePasscode, ChangePasscodeFragment.class);
        tapAndBack(R.id.lnrLayoutChangeLocation, ChooseLocationFragment.class);
    }

    @Test
    public void deletingTheProfileAsksFirstThenDeletesItAndSignsOut() {
        mActivity.findViewById(R.id.btnDelete).performClick();
        // Declining with noBT must leave the server record in place and the settings screen shown.
        ShadowDialog.getLatestDialog().findViewById(R.id.noBT).performClick();
        TestHost.settle(500);
        assertNotNull(mServer.user(EMAIL));
        assertTrue(shown(mActivity) instanceof SettingsFragment);

        mActivity.findViewById(R.id.btnDelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yesBT).performClick();
        // Confirming with yesBT must remove the record, finish the activity and start
        // SplashActivity next.
        TestHost.waitFor(mActivity::isFinishing);
        assertNull(mServer.user(EMAIL));
        Intent next = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
    }
}
