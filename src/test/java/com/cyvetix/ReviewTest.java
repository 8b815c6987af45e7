/*
 * Checks the review step after a date, each side rating the other through the app. setUp builds,
 * through backend calls alone, an accepted chat and an accepted date tomorrow on slots 36 and 37
 * with a 100 contribution, then moves the server clock two days on so the date lies in the past.
 * Each test signs one side in, waits for the first row of its date list to show the pending-review
 * state, and opens it. It rates by touching the RatingBars and submits, then checks the reviews
 * array the backend keeps on the rated user.
 */
package com.cyvetix;

import static com.cyvetix.TestHost.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.cyvetix.fragment.CyveTixProfileExpandableFragment;
import com.cyvetix.fragment.ReviewClientFragment;
import com.cyvetix.fragment.ReviewCyveTixFragment;
import com.cyvetix.utility.Utils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import backend.BackendServer;

/** J15: after a date, each side rates the other; the rating shows on the CyveTix's profile. */
@RunWith(RobolectricTestRunner.class)
public class ReviewTest {

    /**
     * Carlos is created in setUp. Lucia is not, so the prepared backend must already know her,
     * with the password and passcode used below.
     */
    private static final String CLIENT = "carlos@mail.test", LUCIA = "lucia@cyvetix.test";
    private BackendServer mServer;

    /** Carlos and Lucia agreed on a date tomorrow from 6 to 7 PM, and two days have passed since. */
    @Before
    public void setUp() throws Exception {
        mServer = TestHost.prepare();
        TestHost.account(CLIENT, "Carlos", "Carlos123", 3, "2580");
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // Locale.US keeps the digits plain whatever the default locale, since the backend expects
        // MM-dd-yyyy.
        String day = new SimpleDateFormat("MM-dd-yyyy", Locale.US).format(tomorrow.getTime());
        TestHost.call("/chat_request", token(CLIENT), new JSONObject().put("email", LUCIA).put("willing_spend", "60")
                .put("dates", new JSONObject().put("date", day).put("dateID", new JSONArray("[36,37]"))));
        // Carlos's first and only chat is the one just requested.
        String id = mServer.chatsOf(CLIENT).get(0).get("id").getAsString();
        TestHost.call("/chat_initiate", token(LUCIA), new JSONObject().put("chat_id", id).put("is_cyvetix_initiate", 1));
        TestHost.call("/confirm_date", token(CLIENT), new JSONObject().put("chat_id", id).put("type", 1)
                .put("date", day).put("dateID", new JSONArray("[36,37]")).put("date_contribution", 100));
        // Lucia accepts the date (status 1), which makes it a date both sides later review.
        TestHost.call("/date_status/", token(LUCIA), new JSONObject().put("chat_id", id).put("status", 1).put("type", 1));
        // Two days in milliseconds (172,800,000), enough to put the date tomorrow firmly in the
        // past on the server's clock.
        mServer.advanceClock(2 * 24 * 3600_000L);
    }

    private String token(String email) {
        return mServer.user(email).get("token").getAsString();
    }

    private JsonArray reviewsOf(String email) {
        // The reviews that others have left about this user, as the backend stores them.
        return mServer.user(email).getAsJsonArray("reviews");
    }

    /**
     * Clicks the drawer row by position; the rows differ by role, so the client opens its dates
     * with 5 and Lucia with 2.
     */
    private static void menu(Activity a, int row) {
        ((ListView) a.findViewById(R.id.drawerLV)).performItemClick(null, row, row);
        TestHost.settle(300);
    }

    /** Opens the first row of a date list once it shows the state. */
    private static void openRow(Activity a, int listId, int state) {
        // The row's state is compared with the resolved string, and the list loads asynchronously,
        // so this waits until the first row shows that state before tapping it.
        String want = a.getString(state);
        TestHost.waitFor(() -> {
            RecyclerView list = a.findViewById(listId);
            return list != null && list.getChildCount() > 0 && want.equals(((TextView) list.getChildAt(0)
                    .findViewById(R.id.textViewChatStatus)).getText().toString());
        });
        ((RecyclerView) a.findViewById(listId)).getChildAt(0).findViewById(R.id.rootLL).performClick();
        TestHost.settle(500);
    }

    /** A tap on the bar at the given star. */
    private static void rate(Activity a, int barId, int stars) {
        RatingBar bar = a.findViewById(barId);
        // Touches inside the chosen star: x is the content width times (stars - 0.3) / numStars,
        // so on a 500-pixel bar with five stars and no padding, 4 stars gives 370, within the
        // fourth star.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight())
                * (stars - 0.3f) / bar.getNumStars();
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        // The bar must read exactly the intended whole number of stars, or the later server checks
        // would compare against the wrong value.
        assertEquals(stars, (int) bar.getRating());
    }

    private static String screen(Activity a) {
        // Settles first so toasts and dialogs raised by the last click are included in the text.
        TestHost.settle(300);
        return TestHost.texts(a.getWindow().getDecorView());
    }

    private static Activity client() {
        Activity a = TestHost.signIn(CLIENT, "Carlos123");
        TestHost.enterPasscode(a, "2580");
        // Yes on the location prompt after unlocking; the search then sets a currency, and waiting
        // for it means the search screen has finished loading.
        ShadowDialog.getLatestDialog().findViewById(R.id.yesBT).performClick();
        TestHost.waitFor(() -> !Utils.getInstance().getString("currency_code").isEmpty());
        return a;
    }

