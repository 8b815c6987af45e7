/*
 * Drives a client and CyveTix accounts through chat requests, the chat itself and both sides' chat
 * lists on one Robolectric device. It mixes app taps with direct backend calls that set up state
 * quickly. request, accept, token and chat talk to the backend and read its stored chats.
 * signInAs, openMenu, row, tap and menu work the app and wait through TestHost.settle. node and
 * messages read the shared Firebase replacement, and deliver and runStarted stand in for pushes
 * and for services the app started. Each test starts from setUp's fresh server and a client
 * holding 3 chats.
 */
package com.cyvetix;

import static com.cyvetix.TestHost.shown;
import static com.cyvetix.TestHost.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvetix.application.AppData;
import com.cyvetix.data.ChatModel;
import com.cyvetix.firebase.MyListenerService;
import com.cyvetix.fragment.ChatImageViewFragment;
import com.cyvetix.fragment.ChattingFragment;
import com.cyvetix.fragment.CyveTixProfileExpandableFragment;
import com.cyvetix.fragment.MyChatsFragmentWithClient;
import com.cyvetix.fragment.MyChatsWithCyveTixFragment;
import com.cyvetix.services.FirebaseTimeStampUpdateService;
import com.cyvetix.services.ImageDownloadService;
import com.cyvetix.utility.Utils;
import com.darsh.multipleimageselect.models.Image;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import backend.BackendServer;
import billing.StoreSwitch;

