/*
 * Tests a CyveTix user's own profile through its screens against the test backend, with Lucia
 * signed in and past passcode 1357 before each test. The helpers move between screens and wait for
 * data to load: waitForProfile for the profile view, openEditInfo through drawer row 4 to the edit
 * form, enterCode for the six-box mailed code, and uploadAndBackToTheProfile to run UploadService
 * by hand. Each test checks both the screen and Lucia's user record on BackendServer. The cases
 * are status toggling, an email change confirmed by code, a taken email and a taken name, keeping
 * the stored place when the device moves, a photo upload, and deleting the profile.
 */
package com.cyvetix;

import static com.cyvetix.TestHost.shown;
import static com.cyvetix.TestHost.tap;
import static com.cyvetix.TestHost.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvetix.activity.SplashActivity;
import com.cyvetix.application.AppData;
import com.cyvetix.fragment.EditInfoFragment;
import com.cyvetix.fragment.OTPVerificationFragment;
import com.cyvetix.fragment.SettingsFragment;
import com.cyvetix.fragment.SigninFragment;
import com.cyvetix.fragment.UploadImageVideoFragment;
import com.cyvetix.fragment.ViewProfileFragment;
import com.cyvetix.fragment.profile.registration.RegBecomeCyveTixFragment;
import com.cyvetix.services.UploadService;
import com.cyvetix.utility.Utils;
import com.darsh.multipleimageselect.models.Image;
import com.google.gson.JsonObject;

import org.askerov.dynamicgrid.DynamicGridView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;

import backend.BackendServer;

/** J18: a CyveTix's own profile: view it, go off- and online, edit the details and the media, delete it. */
@RunWith(RobolectricTestRunner.class)
public class OwnProfileTest {

    private static final String LUCIA = "lucia@cyvetix.test";
    private BackendServer mServer;
    private Activity mActivity;

    @Before
    public void setUp() {
        mServer = TestHost.prepare();
        // Each test starts from Lucia's profile, after sign-in and the passcode.
        mActivity = TestHost.signIn(LUCIA, "Lucia1234");
        TestHost.enterPasscode(mActivity, "1357");
        waitForProfile();
    }

    private void waitForProfile() {
        // Also waits for the name, because the fragment is shown before the profile data fills it;
        // after a rename this condition could not become true.
        TestHost.waitFor(() -> shown(mActivity) instanceof ViewProfileFragment
                && "Lucia".equals(((TextView) mActivity.findViewById(R.id.usernameTV)).getText().toString()));
    }

    private void openEditInfo() {
        // Row 4 of the drawer opens SettingsFragment, as asserted next.
        TestHost.tapRow(mActivity.findViewById(R.id.drawerLV), 4);
        assertTrue(shown(mActivity) instanceof SettingsFragment);
        tap(mActivity, R.id.lnrLayoutEditInfo);
        // Waits for a non-empty email, the sign that the stored details have loaded into the form.
        TestHost.waitFor(() -> shown(mActivity) instanceof EditInfoFragment
                && ((EditText) mActivity.findViewById(R.id.emailET)).getText().length() > 0);
    }

    private void enterCode(String code) {
        // One digit per box, in order; code must have at least six characters or substring throws.
        int[] boxes = {R.id.code1ET, R.id.code2ET, R.id.code3ET, R.id.code4ET, R.id.code5ET, R.id.code6ET};
        for (int i = 0; i < boxes.length; i++)
            ((EditText) mActivity.findViewById(boxes[i])).setText(code.substring(i, i + 1));
        tap(mActivity, R.id.submitBT);
    }

    @Test
    public void theProfileItemShowsTheStoredProfileAndTheStatusGoesOffAndOn() {
        TestHost.tapRow(mActivity.findViewById(R.id.drawerLV), 4);
        // Leaving through Settings and coming back reloads the profile.
        TestHost.tapRow(mActivity.findViewById(R.id.drawerLV), 0);
        waitForProfile();
        String texts = TestHost.texts(shown(mActivity).getView());
        // The name followed by the status text, plus her email and phone; on failure the message
        // shows all the texts.
        assertTrue(texts, texts.contains("Lucia\nActive\n") && texts.contains(LUCIA) && texts.contains("+34600000001"));

        CheckBox status = mActivity.findViewById(R.id.statusCB);
        status.performClick();
        // Waits on both the server and the screen, because either one can update first.
        TestHost.waitFor(() -> mServer.user(LUCIA).get("activeStatus").getAsInt() == 0
                && TestHost.texts(shown(mActivity).getView()).contains("Lucia\nInactive\n"));
        assertFalse(status.isChecked());
        assertEquals(0, mServer.user(LUCIA).get("activeStatus").getAsInt());

        // Opened again, the profile shows the status that the server holds.
        TestHost.tapRow(mActivity.findViewById(R.id.drawerLV), 4);
        TestHost.tapRow(mActivity.findViewById(R.id.drawerLV), 0);
        waitForProfile();
        assertTrue(TestHost.texts(shown(mActivity).getView()).contains("Lucia\nInactive\n"));
        status = mActivity.findViewById(R.id.statusCB);
        // The box follows the stored status, not the last tap.
        assertFalse(status.isChecked());

        status.performClick();
        TestHost.waitFor(() -> mServer.user(LUCIA).get("activeStatus").getAsInt() == 1
                && TestHost.texts(shown(mActivity).getView()).contains("Lucia\nActive\n"));
        assertEquals(1, mServer.user(LUCIA).get("activeStatus").getAsInt());
    }

