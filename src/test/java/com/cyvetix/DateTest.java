/*
 * Robolectric tests that drive the client and the CyveTix through proposing, accepting,
 * rescheduling, cancelling and rejecting a date inside a chat. Each test first builds its starting
 * state by calling backend endpoints through TestHost with each user's token (`acceptedChat`, or
 * `agreedDate`, which builds on it). It then signs a user into the app and taps views, letting the
 * UI settle or polling with `waitFor` after each step. Assertions read the server's chat record,
 * its push log, and the toasts and dialogs shown.
 */
package com.cyvetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvetix.firebase.MyListenerService;
import com.cyvetix.fragment.ChattingFragment;
import com.cyvetix.utility.Utils;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lucasr.twowayview.TwoWayView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import backend.BackendServer;

/**
 * J14: inside a chat the client proposes a date, the CyveTix answers it; a date is rescheduled or
 * cancelled; each side's date list shows the date in its state.
 */
@RunWith(RobolectricTestRunner.class)
public class DateTest {

    /**
     * `CLIENT` is created in `setUp` with the password and passcode that `client()` uses. `LUCIA`
     * is signed in here but never created by this class.
     */
    private static final String CLIENT = "carlos@mail.test", LUCIA = "lucia@cyvetix.test";
    /**
     * A new backend for each test. The helpers read its user records, the client's chat list and
     * its log of sent pushes.
     */
    private BackendServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = TestHost.prepare();
        // The passcode "2580" has to match the one that `client()` enters after signing in.
        TestHost.account(CLIENT, "Carlos", "Carlos123", 3, "2580");
    }

    // ---- fixtures, made through the backend as the two users ----

    /** The day n days from today, as the app writes it (MM-dd-yyyy). */
    private static String day(int n) {
        // `Calendar.add` rolls over month and year ends, so `day(1)` on 12-31-2024 gives
        // 01-01-2025.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, n);
        // `Locale.US` keeps the digits and separators the same whatever the device's default
        // locale is.
        return new SimpleDateFormat("MM-dd-yyyy", Locale.US).format(c.getTime());
    }

    private String token(String email) {
        // Each backend call is authenticated as the user whose stored token is passed.
        return mServer.user(email).get("token").getAsString();
    }

    /** Carlos asked Lucia for a chat about tomorrow 6 to 7 PM, and she opened it. */
    private String acceptedChat() throws Exception {
        // The two ids are the tomorrow 6:00 and 6:30 PM slots that the confirm dialog later shows
        // already checked.
        TestHost.call("/chat_request", token(CLIENT), new JSONObject().put("email", LUCIA).put("willing_spend", "60")
                .put("dates", new JSONObject().put("date", day(1)).put("dateID", new JSONArray("[36,37]"))));
        // This takes the client's first chat, so it assumes the new request is his only chat at
        // this point.
        String id = chat().get("id").getAsString();
        // Each side marks the chat initiated with its own flag. After both calls the list shows it
        // as accepted, which is state 2 in the later assertions.
        TestHost.call("/chat_initiate", token(LUCIA), new JSONObject().put("chat_id", id).put("is_cyvetix_initiate", 1));
        TestHost.call("/chat_initiate", token(CLIENT), new JSONObject().put("chat_id", id).put("is_client_initiate", 1));
        return id;
    }

    /** ... and then they agreed on that date. */
    private String agreedDate() throws Exception {
        String id = acceptedChat();
        // Type 1 is a first date proposal; the reschedule test sends type 2. Lucia's status 1
        // answer below is what leaves the chat in state 6 with the date agreed.
        TestHost.call("/confirm_date", token(CLIENT), new JSONObject().put("chat_id", id).put("type", 1)
                .put("date", day(1)).put("dateID", new JSONArray("[36,37]")).put("date_contribution", 100));
        TestHost.call("/date_status/", token(LUCIA), new JSONObject().put("chat_id", id).put("status", 1).put("type", 1));
        return id;
    }

    private JsonObject chat() {
        // Read fresh from the server on each call, so `waitFor` lambdas see state changes made by
        // the app.
        return mServer.chatsOf(CLIENT).get(0);
    }

    private JsonObject lastPushTo(String email) {
        // The log is reversed so the loop returns the most recent push to that address. If there
        // is none, it returns null and the caller's dereference fails the test.
        List<JsonObject> pushes = mServer.pushes();
        Collections.reverse(pushes);
        for (JsonObject p : pushes)
            if (email.equals(p.get("to_email").getAsString()))
                return p.getAsJsonObject("data");
        return null;
    }

    /** The push reaches the device as Firebase messaging hands it over. */
    @SuppressWarnings("unchecked")
    private static void deliver(JsonObject data) {
        // `RemoteMessage` takes a map of data, so the push's data object is converted through
        // Gson's untyped `Map`.
        Map<String, String> map = new Gson().fromJson(data, Map.class);
        // A fresh service gets each push, and `onMessageReceived` is called directly, as Firebase
        // messaging would call it on a real device.
        Robolectric.buildService(MyListenerService.class).create().get()
                .onMessageReceived(new RemoteMessage("fcm", "m1", map));
        // The wait gives the app time to show its dialog or refresh its lists before the test
        // asserts.
        TestHost.settle(1000);
    }

    // ---- the app, as the user taps it ----

    /** Carlos signs in and lets the app use his location (the search screen saves it with its currency). */
    private static Activity client() {
        Activity a = TestHost.signIn(CLIENT, "Carlos123");
        TestHost.enterPasscode(a, "2580");
        // The latest dialog after entering the passcode is the location prompt, and tapping yes
        // grants it.
        tap(dialog(), R.id.yesBT);
        // The test blocks until the search screen has stored a non-empty currency code, so later
        // screens start from that saved state.
        TestHost.waitFor(() -> !Utils.getInstance().getString("currency_code").isEmpty());
        return a;
    }

    private static Activity lucia() {
        Activity a = TestHost.signIn(LUCIA, "Lucia1234");
        TestHost.enterPasscode(a, "1357");
        return a;
    }

    private static void menu(Activity a, int row) {
        ((ListView) a.findViewById(R.id.drawerLV)).performItemClick(null, row, row);
        TestHost.settle(300);
    }

    private static void tap(Object root, int id) {
        // Only an `Activity` or a `Dialog` is accepted; any other root fails the cast.
        View view = root instanceof Activity ? ((Activity) root).findViewById(id) : ((Dialog) root).findViewById(id);
        view.performClick();
        TestHost.settle(300);
    }

    private static Dialog dialog() {
        // This is the newest dialog, which may be a tutorial, a menu or a progress dialog rather
        // than the one wanted. `shownDialog` handles that case.
        return ShadowDialog.getLatestDialog();
    }

    /** The dialog on screen that shows this text (a screen behind may have shown a progress dialog since). */
    private static Dialog shownDialog(String text) {
        // The list is copied before reversing so Robolectric's own record is left untouched, and
        // it is searched newest first. Dismissed dialogs are skipped through `isShowing`.
        List<Dialog> shown = new ArrayList<>(ShadowDialog.getShownDialogs());
        Collections.reverse(shown);
        for (Dialog d : shown)
            if (d.isShowing() && texts(d).contains(text))
                return d;
        throw new AssertionError("no dialog shows " + text);
    }

    private static String texts(Object root) {
        // All text under the window's decor view is collected, so assertions can look for a string
        // anywhere on screen.
        return TestHost.texts(root instanceof Activity ? ((Activity) root).getWindow().getDecorView()
                : ((Dialog) root).getWindow().getDecorView());
    }

    /** The state that the first row of a chat or date list shows, once the list has loaded. */
    private static String rowState(Activity a, int listId, int state) {
        // The resource id is resolved to its text, then the test polls until the first row shows
        // exactly that text. The text is returned.
        String want = a.getString(state);
        TestHost.waitFor(() -> want.equals(rowStateNow(a, listId)));
        return want;
    }

    private static String rowStateNow(Activity a, int listId) {
        // Returning null for a missing or empty list keeps `waitFor` polling until the list has
        // loaded. Only the first child is read.
        RecyclerView list = a.findViewById(listId);
        if (list == null || list.getChildCount() == 0)
            return null;
        return ((TextView) list.getChildAt(0).findViewById(R.id.textViewChatStatus)).getText().toString();
    }

    /** Opens the drawer's list at row, waits for its first row to show state, and opens that row. */
    private static void openFromList(Activity a, int row, int listId, int state) {
        // The row's state is waited for before the click, so the tap lands on a loaded row rather
        // than an empty list.
        menu(a, row);
        rowState(a, listId, state);
        ((RecyclerView) a.findViewById(listId)).getChildAt(0).findViewById(R.id.rootLL).performClick();
        // Opening a row may fetch data and show dialogs, so this waits longer than a plain tap.
        TestHost.settle(1000);
    }

    /** The check marks of the time slots that a slot list shows. */
    private static List<Boolean> slots(Dialog d, int listId) {
        // A `RecyclerView` reports only the children it has laid out, so the result covers the
        // visible slots.
        RecyclerView list = d.findViewById(listId);
        List<Boolean> checks = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            checks.add(((CheckBox) list.getChildAt(i).findViewById(R.id.timeSlotsCB)).isChecked());
        return checks;
    }

    private static void tapSlot(Dialog d, int listId, int position) {
        ((RecyclerView) d.findViewById(listId)).getChildAt(position).performClick();
        TestHost.settle(200);
    }

    /** Continue: the cost estimate, then the contribution and Confirm. */
    private static void confirm(Dialog d, String contribution) {
        // The cost estimate has to pass first: only then does the contribution section become
        // visible. If the estimate is refused, this wait never succeeds, which is why the refusal
        // test taps the button itself.
        tap(d, R.id.costEstimateBT);
        TestHost.waitFor(() -> d.findViewById(R.id.requestChatLL).getVisibility() == View.VISIBLE);
        ((EditText) d.findViewById(R.id.edtTextDateContirbution)).setText(contribution);
        tap(d, R.id.requestChatBT);
    }

    /** In the open chat, the more menu's item (confirm or reschedule) that opens the date dialog. */
    private static Dialog dateDialog(Activity a, int item) {
        // The more menu opens as a dialog, and its item replaces it with the date dialog. The wait
        // ends once the newest dialog has the estimate button.
        tap(a, R.id.imageViewMoreMenu);
        tap(dialog(), item);
        TestHost.waitFor(() -> dialog().findViewById(R.id.costEstimateBT) != null);
        return dialog();
    }

    /** In the open chat, Reschedule: frees the agreed slots and takes the day after tomorrow from 7 to 8 PM. */
    private static Dialog reschedule(Activity a) {
        Dialog d = dateDialog(a, R.id.textViewRescheduleDate);
        // Slots 0 and 1 come checked with the agreed date, so tapping them unchecks them before
        // another day is picked.
        tapSlot(d, R.id.timeSlotsPMRV, 0);
        tapSlot(d, R.id.timeSlotsPMRV, 1);
        ((TwoWayView) d.findViewById(R.id.kbCalendarTWV)).performItemClick(null, 2, 2);
        TestHost.settle(300);
        tapSlot(d, R.id.timeSlotsPMRV, 2);
        tapSlot(d, R.id.timeSlotsPMRV, 3);
        assertEquals(Arrays.asList(false, false, true, true), slots(d, R.id.timeSlotsPMRV));
        return d;
    }

    @Test
    public void clientProposesADateInTheChatAndTheCyveTixAcceptsIt() throws Exception {
        acceptedChat();
        Activity a = client();
        // Drawer row 4 opens the client's chat list, where a chat opened by both sides shows as
        // accepted.
        openFromList(a, 4, R.id.mychatsRV, R.string.accepted);
        // the first time, the tutorial on confirming a date
        assertTrue(Utils.getInstance().getBool("is_confirm_date_tut_shown"));
        // Tapping the tutorial's image dismisses it, so the more menu can be reached.
        tap(dialog(), R.id.imageViewConfirmDate);
        Dialog d = dateDialog(a, R.id.textViewConfirmDate);
        // the slots asked for with the chat (tomorrow 6:00 and 6:30 PM) are chosen already
        assertEquals(Arrays.asList(true, true, false, false), slots(d, R.id.timeSlotsPMRV));
        confirm(d, "100");
        // The proposal moves the chat to state 9 and stores the date, the slot ids and the
        // contribution as proposed values, while the agreed fields stay unset.
        TestHost.waitFor(() -> chat().get("state").getAsInt() == 9);
        assertTrue(texts(dialog()).contains(a.getString(R.string.date_confirmation_dialog_message)));
        JsonObject held = chat();
        assertEquals(day(1), held.get("proposedDate").getAsString());
        assertEquals("[36,37]", held.get("proposedIds").toString());
        assertEquals(100, held.get("proposedContribution").getAsInt());
        assertEquals("5", lastPushTo(LUCIA).get("status").getAsString());
        tap(dialog(), R.id.btnOk);
        rowState(a, R.id.mychatsRV, R.string.date_proposed);

        // Lucia answers from her chat list
        Activity b = lucia();
        // On Lucia's drawer, row 1 is her chat list; opening a proposed chat shows the date
        // request dialog.
        openFromList(b, 1, R.id.myChatsRV, R.string.date_proposed);
        String request = texts(dialog());
        assertTrue(request.contains(b.getString(R.string.date_request)));
        assertTrue(request.contains("06:00 PM") && request.contains("100"));
        // Accepting moves the chat to state 6 and sends the client a push with status 1.
        tap(dialog(), R.id.buttonChat);
        TestHost.waitFor(() -> chat().get("state").getAsInt() == 6);
        assertTrue(chat().get("dateAccepted").getAsBoolean());
        assertEquals("1", lastPushTo(CLIENT).get("status").getAsString());
        // Row 2 is her date list, where the accepted date now appears under the client's name.
        menu(b, 2);
        rowState(b, R.id.myChatsRV, R.string.date);
        assertTrue(texts(b).contains("Carlos"));
    }

    @Test
    public void clientReschedulesFromMyDatesAndTheCyveTixAcceptsTheNewTime() throws Exception {
        agreedDate();
        Activity a = client();
        // The client's drawer row 5 lists his dates; an agreed date opens into its chat.
        openFromList(a, 5, R.id.mychatsRV, R.string.date);
        Dialog d = reschedule(a);
        assertTrue(texts(d).contains(a.getString(R.string.reschedule_your_date)));
        assertTrue(texts(d).contains(a.getString(R.string.reschedule_first_time)));
        confirm(d, "150");
        // A reschedule puts the chat in state 10 and increments the reschedule count from 0 to 1.
        TestHost.waitFor(() -> chat().get("state").getAsInt() == 10);
        assertEquals(day(2), chat().get("proposedDate").getAsString());
        assertEquals("[38,39]", chat().get("proposedIds").toString());
        assertEquals(1, chat().get("reschedules").getAsInt());
        tap(dialog(), R.id.btnOk);
        rowState(a, R.id.mychatsRV, R.string.reschedule);

        // Lucia accepts the new time from her date list
        Activity b = lucia();
        // Accepting the reschedule copies the proposed day and ids into the agreed `date` and
        // `ids`, and sends the client a push with status 9.
        openFromList(b, 2, R.id.myChatsRV, R.string.reschedule);
        assertTrue(texts(dialog()).contains("07:00 PM"));
        tap(dialog(), R.id.buttonChat);
        TestHost.waitFor(() -> chat().get("state").getAsInt() == 6);
        assertEquals(day(2), chat().get("date").getAsString());
        assertEquals("[38,39]", chat().get("ids").toString());
        assertEquals("9", lastPushTo(CLIENT).get("status").getAsString());
        rowState(b, R.id.myChatsRV, R.string.date);
    }

    @Test
    public void theConfirmDialogRefusesWhatItChecks() throws Exception {
        acceptedChat();
        Activity a = client();
        openFromList(a, 4, R.id.mychatsRV, R.string.accepted);
        tap(dialog(), R.id.imageViewConfirmDate);
        Dialog d = dateDialog(a, R.id.textViewConfirmDate);
        // Unchecking both preselected slots leaves none chosen, so the estimate step refuses and
        // the contribution section stays hidden.
        tapSlot(d, R.id.timeSlotsPMRV, 0);
        tapSlot(d, R.id.timeSlotsPMRV, 1);
        tap(d, R.id.costEstimateBT);
        assertEquals(a.getString(R.string.please_select_time_of_your_date), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, d.findViewById(R.id.requestChatLL).getVisibility());

        // With one slot checked again, the estimate passes, but an empty contribution is refused.
        tapSlot(d, R.id.timeSlotsPMRV, 0);
        confirm(d, "");
        assertEquals(a.getString(R.string.enter_date_contribution), ShadowToast.getTextOfLatestToast());
        // one slot, half an hour at 60 an hour: the estimate is 30 * 1.5 = 45, which is not enough
        ((EditText) d.findViewById(R.id.edtTextDateContirbution)).setText("45");
        tap(d, R.id.requestChatBT);
        // The refusal toast appends the estimate, so for one slot the text ends in " 45".
        assertEquals(a.getString(R.string.price_must_be_greater_than_your_estimated_price) + " 45",
                ShadowToast.getTextOfLatestToast());
        TestHost.settle(500);
        // Nothing was sent: the chat is still accepted (state 2) and the dialog stays open for
        // another try.
        assertEquals(2, chat().get("state").getAsInt());
        assertTrue(d.isShowing());
    }

    @Test
    public void afterTwoFreeReschedulesEachUsesAChatAndWithoutOneTheClientIsOfferedChats() throws Exception {
        String id = agreedDate();
        // Two reschedules are sent directly and Lucia answers each with status 2, using up the
        // free reschedules before the app makes a third.
        for (int i = 0; i < 2; i++) {
            TestHost.call("/confirm_date", token(CLIENT), new JSONObject().put("chat_id", id).put("type", 2)
                    .put("date", day(2)).put("dateID", new JSONArray("[38]")).put("date_contribution", 100));
            TestHost.call("/date_status/", token(LUCIA), new JSONObject().put("chat_id", id).put("status", 2).put("type", 2));
        }
        // Another request leaves Carlos one of his three free chats.
        TestHost.call("/chat_request", token(CLIENT), new JSONObject().put("email", "marco@cyvetix.test")
                .put("willing_spend", "60").put("dates", new JSONObject().put("date", day(1)).put("dateID", new JSONArray("[40]"))));
        Activity a = client();
        openFromList(a, 5, R.id.mychatsRV, R.string.date);
        Dialog d = reschedule(a);
        assertTrue(texts(d).contains(a.getString(R.string.reschedule_second_time)));
        confirm(d, "150");
        TestHost.waitFor(() -> chat().get("state").getAsInt() == 10);
        // The third reschedule brings the count to 3. The client started with 3 chats: the chat
        // with Lucia and the second request leave 1, and this reschedule takes it to 0.
        assertEquals(3, chat().get("reschedules").getAsInt());
        assertEquals(0, mServer.user(CLIENT).get("chatLeft").getAsInt());
        tap(dialog(), R.id.btnOk);

        // Lucia answers the third reschedule so the date can be rescheduled again, but the client
        // has no chats left.
        TestHost.call("/date_status/", token(LUCIA), new JSONObject().put("chat_id", id).put("status", 2).put("type", 2));
        openFromList(a, 5, R.id.mychatsRV, R.string.date);
        tap(a, R.id.imageViewMoreMenu);
        tap(dialog(), R.id.textViewRescheduleDate);
        // With no chats left, Reschedule shows the buy-chats offer instead of the date dialog, and
        // the count stays at 3.
        assertTrue(texts(dialog()).contains(a.getString(R.string.utils_buy_chats_title)));
        assertEquals(3, chat().get("reschedules").getAsInt());
    }

    @Test
    public void theCyveTixCancelsTheDateFromItsChat() throws Exception {
        agreedDate();
        Activity b = lucia();
        // Lucia opens the agreed date from her date list, drawer row 2.
        openFromList(b, 2, R.id.myChatsRV, R.string.date);
        tap(b, R.id.imageViewMoreMenu);
        tap(dialog(), R.id.textViewCancelDate);
        assertTrue(texts(dialog()).contains(b.getString(R.string.cancel_your_date_)));
        tap(dialog(), R.id.yesBT);
        // Cancelling puts the chat in state 8 and pushes status 17 with request type
        // `date_message` to the client.
        TestHost.waitFor(() -> chat().get("state").getAsInt() == 8);
        JsonObject push = lastPushTo(CLIENT);
        assertEquals("17", push.get("status").getAsString());
        assertEquals("date_message", push.get("req_type").getAsString());
        // back in her date list, the date shows as canceled
        rowState(b, R.id.myChatsRV, R.string.canceled);
    }

    @Test
    public void aCanceledDateClosesTheClientsOpenChat() throws Exception {
        String id = agreedDate();
        Activity a = client();
        openFromList(a, 5, R.id.mychatsRV, R.string.date);
        // The client is inside the date's chat when the cancellation arrives.
        assertTrue(((AppCompatActivity) a).getSupportFragmentManager()
                .findFragmentById(R.id.containerFL) instanceof ChattingFragment);
        // The cancellation is made through the backend, and its push is then handed to the
        // client's device by hand.
        TestHost.call("/cancel_date/" + id, token(LUCIA), new JSONObject());
        deliver(lastPushTo(CLIENT));
        rowState(a, R.id.mychatsRV, R.string.canceled);
        // On receiving the push, the app leaves the chat fragment and the list shows the date as
        // canceled.
        assertFalse(((AppCompatActivity) a).getSupportFragmentManager()
                .findFragmentById(R.id.containerFL) instanceof ChattingFragment);
    }

    @Test
    public void theCyveTixRejectsADateRequestThatAPushBrings() throws Exception {
        String id = acceptedChat();
        // Lucia is signed in before the proposal, so the request reaches her as a push while the
        // app is open.
        Activity b = lucia();
        TestHost.call("/confirm_date", token(CLIENT), new JSONObject().put("chat_id", id).put("type", 1)
                .put("date", day(1)).put("dateID", new JSONArray("[36,37]")).put("date_contribution", 100));
        deliver(lastPushTo(LUCIA));
        // The request dialog is found by its text, because a progress dialog may have been shown
        // after it.
        Dialog request = shownDialog(b.getString(R.string.date_request));
        assertTrue(texts(request).contains("06:00 PM"));
        tap(request, R.id.buttonReject);
        // rejected: the chat is an accepted chat again, without a date
        TestHost.waitFor(() -> chat().get("state").getAsInt() == 2);
        assertFalse(chat().get("dateAccepted").getAsBoolean());
        // Rejecting sends the client a push with status 2 and shows Lucia a toast confirming the
        // rejection.
        assertEquals("2", lastPushTo(CLIENT).get("status").getAsString());
        assertEquals(b.getString(R.string.date_request_has_been_rejected), ShadowToast.getTextOfLatestToast());
    }
}
