/*
 * Exercises the buy-chats flow against an in-process backend. setUp creates a client with 3 chats
 * and a passcode, signs in and unlocks the app. Each test then checks the account's server-side
 * chatLeft count and its purchases list. One test keeps the store's default unpaid answer, one
 * switches it to paid and buys twice from two different screens, and one sends a payment claim
 * straight to the backend with no store completion behind it.
 */
package com.cyvetix;

import static com.cyvetix.TestHost.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.cyvetix.fragment.BuyChatsFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import backend.BackendServer;
import billing.StoreSwitch;

/** J16: buying chat packages through the billing store (which answers unpaid unless a test says otherwise). */
@RunWith(RobolectricTestRunner.class)
public class BuyChatsTest {

    private static final String EMAIL = "ann@client.test";
    private BackendServer mServer;
    private Activity mActivity;

    @Before
    public void setUp() throws Exception {
        mServer = TestHost.prepare();
        // The fourth argument is the starting chat count. Every test measures from it: an
        // untouched account reads 3 here.
        TestHost.account(EMAIL, "annclient", "Ann12345", 3, "1234");
        mActivity = TestHost.signIn(EMAIL, "Ann12345");
        TestHost.enterPasscode(mActivity, "1234");
    }

    private int chatsLeft() {
        // Reads the count from the server's user record rather than the screen, so the purchase is
        // judged by what was stored.
        return mServer.user(EMAIL).get("chatLeft").getAsInt();
    }

    @Test
    public void theStoreAnswersUnpaidSoNoChatsAreAdded() {
        ListView packages = TestHost.openBuyChats(mActivity);
        String texts = TestHost.texts(packages);
        assertTrue(texts, texts.contains("5 chats\nUSD  7.99") && texts.contains("75 chats\nUSD  22.99"));

        // Row 1 is the 20-chat package, as the logged product name below shows. With the store
        // answering unpaid, the packages screen stays shown, the count stays 3 and no purchase is
        // recorded.
        TestHost.tapRow(packages, 1);
        assertTrue(shown(mActivity) instanceof BuyChatsFragment);
        assertEquals(3, chatsLeft());
        assertEquals(0, mServer.user(EMAIL).getAsJsonArray("purchases").size());
        // The fragment logs under its class name. The check needs one entry that starts with
        // "Result Error" and names the 20chats product that was not completed.
        assertTrue(ShadowLog.getLogsForTag(BuyChatsFragment.class.getName()).stream()
                .anyMatch(log -> log.msg.startsWith("Result Error") && log.msg.contains("20chats not completed")));
    }

    @Test
    public void aPaidPurchaseIsRecordedAndShownOnTheAccountAlsoFromAReopenedScreen() {
        StoreSwitch.setPaid(true);
        // Buying row 1 adds 20 chats: 3 + 20 = 23, and the account screen shows the new total.
        TestHost.buyChats(mActivity, 1);
        assertEquals(23, chatsLeft());
        assertTrue(TestHost.texts(shown(mActivity).getView()).contains("23 connections left"));

        // The account's own button opens the packages again, and a second purchase reaches the new screen.
        mActivity.findViewById(R.id.btnBuyChats).performClick();
        // Row 0 adds 5 chats: 23 + 5 = 28. The purchase goes through on the reopened screen, and
        // both purchases end up in the list.
        TestHost.tapRow(TestHost.waitForPackages(mActivity), 0);
        TestHost.waitForAccount(mActivity);
        assertEquals(28, chatsLeft());
        assertEquals(2, mServer.user(EMAIL).getAsJsonArray("purchases").size());
        assertTrue(TestHost.texts(shown(mActivity).getView()).contains("28 connections left"));
    }

    @Test
    public void aRequestClaimingAPaymentTheStoreNeverCompletedAddsNothing() throws Exception {
        String token = TestHost.call("/auth/login", null, new JSONObject().put("email", EMAIL)
                .put("password", "Ann12345")).getString("token");
        // The body claims a finished transaction for plan p20 with an id no store purchase
        // produced. The backend answers status 0 and leaves the count and the purchases untouched.
        JSONObject answer = TestHost.call("/chat_plans", token, new JSONObject().put("chatplan_id", "p20")
                .put("transaction_status", 1).put("transaction_id", "T1"));
        assertEquals(0, answer.getInt("status"));
        assertEquals(3, chatsLeft());
        assertEquals(0, mServer.user(EMAIL).getAsJsonArray("purchases").size());
    }
}