    @Test
    public void aChangedEmailTakesEffectOnlyWithTheMailedCode() {
        openEditInfo();
        ((EditText) mActivity.findViewById(R.id.emailET)).setText("lucia.new@cyvetix.test");
        tap(mActivity, R.id.signup);
        TestHost.waitFor(() -> shown(mActivity) instanceof OTPVerificationFragment);
        String code = mServer.lastCodeFor("lucia.new@cyvetix.test");
        assertNotNull(code);

        // A code that surely differs from the real one: if the mailed code is 111111 it sends
        // 222222, otherwise it sends 111111.
        enterCode(code.equals("111111") ? "222222" : "111111");
        TestHost.waitFor(() -> screen(mActivity).contains("The verification code is not valid."));
        // After a wrong code, the account still sits under the old email.
        assertNotNull(mServer.user(LUCIA));

        enterCode(code);
        TestHost.waitFor(() -> shown(mActivity) instanceof SettingsFragment);
        // The correct code moves the account: no user remains under the old email, and the same
        // username is under the new one.
        assertNull(mServer.user(LUCIA));
        assertEquals("Lucia", mServer.user("lucia.new@cyvetix.test").get("userName").getAsString());
    }

    @Test
    public void editInfoRefusesAnotherUsersEmailAndOffersNamesForATakenOne() {
        openEditInfo();
        ((EditText) mActivity.findViewById(R.id.emailET)).setText("marco@cyvetix.test");
        tap(mActivity, R.id.signup);
        // Marco's email is refused, and the form stays open.
        TestHost.waitFor(() -> screen(mActivity).contains("This email is already registered."));
        assertTrue(shown(mActivity) instanceof EditInfoFragment);

        ((EditText) mActivity.findViewById(R.id.emailET)).setText(LUCIA);
        ((EditText) mActivity.findViewById(R.id.usernameET)).setText("Marco");
        // Lucia keeps her own email but asks for the name Marco, which is taken.
        tap(mActivity, R.id.signup);
        TestHost.waitFor(() -> mActivity.findViewById(R.id.userNameSugLL).isShown());
        TextView suggestion = mActivity.findViewById(R.id.sugsOneTV);
        assertTrue(suggestion.getText().toString().startsWith("Marco"));
        suggestion.performClick();
        // Tapping a suggestion writes it into the username field.
        String newName = ((EditText) mActivity.findViewById(R.id.usernameET)).getText().toString();
        assertEquals(suggestion.getText().toString(), newName);

        tap(mActivity, R.id.signup);
        TestHost.waitFor(() -> shown(mActivity) instanceof SettingsFragment);
        assertEquals(newName, mServer.user(LUCIA).get("userName").getAsString());
        // Her age comes from the birth date that the screen loaded (12 April 1995).
        assertEquals(String.valueOf(Period.between(LocalDate.of(1995, 4, 12), LocalDate.now()).getYears()),
                Utils.getInstance().getString("my_age"));
    }

    @Test
    public void editingTheProfileOnADeviceElsewhereShowsAndKeepsItsPlace() {
        // Moves the device to Paris while the profile stores Madrid; the form must show the stored
        // place, not the device's.
        TestHost.moveDevice(48.8566, 2.3522);
        tap(mActivity, R.id.editProfileBT);
        TestHost.waitFor(() -> shown(mActivity) instanceof RegBecomeCyveTixFragment && "Madrid, Spain".equals(
                ((TextView) mActivity.findViewById(R.id.addressAutoCompleteTV)).getText().toString()));
        // The stored spend of 60, shown with the euro sign.
        assertEquals("\u20ac 60", ((TextView) mActivity.findViewById(R.id.spendRangeTV)).getText().toString());
        // The stored choices, no smoking and yes to drinking, are marked in red.
        int red = mActivity.getColor(R.color.red);
        assertEquals(red, ((TextView) mActivity.findViewById(R.id.noSmokingTV)).getCurrentTextColor());
        assertEquals(red, ((TextView) mActivity.findViewById(R.id.yesDrinkingTV)).getCurrentTextColor());
        tap(mActivity, R.id.uploadPhotosVideosBT);
        // Saving returns to the profile.
        waitForProfile();
        JsonObject profile = mServer.user(LUCIA).getAsJsonObject("profile");
        // The coordinates stay Madrid's, longitude first, so the device's Paris position was not
        // saved.
        assertEquals("[-3.7038,40.4168]", profile.get("coordinates").toString());
        // The country is stored in lower case, next to the city and the currency.
        assertEquals("spain Madrid EUR", profile.get("country").getAsString() + " "
                + profile.get("city").getAsString() + " " + profile.get("currency").getAsString());
    }

