/*
 * Signs ann in, answers the app's location question, and then runs by hand the services that the
 * app started, because Robolectric only records the starts. signIn drains the queue of started
 * services into mStarted. run builds each service from its recorded intent and delivers one start
 * command. The tests then read the location kept in AppData and the user record on BackendServer.
 * Locations on the server are compared as JSON text, with longitude first.
 */
package com.cyvetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.cyvetix.application.AppData;
import com.cyvetix.firebase.MyListenerService;
import com.cyvetix.services.LocationService;
import com.cyvetix.services.UpdateFCMTokenService;
import com.cyvetix.utility.Utils;
import com.google.gson.JsonElement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import backend.BackendServer;

/**
 * J24: LocationService keeps the device's location in AppData and reports it (/current_location);
 * UpdateFCMTokenService sends the push token that the messaging service was given (/update_device_token).
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceUpkeepTest {

    private static final String EMAIL = "ann@client.test";
    private BackendServer mServer;
    /**
     * Maps a service's class name to the intent that started it; if a service was started twice,
     * only its last intent is kept.
     */
    private final Map<String, Intent> mStarted = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        mServer = TestHost.prepare();
        TestHost.account(EMAIL, "ann", "Ann12345", 3, "1234");
    }

    /** Signs in and answers the result list's location question; keeps the services that the app started. */
    private void signIn(int answer) {
        android.app.Activity main = TestHost.signIn(EMAIL, "Ann12345");
        TestHost.enterPasscode(main, "1234");
        // answer is the id of the dialog button to press: yesBT makes the app follow the GPS and
        // noBT does not, as the is_location_from_gps checks in the tests show.
        ShadowDialog.getLatestDialog().findViewById(answer).performClick();
        TestHost.settle(500);
        Application app = RuntimeEnvironment.getApplication();
        // Each getNextStartedService call removes one intent, so the loop stops at the first null,
        // with the queue empty.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            mStarted.put(i.getComponent().getClassName(), i);
    }

    /** Runs a service that the app started, as the system does. */
    private void run(Class<? extends android.app.Service> service) {
        Intent intent = mStarted.get(service.getName());
        assertNotNull(service.getSimpleName() + " was not started", intent);
        // Flags 0 and start id 1, as for a first start.
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
        TestHost.settle(500);
    }

    private String serverLocation() {
        JsonElement location = mServer.user(EMAIL).get("location");
        // Null when the server holds no location, so a test can tell a location that was never
        // reported from any reported value.
        return location == null ? null : location.toString();
    }

    @Test
    public void locationIsKeptAndReportedAsTheDeviceMoves() {
        signIn(R.id.yesBT);
        assertTrue(Utils.getInstance().getBool("is_location_from_gps"));
        run(LocationService.class);
        AppData app = (AppData) RuntimeEnvironment.getApplication();
        assertEquals(40.4168, app.mLatlng.latitude, 1e-6);
        // A device at 40.4168, -3.7038 is stored on the server as [-3.7038,40.4168]: longitude,
        // then latitude.
        TestHost.waitFor(() -> "[-3.7038,40.4168]".equals(serverLocation()));

        TestHost.moveDevice(41.3874, 2.1686);
        // Moving the device is enough; the running service reports again without another start
        // command.
        TestHost.waitFor(() -> "[2.1686,41.3874]".equals(serverLocation()));
        assertEquals(2.1686, app.mLatlng.longitude, 1e-6);
    }

    @Test
    public void theServiceRestartedInANewProcessReportsTheNewLocation() {
        signIn(R.id.yesBT);
        TestHost.newProcess();
        TestHost.moveDevice(41.3874, 2.1686);
        // The system restarts the sticky service without an intent, and no screen opens.
        Robolectric.buildService(LocationService.class, null).create().startCommand(0, 1);
        TestHost.waitFor(() -> "[2.1686,41.3874]".equals(serverLocation()));
    }

    @Test
    public void aSearchedCityKeepsTheDeviceLocationToItself() {
        signIn(R.id.noBT);
        assertFalse(Utils.getInstance().getBool("is_location_from_gps"));
        run(LocationService.class);
        // AppData still holds a point, Madrid's longitude, even though it is never reported.
        assertEquals(-3.7038, ((AppData) RuntimeEnvironment.getApplication()).mLatlng.longitude, 1e-6);
        // Gives a report time to arrive before the test checks that none did.
        TestHost.settle(500);
        assertNull(serverLocation());
    }

    @Test
    public void pushTokenGivenAfterSignInReachesTheBackend() {
        signIn(R.id.noBT);
        assertNull(mServer.user(EMAIL).get("deviceToken"));
        // Firebase messaging hands the app its token.
        Robolectric.buildService(MyListenerService.class).create();
        // An empty token would make the final equality check prove nothing.
        String token = Utils.getInstance().getString("firebase_token");
        assertFalse(token.isEmpty());

        // UpdateFCMTokenService must be among the services started at sign-in; otherwise run fails
        // with its message.
        run(UpdateFCMTokenService.class);
        TestHost.waitFor(() -> mServer.user(EMAIL).get("deviceToken") != null);
        assertEquals(token, mServer.user(EMAIL).get("deviceToken").getAsString());
    }
}
