/*
 * Drives the become-a-CyveTix journey end to end under Robolectric, against a BackendServer
 * prepared fresh before each test, then checks what the server stored. Each test signs in through
 * TestHost, acts on the real views of the signed-in activity as a user would, and reads the
 * outcome back with mServer.user. The form steps run in a fixed order: open the form, fill it, set
 * seven days of availability, then submit, which leads to the photo screen. Uploads reach the
 * server only once runUploadService plays the system's part and runs the UploadService the app
 * asked for, so checks on images must come after it.
 */
package com.cyvetix;

import static com.cyvetix.TestHost.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.cyvetix.activity.MainActivity;
import com.cyvetix.fragment.ChooseLanguageFragment;
import com.cyvetix.fragment.UploadImageVideoFragment;
import com.cyvetix.fragment.ViewProfileFragment;
import com.cyvetix.fragment.profile.registration.MapFragment;
import com.cyvetix.fragment.profile.registration.RegBecomeCyveTixFragment;
import com.cyvetix.services.UploadService;
import com.cyvetix.utility.Utils;
import com.darsh.multipleimageselect.models.Image;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.UploadTask;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.askerov.dynamicgrid.DynamicGridView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lucasr.twowayview.TwoWayView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import backend.BackendServer;

/**
 * J8: become a CyveTix. The profile form (place on the map, filters, smoking and drinking,
 * languages, spend, availability), then photos through the album picker, uploaded by UploadService.
 */
@RunWith(RobolectricTestRunner.class)
public class BecomeCyveTixTest {

    /**
     * Backend returned by TestHost.prepare; its user records hold what the app saved, read back as
     * Gson objects.
     */
    private BackendServer mServer;
    /**
     * Activity of the current test; every view helper looks its views up here, so a test must sign
     * in or open the form before calling one.
     */
    private AppCompatActivity mActivity;

    @Before
    public void setUp() {
        // A fresh server per test, so the accounts one test creates do not meet those of another.
        mServer = TestHost.prepare();
    }

    @Test
    public void clientBuildsAProfileWithPhotosThatClientsThenFind() throws Exception {
        // Ann starts as a client account (type 3) with passcode 1234 and reaches the form from the
        // drawer.
        openFormFromClientMenu("ann@client.test", "ann");
        fillForm();
        freeForSevenDays();
        tap(R.id.uploadPhotosVideosBT);
        // A valid submit saves the profile and moves on to the photo screen; waiting for that
        // screen makes sure the save happened before the server is read.
        TestHost.waitFor(() -> shown(mActivity) instanceof UploadImageVideoFragment);

        JsonObject user = mServer.user("ann@client.test");
        // Type 4 after submit, while the account was made with 3: submitting the form turns the
        // client into a CyveTix.
        assertEquals(4, user.get("type").getAsInt());
        JsonObject profile = user.getAsJsonObject("profile");
        assertEquals(2, profile.get("smoking").getAsInt());
        assertEquals(3, profile.get("drinking").getAsInt());
        // fillForm set the spend bar to progress 8, which is expected stored as 80.
        assertEquals(80, profile.get("min_spend_ph").getAsInt());
        assertEquals("Dinner by the river", profile.get("my_ideal_date").getAsString());
        // The map was pressed at latitude 40.419, longitude -3.696; the stored pair puts longitude
        // first.
        assertEquals("[-3.696,40.419]", profile.get("coordinates").toString());
        // Each tapped chip tag has the form value-key, so "v12-k1" becomes key k1 with the single
        // value v12.
        assertEquals("[{\"key_id\":\"k1\",\"val_ids\":[\"v12\"]},{\"key_id\":\"k2\",\"val_ids\":[\"v22\"]},"
                + "{\"key_id\":\"k3\",\"val_ids\":[\"v31\"]}]", profile.get("filter").toString());
        // The two afternoon slots tapped for day 5 in freeForSevenDays are expected under these
        // ids.
        assertTrue(profile.get("dates").toString().contains("\"dateID\":[26,27]"));
        // Not approved yet: approval is expected only after the photos are uploaded.
        assertFalse(user.get("approved").getAsBoolean());

        File[] photos = pickPhotos(2);
        drag(1, 0);
        tap(R.id.uploadBT);
        // Pressing upload leaves for MainActivity with my_choice 4, while the upload itself waits
        // for the service.
        Intent next = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(4, next.getIntExtra("my_choice", 0));
        runUploadService();

        user = mServer.user("ann@client.test");
        JsonArray images = user.getAsJsonArray("images");
        assertEquals(2, images.size());
        // The second photo was dragged to the front.
        assertTrue(images.get(0).getAsJsonObject().get("image_name").getAsString().endsWith("photo1.png"));
        String url = images.get(0).getAsJsonObject().get("image").getAsString();
        // The download URL carries the storage object path URL-encoded, so its slashes show as %2F
        // and the images folder as %2Fimages%2F.
        assertTrue(url, url.startsWith("https://") && url.contains("%2Fimages%2F"));
        try (InputStream in = new URL(url).openStream()) {
            // The stored bytes match photo1.png byte for byte, so the file was uploaded unchanged.
            assertTrue(Arrays.equals(Files.readAllBytes(photos[1].toPath()), in.readAllBytes()));
        }
        assertTrue(user.get("approved").getAsBoolean());
        assertEquals("profile", mServer.lastMailTo("ann@client.test").get("subject").getAsString());

        // A client near Madrid now finds the new CyveTix.
        TestHost.account("bob@client.test", "bob", "Bob12345", 3, "1111");
        // Bob's token comes from the server record, not from a sign-in; his search point lies
        // close to the place Ann chose.
        JSONObject found = TestHost.call("/new_filter_search", mServer.user("bob@client.test").get("token").getAsString(),
                new JSONObject().put("coordinates", new JSONArray().put(-3.70).put(40.42)).put("page", 1));
        assertTrue(found.getJSONArray("data").toString().contains("ann@client.test"));
    }