/**
 * J11 chat requests (accepted, rejected with a reason), J12 the chat itself (text, images, typing
 * and online state, an image saved, extended, reported, blocked, messages deleted) and J13 both
 * sides' chat lists. The client Ana and the seed CyveTix Lucia share this device, one after the
 * other; the Firebase replacement is one tree for both.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChatsTest.LegacyStorageRequest.class)
public class ChatsTest {

    /**
     * The device's download manager as Android 10+ runs it for an app made for Android 9 (legacy
     * storage): any folder may take a download; Robolectric allows only the standard ones.
     */
    @Implements(DownloadManager.Request.class)
    public static class LegacyStorageRequest extends ShadowDownloadManager.ShadowRequest {
        /**
         * Robolectric injects the real Request here, so the overridden builder method can hand
         * that same object back for chaining.
         */
        @RealObject
        private DownloadManager.Request mRequest;

        @Implementation
        @Override
        protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            // Resolves the public folder for the given type. mkdirs makes sure it exists before it
            // serves as the base, and does nothing when it is already there.
            File folder = Environment.getExternalStoragePublicDirectory(dirType);
            folder.mkdirs();
            // Sets the destination as that folder plus subPath, with no standard-folder check. The
            // image-save test relies on this when it expects a path ending in
            // CyveTix/media/tapas.png.
            setDestinationFromBase(folder, subPath);
            return mRequest;
        }
    }

    private BackendServer mServer;
    /**
     * The client's login token from setUp. request and direct backend calls made as the client use
     * it.
     */
    private String mAnaToken;

    @Before
    public void setUp() throws Exception {
        // A fresh server per test. The client starts with 3 chats, and each request made later
        // costs one of them.
        mServer = TestHost.prepare();
        TestHost.account("ana@client.test", "ana", "Ana12345", 3, "1234");
        mAnaToken = token("ana@client.test", "Ana12345");
    }

    // ---- helpers ----

    private static String string(int id) {
        // Resolves a string resource, so assertions compare against the app's own text rather than
        // copies of it.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static Dialog dialog() {
        // Returns the most recently shown dialog. Callers settle after the tap that opens one;
        // otherwise an older dialog comes back.
        return ShadowDialog.getLatestDialog();
    }

    private static String texts(Dialog dialog) {
        return TestHost.texts(dialog.getWindow().getDecorView());
    }

    private static String token(String email, String password) throws Exception {
        // Logs in at the backend and returns the token field of the answer.
        return TestHost.call("/auth/login", null, new JSONObject().put("email", email).put("password", password))
                .getString("token");
    }

    /** Ana's chat request, made straight at the backend; answers the chat's id. */
    private String request(String cyvetixEmail) throws Exception {
        // Today's date in MM-dd-yyyy with the US locale, so the text does not depend on the
        // device's locale.
        String day = new SimpleDateFormat("MM-dd-yyyy", Locale.US).format(new Date());
        // Each call costs the client one chat. After three calls setUp's 3 are spent, as the
        // request-rules test asserts.
        TestHost.call("/chat_request", mAnaToken, new JSONObject().put("email", cyvetixEmail)
                .put("willing_spend", "€ 90")
                .put("dates", new JSONObject().put("date", day).put("dateID", new JSONArray().put(38).put(39))));
        String cyvetixId = mServer.user(cyvetixEmail).get("id").getAsString();
        // The chat is found by matching its stored cyvetix field to that account's server id. If
        // several chats match, the first one in the list is returned.
        for (JsonObject chat : mServer.chatsOf("ana@client.test"))
            if (chat.get("cyvetix").getAsString().equals(cyvetixId))
                return chat.get("id").getAsString();
        throw new AssertionError("no chat with " + cyvetixEmail);
    }

    /** The CyveTix opens the request, which accepts it. */
    private static void accept(String chatId, String email, String password) throws Exception {
        // Sent with the CyveTix's own token. In the tests that check it, the chat's state moves
        // from 1 to 2 after this call.
        TestHost.call("/chat_initiate", token(email, password),
                new JSONObject().put("chat_id", chatId).put("is_cyvetix_initiate", 1));
    }

    private JsonObject chat(String id) {
        // Looks the chat up on every call, so each assertion sees the server's current fields and
        // not an earlier copy.
        for (JsonObject chat : mServer.chatsOf("ana@client.test"))
            if (chat.get("id").getAsString().equals(id))
                return chat;
        throw new AssertionError("no chat " + id);
    }

    /** Signs in through the app; the server learns the chat id (/firebase_id) as after a sign-up in the app. */
    private static Activity signInAs(String email, String password, String passcode) throws Exception {
        Activity main = TestHost.signIn(email, password);
        TestHost.enterPasscode(main, passcode);
        // The pause lets sign-in finish, so FirebaseAuth has a current user whose uid can be
        // registered. The call uses the auth_token the app stored.
        TestHost.settle(1000);
        TestHost.call("/firebase_id", Utils.getInstance().getString("auth_token"), new JSONObject()
                .put("firebase_email", email).put("firebase_password", password)
                .put("firebase_id", FirebaseAuth.getInstance().getCurrentUser().getUid()));
        return main;
    }

    private static void openMenu(Activity main, int row) {
        ListView drawer = main.findViewById(R.id.drawerLV);
        // The row serves as both position and id. The tests use 4 for the client's chat list, 1
        // for the CyveTix's chat list and 0 for the search.
        drawer.performItemClick(drawer.getChildAt(row), row, row);
        TestHost.settle(1500);
    }

    /** The row of the chat list that shows this user name. */
    private static View row(Activity main, int listId, String userName) {
        // The list fills asynchronously, so the wait requires the view, its adapter and at least
        // one item before the scan starts.
        TestHost.waitFor(() -> main.findViewById(listId) != null && ((RecyclerView) main.findViewById(listId)).getAdapter() != null
                && ((RecyclerView) main.findViewById(listId)).getAdapter().getItemCount() > 0);
        RecyclerView rows = main.findViewById(listId);
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            // Scrolling and settling bind the holder at position i.
            // findViewHolderForAdapterPosition returns only bound holders.
            rows.scrollToPosition(i);
            TestHost.settle(100);
            View row = rows.findViewHolderForAdapterPosition(i).itemView;
            if (userName.equals(((TextView) row.findViewById(R.id.usernameTV)).getText().toString()))
                return row;
        }
        // fail throws, so the return below only satisfies the compiler.
        fail("no row for " + userName + " in " + screen(main));
        return null;
    }

    /** A row with its delete icon shows its name and status with room, the icon to their right. */
    private static void assertTextsBeforeDelete(View row) {
        View name = row.findViewById(R.id.usernameTV), status = row.findViewById(R.id.textViewChatStatus);
        // Both texts must be laid out with a nonzero width.
        assertTrue(name.getWidth() > 0 && status.getWidth() > 0);
        // The delete icon must start at or after the right edge of the container that holds the
        // name, so it never overlaps the texts.
        assertTrue(row.findViewById(R.id.deleteIV).getLeft() >= ((View) name.getParent()).getRight());
    }

    private static void tap(View row) {
        // Clicks the row's rootLL child, then waits 1.5 s for the chat screen or a dialog to
        // appear.
        row.findViewById(R.id.rootLL).performClick();
        TestHost.settle(1500);
    }

    /** Ana opens her chat with Lucia from her list and confirms the notice of a first opening. */
    private static Activity clientInChat() throws Exception {
        Activity ana = signInAs("ana@client.test", "Ana12345", "1234");
        openMenu(ana, 4);
        tap(row(ana, R.id.mychatsRV, "Lucia"));
        // Dismisses the first-opening notice. Without this, the dialog would stay over the chat
        // screen.
        dialog().findViewById(R.id.btnOk).performClick();
        TestHost.settle(500);
        return ana;
    }

    private static void send(Activity main, String text) {
        ((EditText) main.findViewById(R.id.editTextEnterMessage)).setText(text);
        main.findViewById(R.id.imageViewSend).performClick();
        // Sets the text, taps send and waits half a second for the write to reach the Firebase
        // replacement.
        TestHost.settle(500);
    }

    /** Taps an option of the chat's menu sheet. */
    private static void menu(Activity main, int option) {
        // Opens the menu sheet first. The option is then looked up in that sheet, which is the
        // latest dialog.
        main.findViewById(R.id.imageViewMoreMenu).performClick();
        TestHost.settle(500);
        dialog().findViewById(option).performClick();
        TestHost.settle(1500);
    }

    /** A node of the Firebase replacement, as JSON. */
    private static JsonObject node(String path) {
        // A one-element array lets the anonymous listener write the result. If the listener never
        // fires, the empty object is returned.
        final JsonObject[] out = {new JsonObject()};
        // A single-value read. Idling the main looper below runs its callback before this method
        // returns.
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                out[0] = snapshot.getValue(JsonObject.class);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return out[0];
    }

    /** A chat's messages in the order sent, typing records left out. */
    private static List<ChatModel> messages(String chatId) {
        List<ChatModel> out = new ArrayList<>();
        // Messages live under chat/room_<chat id>, with one entry per record.
        for (Map.Entry<String, JsonElement> entry : node("chat/room_" + chatId).entrySet()) {
            ChatModel chat = new Gson().fromJson(entry.getValue(), ChatModel.class);
            // A record counts only when it is media or has text. This makes list index 0 the first
            // message sent in the tests.
            if (chat.media || !chat.message.isEmpty())
                out.add(chat);
        }
        return out;
    }

    /** Runs the service of that class that the app started, as the device does. */
    private static void runStarted(Class<? extends Service> service) {
        Application app = RuntimeEnvironment.getApplication();
        // Each lookup takes the next started-service intent. Intents for other services are
        // dropped until one for the requested class turns up.
        Intent intent = shadowOf(app).getNextStartedService();
        while (!intent.getComponent().getClassName().equals(service.getName()))
            intent = shadowOf(app).getNextStartedService();
        // Builds the service with the app's own intent, then creates it and delivers one start
        // with flags 0 and start id 1.
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
        TestHost.settle(200);
    }

    /** Hands a push that the server recorded to the app, as Firebase messaging does. */
    @SuppressWarnings("unchecked")
    private static void deliver(JsonObject push) {
        // The recorded push's data object becomes the string map that a RemoteMessage carries.
        Map<String, String> data = new Gson().fromJson(push.get("data"), Map.class);
        // A fresh listener service handles each delivered push. Sender and message id are fixed
        // values.
        Robolectric.buildService(MyListenerService.class).create().get()
                .onMessageReceived(new RemoteMessage("push", "m1", data));
        TestHost.settle(1000);
    }

    private JsonObject lastPush() {
        List<JsonObject> pushes = mServer.pushes();
        // The newest recorded push. With no pushes at all, get(-1) throws.
        return pushes.get(pushes.size() - 1);
    }

    /** The client's first screen: the search near the device, once the location is allowed. */
    private static Activity clientSearching() throws Exception {
        Activity ana = signInAs("ana@client.test", "Ana12345", "1234");
        // Accepts the location prompt, then waits for the search results to get an adapter.
        dialog().findViewById(R.id.yesBT).performClick();
        TestHost.waitFor(() -> ((ListView) ana.findViewById(R.id.cyvetixResultLV)).getAdapter() != null);
        return ana;
    }

    /** Opens a profile from the result list and taps its chat button. */
    private static void tapChatOnProfile(Activity ana, int row) {
        ((ListView) ana.findViewById(R.id.cyvetixResultLV)).performItemClick(null, row, row);
        // Waits for the profile's chat button to exist before the half-second settle and the tap.
        TestHost.waitFor(() -> ana.findViewById(R.id.chatBT) != null);
        TestHost.settle(500);
        ana.findViewById(R.id.chatBT).performClick();
        TestHost.settle(500);
    }

    /** In the time dialog: tomorrow, its first PM slots, then the cost estimate. */
    private static Dialog chooseTomorrowAndEstimate(int slots) {
        Dialog times = dialog();
        ((AdapterView<?>) times.findViewById(R.id.kbCalendarTWV)).performItemClick(null, 1, 1);
        TestHost.settle(300);
        RecyclerView pm = times.findViewById(R.id.timeSlotsPMRV);
        for (int i = 0; i < slots; i++) {
            pm.getChildAt(i).performClick();
            TestHost.settle(200);
        }
        // The dialog is returned still open, so callers can tap requestChatBT or read its
        // messages.
        times.findViewById(R.id.costEstimateBT).performClick();
        TestHost.settle(1000);
        return times;
    }

    // ---- J11: chat requests ----

    @Test
    public void aClientAsksForAChatAndTheCyveTixAcceptsIt() throws Exception {
        Activity ana = clientSearching();
        tapChatOnProfile(ana, 0);
        Dialog times = chooseTomorrowAndEstimate(2);
        // This is the one UI-made request; the other tests create requests through the request
        // helper.
        times.findViewById(R.id.requestChatBT).performClick();
        TestHost.settle(1000);
        assertTrue(texts(dialog()).contains(string(R.string.utils_chat_request_sent_title)));
        JsonObject chat = mServer.chatsOf("ana@client.test").get(0);
        // The new request has state 1, its two ids come from the two PM slots picked, and the
        // client's chats fall from 3 to 2.
        assertEquals(1, chat.get("state").getAsInt());
        assertEquals("[36,37]", chat.get("ids").toString());
        assertEquals(2, mServer.user("ana@client.test").get("chatLeft").getAsInt());

        // Lucia is told by a push: her menu marks My chats, whose row opens the request.
        Activity lucia = signInAs("lucia@cyvetix.test", "Lucia1234", "1357");
        // The newest push is the one the request produced. Delivering it marks drawer row 1, her
        // chat list.
        deliver(lastPush());
        ListView menu = lucia.findViewById(R.id.drawerLV);
        assertEquals(View.VISIBLE, menu.getChildAt(1).findViewById(R.id.imageViewNotification).getVisibility());
        openMenu(lucia, 1);
        assertTrue(shown(lucia) instanceof MyChatsFragmentWithClient);
        assertTrue(TestHost.texts(row(lucia, R.id.myChatsRV, "ana")).contains(string(R.string.pending)));
        tap(row(lucia, R.id.myChatsRV, "ana"));
        // The request dialog shows the client's willing-to-spend amount, the € 90 that request()
        // also sends.
        assertTrue(texts(dialog()).contains("€ 90"));
        dialog().findViewById(R.id.buttonChat).performClick();
        TestHost.settle(1500);
        assertTrue(shown(lucia) instanceof ChattingFragment);
        // Opening the request moves to the chat with a congratulation dialog and sets the chat's
        // state to 2.
        assertTrue(texts(dialog()).contains(string(R.string.congratulation)));
        assertEquals(2, chat(chat.get("id").getAsString()).get("state").getAsInt());

        // Ana hears of it and finds the chat accepted in her list.
        ana = signInAs("ana@client.test", "Ana12345", "1234");
        // The push from the acceptance raises a dialog naming the CyveTix. Its edit button leads
        // to the client's chat list.
        deliver(lastPush());
        Dialog accepted = dialog();
        assertTrue(texts(accepted).contains("Lucia " + string(R.string.chat_has_accepted)));
        accepted.findViewById(R.id.buttonEdit).performClick();
        TestHost.settle(1500);
        assertTrue(shown(ana) instanceof MyChatsWithCyveTixFragment);
        assertTrue(TestHost.texts(row(ana, R.id.mychatsRV, "Lucia")).contains(string(R.string.accepted)));
    }

    @Test
    public void theCyveTixRejectsARequestWithAReason() throws Exception {
        String chatId = request("lucia@cyvetix.test");
        Activity lucia = signInAs("lucia@cyvetix.test", "Lucia1234", "1357");
        openMenu(lucia, 1);
        tap(row(lucia, R.id.myChatsRV, "ana"));
        dialog().findViewById(R.id.buttonReject).performClick();
        TestHost.settle(300);
        Dialog reasons = dialog();
        // Submitting with no reason picked shows a prompt and leaves the chat at state 1.
        reasons.findViewById(R.id.btnSubmit).performClick();
        TestHost.settle(500);
        assertTrue(screen(lucia).contains(string(R.string.please_select_one_reason)));
        assertEquals(1, chat(chatId).get("state").getAsInt());

        ListView list = reasons.findViewById(R.id.listViewRejectReason);
        // The third reason row is picked. Its text, The location is too far, is stored as
        // rejectReason, and the state becomes 3.
        list.performItemClick(list.getChildAt(2), 2, 2);
        reasons.findViewById(R.id.btnSubmit).performClick();
        TestHost.settle(1500);
        assertEquals(3, chat(chatId).get("state").getAsInt());
        assertEquals("The location is too far", chat(chatId).get("rejectReason").getAsString());
        assertTrue(TestHost.texts(row(lucia, R.id.myChatsRV, "ana")).contains(string(R.string.rejected)));

        Activity ana = signInAs("ana@client.test", "Ana12345", "1234");
        // The client gets the rejection push. Both her list row and the dialog opened from it
        // carry the reason.
        deliver(lastPush());
        openMenu(ana, 4);
        assertTrue(TestHost.texts(row(ana, R.id.mychatsRV, "Lucia")).contains("The location is too far"));
        tap(row(ana, R.id.mychatsRV, "Lucia"));
        assertTrue(texts(dialog()).contains(string(R.string.rejected_reason) + "The location is too far"));
    }

    @Test
    public void theChatButtonKeepsToTheRequestRules() throws Exception {
        Activity ana = clientSearching();
        tapChatOnProfile(ana, 0);
        // Estimating with zero slots picked raises a toast and sends nothing. The cross then
        // closes the dialog.
        chooseTomorrowAndEstimate(0);
        assertEquals(string(R.string.please_select_time_of_your_date), ShadowToast.getTextOfLatestToast());
        dialog().findViewById(R.id.crossTV).performClick();

        // Marco has her pending request, Lucia rejected one, Emma has the last free chat.
        request("marco@cyvetix.test");
        // The inner request() runs first, so this rejects a fresh request. Three requests in all
        // bring chatLeft from 3 to 0, the rejected one included.
        TestHost.call("/chat_reject", token("lucia@cyvetix.test", "Lucia1234"), new JSONObject()
                .put("chat_id", request("lucia@cyvetix.test")).put("reject_reason", "I am not available"));
        request("emma@cyvetix.test");
        assertEquals(0, mServer.user("ana@client.test").get("chatLeft").getAsInt());

        openMenu(ana, 0);
        TestHost.waitFor(() -> ((ListView) ana.findViewById(R.id.cyvetixResultLV)).getAdapter() != null);
        ((ListView) ana.findViewById(R.id.cyvetixResultLV)).performItemClick(null, 1, 1);
        TestHost.settle(1500);
        assertTrue(screen(ana).contains(string(R.string.proposal_sent)));
        assertEquals(View.GONE, ana.findViewById(R.id.chatBT).getVisibility());

        openMenu(ana, 0);
        TestHost.waitFor(() -> ((ListView) ana.findViewById(R.id.cyvetixResultLV)).getAdapter() != null);
        // With no chats left, the first result's chat button opens the buy-chats dialog instead of
        // the time dialog.
        tapChatOnProfile(ana, 0);
        assertTrue(texts(dialog()).contains(string(R.string.utils_buy_chats_title)));
    }

    // ---- J12: the chat ----

    @Test
    public void theClientAndTheCyveTixExchangeTextAndImages() throws Exception {
        String chatId = request("lucia@cyvetix.test");
        accept(chatId, "lucia@cyvetix.test", "Lucia1234");
        // The CyveTix signs in, and the profile screen starts the timestamp service, which
        // runStarted then runs by hand.
        signInAs("lucia@cyvetix.test", "Lucia1234", "1357");
        // Her profile screen marks her as seen in her chats.
        runStarted(FirebaseTimeStampUpdateService.class);
        // Her uid appears under online_status/room_<chat id>, the chat's online record.
        assertTrue(node("online_status/room_" + chatId).has(FirebaseAuth.getInstance().getCurrentUser().getUid()));

        Activity ana = clientInChat();
        String anaId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The push count before the first message is the baseline for both push checks below.
        int pushes = mServer.pushes().size();
        send(ana, "Hola Lucia");
        assertEquals("Hola Lucia", messages(chatId).get(0).message);
        assertEquals(anaId, messages(chatId).get(0).fromUserID);
        assertTrue(screen(ana).contains("Hola Lucia"));
        // Lucia is not in the chat, so she is told by a push.
        assertEquals(pushes + 1, mServer.pushes().size());
        JsonObject push = lastPush().getAsJsonObject("data");
        assertEquals("chat_message", push.get("req_type").getAsString());
        assertEquals(chatId, push.get("chatID").getAsString());
        assertEquals("4", push.get("type").getAsString());

        // Both activities stay alive on the one device. The client's screen therefore still
        // updates from the shared Firebase replacement while the CyveTix types.
        Activity lucia = signInAs("lucia@cyvetix.test", "Lucia1234", "1357");
        openMenu(lucia, 1);
        tap(row(lucia, R.id.myChatsRV, "ana"));
        assertTrue(screen(lucia).contains("Hola Lucia"));
        ((EditText) lucia.findViewById(R.id.editTextEnterMessage)).setText("Ho");
        TestHost.settle(300);
        // Two typed letters, with no message sent, are enough to show the typing line on the
        // client's screen.
        assertEquals(View.VISIBLE, ana.findViewById(R.id.textViewTypingStatus).getVisibility());
        send(lucia, "Hola Ana");
        assertTrue(screen(ana).contains("Hola Ana"));
        // Ana's chat is open and beating, so no push.
        assertEquals(pushes + 1, mServer.pushes().size());

        // Ana picks a picture in the gallery, previews it and sends it.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tapas.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ana.findViewById(R.id.imageViewUploadImage).performClick();
        // The upload button launches the image picker for a result. Answering it with an images
        // list of one picture fills the preview.
        Intent gallery = shadowOf(ana).getNextStartedActivityForResult().intent;
        ArrayList<Image> picked = new ArrayList<>();
        picked.add(new Image(1, "tapas.png", picture.getPath(), true));
        shadowOf(ana).receiveResult(gallery, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("images", picked));
        TestHost.settle(1000);
        ana.findViewById(R.id.imageViewSend).performClick();
        TestHost.settle(2000);
        // Index 2: two text messages came first, so the image is the third record. It holds an
        // https link to the uploaded file.
        ChatModel image = messages(chatId).get(2);
        assertTrue(image.media);
        assertTrue(image.image_path, image.image_path.startsWith("https://") && image.image_path.contains("tapas.png"));

        // Lucia opens it full size and saves it to the phone.
        ListView chat = lucia.findViewById(R.id.chatLV);
        // The CyveTix's list has the same three entries, and tapping the third opens the picture
        // full size.
        assertEquals(3, chat.getAdapter().getCount());
        chat.performItemClick(null, 2, 2);
        TestHost.settle(1000);
        assertTrue(shown(lucia) instanceof ChatImageViewFragment);
        lucia.findViewById(R.id.frameDownload).performClick();
        runStarted(ImageDownloadService.class);
        Application app = RuntimeEnvironment.getApplication();
        DownloadManager manager = app.getSystemService(DownloadManager.class);
        // The latest download request must point at the image's link and at a path ending in the
        // media folder, which the shadow above allows.
        DownloadManager.Request saved = shadowOf(manager).getRequest(shadowOf(manager).getRequestCount() - 1);
        assertEquals(image.image_path, shadowOf(saved).getUri().toString());
        assertTrue(shadowOf(saved).getDestination().getPath().endsWith("CyveTix/media/tapas.png"));
        // The completion broadcast makes the app show its saved-to toast.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        TestHost.settle(300);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(string(R.string.image_have_been_saved_to)));
    }

    @Test
    public void theClientsChatHeaderShowsTheRowsDistance() throws Exception {
        accept(request("lucia@cyvetix.test"), "lucia@cyvetix.test", "Lucia1234");
        Activity ana = signInAs("ana@client.test", "Ana12345", "1234");
        openMenu(ana, 4);
        View row = row(ana, R.id.mychatsRV, "Lucia");
        // The distance is read from the list row before the tap. The chat header must then show
        // the same text.
        String distance = ((TextView) row.findViewById(R.id.distanceTV)).getText().toString();
        tap(row);
        assertTrue(shown(ana) instanceof ChattingFragment);
        assertEquals(distance, ((TextView) ana.findViewById(R.id.distanceTV)).getText().toString());
    }

    @Test
    public void anExpiredChatIsPausedUntilTheClientExtendsIt() throws Exception {
        String chatId = request("lucia@cyvetix.test");
        accept(chatId, "lucia@cyvetix.test", "Lucia1234");
        // Two more requests bring chatLeft to 0. The clock then moves 25 hours, 25 × 3,600,000 ms,
        // so the accepted chat has expired.
        request("marco@cyvetix.test");
        request("emma@cyvetix.test");
        mServer.advanceClock(25 * 3600_000L);
        Activity ana = clientInChat();
        assertEquals(View.VISIBLE, ana.findViewById(R.id.textViewDisabled).getVisibility());

        menu(ana, R.id.textViewExtendDate);
        // With no chats left, extending fails with a toast and the chat stays disabled.
        assertEquals("You have no chats left. Buy chats to continue.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, ana.findViewById(R.id.textViewDisabled).getVisibility());

        StoreSwitch.setPaid(true);
        // Row 0 adds 5 chats, and the chat is reopened from the list.
        TestHost.buyChats(ana, 0);
        openMenu(ana, 4);
        tap(row(ana, R.id.mychatsRV, "Lucia"));
        menu(ana, R.id.textViewExtendDate);
        assertEquals(View.GONE, ana.findViewById(R.id.textViewDisabled).getVisibility());
        // 3 − 3 requests + 5 bought − 1 extension = 4, and the chat is back at state 2.
        assertEquals(4, mServer.user("ana@client.test").get("chatLeft").getAsInt());
        assertEquals(2, chat(chatId).get("state").getAsInt());
        send(ana, "Still there?");
        // No message was sent before, so the new text is record 0.
        assertEquals("Still there?", messages(chatId).get(0).message);
    }

    @Test
    public void theClientReportsAProblemAndBlocksTheCyveTix() throws Exception {
        String chatId = request("lucia@cyvetix.test");
        accept(chatId, "lucia@cyvetix.test", "Lucia1234");
        Activity ana = clientInChat();
        ana.findViewById(R.id.profileImageIV).performClick();
        TestHost.settle(1500);
        assertTrue(shown(ana) instanceof CyveTixProfileExpandableFragment);
        // The profile's availability section is expanded, so its text joins the screen dump.
        TestHost.tap(ana, R.id.availabilityExpandLL);
        String availability = screen(ana);
        assertTrue(availability, availability.contains("Morning\nNo free time\nAfternoon\n06:00 PM\n06:30 PM\n07:00 PM\n07:30 PM\n"));
        ana.findViewById(R.id.textViewReportProb).performClick();
        Dialog report = dialog();
        // Reporting with an empty message gives a toast and keeps the dialog open.
        report.findViewById(R.id.buttonReport).performClick();
        assertEquals(string(R.string.please_enter_your_message), ShadowToast.getTextOfLatestToast());
        ((EditText) report.findViewById(R.id.editTextProblem)).setText("Asked for my bank details");
        report.findViewById(R.id.buttonReport).performClick();
        TestHost.settle(1000);
        assertFalse(report.isShowing());
        // The first stored report on the client's record names the CyveTix's email and the typed
        // comment.
        JsonObject stored = mServer.user("ana@client.test").getAsJsonArray("reports").get(0).getAsJsonObject();
        assertEquals("lucia@cyvetix.test", stored.get("about").getAsString());
        assertEquals("Asked for my bank details", stored.get("comment").getAsString());

        // Back in the chat, it is the open chat again (a push about it closes it) and its menu still answers.
        ana.onBackPressed();
        TestHost.settle(1000);
        // Back from the profile, the app's open-chat id is this chat again. Pushes about the chat
        // compare against this id.
        assertEquals(chatId, ((AppData) ana.getApplication()).mChatId);
        menu(ana, R.id.textViewBlockCyvetix);
        assertTrue(texts(dialog()).contains("Lucia"));
        dialog().findViewById(R.id.yesBT).performClick();
        TestHost.settle(1500);
        assertTrue(shown(ana) instanceof MyChatsWithCyveTixFragment);
        assertTrue(TestHost.texts(row(ana, R.id.mychatsRV, "Lucia")).contains(string(R.string.closed)));
        // Blocking sets state 13 and pushes status 19 to the CyveTix, and the client's row shows
        // closed.
        assertEquals(13, chat(chatId).get("state").getAsInt());
        assertEquals("lucia@cyvetix.test", lastPush().get("to_email").getAsString());
        assertEquals("19", lastPush().getAsJsonObject("data").get("status").getAsString());
    }

    @Test
    public void aBlockPushClosesOnlyThatOpenChat() throws Exception {
        String chatId = request("lucia@cyvetix.test");
        accept(chatId, "lucia@cyvetix.test", "Lucia1234");
        Activity lucia = signInAs("lucia@cyvetix.test", "Lucia1234", "1357");
        openMenu(lucia, 1);
        tap(row(lucia, R.id.myChatsRV, "ana"));
        // The client blocks through the backend while the CyveTix has this chat open.
        TestHost.call("/block_user", mAnaToken, new JSONObject().put("chat_id", chatId).put("type", 1));
        JsonObject push = lastPush();
        // deepCopy keeps the recorded push untouched. Only the copy's chat_id changes, to c99.
        JsonObject other = push.deepCopy();
        other.getAsJsonObject("data").addProperty("chat_id", "c99");
        deliver(other);
        // A push for another chat leaves the open chat on screen.
        assertTrue(shown(lucia) instanceof ChattingFragment);
        // The real push closes the chat and returns the CyveTix to her chat list.
        deliver(push);
        assertTrue(shown(lucia) instanceof MyChatsFragmentWithClient);
    }

    @Test
    public void deletedMessagesAreHiddenFromWhoDeletedThem() throws Exception {
        String chatId = request("lucia@cyvetix.test");
        accept(chatId, "lucia@cyvetix.test", "Lucia1234");
        Activity ana = clientInChat();
        String anaId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        send(ana, "Oops");
        send(ana, "Hi");
        ListView chat = ana.findViewById(R.id.chatLV);
        // A long click on position 0, the Oops message, opens its options. The delete option
        // reuses the textViewConfirmDate view.
        chat.getOnItemLongClickListener().onItemLongClick(chat, null, 0, 0);
        TextView delete = ana.findViewById(R.id.textViewConfirmDate);
        assertEquals(string(R.string.delete), delete.getText().toString());
        delete.performClick();
        TestHost.settle(1000);
        assertFalse(screen(ana).contains("Oops"));
        // The record stays in the room, flagged isDeleted, and the client's uid is in
        // deletedByUserID. Only her screen hides it.
        ChatModel deleted = messages(chatId).get(0);
        assertTrue(deleted.isDeleted);
        assertTrue(deleted.deletedByUserID.contains(anaId));

        // Leaving and reopening the chat must still hide the deleted message and keep the other
        // one.
        ana.onBackPressed();
        TestHost.settle(1000);
        tap(row(ana, R.id.mychatsRV, "Lucia"));
        assertFalse(screen(ana).contains("Oops"));
        assertTrue(screen(ana).contains("Hi"));
    }

    // ---- J13: the chat lists ----

    @Test
    public void eachSideListsItsChatsAndDeletesThem() throws Exception {
        // The setup leaves one request pending, one rejected with a reason and one accepted, each
        // with a different CyveTix.
        request("marco@cyvetix.test");
        String lucia = request("lucia@cyvetix.test");
        accept(request("emma@cyvetix.test"), "emma@cyvetix.test", "Emma12345");
        TestHost.call("/chat_reject", token("lucia@cyvetix.test", "Lucia1234"),
                new JSONObject().put("chat_id", lucia).put("reject_reason", "I am not available"));

        Activity ana = signInAs("ana@client.test", "Ana12345", "1234");
        openMenu(ana, 4);
        assertTrue(shown(ana) instanceof MyChatsWithCyveTixFragment);
        assertTrue(TestHost.texts(row(ana, R.id.mychatsRV, "Marco")).contains(string(R.string.pending)));
        String rejected = TestHost.texts(row(ana, R.id.mychatsRV, "Lucia"));
        assertTrue(rejected.contains(string(R.string.rejected)) && rejected.contains("I am not available"));
        assertTextsBeforeDelete(row(ana, R.id.mychatsRV, "Lucia"));
        assertTrue(TestHost.texts(row(ana, R.id.mychatsRV, "Emma")).contains(string(R.string.accepted)));
        // The accepted chat's row shows accepted and hides its delete icon.
        assertEquals(View.GONE, row(ana, R.id.mychatsRV, "Emma").findViewById(R.id.deleteIV).getVisibility());

        tap(row(ana, R.id.mychatsRV, "Marco"));
        // Tapping the pending row shows the pending notice, and OK closes it.
        assertTrue(texts(dialog()).contains(string(R.string.connection_request_pending)));
        dialog().findViewById(R.id.btnOk).performClick();

        // Deleting the rejected row sets deletedByClient on the server and removes the row from
        // the client's list.
        row(ana, R.id.mychatsRV, "Lucia").findViewById(R.id.deleteIV).performClick();
        dialog().findViewById(R.id.yesBT).performClick();
        TestHost.settle(1500);
        assertTrue(chat(lucia).get("deletedByClient").getAsBoolean());
        assertFalse(TestHost.texts(ana.findViewById(R.id.mychatsRV)).contains("Lucia"));

        tap(row(ana, R.id.mychatsRV, "Emma"));
        assertTrue(shown(ana) instanceof ChattingFragment);

        // Lucia still has the rejected request in her own list, until she deletes it too.
        Activity cyvetix = signInAs("lucia@cyvetix.test", "Lucia1234", "1357");
        openMenu(cyvetix, 1);
        assertTrue(shown(cyvetix) instanceof MyChatsFragmentWithClient);
        View row = row(cyvetix, R.id.myChatsRV, "ana");
        assertTrue(TestHost.texts(row).contains(string(R.string.rejected)));
        assertTextsBeforeDelete(row);
        row.findViewById(R.id.deleteIV).performClick();
        dialog().findViewById(R.id.yesBT).performClick();
        TestHost.settle(1500);
        // Her delete sets deletedByCyvetix. With her only chat gone, the list's no-chats text
        // shows.
        assertTrue(chat(lucia).get("deletedByCyvetix").getAsBoolean());
        assertEquals(View.VISIBLE, cyvetix.findViewById(R.id.txtViewNoChats).getVisibility());
    }

    @Test
    public void theClockTimesRequestsOutAndChatsExpire() throws Exception {
        accept(request("marco@cyvetix.test"), "marco@cyvetix.test", "Marco1234");
        request("lucia@cyvetix.test");
        // After 25 hours the accepted chat reads expired, and the unanswered request reads
        // timeout.
        mServer.advanceClock(25 * 3600_000L);

        Activity ana = signInAs("ana@client.test", "Ana12345", "1234");
        openMenu(ana, 4);
        View timedOut = row(ana, R.id.mychatsRV, "Lucia");
        assertTrue(TestHost.texts(timedOut).contains(string(R.string.timeout)));
        // The timed-out row can be deleted, and tapping it shows timeout as the rejection reason.
        assertEquals(View.VISIBLE, timedOut.findViewById(R.id.deleteIV).getVisibility());
        tap(timedOut);
        assertTrue(texts(dialog()).contains(string(R.string.rejected_reason) + string(R.string.timeout)));
        dialog().findViewById(R.id.btnOk).performClick();
        View expired = row(ana, R.id.mychatsRV, "Marco");
        assertTrue(TestHost.texts(expired).contains(string(R.string.expired)));
        // The expired chat still opens, with its disabled line showing.
        tap(expired);
        assertTrue(shown(ana) instanceof ChattingFragment);
        assertEquals(View.VISIBLE, ana.findViewById(R.id.textViewDisabled).getVisibility());

        // Lucia's row of the unanswered request no longer opens the request.
        Activity lucia = signInAs("lucia@cyvetix.test", "Lucia1234", "1357");
        openMenu(lucia, 1);
        View request = row(lucia, R.id.myChatsRV, "ana");
        assertTrue(TestHost.texts(request).contains(string(R.string.timeout)));
        // Remembers the latest dialog, so the test can see whether tapping the timed-out request
        // opens a new one.
        Dialog before = dialog();
        tap(request);
        // The same dialog is still the latest, so no request dialog opened and the list stays on
        // screen.
        assertTrue(dialog() == before);
        assertTrue(shown(lucia) instanceof MyChatsFragmentWithClient);
    }
}