    @Test
    public void clientRatesTheCyveTixAfterTheDateAndHerProfileShowsIt() {
        Activity a = client();
        menu(a, 5);
        openRow(a, R.id.mychatsRV, R.string.pending_review);
        assertTrue(shown(a) instanceof ReviewCyveTixFragment);
        String form = screen(a);
        // The form names the CyveTix and shows the agreed contribution of 100.
        assertTrue(form.contains("Lucia") && form.contains("100"));
        rate(a, R.id.punctualityRB, 4);
        rate(a, R.id.accurateRB, 5);
        rate(a, R.id.satisfactionRB, 3);
        ((EditText) a.findViewById(R.id.edtTextComment)).setText("Lovely evening in La Latina");
        a.findViewById(R.id.btnSubmit).performClick();
        // The submit goes to the backend asynchronously, so this waits until Lucia's record holds
        // the one review.
        TestHost.waitFor(() -> reviewsOf(LUCIA).size() == 1);
        JsonObject review = reviewsOf(LUCIA).get(0).getAsJsonObject();
        assertEquals(4, review.get("punctuality").getAsInt());
        assertEquals(5, review.get("accuracy").getAsInt());
        assertEquals(3, review.get("satisfaction").getAsInt());
        assertEquals("Lovely evening in La Latina", review.get("comment").getAsString());
        // back in the date list, with the date reviewed
        assertTrue(screen(a).contains(a.getString(R.string.your_review_have_been_submitted)));
        openRow(a, R.id.mychatsRV, R.string.reviewed);

        // her profile, opened from the search, shows the review
        menu(a, 0);
        TestHost.waitFor(() -> a.findViewById(R.id.cyvetixResultLV) != null
                && ((ListView) a.findViewById(R.id.cyvetixResultLV)).getCount() > 0);
        ((ListView) a.findViewById(R.id.cyvetixResultLV)).performItemClick(null, 0, 0);
        TestHost.waitFor(() -> shown(a) instanceof CyveTixProfileExpandableFragment);
        TestHost.settle(300);
        // One review counted on the profile.
        assertEquals("1", ((TextView) a.findViewById(R.id.noOfReviewCountTV)).getText().toString());
        // the bars under Punctuality, Accurate profile and Overall satisfaction
        assertEquals(4f, ((RatingBar) a.findViewById(R.id.satisfactionRB)).getRating(), 0.01);
        assertEquals(5f, ((RatingBar) a.findViewById(R.id.accurateProfileRB)).getRating(), 0.01);
        assertEquals(3f, ((RatingBar) a.findViewById(R.id.overallSatisfactionRB)).getRating(), 0.01);
    }

    @Test
    public void theCyveTixRatesTheClient() {
        Activity b = TestHost.signIn(LUCIA, "Lucia1234");
        TestHost.enterPasscode(b, "1357");
        menu(b, 2);
        // Lucia's date list uses a different view id from the client's.
        openRow(b, R.id.myChatsRV, R.string.pending_review);
        assertTrue(shown(b) instanceof ReviewClientFragment);
        String form = screen(b);
        assertTrue(form.contains("Carlos") && form.contains("06:00 PM") && form.contains("100"));
        rate(b, R.id.punctualityRB, 5);
        rate(b, R.id.accurateRB, 5);
        rate(b, R.id.satisfactionRB, 4);
        b.findViewById(R.id.btnSubmit).performClick();
        TestHost.waitFor(() -> reviewsOf(CLIENT).size() == 1);
        JsonObject review = reviewsOf(CLIENT).get(0).getAsJsonObject();
        assertEquals(4, review.get("satisfaction").getAsInt());
        // No comment was typed, and the backend stores either no comment field or a JSON null.
        assertTrue(!review.has("comment") || review.get("comment").isJsonNull());
        openRow(b, R.id.myChatsRV, R.string.reviewed);
        // the client still has to review his side
        assertEquals(0, reviewsOf(LUCIA).size());
    }

    @Test
    public void theReviewFormAsksForWhatIsMissing() {
        Activity a = client();
        menu(a, 5);
        openRow(a, R.id.mychatsRV, R.string.pending_review);
        a.findViewById(R.id.btnSubmit).performClick();
        assertTrue(screen(a).contains(a.getString(R.string.please_rate_punctuality)));
        rate(a, R.id.punctualityRB, 5);
        a.findViewById(R.id.btnSubmit).performClick();
        assertTrue(screen(a).contains(a.getString(R.string.please_rate_accurate_profile)));
        rate(a, R.id.accurateRB, 5);
        rate(a, R.id.satisfactionRB, 2);
        // a low rating needs a comment of ten characters or more
        a.findViewById(R.id.btnSubmit).performClick();
        assertTrue(screen(a).contains(a.getString(R.string.please_add_comment_about_your_date)));
        ((EditText) a.findViewById(R.id.edtTextComment)).setText("too late");
        a.findViewById(R.id.btnSubmit).performClick();
        assertTrue(screen(a).contains(a.getString(R.string.min_lenght_of_comment_must_be_greater_than_ten)));
        TestHost.settle(500);
        // None of the refused submits reached the backend, and the form is still showing.
        assertEquals(0, reviewsOf(LUCIA).size());
        assertTrue(shown(a) instanceof ReviewCyveTixFragment);
    }
}