    @Test
    public void signInResumesAPendingProfileAtTheFormThenAtThePhotos() throws Exception {
        // An account created directly as type 4, with no profile saved.
        TestHost.account("cleo@cyvetix.test", "cleo", "Cleo12345", 4, "2222");
        Activity splash = TestHost.signIn("cleo@cyvetix.test", "Cleo12345");
        // With no profile, sign-in opens the registration form in the container and remembers the
        // choice 4.
        assertTrue(((AppCompatActivity) splash).getSupportFragmentManager()
                .findFragmentById(R.id.containerFL) instanceof RegBecomeCyveTixFragment);
        assertEquals(4, Utils.getInstance().getInt("my_choice"));

        // Part of a profile saved straight on the server: on the next sign-in the app skips the
        // form and resumes at the photo screen.
        TestHost.call("/profile", mServer.user("cleo@cyvetix.test").get("token").getAsString(),
                new JSONObject().put("coordinates", new JSONArray().put(-3.7).put(40.4)).put("smoking", 2));
        splash = TestHost.signIn("cleo@cyvetix.test", "Cleo12345");
        assertTrue(((AppCompatActivity) splash).getSupportFragmentManager()
                .findFragmentById(R.id.containerFL) instanceof UploadImageVideoFragment);
    }

    @Test
    public void aVideoPickedBesideAPhotoIsUploadedWithIt() throws Exception {
        TestHost.account("cleo@cyvetix.test", "cleo", "Cleo12345", 4, "2222");
        // Cleo already has a profile, so sign-in lands on the photo screen where the grid is.
        TestHost.call("/profile", mServer.user("cleo@cyvetix.test").get("token").getAsString(),
                new JSONObject().put("coordinates", new JSONArray().put(-3.7).put(40.4)));
        mActivity = (AppCompatActivity) TestHost.signIn("cleo@cyvetix.test", "Cleo12345");
        // As on a device, a file that is no picture decodes to no bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        pickPhotos(1);
        // A clip in the device's gallery (MediaStore): an MP4, here only its file-type box.
        byte[] clip = {0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0};
        // The resolver inserts the row and assigns it a DATA file path; the clip's bytes are then
        // written there so the file behind the uri exists.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, "clip.mp4");
        Uri uri = mActivity.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        try (Cursor saved = mActivity.getContentResolver().query(uri, new String[]{MediaStore.Video.Media.DATA}, null, null, null)) {
            saved.moveToFirst();
            File file = new File(saved.getString(0));
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), clip);
        }
        ((DynamicGridView) mActivity.findViewById(R.id.uploadGridDGV)).performItemClick(null, 9, 9);
        shadowOf(mActivity).receiveResult(shadowOf(mActivity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(uri));
        tap(R.id.uploadBT);
        runUploadService();

        JsonObject user = mServer.user("cleo@cyvetix.test");
        // One image and, apart from it, one video: the clip is stored under videos, not among the
        // images.
        assertEquals(1, user.getAsJsonArray("images").size());
        String url = user.getAsJsonArray("videos").get(0).getAsJsonObject().get("video").getAsString();
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(Arrays.equals(clip, in.readAllBytes()));
        }
        assertTrue(user.get("approved").getAsBoolean());
    }

    @Test
    public void theFormComesBackFromTheLanguageScreenAsItWas() throws Exception {
        openFormFromClientMenu("ann@client.test", "ann");
        fillForm();
        freeForSevenDays();
        // Leaving for the language screen and coming back must keep the form's state.
        tap(R.id.languageRL1);
        tap(R.id.doneTV);
        // Still one child in the smoking and drinking frame: coming back does not add its views a
        // second time.
        assertEquals(1, ((ViewGroup) mActivity.findViewById(R.id.smokingDrinkingFL)).getChildCount());
        tap(R.id.uploadPhotosVideosBT);
        TestHost.waitFor(() -> shown(mActivity) instanceof UploadImageVideoFragment);
        // Today plus the six days set in freeForSevenDays: all seven availability entries survive
        // the trip.
        assertEquals(7, mServer.user("ann@client.test").getAsJsonObject("profile").getAsJsonArray("dates").size());
    }

    @Test
    public void missingFieldsAreRefusedWithTheFormsOwnMessages() throws Exception {
        openFormFromClientMenu("ann@client.test", "ann");
        // Each submit shows only the first problem found, so the test fills one field at a time
        // and expects the messages in this order.
        submitShows("Please select Body type.");
        for (String chip : new String[]{"v12-k1", "v22-k2", "v31-k3"})
            tap(shown(mActivity).getView().findViewWithTag(chip));
        submitShows(mActivity.getString(R.string.utils_select_smoking));
        tap(R.id.noSmokingTV);
        tap(R.id.occasionallyDrinkingTV);
        submitShows(mActivity.getString(R.string.Please_select_at_least_one_language));
        chooseLanguages();
        // The place is the device's own until another is chosen.
        assertEquals("Madrid, Spain", ((EditText) mActivity.findViewById(R.id.addressAutoCompleteTV)).getText().toString());
        submitShows(mActivity.getString(R.string.utils_select_min_spend));
        ((SeekBar) mActivity.findViewById(R.id.minSpendSB)).setProgress(8);
        ((EditText) mActivity.findViewById(R.id.myIdealDateEV)).setText("Dinner by the river");
        submitShows(mActivity.getString(R.string.utils_enter_about_me));
        ((EditText) mActivity.findViewById(R.id.aboutMeEV)).setText("I paint and cook.");
        // Only today's availability is set, which the form refuses until seven days are given.
        tap(R.id.freeAllTodayRb);
        submitShows(mActivity.getString(R.string.avail_seven_days));
        // No refused submit saved anything: the user still has no profile and the form is still
        // shown.
        assertNull(mServer.user("ann@client.test").get("profile"));
        assertTrue(shown(mActivity) instanceof RegBecomeCyveTixFragment);
    }

    @Test
    public void editingPhotosKeepsTheUploadedOnesAndDropsADeletedOne() throws Exception {
        // Lucia is an account the prepared server already holds, with passcode 1357.
        mActivity = (AppCompatActivity) TestHost.signIn("lucia@cyvetix.test", "Lucia1234");
        TestHost.enterPasscode(mActivity, "1357");
        // Lucia (a seed CyveTix) has two photos in her storage folder, saved through /edit_media.
        String first = storedUrl("first.png"), second = storedUrl("second.png");
        // /edit_media records the two stored photos with their order, so the photo screen lists
        // them.
        TestHost.call("/edit_media", mServer.user("lucia@cyvetix.test").get("token").getAsString(),
                new JSONObject().put("images", new JSONArray()
                .put(new JSONObject().put("image", first).put("image_order", 0).put("image_name", "first.png"))
                .put(new JSONObject().put("image", second).put("image_order", 1).put("image_name", "second.png"))));
        ((ListView) mActivity.findViewById(R.id.drawerLV)).performItemClick(null, 0, 0);
        TestHost.waitFor(() -> shown(mActivity) instanceof ViewProfileFragment);
        TestHost.settle(500);
        tap(R.id.managePhotoTV);
        TestHost.waitFor(() -> shown(mActivity) instanceof UploadImageVideoFragment);
        DynamicGridView grid = mActivity.findViewById(R.id.uploadGridDGV);
        // Waits until the second cell shows its delete icon, taken as the stored photos being on
        // screen.
        TestHost.waitFor(() -> grid.getChildCount() > 1 && grid.getChildAt(1).findViewById(R.id.deleteIV).getVisibility() == View.VISIBLE);
        // The first photo is loaded from its https download URL.
        TestHost.waitFor(() -> Utils.getInstance().getBitmapCache().get(first) != null);

        // Deletes the second photo, the one in cell 1.
        tap(grid.getChildAt(1).findViewById(R.id.deleteIV));
        tap(R.id.uploadBT);
        runUploadService();

        JsonArray images = mServer.user("lucia@cyvetix.test").getAsJsonArray("images");
        assertEquals(1, images.size());
        assertEquals(first, images.get(0).getAsJsonObject().get("image").getAsString());
        // Opening the URL of a removed object fails, and URL.openStream reports a missing resource
        // as FileNotFoundException; reaching the next line means the file is still there.
        try (InputStream in = new URL(second).openStream()) {
            throw new AssertionError("the deleted photo is still stored");
        } catch (FileNotFoundException expected) {
        }
    }

    // ---- the user's steps ----

    private void openFormFromClientMenu(String email, String userName) throws Exception {
        // Type 3 account, the client role, whose passcode is entered right after sign-in.
        TestHost.account(email, userName, "Pass12345", 3, "1234");
        mActivity = (AppCompatActivity) TestHost.signIn(email, "Pass12345");
        TestHost.enterPasscode(mActivity, "1234");
        ((ListView) mActivity.findViewById(R.id.drawerLV)).performItemClick(null, 1, 1);
        // Chip v31-k3 appears only once the filter options are loaded, so waiting for it keeps
        // later taps from finding no chip.
        TestHost.waitFor(() -> shown(mActivity) instanceof RegBecomeCyveTixFragment && shown(mActivity).getView()
                .findViewWithTag("v31-k3") != null);
    }

    private void fillForm() throws Exception {
        chooseLanguages();
        AutoCompleteTextView address = mActivity.findViewById(R.id.addressAutoCompleteTV);
        // The partial text "madr" should make the autocomplete offer exactly one place.
        address.setText("madr");
        TestHost.waitFor(() -> address.getAdapter().getCount() == 1);
        assertEquals("Madrid, Spain", address.getAdapter().getItem(0));
        // The map press fills the same text field, so placeOnMap waits for the same place name.
        placeOnMap();
        tap(R.id.noSmokingTV);
        tap(R.id.occasionallyDrinkingTV);
        ((SeekBar) mActivity.findViewById(R.id.minSpendSB)).setProgress(8);
        for (String chip : new String[]{"v12-k1", "v22-k2", "v31-k3"})
            tap(shown(mActivity).getView().findViewWithTag(chip));
        ((EditText) mActivity.findViewById(R.id.myIdealDateEV)).setText("Dinner by the river");
        ((EditText) mActivity.findViewById(R.id.aboutMeEV)).setText("I paint and cook.");
    }

    private void chooseLanguages() {
        tap(R.id.languageRL1);
        assertTrue(shown(mActivity) instanceof ChooseLanguageFragment);
        ListView languages = mActivity.findViewById(R.id.languageLV);
        // Clicks the first language, passing a row view built by the adapter rather than null.
        languages.performItemClick(languages.getAdapter().getView(0, null, languages), 0, 0);
        tap(R.id.doneTV);
        assertTrue(shown(mActivity) instanceof RegBecomeCyveTixFragment);
    }

    /** A long press on the map; the device's geocoder (DeviceGeocoder) knows the place there. */
    private void placeOnMap() throws Exception {
        MapFragment map = (MapFragment) mActivity.getSupportFragmentManager().findFragmentById(R.id.mapContainerFl);
        AtomicReference<GoogleMap> googleMap = new AtomicReference<>();
        ((SupportMapFragment) map.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(googleMap::set);
        TestHost.waitFor(() -> googleMap.get() != null);
        // LatLng takes latitude first, then longitude.
        googleMap.get().performLongClick(new LatLng(40.419, -3.696));
        EditText place = mActivity.findViewById(R.id.addressAutoCompleteTV);
        TestHost.waitFor(() -> place.getText().toString().equals("Madrid, Spain"));
    }

    /** Today free all day, the next days free, not free, or two chosen afternoon slots. */
    private void freeForSevenDays() {
        TwoWayView days = mActivity.findViewById(R.id.kbCalendarTWV);
        tap(R.id.freeAllTodayRb);
        // Days 1 to 6 of the calendar, so together with today seven days get an entry.
        for (int day = 1; day < 7; day++) {
            days.performItemClick(days.getAdapter().getView(day, null, days), day, day);
            // Gives the screen time to show the slots of the chosen day before one is set.
            TestHost.settle(200);
            // Day 3 is marked not free, day 5 gets two afternoon slots, every other day is free
            // all day.
            if (day == 3) {
                tap(R.id.notFreeRB);
            } else if (day == 5) {
                RecyclerView afternoon = mActivity.findViewById(R.id.timeSlotsPMRV);
                // A RecyclerView creates its rows only when laid out, so measuring and laying it
                // out on a 1000 by 5000 area yields cells 2 and 3 to tap.
                afternoon.measure(0, 0);
                afternoon.layout(0, 0, 1000, 5000);
                tap(afternoon.getChildAt(2));
                tap(afternoon.getChildAt(3));
            } else {
                tap(R.id.freeAllTodayRb);
            }
        }
    }

    /** Taps the first photo slot and picks n new pictures in the album picker. */
    private File[] pickPhotos(int n) throws Exception {
        ArrayList<Image> picked = new ArrayList<>();
        File[] files = new File[n];
        // Writes n real PNG files named photo0.png, photo1.png and so on, and wraps each as a
        // picker Image with id i.
        for (int i = 0; i < n; i++) {
            files[i] = picture("photo" + i + ".png");
            picked.add(new Image(i, files[i].getName(), files[i].getPath(), true));
        }
        DynamicGridView grid = mActivity.findViewById(R.id.uploadGridDGV);
        // A tap on cell 0 must start the album picker; its result is then fed back with the list
        // under the extra images.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent picker = shadowOf(mActivity).getNextStartedActivity();
        assertEquals("com.darsh.multipleimageselect.activities.AlbumSelectActivity", picker.getComponent().getClassName());
        shadowOf(mActivity).receiveResult(picker, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("images", picked));
        TestHost.settle(300);
        return files;
    }

    /** A long press on a grid cell, the finger moved over another cell, then lifted. */
    private void drag(int from, int to) {
        DynamicGridView grid = mActivity.findViewById(R.id.uploadGridDGV);
        // The long-press listener is called directly to start the drag on cell from.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(from), from, from);
        View target = grid.getChildAt(to);
        // The centre of the target cell, where the finger moves to and is lifted.
        float x = target.getLeft() + target.getWidth() / 2f, y = target.getTop() + target.getHeight() / 2f;
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        TestHost.settle(300);
    }

    /** The system's part: runs the UploadService that the app started until it stops itself. */
    private void runUploadService() {
        Intent started;
        do {
            // Started services come out in start order; others are skipped until UploadService,
            // and the assert fails if the queue runs out first.
            started = shadowOf(mActivity).getNextStartedService();
            assertNotNull("UploadService was not started", started);
        } while (!UploadService.class.getName().equals(started.getComponent().getClassName()));
        // The service is built from the very intent the app sent, so it gets the app's extras.
        ServiceController<UploadService> service = Robolectric.buildService(UploadService.class, started);
        service.create().startCommand(0, 1);
        // The service ends by stopping itself; waiting for that makes sure every upload finished
        // before destroy.
        TestHost.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // Time for the app to react to the finished uploads before the test reads the server.
        TestHost.settle(500);
    }

    // ---- helpers ----

    private File picture(String name) throws Exception {
        File file = new File(mActivity.getFilesDir(), name);
        // A 40 by 30 bitmap saved as PNG so the file decodes as a real picture; PNG is lossless,
        // so the quality 100 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** A picture put into the storage replacement directly; its download URL. */
    private String storedUrl(String name) throws Exception {
        File file = picture(name);
        // Stored under cyvetix_media, then the signed-in user's uid, then images and the file
        // name.
        UploadTask task = FirebaseStorage.getInstance().getReference("cyvetix_media")
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                .child("images").child(name).putFile(android.net.Uri.fromFile(file));
        AtomicReference<String> url = new AtomicReference<>();
        task.addOnSuccessListener(snapshot -> url.set(snapshot.getDownloadUrl().toString()));
        TestHost.waitFor(() -> url.get() != null);
        return url.get();
    }

    private void submitShows(String message) {
        tap(R.id.uploadPhotosVideosBT);
        // The message may show anywhere in the window, so the wait searches every text under the
        // decor view.
        TestHost.waitFor(() -> TestHost.texts(mActivity.getWindow().getDecorView()).contains(message));
    }

    private void tap(View view) {
        // A missing view fails here as an assertion rather than as a NullPointerException.
        assertNotNull(view);
        view.performClick();
        // Each tap waits 300 ms for the app's reaction before the next step.
        TestHost.settle(300);
    }

    private void tap(int id) {
        tap(mActivity.findViewById(id));
    }
}
