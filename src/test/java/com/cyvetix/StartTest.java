/*
 * Drives the app from a launch of SplashActivity under Robolectric and checks which fragment the
 * container shows after each step. A first run lands on the intro page, and each continue tap
 * moves to the next intro page until sign-in. A skip is kept, so a second launch goes straight to
 * sign-in. Every test begins with TestHost.prepare(), which empties the backend replacement and
 * clears the process singletons, so the tests do not depend on each other's order.
 */
package com.cyvetix;

import static com.cyvetix.TestHost.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AppCompatActivity;

import com.cyvetix.activity.SplashActivity;
import com.cyvetix.fragment.BecomeCyveTixFragment;
import com.cyvetix.fragment.DateFragment;
import com.cyvetix.fragment.PrivacyFragment;
import com.cyvetix.fragment.SigninFragment;
import com.cyvetix.utility.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J1: the splash, the intro pages on a first run, then sign-in. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private AppCompatActivity mActivity;

    @Before
    public void setUp() {
        TestHost.prepare();
    }

    /**
     * The 500 ms settle lets the fragment transaction and any network reply finish before the next
     * assertion reads shown().
     */
    private void tap(int id) {
        mActivity.findViewById(id).performClick();
        TestHost.settle(500);
    }

    @Test
    public void firstRunGoesThroughTheIntroPagesToSignIn() {
        mActivity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // 3500 ms is enough for the splash to run out and hand over to its first screen.
        TestHost.settle(3500);
        assertTrue(shown(mActivity) instanceof BecomeCyveTixFragment);
        assertEquals("en", Utils.getInstance().getString("lang"));
        // False because TestHost sets up a device with no fingerprint hardware.
        assertFalse(Utils.getInstance().getBool("is_fingerprint_available"));

        tap(R.id.continueBT);
        assertTrue(shown(mActivity) instanceof DateFragment);
        tap(R.id.continueBT);
        assertTrue(shown(mActivity) instanceof PrivacyFragment);
        tap(R.id.continueBT);
        assertTrue(shown(mActivity) instanceof SigninFragment);
    }

    @Test
    public void skipOnTheIntroIsRememberedAndTheNextStartOpensSignIn() {
        mActivity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestHost.settle(3500);
        tap(R.id.skipBT);
        assertTrue(shown(mActivity) instanceof SigninFragment);

        // This second SplashActivity is built without TestHost.newProcess(), so it starts over the
        // same saved data; it can only reach sign-in if the skip was stored.
        mActivity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestHost.settle(3500);
        assertTrue(shown(mActivity) instanceof SigninFragment);
    }
}
