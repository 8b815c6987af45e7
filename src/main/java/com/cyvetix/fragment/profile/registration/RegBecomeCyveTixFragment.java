/*
 * Builds and submits the profile-registration form, and reuses it for editing an existing profile.
 * Bundle flags read in onCreateView choose the mode; onViewCreated then adds the map and
 * smoking/drinking child fragments, binds every widget in initUI and, in edit mode, fills them
 * from the bundle in setMyData. Availability is kept as one AvailabilityTimeSlotData per calendar
 * date in the list shared through AppData. onDateSelect, the radio buttons and the AM/PM adapters
 * all read and write that list by index. The submit button runs the validation checks, posts the
 * JSON profile to /profile and opens the next fragment on success.
 */
package com.cyvetix.fragment.profile.registration;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyvetix.R;
import com.cyvetix.activity.MainActivity;
import com.cyvetix.adapter.GooglePlacesAutoCompleteAdapter;
import com.cyvetix.adapter.TimeSlotAMAdapter;
import com.cyvetix.adapter.TimeSlotsPMAdapter;
import com.cyvetix.application.AppData;
import com.cyvetix.asynctask.GetAddressAsync;
import com.cyvetix.constants.Constants;
import com.cyvetix.data.AMData;
import com.cyvetix.data.AvailabilityTimeSlotData;
import com.cyvetix.data.DatumListData;
import com.cyvetix.data.LanguageData;
import com.cyvetix.data.PMData;
import com.cyvetix.fragment.BaseFragment;
import com.cyvetix.fragment.ChooseLanguageFragment;
import com.cyvetix.fragment.UploadImageVideoFragment;
import com.cyvetix.fragment.ViewProfileFragment;
import com.cyvetix.response.filter.key.values.Datum;
import com.cyvetix.response.filter.key.values.FilterKeyValues;
import com.cyvetix.services.JSONRequestService;
import com.cyvetix.services.StringRequestServices;
import com.cyvetix.utility.CheckTime;
import com.cyvetix.utility.KBCalendar;
import com.cyvetix.utility.Logger;
import com.cyvetix.utility.RegProfileCountry;
import com.cyvetix.utility.Utils;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.florescu.android.rangeseekbar.RangeSeekBar;
import org.json.JSONObject;
import org.lucasr.twowayview.TwoWayView;

/**
 * Receives date-select and scroll callbacks from KBCalendar, location data from RegProfileCountry,
 * height changes from the RangeSeekBar, touches on that bar, and clicks from the form widgets.
 */
