/*
 * Checks the app's language in two places. A Spanish device locale gives Spanish screens,
 * including the messages from the server. The spoken-languages picker shows the full list, filters
 * it by prefix, refuses an empty choice and writes the picks back to the profile form. Tests poll
 * the visible text through showsSoon instead of asserting at once, because server answers arrive
 * later.
 */
package com.cyvetix;

import static com.cyvetix.TestHost.shown;
import static com.cyvetix.TestHost.tap;
import static com.cyvetix.TestHost.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AppCompatActivity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvetix.activity.SplashActivity;
import com.cyvetix.fragment.ChooseLanguageFragment;
import com.cyvetix.fragment.SigninFragment;
import com.cyvetix.fragment.profile.registration.RegBecomeCyveTixFragment;
import com.cyvetix.utility.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * J2: the app takes its language from the device (SplashActivity and MainActivity save "lang" from
 * the locale); ChooseLanguageFragment is the spoken-languages picker that the profile and filter
 * screens open, and it hands the picks back to them.
 */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    private AppCompatActivity mActivity;

    @Before
    public void setUp() {
        TestHost.prepare();
    }

    /**
     * Polls until the activity's visible text contains the given text; used for messages that
     * appear after a check or a server reply.
     */
    private void showsSoon(String text) {
        TestHost.waitFor(() -> screen(mActivity).contains(text));
    }

    @Test
    @Config(qualifiers = "es")
    public void aSpanishDeviceGetsTheAppInSpanish() {
        // The es qualifier on this test sets the device locale to Spanish for this test only.
        mActivity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // 3500 ms lets the 3 s splash pass, so the intro pages are shown.
        TestHost.settle(3500);
        assertEquals("es", Utils.getInstance().getString("lang"));
        assertTrue(screen(mActivity).contains("Hazte CyveTix en unos pocos pasos"));

        tap(mActivity, R.id.skipBT);
        assertTrue(shown(mActivity) instanceof SigninFragment);
        assertTrue(screen(mActivity).contains("¿Eres nuevo? Crea una cuenta"));

        // The app's own checks and the server's answers come in Spanish too ("lang" is sent along).
        tap(mActivity, R.id.signInBT);
        // Both fields are still empty here, so this message comes from the app's own check.
        showsSoon("Introduce tu nombre de usuario o correo electrónico");
        ((EditText) mActivity.findViewById(R.id.emailUsernameET)).setText("lucia@cyvetix.test");
        ((EditText) mActivity.findViewById(R.id.passwordET)).setText("Lucia0000");
        // Lucia0000 is not the password that the other tests use for Lucia, so the server refuses
        // it and answers in Spanish.
        tap(mActivity, R.id.signInBT);
        showsSoon("Correo, nombre de usuario o contraseña incorrectos.");
    }

    @Test
    public void theLanguagePickerListsTheLanguagesAndHandsThePicksBack() throws Exception {
        TestHost.account("lena@lang.test", "Lena", "Lena1234", 4, "2580");
        mActivity = (AppCompatActivity) TestHost.signIn("lena@lang.test", "Lena1234");
        // Once signed in, lena sees the registration form, which holds the language row.
        assertTrue(shown(mActivity) instanceof RegBecomeCyveTixFragment);

        tap(mActivity, R.id.languageRL1);
        assertTrue(shown(mActivity) instanceof ChooseLanguageFragment);
        ListView list = mActivity.findViewById(R.id.languageLV);
        assertEquals(mActivity.getResources().getStringArray(R.array.languages).length, list.getAdapter().getCount());

        // Done with nothing picked shows the error and keeps the picker open.
        tap(mActivity, R.id.doneTV);
        showsSoon("Please select at least one language");
        assertTrue(shown(mActivity) instanceof ChooseLanguageFragment);

        // The search matches the start of a name; a pick in the found rows counts in the full list.
        EditText search = mActivity.findViewById(R.id.searchTV);
        search.setText("sp");
        // Only one language starts with "sp", and it is tapped as row 0 of the filtered list.
        assertEquals(1, list.getAdapter().getCount());
        TestHost.tapRow(list, 0);
        // Clearing the search brings back the full list, where row indexes match the languages
        // array again.
        search.setText("");
        int english = java.util.Arrays.asList(mActivity.getResources().getStringArray(R.array.languages)).indexOf("English");
        TestHost.tapRow(list, english);
        // The English row, rebuilt from the adapter, shows its box ticked, so the pick is held in
        // the adapter's data and not only in the tapped view.
        assertTrue(((CheckBox) list.getAdapter().getView(english, null, list).findViewById(R.id.languageCB)).isChecked());

        tap(mActivity, R.id.doneTV);
        assertTrue(shown(mActivity) instanceof RegBecomeCyveTixFragment);
        // Spanish was picked first but comes second, so the text does not follow the order of
        // picking; it also ends with a space.
        assertEquals("English, Spanish ", ((TextView) mActivity.findViewById(R.id.languageSelectedTV)).getText().toString());
    }
}
