/*
 * Shows a paged list of profiles fetched from the server, either by the user's location or by a
 * filter, with advertisement rows mixed in, and opens a profile when a row is tapped. The location
 * comes from stored lat/long preferences or from the device's location providers, after the
 * permission and GPS prompts. GetAddressAsync is then started with it, and getCountryData, the
 * RegProfileCountry callback, stores the country and city and runs applyFilterSearch.
 * applyFilterSearch and fetchCyveTixDataFromServer request one page at a time and append the
 * results to mResultScreenDatas, which the list adapter shares. mListPage, mIsServiceRunning and
 * mIsListEnd together decide when scrolling or swiping loads more, and every dialog built here is
 * recorded in the application's mDialogsList.
 */
package com.cyvetix.fragment.cyvetix.listing;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyvetix.R;
import com.cyvetix.activity.MainActivity;
import com.cyvetix.adapter.CyvetixListAdapter;
import com.cyvetix.application.AppData;
import com.cyvetix.asynctask.GetAddressAsync;
import com.cyvetix.constants.Constants;
import com.cyvetix.data.AMData;
import com.cyvetix.data.AvailabilityTimeSlotData;
import com.cyvetix.data.DialogOpened;
import com.cyvetix.data.OnlineStatusData;
import com.cyvetix.data.PMData;
import com.cyvetix.fragment.BaseFragment;
import com.cyvetix.fragment.FilterFragment;
import com.cyvetix.fragment.CyveTixProfileExpandableFragment;
import com.cyvetix.response.profileview.cyvetix.byclient.Date;
import com.cyvetix.response.profileview.cyvetix.byclient.ProfileDetails;
import com.cyvetix.response.cyvetix.resultlist.Advertisement;
import com.cyvetix.response.cyvetix.resultlist.Datum;
import com.cyvetix.response.cyvetix.resultlist.ResultScreenData;
import com.cyvetix.response.view.profile.ChatRoomId;
import com.cyvetix.services.FirebaseTimeStampUpdateService;
import com.cyvetix.services.JSONRequestService;
import com.cyvetix.services.StringRequestServices;
import com.cyvetix.services.UpdateFCMTokenService;
import com.cyvetix.utility.Logger;
import com.cyvetix.utility.RegProfileCountry;
import com.cyvetix.utility.Utils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements PassCountryData so that RegProfileCountry can hand country and city data to
 * getCountryData once this instance registers itself in onCreateView.
 */
public class CyvetixResultListFragment extends BaseFragment implements View.OnClickListener, RegProfileCountry.PassCountryData {

    private final String TAG = CyvetixResultListFragment.class.getName();

    /**
     * Kept across onCreateView calls, so when the fragment comes back its existing view, list and
     * scroll state are returned instead of being inflated again.
     */
    private View mView;
    private SwipeRefreshLayout mSwipeToRefresh;
    /**
     * Holds both profile rows and advertisement rows in display order. The adapter is built on
     * this same list, so clearing it or appending to it followed by notifyDataSetChanged is what
     * updates the screen.
     */
    private ArrayList<Datum> mResultScreenDatas;

    /**
     * Last resolved location. getParams reads it, and while it is null no location-based request
     * body can be built.
     */
    private LatLng mLatLng;
    /**
     * Public so the reopen logic in onCreateView can show it again when AppData says a passcode
     * screen hid it.
     */
    public Dialog mLocationRequstDialog;
    public Dialog mChangeCountryDialog;
    private String mCountry, mCity;
    private ListView mCyvetixResultLV;
    private CyvetixListAdapter cyvetixListAdapter;

    /**
     * One-based page number sent as "page". Scrolling to the bottom raises it, and a refresh, a
     * reload or a new fragment resets it to 1.
     */
    private int mListPage = 1;
    /**
     * 1 when the location came from the device, 0 when it came from stored coordinates; getParams
     * sends it as "current_loc".
     */
    private int mIsCurrentLocation = 0;
    /**
     * True from the start of a list request until its response or error arrives. While set, scroll
     * paging does not ask for another page and getCountryData does not start a search.
     */
    private boolean mIsServiceRunning = false;
    /**
     * Set once a page with data has been shown. Together with mView it sends later onCreateView
     * calls into the reuse branch.
     */
    private boolean mIsListDisplaying = false;
    /**
     * Set when a page comes back with no rows, which stops scroll paging until a swipe refresh
     * clears it.
     */
    private boolean mIsListEnd = false;
    /**
     * Filter mode and its JSON body both come from the fragment arguments. With a body, every
     * request is built from that JSON instead of from the location.
     */
    private boolean mIsFilter = false;
    private String mJsonBody;
    private AppData mAppData;

