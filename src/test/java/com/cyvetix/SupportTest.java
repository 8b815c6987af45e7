/*
 * Signs a client in through the app's own screens against the BackendServer replacement, then
 * drives support messages, contact us and the privacy page. Each test checks two things: what the
 * screen shows, and what the server stored, read through mServer.user(EMAIL). Every test calls
 * signedIn() first, after setUp() has reset the server. Because of that, accounts and messages
 * from one test never reach the next.
 */
package com.cyvetix;

import static com.cyvetix.TestHost.shown;
import static com.cyvetix.TestHost.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.Html;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvetix.fragment.ContactUsFragment;
import com.cyvetix.fragment.PrivacyTermsConditionFragment;
import com.cyvetix.fragment.SupportMessageFragment;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileReader;

import backend.BackendServer;

/**
 * J20: support messages (SupportMessageFragment) and contact us (ContactUsFragment); J21: the privacy
 * policy and the terms (PrivacyTermsConditionFragment) as the backend's master data holds them.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {

    private static final String EMAIL = "ann@client.test";
    private BackendServer mServer;
    private Activity mMain;

    @Before
    public void setUp() {
        // The server is kept so that tests can read back what it stored for the user.
        mServer = TestHost.prepare();
    }

    /** A client signed in and past the passcode, on the main screen; the location question answered. */
    private void signedIn() throws Exception {
        // The 3 makes a client account, and its passcode must match the one entered below.
        TestHost.account(EMAIL, "ann", "Ann12345", 3, "1234");
        mMain = TestHost.signIn(EMAIL, "Ann12345");
        // enterPasscode also taps through the tutorial that a client's first unlock shows.
        TestHost.enterPasscode(mMain, "1234");
        // Takes the latest dialog to be the location question; noBT answers it so that it no
        // longer covers the main screen.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.noBT).performClick();
        TestHost.settle(300);
    }

    /**
     * Compares each drawer adapter item with the label by equals, so items must be the label
     * strings themselves. If no item matches, nothing is clicked and the test's later assertions
     * fail instead.
     */
    private void menu(String item) {
        ListView drawer = mMain.findViewById(R.id.drawerLV);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (item.equals(drawer.getAdapter().getItem(i)))
                drawer.performItemClick(null, i, i);
        }
        TestHost.settle(500);
    }

    /**
     * Reads the server's JSON view of the user. The field names are the server's User field names
     * ("support", "contacts"). Each call builds a fresh tree, so it always reflects the latest
     * state.
     */
    private JsonArray stored(String field) {
        return mServer.user(EMAIL).getAsJsonArray(field);
    }

    private static JsonObject cmsPage(String type, String lang) throws Exception {
        // The path is relative to the working directory. The expected text comes from the same
        // master data file that the server loads, so the test follows any edit to it.
        try (FileReader reader = new FileReader("stubs/backend/master_data.json")) {
            return new JsonParser().parse(reader).getAsJsonObject().getAsJsonObject("cms")
                    .getAsJsonObject(type).getAsJsonObject(lang);
        }
    }

    @Test
    public void supportShowsTheConversationAndSendsANewMessage() throws Exception {
        signedIn();
        // Seeds one message through the backend before the screen opens. The list therefore starts
        // with one row, and after the send below it has two.
        TestHost.call("/support_messages", mServer.user(EMAIL).get("token").getAsString(),
                new JSONObject().put("message", "Where are my chats?"));
        menu("Settings");
        mMain.findViewById(R.id.supportMessageLL).performClick();
        // The conversation loads over the network, so the test waits for the text rather than for
        // a fixed time.
        TestHost.waitFor(() -> screen(mMain).contains("Where are my chats?"));
        assertTrue(shown(mMain) instanceof SupportMessageFragment);

        ((EditText) mMain.findViewById(R.id.editTextEnterMessage)).setText("  Found them, thanks  ");
        mMain.findViewById(R.id.imageViewSend).performClick();
        TestHost.waitFor(() -> stored("support").size() == 2);
        // The server stores the message as it is posted, so the trimmed text shows the app trimmed
        // the padded input before sending.
        assertEquals("Found them, thanks", stored("support").get(1).getAsJsonObject().get("message").getAsString());
        ListView list = mMain.findViewById(R.id.chatLV);
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(TestHost.texts(list.getAdapter().getView(1, null, list)).contains("Found them, thanks"));
        // The input box is cleared after a successful send.
        assertEquals("", ((EditText) mMain.findViewById(R.id.editTextEnterMessage)).getText().toString());
    }

    @Test
    public void contactUsSendsTheMessage() throws Exception {
        signedIn();
        menu("Contact Us");
        assertTrue(shown(mMain) instanceof ContactUsFragment);
        EditText message = mMain.findViewById(R.id.messageTV);
        message.setText("Please add Lisbon.");
        mMain.findViewById(R.id.sendBT).performClick();
        // Waits for the success text, which appears only after the backend answers.
        TestHost.waitFor(() -> screen(mMain).contains(mMain.getString(R.string.your_message_has_been_successfully_sent)));
        assertEquals("", message.getText().toString());
        assertEquals("Please add Lisbon.", stored("contacts").get(0).getAsJsonObject().get("message").getAsString());
    }

    @Test
    public void emptyMessagesAreRefusedAsTheScreensRefuseThem() throws Exception {
        signedIn();
        menu("Contact Us");
        ((EditText) mMain.findViewById(R.id.messageTV)).setText("   ");
        mMain.findViewById(R.id.sendBT).performClick();
        TestHost.settle(300);
        // The refusal comes from the screen itself; the zero counts below show that nothing
        // reached the server.
        assertTrue(screen(mMain).contains(mMain.getString(R.string.please_enter_your_message)));

        menu("Settings");
        mMain.findViewById(R.id.supportMessageLL).performClick();
        TestHost.settle(500);
        ((EditText) mMain.findViewById(R.id.editTextEnterMessage)).setText("  ");
        mMain.findViewById(R.id.imageViewSend).performClick();
        TestHost.settle(500);
        // No row is added to the chat list for a blank message.
        assertEquals(0, ((ListView) mMain.findViewById(R.id.chatLV)).getCount());
        assertEquals(0, stored("contacts").size());
        assertEquals(0, stored("support").size());
    }

    @Test
    public void privacyPolicyFromTheMenuShowsThePrivacyPage() throws Exception {
        signedIn();
        menu("Privacy Policy");
        assertTrue(shown(mMain) instanceof PrivacyTermsConditionFragment);
        JsonObject page = cmsPage("2", "en");
        TextView body = mMain.findViewById(R.id.textBodyTV);
        // The body is filled only after the cms_page reply arrives, so the test waits until it has
        // text.
        TestHost.waitFor(() -> body.getText().length() > 0);
        TextView title = mMain.findViewById(R.id.titleTV);
        assertEquals(page.get("title").getAsString(), title.getText().toString());
        // The page content is HTML, so it is compared after Html.fromHtml, as the text view shows
        // it rendered.
        assertEquals(Html.fromHtml(page.get("content").getAsString()).toString(),
                body.getText().toString());
    }
}