public class RegBecomeCyveTixFragment extends BaseFragment implements View.OnClickListener, KBCalendar.IKBAgendaEvent
        , RegProfileCountry.PassCountryData, RangeSeekBar.OnRangeSeekBarChangeListener ,View.OnTouchListener{


    /**
     * Set to true once the user picks an address from the autocomplete list rather than taking it
     * from the map.
     */
    public boolean mIsManualLocation;
    private final String TAG = RegBecomeCyveTixFragment.class.getName();
    private Context mContext;
    private TextView mMonthYearTV, mSpendRangeTV, mHeightTV;
    private TwoWayView mListView;
    private ImageView mLeftTV, mRightTV, mDrawerIndicatorIV;
    private RecyclerView mTimeSlotsAMRV;
    private RecyclerView mTimeSlotsPMRV;
    private KBCalendar mKBCalendar;

    /**
     * Index into mAvailabilityTimeSlotDatas of the entry for the date currently shown; the
     * radio-button handlers and setFreeSelection write through this index.
     */
    private int mSelectedDatePos;
    private String mDateSelected, mButtonText;

    /**
     * Slot labels from R.array.time_slots; initFalseList treats indices below 24 as AM and the
     * rest as PM.
     */
    private List<String> timeSlotsAL;
    private ArrayList<LanguageData> mLanguageData;
    private AvailabilityTimeSlotData mAvailabilityTimeSlotData;
    /**
     * Points at the same list object as mAppData.mAvailabilityTimeSlotData (assigned in
     * onCreateView), so changes made through either name are seen by the adapters, which are given
     * mAppData.
     */
    private ArrayList<AvailabilityTimeSlotData> mAvailabilityTimeSlotDatas;
    /**
     * Built for the current day and used by initFalseList to decide which of today's slots are
     * still offered.
     */
    private CheckTime checkTime;
    private RadioButton mNotFreeTodayRB, mFreeAllTodayRB;
    private SeekBar mMinSpendSB;
    private RangeSeekBar mHeightSeekBarSB;
    /**
     * todayCal is today at midnight, fixed when the view is first built; dateCal is reused by
     * initFalseList for each parsed date so the two can be compared by milliseconds.
     */
    private Calendar todayCal, dateCal;
    private TextView mGenderMaleTV, mGenderFemaleTV, mGenderTransTV, mLanguageSelectedTV, mTextViewBody;
    private TextView mTxtViewNoFreeTodayAM, mTxtViewNoFreeTodayPM;
    private AppData mAppData;
    private LinearLayout mCrossLL, mLanguageSelectedLL, mLinearLayoutBasicDetails;
    private RelativeLayout mLanguageRL1;
    private EditText mEmailET, mPhoneET, mMyIdealET, mAboutMeET, mAgeET;
    public ScrollView mScrollViewParent;
    private AutoCompleteTextView mAddressAutoCompleteTV;
    private Geocoder mGeoCoder;
    private MapFragment mMapFragment;

    /**
     * Filled by getCountryData; mCurrencySymbol prefixes the minimum-spend label, and mAddress is
     * put back into the autocomplete box whenever initUI runs.
     */
    public String mAddress = "", mCountryName, mCityName, mCurrencySymbol = "$", mCurrencyCode;
    private Fragment mMapfragment, mSmokingFrag;
    /**
     * mMinSpend is the base of the spend slider and mMinSpendVal the value sent to the server,
     * computed as mMinSpend plus progress times ten.
     */
    private int mMinSpend = 0, mMinSpendVal = 0;
    /**
     * Height in centimetres sent with the profile; onRangeSeekBarValuesChanged updates it from the
     * bar's maximum thumb.
     */
    private int mHeightValue = 122;
    /**
     * mIsViewProfile selects edit mode, mIsMainActivity tells whether the screen was opened from
     * MainActivity, and mIsMinSpendEdit is passed to validateFields once the spend slider has been
     * moved or prefilled.
     */
    private boolean mIsDataFound, mIsViewProfile = false, mIsMainActivity = false, mIsMinSpendEdit = false;
    private LatLng mLatLng;
    private Date mSelectedDate = null;
    private View mView;
    /**
     * Fragment opened after a successful submit; it starts as UploadImageVideoFragment and is
     * switched to ViewProfileFragment in edit mode.
     */
    private Fragment mFragmentToLaunch;


    /**
     * Kept in step with the smoking/drinking child fragment through the public setters further
     * down, and sent with the profile.
     */
    private int mSmokingValue = 0, mDrinkingValue = 0;
    /**
     * Read from the "is_availabilty" flag; when true, initUI scrolls the form to the availability
     * section.
     */
    private boolean mIsUpdate;
    public Bundle mBundle;
    /**
     * Same view as mView; used as the anchor for snack bars and handed to the calendar and
     * validation helpers.
     */
    private View mRootiew;

    /**
     * Every FilterDynamicRegistration made by makeFilterViews, walked in order by
     * checkDynamicFilterValidation; it stays null when no arguments bundle was supplied.
     */
    public List<BaseFragment> mListFilterFragment;


    /**
     * Keeps the context for adapters and the Volley request queue used after the view is built.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;

    }

    /**
     * Exposes the outer scroll view to other code that needs to scroll the form.
     */
    public ScrollView getScrollViewParent() {
        return mScrollViewParent;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The inflated view is cached in mView, so returning to this fragment from the back stack
     * reuses the same widgets and state instead of building them again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // First creation: set up calendars, read the mode flags, start loading the dynamic filters
        // and bind the shared lists.
        if (mView == null) {
            dateCal = Calendar.getInstance();
            // Zeroing the time fields leaves todayCal at midnight, which is what initFalseList
            // compares against to spot today's date.
            todayCal = Calendar.getInstance();
            todayCal.set(Calendar.HOUR_OF_DAY, 0);
            todayCal.set(Calendar.MINUTE, 0);
            todayCal.set(Calendar.SECOND, 0);
            todayCal.set(Calendar.MILLISECOND, 0);

             /* INFLATE THE FRAGEMENT RESOURCES HERE */
            mView = inflater.inflate(R.layout.fragment_become_cyvetix_profile_reg, null);

            /* SET DEFAULT RANGE SEEKBAR SLIDER*/

            RangeSeekBar seekbar=(RangeSeekBar)mView.findViewById(R.id.heightSeekBarSB);
            // Puts the height thumb at 120 before initUI sets the listeners; setMyData later moves
            // it to the stored height in edit mode.
            seekbar.setSelectedMaxValue(120);

            /* LISTEN FOR COUNTRY, CITY AND CURRENCY DATA */
            RegProfileCountry.getInstance().setOnDataAvailableListener(this);

            // Adjust-pan keeps the focused field visible by panning the window instead of resizing
            // the long form.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.
                    SOFT_INPUT_ADJUST_PAN);

            // Defaults for a new registration; the isView branch below replaces both with
            // edit-mode values.
            mButtonText = getString(R.string.upload_photos_and_videos);
            mFragmentToLaunch = new UploadImageVideoFragment();
            mBundle = getArguments();



            // The application object holds the language, availability and filter data shared with
            // other screens.
            mAppData = (AppData)getActivity().getApplicationContext();
            // BECOME SPICE X OPENED FROM MAIN ACTIVITY
            if (mBundle != null) {
                // Opened from MainActivity: the drawer is locked, the background is made
                // transparent and the availability flag decides whether initUI scrolls to that
                // section.
                if (mBundle.getBoolean("is_main_activity")) {
                    mIsUpdate  = mBundle.getBoolean("is_availabilty");
                    ((MainActivity) getActivity()).lockDrawer();
                    mIsMainActivity = true;
                    mView.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                } else {
                    mIsMainActivity = false;
                    // Any other launch marks the profile as not done in stored preferences.
                    Utils.getInstance().saveBool("is_profile_done", false);
                }

                // BECOME SPICE X OPEN VIA VIEW PROFILE
                if (mBundle.getBoolean("isView")) {
                    // Edit mode: the button reads "update profile", success goes to
                    // ViewProfileFragment, and the filter fragments are built at once from
                    // mAppData.datum instead of being fetched.
                    mButtonText = getString(R.string.update_profile);
                    mIsViewProfile = true;
                    mFragmentToLaunch = new ViewProfileFragment();

                    mListFilterFragment = new ArrayList<>();
                    TextView titleTV = (TextView) mView.findViewById(R.id.titleTV);
                    titleTV.setText(getString(R.string.manage_your_profile));
                    makeFilterViews(mAppData.datum);

                } else {
                    // ********** LINK UP THE DYNAMIC FRAGMENT *********

                    if (Utils.getInstance().isInternetAvailable(getActivity())) {
                        // FETCHES THE FILTER DATA AND CREATES THE DYNAMIC FRAGMENTS
                        mListFilterFragment   = new ArrayList<>();
                        // Asynchronous; makeFilterViews runs from the response, so the filter
                        // fragments show up after the rest of the form.
                        getDynamicData();
                    } else {
                        Utils.getInstance().showConnectionDialog(getActivity());
                    }

                    mButtonText = getString(R.string.upload_photos_and_videos);


                    // A new registration starts with no selected languages and no availability
                    // entries, so initAdapter creates today's entry at index 0.
                    mAppData.mLanguageData.clear();
                    mAppData.mAvailabilityTimeSlotData.clear();
                    mFragmentToLaunch = new UploadImageVideoFragment();
                }
            }

            mRootiew = mView;

            // Aliases the shared list instead of copying it; see the field comment.
            mAvailabilityTimeSlotDatas = mAppData.mAvailabilityTimeSlotData;
            // The progress dialog shown here is hidden by initUI, by makeFilterViews after its
            // last fragment, or by the filter request callbacks.
            Utils.getInstance().customProgressDialog(getActivity());
            mGeoCoder = new Geocoder(getActivity(), Locale.getDefault());
        } else {
            // Reused view, typically after returning from ChooseLanguageFragment: only the
            // selected-language line is rebuilt from the shared language list.
            StringBuilder mLanguageBuilder = new StringBuilder();
            setSelectedLanguages(mLanguageBuilder);

        }

        return mView;
    }

    /**
     * Child fragments are set up before the widgets are bound, and setMyData runs after initUI
     * because it writes into the widgets initUI looks up. In edit mode both run once the
     * transactions that setUpFragments commits have attached this form's map and smoking
     * fragments, which they look up and fill.
     */
    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A reused view (see onCreateView) keeps its child fragments and widgets as they are.
        if (mMapFragment != null)
            return;
        setUpFragments(mBundle);
        // The widgets are bound only while isVisible() holds.
        if (isVisible()) {
            if (mBundle != null && mIsViewProfile) {
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        initUI(view);
                        setMyData();
                    }
                });
            } else {
                initUI(view);
            }
        }

    }

    /**
     * Gives MapFragment the isEdit and is_main_activity flags and SmokingDrinkingFragment the
     * is_main_activity flag, then puts them in their containers.
     */
    private void setUpFragments(Bundle mBundle) {

        Bundle bundle1;
        Bundle bundle2;


        bundle1 = new Bundle();

        // isEdit is copied only when a bundle exists; the next lines check for the bundle inline.
        if(mBundle!=null)
        {
            bundle1.putBoolean("isEdit", mBundle.getBoolean("isEdit"));
        }
        bundle1.putBoolean("is_main_activity", mBundle != null && mBundle.getBoolean("is_main_activity"));
        mMapFragment = new MapFragment();
        mMapFragment.setArguments(bundle1);


        mSmokingFrag = new SmokingDrinkingFragment();

        bundle2 = new Bundle();
        bundle2.putBoolean("is_main_activity", mBundle != null && mBundle.getBoolean("is_main_activity"));

        mSmokingFrag.setArguments(bundle2);


        // The map container is replaced while the smoking container is added to; both commits
        // allow state loss so they do not throw once state has been saved.
        if (isVisible()) {
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.mapContainerFl, mMapFragment).commitAllowingStateLoss();
            getActivity().getSupportFragmentManager().beginTransaction().add(R.id.smokingDrinkingFL, mSmokingFrag).commitAllowingStateLoss();
        }

    }

    /**
     * Joins the languages marked mIsSelected into the StringBuilder the caller passes in,
     * separated by ", ", and shows the result under the language row.
     */
    private void setSelectedLanguages(StringBuilder mLanguageBuilder) {
        mLanguageData = mAppData.mLanguageData;
        if (mLanguageData != null && mLanguageData.size() > 0) {
            for (int i = 0; i < mLanguageData.size(); i++) {
                if (mLanguageData.get(i).mIsSelected) {
                    mLanguageBuilder.append(mLanguageData.get(i).mLanguage + ", ");
                }
            }

            if (mLanguageSelectedTV != null && mLanguageSelectedLL != null && mLanguageBuilder.length() > 0) {
                mLanguageSelectedLL.setVisibility(View.VISIBLE);
                mLanguageSelectedLL.requestLayout();
                // Deletes the character at length minus two, the last comma; with English and
                // Hindi selected, "English, Hindi, " becomes "English, Hindi " (the final space
                // stays).
                mLanguageBuilder.replace(mLanguageBuilder.length() - 2, mLanguageBuilder.length() - 1, "");
                mLanguageSelectedTV.setText(mLanguageBuilder);
            }

        }
    }

    /**
     * Edit mode only: copies the stored profile from the arguments bundle into the widgets and
     * into the fields sent on submit.
     */
    private void setMyData() {
        if (getActivity() != null && isAdded() && isVisible()) {
            mTextViewBody.setText(getString(R.string.update_your_profile_with_the_latest_details));

            if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
                // The child fragment is found by its container id, and only a
                // SmokingDrinkingFragment gets the stored values.
                mSmokingValue = mBundle.getInt("smoking");
                mDrinkingValue = mBundle.getInt("drinking");

                Fragment currentFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.smokingDrinkingFL);
                if (currentFragment instanceof SmokingDrinkingFragment) {
                    ((SmokingDrinkingFragment) currentFragment).setSmoking(mSmokingValue);
                    ((SmokingDrinkingFragment) currentFragment).setDrinking(mDrinkingValue);
                }

                StringBuilder mLanguageBuilder = new StringBuilder();
                setSelectedLanguages(mLanguageBuilder);
                mLanguageSelectedLL.requestLayout();

                // mMinSpendVal is set first so the label shows the exact stored amount;
                // setProgress then fires the slider listener when the progress changes, which
                // recomputes the value as progress times ten, so a stored 255 becomes 250.
                int minSpend = mBundle.getInt("min_spend_ph");
                mMinSpendVal = minSpend;
                mSpendRangeTV.setText(mCurrencySymbol + " " + mMinSpendVal);
                // The slider moves in steps of ten, so the stored amount is divided by ten: 250
                // gives progress 25.
                mMinSpendSB.setProgress(minSpend / 10);
                mIsMinSpendEdit = true;



                // Height bounds are set to 120–250 cm before the thumb is placed at the stored
                // height, and the listener is attached again so later drags update mHeightValue.
                mHeightValue= mBundle.getInt("height") ;
                mHeightTV.setText(mHeightValue + " cm");
                mHeightSeekBarSB.setRangeValues(120, 250);
                mHeightSeekBarSB.setOnRangeSeekBarChangeListener(this);
                mHeightSeekBarSB.setSelectedMaxValue(mHeightValue);


                mMyIdealET.setText(mBundle.getString("my_ideal_date"));
                mAboutMeET.setText(mBundle.getString("about_me"));

                // Missing "lat" or "long" keys read as 0.0.
                mLatLng = new LatLng(mBundle.getDouble("lat"), mBundle.getDouble("long"));


                // When the location came from GPS the map asks for permission again; otherwise the
                // stored point is put on the map and turned back into an address in the
                // background.
                if (Utils.getInstance().getBool("is_location_from_gps")) {
                    if (mMapfragment != null) {
                        ((MapFragment) mMapfragment).requestPermission();
                    }

                } else {
                    if (mMapfragment instanceof MapFragment) {

                        ((MapFragment) mMapfragment).setMyLocationOnMap(mLatLng);

                        // The last argument is false; how GetAddressAsync delivers its result is
                        // not shown here.
                        new GetAddressAsync(mLatLng, mGeoCoder, getActivity(), false).execute();



                    }

                }


                // Age is stored as an int and shown as text; unlike initUI, which reads "my_age"
                // from preferences, this uses the bundle value.
                mAgeET.setText(mBundle.getInt("age")+"");
                mEmailET.setText(mBundle.getString("email"));
                mPhoneET.setText(mBundle.getString("phone"));
                setGender(mBundle.getInt("gender"));
            }
        }
    }

    /**
     * Looks up every widget, wires listeners and adapters, fills the contact fields from
     * preferences and builds the time-slot lists through initAdapter.
     */
    private void initUI(View view) {
        if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {


            // Hides the progress dialog started in onCreateView.
            Utils.getInstance().hideDialog();

            TextView titleTV = (TextView) view.findViewById(R.id.titleTV);

            RelativeLayout mAvailablityRL1 = (RelativeLayout)view.findViewById(R.id.availablityRL1);

            if (isVisible()) {

                // The map fragment is read back from the container so setMyData and
                // onActivityResult can call it; outside the isVisible() check it stays null.
                mMapfragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.mapContainerFl);

            }

            mLanguageSelectedTV = (TextView) view.findViewById(R.id.languageSelectedTV);
            mLanguageSelectedLL = (LinearLayout) view.findViewById(R.id.languageSelectedLL);
            mCrossLL = (LinearLayout) view.findViewById(R.id.crossLL);

            mAddressAutoCompleteTV = (AutoCompleteTextView) view.findViewById(R.id.addressAutoCompleteTV);
            Button mUploadPhotosVideosBT = (Button) view.findViewById(R.id.uploadPhotosVideosBT);

            mScrollViewParent = (ScrollView) view.findViewById(R.id.scrollViewParent);


            mMyIdealET = (EditText) view.findViewById(R.id.myIdealDateEV);
            mAboutMeET = (EditText) view.findViewById(R.id.aboutMeEV);


            mSpendRangeTV = (TextView) view.findViewById(R.id.spendRangeTV);
            TextView mChooseLocationTV = (TextView) view.findViewById(R.id.chooseLocationTV);

            mAgeET = (EditText) view.findViewById(R.id.ageET);
            mEmailET = (EditText) view.findViewById(R.id.emailET);
            mPhoneET = (EditText) view.findViewById(R.id.phoneET);

            mGenderFemaleTV = (TextView) view.findViewById(R.id.genderFemaleTV);
            mGenderMaleTV = (TextView) view.findViewById(R.id.genderMaleTV);
            mGenderTransTV = (TextView) view.findViewById(R.id.genderTransTV);
            mTextViewBody = (TextView) view.findViewById(R.id.textViewBody);
            mTxtViewNoFreeTodayAM = (TextView) view.findViewById(R.id.txtViewNoFreeTodayAM);
            mTxtViewNoFreeTodayPM = (TextView) view.findViewById(R.id.txtViewNoFreeTodayPM);
            mTimeSlotsAMRV = (RecyclerView) view.findViewById(R.id.timeSlotsAMRV);
            mTimeSlotsPMRV = (RecyclerView) view.findViewById(R.id.timeSlotsPMRV);

            mLinearLayoutBasicDetails = (LinearLayout) view.findViewById(R.id.linearLayoutBasicDetails);

            mLanguageRL1 = (RelativeLayout) view.findViewById(R.id.languageRL1);
            mMinSpendSB = (SeekBar) view.findViewById(R.id.minSpendSB);
            mHeightSeekBarSB = (RangeSeekBar) view.findViewById(R.id.heightSeekBarSB);


            // Registered as touch listener only to show or hide the text above the height thumb;
            // see onTouch.
            mHeightSeekBarSB.setOnTouchListener(this);

            mHeightSeekBarSB.setOnRangeSeekBarChangeListener(this);
            mHeightTV = (TextView) view.findViewById(R.id.myHeightTV);
            mFreeAllTodayRB = (RadioButton) view.findViewById(R.id.freeAllTodayRb);
            mNotFreeTodayRB = (RadioButton) view.findViewById(R.id.notFreeRB);

            mUploadPhotosVideosBT.setText(mButtonText);

            // Slider range is 0..100 steps, so the spend runs from 0 to 1000 in steps of ten.
            int mMaxSpend = 100;
            mMinSpendSB.setMax(mMaxSpend - mMinSpend);

            if (mIsViewProfile)
                mChooseLocationTV.setText(getString(R.string.your_location));

            mMinSpendSB.setProgress(0);


            // The listener runs on programmatic changes too, so setProgress calls also set
            // mIsMinSpendEdit and recompute mMinSpendVal.
            mMinSpendSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    mIsMinSpendEdit = true;
                    // Example: progress 25 with mMinSpend 0 shows "$ 250" and stores 250.
                    mSpendRangeTV.setText(mCurrencySymbol + " " + String.valueOf((mMinSpend + (progress * 10))));
                    mMinSpendVal = mMinSpend + (progress * 10);

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            mUploadPhotosVideosBT.setOnClickListener(this);

            // The calendar reports back through onDateSelect and onListScroll on this fragment;
            // mListView is its horizontal date strip, scrolled by the arrow buttons.
            mKBCalendar = Utils.getInstance().getKbCalendar(getActivity(), this, mRootiew,null);
            mListView = mKBCalendar.getListView();

            mLeftTV = (ImageView) view.findViewById(R.id.scrollLeftTV);
            mRightTV = (ImageView) view.findViewById(R.id.scrollRightTV);
            mDrawerIndicatorIV = (ImageView) view.findViewById(R.id.drawerIndicatorIV);
            mMonthYearTV = (TextView) view.findViewById(R.id.monthYearTV);

            // Suggestions come from GooglePlacesAutoCompleteAdapter using the
            // list_item_autocomplete row layout.
            mAddressAutoCompleteTV.setAdapter(new GooglePlacesAutoCompleteAdapter(getActivity(), R.layout.list_item_autocomplete));

            // Picking a suggestion geocodes the text; on success the address and point become the
            // submitted location and the map moves there, otherwise the box is cleared and
            // refocused with an error snack bar.
            mAddressAutoCompleteTV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    mIsManualLocation = true;
                    mAddressAutoCompleteTV.dismissDropDown();

                    Utils.getInstance().hideKeyBoard(getView().getWindowToken(), getActivity());
                    String address = (String) adapterView.getItemAtPosition(position);
                    try {
                        // Runs on the calling thread and may throw IOException, which is handled
                        // like a null result; a null result counts as not found.
                        LatLng latLng = Utils.getInstance().getLatLngFromAddress(address, getActivity());

                        if (latLng != null) {
                            Location location = new Location("gps");
                            location.setLatitude(latLng.latitude);
                            location.setLongitude(latLng.longitude);
                            mAddress = address;
                            mLatLng = latLng;
                            if (mMapFragment != null)
                                mMapFragment.setMyLocationOnMap(mLatLng);
                        } else {
                            Utils.getInstance().showSnackBar(mRootiew, getString(R.string.error_in_locating));
                            mAddressAutoCompleteTV.setText("");
                            mAddressAutoCompleteTV.requestFocus();
                        }


                    } catch (IOException e) {
                        e.printStackTrace();
                        Utils.getInstance().showSnackBar(mRootiew, getString(R.string.error_in_locating));
                        mAddressAutoCompleteTV.setText("");
                        mAddressAutoCompleteTV.requestFocus();
                    }


                }
            });

            setOnClickListeners();

            // Gender, email, phone and age come from stored preferences; onClick treats these
            // fields as read-only and refers the user to settings when opened from MainActivity.
            setGender(Utils.getInstance().getInt("gender"));

            mSpendRangeTV.setText(mCurrencySymbol + " 0");

            mEmailET.setText(Utils.getInstance().getString("email"));
            mPhoneET.setText(Utils.getInstance().getString("phone"));
            mAgeET.setText(""+Utils.getInstance().getString("my_age"));

            if (mIsViewProfile)
                titleTV.setText(getString(R.string.manage_your_profile));
            if (mIsMainActivity)
                mDrawerIndicatorIV.setVisibility(View.VISIBLE);

            // setOnScrollChangeListener exists only from API 23, so older devices keep the
            // keyboard open while scrolling.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mScrollViewParent.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                    @Override
                    public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                        Utils.getInstance().hideKeyBoard(view.getWindowToken(), getActivity());
                    }
                });

            }

            // Must run after the recycler views and the no-slot labels are found, since it fills
            // them.
            initAdapter();

            // Brings the availability section into view when the screen was opened to update
            // availability.
            if(mIsUpdate)
            {
                mScrollViewParent.requestChildFocus(mAvailablityRL1,mAvailablityRL1);

            }



            // Restores the last known address, which getCountryData or an autocomplete pick may
            // have set before the view was bound.
            if (mAddress != null) {
                mAddressAutoCompleteTV.setText(mAddress);
            }


        }
    }

    /**
     * Dispatches every click registered in setOnClickListeners plus the submit button.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.drawerIndicatorIV:
                if (((MainActivity) getActivity()).mDrawerLayout.isDrawerOpen(Gravity.LEFT))
                    ((MainActivity) getActivity()).mDrawerLayout.closeDrawer(Gravity.LEFT);
                else
                    ((MainActivity) getActivity()).mDrawerLayout.openDrawer(Gravity.LEFT);

                break;

            // The left arrow scrolls the date strip by +500 and the right arrow by -500.
            case R.id.scrollLeftTV:
                mListView.scrollBy(500);
                break;

            case R.id.scrollRightTV:
                mListView.scrollBy(-500);

                break;

            // Age, gender, email and phone only show the "change from settings" hint; see
            // showSettingsRef.
            case R.id.ageET:
                showSettingsRef();
                break;

            case R.id.genderMaleTV:

                showSettingsRef();

                break;

            case R.id.genderFemaleTV:

                showSettingsRef();

                break;

            case R.id.genderTransTV:

                showSettingsRef();

                break;

            case R.id.emailET:
                showSettingsRef();
                break;

            case R.id.phoneET:

                showSettingsRef();
                break;


            // Languages are chosen on another screen; on return onCreateView's else branch redraws
            // the selection.
            case R.id.languageRL1:
                launchFragment(new ChooseLanguageFragment(), true);
                break;

            // Clears the address box, the map marker and mLatLng, so validation sees no location
            // until one is picked again.
            case R.id.crossLL:

                mAddressAutoCompleteTV.setText("");

                if (mMapFragment != null)
                    mMapFragment.clearMap();

                mLatLng = null;

                break;

            // Marks the whole day free: every slot is checked and the adapters are rebuilt, then
            // the radio pair and both flags are updated for mSelectedDatePos.
            case R.id.freeAllTodayRb:

                mAvailabilityTimeSlotDatas.get(mSelectedDatePos).mIsFreeToday = true;

                setAvailablityStatus(true);
                setFreeSelection(mFreeAllTodayRB);
                mAvailabilityTimeSlotDatas.get(mSelectedDatePos).mNotFreeToday = false;
                break;

            // Opposite of the above: every slot is unchecked and the entry is marked not free.
            case R.id.notFreeRB:
                setAvailablityStatus(false);
                setFreeSelection(mNotFreeTodayRB);
                mAvailabilityTimeSlotDatas.get(mSelectedDatePos).mIsFreeToday = false;
                mAvailabilityTimeSlotDatas.get(mSelectedDatePos).mNotFreeToday = true;
                break;

            // Submit: dynamic filters first, then validateFields, then isAvailDatesValid, and only
            // then the network check and request; any exception thrown in this chain is caught
            // and a generic snack bar is shown.
            case R.id.uploadPhotosVideosBT:

                try {

                    String message;

                    // Returns null when every dynamic filter has a value, otherwise the message
                    // for the first empty one.
                    message = checkDynamicFilterValidation();
                    if(message == null)
                    {
                        if (Utils.getInstance().validateFields(mRootiew, mAgeET, mEmailET,
                                mPhoneET, mSmokingValue, mDrinkingValue, mLanguageData, mLatLng
                                , mMyIdealET, mAboutMeET, getView().getWindowToken(), getActivity(),
                                mAvailabilityTimeSlotDatas, mIsMinSpendEdit, mScrollViewParent, mSmokingFrag,
                                mLanguageSelectedLL, mMapFragment, mMinSpendSB,mKBCalendar,mHeightSeekBarSB)) {
                            // When isAvailDatesValid rejects the availability list, the
                            // avail_seven_days message is shown and nothing is sent.
                            if (Utils.getInstance().isAvailDatesValid(mAvailabilityTimeSlotDatas)) {

                                if (Utils.getInstance().isInternetAvailable(getActivity())) {
                                    /* REGISTER API CALLS */
                                    registerCyveTixProfileService();
                                } else {
                                    Utils.getInstance().showConnectionDialog(getActivity());
                                }

                            } else {

                                Utils.getInstance().showSnackBar(mRootiew, getString(R.string.avail_seven_days));

                            }
                        }
                    }
                    else
                    {

                        Utils.getInstance().showSnackBar(mView,message);
                    }


                } catch (Exception e) {
                    Utils.getInstance().showSnackBar(mRootiew, getString(R.string.unable_to_connect_to_server));
                }

                break;


            default:
                break;
        }
    }


    /**
     * Refreshes the contact fields from preferences each time the screen resumes, then shows the
     * minimum spend with the stored currency symbol.
     */
    @Override
    public void onResume() {
        super.onResume();
        if ((getActivity() != null && getActivity().getSupportFragmentManager() != null) && (mSpendRangeTV != null && mEmailET != null && mPhoneET != null && mAgeET != null && mAppData != null)) {
            mSpendRangeTV.setText(mCurrencySymbol + " 0");

            mEmailET.setText(Utils.getInstance().getString("email"));
            mPhoneET.setText(Utils.getInstance().getString("phone"));
            mAgeET.setText(""+Utils.getInstance().getString("my_age"));
            // Overwrites the "$ 0" set two lines up with the stored symbol and current value.
            mSpendRangeTV.setText(Utils.getInstance().getString("currency_symbol") + " " + mMinSpendVal);

        }
        // Reported as "Cyvetix Profile Registration Screen" to the tracker held by AppData;
        // mAppData is read here whether or not the guard above passed.
        setTracker(mAppData.getDefaultTracker(),"Cyvetix Profile Registration Screen");
    }

    /**
     * The submit button and calendar are wired separately in initUI; these are the views routed to
     * onClick.
     */
    private void setOnClickListeners() {
        mDrawerIndicatorIV.setOnClickListener(this);
        mLanguageRL1.setOnClickListener(this);
        mFreeAllTodayRB.setOnClickListener(this);
        mNotFreeTodayRB.setOnClickListener(this);
        mLeftTV.setOnClickListener(this);
        mRightTV.setOnClickListener(this);
        mLinearLayoutBasicDetails.setOnClickListener(this);
        mAgeET.setOnClickListener(this);
        mGenderFemaleTV.setOnClickListener(this);
        mGenderMaleTV.setOnClickListener(this);
        mGenderTransTV.setOnClickListener(this);
        mPhoneET.setOnClickListener(this);
        mEmailET.setOnClickListener(this);
        mCrossLL.setOnClickListener(this);
    }

    /**
     * Shows the hint only when opened from MainActivity; during first registration these fields do
     * nothing on click.
     */
    private void showSettingsRef() {
        if (mIsMainActivity) {
            Utils.getInstance().hideKeyBoard(mView.getWindowToken(), getActivity());
            Utils.getInstance().showSnackBar(mView, getString(R.string.change_from_settings));
        }
    }

    /**
     * Codes 1, 2 and 3 highlight male, female and trans; any other code leaves all three
     * unhighlighted.
     */
    private void setGender(int genderCode) {
        switch (genderCode) {
            case 1:
                setGenderBackground(mGenderMaleTV);
                break;

            case 2:
                setGenderBackground(mGenderFemaleTV);
                break;

            case 3:
                setGenderBackground(mGenderTransTV);
                break;
        }


    }

    /**
     * Only adds the highlight; nothing here clears a previously highlighted gender.
     */
    private void setGenderBackground(TextView tvToEnable) {
        tvToEnable.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
        tvToEnable.setBackgroundResource(R.drawable.layer_list_circular_white_solid);
    }

    /**
     * Checks or unchecks every AM and PM slot of the current date, then rebuilds both adapters so
     * the lists redraw from the shared data.
     */
    private void setAvailablityStatus(boolean isFreeToday) {
        try {
            if (mSelectedDate == null) {

            }

                // Writes to the list at mSelectedDatePos, which must point at an existing entry;
                // an out-of-range index is caught by the surrounding try.
                for (int i = 0; i < mAvailabilityTimeSlotDatas.get(mSelectedDatePos).pmList.size(); i++) {
                    mAvailabilityTimeSlotDatas.get(mSelectedDatePos).pmList.get(i).isChecked = isFreeToday;
                }

                for (int i = 0; i < mAvailabilityTimeSlotDatas.get(mSelectedDatePos).amList.size(); i++) {
                    mAvailabilityTimeSlotDatas.get(mSelectedDatePos).amList.get(i).isChecked = isFreeToday;
                }

                mTimeSlotsAMRV.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
                mTimeSlotsAMRV.setAdapter(new TimeSlotAMAdapter(getActivity(), mAppData, mSelectedDatePos, false,mIsMainActivity));

                mTimeSlotsPMRV.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
                Logger.e("PM Adapter date pos=======>", "577  " + mSelectedDate);
                mTimeSlotsPMRV.setAdapter(new TimeSlotsPMAdapter(getActivity(), mAppData, mSelectedDatePos, false,mIsMainActivity));


        } catch (Exception e) {

        }
    }

    /**
     * Sets up slot labels and today's key, then either shows the stored entry for today (edit
     * mode) or appends a fresh all-unchecked entry for today.
     */
    private void initAdapter() {
        try {

            Calendar mTodayCal = Calendar.getInstance();

            // CheckTime takes day, zero-based month and year of the current date.
            checkTime = new CheckTime(getActivity(), mTodayCal.get(Calendar.DATE), mTodayCal.get(Calendar.MONTH), mTodayCal.get(Calendar.YEAR));
            timeSlotsAL = Arrays.asList(getResources().getStringArray(R.array.time_slots));

            // Today's key in the same "month-day-year" form that initFalseList splits on '-'.
            mDateSelected = Utils.getInstance().getFormatedDateMonth(mTodayCal.get(Calendar.DATE), mTodayCal.get(Calendar.MONTH)) + "-" + mTodayCal.get(Calendar.YEAR);

            // Looks up today's entry; as a side effect this sets mIsDataFound.
            int pos = dateStoredAtPos();


            // 50 means no stored entry for the selected date
            if (mIsViewProfile && mAppData.mAvailabilityTimeSlotData.size() > 0 && pos != 50) {

                mSelectedDatePos = pos;
                checkIfFree(pos, false);


                //AM FILLING
                if (mAvailabilityTimeSlotDatas.size() > pos && mAvailabilityTimeSlotDatas.get(pos).amList.size() > 0) {
                    mTxtViewNoFreeTodayAM.setVisibility(View.INVISIBLE);
                    TimeSlotAMAdapter amTimeAdapter = new TimeSlotAMAdapter(mContext, mAppData, pos, false,mIsMainActivity);
                    mTimeSlotsAMRV.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
                    mTimeSlotsAMRV.setAdapter(amTimeAdapter);
                } else {
                    mTimeSlotsAMRV.setAdapter(null);
                    mTxtViewNoFreeTodayAM.setVisibility(View.VISIBLE);
                    mTimeSlotsAMRV.setVisibility(View.INVISIBLE);
                }

                //PM FILLING
                if (mAvailabilityTimeSlotDatas.size() > pos && mAvailabilityTimeSlotDatas.get(pos).pmList.size() > 0) {

                    mTxtViewNoFreeTodayPM.setVisibility(View.INVISIBLE);

                    Logger.e("PM Adapter date pos=======>", "612  " + pos);
                    TimeSlotsPMAdapter pmTimeAdapter = new TimeSlotsPMAdapter(mContext, mAppData, pos, false,mIsMainActivity);
                    mTimeSlotsPMRV.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
                    mTimeSlotsPMRV.setAdapter(pmTimeAdapter);

                } else {

                    mTimeSlotsPMRV.setAdapter(null);
                    mTxtViewNoFreeTodayPM.setVisibility(View.VISIBLE);
                    mTimeSlotsPMRV.setVisibility(View.INVISIBLE);

                }


            } else {
                // A fresh entry for today holds only the slots still offered, all unchecked.
                mAvailabilityTimeSlotData = new AvailabilityTimeSlotData();
                mAvailabilityTimeSlotData.mDate = mDateSelected;
                initFalseList(mAvailabilityTimeSlotData, mDateSelected.split("-"));
                // Appended to the shared list; in the registration path that list was cleared in
                // onCreateView, so this entry is at index 0, the position handed to the adapters
                // below.
                mAvailabilityTimeSlotDatas.add(mAvailabilityTimeSlotData);

                mTimeSlotsAMRV.setVisibility(View.VISIBLE);

                mTxtViewNoFreeTodayAM.setVisibility(View.INVISIBLE);
                TimeSlotAMAdapter amTimeAdapter = new TimeSlotAMAdapter(mContext, mAppData, 0, false,mIsMainActivity);
                mTimeSlotsAMRV.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
                mTimeSlotsAMRV.setAdapter(amTimeAdapter);

                mTimeSlotsPMRV.setVisibility(View.VISIBLE);
                mTxtViewNoFreeTodayPM.setVisibility(View.INVISIBLE);

                Logger.e("PM Adapter date pos=======>", "638  " + 0);
                TimeSlotsPMAdapter pmTimeAdapter = new TimeSlotsPMAdapter(mContext, mAppData, 0, false,mIsMainActivity);
                mTimeSlotsPMRV.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
                mTimeSlotsPMRV.setAdapter(pmTimeAdapter);

            }

        } catch (Exception e) {
        }
    }


    /**
     * Called by KBCalendar when a date is chosen: drops the previous date's entry if it was left
     * empty, then shows the chosen date's entry, creating one if none exists.
     */
    @Override
    public void onDateSelect(Date date, int itemPosition, boolean manualClick) {

        try {
            mSelectedDate = date;

            Calendar mTodayCal = Calendar.getInstance();
            // Today at midnight, computed for comparison with the selected date.
            mTodayCal.set(Calendar.HOUR_OF_DAY, 0);
            mTodayCal.set(Calendar.MINUTE, 0);
            mTodayCal.set(Calendar.SECOND, 0);
            mTodayCal.set(Calendar.MILLISECOND, 0);

            if (date.getTime() == mTodayCal.getTime().getTime()) {

            }
            // Both radio buttons are cleared first; checkIfFree checks the right one again once
            // the new entry is known.
            resetRadioButtonState();


            mIsDataFound = false;
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);

            mDateSelected = Utils.getInstance().getFormatedDateMonth(cal.get(Calendar.DATE), cal.get(Calendar.MONTH)) + "-" + cal.get(Calendar.YEAR);
            // The previous index is saved before lookup because setDateSelectedStatus may remove
            // that entry, which shifts later entries down one place; the lookup below therefore
            // runs after the removal.
            int mPreviousDatePos = mSelectedDatePos;
            setDateSelectedStatus(mPreviousDatePos);

            // Index 0 here means the chosen date is the first stored entry; an absent date gives
            // 50 and goes to the else branch.
            mSelectedDatePos = dateStoredAtPos();
            if (mSelectedDatePos == 0) {

                // checkIfFree clears mIsDataFound, so the flag is read before the call that
                // follows.
                if (mIsDataFound)
                    checkIfFree(mSelectedDatePos, true);
                checkIfFree(mSelectedDatePos, false);


                if (mAvailabilityTimeSlotDatas.size() > mSelectedDatePos && mAvailabilityTimeSlotDatas.get(mSelectedDatePos).amList.size() > 0) {
                    mTxtViewNoFreeTodayAM.setVisibility(View.INVISIBLE);
                    mTimeSlotsAMRV.setVisibility(View.VISIBLE);
                    mTimeSlotsAMRV.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
                    mTimeSlotsAMRV.setAdapter(new TimeSlotAMAdapter(mContext, mAppData, mSelectedDatePos, false,mIsMainActivity));
                } else {
                    mTimeSlotsAMRV.setAdapter(null);
                    mTxtViewNoFreeTodayAM.setVisibility(View.VISIBLE);
                    mTimeSlotsAMRV.setVisibility(View.INVISIBLE);
                }

                if (mAvailabilityTimeSlotDatas.size() > mSelectedDatePos && mAvailabilityTimeSlotDatas.get(mSelectedDatePos).pmList.size() > 0) {
                    mTxtViewNoFreeTodayPM.setVisibility(View.INVISIBLE);
                    Logger.e("PM Adapter date pos=======>", "612  " + mSelectedDatePos);
                    mTimeSlotsPMRV.setVisibility(View.VISIBLE);
                    mTimeSlotsPMRV.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
                    mTimeSlotsPMRV.setAdapter(new TimeSlotsPMAdapter(mContext, mAppData, mSelectedDatePos, false,mIsMainActivity));
                } else {

                    mTimeSlotsPMRV.setAdapter(null);
                    mTxtViewNoFreeTodayPM.setVisibility(View.VISIBLE);
                    mTimeSlotsPMRV.setVisibility(View.INVISIBLE);

                }

            } else {
                // Date already stored elsewhere in the list: reflect its free state and bind its
                // slots.
                if (mIsDataFound) {
                    checkIfFree(mSelectedDatePos, true);

                    if (mAppData.mAvailabilityTimeSlotData.size() > mSelectedDatePos && mAppData.mAvailabilityTimeSlotData.get(mSelectedDatePos).amList.size() > 0) {
                        mTxtViewNoFreeTodayAM.setVisibility(View.INVISIBLE);
                        mTimeSlotsAMRV.setVisibility(View.VISIBLE);
                        mTimeSlotsAMRV.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
                        mTimeSlotsAMRV.setAdapter(new TimeSlotAMAdapter(getActivity(), mAppData, mSelectedDatePos, false,mIsMainActivity));

                    } else {
                        mTxtViewNoFreeTodayAM.setVisibility(View.VISIBLE);
                        mTimeSlotsAMRV.setVisibility(View.INVISIBLE);
                    }

                    if (mAppData.mAvailabilityTimeSlotData.size() > mSelectedDatePos && mAppData.mAvailabilityTimeSlotData.get(mSelectedDatePos).pmList.size() > 0) {
                        mTxtViewNoFreeTodayPM.setVisibility(View.INVISIBLE);
                        mTimeSlotsPMRV.setVisibility(View.VISIBLE);

                        mTimeSlotsPMRV.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
                        Logger.e("PM Adapter date pos=======>", "690  " + mSelectedDatePos);
                        mTimeSlotsPMRV.setAdapter(new TimeSlotsPMAdapter(getActivity(), mAppData, mSelectedDatePos, false,mIsMainActivity));

                    } else {
                        mTxtViewNoFreeTodayPM.setVisibility(View.VISIBLE);
                        mTimeSlotsPMRV.setVisibility(View.INVISIBLE);
                    }

                } else {
                    // No entry for this date: build one with all offered slots unchecked and
                    // neither flag set, append it, then look it up again so mSelectedDatePos
                    // becomes its new index at the end of the list.
                    mAvailabilityTimeSlotData = new AvailabilityTimeSlotData();
                    initFalseList(mAvailabilityTimeSlotData, mDateSelected.split("-"));
                    mAvailabilityTimeSlotData.mDate = mDateSelected;
                    mAvailabilityTimeSlotData.mIsFreeToday = false;
                    mAvailabilityTimeSlotData.mNotFreeToday = false;
                    mAvailabilityTimeSlotDatas.add(mAvailabilityTimeSlotData);
                    int mSelectedDatePos2 = mSelectedDatePos;
                    mSelectedDatePos = dateStoredAtPos();


                    if (mAppData.mAvailabilityTimeSlotData.size() > mSelectedDatePos && mAppData.mAvailabilityTimeSlotData.get(mSelectedDatePos).amList.size() > 0) {
                        mTxtViewNoFreeTodayAM.setVisibility(View.INVISIBLE);
                        mTimeSlotsAMRV.setVisibility(View.VISIBLE);
                        mTimeSlotsAMRV.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
                        mTimeSlotsAMRV.setAdapter(new TimeSlotAMAdapter(getActivity(), mAppData, mSelectedDatePos, false,mIsMainActivity));
                    } else {
                        mTxtViewNoFreeTodayAM.setVisibility(View.VISIBLE);
                        mTimeSlotsAMRV.setAdapter(null);
                        mTimeSlotsAMRV.setVisibility(View.GONE);
                    }

                    // A date in the future always has PM slots; only today can leave this list
                    // empty once the remaining slots have passed.
                    if (mAppData.mAvailabilityTimeSlotData.get(mSelectedDatePos).pmList.size() > 0) {
                        mTxtViewNoFreeTodayPM.setVisibility(View.INVISIBLE);
                        mTimeSlotsPMRV.setVisibility(View.VISIBLE);
                        mTimeSlotsPMRV.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
                        mTimeSlotsPMRV.setAdapter(new TimeSlotsPMAdapter(getActivity(), mAppData, mSelectedDatePos, false,mIsMainActivity));
                    } else {
                        mTxtViewNoFreeTodayPM.setVisibility(View.VISIBLE);
                        mTimeSlotsPMRV.setAdapter(null);
                        mTimeSlotsPMRV.setVisibility(View.GONE);
                    }
                }
            }


        } catch (Exception e) {

        }

    }

    /**
     * Unchecks both radio buttons without touching the entry's flags.
     */
    private void resetRadioButtonState() {
        mNotFreeTodayRB.setChecked(false);
        mFreeAllTodayRB.setChecked(false);
    }

    /**
     * If the entry at pos has neither flag set and no checked AM or PM slot, it is removed so
     * dates the user only looked at are not submitted.
     */
    private void setDateSelectedStatus(int pos) {
        boolean isNothingSelected = true;
        mIsDataFound = false;
        // Entries marked free or not free are always kept, even with no slot checked.
        if (mAppData.mAvailabilityTimeSlotData.size() > pos && !mAppData.mAvailabilityTimeSlotData.get(pos).mIsFreeToday && !mAppData.mAvailabilityTimeSlotData.get(pos).mNotFreeToday) {
            for (int i = 0; i < mAppData.mAvailabilityTimeSlotData.get(pos).amList.size(); i++) {
                if (mAppData.mAvailabilityTimeSlotData.get(pos).amList.get(i).isChecked)
                    isNothingSelected = false;
            }
            if (isNothingSelected) {
                for (int i = 0; i < mAppData.mAvailabilityTimeSlotData.get(pos).pmList.size(); i++) {
                    if (mAppData.mAvailabilityTimeSlotData.get(pos).pmList.get(i).isChecked)
                        isNothingSelected = false;
                }
            }

            if (isNothingSelected) {
                resetRadioButtonState();
                // Removing shifts every later index down one, which is why onDateSelect looks the
                // new date up after this call.
                mAppData.mAvailabilityTimeSlotData.remove(pos);
            }
        }
    }

    /**
     * Derives the radio state from the slots at pos: all checked selects free-all-day, none
     * checked selects not-free, a mix clears both.
     */
    public void checkIfFree(int pos, boolean isManual) {

        boolean isAllSelected = true, isNothingSelected = true;
        mIsDataFound = false;
        // With empty AM and PM lists neither loop runs, isAllSelected stays true and the entry is
        // marked free all day.
        for (int i = 0; i < mAvailabilityTimeSlotDatas.get(pos).amList.size(); i++) {
            if (mAvailabilityTimeSlotDatas.get(pos).amList.get(i).isChecked)
                isNothingSelected = false;
            else
                isAllSelected = false;
        }

        for (int i = 0; i < mAvailabilityTimeSlotDatas.get(pos).pmList.size(); i++) {
            if (mAvailabilityTimeSlotDatas.get(pos).pmList.get(i).isChecked)
                isNothingSelected = false;
            else
                isAllSelected = false;
        }

        // setFreeSelection also writes the flags, using mSelectedDatePos rather than pos.
        if (isAllSelected)
            setFreeSelection(mFreeAllTodayRB);
        else if (isNothingSelected)
            setFreeSelection(mNotFreeTodayRB);
        else
            resetRadioButtonState();
    }

    /**
     * Makes the two radio buttons exclusive and copies the choice into the mIsFreeToday and
     * mNotFreeToday flags of the current entry.
     */
    private void setFreeSelection(RadioButton rbToCheck) {
        mNotFreeTodayRB.setChecked(false);
        mFreeAllTodayRB.setChecked(false);
        rbToCheck.setChecked(true);
        if (rbToCheck.getId() == R.id.freeAllTodayRb) {
            mAppData.mAvailabilityTimeSlotData.get(mSelectedDatePos).mIsFreeToday = true;
            mAppData.mAvailabilityTimeSlotData.get(mSelectedDatePos).mNotFreeToday = false;
        } else if (rbToCheck.getId() == R.id.notFreeRB) {
            mAppData.mAvailabilityTimeSlotData.get(mSelectedDatePos).mIsFreeToday = false;
            mAppData.mAvailabilityTimeSlotData.get(mSelectedDatePos).mNotFreeToday = true;
        }


    }

    /**
     * Returns the index of the first entry whose key equals mDateSelected and sets mIsDataFound,
     * or 50 when none matches; it only matches while mIsDataFound starts false, so callers reset
     * the flag first.
     */
    private int dateStoredAtPos() {
        int pos = 50;
        for (int i = 0; i < mAvailabilityTimeSlotDatas.size(); i++) {
            if (mAvailabilityTimeSlotDatas.get(i).mDate.equals(mDateSelected) && !mIsDataFound) {
                mIsDataFound = true;
                pos = i;
                Logger.e(TAG, "onDateSelected In LOOP isDataFound " + mIsDataFound + " at pos " + i);
            }
        }
        return pos;
    }

    /**
     * Fills an entry with unchecked slots for the date given as month, day and year strings; for
     * today only slots that CheckTime still accepts at the current time are kept.
     */
    private void initFalseList(AvailabilityTimeSlotData availabilityTimeSlotData, String[] splittedDate) {
        boolean isToday = false;

        // The first part is a one-based month: "3" becomes Calendar.MONTH 2, and "15" in the
        // second part becomes day 15.
        dateCal.set(Calendar.MONTH, Integer.parseInt(splittedDate[0]) - 1);
        dateCal.set(Calendar.DATE, Integer.parseInt(splittedDate[1]));
        dateCal.set(Calendar.YEAR, Integer.parseInt(splittedDate[2]));
        dateCal.set(Calendar.HOUR_OF_DAY, 0);
        dateCal.set(Calendar.MINUTE, 0);
        dateCal.set(Calendar.SECOND, 0);
        dateCal.set(Calendar.MILLISECOND, 0);


        // Both calendars are at midnight, so equal milliseconds means the date is today; CheckTime
        // is then rebuilt for exactly that day.
        if (todayCal.getTimeInMillis() == dateCal.getTimeInMillis()) {
            isToday = true;
            checkTime = new CheckTime(getActivity(), Integer.parseInt(splittedDate[1]), Integer.parseInt(splittedDate[0]) - 1, Integer.parseInt(splittedDate[2]));
        }

        // Existing slots are cleared, so calling this again on the same entry loses any checks
        // made.
        availabilityTimeSlotData.amList.clear();
        availabilityTimeSlotData.pmList.clear();

        for (int i = 0; i < timeSlotsAL.size(); i++) {
            // Index 24 and above go to pmList; for example index 30 becomes a PMData with pos 30
            // and label timeSlotsAL.get(30).
            if (i < 24) {
                // Past dates and future dates keep every slot; today keeps a slot only if
                // checkCurrentTimeRange accepts the current time for that index, or when checkTime
                // is null.
                if (!isToday || (checkTime==null || checkTime.checkCurrentTimeRange(Calendar.getInstance().getTimeInMillis(), i))) {
                    AMData amData = new AMData();
                    amData.isChecked = false;
                    amData.pos = i;
                    amData.timeSlotText = timeSlotsAL.get(i);
                    availabilityTimeSlotData.amList.add(amData);
                }
            } else {
                if (!isToday || (checkTime==null || checkTime.checkCurrentTimeRange(Calendar.getInstance().getTimeInMillis(), i))) {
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
     * Shows the month name in sentence case and the year of the scrolled-to date in the header.
     */
    @Override
    public void onListScroll(Date mDate) {
        Logger.i(TAG, "KBCalendar Date : " + DateFormat.format("dd/MM", mDate).toString() + " ");
        if (mMonthYearTV != null)
            mMonthYearTV.setText(Utils.getInstance().toSentenceCase(DateFormat.format("MMMM", mDate).toString()) + " " + DateFormat.format("yyyy", mDate));
    }

    /**
     * Collects every form value into one JSON body, posts it to /profile with the auth token
     * header, and on success moves to the next screen.
     */
    private void registerCyveTixProfileService() {


        // Only one fragment is read from the dynamic container, the one findFragmentById returns;
        // datum stays null when it is not a FilterDynamicRegistration.
        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.dynamicFragmentLL);
        DatumListData datum =null;
        if (fragment instanceof FilterDynamicRegistration) {
           datum = ((FilterDynamicRegistration)fragment).getSelectedList();
        }


        // All form values go through Utils.generateJSONObject; the slot labels are passed too, as
        // time slots are stored by index.
        JSONObject jObj = Utils.getInstance().generateJSONObject(mEmailET, mHeightValue,datum, mSmokingValue, mDrinkingValue, mMinSpendVal, mLanguageData, mAvailabilityTimeSlotDatas, timeSlotsAL, mMyIdealET.getText().toString().trim(), mAboutMeET.getText().toString().trim(), mLatLng);
        Logger.e(TAG, "Request Body == " + jObj.toString());
        Utils.getInstance().customProgressDialog(getActivity());


        // Callbacks do nothing once the fragment is no longer visible, so a late response does not
        // touch a detached UI.
        JSONRequestService cyveTixReg = new JSONRequestService(Request.Method.POST, Constants.BASE_URL + "/profile", jObj, getHeader(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {


                if (RegBecomeCyveTixFragment.this.isVisible()) {

                    Utils.getInstance().hideDialog();
                    Logger.e(TAG, "REG RESPONSE " + response.toString());
                    String message = response.optString("message");
                    int status = response.optInt("status");
                    // Success needs both message "success" (any case) and status 1; otherwise the
                    // server's message is shown.
                    if (message.equalsIgnoreCase("success") && status == 1) {
                        AppsFlyerLib.getInstance().trackEvent(getActivity(), "Profile Registration Completed", null);
                        Utils.getInstance().saveBool("is_cyvetix_profile_done", true);

                        Bundle bundle = new Bundle();
                        bundle.putBoolean("is_main_activity", mIsMainActivity);
                        bundle.putBoolean("isView", mIsViewProfile);
                        // The arguments are set on mFragmentToLaunch, but in edit mode a new
                        // ViewProfileFragment without them is opened and not added to the back
                        // stack.
                        mFragmentToLaunch.setArguments(bundle);
                        if (mIsViewProfile)
                            launchFragment(new ViewProfileFragment(), false);
                        else
                            launchFragment(mFragmentToLaunch, true);

                    } else {

                        Utils.getInstance().showSnackBar(mRootiew, message);
                    }

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (RegBecomeCyveTixFragment.this.isVisible()) {
                    Utils.getInstance().hideDialog();
                    Utils.getInstance().showSnackBar(mRootiew, getString(R.string.unable_to_connect_to_server));
                }
            }
        });

        // A 20-second timeout with a reported retry count of 1.
        cyveTixReg.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 20000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 1;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        });
        Utils.getInstance().getRequestQueue(mContext).add(cyveTixReg);
    }

    /**
     * Replaces containerFL with a fade transition; both branches below pick the same container.
     */
    private void launchFragment(Fragment fragment, boolean isBackStack) {
        FragmentManager mFragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
        int containerId;


        if (mIsMainActivity)
            containerId = R.id.containerFL;
        else
            containerId = R.id.containerFL;

        mFragmentTransaction
                .setCustomAnimations(R.anim.anim_transition_enter_fade_in,
                        R.anim.anim_transition_exit_fade_out)
                .replace(containerId, fragment);
        // With back stack, the user can return to this form, which then reuses the cached mView.
        if (isBackStack)
            mFragmentTransaction.addToBackStack(null);

        mFragmentTransaction.commitAllowingStateLoss();
    }


    /**
     * Every request carries the stored auth token under the "token" key.
     */
    private Map<String, String> getHeader() {
        Map<String, String> header = new HashMap<String, String>();
        header.put("token", Utils.getInstance().getString("auth_token"));
        return header;
    }

    /**
     * Public setters used to pass smoking and drinking choices into this fragment.
     */
    public void setmSmokingValue(int mSmokingValue) {
        this.mSmokingValue = mSmokingValue;
    }

    public void setmDrinkingValue(int mDrinkingValue) {
        this.mDrinkingValue = mDrinkingValue;
    }

    /**
     * Sets the AppData flag before opening the system location settings with request code 1, which
     * onActivityResult checks on return.
     */
    public void openLocationSettings() {
        mAppData.isSettingsOrGalleryOpened = true;
        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1);
    }

    /**
     * On return from location settings the map fragment locates the device again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && mMapfragment != null)
            ((MapFragment) mMapfragment).locateMe();
    }

    /**
     * RegProfileCountry callback, registered in onCreateView, with address, country, city and
     * currency for a located point.
     */
    @Override
    public void getCountryData(HashMap<String, String> data, LatLng latLng) {
        // Ignored while not visible, so location results that arrive late are dropped.
        if (isVisible()) {
            mAddress = data.get("address");
            mCountryName = data.get("country_name");
            mCityName = data.get("city_name");
            mCurrencySymbol = data.get("currency_symbol");
            mCurrencyCode = data.get("currency_code");
            mLatLng = latLng;

            if (mSpendRangeTV != null)
                mSpendRangeTV.setText(mCurrencySymbol + " " + mMinSpendVal);

            if (mAddress != null && mAddressAutoCompleteTV != null) {
                mAddressAutoCompleteTV.setText(mAddress);
                mAddressAutoCompleteTV.dismissDropDown();
            }
        }
    }

    /**
     * Fetches the filter definitions for the app language and builds one FilterDynamicRegistration
     * per item; used only for a new registration.
     */
    public void getDynamicData() {
        // getLanguages supplies a map with a single "language" entry as the request data.
        StringRequestServices strReqService = new StringRequestServices(Request.Method.POST, Constants.BASE_URL + "/filter_key_values", getLanguages(), getHeader(), new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                if (RegBecomeCyveTixFragment.this.isVisible()) {

                    Utils.getInstance().hideDialog();

                    Gson mGson = Utils.getInstance().getGson();

                    // The response is parsed into FilterKeyValues by Gson; a body that does not
                    // parse throws inside the callback.
                    Type mLangaugeDatum = new TypeToken<FilterKeyValues>() {
                    }.getType();
                    FilterKeyValues filterKeyValues = mGson.fromJson(response, mLangaugeDatum);
                    Logger.e(TAG, response);
                    // Status 1 builds the filter fragments; any other status shows the
                    // server-not-responding message.
                    if (filterKeyValues.getStatus() == 1) {
                        makeFilterViews(filterKeyValues);
                    } else {
                        Utils.getInstance().showSnackBar(mView, getString(R.string.server_not_responding));
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (RegBecomeCyveTixFragment.this.isVisible()) {
                    Utils.getInstance().hideDialog();

                    if (mView != null) {
                        Utils.getInstance().showSnackBar(mView, getString(R.string.unable_to_connect_to_server));
                    }
                }

            }
        });
        // A 10-second timeout with a reported retry count of 1.
        strReqService.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 10000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 1;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        });
        Utils.getInstance().getRequestQueue(getActivity()).add(strReqService);


    }

    /**
     * Adds one FilterDynamicRegistration per Datum to dynamicFragmentLL, each carrying its Datum
     * as "data", and records it for validation; mListFilterFragment must already exist.
     */
    private void makeFilterViews(FilterKeyValues filterKeyValues) {
        if (filterKeyValues.getData() != null) {

            for (int i = 0; i < filterKeyValues.getData().size(); i++) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("data", (Serializable) filterKeyValues.getData().get(i));
                FilterDynamicRegistration filterDynamicRegistration = new FilterDynamicRegistration();
                filterDynamicRegistration.setArguments(bundle);


                // Fragments are added in list order, so they appear in the order the server
                // returned them.
                loadFragment(R.id.dynamicFragmentLL, filterDynamicRegistration);

                mListFilterFragment.add(filterDynamicRegistration);


                // The dialog is hidden after the last fragment; with an empty list it stays up
                // until something else hides it.
                if (i == filterKeyValues.getData().size() - 1) {

                    Utils.getInstance().hideDialog();

                }

            }
        }
    }


    /**
     * Same as the overload above, fed from mAppData.datum in edit mode instead of a fresh
     * response.
     */
    private void makeFilterViews(List<Datum> data) {
        if (data != null) {

            for (int i = 0; i < data.size(); i++) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("data", (Serializable) data.get(i));
                FilterDynamicRegistration filterDynamicRegistration = new FilterDynamicRegistration();
                filterDynamicRegistration.setArguments(bundle);
                loadFragment(R.id.dynamicFragmentLL, filterDynamicRegistration);
                mListFilterFragment.add(filterDynamicRegistration);

                if (i == data.size() - 1) {

                    Utils.getInstance().hideDialog();


                }

            }
        }
    }

    //CHECK THE DYNAMIC FILTER VALIDATION

    public String checkDynamicFilterValidation()
    {
        // Checks the filters in order and stops at the first whose selected Datum has no values; a
        // filter that returns null counts as valid.
        for(int i=0;i<mListFilterFragment.size();i++)
        {
            BaseFragment fragment = mListFilterFragment.get(i);

            if(fragment instanceof FilterDynamicRegistration)
            {
                Datum selectedData = (Datum) fragment.getSelectedData();
                if(selectedData !=null)
                {

                    // An empty value list produces "please select <name>."; for a key named Hair
                    // it reads "please select Hair." in English.
                    if (selectedData.getValue().size() == 0) {
                        String message = getString(R.string.please_select) + " " + selectedData.getKey().getVal() + ".";


                        // Scrolls the form to the offending filter before the message is shown by
                        // the caller.
                        mScrollViewParent.requestChildFocus(mListFilterFragment.get(i).getView(),mListFilterFragment.get(i).getView());

                        return message;
                    }
                }
            }
        }

        return null;
    }


    /**
     * Commits only while attached; state loss is allowed so a late network response does not
     * throw.
     */
    private void loadFragment(int container, Fragment fragment) {

        if (getActivity() != null && getActivity().getSupportFragmentManager() != null)
            getActivity().getSupportFragmentManager().beginTransaction().add(container, fragment).commitAllowingStateLoss();

    }


    private Map<String, String> getLanguages() {
        Map<String, String> header = new HashMap<String, String>();
        header.put("language", getLanguage());
        return header;
    }

    /**
     * Only the maximum thumb is used; the label and mHeightValue follow it, for example 175 gives
     * "175 cm".
     */
    @Override
    public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue) {
        mHeightTV.setText(String.valueOf(String.valueOf((Integer)maxValue + "") + " cm"));
        mHeightValue = (Integer) maxValue;

    }

    /**
     * Shows the accent-coloured text above the thumb while pressed and turns it transparent on up,
     * cancel, outside or hover-exit.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(v == mHeightSeekBarSB){
            switch(event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    ((RangeSeekBar) v).setTextAboveThumbsColorResource(R.color.colorAccent);
                    break;
                case MotionEvent.ACTION_UP:
                    ((RangeSeekBar) v).setTextAboveThumbsColorResource(android.R.color.transparent);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    ((RangeSeekBar) v).setTextAboveThumbsColorResource(R.color.transparent);
                    break;
                case MotionEvent.ACTION_OUTSIDE:
                    ((RangeSeekBar) v).setTextAboveThumbsColorResource(R.color.transparent);
                    break;
                case MotionEvent.ACTION_HOVER_EXIT:
                    ((RangeSeekBar) v).setTextAboveThumbsColorResource(R.color.transparent);
                    break;
                default:
                    break;

            }
        }
        // Returns false so the RangeSeekBar still gets the event and moves its thumb.
        return false;
    }
}
