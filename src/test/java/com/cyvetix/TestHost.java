package com.cyvetix;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import billing.StoreSwitch;

import com.cyvetix.activity.MainActivity;
import com.cyvetix.activity.SplashActivity;
import com.cyvetix.fragment.BuyChatsFragment;
import com.cyvetix.fragment.ClientAccountFragment;

/**
 * The device and the network around the app under Robolectric: the backend replacement running and
 * empty, a device id, Play services present (ShadowPlayServices, set in robolectric.properties), the permissions granted, a location known, no fingerprint hardware.
 */
public final class TestHost {

    private TestHost() {
    }

    /** The process-wide singletons that a fresh start of the app process would not have. */
    private static final String[] PROCESS_SINGLETONS = {"com.cyvetix.utility.Utils",
            "com.welrovo.data.PurchaseData", "com.cyvetix.utility.DynamicDataSetter",
            "com.cyvetix.utility.RegProfileCountry", "com.google.firebase.database.FirebaseDatabase",
            "com.google.firebase.auth.FirebaseAuth", "com.google.firebase.storage.FirebaseStorage",
            "com.afollestad.digitus.Digitus"};

    /** The app's process ends and a new one starts: its singletons are gone, its saved data stays. */
    public static void newProcess() {
        for (String name : PROCESS_SINGLETONS) {
            try {
                for (Field field : Class.forName(name).getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                            && field.getType().getName().equals(name)) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static BackendServer prepare() {
        BackendServer server = BackendServer.start();
        server.reset();
        StoreSwitch.setPaid(false);
        // Robolectric keeps static state between tests in one JVM; each test starts a new process.
        newProcess();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.USE_FINGERPRINT,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c1e7b2d4a60");
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        moveDevice(40.4168, -3.7038);
        return server;
    }

    /** The device is now at lat, lng: a GPS fix that the location manager hands on. */
    public static void moveDevice(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location);
    }

    /** Runs the main looper (and lets Volley's threads answer) until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper and the network settle for a while. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** A tap on the activity's view id. */
    public static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        settle(300);
    }

    /** The screen (fragment) that the activity's container shows. */
    public static Fragment shown(Activity activity) {
        return ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentById(R.id.containerFL);
    }

    /** The texts that the activity's window shows. */
    public static String screen(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The texts that the visible views under root show, one per line. */
    public static String texts(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0)
                out.append(text).append('\n');
            else if (hint != null && hint.length() > 0)
                out.append('[').append(hint).append("]\n");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                collect(group.getChildAt(i), out);
        }
    }

    /**
     * An account as a user makes one (sign-up, the mailed code, a passcode), made through the
     * backend replacement's endpoints so that a job's test can begin signed out with it.
     * Type 3 is a client, type 4 a CyveTix (who still has to build a profile).
     */
    public static void account(String email, String userName, String password, int type, String passcode)
            throws Exception {
        JSONObject signUp = new JSONObject().put("email", email).put("password", password)
                .put("phone", "6" + Math.abs(email.hashCode() % 100000000)).put("user_name", userName)
                .put("date_of_birth", "1/1/1990").put("gender", 1).put("type", type)
                .put("preferred_lang", "en").put("interested_in", 2);
        String token = call("/signup", null, signUp).getString("token");
        String code = BackendServer.start().lastCodeFor(email);
        call("/status_update", token, new JSONObject().put("email", email).put("otp", code));
        call("/create_passcode", token, new JSONObject().put("passcode", passcode).put("is_old", 0));
    }

    /** Posts a JSON body to the backend replacement, as the given user; answers the JSON reply. */
    public static JSONObject call(String path, String token, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                RuntimeEnvironment.getApplication().getString(R.string.BASE_URL) + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        if (token != null)
            connection.setRequestProperty("Authorization", "Bearer " + token);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Signs in through the app's own sign-in screen (SplashActivity opened for log-in) and
     * answers the activity that the app shows next: MainActivity when the account is complete,
     * else SplashActivity with the screen that the sign-in chose.
     */
    public static Activity signIn(String user, String password) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)
                .putExtra("isLogin", true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        settle(300);
        ((EditText) splash.findViewById(R.id.emailUsernameET)).setText(user);
        ((EditText) splash.findViewById(R.id.passwordET)).setText(password);
        splash.findViewById(R.id.signInBT).performClick();
        waitFor(() -> splash.isFinishing() || !(splash.getSupportFragmentManager()
                .findFragmentById(R.id.containerFL) instanceof com.cyvetix.fragment.SigninFragment));
        settle(300);
        Intent next = shadowOf(splash).getNextStartedActivity();
        if (next == null || !MainActivity.class.getName().equals(next.getComponent().getClassName()))
            return splash;
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        settle(1000);
        return main;
    }

    /** Taps a row of a list as the user would. */
    public static void tapRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        settle(500);
    }

    /** Opens "Buy Chats" from the client's drawer menu and waits for the packages. */
    public static ListView openBuyChats(Activity activity) {
        tapRow(activity.findViewById(R.id.drawerLV), 3);
        return waitForPackages(activity);
    }

    /** Waits until "Buy Chats" shows its packages; answers their list. */
    public static ListView waitForPackages(Activity activity) {
        waitFor(() -> shown(activity) instanceof BuyChatsFragment && activity.findViewById(R.id.chatPackageLV) != null
                && ((ListView) activity.findViewById(R.id.chatPackageLV)).getAdapter() != null);
        return activity.findViewById(R.id.chatPackageLV);
    }

    /** Waits until the client's account shows its purchases. */
    public static void waitForAccount(Activity activity) {
        waitFor(() -> shown(activity) instanceof ClientAccountFragment && activity.findViewById(R.id.accountChatLV) != null
                && ((ListView) activity.findViewById(R.id.accountChatLV)).getAdapter() != null);
    }

    /** Buys the package of that row of "Buy Chats" and waits for the account that the app shows then. */
    public static void buyChats(Activity activity, int row) {
        tapRow(openBuyChats(activity), row);
        waitForAccount(activity);
    }

    private static final int[] DIGITS = {R.id.zeroTV, R.id.oneTV, R.id.twoTV, R.id.threeTV, R.id.fourTV,
            R.id.fiveTV, R.id.sixTV, R.id.sevenTV, R.id.eightTV, R.id.nineTV};

    /** Taps a passcode on the passcode pad that the activity shows. */
    public static void typePasscode(Activity activity, String passcode) {
        for (char digit : passcode.toCharArray()) {
            activity.findViewById(DIGITS[digit - '0']).performClick();
            settle(100);
        }
        settle(1000);
    }

    /** Unlocks with the passcode; a client's first unlock then passes the tutorial, as the user does. */
    public static void enterPasscode(Activity activity, String passcode) {
        typePasscode(activity, passcode);
        View done = activity.findViewById(R.id.tutorialDoneBT);
        if (done != null) {
            done.performClick();
            settle(1000);
        }
    }
}
