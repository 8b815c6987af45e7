/*
 * Exercises push handling end to end against the local backend that TestHost.prepare returns. A
 * backend call as one user makes the server record a push, which lastPushTo reads back. deliver
 * then hands that push's data to a fresh MyListenerService. After that the tests inspect the
 * Robolectric notification list, open dialogs, the drawer's unread marks and the screen a
 * notification tap opens. setUp must run first, since it starts the service with this
 * installation's push token, creates Ann and fixes the date used by every request.
 */
package com.cyvetix;

import static com.cyvetix.TestHost.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvetix.activity.MainActivity;
import com.cyvetix.firebase.MyListenerService;
import com.cyvetix.fragment.MyChatsFragmentWithClient;
import com.cyvetix.fragment.MyChatsWithCyveTixFragment;
import com.cyvetix.fragment.MyDatesWithClientFragment;
import com.cyvetix.utility.Utils;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.BackendServer;

/**
 * J23: pushes reach MyListenerService, which notifies, refreshes the open screens and lets a tap open
 * the screen that MainActivity.handleNotificationClick chooses. J26: the unread chat and date counts
 * that pushes add (DBHelper) and the menu shows (DrawerAdapter), until the list or chat is opened.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Ann is created in setUp. Lucia is never created here, yet she signs in with a password and
     * passcode, so the prepared backend must already know her.
     */
    private static final String ANN = "ann@client.test", LUCIA = "lucia@cyvetix.test";
    private BackendServer mServer;
    /**
     * Two days ahead in MM-dd-yyyy, the form the backend calls take; the date-request test formats
     * the same day as dd/MM/yyyy to match what the dialog shows.
     */
    private String mDay;
    /**
     * Robolectric's shadow of this manager records every notification posted, which notification()
     * and the block checks read.
     */
    private NotificationManager mNotifications;

    @Before
    public void setUp() throws Exception {
        // Each test starts from a freshly prepared backend, so chat lists and recorded pushes
        // begin empty of this test's traffic.
        mServer = TestHost.prepare();
        // The messaging service starts with this installation's push token, as on a device.
        Robolectric.buildService(MyListenerService.class).create();
        // The last argument is the passcode that the tests later pass to enterPasscode for Ann.
        TestHost.account(ANN, "ann", "Ann12345", 3, "1234");
        mDay = LocalDate.now().plusDays(2).format(DateTimeFormatter.ofPattern("MM-dd-yyyy"));
        mNotifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    /**
     * Every backend call is authenticated with the token the server keeps in that user's record,
     * so this must run after the account exists.
     */
    private String token(String email) {
        return mServer.user(email).get("token").getAsString();
    }

    /** Ann asks Lucia for a chat; answers the chat id. */
    private String chatRequest() throws Exception {
        // The slots 36 and 37 are the ones the date-request dialog later shows as 06:00 PM.
        TestHost.call("/chat_request", token(ANN), new JSONObject().put("email", LUCIA).put("willing_spend", "60")
                .put("dates", new JSONObject().put("date", mDay).put("dateID", new JSONArray().put(36).put(37))));
        // The newest chat is the last in Ann's list, so this answers the chat just requested even
        // when earlier ones exist.
        return mServer.chatsOf(ANN).get(mServer.chatsOf(ANN).size() - 1).get("id").getAsString();
    }

    private void accept(String chat) throws Exception {
        // Lucia's side accepting the request; the push this records goes to Ann.
        TestHost.call("/chat_initiate", token(LUCIA), new JSONObject().put("chat_id", chat).put("is_cyvetix_initiate", 1));
    }

    /**
     * Proposes the two consecutive slots from firstSlot, so 36 sends [36, 37]; the 120
     * contribution is what the dialog shows as "USD 120".
     */
    private void proposeDate(String chat, int type, int firstSlot) throws Exception {
        TestHost.call("/confirm_date", token(ANN), new JSONObject().put("chat_id", chat).put("date", mDay).put("type", type)
                .put("dateID", new JSONArray().put(firstSlot).put(firstSlot + 1)).put("date_contribution", 120));
    }

    /** The last push that the backend recorded for that user's device. */
    private JsonObject lastPushTo(String email) {
        // Only the most recent push is read, so each call to this must follow the backend call
        // whose push the test expects.
        List<JsonObject> pushes = mServer.pushes();
        JsonObject push = pushes.get(pushes.size() - 1);
        // Fails early if the latest push went to another user than the test expects.
        assertEquals(email, push.get("to_email").getAsString());
        return push;
    }

    /** Hands the push's data to the messaging service, as Firebase messaging does on the device. */
    private void deliver(JsonObject push) {
        // RemoteMessage carries a String map, so every value in the push's data must be a JSON
        // primitive for getAsString to work.
        Map<String, String> data = new HashMap<>();
        push.getAsJsonObject("data").entrySet().forEach(e -> data.put(e.getKey(), e.getValue().getAsString()));
        // A new service instance per delivery, as the system may create one per message; the
        // message id only has to differ between different payloads.
        Robolectric.buildService(MyListenerService.class).create().get()
                .onMessageReceived(new RemoteMessage("fcm-sender", "msg-" + data.hashCode(), data));
        // Gives the work the service posts to the main thread (notification, dialogs, list
        // refreshes) time to run before the test checks it.
        TestHost.settle(300);
    }

    private Notification notification() {
        // Exactly one notification is expected; a test that needs to check a later push clears the
        // manager first, as the block checks do.
        List<Notification> all = shadowOf(mNotifications).getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0);
    }

    /** Taps the notification; answers the main screen that it opens, past the passcode. */
    private AppCompatActivity tap(Notification notification, String passcode) throws Exception {
        // Sending the PendingIntent makes Robolectric record the activity start instead of
        // launching it, so the next line can read the intent.
        notification.contentIntent.send();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // The main screen is built from the notification's own intent, so it sees the extras that
        // choose the screen to open.
        AppCompatActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        TestHost.settle(300);
        // A fresh main screen asks for the passcode before showing any content.
        TestHost.enterPasscode(main, passcode);
        return main;
    }

    /** The menu rows that show the unread mark. */
    private static List<String> marked(Activity activity) {
        // Builds each drawer row with no view to reuse and reports the rows whose unread badge is
        // visible; the item's toString is the row's label.
        ListView drawer = activity.findViewById(R.id.drawerLV);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            View row = drawer.getAdapter().getView(i, null, drawer);
            if (row.findViewById(R.id.imageViewNotification).getVisibility() == View.VISIBLE)
                rows.add(drawer.getAdapter().getItem(i).toString());
        }
        return rows;
    }

    private static void menu(Activity activity, String item) {
        ListView drawer = activity.findViewById(R.id.drawerLV);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            // Clicks every row whose item equals the label, then waits a second for the chosen
            // screen and its data to load.
            if (item.equals(drawer.getAdapter().getItem(i)))
                drawer.performItemClick(null, i, i);
        }
        TestHost.settle(1000);
    }

    @Test
    public void chatRequestPushNotifiesMarksMyChatsAndItsTapOpensTheChats() throws Exception {
        Activity main = TestHost.signIn(LUCIA, "Lucia1234");
        TestHost.enterPasscode(main, "1357");
        chatRequest();
        JsonObject push = lastPushTo(LUCIA);
        assertEquals(Utils.getInstance().getString("firebase_token"), push.get("to").getAsString());
        // The status that the backend puts on a chat-request push.
        assertEquals("8", push.getAsJsonObject("data").get("status").getAsString());

        deliver(push);
        Notification notification = notification();
        assertEquals("CyveTix", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("ann sent you a chat request.", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(notification.sound);
        // Only the My Chats row carries the unread mark after a chat request.
        assertEquals(Arrays.asList("My Chats"), marked(main));

        // The signed-in screen is closed so the tap has to start a new MainActivity.
        main.finish();
        AppCompatActivity opened = tap(notification, "1357");
        TestHost.waitFor(() -> TestHost.texts(opened.getWindow().getDecorView()).contains("Pending"));
        assertTrue(shown(opened) instanceof MyChatsFragmentWithClient);
        assertTrue(TestHost.texts(opened.getWindow().getDecorView()).contains("ann"));
        // Opening the chat list clears the mark that the push set.
        assertEquals(Arrays.asList(), marked(opened));
    }

    @Test
    public void acceptedChatPushFollowsTheSoundChoiceAndItsDialogOpensTheClientsChats() throws Exception {
        // The request is made before Ann signs in, so the push that matters is the later one for
        // the acceptance.
        String chat = chatRequest();
        Activity main = TestHost.signIn(ANN, "Ann12345");
        TestHost.enterPasscode(main, "1234");
        // No on the location prompt that follows a client's unlock, so the drawer can be used.
        ShadowDialog.getLatestDialog().findViewById(R.id.noBT).performClick();
        menu(main, "Settings");
        main.findViewById(R.id.soundVibCB).performClick();
        // Unchecking the sound box clears the stored preference; waiting for it ensures the next
        // notification is built with it off.
        TestHost.waitFor(() -> !Utils.getInstance().getBool("is_app_sound_enabled"));

        accept(chat);
        deliver(lastPushTo(ANN));
        Notification notification = notification();
        assertEquals("Lucia accepted your chat request.", notification.extras.getString(Notification.EXTRA_TEXT));
        // With sound turned off, the notification carries neither a sound nor a vibration pattern.
        assertNull(notification.sound);
        assertNull(notification.vibrate);
        // The open app also shows an in-app dialog, whose edit button leads to the client's chat
        // list with the chat accepted.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.txtViewMessage)).getText().toString()
                .startsWith("Congratulations! Lucia has accepted your chat request. You can now chat with Lucia"));
        dialog.findViewById(R.id.buttonEdit).performClick();
        TestHost.waitFor(() -> TestHost.texts(main.getWindow().getDecorView()).contains("Accepted"));
        assertTrue(shown(main) instanceof MyChatsWithCyveTixFragment);

        // A block only tells an open chat to close: no notification.
        mNotifications.cancelAll();
        // Lucia blocks the chat; the resulting push to Ann is delivered while Ann's chat list is
        // open.
        TestHost.call("/block_user", token(LUCIA), new JSONObject().put("chat_id", chat).put("type", 4));
        deliver(lastPushTo(ANN));
        assertEquals(0, shadowOf(mNotifications).getAllNotifications().size());
    }

    @Test
    public void dateRequestPushAsksTheCyveTixAndItsTapOpensTheDates() throws Exception {
        String chat = chatRequest();
        accept(chat);
        Activity main = TestHost.signIn(LUCIA, "Lucia1234");
        TestHost.enterPasscode(main, "1357");
        proposeDate(chat, 1, 36);
        deliver(lastPushTo(LUCIA));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog shows the proposed day in dd/MM/yyyy, unlike the MM-dd-yyyy the backend
        // takes.
        String day = LocalDate.now().plusDays(2).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        assertEquals(day, ((TextView) dialog.findViewById(R.id.textViewDate)).getText().toString());
        // Slot 36, the first of the proposed pair, shows as 06:00 PM.
        assertEquals("06:00 PM", ((TextView) dialog.findViewById(R.id.textViewTime)).getText().toString());
        assertEquals("USD 120", ((TextView) dialog.findViewById(R.id.textViewSpend)).getText().toString());
        // The chat button in this dialog accepts the date: the backend marks it accepted and
        // records a push to Ann with status 1.
        dialog.findViewById(R.id.buttonChat).performClick();
        TestHost.waitFor(() -> mServer.chatsOf(LUCIA).get(0).get("dateAccepted").getAsBoolean());
        assertEquals("1", lastPushTo(ANN).getAsJsonObject("data").get("status").getAsString());

        // Ann's push is never delivered, so the single notification left is the date request, and
        // tapping it opens Lucia's date list.
        main.finish();
        AppCompatActivity opened = tap(notification(), "1357");
        TestHost.waitFor(() -> shown(opened) instanceof MyDatesWithClientFragment);
        TestHost.waitFor(() -> TestHost.texts(opened.getWindow().getDecorView()).contains("ann"));
    }

    /** The unread count that the first row of the open chat list shows, or null when it shows none. */
    private static String unread(Activity activity) {
        // Reads the first chat row; the count text counts only when its frame is visible,
        // otherwise the row shows no unread count.
        View row = ((RecyclerView) activity.findViewById(R.id.mychatsRV)).getChildAt(0);
        return row.findViewById(R.id.frmLayoutChatCount).getVisibility() != View.VISIBLE ? null
                : ((TextView) row.findViewById(R.id.txtViewChatCount)).getText().toString();
    }

    /** Lucia accepts Ann's chat; Ann signs in and opens My Chats. Answers her main screen. */
    private Activity chatsAfterAccept(String chat) throws Exception {
        // Lucia accepts before Ann signs in, so no push is delivered for the acceptance and the
        // list starts with no unread count.
        accept(chat);
        Activity main = TestHost.signIn(ANN, "Ann12345");
        TestHost.enterPasscode(main, "1234");
        menu(main, "My Chats");
        // The list is loaded once the accepted chat shows its state.
        TestHost.waitFor(() -> TestHost.texts(main.getWindow().getDecorView()).contains("Accepted"));
        return main;
    }

    @Test
    public void chatMessagePushRefreshesTheOpenChatsAndCountsUnreadUntilTheChatIsOpened() throws Exception {
        String chat = chatRequest();
        Activity main = chatsAfterAccept(chat);
        assertNull(unread(main));

        // Lucia's app sends the push for two new messages, as Utils.sendPushToOtherUser builds it.
        JSONObject data = new JSONObject().put("title", "CyveTix").put("message", "Lucia sent you a new message")
                .put("req_type", "chat_message").put("chatID", chat).put("message_count", "2")
                .put("notification_id", "77").put("type", "3").put("chat_type", "1").put("username", "Lucia");
        // Relays the push through the backend, which records it for lastPushTo; it is addressed to
        // Ann's device token and gives a message count of 2.
        TestHost.call("/push/send", token(LUCIA), new JSONObject().put("to",
                mServer.user(ANN).get("deviceToken").getAsString()).put("priority", "high").put("data", data));
        deliver(lastPushTo(ANN));
        // The open list refreshes on the push and shows the pushed count.
        TestHost.waitFor(() -> "2".equals(unread(main)));
        // Moving to another screen keeps the My Chats row marked, so the count outlives the list
        // being closed.
        menu(main, "My Account");
        assertEquals(Arrays.asList("My Chats"), marked(main));

        // Coming back to the list, the count is still 2 until the chat itself is opened.
        menu(main, "My Chats");
        TestHost.waitFor(() -> "2".equals(unread(main)));
        ((RecyclerView) main.findViewById(R.id.mychatsRV)).getChildAt(0).findViewById(R.id.rootLL).performClick();
        TestHost.settle(1000);
        // Going back from the chat returns to the list, where the count and the menu mark are now
        // both gone.
        main.onBackPressed();
        TestHost.waitFor(() -> shown(main) instanceof MyChatsWithCyveTixFragment);
        TestHost.waitFor(() -> TestHost.texts(main.getWindow().getDecorView()).contains("Accepted"));
        assertNull(unread(main));
        assertEquals(Arrays.asList(), marked(main));
    }

    @Test
    public void aBlockWhileTheConfirmDateTutorialShowsClosesTheChat() throws Exception {
        String chat = chatRequest();
        // Opening the accepted chat's row shows the notice that the chat has begun.
        Activity main = chatsAfterAccept(chat);
        ((RecyclerView) main.findViewById(R.id.mychatsRV)).getChildAt(0).findViewById(R.id.rootLL).performClick();
        TestHost.settle(300);
        // OK on the notice that the chat has begun puts up the tutorial.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        // The block arrives while the tutorial is still up, then its push is delivered to Ann.
        TestHost.call("/block_user", token(LUCIA), new JSONObject().put("chat_id", chat).put("type", 4));
        deliver(lastPushTo(ANN));
        // The tutorial's five seconds end after the chat has closed.
        TestHost.settle(3000);
        // The chat screen has closed back to the list, which shows the chat as Closed.
        assertTrue(shown(main) instanceof MyChatsWithCyveTixFragment);
        TestHost.waitFor(() -> TestHost.texts(main.getWindow().getDecorView()).contains("Closed"));
    }

    @Test
    public void pendingChatAndDateNotificationsAreMarkedOnTheirOwnRows() throws Exception {
        // The first date is proposed and accepted through the backend before Lucia signs in, so it
        // adds no unread count on this device.
        String chat = chatRequest();
        accept(chat);
        proposeDate(chat, 1, 36);
        TestHost.call("/date_status/", token(LUCIA), new JSONObject().put("chat_id", chat).put("status", 1).put("type", 1));
        Activity main = TestHost.signIn(LUCIA, "Lucia1234");
        TestHost.enterPasscode(main, "1357");
        // A second proposal with type 2 on slots 38 and 39 is delivered to the signed-in Lucia and
        // marks My Dates.
        proposeDate(chat, 2, 38);
        deliver(lastPushTo(LUCIA));
        // A second client's chat request to Lucia then marks My Chats, so both rows carry marks at
        // once.
        TestHost.account("bob@client.test", "bob", "Bob12345", 3, "5678");
        TestHost.call("/chat_request", token("bob@client.test"), new JSONObject().put("email", LUCIA)
                .put("willing_spend", "80").put("dates", new JSONObject().put("date", mDay)
                        .put("dateID", new JSONArray().put(38).put(39))));
        deliver(lastPushTo(LUCIA));
        assertEquals(Arrays.asList("My Chats", "My Dates"), marked(main));

        // Dismisses the dialog that the date proposal put up, so the drawer can be used.
        ShadowDialog.getLatestDialog().dismiss();
        menu(main, "My Dates");
        TestHost.waitFor(() -> shown(main) instanceof MyDatesWithClientFragment);
        // Opening My Dates clears only its own mark; My Chats stays marked.
        assertEquals(Arrays.asList("My Chats"), marked(main));
    }
}
