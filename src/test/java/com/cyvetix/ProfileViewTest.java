/*
 * Checks the client's view of a CyveTix profile. Ana signs in, answers the dialog that follows the
 * passcode, and waits for a nearby search that lists two results, the first of which is opened as
 * Lucia's. Tests then read Lucia's profile text through TestHost.screen, her photo pager and her
 * availability, or open the date dialog and check the amounts the server proposes, or delete her
 * profile between the search and the click. Lucia's token from the BackendServer record lets a
 * test act as her through TestHost.call while Ana's activity stays open.
 */
package com.cyvetix;

import static com.cyvetix.TestHost.shown;
import static com.cyvetix.TestHost.tap;
import static com.cyvetix.TestHost.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;

import com.cyvetix.adapter.CyveTixListPagerAdapter;
import com.cyvetix.fragment.CyveTixProfileExpandableFragment;
import com.cyvetix.fragment.cyvetix.listing.CyvetixResultListFragment;
import com.cyvetix.fragment.cyvetix.listing.PagerFragment;
import com.google.firebase.storage.FirebaseStorage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lucasr.twowayview.TwoWayView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import backend.BackendServer;

/** J10: a search result opens the CyveTix's profile; "willing to spend" asks the server for the amounts. */
@RunWith(RobolectricTestRunner.class)
public class ProfileViewTest {

    private BackendServer mServer;
    private Activity mActivity;

    @Before
    public void setUp() throws Exception {
        mServer = TestHost.prepare();
        TestHost.account("ana@client.test", "Ana", "Ana12345", 3, "1234");
    }

    /**
     * Lucia's account is not created in setUp; her token is read from the server's record.
     */
    private String luciasToken() {
        return mServer.user("lucia@cyvetix.test").get("token").getAsString();
    }

    /** The client signs in and searches near the device: Lucia, then Marco. */
    private ListView searchNearMe() {
        mActivity = TestHost.signIn("ana@client.test", "Ana12345");
        TestHost.enterPasscode(mActivity, "1234");
        // The yes button of the latest dialog is clicked before the result list can fill.
        ShadowDialog.getLatestDialog().findViewById(R.id.yesBT).performClick();
        ListView list = mActivity.findViewById(R.id.cyvetixResultLV);
        // The wait ends only once an adapter is set and exactly two rows are laid out.
        TestHost.waitFor(() -> list.getAdapter() != null && list.getChildCount() == 2);
        return list;
    }

    private void openLucia() {
        // Row 0 is the one opened as Lucia's.
        searchNearMe().getChildAt(0).performClick();
        TestHost.waitFor(() -> shown(mActivity) instanceof CyveTixProfileExpandableFragment);
        // After the profile fragment is shown, TestHost.settle(500) runs before its content is
        // read.
        TestHost.settle(500);
    }

    /** A photo that Lucia uploaded (J8) to the storage replacement; its download URL. */
    private String luciasPhoto() throws Exception {
        // A 30 by 40 PNG is written into the app's cache directory to serve as the upload.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "lucia.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        AtomicReference<String> url = new AtomicReference<>();
        // The upload goes to cyvetix_media/lucia/images/lucia.png, and the success listener stores
        // the download URL that waitFor polls for.
        FirebaseStorage.getInstance().getReference("cyvetix_media").child("lucia").child("images").child("lucia.png")
                .putFile(Uri.fromFile(file)).addOnSuccessListener(s -> url.set(s.getDownloadUrl().toString()));
        TestHost.waitFor(() -> url.get() != null);
        return url.get();
    }