    public Dialog mLocationDialog;
    /**
     * Counts the advertisements inserted while merging the current page. It is also the offset
     * between the loop index and the index into the page's data.
     */
    private int mAdvtIndex = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The first pass inflates the view and starts loading. Any later pass, with mView already
        // set, only restores state: it reloads after a chat request and reopens a dialog hidden by
        // a passcode screen.
        if (mView == null && !mIsListDisplaying) {
            ((MainActivity) getActivity()).mDrawerLayout.closeDrawer(Gravity.LEFT);
            ((MainActivity) getActivity()).unlockDrawer();
            // Starts UpdateFCMTokenService each time the view is built from scratch.
            getActivity().startService(new Intent(getActivity(), UpdateFCMTokenService.class));
            mView = inflater.inflate(R.layout.fragment_cyvetix_result_list, null);
            mResultScreenDatas = new ArrayList<>();
            Utils.getInstance().saveBool("is_after_registration", false);

            mAppData = (AppData) getActivity().getApplicationContext();

            AppsFlyerLib.getInstance().trackEvent(getActivity(), "Searching for CyveTix", null);
            // Registers this instance so that getCountryData receives country and city data. The
            // last fragment to register is the one notified.
            RegProfileCountry.getInstance().setOnDataAvailableListener(this);
                /**Set filter details**/
            Bundle bundle = getArguments();

            // Arguments are only present when the fragment was opened with a filter. The filter
            // flag and JSON body set here decide which request body fetchCyveTixDataFromServer
            // builds.
            if (bundle != null) {
                mIsFilter = bundle.getBoolean("isFilter");
                mJsonBody = bundle.getString("json_body");
                mListPage = 1;
                Logger.e(TAG, "FILTER JSON **** " + mJsonBody);
            }
            // The page resets to 1 whether or not arguments exist, because a newly built view
            // always starts from the first page.
            mListPage = 1;
            // Without a filter, loading goes through the location flow. With a filter and a body,
            // it searches directly. Any other case shows the connection dialog.
            if (!mIsFilter)
                checkLocationService();
            else if (!mIsServiceRunning && mIsFilter && mJsonBody != null)
                applyFilterSearch();
            else Utils
                    .getInstance().showConnectionDialog(getActivity());
            // Binds the list, refresh layout and buttons. Only the first pass does this, because
            // the reuse branch returns the same view with its listeners already attached.
            initUI(mView);
        } else {
            ((MainActivity) getActivity()).setListBackground(0, View.INVISIBLE, View.INVISIBLE);

            // A saved flag asks for a full reload. The rows are cleared and the page reset to 1
            // before checkLocationService runs, and the flag is cleared after the reload starts.
            if (Utils.getInstance().getBool("is_chat_request_sent")) {
                mResultScreenDatas.clear();
                mListPage = 1;
                checkLocationService();
                Utils.getInstance().saveBool("is_chat_request_sent", false);
            }

            // Only the first true flag is handled per call because of the else-if chain. Each
            // handled flag is cleared, so its dialog reopens once only.
            if (mAppData != null) {
                if (mAppData.isManualLocationHiddenByPasscode) {
                    mLocationRequstDialog.show();
                    mAppData.isManualLocationHiddenByPasscode = false;
                } else if (mAppData.isEnableGPSHiddenByPasscode) {
                    // The GPS dialog may already be visible; the isShowing check keeps show from
                    // being called on it a second time.
                    if (!mLocationDialog.isShowing()) {
                        mLocationDialog.show();
                    }
                    mAppData.isEnableGPSHiddenByPasscode = false;
                } else if (mAppData.changeLocationDialogHiddenByPasscode) {
                    mAppData.changeLocationDialogHiddenByPasscode = false;
                    mChangeCountryDialog.show();
                }
            }
        }
        ((MainActivity) getActivity()).unlockDrawer();
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sends the screen name to the analytics tracker held by AppData on every resume.
        setTracker(mAppData.getDefaultTracker(), "Cyvetix Result Listing Screen");
    }

    /**
     * Picks a location source. If the user was never asked, the choice dialog is shown. If GPS was
     * chosen, the permission and device flow runs. If coordinates were stored, they are used. If
     * none of these apply, the user is asked again.
     */
    private void checkLocationService() {
        if (!Utils.getInstance().getBool("is_location_asked"))
            showLocationDialog();
        else {
            if (Utils.getInstance().getBool("is_location_from_gps")) {
                mIsCurrentLocation = 1;
                requestPermission();
            } else if (Utils.getInstance().containtsKey("lat") && Utils.getInstance().containtsKey("long")) {
                // Coordinates are stored as strings and parsed with Double.valueOf, so a stored
                // value that is not a number throws NumberFormatException here.
                mLatLng = new LatLng(Double.valueOf(Utils.getInstance().getString("lat")), Double.valueOf(Utils.getInstance().getString("long")));

                mAppData.mLatlng = mLatLng;
                mIsCurrentLocation = 0;
                // Saving 0 for "is_current_loc" marks the stored-coordinate source in preferences
                // as well as in the field.
                Utils.getInstance().saveInt("is_current_loc", 0);

                // Starts GetAddressAsync on the stored point with a Geocoder for this activity.
                GetAddressAsync getAddressAsync = new GetAddressAsync(mLatLng, new Geocoder(getActivity()), getActivity(), true);
                getAddressAsync.execute();
            } else {
                showLocationDialog();
            }
        }
    }

    /**
     * Sends one page request. The body is the filter JSON when in filter mode and a body is given,
     * otherwise the location parameters from getParams. The time zone is added whenever one is
     * available. The parameter named mJsonBody shadows the field, so callers pass the body with
     * its page and language already set.
     */
    private void fetchCyveTixDataFromServer(String country_name, String city_name, String mJsonBody) {
        Utils.getInstance().customProgressDialog(getActivity());
        mIsServiceRunning = true;

        JSONObject object = null;
        try {
            if (mIsFilter && mJsonBody != null)
                object = new JSONObject(mJsonBody);
            else if (mLatLng != null)
                object = getParams(country_name, city_name);

            // The time zone is added to either kind of body, and only when Utils returns a
            // non-null value.
            if (object != null && Utils.getInstance().getTimeZone() != null)
                object.put("time_zone", Utils.getInstance().getTimeZone());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // When neither a filter body nor a location was available, object stays null and nothing
        // is queued.
        if (object != null) {
            // Posts to the filter search endpoint with the auth token header from getHeader. The
            // response handler below merges the page into the shared list.
            JSONRequestService jsonRequestService = new JSONRequestService(Request.Method.POST, Constants.BASE_URL + "/new_filter_search", object, getHeader(), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // Responses that arrive after the fragment has left the screen are dropped,
                    // but mIsServiceRunning is cleared first and the dropped page is asked for
                    // again on the next scroll, so later pages can still load.
                    mIsServiceRunning = false;
                    if (!isVisible() && mListPage > 1)
                        mListPage--;
                    if (isVisible()) {

                        mSwipeToRefresh.setRefreshing(false);
                        Utils.getInstance().hideDialog();

                        Logger.e(TAG, "Fetch CyveTix Details from Server ==== " + response.toString());
                        Gson gson = Utils.getInstance().getGson();
                        Type type = new TypeToken<ResultScreenData>() {
                        }.getType();
                        mIsServiceRunning = false;
                        int advCounter = 3;
                        // Parses the whole response into ResultScreenData with the shared Gson
                        // instance.
                        ResultScreenData resultScreenData = gson.fromJson(response.toString(), type);

                        // Status 1 carries rows, 0 carries a message for the snackbar, 2 asks for
                        // a new location and 3 asks for new filters; 2 and 3 both go to
                        // showChangeCountryDialog.
                        if (resultScreenData.getStatus() == 1) {


                            // When the response lists chat rooms and a Firebase user is signed in,
                            // one OnlineStatusData per room is built with the user's id, stored
                            // token and language, then passed to FirebaseTimeStampUpdateService.
                            if (resultScreenData.getChatRoomId() != null && resultScreenData.getChatRoomId().size() > 0 && FirebaseAuth.getInstance().getCurrentUser() != null) {
                                ArrayList<OnlineStatusData> list = new ArrayList<>();
                                for (int i = 0; i < resultScreenData.getChatRoomId().size(); i++) {
                                    OnlineStatusData data = new OnlineStatusData();
                                    data.fromUserID = FirebaseAuth.getInstance().getCurrentUser().getUid();
                                    data.timeStamp = Utils.getInstance().getUTCTimestamp() - 5000;
                                    data.regToken = Utils.getInstance().getString("firebase_token");
                                    data.toUserID = resultScreenData.getChatRoomId().get(i).getReceiverFirebaseId();
                                    data.chatRoomID = resultScreenData.getChatRoomId().get(i).getChatRoomId();
                                    data.language = Utils.getInstance().getString("lang");
                                    list.add(data);

                                }
                                if (list != null && list.size() > 0) {
                                    if (getActivity() != null && isVisible()) {
                                        Intent intent = new Intent(getActivity(), FirebaseTimeStampUpdateService.class);
                                        intent.putParcelableArrayListExtra("list", list);
                                        getActivity().startService(intent);
                                    }
                                }
                            }

                            // An empty page marks the end of the list. A page with rows is merged
                            // into mResultScreenDatas after any previous pages.
                            if (resultScreenData.getData().size() > 0) {

                                // The tutorial dialog appears once only: the preference flag is
                                // saved right after it is shown, so later pages and later sessions
                                // skip it.
                                if (!Utils.getInstance().getBool("is_client_tut_done")) {
                                    final Dialog dialog = new Dialog(getActivity());
                                    DialogOpened dialogOpened = new DialogOpened();
                                    dialogOpened.dialog = dialog;
                                    mAppData.mDialogsList.add(dialogOpened);

                                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    dialog.setContentView(R.layout.dialog_client_tutorial);

                                    ImageView iv = (ImageView) dialog.findViewById(R.id.imageViewTutorial);

                                    // The image view is swapped for the Spanish drawable only when
                                    // the stored language is "es".
                                    if (Utils.getInstance().getString("lang").equals("es"))
                                        iv.setBackgroundResource(R.drawable.tut_spanish);

                                    dialog.setCancelable(false);

                                    dialog.show();

                                    Utils.getInstance().saveBool("is_client_tut_done", true);

                                    // Dismisses the tutorial after 3000 ms if it is still showing
                                    // and the fragment is still visible, and marks its
                                    // mDialogsList entry as no longer visible.
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        public void run() {
                                            if (isVisible() && getActivity() != null && dialog.isShowing()) {
                                                dialog.dismiss();
                                                for (DialogOpened dialogOpened : ((AppData) getActivity().getApplicationContext()).mDialogsList) {
                                                    if (dialogOpened.dialog == dialog) {
                                                        dialogOpened.wasVisible = false;
                                                    }
                                                }
                                            }
                                        }
                                    }, 3000);
                                }

                                // Reset for each page, so advertisement slots are counted from the
                                // start of this page's rows and not from the start of the whole
                                // list.
                                mAdvtIndex = 0;

                                // Insert an advertisement after every fourth entry while ads remain
                                for (int i = 0; i < resultScreenData.getData().size() + resultScreenData.getAdvertisement().size(); i++) {

                                    // An ad is added only when the loop reaches its slot. With 2
                                    // rows and 1 ad the loop stops at i 2, before slot 3, so that
                                    // ad is not added.
                                    if (i == advCounter && resultScreenData.getAdvertisement().size() > mAdvtIndex) {

                                        Datum datum = new Datum();
                                        ArrayList<String> adv = new ArrayList<String>();
                                        adv.add(0, "http://media.example/images/upload/" + resultScreenData.getAdvertisement().get(mAdvtIndex).getImage());
                                        datum.setMixMedia(adv);
                                        datum.setAdvert(true);

                                        mResultScreenDatas.add(datum);
                                        advCounter = advCounter + 4;
                                        mAdvtIndex++;
                                    } else if (resultScreenData.getData().size() > (i - mAdvtIndex))
                                        mResultScreenDatas.add(resultScreenData.getData().get(i - mAdvtIndex));
                                }
                                mCyvetixResultLV.setVisibility(View.VISIBLE);
                                mCyvetixResultLV.requestLayout();

                                mIsListDisplaying = true;
                                // The first page with rows creates the adapter on
                                // mResultScreenDatas. Later pages only notify it, because they
                                // append to the same list.
                                if (cyvetixListAdapter != null && mResultScreenDatas != null && mResultScreenDatas.size() > 0) {
                                    cyvetixListAdapter.notifyDataSetChanged();
                                } else {
                                    cyvetixListAdapter = new CyvetixListAdapter(getActivity(), mResultScreenDatas);
                                    mCyvetixResultLV.setAdapter(cyvetixListAdapter);
                                }

                            } else {
                                // Marks the end so onScrollStateChanged stops asking for more
                                // pages.
                                mIsListEnd = true;
                            }
                        } else if (resultScreenData.getStatus() == 0) {
                            Utils.getInstance().showSnackBar(mView, resultScreenData.getMessage());
                        } else if (resultScreenData.getStatus() == 2)
                            showChangeCountryDialog(2);
                        else if (resultScreenData.getStatus() == 3)
                            showChangeCountryDialog(3);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Cleared before the visibility check so that an error arriving off screen
                    // still lets the next scroll request a page.
                    mIsServiceRunning = false;
                    if (isVisible()) {
                        mSwipeToRefresh.setRefreshing(false);
                        mIsServiceRunning = false;
                        Utils.getInstance().hideDialog();
                        Logger.e(TAG, error.toString());
                        if (isVisible() && isAdded())
                            Utils.getInstance().showSnackBar(mView, getString(R.string.unable_to_connect_to_server));
                    }
                }
            });
            // Each attempt waits 10000 ms. retry is called after a failure: the first call sees
            // mRetries 0 and returns, which allows one more attempt, and the second call sees 1
            // and rethrows. That makes two attempts in all.
            jsonRequestService.setRetryPolicy(new RetryPolicy() {
                @Override
                public int getCurrentTimeout() {
                    return 10000;
                }

                @Override
                public int getCurrentRetryCount() {
                    return 1;
                }

                private int mRetries = 0;

                @Override
                public void retry(VolleyError error) throws VolleyError {
                    if (mRetries++ >= getCurrentRetryCount()) {
                        throw error;
                    }
                }
            });
            Utils.getInstance().getRequestQueue(getActivity()).add(jsonRequestService);
        }
    }

    /**
     * Builds a dialog that cannot be cancelled and has its close icon hidden, so its button is the
     * only way out. Error type 3 swaps in the filter text; the default layout text serves type 2.
     */
    private void showChangeCountryDialog(final int errorType) {
        mChangeCountryDialog = new Dialog(getActivity());
        DialogOpened dialogOpened = new DialogOpened();
        dialogOpened.dialog = mChangeCountryDialog;
        mAppData.mDialogsList.add(dialogOpened);

        mChangeCountryDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        mChangeCountryDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        mChangeCountryDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mChangeCountryDialog.setContentView(R.layout.dialog_change_country);
        mChangeCountryDialog.setCancelable(false);
        TextView dialogMessageTV = (TextView) mChangeCountryDialog.findViewById(R.id.dialogMessageTV);
        Button btnChangeLocation = (Button) mChangeCountryDialog.findViewById(R.id.changeLocationBT);

        if (errorType == 3) {
            dialogMessageTV.setText(getString(R.string.please_check_your_filters));
            btnChangeLocation.setText(getString(R.string.change_filter));
        }

        ImageView closeBT = (ImageView) mChangeCountryDialog.findViewById(R.id.closeBT);
        closeBT.setVisibility(View.INVISIBLE);
        btnChangeLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isVisible() && getActivity() != null) {
                    // Type 2 replaces the container with ChooseLocationFragment and type 3 with
                    // FilterFragment; commitAllowingStateLoss lets the replace go through even
                    // after the state has been saved.
                    if (errorType == 2)
                        getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.anim_transition_enter_fade_in, R.anim.anim_transition_exit_fade_out).replace(R.id.containerFL, new ChooseLocationFragment()).commitAllowingStateLoss();
                    else if (errorType == 3)
                        getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.anim_transition_enter_fade_in, R.anim.anim_transition_exit_fade_out).replace(R.id.containerFL, new FilterFragment()).commitAllowingStateLoss();

                    if (mChangeCountryDialog.isShowing()) {
                        mChangeCountryDialog.dismiss();
                        // The entry for this dialog is found by reference in the shared list and
                        // marked as no longer visible.
                        for (DialogOpened dialogOpened : ((AppData) getActivity().getApplicationContext()).mDialogsList) {
                            if (dialogOpened.dialog == mChangeCountryDialog) {
                                dialogOpened.wasVisible = false;
                            }
                        }
                    }
                }
            }
        });
        mChangeCountryDialog.show();
    }

    /**
     * Builds the location-based body from the given country and city, the stored language, the
     * current page, the location source flag, the coordinates and the formatted time. It expects
     * mLatLng to be set; fetchCyveTixDataFromServer calls it only in that case.
     */
    private JSONObject getParams(String country_name, String city_name) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("country", country_name);
            jsonObject.put("language", Utils.getInstance().getString("lang"));
            jsonObject.put("city", city_name);
            jsonObject.put("page", mListPage);
            jsonObject.put("current_loc", mIsCurrentLocation);
            JSONArray coordinates = new JSONArray();
            // Longitude goes first and latitude second, so the array reads [longitude, latitude].
            coordinates.put(mLatLng.longitude);
            coordinates.put(mLatLng.latitude);
            jsonObject.put("coordinates", coordinates);
            jsonObject.put("time", Utils.getInstance().getTimeFormat(true));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger.e(TAG, "Request Body ====== " + jsonObject.toString());
        return jsonObject;
    }

    /**
     * Both endpoints authenticate with the stored auth token sent in a "token" header.
     */
    private Map<String, String> getHeader() {
        Map<String, String> header = new HashMap<>();
        header.put("token", Utils.getInstance().getString("auth_token"));
        return header;
    }

    /**
     * Asks whether to use the current location or search for a city. The choice is saved in
     * preferences, so checkLocationService skips this dialog next time unless no coordinates are
     * stored.
     */
    private void showLocationDialog() {
        mLocationRequstDialog = new Dialog(getActivity());
        DialogOpened dialogOpened = new DialogOpened();
        dialogOpened.dialog = mLocationRequstDialog;
        mAppData.mDialogsList.add(dialogOpened);

        mLocationRequstDialog.setCancelable(false);
        mLocationRequstDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        mLocationRequstDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        mLocationRequstDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mLocationRequstDialog.setContentView(R.layout.dialog_internet_not_avail);
        TextView titleTV = (TextView) mLocationRequstDialog.findViewById(R.id.dialogTitleTV);
        TextView bodyTV = (TextView) mLocationRequstDialog.findViewById(R.id.dialogMessageTV);

        titleTV.setText(getString(R.string.Do_you_want_to_connect_with_SpiceXs_close_to_you));
        bodyTV.setText(getString(R.string.Allow_us_to_use_your_current_location_or_search_a_city));
        final Button yesBT = (Button) mLocationRequstDialog.findViewById(R.id.yesBT);
        Button noBT = (Button) mLocationRequstDialog.findViewById(R.id.noBT);
        ImageView closeBT = (ImageView) mLocationRequstDialog.findViewById(R.id.closeBT);
        closeBT.setVisibility(View.INVISIBLE);
        yesBT.setText(getString(R.string.allow));
        noBT.setText(getString(R.string.search_a_city));
        yesBT.setVisibility(View.VISIBLE);
        noBT.setVisibility(View.VISIBLE);

        yesBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mLocationRequstDialog.isShowing()) {
                    mLocationRequstDialog.dismiss();
                }
                for (DialogOpened dialogOpened : ((AppData) getActivity().getApplicationContext()).mDialogsList) {
                    if (dialogOpened.dialog == mLocationRequstDialog) {
                        dialogOpened.wasVisible = false;
                    }
                }
                // Saving both flags before requestPermission means a later checkLocationService
                // goes straight to the GPS flow.
                Utils.getInstance().saveBool("is_location_from_gps", true);
                Utils.getInstance().saveBool("is_location_asked", true);
                requestPermission();
            }
        });
        noBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mLocationRequstDialog.isShowing()) {
                    mLocationRequstDialog.dismiss();
                }
                for (DialogOpened dialogOpened : ((AppData) getActivity().getApplicationContext()).mDialogsList) {
                    if (dialogOpened.dialog == mLocationRequstDialog) {
                        dialogOpened.wasVisible = false;
                    }
                }
                Utils.getInstance().saveBool("is_location_from_gps", false);
                Utils.getInstance().saveBool("is_location_asked", true);
                // Searching for a city hands over to ChooseLocationFragment, which replaces this
                // fragment in the container.
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.containerFL, new ChooseLocationFragment()).commitAllowingStateLoss();
            }
        });
        mLocationRequstDialog.show();
    }


    /**
     * Checks whether the application has the Manifest.permission.ACCESS_FINE_LOCATION permission and requests it if not.
     **/
    public void requestPermission() {

        // Set before the system permission prompt may appear.
        mAppData.isSettingsOrGalleryOpened = true;
        String[] mPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Request code 113 is the one onRequestPermissionsResult checks; a grant there
            // continues with locateMe.
            requestPermissions(mPermissions, 113);
        } else {
            locateMe();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 113) {
            // grantResults can be empty when the request is interrupted. That case is treated as
            // a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                locateMe();
            } else {
                Utils.getInstance().showPermissionDialog(getActivity(), mView, true);
            }
        }
    }

    public void locateMe() {
        // With location services on, it reads a location now; with them off, it shows the dialog
        // that leads to the system location settings.
        LocationManager mManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        if (Utils.getInstance().isGPSAvailable(mManager)) {
            getLastKnownLocation(true);
        } else {
            showEnableLocatioAlert(getActivity(), R.id.containerFL);
        }
    }

    /**
     * Shows the progress dialog, then tries the best enabled provider that meets the criteria,
     * then GPS, network and passive in turn for a cached fix. If none has one, it asks the best
     * provider for a single update. The return value is always null; the location reaches the rest
     * of the fragment through mLatLng and GetAddressAsync.
     */
    public Location getLastKnownLocation(boolean enabledProvidersOnly) {
        Utils.getInstance().customProgressDialog(getActivity());
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setSpeedRequired(true);
        String bestProvider = locationManager.getBestProvider(criteria, enabledProvidersOnly);
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        }
        // With no matching provider, no lookup or update request is made at all.
        if (bestProvider != null) {
            // Fall back through the other providers when the best one has no cached fix
            Location l = locationManager.getLastKnownLocation(bestProvider);
            if (l == null) {
                l = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            if (l == null) {
                l = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (l == null) {
                l = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            }
            if (l != null) {
                // A cached fix is used at once: it is stored in the field and in AppData, marked
                // as the device source and passed to GetAddressAsync.
                mLatLng = new LatLng(l.getLatitude(), l.getLongitude());
                Utils.getInstance().hideDialog();
                mAppData.mLatlng = mLatLng;
                mIsCurrentLocation = 1;
                Utils.getInstance().saveInt("is_current_loc", 1);
                GetAddressAsync getAddressAsync = new GetAddressAsync(mLatLng, new Geocoder(getActivity()), getActivity(), true);
                getAddressAsync.execute();
            } else {
                // A null looper means the update is delivered on the calling thread's looper. The
                // visibility check drops the fix if the fragment has left the screen meanwhile.
                locationManager.requestSingleUpdate(bestProvider, new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        if (isVisible() && getActivity() != null) {
                            Utils.getInstance().hideDialog();
                            mLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                            mAppData.mLatlng = mLatLng;
                            mIsCurrentLocation = 1;
                            GetAddressAsync getAddressAsync = new GetAddressAsync(mLatLng, new Geocoder(getActivity()), getActivity(), true);
                            getAddressAsync.execute();
                        }
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {

                    }

                    @Override
                    public void onProviderEnabled(String provider) {

                    }

                    @Override
                    public void onProviderDisabled(String provider) {

                    }
                }, null);
            }
        }
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the return from the location settings screen opened by
        // showEnableLocatioAlert. If GPS is now on, locating continues; if not, the same dialog is
        // shown again.
        if (requestCode == 1) {
            if (Utils.getInstance().isGPSAvailable((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE))) {
                locateMe();
            } else
                mLocationDialog.show();
        }
    }

    /**
     * Fetches one profile by email and opens the profile screen with it. Before that it rebuilds
     * the shared availability slots in AppData from the dates in the response.
     */
    public void getCyveTixProfileDetails(String email, final int pos) {
        Utils.getInstance().customProgressDialog(getActivity());

        // The email, language, time zone and time go in a form map built by getEmailParams; the
        // auth token goes in the header.
        StringRequestServices stringRequestServices = new StringRequestServices(Request.Method.POST, Constants.BASE_URL + "/view_cyvetix_profile", getEmailParams(email), getHeader(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                if (isVisible()) {
                    Utils.getInstance().hideDialog();
                    if (isVisible() && getActivity() != null) {
                        Logger.e(TAG, "CyveTix Profile Response ==== " + response.toString());
                        Gson gson = Utils.getInstance().getGson();
                        Type type = new TypeToken<ProfileDetails>() {
                        }.getType();
                        ProfileDetails profileDetails = gson.fromJson(response, type);

                        if (profileDetails.getStatus() == 1) {
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("is_from_chat", false);
                            bundle.putSerializable("data", profileDetails);
                            // pos indexes mResultScreenDatas directly. This works because the
                            // adapter was built on that same list, advertisement rows included.
                            bundle.putSerializable("media", mResultScreenDatas.get(pos).getMedia());
                            bundle.putSerializable("datum", mResultScreenDatas);
                            bundle.putInt("pos", pos);
                            bundle.putStringArrayList("language", (ArrayList<String>) profileDetails.getData().getLanguage());

                            // The shared slot list is cleared first, so it only ever holds the
                            // dates of the profile being opened.
                            mAppData.mAvailabilityTimeSlotData.clear();

                            for (int i = 0; i < profileDetails.getDates().size(); i++) {
                                AvailabilityTimeSlotData availabilityTimeSlotData = new AvailabilityTimeSlotData();
                                availabilityTimeSlotData.mDate = profileDetails.getDates().get(i).getDate();
                                // Each date starts from the full set of unchecked slots, and the
                                // ids below then switch single slots on.
                                initFalseList(availabilityTimeSlotData);

                                for (int j = 0; j < profileDetails.getDates().get(i).getDateID().size(); j++) {


                                    // Ids below 24 select amList at the same index. Ids of 24 or
                                    // more select pmList at id minus 24, so id 30 checks pmList
                                    // index 6.
                                    if (profileDetails.getDates().get(i).getDateID().get(j) < 24) {
                                        Logger.e("Date Slots Selected Index==>", "Within 24 ====>" + String.valueOf(profileDetails.getDates().get(i).getDateID().get(j)));


                                        for (int k = 0; k < availabilityTimeSlotData.amList.size(); k++) {
                                            // get(j) is compared with an int, so it is unboxed and
                                            // compared by value; ids outside the list size leave
                                            // every slot unchecked.
                                            if (profileDetails.getDates().get(i).getDateID().get(j) == k) {
                                                availabilityTimeSlotData.amList.get(k).isChecked = true;
                                            }
                                        }

                                    } else {
                                        Logger.e("Date Slots Selected Index==>", "GREATER THAN 24  ====>" + String.valueOf(profileDetails.getDates().get(i).getDateID().get(j)));
                                        for (int k = 0; k < availabilityTimeSlotData.pmList.size(); k++) {
                                            if (profileDetails.getDates().get(i).getDateID().get(j) == (k + 24)) {
                                                availabilityTimeSlotData.pmList.get(k).isChecked = true;
                                            }
                                        }
                                    }
                                }
                                mAppData.mAvailabilityTimeSlotData.add(availabilityTimeSlotData);
                            }
                            Fragment fragment = new CyveTixProfileExpandableFragment();
                            fragment.setArguments(bundle);
                            // Opens the profile with the bundle built above; AppData already holds
                            // the matching slot list.
                            launchFragment(getActivity(), R.id.containerFL, fragment, false);
                        } else if (profileDetails.getStatus() == 0) {
                            Utils.getInstance().showSnackBar(mView, profileDetails.getMessage());
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (isVisible()) {
                    Utils.getInstance().hideDialog();
                    Utils.getInstance().showSnackBar(mView, getString(R.string.unable_to_connect_to_server));
                }
            }
        });
        // The same policy as the list request: 10000 ms per attempt and one retry, two attempts in
        // all.
        stringRequestServices.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 10000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 1;
            }

            private int mRetries = 0;

            @Override
            public void retry(VolleyError error) throws VolleyError {
                if (mRetries++ >= getCurrentRetryCount()) {
                    throw error;
                }
            }
        });
        Utils.getInstance().getRequestQueue(getActivity()).add(stringRequestServices);
    }

    private Map<String, String> getEmailParams(String email) {
        Map<String, String> emailParams = new HashMap<>();
        emailParams.put("email", email);
        emailParams.put("language", getLanguage());
        emailParams.put("time_zone", Utils.getInstance().getTimeZone());
        emailParams.put("time", Utils.getInstance().getTimeFormat(true));
        // "is_view" is always sent as "1" from this screen.
        emailParams.put("is_view", "1");
        return emailParams;
    }


    /**
     * Builds the GPS-disabled dialog and shows it. Enable opens the system location settings with
     * request code 1, and onActivityResult picks that up; cancel only closes the dialog. The
     * strings for the title and body come from mContext.
     */
    public void showEnableLocatioAlert(final Context mContext, int id) {
        mLocationDialog = new Dialog(getActivity());
        DialogOpened dialogOpened = new DialogOpened();
        dialogOpened.dialog = mLocationDialog;
        mAppData.mDialogsList.add(dialogOpened);

        mLocationDialog.setCancelable(false);
        mLocationDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        mLocationDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        mLocationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mLocationDialog.setContentView(R.layout.dialog_internet_not_avail);
        TextView titleTV = (TextView) mLocationDialog.findViewById(R.id.dialogTitleTV);
        TextView bodyTV = (TextView) mLocationDialog.findViewById(R.id.dialogMessageTV);

        titleTV.setText(mContext.getString(R.string.gps_disabled));
        bodyTV.setText(mContext.getString(R.string.enable_gps));
        final Button yesBT = (Button) mLocationDialog.findViewById(R.id.yesBT);
        Button noBT = (Button) mLocationDialog.findViewById(R.id.noBT);

        yesBT.setText(getString(R.string.enable));
        noBT.setText(getString(R.string.cancel));
        yesBT.setVisibility(View.VISIBLE);
        noBT.setVisibility(View.VISIBLE);
        yesBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLocationDialog.dismiss();

                for (DialogOpened dialogOpened : ((AppData) getActivity().getApplicationContext()).mDialogsList) {
                    if (dialogOpened.dialog == mLocationDialog) {
                        dialogOpened.wasVisible = false;
                    }
                }

                // Set before leaving for the settings screen.
                mAppData.isSettingsOrGalleryOpened = true;
                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1);
            }
        });

        noBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLocationDialog.dismiss();
                for (DialogOpened dialogOpened : ((AppData) getActivity().getApplicationContext()).mDialogsList) {
                    if (dialogOpened.dialog == mLocationDialog) {
                        dialogOpened.wasVisible = false;
                    }
                }
            }
        });
        mAppData.isSettingsOrGalleryOpened = true;
        mLocationDialog.show();
    }


    /**
     * Fills the slot lists from the time_slots string array. Indexes 0-23 go to amList and the
     * rest to pmList, and each slot keeps its absolute index in pos. Nothing is filled unless the
     * fragment is visible and attached.
     */
    private void initFalseList(AvailabilityTimeSlotData availabilityTimeSlotData) {
        if (isVisible() && getActivity() != null) {
            List<String> timeSlotsAL = Arrays.asList(getActivity().getResources().getStringArray(R.array.time_slots));

            // Clearing first keeps the lists from growing when the same object is filled again.
            availabilityTimeSlotData.amList.clear();
            availabilityTimeSlotData.pmList.clear();

            for (int i = 0; i < timeSlotsAL.size(); i++) {
                if (i < 24) {
                    AMData amData = new AMData();
                    amData.isChecked = false;
                    amData.pos = i;
                    amData.timeSlotText = timeSlotsAL.get(i);
                    availabilityTimeSlotData.amList.add(amData);
                } else {
                    PMData pmData = new PMData();
                    pmData.isChecked = false;
                    pmData.pos = i;
                    pmData.timeSlotText = timeSlotsAL.get(i);

                    availabilityTimeSlotData.pmList.add(pmData);
                }
            }
        }
    }


    /**
     * Binds the views and attaches the swipe, scroll and row tap listeners, which drive paging and
     * opening profiles.
     */
    private void initUI(View view) {
        final ImageView mFilterIV, mDrawerIndicatorIV;
        mFilterIV = (ImageView) view.findViewById(R.id.filterIV);
        mSwipeToRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeToRefresh);
        mDrawerIndicatorIV = (ImageView) view.findViewById(R.id.drawerIndicatorIV);
        mCyvetixResultLV = (ListView) view.findViewById(R.id.cyvetixResultLV);


        mDrawerIndicatorIV.setOnClickListener(this);
        mFilterIV.setOnClickListener(this);

        mSwipeToRefresh.setColorSchemeColors(ContextCompat.getColor(getActivity(), R.color.dark_grey), ContextCompat.getColor(getActivity(), R.color.red), ContextCompat.getColor(getActivity(), R.color.green), ContextCompat.getColor(getActivity(), R.color.black), ContextCompat.getColor(getActivity(), R.color.yellow));

        mSwipeToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // When GPS was chosen but is now off, the enable dialog comes first. With stored
                // coordinates, the list reloads from page 1. Otherwise the location choice dialog
                // is shown.
                if (Utils.getInstance().getBool("is_location_from_gps") && !Utils.getInstance().isGPSAvailable((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE))) {
                    showEnableLocatioAlert(getActivity(), R.id.containerFL);
                    if (!mLocationDialog.isShowing())
                        mLocationDialog.show();
                } else if (!Utils.getInstance().getString("lat").isEmpty() && !Utils.getInstance().getString("long").isEmpty()) {
                    if (Utils.getInstance().isInternetAvailable(getActivity())) {
                        // Reset to page 1, the end flag is cleared and the list emptied before the
                        // search, so the first page replaces the old rows instead of adding to
                        // them.
                        mListPage = 1;
                        mSwipeToRefresh.setRefreshing(true);
                        mIsListEnd = false;
                        if (mResultScreenDatas != null)
                            mResultScreenDatas.clear();
                        applyFilterSearch();

                    } else {
                        mSwipeToRefresh.setRefreshing(false);
                        Utils.getInstance().showConnectionDialog(getActivity());

                    }
                } else
                    showLocationDialog();
            }
        });
        mCyvetixResultLV.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // getAdapter() is null until the first page arrives; the list then counts as empty.
                int count = mCyvetixResultLV.getAdapter() == null ? 0 : mCyvetixResultLV.getAdapter().getCount();
                if (scrollState == SCROLL_STATE_IDLE) {
                    //At the bottom of the page
                    if (mCyvetixResultLV.getLastVisiblePosition() >= count - 1 && count > 2 && !mIsServiceRunning && !mIsListEnd) {
                        mListPage++;
                        applyFilterSearch();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        mCyvetixResultLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Advertisement rows are Datum objects too, but carry no email, so tapping one
                // sends no profile request.
                final Datum data = (Datum) parent.getAdapter().getItem(position);
                // A row without an email is ignored.
                if (data.getEmail() == null)
                    return;
                if (Utils.getInstance().isInternetAvailable(getActivity())) {
                    getCyveTixProfileDetails(data.getEmail(), position);
                } else
                    Utils.getInstance().showConnectionDialog(getActivity());
            }
        });
    }

    /**
     * Public entry that checks for internet before loading a profile, the same way a row tap does.
     */
    public void getCyveTixDetails(String email, int position) {
        if (Utils.getInstance().isInternetAvailable(getActivity())) {
            getCyveTixProfileDetails(email, position);
        } else {
            Utils.getInstance().showConnectionDialog(getActivity());
        }
    }

    /**
     * Adds the current page and language to a copy of the filter JSON when there is one; otherwise
     * it passes null so that fetchCyveTixDataFromServer builds the body from the location. Without
     * internet it only shows the connection dialog.
     */
    private void applyFilterSearch() {
        if (Utils.getInstance().isInternetAvailable(getActivity())) {
            try {
                if (mJsonBody != null) {
                    JSONObject jsonObject = new JSONObject(mJsonBody);
                    jsonObject.put("page", mListPage);
                    jsonObject.put("language", getLanguage());
                    // mCountry and mCity come from getCountryData and are only used when the body
                    // is built from the location.
                    fetchCyveTixDataFromServer(mCountry, mCity, jsonObject.toString());
                } else {
                    fetchCyveTixDataFromServer(mCountry, mCity, null);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Utils.getInstance().showConnectionDialog(getActivity());
        }
    }

    @Override
    public void onDestroyView() {
        // Empties the shared adapter list in AppData whenever this fragment's view is destroyed.
        mAppData.adaptersArray.clear();
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        // The drawer icon opens the left drawer; the filter icon opens FilterFragment through
        // launchFragment.
        switch (v.getId()) {
            case R.id.drawerIndicatorIV:
                ((MainActivity) getActivity()).mDrawerLayout.openDrawer(Gravity.LEFT);
                break;

            case R.id.filterIV:
                launchFragment(getActivity(), R.id.containerFL, new FilterFragment(), true);
                break;
        }
    }

    @Override
    public void getCountryData(HashMap<String, String> data, LatLng latLng) {
        mCountry = data.get("country_name");
        mCity = data.get("city_name");
        if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
            Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.containerFL);

            if (Utils.getInstance().isInternetAvailable(getActivity())) {
                // When a request is running, the connection dialog is shown even though the
                // internet check passed.
                if (!mIsServiceRunning) {

                    // While ChooseLocationFragment fills the container, the country and city are
                    // only stored and no search starts.
                    if (!(fragment instanceof ChooseLocationFragment))
                        applyFilterSearch();
                } else Utils.getInstance().showConnectionDialog(getActivity());
            }
        }
    }
}
