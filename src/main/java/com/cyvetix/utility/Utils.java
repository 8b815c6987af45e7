package com.cyvetix.utility;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.util.LruCache;
import com.cyvetix.R;
import com.cyvetix.application.AppData;
import com.cyvetix.callbacks.CommonAction;
import com.cyvetix.constants.Constants;
import com.cyvetix.data.AMData;
import com.cyvetix.data.AvailabilityTimeSlotData;
import com.cyvetix.data.DatumListData;
import com.cyvetix.data.DatumValueHolder;
import com.cyvetix.data.DialogOpened;
import com.cyvetix.data.LanguageData;
import com.cyvetix.data.PMData;
import com.cyvetix.fragment.BuyChatsFragment;
import com.cyvetix.fragment.profile.registration.MapFragment;
import com.cyvetix.fragment.profile.registration.RegBecomeCyveTixFragment;
import com.cyvetix.response.willingtospend.WillingToSpendResponse;
import com.cyvetix.services.JSONRequestService;
import com.cyvetix.services.StringRequestServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.florescu.android.rangeseekbar.RangeSeekBar;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

/**
 * Shared helpers reached through Utils.getInstance(): the saved preferences, the one Volley queue,
 * Gson and the auth header, progress and message dialogs, toasts and snack bars, fonts, keyboard,
 * GPS and network checks, dates and times, form checks, bitmaps, geocoding, fragment changes and
 * the push sent to the other side of a chat.
 */
public class Utils {

    private static final String TAG = Utils.class.getSimpleName();
    private static final String PREFS_NAME = "cyvetix_prefs";
    private static final String REGULAR_FONT = "fonts/Bariol_Regular.otf";
    private static final List<String> VIDEO_EXTENSIONS = Arrays.asList("mp4", "3gp", "mkv", "webm", "mov", "avi", "m4v");
    private static Utils sInstance;

    private SharedPreferences mPrefs;
    private RequestQueue mRequestQueue;
    private Gson mGson;
    private LruCache<String, Bitmap> mBitmapCache;
    private Typeface mRegularTypeface, mBoldTypeface;
    private Dialog mProgressDialog;

    public static synchronized Utils getInstance() {
        if (sInstance == null) {
            sInstance = new Utils();
        }
        return sInstance;
    }

    // ---- saved preferences ----

