/*
 * Checks that URLs opened from outside the app reach DeepLinkActivity and then lead to the right
 * screen. open resolves a URL through the manifest's filters as a browser would, and starts the
 * single activity that matches. next takes the intent that an activity started and builds its
 * target, so each test walks the chain DeepLinkActivity, SplashActivity, MainActivity one hop at a
 * time. Every test runs against the BackendServer returned by TestHost.prepare, with the account
 * ann already created, and checks both the server's user record and the fragment that is shown.
 */
package com.cyvetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;

import com.cyvetix.activity.DeepLinkActivity;
import com.cyvetix.activity.MainActivity;
import com.cyvetix.activity.SplashActivity;
import com.cyvetix.fragment.BecomeCyveTixFragment;
import com.cyvetix.fragment.MyChatsFragmentWithClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import backend.BackendServer;

/** J22: links opened from a mail or the browser (DeepLinkActivity and its intent filter). */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    /**
     * The test backend; tests read users, mails and chats from it to see what a link changed.
     */
    private BackendServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = TestHost.prepare();
        // Creates ann with passcode "1234"; the verification tests read the link from the last
        // mail sent to her.
        TestHost.account("ann@client.test", "ann", "Ann12345", 3, "1234");
    }

    /** Opens the link as the browser does: the activity that the manifest's filters choose, started with it. */
    private Activity open(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        List<ResolveInfo> handlers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(view, 0);
        // Exactly one handler is required: a second activity whose filter matched the link would
        // make this assertion fail.
        assertEquals(1, handlers.size());
        assertEquals(DeepLinkActivity.class.getName(), handlers.get(0).activityInfo.name);
        // Makes the intent explicit, as the system does once it has chosen the handler.
        view.setClassName(RuntimeEnvironment.getApplication(), handlers.get(0).activityInfo.name);
        return Robolectric.buildActivity(DeepLinkActivity.class, view).setup().get();
    }

    /** The activity that the given one started, created as the system would. */
    private <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent from the shadow's queue, so two calls on one
        // activity yield its first start and then its second.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void verificationLinkFromTheSignUpMailVerifiesTheEmail() {
        String link = mServer.lastMailTo("ann@client.test").get("link").getAsString();
        assertFalse(mServer.user("ann@client.test").get("emailVerified").getAsBoolean());

        Activity deepLink = open(link);
        // The server check below relies on DeepLinkActivity finishing only after the verification
        // has reached the server, so the test waits for isFinishing first.
        TestHost.waitFor(deepLink::isFinishing);
        assertTrue(mServer.user("ann@client.test").get("emailVerified").getAsBoolean());
        AppCompatActivity splash = next(deepLink, SplashActivity.class);
        TestHost.settle(200);
        // Straight to the first-run pages, without the 3 s splash.
        assertTrue(splash.getSupportFragmentManager().findFragmentById(R.id.containerFL)
                instanceof BecomeCyveTixFragment);
    }

    @Test
    public void chatRequestLinkOpensTheCyveTixChatsBehindThePasscode() throws Exception {
        // Signs Lucia in and then closes the screen, so the link arrives with no activity open.
        Activity earlier = TestHost.signIn("lucia@cyvetix.test", "Lucia1234");
        earlier.finish();
        TestHost.call("/chat_request", mServer.user("ann@client.test").get("token").getAsString(),
                new JSONObject().put("email", "lucia@cyvetix.test").put("willing_spend", "60").put("dates",
                        new JSONObject().put("date", "12-20-2030").put("dateID", new JSONArray().put(36).put(37))));
        // The id of the chat just requested, taken as the first one in Lucia's list.
        String chat = mServer.chatsOf("lucia@cyvetix.test").get(0).get("id").getAsString();

        // The link's path is chat_request, then the chat id, then a username, here ann as the
        // requester.
        Activity deepLink = open("http://127.0.0.1:18080/chat_request/" + chat + "/ann");
        // No wait here: in this case the activity is expected to be finishing as soon as setup
        // returns.
        assertTrue(deepLink.isFinishing());
        Activity splash = next(deepLink, SplashActivity.class);
        TestHost.settle(200);
        AppCompatActivity main = next(splash, MainActivity.class);
        TestHost.settle(500);
        // The chats stay behind Lucia's passcode; only after 1357 is entered does ann's pending
        // request show.
        TestHost.enterPasscode(main, "1357");
        TestHost.waitFor(() -> TestHost.texts(main.getWindow().getDecorView()).contains("ann"));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.containerFL)
                instanceof MyChatsFragmentWithClient);
        assertTrue(TestHost.texts(main.getWindow().getDecorView()).contains("Pending"));
        // The splash, finishing once it opened the chats, starts no second MainActivity later.
        TestHost.settle(3000);
        // next(splash, MainActivity.class) already took the first start from the queue, so null
        // means nothing more was started during the 3000 ms settle.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void aChatRequestLinkWithNobodySignedInGoesTheWayOfASignedOutStart() {
        // Nobody has signed in during this test, and chat c1 need not exist; the link must still
        // lead to the splash.
        AppCompatActivity splash = next(open("http://127.0.0.1:18080/chat_request/c1/ann"), SplashActivity.class);
        // 3500 ms outlasts the 3 s splash delay, so any later start would already have happened.
        TestHost.settle(3500);
        // As a signed-out first start: the intro pages on the way to sign-in, no MainActivity.
        assertFalse(splash.isFinishing());
        assertTrue(splash.getSupportFragmentManager().findFragmentById(R.id.containerFL)
                instanceof BecomeCyveTixFragment);
    }

    @Test
    public void aLinkThatVerifiesNothingStillOpensTheApp() {
        String link = mServer.lastMailTo("ann@client.test").get("link").getAsString();
        // Keeps everything up to and including the last '/' and appends "0000", so a link ending
        // in /abc becomes one ending in /0000, and the email stays unverified.
        Activity deepLink = open(link.substring(0, link.lastIndexOf('/') + 1) + "0000");
        TestHost.waitFor(deepLink::isFinishing);
        assertFalse(mServer.user("ann@client.test").get("emailVerified").getAsBoolean());
        assertEquals(SplashActivity.class.getName(),
                shadowOf(deepLink).getNextStartedActivity().getComponent().getClassName());

        // Built with no intent data at all, as when the activity starts without a link.
        Activity bare = Robolectric.buildActivity(DeepLinkActivity.class).setup().get();
        Intent intent = shadowOf(bare).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
        // The default is true, so this passes only if the extra is present and false, which tells
        // the splash to skip its delay.
        assertFalse(intent.getBooleanExtra("mShowSplash", true));
    }
}
