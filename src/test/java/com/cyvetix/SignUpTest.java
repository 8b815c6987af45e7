/*
 * Robolectric tests of sign-up, mostly from a cold SplashActivity start: filling the registration
 * form, creating a passcode, and entering the six-digit code that the backend records for the
 * email. Each stage is checked through the shown fragment, the server's user record, and texts
 * visible in the window. Robolectric records the services an app starts instead of running them,
 * so runFirebaseUserCreate runs the chat-account service itself. Only then can the server's
 * firebaseId be checked against Firebase's current user.
 */
package com.cyvetix;

import static com.cyvetix.TestHost.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvetix.activity.MainActivity;
import com.cyvetix.activity.SplashActivity;
import com.cyvetix.fragment.CreatePasscodeFragment;
import com.cyvetix.fragment.OTPVerificationFragment;
import com.cyvetix.fragment.RegistrationFragment;
import com.cyvetix.fragment.SigninFragment;
import com.cyvetix.services.FirebaseUserCreate;
import com.cyvetix.utility.Utils;
import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;

/** J3: sign up, verify by the mailed code, create a passcode; the chat account (FirebaseUserCreate). */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    /**
     * One view id per digit: four for the passcode and its confirmation, six for the mailed code.
     */
    private static final int[] PASSCODE = {R.id.passcode1ET, R.id.passcode2ET, R.id.passcode3ET, R.id.passcode4ET};
    private static final int[] CONFIRM = {R.id.confirmPasscode1ET, R.id.confirmPasscode2ET,
            R.id.confirmPasscode3ET, R.id.confirmPasscode4ET};
    private static final int[] CODE = {R.id.code1ET, R.id.code2ET, R.id.code3ET, R.id.code4ET, R.id.code5ET, R.id.code6ET};

    /**
     * Set by openSignUpForm, or from signIn in the pending-code test; every helper reads it, so
     * one of these must run first.
     */
    private AppCompatActivity mActivity;
    private BackendServer mServer;

    @Before
    public void setUp() {
        mServer = TestHost.prepare();
    }

    private void tap(int id) {
        mActivity.findViewById(id).performClick();
        TestHost.settle(300);
    }

    private void type(int id, String text) {
        ((EditText) mActivity.findViewById(id)).setText(text);
    }

    private void type(int[] ids, String digits) {
        // Character i goes into box i, so "2468" puts 2 in passcode1ET through 8 in passcode4ET; a
        // string shorter than the id array makes substring throw StringIndexOutOfBoundsException.
        for (int i = 0; i < ids.length; i++)
            type(ids[i], digits.substring(i, i + 1));
    }

    private void showsSoon(String text) {
        // Searches the texts of the whole window's view tree, so messages shown in any view of the
        // screen count.
        TestHost.waitFor(() -> TestHost.texts(mActivity.getWindow().getDecorView()).contains(text));
    }

    /** From the first start: the intro skipped, the sign-in screen's link to the sign-up form. */
    private void openSignUpForm() {
        mActivity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // A settle of 3500 ms, longer than any other wait here, lets the splash screen move on
        // before the skip button is tapped.
        TestHost.settle(3500);
        tap(R.id.skipBT);
        tap(R.id.registerTV);
        assertTrue(shown(mActivity) instanceof RegistrationFragment);
    }

    /** Fills the form as a client (a woman looking for men), born on 20/05/1990. */
    private void fillSignUpForm(String email, String phone, String userName, String password) {
        type(R.id.emailET, email);
        type(R.id.phoneET, phone);
        type(R.id.usernameET, userName);
        type(R.id.passwordET, password);
        type(R.id.confirmPasswordET, password);
        tap(R.id.dobTV);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so 4 is May; the server later holds "20/05/1990".
        picker.updateDate(1990, 4, 20);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        tap(R.id.genderFemaleTV);
        tap(R.id.interestMaleTV);
        // This choice makes the account a client, stored as type 3.
        tap(R.id.findCyvetixTV);
        tap(R.id.agreementCB);
    }

    /** Runs the FirebaseUserCreate that the app asked Android to start, as the system would. */
    private void runFirebaseUserCreate() {
        Intent intent;
        // Started services are taken off the queue until the FirebaseUserCreate intent appears;
        // any other services are discarded, and an empty queue fails the assertion.
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertNotNull("FirebaseUserCreate was not started", intent);
        } while (!FirebaseUserCreate.class.getName().equals(intent.getComponent().getClassName()));
        // The service is created and handed its intent with flags 0 and start id 1.
        Robolectric.buildService(FirebaseUserCreate.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void signUpVerifyByCodeAndCreateThePasscodeFromTheStart() throws Exception {
        openSignUpForm();
        fillSignUpForm("ines@signup.test", "34611222333", "Ines", "Ines1234");
        tap(R.id.signup);
        TestHost.waitFor(() -> shown(mActivity) instanceof CreatePasscodeFragment);
        // The server's record is reparsed from its string form into an org.json object so its
        // fields can be read with getString and getBoolean.
        JSONObject user = new JSONObject(mServer.user("ines@signup.test").toString());
        // The phone is typed without a plus sign and stored with one.
        assertEquals("+34611222333", user.getString("phone"));
        assertEquals("20/05/1990", user.getString("dob"));
        assertEquals(3, user.getInt("type"));
        assertFalse(user.getBoolean("verified"));

        // The chat account is created before the passcode step; its Firebase uid is what the
        // server must store.
        runFirebaseUserCreate();
        TestHost.waitFor(() -> mServer.user("ines@signup.test").has("firebaseId"));
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(),
                mServer.user("ines@signup.test").get("firebaseId").getAsString());

        type(PASSCODE, "2468");
        type(CONFIRM, "2468");
        tap(R.id.submitBT);
        TestHost.waitFor(() -> shown(mActivity) instanceof OTPVerificationFragment);
        assertEquals("2468", mServer.user("ines@signup.test").get("passcode").getAsString());
        // The passcode must be saved both on the server and locally.
        assertEquals("2468", Utils.getInstance().getString("passcode"));

        type(CODE, mServer.lastCodeFor("ines@signup.test"));
        tap(R.id.submitBT);
        TestHost.waitFor(() -> shown(mActivity) instanceof SigninFragment);
        showsSoon("Phone number verified successfully");
        assertTrue(mServer.user("ines@signup.test").get("verified").getAsBoolean());

        // The new account is complete: signing in opens the main screen.
        type(R.id.emailUsernameET, "Ines");
        type(R.id.passwordET, "Ines1234");
        tap(R.id.signInBT);
        // A complete account finishes the splash activity and starts MainActivity next.
        TestHost.waitFor(mActivity::isFinishing);
        assertEquals(MainActivity.class.getName(),
                shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theFormIsCheckedAndATakenUserNameBringsSuggestions() throws Exception {
        openSignUpForm();
        // Submitting the empty form first reports the missing email.
        tap(R.id.signup);
        showsSoon("Please enter your email");
        fillSignUpForm("lu@signup.test", "34622333444", "Lucia", "Lucia1234");
        // The confirmation differs from the password by one extra character.
        type(R.id.confirmPasswordET, "Lucia12345");
        tap(R.id.signup);
        showsSoon("The passwords do not match");
        type(R.id.confirmPasswordET, "Lucia1234");

        tap(R.id.signup);
        // The backend refuses Lucia as a taken name, so the suggestions row appears and the form
        // stays open.
        TestHost.waitFor(() -> mActivity.findViewById(R.id.userNameSugLL).getVisibility() == View.VISIBLE);
        assertTrue(shown(mActivity) instanceof RegistrationFragment);
        String suggestion = ((TextView) mActivity.findViewById(R.id.sugsTwoTV)).getText().toString();
        assertNotEquals("Lucia", suggestion);
        // Tapping a suggestion copies it into the user name field, and the next submit signs up
        // with it.
        tap(R.id.sugsTwoTV);
        assertEquals(suggestion, ((EditText) mActivity.findViewById(R.id.usernameET)).getText().toString());

        tap(R.id.signup);
        TestHost.waitFor(() -> shown(mActivity) instanceof CreatePasscodeFragment);
        assertEquals(suggestion, mServer.user("lu@signup.test").get("userName").getAsString());
    }

    @Test
    public void aPendingCodeIsAskedAgainAtSignInAndAWrongCodeIsRefused() throws Exception {
        // Signed up elsewhere, never verified: the sign-in's code-pending branch (status 6).
        TestHost.call("/signup", null, new JSONObject().put("email", "olga@signup.test").put("password", "Olga1234")
                .put("phone", "+34633444555").put("user_name", "Olga").put("date_of_birth", "2/3/1988")
                .put("gender", 2).put("type", 3).put("preferred_lang", "en").put("interested_in", 1));
        Activity activity = TestHost.signIn("olga@signup.test", "Olga1234");
        mActivity = (AppCompatActivity) activity;
        assertTrue(shown(mActivity) instanceof CreatePasscodeFragment);

        type(PASSCODE, "1111");
        // The confirmation differs in the last digit only.
        type(CONFIRM, "1112");
        tap(R.id.submitBT);
        showsSoon("The passcodes do not match");
        type(CONFIRM, "1111");
        tap(R.id.submitBT);
        TestHost.waitFor(() -> shown(mActivity) instanceof OTPVerificationFragment);

        // The first code is kept; after a resend the server's latest code changes, so the old one
        // must be refused.
        String first = mServer.lastCodeFor("olga@signup.test");
        tap(R.id.resendCodeTV);
        TestHost.waitFor(() -> !first.equals(mServer.lastCodeFor("olga@signup.test")));
        type(CODE, first);
        tap(R.id.submitBT);
        showsSoon("The verification code is not valid.");
        assertTrue(shown(mActivity) instanceof OTPVerificationFragment);
        // A refused code clears the boxes and leaves the account unverified.
        assertEquals("", ((EditText) mActivity.findViewById(R.id.code1ET)).getText().toString());
        assertFalse(mServer.user("olga@signup.test").get("verified").getAsBoolean());

        // The latest code is accepted, and the passcode set earlier is kept on the server.
        type(CODE, mServer.lastCodeFor("olga@signup.test"));
        tap(R.id.submitBT);
        TestHost.waitFor(() -> shown(mActivity) instanceof SigninFragment);
        assertTrue(mServer.user("olga@signup.test").get("verified").getAsBoolean());
        assertEquals("1111", mServer.user("olga@signup.test").get("passcode").getAsString());
    }
}