    public void initSharedPrefs(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The preferences, opened through the application if no screen has called initSharedPrefs:
     * the system restarts LocationService (sticky), UploadService and FirebaseUserCreate
     * (redelivered intent) in a new process without opening a screen.
     */
    private SharedPreferences prefs() {
        if (mPrefs == null) {
            initSharedPrefs(AppData.context);
        }
        return mPrefs;
    }

    public void saveString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    /**
     * @return the saved text, or "" when there is none
     */
    public String getString(String key) {
        String value = prefs().getString(key, "");
        return value != null ? value : "";
    }

    public void saveBool(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    /**
     * @return the saved flag, or false when there is none
     */
    public boolean getBool(String key) {
        return prefs().getBoolean(key, false);
    }

    public void saveInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    /**
     * @return the saved number, or 0 when there is none
     */
    public int getInt(String key) {
        return prefs().getInt(key, 0);
    }

    public boolean containtsKey(String key) {
        return prefs().contains(key);
    }

    /**
     * Forgets every saved value (log out, deleted profile).
     */
    public void clearPref() {
        prefs().edit().clear().apply();
    }

    // ---- network ----

    /**
     * The app's one Volley queue, made on the application context on first use.
     */
    public synchronized RequestQueue getRequestQueue(Context context) {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return mRequestQueue;
    }

    public Gson getGson() {
        if (mGson == null) {
            mGson = new Gson();
        }
        return mGson;
    }

    /**
     * Headers of the signed-in user's requests: the token that sign-in saved as "auth_token".
     */
    public Map<String, String> getHeader() {
        Map<String, String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + getString("auth_token"));
        header.put("Accept", "application/json");
        return header;
    }

    public boolean isInternetAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean isGPSAvailable(LocationManager locationManager) {
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Tells the other side of a chat, through the push address (R.string.PUSH_URL), that new
     * messages arrived: a message in the receiver's language naming the sender, with what
     * MyListenerService reads (req_type, chatID, message_count, notification_id, type, chat_type)
     * and the chat's details under the names ChattingFragment's arguments use.
     *
     * @param otherToken    the receiver's push token
     * @param isFromMyChats true for a chat (My chats), false for a date (My dates)
     * @param isClient      true when the sender is the client, so the receiver is the CyveTix
     * @param language      the receiver's language, "en" or "es"
     */
    public void sendPushToOtherUser(Context context, String otherToken, String username, String dateTime,
                                    String distance, String profileImage, String chatRoomId, String chatId,
                                    int price, Random random, boolean isFromMyChats, int messageCount,
                                    boolean isClient, String language) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        if (language != null && !language.isEmpty()) {
            configuration.setLocale(new Locale(language));
        }
        Context receiverContext = context.createConfigurationContext(configuration);
        JSONObject push = new JSONObject();
        try {
            JSONObject data = new JSONObject();
            data.put("title", context.getString(R.string.app_name));
            data.put("message", receiverContext.getString(R.string.utils_push_new_message, getString("username")));
            data.put("req_type", isFromMyChats ? "chat_message" : "date_message");
            data.put("chatID", chatId);
            data.put("message_count", String.valueOf(messageCount));
            // A notification id of 0 means none, so ids start at 1.
            data.put("notification_id", String.valueOf(random.nextInt(100000) + 1));
            data.put("type", String.valueOf(isClient ? 4 : 3));
            data.put("chat_type", String.valueOf(isFromMyChats ? 1 : 2));
            data.put("username", username);
            data.put("date_time", dateTime);
            data.put("distance", distance);
            data.put("profile_image", profileImage);
            data.put("chatroom_id", chatRoomId);
            data.put("price", String.valueOf(price));
            push.put("to", otherToken);
            push.put("priority", "high");
            push.put("data", data);
        } catch (JSONException e) {
            Logger.e(TAG, "Push not built: " + e);
            return;
        }
        JSONRequestService request = new JSONRequestService(Request.Method.POST, context.getString(R.string.PUSH_URL),
                push, getHeader(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Logger.i(TAG, "Push sent: " + response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.e(TAG, "Push failed: " + error);
            }
        });
        getRequestQueue(context).add(request);
    }

    // ---- dialogs, toasts and snack bars ----

    /**
     * Shows a spinner that cannot be cancelled, until hideDialog.
     */
    public void customProgressDialog(Context context) {
        showProgress(context, null);
    }

    /**
     * Shows a spinner with "Please wait…" that cannot be cancelled, until hideDialog.
     */
    public void customLocationProgressDialog(Context context) {
        showProgress(context, context.getString(R.string.utils_please_wait));
    }

    private void showProgress(Context context, String message) {
        hideDialog();
        // A screen that has already left its activity (a chat closed by a push while the confirm-
        // date tutorial's timer runs) has no context to show a dialog in.
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            return;
        }
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.addView(new ProgressBar(context));
        if (message != null) {
            TextView messageTV = new TextView(context);
            messageTV.setText(message);
            messageTV.setTextColor(Color.WHITE);
            layout.addView(messageTV);
        }
        mProgressDialog = new Dialog(context);
        mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mProgressDialog.setContentView(layout);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    /**
     * Closes the progress dialog, if one is showing.
     */
    public void hideDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;
    }

    public void showConnectionDialog(Context context) {
        Dialog dialog = messageDialog(context, null, context.getString(R.string.utils_no_internet_title),
                context.getString(R.string.utils_no_internet_message), false);
        dialog.show();
    }