    @Test
    public void aResultOpensTheProfileWithPhotosDetailsFiltersAndAvailability() throws Exception {
        String photo = luciasPhoto();
        // The photo is registered as Lucia's media at order 0 before Ana opens the profile.
        TestHost.call("/edit_media", luciasToken(), new JSONObject().put("images", new JSONArray().put(
                new JSONObject().put("image", photo).put("image_order", 0).put("image_name", "lucia.png"))));
        openLucia();

        // The screen text doubles as the failure message, and the view count of 1 is this one
        // opening.
        assertTrue(screen(mActivity), screen(mActivity).contains("Lucia\nFree today\nDistance\n0 km\nResponse rate\n100\nProfile views\n1\n"));
        assertEquals(1, mServer.user("lucia@cyvetix.test").get("profileViews").getAsInt());
        ViewPager photos = mActivity.findViewById(R.id.mediaPager);
        assertEquals(1, photos.getAdapter().getCount());
        // The pager's only page has to carry the uploaded URL and show the picture view.
        PagerFragment page = (PagerFragment) ((CyveTixListPagerAdapter) photos.getAdapter()).getItem(0);
        assertEquals(photo, page.mMedia.url);
        assertEquals(View.VISIBLE, page.mView.findViewById(R.id.cyvetixProfilePicIV).getVisibility());

        // The details section is expanded before its rows are read.
        tap(mActivity, R.id.profileExpandLL);
        String details = screen(mActivity);
        assertTrue(details, details.contains("Height\n168\nGender\nFemale\n"));
        assertTrue(details.contains("Smoking\nNo\nDrinking\nYes\nLanguages\nSpanish, English \nMy ideal date\n"
                + "Tapas in La Latina, then a walk in the Retiro.\nAbout me\nArchitect who loves old cinemas.\n"));
        assertTrue(details.contains("Body type\nAthletic\nHair colour\nBrown\nEye colour\nBrown\n"));

        // The availability section is expanded; the expected text lists no morning time and four
        // half-hour afternoon slots.
        tap(mActivity, R.id.availabilityExpandLL);
        String availability = screen(mActivity);
        assertTrue(availability, availability.contains("Morning\nNo free time\nAfternoon\n06:00 PM\n06:30 PM\n07:00 PM\n07:30 PM\n"));
    }

    @Test
    public void willingToSpendShowsTheServersAmountsForTheChosenTime() {
        openLucia();
        // The chat button opens the dialog used to choose the date and time.
        tap(mActivity, R.id.chatBT);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A device gives a dialog most of the screen's width; Robolectric measures this one to its
        // narrowest, where the month heading relays itself out without end.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TestHost.settle(300);
        ((TwoWayView) dialog.findViewById(R.id.kbCalendarTWV)).performItemClick(null, 1, 1);
        TestHost.settle(300);

        // With a day but no time slot, the estimate is refused with a toast.
        dialog.findViewById(R.id.costEstimateBT).performClick();
        TestHost.settle(300);
        assertEquals(mActivity.getString(R.string.please_select_time_of_your_date), ShadowToast.getTextOfLatestToast());

        RecyclerView evening = dialog.findViewById(R.id.timeSlotsPMRV);
        // The first two evening slots are selected.
        evening.getChildAt(0).performClick();
        evening.getChildAt(1).performClick();
        dialog.findViewById(R.id.costEstimateBT).performClick();
        Spinner amounts = dialog.findViewById(R.id.costSpinner);
        TestHost.waitFor(() -> amounts.getAdapter() != null);
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < amounts.getAdapter().getCount(); i++)
            offered.add((String) amounts.getAdapter().getItem(i));
        // Lucia asks 60 an hour; two half-hour slots are one hour.
        assertEquals(List.of("€ 60", "€ 75", "€ 90", "€ 120", "€ 180"), offered);
        // Of the five amounts offered, the middle one, € 90, is preselected.
        assertEquals("€ 90", amounts.getSelectedItem());
        // Once the amounts arrive, the chat request row replaces the estimate button.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.requestChatLL).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.costEstimateBT).getVisibility());
    }

    @Test
    public void aProfileDeletedSinceTheSearchIsReportedAndTheListStays() throws Exception {
        ListView list = searchNearMe();
        // Lucia deletes her profile after the list has loaded, so her row is still on screen.
        TestHost.call("/delete_profile", luciasToken(), new JSONObject());
        list.getChildAt(0).performClick();
        TestHost.waitFor(() -> screen(mActivity).contains("Profile not found."));
        // The failed open leaves Ana on the result list.
        assertTrue(shown(mActivity) instanceof CyvetixResultListFragment);
    }
}
