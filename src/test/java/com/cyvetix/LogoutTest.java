/*
 * Signs ann in and fills each store that log-out should empty: an unread-count row, a
 * notification, a cache file, the Firebase user and the server's device token. It then checks the
 * confirmation dialog both ways. After Yes, it checks every store, that the sign-in screen follows
 * through the isLogin extra, and that a fresh start stays on the splash.
 */
package com.cyvetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.cyvetix.activity.MainActivity;
import com.cyvetix.activity.SplashActivity;
import com.cyvetix.database.DBHelper;
import com.cyvetix.firebase.MyListenerService;
import com.cyvetix.fragment.SigninFragment;
import com.cyvetix.utility.Utils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import backend.BackendServer;

/** J25: the drawer's log-out, its confirmation, and what it clears. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    private static final String EMAIL = "ann@client.test";
    private BackendServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = TestHost.prepare();
        // Creating the messaging service stores a push token in Utils, so after sign-in the server
        // can hold a deviceToken for log-out to remove.
        Robolectric.buildService(MyListenerService.class).create();
        TestHost.account(EMAIL, "ann", "Ann12345", 3, "1234");
    }

    private static int rows(String table) {
        // Reads the database that the app writes its unread counts to; try-with-resources closes
        // the cursor.
        try (Cursor cursor = new DBHelper(RuntimeEnvironment.getApplication(), "message_count_db")
                .getReadableDatabase().rawQuery("SELECT * FROM " + table, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void logoutAsksThenClearsEverythingAndTheNextStartAsksToSignIn() throws Exception {
        MainActivity main = (MainActivity) TestHost.signIn(EMAIL, "Ann12345");
        TestHost.enterPasscode(main, "1234");
        // Firebase holds a user before log-out, so the null at the end shows that the user was
        // signed out.
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNotNull(mServer.user(EMAIL).get("deviceToken"));
        // Something to clear: a notification with its unread row, and a cached file.
        Map<String, String> push = new HashMap<>();
        push.put("title", "CyveTix");
        push.put("message", "Lucia rejected your chat request.");
        push.put("req_type", "chat_request");
        push.put("chat_id", "c9");
        push.put("type", "3");
        push.put("status", "3");
        // A rejected chat request for chat c9, delivered as a push; the row count checked below
        // shows that it added one unread row.
        Robolectric.buildService(MyListenerService.class).create().get().onMessageReceived(new RemoteMessage("fcm", "m1", push));
        File cached = new File(main.getCacheDir(), "image.tmp");
        assertTrue(cached.createNewFile());
        // Exactly one row, so the zero after log-out shows a real delete.
        assertEquals(1, rows("table_message_count"));

        main.findViewById(R.id.textViewLogout).performClick();
        Dialog dialog = main.mLogoutDialog;
        assertEquals(main.getString(R.string.logout_confirmation), ((TextView) dialog.findViewById(R.id.dialogTitleTV)).getText());
        assertEquals(main.getString(R.string.logout_dialog_message), ((TextView) dialog.findViewById(R.id.dialogMessageTV)).getText());
        // No only closes the dialog; the stored auth token shows that nothing was cleared.
        dialog.findViewById(R.id.noBT).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(Utils.getInstance().containtsKey("auth_token"));

        main.findViewById(R.id.textViewLogout).performClick();
        main.mLogoutDialog.findViewById(R.id.yesBT).performClick();
        TestHost.waitFor(main::isFinishing);
        // The server's device token is gone too, not only the local data.
        assertNull(mServer.user(EMAIL).get("deviceToken"));
        assertFalse(Utils.getInstance().containtsKey("auth_token"));
        assertFalse(Utils.getInstance().containtsKey("passcode"));
        assertEquals(0, rows("table_message_count"));
        // The notification posted by the push above has been cancelled.
        assertEquals(0, shadowOf(main.getSystemService(NotificationManager.class)).getAllNotifications().size());
        assertFalse(cached.exists());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        Intent next = shadowOf(main).getNextStartedActivity();
        // isLogin makes the splash open the sign-in screen directly, as the next lines check.
        assertTrue(next.getBooleanExtra("isLogin", false));
        AppCompatActivity signIn = Robolectric.buildActivity(SplashActivity.class, next).setup().get();
        TestHost.settle(300);
        assertTrue(signIn.getSupportFragmentManager().findFragmentById(R.id.containerFL) instanceof SigninFragment);

        // The next start of the app does not open the main screen.
        Activity start = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // 3500 ms covers the splash delay; null afterwards means no MainActivity was started.
        TestHost.settle(3500);
        assertNull(shadowOf(start).getNextStartedActivity());
    }
}
