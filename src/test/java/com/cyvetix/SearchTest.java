/*
 * Covers the client's search: choosing a place by the device's location or by a typed suggestion,
 * filtering, empty results and paged results. setUp prepares the backend and creates the client
 * Ana; signInAsClient unlocks her and returns the location prompt that every test answers first.
 * results waits until the result list has an adapter and is visible. names reads its rows as user
 * names, with the advertisement as "(ad)". pill finds a filter value by its text, and openFilters
 * waits until the filter screen shows its pills. The tests then compare the list, the values Utils
 * stores and the user record the backend keeps.
 */
package com.cyvetix;

import static com.cyvetix.TestHost.shown;
import static com.cyvetix.TestHost.tap;
import static com.cyvetix.TestHost.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvetix.fragment.FilterFragment;
import com.cyvetix.fragment.SettingsFragment;
import com.cyvetix.fragment.cyvetix.listing.ChooseLocationFragment;
import com.cyvetix.fragment.cyvetix.listing.CyvetixResultListFragment;
import com.cyvetix.response.cyvetix.resultlist.Datum;
import com.cyvetix.utility.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

/** J9: choose a place (the device's location or a typed one), filter, browse the result pages. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private BackendServer mServer;
    /**
     * Set by signInAsClient; the helpers below all read from it, so each test must sign in first.
     */
    private Activity mActivity;

    @Before
    public void setUp() throws Exception {
        mServer = TestHost.prepare();
        TestHost.account("ana@client.test", "Ana", "Ana12345", 3, "1234");
    }

    /** The client signs in and unlocks; the search opens and asks where to search. */
    private Dialog signInAsClient() {
        mActivity = TestHost.signIn("ana@client.test", "Ana12345");
        TestHost.enterPasscode(mActivity, "1234");
        // After the unlock the client lands on the result list, which at once asks where to
        // search.
        assertTrue(shown(mActivity) instanceof CyvetixResultListFragment);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(TestHost.texts(dialog.getWindow().getDecorView())
                .contains(mActivity.getString(R.string.Allow_us_to_use_your_current_location_or_search_a_city)));
        return dialog;
    }

    private ListView results() {
        ListView list = mActivity.findViewById(R.id.cyvetixResultLV);
        // The list fills asynchronously; it counts only once it has an adapter and is visible.
        TestHost.waitFor(() -> list.getAdapter() != null && list.getVisibility() == View.VISIBLE);
        TestHost.settle(300);
        return list;
    }

    private List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Datum row = (Datum) list.getAdapter().getItem(i);
            // An advertisement row has no user to name, so it is reported as "(ad)".
            names.add(row.getAdvert() ? "(ad)" : row.getUserName());
        }
        return names;
    }

    /** A value pill of the filter screen. */
    private TextView pill(String text) {
        // Several views can show the same text; the filter pills are the ones that carry a tag,
        // and null means no pill shows it yet.
        ArrayList<View> found = new ArrayList<>();
        mActivity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (v.getTag() != null)
                return (TextView) v;
        }
        return null;
    }

    private void openFilters() {
        tap(mActivity, R.id.filterIV);
        // The Black pill appears only once the filter values have loaded.
        TestHost.waitFor(() -> shown(mActivity) instanceof FilterFragment && pill("Black") != null);
    }

    @Test
    public void theDevicesLocationFindsTheCyveTixAroundIt() {
        signInAsClient().findViewById(R.id.yesBT).performClick();
        ListView list = results();

        // Around the default device position, Lucia and Marco are found and Emma is not.
        assertEquals(List.of("Lucia", "Marco"), names(list));
        String screen = screen(mActivity);
        assertTrue(screen, screen.contains("Lucia\n0 km\nFree today\nMarco\n4 km\nFree today"));
        assertFalse(screen.contains("Emma"));
        assertTrue(Utils.getInstance().getBool("is_location_from_gps"));
        assertEquals("Spain", Utils.getInstance().getString("country_name"));
        assertEquals("Madrid", Utils.getInstance().getString("city_name"));
        assertEquals("EUR", Utils.getInstance().getString("currency_code"));
        // The backend stores the point as [longitude, latitude].
        assertEquals("[-3.7038,40.4168]", mServer.user("ana@client.test").get("searchLocation").toString());
    }

    @Test
    public void aTypedPlaceIsChosenFromTheSuggestionsAndSearched() {
        // No on the prompt opens the place chooser.
        signInAsClient().findViewById(R.id.noBT).performClick();
        TestHost.settle(500);
        assertTrue(shown(mActivity) instanceof ChooseLocationFragment);
        // Done with no place chosen is refused with a message.
        tap(mActivity, R.id.doneTV);
        assertTrue(screen(mActivity).contains(mActivity.getString(R.string.please_select_location)));

        AutoCompleteTextView place = mActivity.findViewById(R.id.locationACTV);
        place.requestFocus();
        // The typed text yields exactly two suggestions, the second being London.
        place.setText("lon");
        TestHost.waitFor(() -> place.getAdapter().getCount() == 2);
        assertEquals("Barcelona, Spain", place.getAdapter().getItem(0));
        assertEquals("London, United Kingdom", place.getAdapter().getItem(1));
        // Robolectric keeps the activity's window marked hidden, where the field holds its
        // suggestions back; on a device they drop down, and the user taps the second one.
        ListView dropDown = new ListView(mActivity);
        dropDown.setAdapter(place.getAdapter());
        // Selects position 1 through the field's own listener, as a tap on the second suggestion
        // would.
        place.getOnItemClickListener().onItemClick(dropDown, null, 1, 1);
        TestHost.settle(500);
        assertEquals("London, United Kingdom", place.getText().toString());
        // The chosen place's latitude is saved as a string.
        assertEquals("51.5072", Utils.getInstance().getString("lat"));

        // Searching London finds only Emma and switches the currency to GBP, with the place stored
        // as custom rather than from GPS.
        tap(mActivity, R.id.doneTV);
        ListView list = results();
        assertEquals(List.of("Emma"), names(list));
        assertFalse(Utils.getInstance().getBool("is_location_from_gps"));
        assertTrue(Utils.getInstance().getBool("is_custom_location"));
        assertEquals("GBP", Utils.getInstance().getString("currency_code"));

        // The settings' location screen starts at the saved place, which Done keeps.
        TestHost.tapRow(mActivity.findViewById(R.id.drawerLV), 7);
        tap(mActivity, R.id.lnrLayoutChangeLocation);
        assertTrue(shown(mActivity) instanceof ChooseLocationFragment);
        // Done without a new choice keeps the custom place and returns to the settings.
        tap(mActivity, R.id.doneTV);
        TestHost.waitFor(() -> shown(mActivity) instanceof SettingsFragment);
        assertTrue(Utils.getInstance().getBool("is_custom_location"));
    }

    @Test
    public void filtersNarrowTheSearchAreKeptAndCanBeReset() throws Exception {
        signInAsClient().findViewById(R.id.yesBT).performClick();
        results();
        openFilters();
        assertTrue(screen(mActivity).contains("Body type\nSlim\nAthletic\nAverage\nCurvy\nHair colour\nBlonde\nBrown\nBlack\nRed"));
        // Searching with no filter chosen is refused and the filter screen stays.
        tap(mActivity, R.id.searchBt);
        assertTrue(screen(mActivity).contains(mActivity.getString(R.string.select_atleast_one_filter)));
        assertTrue(shown(mActivity) instanceof FilterFragment);

        pill("Black").performClick();
        tap(mActivity, R.id.searchBt);
        // Black hair leaves only Marco, and the backend stores the choice as key and value ids.
        assertEquals(List.of("Marco"), names(results()));
        assertEquals("{\"filter\":[{\"key_id\":\"k2\",\"val_ids\":[\"v23\"]}]}",
                mServer.user("ana@client.test").get("filterSearch").toString());

        openFilters();
        int red = ContextCompat.getColor(mActivity, R.color.red);
        // On reopening, the chosen pill is drawn in the red colour and the others are not.
        TestHost.waitFor(() -> pill("Black").getCurrentTextColor() == red);
        assertFalse(pill("Blonde").getCurrentTextColor() == red);

        // An age range without dates is kept too.
        ((FilterFragment) shown(mActivity)).onRangeSeekBarValuesChanged(mActivity.findViewById(R.id.seekbarAge), 20, 60);
        tap(mActivity, R.id.searchBt);
        assertEquals(List.of("Marco"), names(results()));
        openFilters();
        // The age range alone is kept and shown again when the filters reopen.
        TestHost.waitFor(() -> "20 - 60".equals(((TextView) mActivity.findViewById(R.id.txtAgeRange)).getText().toString()));

        tap(mActivity, R.id.txtResetAll);
        TestHost.waitFor(() -> screen(mActivity).contains(mActivity.getString(R.string.filters_have_been_reset)));
        // Reset clears the pill's mark and the backend drops the stored filter.
        assertFalse(pill("Black").getCurrentTextColor() == red);
        assertNull(mServer.user("ana@client.test").get("filterSearch"));

        // The account is deleted on another device: the next reset is refused and says so.
        TestHost.call("/delete_profile", mServer.user("ana@client.test").get("token").getAsString(), new JSONObject());
        tap(mActivity, R.id.txtResetAll);
        TestHost.waitFor(() -> screen(mActivity).contains("Your session has expired, please sign in again."));
    }

    @Test
    public void anEmptyResultSaysSoAndLeadsToThePlaceOrTheFilters() {
        // The device is in Paris, where nobody is.
        TestHost.moveDevice(48.8566, 2.3522);
        signInAsClient().findViewById(R.id.yesBT).performClick();
        TestHost.settle(1500);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(TestHost.texts(dialog.getWindow().getDecorView()).contains(mActivity.getString(R.string.la_no_cyvetix_here)));
        // The device's place is still wanted, but its permission was taken back: the map asks for it.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        dialog.findViewById(R.id.changeLocationBT).performClick();
        TestHost.settle(500);
        assertTrue(shown(mActivity) instanceof ChooseLocationFragment);
        // The chooser asks for the fine location permission first.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(mActivity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        // Back in Madrid, "locate me" takes the device's place again.
        TestHost.moveDevice(40.4168, -3.7038);
        // With the permission back, locate me fills the field from the device's new position.
        tap(mActivity, R.id.locateMeIV);
        TestHost.waitFor(() -> "Madrid, Spain".equals(((TextView) mActivity.findViewById(R.id.locationACTV)).getText().toString()));
        tap(mActivity, R.id.doneTV);
        assertEquals(List.of("Lucia", "Marco"), names(results()));
        assertTrue(Utils.getInstance().getBool("is_location_from_gps"));

        openFilters();
        pill("Red").performClick();
        // A red-hair filter finds nobody near Madrid, so the empty result now points at the
        // filters.
        tap(mActivity, R.id.searchBt);
        TestHost.settle(500);
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(mActivity.getString(R.string.please_check_your_filters),
                ((TextView) dialog.findViewById(R.id.dialogMessageTV)).getText().toString());
        // The dialog's button here leads back to the filter screen rather than the place chooser.
        dialog.findViewById(R.id.changeLocationBT).performClick();
        TestHost.settle(300);
        assertTrue(shown(mActivity) instanceof FilterFragment);
    }

    /** A CyveTix whose profile (with one photo) stands at the given point. */
    private void cyvetixAt(int n, double lng, double lat) throws Exception {
        String email = "c" + n + "@cyvetix.test";
        TestHost.account(email, "Cyvetix" + n, "Pass12345", 4, "1111");
        String token = mServer.user(email).get("token").getAsString();
        // The profile's point is sent as [longitude, latitude], and the one image is given order
        // 0.
        TestHost.call("/profile", token, new JSONObject().put("height", 170).put("smoking", 2).put("drinking", 2)
                .put("min_spend_ph", 50).put("language", new JSONArray().put("Spanish"))
                .put("coordinates", new JSONArray().put(lng).put(lat)));
        TestHost.call("/edit_media", token, new JSONObject().put("images", new JSONArray().put(new JSONObject()
                .put("image", "https://127.0.0.1/" + n + ".png").put("image_order", 0).put("image_name", n + ".png"))));
    }

    @Test
    public void resultsComeInPagesWithTheAdvertisementAmongThem() throws Exception {
        // Each CyveTix stands 0.011 degrees of longitude further east, about 0.93 km at this
        // latitude. Cyvetix4 is then near 3.7 km and Cyvetix5 near 4.7 km, which places Marco's 4
        // km between them.
        for (int n = 1; n <= 11; n++)
            cyvetixAt(n, -3.7038 + n * 0.011, 40.4168);
        signInAsClient().findViewById(R.id.yesBT).performClick();
        ListView list = results();
        // The first page holds ten profiles ordered by distance, plus the advertisement at
        // position 3.
        assertEquals(List.of("Lucia", "Cyvetix1", "Cyvetix2", "(ad)", "Cyvetix3", "Cyvetix4", "Marco", "Cyvetix5",
                "Cyvetix6", "Cyvetix7", "Cyvetix8"), names(list));

        list.smoothScrollToPosition(list.getCount() - 1);
        // Scrolling to the end loads the next page, which adds the remaining three profiles, for
        // 14 rows.
        TestHost.waitFor(() -> list.getAdapter().getCount() == 14);
        assertEquals(List.of("Cyvetix9", "Cyvetix10", "Cyvetix11"), names(list).subList(11, 14));

        // The next page is empty: the list ends there and stays as it is.
        list.smoothScrollToPosition(list.getCount() - 1);
        TestHost.settle(2000);
        // The empty page adds nothing and loading stops at 14.
        assertEquals(14, list.getAdapter().getCount());
    }

    @Test
    public void aPlaceAtSeaIsSearchedInDollars() {
        // Out at sea, the geocoder's address has no country.
        TestHost.moveDevice(30.0, -40.0);
        signInAsClient().findViewById(R.id.yesBT).performClick();
        // An address with no country falls back to US dollars, symbol included.
        TestHost.waitFor(() -> "USD".equals(Utils.getInstance().getString("currency_code")));
        assertEquals("$", Utils.getInstance().getString("currency_symbol"));
    }
}