    /**
     * Offers to ask for the location permission again after it was refused; when Android will no
     * longer ask ("don't ask again"), the app's system settings open instead. Opened over
     * MainActivity (isMainActivity), the dialog joins the dialogs that the passcode lock hides.
     */
    public void showPermissionDialog(final FragmentActivity activity, View view, boolean isMainActivity) {
        final AppData appData = (AppData) activity.getApplicationContext();
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_permission_storage);
        if (view != null && view.getWidth() > 100) {
            dialog.getWindow().setLayout(view.getWidth() - 100, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        ((TextView) dialog.findViewById(R.id.permissionTitleTV)).setText(R.string.permission_required);
        ((TextView) dialog.findViewById(R.id.permissionBodyTV)).setText(R.string.utils_location_permission_text);
        final AppData tracked = isMainActivity ? appData : null;
        dialog.findViewById(R.id.retryBT).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog(dialog, tracked);
                // The app is left for the permission prompt or the settings, which must not lock
                // it on return.
                appData.isSettingsOrGalleryOpened = true;
                String permission = Manifest.permission.ACCESS_FINE_LOCATION;
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    // 113 is the request code both activities route to the location screens.
                    ActivityCompat.requestPermissions(activity, new String[]{permission}, 113);
                } else {
                    activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", activity.getPackageName(), null)));
                }
            }
        });
        trackDialog(dialog, tracked);
        dialog.show();
    }

    /**
     * Tells a client who has no chats left and offers the chat packages (BuyChatsFragment).
     *
     * @param isFromMyChats  passed to BuyChatsFragment as "is_from_my_chats": after a purchase it
     *                       goes back to the chat rather than to the account screen
     * @param addToBackStack whether back returns from the packages to this screen
     */
    public void showBuyChatsDialog(final FragmentActivity activity, final AppData appData, final boolean isFromMyChats,
                                   final boolean addToBackStack) {
        final Dialog dialog = messageDialog(activity, appData, activity.getString(R.string.utils_buy_chats_title),
                activity.getString(R.string.utils_buy_chats_message), true);
        dialog.findViewById(R.id.yesBT).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog(dialog, appData);
                Bundle bundle = new Bundle();
                bundle.putBoolean("is_from_my_chats", isFromMyChats);
                Fragment fragment = new BuyChatsFragment();
                fragment.setArguments(bundle);
                launchFragment(fragment, addToBackStack, activity);
            }
        });
        dialog.show();
    }

    public void showChatRequestSentDialog(FragmentActivity activity) {
        messageDialog(activity, (AppData) activity.getApplicationContext(),
                activity.getString(R.string.utils_chat_request_sent_title),
                activity.getString(R.string.utils_chat_request_sent_message), false).show();
    }

    /**
     * Asks once whether the user wants push notifications: the answer is recorded as asked
     * ("is_notification_asked_cyvetix" or "is_notification_asked_client") and, when it differs from
     * the current setting, the setting is switched on the server (/notification/2) as the settings
     * screen does. A CyveTix's profile screen then goes on through CommonAction.
     */
    public void showNotificationPopup(final View view, final FragmentActivity activity, final AppData appData,
                                      final boolean isCyvetix) {
        final Dialog dialog = messageDialog(activity, appData, activity.getString(R.string.utils_notification_title),
                activity.getString(R.string.utils_notification_message), true);
        dialog.setCancelable(false);
        dialog.findViewById(R.id.closeBT).setVisibility(View.GONE);
        ((Button) dialog.findViewById(R.id.yesBT)).setText(R.string.allow);
        View.OnClickListener answer = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog(dialog, appData);
                saveBool(isCyvetix ? "is_notification_asked_cyvetix" : "is_notification_asked_client", true);
                boolean allow = v.getId() == R.id.yesBT;
                if (allow != getBool("is_push_enabled")) {
                    togglePushNotifications(activity, view);
                }
                if (isCyvetix) {
                    CommonAction.getInstance().setAction(null, null);
                }
            }
        };
        dialog.findViewById(R.id.yesBT).setOnClickListener(answer);
        dialog.findViewById(R.id.noBT).setOnClickListener(answer);
        showWhenLaidOut(view, dialog);
    }

    /**
     * Switches push notifications on the server and saves the state it answers.
     */
    private void togglePushNotifications(Context context, final View view) {
        StringRequestServices request = new StringRequestServices(Request.Method.GET,
                Constants.BASE_URL + "/notification/2", null, getHeader(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    WillingToSpendResponse reply = getGson().fromJson(response, WillingToSpendResponse.class);
                    if (reply != null && reply.getStatus() != null && reply.getStatus() == 1
                            && reply.getNotofication() != null) {
                        saveBool("is_push_enabled", reply.getNotofication() == 1);
                    }
                } catch (JsonSyntaxException e) {
                    Logger.e(TAG, "Notification reply unreadable: " + e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showSnackBar(view, view.getContext().getString(R.string.unable_to_connect_to_server));
            }
        });
        getRequestQueue(context).add(request);
    }

    /**
     * Reminds a CyveTix whose availability runs out within a week to add days, and opens the
     * profile form at its availability section ("is_availabilty") with the profile's values.
     */
    public void showAvailabilityUpdateDialog(View view, final FragmentActivity activity, final AppData appData,
                                             final Bundle profileBundle) {
        final Dialog dialog = messageDialog(activity, appData, activity.getString(R.string.utils_availability_title),
                activity.getString(R.string.utils_availability_message), true);
        ((Button) dialog.findViewById(R.id.yesBT)).setText(R.string.update_profile);
        dialog.findViewById(R.id.yesBT).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog(dialog, appData);
                Bundle bundle = profileBundle != null ? profileBundle : new Bundle();
                bundle.putBoolean("is_availabilty", true);
                Fragment fragment = new RegBecomeCyveTixFragment();
                fragment.setArguments(bundle);
                launchFragment(fragment, false, activity);
            }
        });
        showWhenLaidOut(view, dialog);
    }

    /**
     * A dialog_internet_not_avail dialog with the given texts: the cross and "No" close it, "Yes"
     * (or "OK" when there is no choice) closes it unless the caller sets its own action. With an
     * AppData it joins the dialogs that the passcode lock hides and shows again.
     */
    private Dialog messageDialog(Context context, final AppData appData, String title, String message,
                                 boolean isChoice) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_internet_not_avail);
        ((TextView) dialog.findViewById(R.id.dialogTitleTV)).setText(title);
        ((TextView) dialog.findViewById(R.id.dialogMessageTV)).setText(message);
        Button yesBT = (Button) dialog.findViewById(R.id.yesBT);
        Button noBT = (Button) dialog.findViewById(R.id.noBT);
        yesBT.setText(isChoice ? R.string.yess : R.string.ok);
        noBT.setVisibility(isChoice ? View.VISIBLE : View.GONE);
        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog(dialog, appData);
            }
        };
        yesBT.setOnClickListener(close);
        noBT.setOnClickListener(close);
        dialog.findViewById(R.id.closeBT).setOnClickListener(close);
        trackDialog(dialog, appData);
        return dialog;
    }

    private void trackDialog(Dialog dialog, AppData appData) {
        if (appData != null) {
            DialogOpened dialogOpened = new DialogOpened();
            dialogOpened.dialog = dialog;
            appData.mDialogsList.add(dialogOpened);
        }
    }

    /**
     * Closes a dialog for good: the passcode lock will not show it again.
     */
    private void closeDialog(Dialog dialog, AppData appData) {
        if (appData != null) {
            for (DialogOpened dialogOpened : appData.mDialogsList) {
                if (dialogOpened.dialog == dialog) {
                    dialogOpened.wasVisible = false;
                }
            }
        }
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Shows the dialog once the screen the view belongs to is in place (callers open these dialogs
     * while building their view).
     */
    private void showWhenLaidOut(View view, final Dialog dialog) {
        Runnable show = new Runnable() {
            @Override
            public void run() {
                Context context = dialog.getContext();
                if (!(context instanceof Activity) || !((Activity) context).isFinishing()) {
                    dialog.show();
                }
            }
        };
        if (view != null) {
            view.post(show);
        } else {
            show.run();
        }
    }

    public void showToast(String message, Context context) {
        if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows message in a snack bar at the bottom of the screen that holds view.
     */
    public void showSnackBar(View view, String message) {
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
    }

    public void hideKeyBoard(IBinder windowToken, Context context) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(windowToken, 0);
    }

    // ---- fonts and sizes ----

    public Typeface getTypeFaceRegular(Context context) {
        if (mRegularTypeface == null) {
            mRegularTypeface = Typeface.createFromAsset(context.getAssets(), REGULAR_FONT);
        }
        return mRegularTypeface;
    }

    /**
     * The regular font drawn bold.
     */
    public Typeface getTypeFaceBold(Context context) {
        if (mBoldTypeface == null) {
            mBoldTypeface = Typeface.create(getTypeFaceRegular(context), Typeface.BOLD);
        }
        return mBoldTypeface;
    }

    public int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Sizes a list inside a scrolling screen to show its first itemCount rows in full.
     */
    public void setListViewHeightBasedOnChildren(ListView listView, int itemCount) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int count = Math.min(itemCount, adapter.getCount());
        int widthSpec = listView.getWidth() > 0
                ? View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int height = 0;
        for (int i = 0; i < count; i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = height + listView.getDividerHeight() * Math.max(count - 1, 0);
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    public String toSentenceCase(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        return text.substring(0, 1).toUpperCase() + text.substring(1).toLowerCase();
    }

    // ---- fragments ----

    /**
     * Puts fragment in the activity's main container (containerFL) with the app's fade.
     */
    public void launchFragment(Fragment fragment, boolean addToBackStack, FragmentActivity activity) {
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.anim_transition_enter_fade_in, R.anim.anim_transition_exit_fade_out,
                R.anim.anim_transaction_fade_in_pop, R.anim.anim_transaction_fadeout_pop)
                .replace(R.id.containerFL, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commitAllowingStateLoss();
    }

    // ---- dates and times ----

    /**
     * Now as milliseconds since 1970 in UTC, the time base both sides of a chat compare.
     */
    public long getUTCTimestamp() {
        return System.currentTimeMillis();
    }

    /**
     * The device's time zone id, such as "Europe/Madrid".
     */
    public String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    /**
     * For a clock time written in UTC but read as local time: the same clock time in this time
     * zone.
     */
    public long UTCToLocal(long utcMillis) {
        return utcMillis + TimeZone.getDefault().getOffset(utcMillis);
    }

    /**
     * The local date and time now, "yyyy-MM-dd HH:mm:ss" on the 24-hour clock, or
     * "yyyy-MM-dd hh:mm a" on the 12-hour one; the date part is what filters send.
     */
    public String getTimeFormat(boolean is24Hour) {
        String pattern = is24Hour ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd hh:mm a";
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    /**
     * Whole years from a birth date (zero-based month) to today; the birthday itself counts.
     */
    public int getAge(int year, int monthOfYear, int dayOfMonth) {
        Calendar currentCal = Calendar.getInstance();
        int age = currentCal.get(Calendar.YEAR) - year;
        if (currentCal.get(Calendar.MONTH) < monthOfYear || (currentCal.get(Calendar.MONTH) == monthOfYear && currentCal.get(Calendar.DAY_OF_MONTH) < dayOfMonth))
            age--;
        return age;
    }

    /**
     * "MM-dd" for a day of the month and a zero-based month, so that with "-" + year it gives the
     * month-day-year keys of the availability lists.
     */
    public String getFormatedDateMonth(int day, int month) {
        return String.format(Locale.US, "%02d-%02d", month + 1, day);
    }

    public boolean isDateSame(Date first, Date second) {
        if (first == null || second == null) {
            return false;
        }
        Calendar a = Calendar.getInstance();
        a.setTime(first);
        Calendar b = Calendar.getInstance();
        b.setTime(second);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * A CyveTix must give availability for at least seven days: days marked free, not free, or with
     * a chosen time slot.
     */
    public boolean isAvailDatesValid(ArrayList<AvailabilityTimeSlotData> availability) {
        int days = 0;
        for (AvailabilityTimeSlotData day : availability) {
            if (day.mIsFreeToday || day.mNotFreeToday || !checkedSlots(day, null).isEmpty()) {
                days++;
            }
        }
        return days >= 7;
    }

    /**
     * The ids of the day's checked slots: their index in timeSlots when given, else their pos.
     */
    private List<Integer> checkedSlots(AvailabilityTimeSlotData day, List<String> timeSlots) {
        List<Integer> ids = new ArrayList<>();
        for (AMData slot : day.amList) {
            if (slot.isChecked) {
                ids.add(slotId(slot.timeSlotText, slot.pos, timeSlots));
            }
        }
        for (PMData slot : day.pmList) {
            if (slot.isChecked) {
                ids.add(slotId(slot.timeSlotText, slot.pos, timeSlots));
            }
        }
        return ids;
    }

    private int slotId(String label, int pos, List<String> timeSlots) {
        int index = timeSlots == null ? -1 : timeSlots.indexOf(label);
        return index >= 0 ? index : pos;
    }

    /**
     * A date strip over the kbCalendarTWV list in view, starting on startDate (today when null).
     */
    public KBCalendar getKbCalendar(Context context, KBCalendar.IKBAgendaEvent listener, View view, Date startDate) {
        return new KBCalendar(context, listener, view, startDate);
    }

    // ---- checks and forms ----

    public boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * A password must hold both letters and digits (R.string.password_validation); its length is
     * checked apart.
     */
    public boolean isValidPassword(String password) {
        return password != null && password.matches(".*\\p{L}.*") && password.matches(".*\\d.*");
    }

    /**
     * Checks the CyveTix profile form from top to bottom. At the first missing or wrong value it
     * hides the keyboard, scrolls the form to that part, shows the reason in a snack bar and
     * returns false; it returns true when all is filled in.
     */
    public boolean validateFields(View rootView, EditText ageET, EditText emailET, EditText phoneET, int smoking,
                                  int drinking, ArrayList<LanguageData> languages, LatLng latLng, EditText myIdealET,
                                  EditText aboutMeET, IBinder windowToken, FragmentActivity activity,
                                  ArrayList<AvailabilityTimeSlotData> availability, boolean isMinSpendEdit,
                                  ScrollView scrollView, Fragment smokingFragment, LinearLayout languageLL,
                                  MapFragment mapFragment, SeekBar minSpendSB, KBCalendar kbCalendar,
                                  RangeSeekBar heightSB) {
        String email = emailET.getText().toString().trim();
        String phone = phoneET.getText().toString().trim();
        int age;
        try {
            age = Integer.parseInt(ageET.getText().toString().trim());
        } catch (NumberFormatException e) {
            age = -1;
        }
        boolean hasLanguage = false;
        // languages stays null until the language screen has been opened once.
        for (LanguageData language : languages != null ? languages : new ArrayList<LanguageData>()) {
            hasLanguage |= Boolean.TRUE.equals(language.mIsSelected);
        }
        boolean hasAvailability = false;
        for (AvailabilityTimeSlotData day : availability) {
            hasAvailability |= day.mIsFreeToday || day.mNotFreeToday || !checkedSlots(day, null).isEmpty();
        }

        int message;
        View part;
        if (email.isEmpty() || !isValidEmail(email)) {
            message = email.isEmpty() ? R.string.please_enter_email : R.string.email_not_valid;
            part = emailET;
        } else if (phone.length() < 8) {
            message = phone.isEmpty() ? R.string.please_enter_phone_number : R.string.invalid_phone_number;
            part = phoneET;
        } else if (age < 18) {
            message = age < 0 ? R.string.please_select_your_dob : R.string.user_must_be_above_eighteen;
            part = ageET;
        } else if (smoking == 0 || drinking == 0) {
            message = smoking == 0 ? R.string.utils_select_smoking : R.string.utils_select_drinking;
            part = smokingFragment != null ? smokingFragment.getView() : null;
        } else if (!hasLanguage) {
            message = R.string.Please_select_at_least_one_language;
            part = languageLL;
        } else if (latLng == null) {
            message = R.string.please_select_location;
            part = mapFragment != null ? mapFragment.getView() : null;
        } else if (!isMinSpendEdit) {
            message = R.string.utils_select_min_spend;
            part = minSpendSB;
        } else if (myIdealET.getText().toString().trim().isEmpty()) {
            message = R.string.utils_enter_ideal_date;
            part = myIdealET;
        } else if (aboutMeET.getText().toString().trim().isEmpty()) {
            message = R.string.utils_enter_about_me;
            part = aboutMeET;
        } else if (!hasAvailability) {
            message = R.string.avail_seven_days;
            part = kbCalendar != null ? kbCalendar.getListView() : null;
        } else {
            return true;
        }
        hideKeyBoard(windowToken, activity);
        scrollTo(scrollView, part);
        showSnackBar(rootView, activity.getString(message));
        return false;
    }

    /**
     * Scrolls scrollView so that view, somewhere inside it, is at the top.
     */
    private void scrollTo(ScrollView scrollView, View view) {
        if (scrollView == null || view == null) {
            return;
        }
        int top = 0;
        View current = view;
        while (current != null && current != scrollView) {
            top += current.getTop();
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        scrollView.smoothScrollTo(0, top);
    }

    /**
     * The body of /profile: contact e-mail, height, smoking and drinking codes, minimum spend per
     * hour, the chosen languages, ideal date and about me, the place as "coordinates" [longitude,
     * latitude] with the country, city and currency last found for it, the chosen filter values
     * as [{key_id, val_ids}], and the availability as [{date (month-day-year), dateID}] where
     * dateID lists the chosen slots by their index in timeSlots, or is [-1] for a day not free.
     */
    public JSONObject generateJSONObject(EditText emailET, int height, DatumListData datum, int smoking, int drinking,
                                         int minSpend, ArrayList<LanguageData> languages,
                                         ArrayList<AvailabilityTimeSlotData> availability, List<String> timeSlots,
                                         String myIdealDate, String aboutMe, LatLng latLng) {
        JSONObject body = new JSONObject();
        try {
            body.put("email", emailET.getText().toString().trim());
            body.put("height", height);
            body.put("smoking", smoking);
            body.put("drinking", drinking);
            body.put("min_spend_ph", minSpend);
            body.put("my_ideal_date", myIdealDate);
            body.put("about_me", aboutMe);
            body.put("country", getString("country_name").toLowerCase());
            body.put("city", getString("city_name"));
            body.put("currency", getString("currency_code"));

            JSONArray chosenLanguages = new JSONArray();
            for (LanguageData language : languages) {
                if (Boolean.TRUE.equals(language.mIsSelected)) {
                    chosenLanguages.put(language.mLanguage);
                }
            }
            body.put("language", chosenLanguages);

            if (latLng != null) {
                body.put("coordinates", new JSONArray().put(latLng.longitude).put(latLng.latitude));
            }

            Map<String, JSONArray> valuesByKey = new LinkedHashMap<>();
            if (datum != null) {
                for (DatumValueHolder value : datum.valueHolderList) {
                    if (!valuesByKey.containsKey(value.keyId)) {
                        valuesByKey.put(value.keyId, new JSONArray());
                    }
                    valuesByKey.get(value.keyId).put(value.id);
                }
            }
            JSONArray filter = new JSONArray();
            for (Map.Entry<String, JSONArray> entry : valuesByKey.entrySet()) {
                filter.put(new JSONObject().put("key_id", entry.getKey()).put("val_ids", entry.getValue()));
            }
            body.put("filter", filter);

            JSONArray dates = new JSONArray();
            for (AvailabilityTimeSlotData day : availability) {
                List<Integer> ids = day.mNotFreeToday ? new ArrayList<Integer>() : checkedSlots(day, timeSlots);
                if (ids.isEmpty()) {
                    ids.add(-1);
                }
                dates.put(new JSONObject().put("date", day.mDate).put("dateID", new JSONArray(ids)));
            }
            body.put("dates", dates);
        } catch (JSONException e) {
            Logger.e(TAG, "Profile body not built: " + e);
        }
        return body;
    }

    // ---- bitmaps and files ----

    /**
     * Memory cache of downloaded pictures by address, up to an eighth of the app's memory; a
     * video's address holds null (compressBitmap of a video).
     */
    public synchronized LruCache<String, Bitmap> getBitmapCache() {
        if (mBitmapCache == null) {
            long eighth = Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE);
            mBitmapCache = new LruCache<String, Bitmap>((int) eighth) {
                @Override
                protected int getSize(Bitmap bitmap) {
                    return bitmap == null ? 0 : bitmap.getByteCount();
                }
            };
        }
        return mBitmapCache;
    }

    /**
     * The middle square of bitmap cut to a circle with a white ring borderWidth pixels wide.
     */
    public Bitmap getCircularBitmapWithWhiteBorder(Bitmap bitmap, int borderWidth) {
        if (bitmap == null) {
            return null;
        }
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap circle = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(circle);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        matrix.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        float radius = size / 2f;
        canvas.drawCircle(radius, radius, radius - borderWidth, paint);
        Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
        border.setColor(Color.WHITE);
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(borderWidth);
        canvas.drawCircle(radius, radius, radius - borderWidth / 2f, border);
        return circle;
    }

    /**
     * Decodes a picture file at a reduced size (halved while both sides stay at least 512 pixels),
     * for thumbnails; null when the file is no picture.
     */
    public Bitmap compressBitmap(File file) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        int sampleSize = 1;
        while (bounds.outWidth / (sampleSize * 2) >= 512 && bounds.outHeight / (sampleSize * 2) >= 512) {
            sampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /**
     * The storage folder of a media file by its extension: "videos" or "images".
     */
    public String fileType(String path) {
        String name = Uri.parse(path).getLastPathSegment();
        String extension = name != null && name.contains(".")
                ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US) : "";
        return VIDEO_EXTENSIONS.contains(extension) ? "videos" : "images";
    }

    // ---- places ----

    /**
     * The point of a place name through the platform geocoder, or null when it knows none.
     */
    public LatLng getLatLngFromAddress(String address, Context context) throws IOException {
        List<Address> addresses = new Geocoder(context).getFromLocationName(address, 1);
        if (addresses == null || addresses.isEmpty()) {
            return null;
        }
        return new LatLng(addresses.get(0).getLatitude(), addresses.get(0).getLongitude());
    }

    /**
     * The place last chosen and saved ("lat", "long"), or null when none is saved.
     */
    public LatLng getLatlng() {
        try {
            return new LatLng(Double.parseDouble(getString("lat")), Double.parseDouble(getString("long")));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
