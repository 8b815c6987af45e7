/*
 * Robolectric tests of signing in, each with an account in a different state, against the backend
 * that TestHost.prepare gives setUp. They check the shown fragment, the values Utils stores,
 * Firebase's current user, and the drawer's lock mode and rows. The rows are compared with the
 * string arrays in resources. Accounts come either from TestHost.account or from raw calls to
 * backend endpoints, which let a test leave an account stopped at an unfinished step.
 */
package com.cyvetix;

import static com.cyvetix.TestHost.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cyvetix.activity.MainActivity;
import com.cyvetix.fragment.ClientAccountFragment;
import com.cyvetix.fragment.ClientTutorialScreen;
import com.cyvetix.fragment.EnterPasscodeFragment;
import com.cyvetix.fragment.ResetPasscodeFragment;
import com.cyvetix.fragment.UploadImageVideoFragment;
import com.cyvetix.fragment.ViewProfileFragment;
import com.cyvetix.fragment.cyvetix.listing.CyvetixResultListFragment;
import com.cyvetix.utility.Utils;
import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendServer;

/**
 * J4: sign in (each status branch that SigninFragment handles), Firebase sign-in, the passcode screen
 * that MainActivity puts up, a client's tutorial, and the drawer menu of a client (3) and of a CyveTix (4, with the toggle).
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Reassigned from TestHost.prepare in each setUp; tests read stored user fields and mailed
     * codes from it.
     */
    private BackendServer mServer;

    @Before
    public void setUp() {
        mServer = TestHost.prepare();
    }

    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // A fixed settle after each click lets the fragment transactions run before the caller
        // asserts.
        TestHost.settle(500);
    }

    /** The rows that the drawer menu lists. */
    private static List<String> menu(Activity activity) {
        // Each adapter item is turned into text with String.valueOf, so a comparison with a string
        // array holds only while the items' string forms equal the array entries.
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.drawerLV)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            rows.add(String.valueOf(adapter.getItem(i)));
        return rows;
    }

    private List<String> array(Activity activity, int id) {
        return Arrays.asList(activity.getResources().getStringArray(id));
    }

    @Test
    public void aClientSignsInUnlocksAndGetsTheClientMenu() throws Exception {
        TestHost.account("carla@signin.test", "Carla", "Carla1234", 3, "8642");
        MainActivity main = (MainActivity) TestHost.signIn("carla@signin.test", "Carla1234");
        assertTrue(shown(main) instanceof EnterPasscodeFragment);
        // The token stored locally must equal the one the server holds for this user.
        assertEquals(mServer.user("carla@signin.test").get("token").getAsString(), Utils.getInstance().getString("auth_token"));
        assertEquals(3, Utils.getInstance().getInt("my_choice"));
        assertEquals("carla@signin.test", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        // Before the passcode is entered, the drawer is locked closed.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, main.mDrawerLayout.getDrawerLockMode(Gravity.LEFT));

        // 8641 differs from the account's 8642 in the last digit only.
        TestHost.typePasscode(main, "8641");
        assertTrue("a wrong passcode keeps the pad", shown(main) instanceof EnterPasscodeFragment);
        TestHost.typePasscode(main, "8642");
        // A client's first unlock shows the tutorial, once.
        assertTrue(shown(main) instanceof ClientTutorialScreen);
        tap(main, R.id.tutorialDoneBT);
        assertTrue(shown(main) instanceof CyvetixResultListFragment);
        assertTrue(Utils.getInstance().getBool("is_client_tut_done"));
        // Once the tutorial is done, the drawer is unlocked.
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, main.mDrawerLayout.getDrawerLockMode(Gravity.LEFT));

        assertEquals(array(main, R.array.client_menu), menu(main));
        // A client gets no switch between user types.
        assertEquals(View.GONE, main.findViewById(R.id.userTypeChoiceRL).getVisibility());
        ListView drawer = main.findViewById(R.id.drawerLV);
        // A null view is passed here; position 2 alone selects the account row.
        drawer.performItemClick(null, 2, 2);
        TestHost.settle(500);
        assertTrue(shown(main) instanceof ClientAccountFragment);
    }

    @Test
    public void aCyveTixGetsItsMenuAndTheToggleSwitchesToTheClientMenu() {
        // No account is created in this test; the sign-in uses one the prepared backend must
        // already hold, with passcode 1357.
        MainActivity main = (MainActivity) TestHost.signIn("lucia@cyvetix.test", "Lucia1234");
        assertEquals(4, Utils.getInstance().getInt("my_choice"));
        TestHost.enterPasscode(main, "1357");
        assertTrue(shown(main) instanceof ViewProfileFragment);
        assertEquals(array(main, R.array.cyvetix_menu), menu(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.userTypeChoiceRL).getVisibility());

        // userTV moves a CyveTix to the client side, with the result list and the combined menu;
        // spiceXTV restores the CyveTix profile and menu.
        tap(main, R.id.userTV);
        assertTrue(shown(main) instanceof CyvetixResultListFragment);
        assertEquals(array(main, R.array.both_client_menu), menu(main));
        tap(main, R.id.spiceXTV);
        assertTrue(shown(main) instanceof ViewProfileFragment);
        assertEquals(array(main, R.array.cyvetix_menu), menu(main));
    }

    @Test
    public void unfinishedAccountsAreSentToTheStepTheyMiss() throws Exception {
        // Verified but without a passcode (status 3): the passcode is set first.
        JSONObject signUp = new JSONObject().put("email", "pia@signin.test").put("password", "Pia12345")
                .put("phone", "+34644555666").put("user_name", "Pia").put("date_of_birth", "1/6/1991")
                .put("gender", 2).put("type", 3).put("preferred_lang", "en").put("interested_in", 1);
        // The token from /signup authorises /status_update with the last mailed code, which
        // verifies the account before any passcode is set.
        String token = TestHost.call("/signup", null, signUp).getString("token");
        TestHost.call("/status_update", token, new JSONObject().put("email", "pia@signin.test")
                .put("otp", mServer.lastCodeFor("pia@signin.test")));
        assertTrue(shown(TestHost.signIn("pia@signin.test", "Pia12345")) instanceof ResetPasscodeFragment);

        // A CyveTix whose profile has no photo yet (status 5): the photo upload.
        TestHost.account("rosa@signin.test", "Rosa", "Rosa1234", 4, "9753");
        // Logging in directly and posting profile fields without a photo leaves the account at the
        // upload step.
        token = TestHost.call("/auth/login", null, new JSONObject().put("email", "rosa@signin.test")
                .put("password", "Rosa1234")).getString("token");
        TestHost.call("/profile", token, new JSONObject().put("height", 170).put("min_spend_ph", 50)
                .put("coordinates", new JSONArray().put(-3.7038).put(40.4168)));
        Activity upload = TestHost.signIn("rosa@signin.test", "Rosa1234");
        assertTrue(shown(upload) instanceof UploadImageVideoFragment);
        // Even when sign-in ends at the upload screen, it has already stored the passcode and user
        // type, with is_profile_done still false.
        assertEquals("9753", Utils.getInstance().getString("passcode"));
        assertEquals(4, Utils.getInstance().getInt("my_choice"));
        assertFalse(Utils.getInstance().getBool("is_profile_done"));
    }
}
