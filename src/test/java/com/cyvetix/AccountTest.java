package com.cyvetix;

import static com.cyvetix.TestHost.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.cyvetix.fragment.BuyChatsFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;
import billing.StoreSwitch;

/** J17: the client's account, the chats bought and left, with the purchases and their dates. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private Activity mActivity;

    @Test
    public void theAccountShowsTheChatsLeftAndEachPurchaseWithItsDate() throws Exception {
        BackendServer server = TestHost.prepare();
        TestHost.account("ben@client.test", "benclient", "Ben12345", 3, "1234");
        // Before the app starts: one chat used (a request to Lucia); then a package bought in the app.
        String token = TestHost.call("/auth/login", null, new JSONObject().put("email", "ben@client.test")
                .put("password", "Ben12345")).getString("token");
        TestHost.call("/chat_request", token, new JSONObject().put("email", "lucia@cyvetix.test"));
        mActivity = TestHost.signIn("ben@client.test", "Ben12345");
        TestHost.enterPasscode(mActivity, "1234");
        StoreSwitch.setPaid(true);
        TestHost.buyChats(mActivity, 2);
        String date = server.user("ben@client.test").getAsJsonArray("purchases").get(0)
                .getAsJsonObject().get("date").getAsString();

        // The app shows the account after the purchase; the menu opens it anew.
        Object afterPurchase = shown(mActivity);
        TestHost.tapRow(mActivity.findViewById(R.id.drawerLV), 2);
        TestHost.waitFor(() -> shown(mActivity) != afterPurchase);
        TestHost.waitForAccount(mActivity);

        ListView purchases = mActivity.findViewById(R.id.accountChatLV);
        assertEquals(1, purchases.getAdapter().getCount());
        String row = TestHost.texts(purchases.getAdapter().getView(0, null, purchases));
        assertEquals("40 chats\n" + date + "\nUSD\n19.99\n", row);
        // 3 free chats + 40 bought - 1 used
        assertTrue(TestHost.texts(shown(mActivity).getView()).contains("42 connections left"));

        mActivity.findViewById(R.id.btnBuyChats).performClick();
        TestHost.settle(500);
        assertTrue(shown(mActivity) instanceof BuyChatsFragment);
    }
}