    @Test
    public void aPhotoAddedFromTheProfileIsUploadedAndShownWhenTheMediaOpenAgain() throws Exception {
        tap(mActivity, R.id.managePhotoTV);
        TestHost.waitFor(() -> shown(mActivity) instanceof UploadImageVideoFragment);
        // A real 40×30 PNG in the app's files directory, for the picker to return.
        File file = new File(mActivity.getFilesDir(), "lucia.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        DynamicGridView grid = mActivity.findViewById(R.id.uploadGridDGV);
        // Tapping the first cell starts the image picker; its intent is taken from the queue
        // below.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        TestHost.settle(300);
        ArrayList<Image> picked = new ArrayList<>();
        picked.add(new Image(1, file.getName(), file.getPath(), true));
        // Answers the picker as it would answer: RESULT_OK with the chosen Image list under
        // "images".
        shadowOf(mActivity).receiveResult(shadowOf(mActivity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("images", picked));
        TestHost.settle(300);

        uploadAndBackToTheProfile();
        assertEquals(1, mServer.user(LUCIA).getAsJsonArray("images").size());
        String url = mServer.user(LUCIA).getAsJsonArray("images").get(0).getAsJsonObject().get("image").getAsString();
        // The server stores an https URL, not the local file path.
        assertTrue(url.startsWith("https://"));

        tap(mActivity, R.id.managePhotoTV);
        AppData app = (AppData) RuntimeEnvironment.getApplication();
        // Reopening loads the stored media into AppData: cell 0 holds the URL and cell 1 stays
        // empty.
        TestHost.waitFor(() -> url.equals(app.mMediaDatas.get(0).url));
        assertEquals("", app.mMediaDatas.get(1).url);
        // Uploading again keeps the photo that is already stored.
        uploadAndBackToTheProfile();
        // Uploading while the photo is already stored keeps the same URL at index 0.
        assertEquals(url, mServer.user(LUCIA).getAsJsonArray("images").get(0).getAsJsonObject().get("image").getAsString());
    }

    /** Taps Upload, which returns to the profile, and runs UploadService as the system runs it. */
    private void uploadAndBackToTheProfile() {
        tap(mActivity, R.id.uploadBT);
        waitForProfile();
        Intent service;
        do {
            // Skips other services that the app started until it reaches UploadService's intent;
            // each call removes one intent from the queue.
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!UploadService.class.getName().equals(service.getComponent().getClassName()));
        ServiceController<UploadService> upload = Robolectric.buildService(UploadService.class, service).create().startCommand(0, 1);
        // Waits for the service to stop itself, so the callers can read the server's result
        // afterwards.
        TestHost.waitFor(() -> shadowOf(upload.get()).isStoppedBySelf());
        // Destroying the controller ends this service's lifecycle before a later call builds a new
        // one.
        upload.destroy();
    }

    @Test
    public void aDeletedProfileIsSignedOutAndRefusedAtSignIn() {
        tap(mActivity, R.id.deleteProfileBT);
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Confirming deletes the profile; the activity then finishes and hands over to the splash.
        confirm.findViewById(R.id.confirmBT).performClick();
        TestHost.waitFor(mActivity::isFinishing);
        Intent next = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        // isLogin sends the splash straight to sign-in, which the rest of the test uses.
        assertTrue(next.getBooleanExtra("isLogin", false));
        // The stored auth token is cleared, and the server record is gone too.
        assertFalse(Utils.getInstance().containtsKey("auth_token"));
        assertNull(mServer.user(LUCIA));

        mActivity = Robolectric.buildActivity(SplashActivity.class, next).setup().get();
        TestHost.settle(300);
        ((EditText) mActivity.findViewById(R.id.emailUsernameET)).setText(LUCIA);
        ((EditText) mActivity.findViewById(R.id.passwordET)).setText("Lucia1234");
        tap(mActivity, R.id.signInBT);
        // The same email and password now get the server's no-account answer, and the sign-in
        // screen stays.
        TestHost.waitFor(() -> screen(mActivity).contains("No account is registered with this email or username."));
        assertTrue(shown(mActivity) instanceof SigninFragment);
    }
}
