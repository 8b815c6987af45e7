/*
 * Builds a search filter screen with range seek bars for age, height, distance and spend, a
 * calendar for an availability date range, a 'free now' check box, a language picker and filter
 * groups defined by the server, then turns the choices into a JSON body for a result list. On
 * first view creation it clears shared filter state in the application object, wires views and
 * listeners, and posts to /test_filter_key_values. A successful reply adds one
 * FilterDynamicFragment per returned group plus a SmokingDrinkingFragment, then restores any saved
 * filter into the views and fields. User input lands in the m* fields, dateStart/dateEnd and the
 * edit flags; applySearch checks them and getBody serializes them. Child pickers report back
 * through onFragmentResult using the two request codes, and Reset all asks the server to clear the
 * saved filter before resetALL restores the defaults.
 */
package com.cyvetix.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.imanoweb.calendarview.CalendarListener;
import com.imanoweb.calendarview.CustomCalendarView;
import com.imanoweb.calendarview.DayDecorator;
import com.imanoweb.calendarview.DayView;
import com.cyvetix.R;
import com.cyvetix.activity.MainActivity;
import com.cyvetix.application.AppData;
import com.cyvetix.constants.Constants;
import com.cyvetix.data.FilterKeyData;
import com.cyvetix.data.LanguageData;
import com.cyvetix.fragment.profile.registration.SmokingDrinkingFragment;
import com.cyvetix.fragment.cyvetix.listing.CyvetixResultListFragment;
import com.cyvetix.response.filter.key.values.Datum;
import com.cyvetix.response.filter.key.values.FilterKeyValues;
import com.cyvetix.response.willingtospend.WillingToSpendResponse;
import com.cyvetix.services.JSONRequestService;
import com.cyvetix.services.StringRequestServices;
import com.cyvetix.utility.Logger;
import com.cyvetix.utility.Utils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.florescu.android.rangeseekbar.RangeSeekBar;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for calendar events, seek bar touches and value changes, clicks and the
 * check box, so each callback tells its sources apart by object identity or view id.
 */
public class FilterFragment extends BaseFragment implements CalendarListener, View.OnTouchListener, RangeSeekBar.OnRangeSeekBarChangeListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Inflated once and kept; onCreateView reuses it when the view is requested again, so setup
     * and the network call run only the first time.
     */
    private View mRootView;
    private RangeSeekBar rangeSeekBarAge, rangeSeekBarHeight, rangeSeekBarDistance, rangeSeekBarSpend;
    private TextView txtHeight, txtSpend, txtDistance, txtAge, txtRangeAge, txtRangeHeihgt, txtRangeDistance, txtRangeSpend, txtResetAll;
    private Button btnSearch;
    private TextView languageTitleTV;
    private CustomCalendarView calendarView;
    /**
     * Availability range picked on the calendar or restored from the saved filter; a start without
     * an end blocks the search, and both null means no range.
     */
    private Date dateStart, dateEnd;
    private Calendar currentCalendar;
    /**
     * Set once an end date is chosen, so the next calendar tap starts a new range instead of
     * changing the end of this one.
     */
    private boolean isRangeEnabled;
    private ImageView mBackIV;
    private SmokingDrinkingFragment smokingDrinkingFragment;
    private CheckBox checkBoxAvailableCB;
    private TextView availabilityStatusTV;

    /**
     * Request codes matched in onFragmentResult to tell the smoking/drinking reply from the
     * language reply.
     */
    private final int SMOKING_DRINKING_REQUEST_CODE = 102;
    private final int LANGUAGE_REQUEST_CODE = 101;
    private TextView availablityText;
    private LinearLayout mLanguageSelectedLL;
    private TextView mLanguageSelectedTV;
    /**
     * Language entries with their selection flags; after a saved filter is restored this is the
     * same list object as mAppData.mLanguageData.
     */
    private ArrayList<LanguageData> mLanguageList;
    private final String TAG = FilterFragment.class.getName();

    /**
     * Every child filter fragment this screen adds, the dynamic groups and the smoking/drinking
     * one, walked by the reset, validation and restore code.
     */
    private List<BaseFragment> listFilterFragment;
    private RelativeLayout languageLL;
    private AppData mAppData;
    /**
     * Date string sent as the single availability date when 'free now' is on; it starts as today
     * and may be replaced by the saved filter's date.
     */
    private String mFilterCurrentDate;
    /**
     * Mirrors the check box state; getBody prefers it over any calendar range.
     */
    private boolean mIsFree;
    /**
     * Holds at most the keys "smoking" and "drinking"; null until the child fragment reports back
     * or a saved filter supplies a value.
     */
    private HashMap<String, Integer> mSmokingDrinkingVal;

    /**
     * Zero means not set. getBody leaves out age when both ends are zero, height unless both ends
     * are set, and spend unless the max is set or the spend bar was moved.
     */
    private int mMinAge = 0, mMaxAge = 0, mMinHeight = 0, mMaxHeight = 0, mDistance = 0, mMinSpend = 0, mMaxSpend = 0;
    /**
     * Set when the distance bar is moved, a saved distance is restored or the filters are reset;
     * it makes getBody send a distance even when that distance is 0.
     */
    private boolean isDistanceEdit = false;
    private boolean isMinSpendEdit = false;
    /**
     * Becomes true on the first toggle of the check box in either direction, which is enough for
     * applySearch to accept the search.
     */
    private boolean mIsFreeNowSelected = false;

    public FilterFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Utils reads preferences such as the token, currency symbol and location, so they are set
        // up before any view work.
        Utils.getInstance().initSharedPrefs(getContext());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Guard so a view recreated from the back stack keeps its selections and does not fetch
        // again.
        if (mRootView == null) {
            // Besides inflating, this sets the activity's list background, clears the shared
            // filter lists in the application object and locks the drawer.
            mRootView = inflater.inflate(R.layout.fragment_filter, container, false);
            ((MainActivity) getActivity()).setListBackground(0, 3, 4);
            ((AppData)getActivity().getApplicationContext()).filterKeyDatas.clear();
            ((AppData)getActivity().getApplicationContext()).selectedFilterData.clear();
            ((MainActivity) getActivity()).lockDrawer();
            // Captured before the request so a 'free now' search has a date even when the saved
            // filter supplies none.
            mFilterCurrentDate = getCurrentDate();
            // Order matters: views must be looked up before listeners and defaults use them, and
            // the request goes last because its reply restores state into those views.
            init();
            setListeners();
            setUpCalendar();
            setDefalutValues();
            callFilterKeyValueService();

        }
        return mRootView;
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Object data) {
        super.onFragmentResult(requestCode, resultCode, data);

        // The language picker hands back its whole list; only entries with mIsSelected set appear
        // in the summary.
        if (requestCode == LANGUAGE_REQUEST_CODE && resultCode == getActivity().RESULT_OK) {
            mLanguageList = (ArrayList<LanguageData>) data;
            StringBuilder mLanguageBuilder = new StringBuilder();
            setSelectedLanguages(mLanguageBuilder, mLanguageList);
        }
        if (requestCode == SMOKING_DRINKING_REQUEST_CODE && resultCode == getActivity().RESULT_OK) {
           // Stored as given; applySearch and getBody read the "smoking" and "drinking" keys from
           // it.
           HashMap<String,Integer> map = (HashMap<String, Integer>) data;
           mSmokingDrinkingVal = map;
        }
    }

    /**
     * Appends "name, " for each selected language into the builder. A null or empty list, or one
     * with nothing selected, leaves the summary row as it was.
     */
    private void setSelectedLanguages(StringBuilder mLanguageBuilder, ArrayList<LanguageData> languageDatas) {

        if (languageDatas != null && languageDatas.size() > 0) {
            for (int i = 0; i < languageDatas.size(); i++) {
                if (languageDatas.get(i).mIsSelected) {
                    mLanguageBuilder.append(languageDatas.get(i).mLanguage + ", ");
                }
            }

            if (mLanguageSelectedTV != null && mLanguageSelectedLL != null && mLanguageBuilder.length() > 0) {
                mLanguageSelectedLL.setVisibility(View.VISIBLE);
                mLanguageSelectedLL.requestLayout();
                // Deletes the comma of the last ", " separator, so "English, French, " becomes
                // "English, French " with the trailing space kept.
                mLanguageBuilder.replace(mLanguageBuilder.length() - 2, mLanguageBuilder.length() - 1, "");
                mLanguageSelectedTV.setText(mLanguageBuilder);
            }
        }
    }

    /**
     * Initialize UI Objects
     */
    private void init() {
        // Cleared here so the language picker and the restore code start from an empty shared list
        // on each new screen.
        mAppData = (AppData) getActivity().getApplicationContext();
        mAppData.mLanguageData.clear();
        checkBoxAvailableCB = (CheckBox) mRootView.findViewById(R.id.checkBoxAvailableCB);
        languageLL = (RelativeLayout) mRootView.findViewById(R.id.languageLL);
        mLanguageSelectedLL = (LinearLayout) mRootView.findViewById(R.id.languageSelectedLL);
        calendarView = (CustomCalendarView) mRootView.findViewById(R.id.calendar_view);
        rangeSeekBarAge = (RangeSeekBar) mRootView.findViewById(R.id.seekbarAge);
        rangeSeekBarHeight = (RangeSeekBar) mRootView.findViewById(R.id.seekbarHeight);
        rangeSeekBarDistance = (RangeSeekBar) mRootView.findViewById(R.id.seekBarDistance);
        rangeSeekBarSpend = (RangeSeekBar) mRootView.findViewById(R.id.seekbarSpend);
        availabilityStatusTV = (TextView) mRootView.findViewById(R.id.availabilityStatusTV);
        mLanguageSelectedTV = (TextView) mRootView.findViewById(R.id.languageSelectedTV);
        txtResetAll = (TextView) mRootView.findViewById(R.id.txtResetAll);
        txtRangeAge = (TextView) mRootView.findViewById(R.id.txtAgeRange);
        txtRangeHeihgt = (TextView) mRootView.findViewById(R.id.txtHeightRange);
        txtRangeDistance = (TextView) mRootView.findViewById(R.id.txtDistanceRange);
        txtRangeSpend = (TextView) mRootView.findViewById(R.id.txtSpenRange);
        availablityText = (TextView) mRootView.findViewById(R.id.availablityText);
        txtAge = (TextView) mRootView.findViewById(R.id.txtAge);
        languageTitleTV = (TextView) mRootView.findViewById(R.id.languageTitleTV);
        txtDistance = (TextView) mRootView.findViewById(R.id.txtDistance);
        txtHeight = (TextView) mRootView.findViewById(R.id.txtHeight);
        txtSpend = (TextView) mRootView.findViewById(R.id.txtSpend);
        btnSearch = (Button) mRootView.findViewById(R.id.searchBt);
        mBackIV = (ImageView) mRootView.findViewById(R.id.backLL);
        // The initial spend label matches the 0 to 1000 defaults that setDefalutValues sets later.
        txtRangeSpend.setText(Utils.getInstance().getString("currency_symbol") + " 0 - 1000");
        // Filled only after the key-values reply arrives, so it is empty before then.
        listFilterFragment = new ArrayList<>();
        setTypeFace(Utils.getInstance().getTypeFaceRegular(getActivity()));
    }

    /**
     * Set Typeface to UI Ojects.
     */
    private void setTypeFace(Typeface typeFaceRegular) {
        availablityText.setTypeface(typeFaceRegular);
        txtAge.setTypeface(typeFaceRegular);
        txtHeight.setTypeface(typeFaceRegular);
        languageTitleTV.setTypeface(typeFaceRegular);
        txtDistance.setTypeface(typeFaceRegular);
        txtSpend.setTypeface(typeFaceRegular);
        availabilityStatusTV.setTypeface(typeFaceRegular);
    }

    /**
     * Set listeners for UI
     */
    private void setListeners() {
        // The check box listener is in place before setMyFilters may call setChecked, so restoring
        // a saved 'free now' runs onCheckedChanged.
        checkBoxAvailableCB.setOnCheckedChangeListener(this);
        calendarView.setCalendarListener(this);
        // Touch listeners only recolor the thumb labels; value changes arrive separately through
        // onRangeSeekBarValuesChanged.
        rangeSeekBarAge.setOnTouchListener(this);
        rangeSeekBarHeight.setOnTouchListener(this);
        rangeSeekBarDistance.setOnTouchListener(this);
        rangeSeekBarSpend.setOnTouchListener(this);
        rangeSeekBarAge.setOnRangeSeekBarChangeListener(this);
        rangeSeekBarHeight.setOnRangeSeekBarChangeListener(this);
        rangeSeekBarDistance.setOnRangeSeekBarChangeListener(this);
        rangeSeekBarSpend.setOnRangeSeekBarChangeListener(this);
        txtResetAll.setOnClickListener(this);
        btnSearch.setOnClickListener(this);
        languageLL.setOnClickListener(this);
        mBackIV.setOnClickListener(this);
    }

    /**
     * Set some Default Values
     */
    private void setDefalutValues() {

        // Only the bars and labels are set here; the m* fields keep their value of 0.
        rangeSeekBarAge.setSelectedMinValue(18);
        rangeSeekBarAge.setSelectedMaxValue(80);
        rangeSeekBarSpend.setSelectedMinValue(0);
        rangeSeekBarSpend.setSelectedMaxValue(1000);
        rangeSeekBarHeight.setSelectedMinValue(120);
        rangeSeekBarHeight.setSelectedMaxValue(250);
        txtRangeAge.setText(rangeSeekBarAge.getSelectedMinValue() + " - " + rangeSeekBarAge.getSelectedMaxValue());
        txtRangeHeihgt.setText(rangeSeekBarHeight.getSelectedMinValue() + " - " + rangeSeekBarHeight.getSelectedMaxValue() + " cm");
        // Distance shows only the bar's upper value, in km; its lower end is not used.
        txtRangeDistance.setText(rangeSeekBarDistance.getSelectedMaxValue() + " km");
    }

    /**
     * Set up Calendar UI
     */
    private void setUpCalendar() {


        // Also called from resetALL, which brings the calendar back to the current month.
        currentCalendar = Calendar.getInstance(Locale.getDefault());
        // 2 equals Calendar.MONDAY, so weeks start on Monday.
        calendarView.setFirstDayOfWeek(2);
        calendarView.setShowOverflowDate(false);
        calendarView.refreshCalendar(currentCalendar);
        calendarView.setVerticalFadingEdgeEnabled(true);
    }

    /**
     * Highlight selected Ranges
     */
    private void highlighRange() {

        // Builds a fresh decorator list each time. The decorator reads dateStart and dateEnd when
        // the refresh redraws each day cell, so callers change those fields before calling this.
        List<DayDecorator> decorators = new ArrayList<>();
        decorators.add(new ColorDecorator());
        calendarView.setDecorators(decorators);
        calendarView.refreshCalendar(currentCalendar);
    }


    /**
     * Make magic filter views
     *
     * @param filterKeyValues
     */
    private void makeFilterViews(FilterKeyValues filterKeyValues) {

        // A reply with no data list adds no dynamic groups.
        if (filterKeyValues.getData() != null) {
            for (Datum datum : filterKeyValues.getData()) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("data", datum);
                // Each group's fragment goes into the same typeFragment container and is also kept
                // in listFilterFragment for reset and validation.
                Fragment fragment = new FilterDynamicFragment();
                fragment.setArguments(bundle);
                loadFragment(R.id.typeFragment, fragment);
                listFilterFragment.add((BaseFragment) fragment);
            }
        }
    }


    private void loadFragment(int id, Fragment fragment) {

        // Uses the activity's fragment manager rather than a child manager.
        // commitAllowingStateLoss avoids an exception after state is saved, and the transaction
        // runs later rather than at once.
        getActivity().getSupportFragmentManager().beginTransaction().add(id, fragment).commitAllowingStateLoss();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Only the four seek bars are handled.
        if (v == rangeSeekBarAge || v == rangeSeekBarHeight || v == rangeSeekBarDistance || v == rangeSeekBarSpend) {
            switch (event.getAction()) {

                // Thumb value labels show in the accent color while a finger is down and turn
                // transparent on release, cancel, or when the touch leaves the bar.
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


            }
        }
        // Returning false lets the seek bar handle the event itself, so dragging still works.
        return false;
    }

    @Override
    public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue) {
        // The casts assume the bars carry Integer values.
        if (bar == rangeSeekBarAge) {
            mMinAge = (int) minValue;
            mMaxAge = (int) maxValue;
            txtRangeAge.setText(minValue + " - " + maxValue);
        } else if (bar == rangeSeekBarHeight) {
            txtRangeHeihgt.setText(minValue + " - " + maxValue+" cm");
            mMinHeight = (int) minValue;
            mMaxHeight = (int) maxValue;
        } else if (bar == rangeSeekBarDistance) {
            // The edit flags make getBody send distance and spend even when the chosen values are
            // 0.
            isDistanceEdit = true;
            txtRangeDistance.setText(maxValue+" km");
            mDistance = (int) maxValue;
        } else if (bar == rangeSeekBarSpend) {
            isMinSpendEdit = true;
            txtRangeSpend.setText(Utils.getInstance().getString("currency_symbol")+" "+minValue + " - " + maxValue);
            mMinSpend = (int) minValue;
            mMaxSpend = (int) maxValue;
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.backLL:
                getActivity().getSupportFragmentManager().popBackStack();
                break;

            case R.id.txtResetAll:
                // Reset goes through the server first; when offline, only a connection dialog is
                // shown and nothing changes.
                if (Utils.getInstance().isInternetAvailable(getActivity()))
                    resetService();
                else
                    Utils.getInstance().showConnectionDialog(getActivity());
                break;

            case R.id.languageLL:
                selectLanguage();
                break;

            case R.id.searchBt:

                // Validates the selections and, if at least one filter is set, replaces this
                // screen with the results.
                applySearch();

                break;
        }
    }

    /**
     * Reset Filters
     */
    private void resetService() {

        // The progress dialog stays up until one of the callbacks hides it.
        Utils.getInstance().customProgressDialog(getActivity());

        StringRequestServices stringRequestServices =
                new StringRequestServices(Request.Method.GET, Constants.BASE_URL + "/reset_filter", null, getHeaders(), new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Logger.e(TAG, response);
                        // The dialog is hidden before the visibility check, so it is dismissed
                        // even when the user has left the screen.
                        Utils.getInstance().hideDialog();
                        if (!isVisible()) {
                            return;
                        }

                        Gson gson = Utils.getInstance().getGson();
                        Type type = new TypeToken<WillingToSpendResponse>() {
                        }.getType();

                        WillingToSpendResponse willingToSpendResponse = gson.fromJson(response, type);
                        // Status 1 means the server cleared the saved filter; only then is the
                        // local state reset.
                        if (willingToSpendResponse.getStatus() == 1) {
                            resetALL();
                            Utils.getInstance().showSnackBar(mRootView, getString(R.string.filters_have_been_reset));
                        } else {
                            // The filters were not reset: the screen keeps its values and shows
                            // the server's message.
                            Utils.getInstance().showSnackBar(mRootView, willingToSpendResponse.getMessage());
                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.e(TAG, error.toString());
                        Utils.getInstance().hideDialog();
                        if (!isVisible()) {
                            return;
                        }
                        Utils.getInstance().showSnackBar(mRootView, getString(R.string.unable_to_connect_to_server));
                    }
                });

        // One attempt with a 10 second timeout; retry() rethrows, so a failed attempt is not repeated.
        stringRequestServices.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 10 * 1000;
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
        Utils.getInstance().getRequestQueue(getActivity()).add(stringRequestServices);
    }


    /**
     * Start Language Selection Fragment
     */
    private void selectLanguage() {

        // Added on top of this fragment with a back-stack entry, so Back returns here with the
        // kept view. The target fragment and LANGUAGE_REQUEST_CODE route the picked list to
        // onFragmentResult.
        ChooseLanguageFragment chooseLanguageFragment = new ChooseLanguageFragment();
        chooseLanguageFragment.setTargetFragment(this, LANGUAGE_REQUEST_CODE);
        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.containerFL, chooseLanguageFragment).addToBackStack(null).commitAllowingStateLoss();
    }

    /**
     * Make a seperate sample laguage list if previous list array
     * is empty.
     */
    private void initEmptyLanguageList() {
        // Scans the shared list; an empty list also counts as nothing selected.
        boolean isNothingSelected = true;
            for (int i = 0; i < mAppData.mLanguageData.size(); i++) {
                if (mAppData.mLanguageData.get(i).mIsSelected) {
                    isNothingSelected = false;
                }
            }

        // Rebuilds the list from R.array.languages with every entry unselected; a list with any
        // selection is kept as it is.
        if(isNothingSelected){
            // nothing selected in previous list
            mAppData.mLanguageData.clear();
            List<String> mLanguageList = Arrays.asList(getResources().getStringArray(R.array.languages));

            for(int i = 0; i < mLanguageList.size(); i++){
                LanguageData data = new LanguageData();
                data.mIsSelected = false;
                data.mLanguage = mLanguageList.get(i);
                mAppData.mLanguageData.add(data);
            }
        }

    }

    /**
     * Reset UI
     */
    private void resetALL() {

        // isDistanceEdit is set to true, so after a reset getBody sends a distance of 0 and
        // applySearch treats the distance as chosen.
        isMinSpendEdit = false;
        isDistanceEdit = true;
        dateStart = null;
        dateEnd = null;
        rangeSeekBarAge.setSelectedMinValue(18);
        rangeSeekBarAge.setSelectedMaxValue(80);
        rangeSeekBarDistance.setSelectedMaxValue(0);
        rangeSeekBarSpend.setSelectedMinValue(0);
        rangeSeekBarSpend.setSelectedMaxValue(1000);
        rangeSeekBarHeight.setSelectedMinValue(120);
        rangeSeekBarHeight.setSelectedMaxValue(250);
        // Recreates currentCalendar at the current date so the later refresh shows this month.
        setUpCalendar();
        // If the box was checked, this runs onCheckedChanged, which clears mIsFree and re-enables
        // the calendar; if the box was already unchecked, no callback runs.
        checkBoxAvailableCB.setChecked(false);
        availabilityStatusTV.setText(getString(R.string.all));
        // All range fields go back to 0, the 'not set' value that getBody checks.
        mMinAge = 0;
        mMinHeight = 0;
        mMinSpend = 0;
        mMaxAge = 0;
        mMaxHeight = 0;
        mMaxSpend = 0;
        mDistance = 0;
        // Clearing removes the smoking and drinking keys, so neither applySearch nor getBody sees
        // them.
        if (mSmokingDrinkingVal != null) {
            mSmokingDrinkingVal.clear();
        }
        txtRangeAge.setText("18 - 80");
        txtRangeHeihgt.setText("120 - 250 cm");
        txtRangeDistance.setText("0 km");
        txtRangeSpend.setText(Utils.getInstance().getString("currency_symbol") + " 0 - 1000");

        // The shared language list and mLanguageList are both cleared, so getBody sends no
        // language.
        AppData appData = (AppData) getActivity().getApplicationContext();
        appData.mLanguageData.clear();
        mLanguageList = null;
        mLanguageSelectedLL.setVisibility(View.GONE);
        mLanguageSelectedLL.requestLayout();
        // Runs after dateStart and dateEnd were cleared, so no day stays highlighted.
        highlighRange();

        // Smoking/drinking children have their selections cleared through the calls with null, 0
        // and true.
        for (int i = 0; i < listFilterFragment.size(); i++) {

            if (listFilterFragment.get(i) instanceof SmokingDrinkingFragment) {
                ((SmokingDrinkingFragment) listFilterFragment.get(i)).smokingSelection(null, 0, true);
                ((SmokingDrinkingFragment) listFilterFragment.get(i)).drinkinSelection(null, 0, true);
            }
        }


        // Clears the selection list of the dynamic fragment found in typeFragment, which is the
        // one getBody reads.
        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.typeFragment);
        if (fragment instanceof FilterDynamicFragment) {
            ((FilterDynamicFragment) fragment).getSelectedList().clear();
        }
        // Finally every child, the smoking/drinking one included, runs its own resetAll.
        for (BaseFragment baseFragment : listFilterFragment) {
            baseFragment.resetAll();
        }

    }

    /**
     * Apply Filter Search.
     */
    private void applySearch() {

        boolean isAtLEastOneSelected = false;

        // A start date without an end date stops the search with a prompt.
        if (dateStart != null && dateEnd == null) {
            String message = getString(R.string.end_date_not_selected);
            Utils.getInstance().showSnackBar(mRootView, message);
        } else {
            // && binds tighter than ||, so the map test is its own term. Any one term is enough: a
            // smoking or drinking key, a moved spend or distance bar, a set max height, both ages
            // non-zero, a dynamic selection, a full date range, a toggled check box, or a
            // non-empty language list even with nothing selected in it.
            if (mSmokingDrinkingVal != null &&(mSmokingDrinkingVal.containsKey("smoking") || mSmokingDrinkingVal.containsKey("drinking")) || isMinSpendEdit || mMaxHeight != 0 || isDistanceEdit || ((mMinAge != 0 && mMaxAge != 0)) || checkDynamicFilterValidation() == true || ((dateStart != null && dateEnd != null) || mIsFreeNowSelected ) ||
                    (mLanguageList != null && mLanguageList.size() > 0)) {
                isAtLEastOneSelected = true;
            }
            if (isAtLEastOneSelected) {
                launchResultFragWithFilters();
            } else {
                Utils.getInstance().showSnackBar(mRootView, getString(R.string.select_atleast_one_filter));
            }

        }
    }

    /**
     * Launch Result fragment with filters
     * on top of it.
     */
    private void launchResultFragWithFilters() {
        // The result list gets the filter body as a JSON string plus isFilter true, and it
        // replaces this screen in containerFL without a back-stack entry.
        Fragment fragment = new CyvetixResultListFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isFilter", true);
        bundle.putString("json_body", getBody().toString());
        fragment.setArguments(bundle);
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.containerFL, fragment).commitAllowingStateLoss();
    }


    /**
     * Body for filter request
     */
    private JSONObject getBody() {
        // Fields are added only when set, so an untouched filter sends little beyond location and
        // time.
        JSONObject mainOb = new JSONObject();
        JSONObject filter_search = new JSONObject();
        JSONArray age = new JSONArray();
        try {
            // Age is sent when either end is non-zero, for example [25, 40]; height below needs
            // both ends.
            if ((mMinAge != 0 || mMaxAge != 0)) {
                age.put(mMinAge);
                age.put(mMaxAge);
                filter_search.put("age", age);
            }

            if (mSmokingDrinkingVal != null) {
                if (mSmokingDrinkingVal.containsKey("smoking")) {
                    filter_search.put("smoking", mSmokingDrinkingVal.get("smoking"));
                }
                if (mSmokingDrinkingVal.containsKey("drinking")) {
                    filter_search.put("drinking", mSmokingDrinkingVal.get("drinking"));
                }
            }

            JSONArray heightArray = new JSONArray();
            if (mMinHeight != 0 && mMaxHeight != 0) {
                heightArray.put(mMinHeight);
                heightArray.put(mMaxHeight);
                filter_search.put("height", heightArray);
            }

            JSONArray languageArray = new JSONArray();

            // Only selected names are sent; if none are selected, the language key is left out.
            if (mLanguageList != null && mLanguageList.size() > 0) {
                for (int i = 0; i < mLanguageList.size(); i++) {
                    if (mLanguageList.get(i).mIsSelected) {
                        languageArray.put(mLanguageList.get(i).mLanguage);
                    }
                }
                if (languageArray.length() > 0) {
                    filter_search.put("language", languageArray);
                }
            }

            JSONArray spendArray = new JSONArray();
            // Spend goes out when the max is non-zero or the bar was moved, so a moved range of 0
            // - 0 is still sent as [0, 0].
            if (mMaxSpend != 0 || isMinSpendEdit) {
                spendArray.put(mMinSpend);
                spendArray.put(mMaxSpend);
                filter_search.put("min_spend_ph", spendArray);
            }


            // Location comes from saved preferences. The country name is lowercased, and
            // coordinates are sent as strings with longitude first.
            mainOb.put("country", Utils.getInstance().getString("country_name").toLowerCase());
            mainOb.put("city", Utils.getInstance().getString("city_name"));
            mainOb.put("current_loc", Utils.getInstance().getInt("is_current_loc"));
            JSONArray coordinates = new JSONArray();
            coordinates.put(Utils.getInstance().getString("long"));
            coordinates.put(Utils.getInstance().getString("lat"));
            mainOb.put("coordinates", coordinates);
            mainOb.put("time", Utils.getInstance().getTimeFormat(true));

            JSONArray filter = new JSONArray();
            // The selection list is read only from the fragment that findFragmentById returns for
            // typeFragment. Each entry becomes {key_id, val_ids}, with an empty val_ids when its
            // id list is null.
            Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.typeFragment);
            if (fragment instanceof FilterDynamicFragment) {
                ArrayList<FilterKeyData> filterKeyDatas = null;
                if (fragment instanceof FilterDynamicFragment) {
                    filterKeyDatas = ((FilterDynamicFragment) fragment).getSelectedList();
                }
                // The size is read directly, so getSelectedList is expected to return a list here,
                // possibly an empty one.
                if (filterKeyDatas.size() > 0) {
                    for (int i = 0; i < filterKeyDatas.size(); i++) {
                        JSONObject filterData = new JSONObject();
                        filterData.put("key_id", filterKeyDatas.get(i).key);
                        JSONArray val_id = new JSONArray();
                        if (filterKeyDatas.get(i).id != null) {
                            for (int j = 0; j < filterKeyDatas.get(i).id.size(); j++) {
                                val_id.put(filterKeyDatas.get(i).id.get(j));
                            }
                        }
                        filterData.put("val_ids", val_id);
                        filter.put(filterData);
                    }
                    filter_search.put("filter", filter);
                }
            }

            // Distance is sent when it is non-zero, or when the bar was touched, restored or
            // reset.
            if ((mDistance != 0 || isDistanceEdit)) {
                filter_search.put("distance", mDistance);
            }


            // 'Free now' wins over a calendar range and sends the single date mFilterCurrentDate.
            if (mIsFree) {
                JSONArray availibility_date = new JSONArray();
                availibility_date.put(mFilterCurrentDate);
                filter_search.put("availibility_date", availibility_date);
            } else if (dateStart != null && dateEnd != null) {

                JSONArray availibility_date = new JSONArray();
                Calendar startCal = Calendar.getInstance();
                startCal.setTime(dateStart);
                Calendar endTime = Calendar.getInstance();
                endTime.setTime(dateEnd);

                // Each end is built as the year plus "-" plus MM-dd, giving year-month-day text;
                // Calendar months are 0-based, and getFormatedDateMonth corrects that.
                availibility_date.put(startCal.get(Calendar.YEAR) + "-" + getFormatedDateMonth(startCal.get(Calendar.DAY_OF_MONTH), startCal.get(Calendar.MONTH)));
                availibility_date.put(endTime.get(Calendar.YEAR) + "-" + getFormatedDateMonth(endTime.get(Calendar.DAY_OF_MONTH), endTime.get(Calendar.MONTH)));
                filter_search.put("availibility_date", availibility_date);
            }


            mainOb.put("filter_search", filter_search);
        } catch (JSONException e) {
            // On a JSON error, the partly filled object is still returned.
            e.printStackTrace();
        }

        return mainOb;
    }

    /**
     * Format month and day as MM-dd
     *
     * @param day
     * @param month
     * @return
     */
    public String getFormatedDateMonth(int day, int month) {
        // Zero-pads the day and the 1-based month to two digits. For example, day 5 with month 2
        // (March as a Calendar month) gives "03-05", and day 12 with month 10 gives "11-12".
        String dayOfMonth;
        if (day < 10) {
            dayOfMonth = "0" + day;
        } else {
            dayOfMonth = "" + day;
        }

        String monthS;
        if (month + 1 < 10) {
            monthS = "0" + String.valueOf(month + 1);
        } else {
            monthS = String.valueOf(month + 1);
        }

        return monthS + "-" + dayOfMonth;
    }


    /**
     * get Current Date
     *
     * @return
     */
    public String getCurrentDate() {
        // Takes the part of Utils' formatted time before the first space; if there is no space,
        // the whole string is returned.
        return Utils.getInstance().getTimeFormat(true).split(" ")[0];
    }

    /**
     * Check is any selction made in dyanmic filter list
     *
     * @return
     */
    public boolean checkDynamicFilterValidation() {
        // True if any dynamic group fragment returns a Datum whose value list is non-empty; the
        // instanceof test skips the smoking/drinking fragment.
        boolean isAtleastOneSelcted = false;
        for (BaseFragment baseFragment : listFilterFragment) {
            if (baseFragment instanceof FilterDynamicFragment) {
                Datum datum = (Datum) baseFragment.getSelectedData();
                if (datum != null && datum.getValue().size() > 0) {
                    isAtleastOneSelcted = true;
                }
            }
        }
        return isAtleastOneSelcted;
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // mIsFree is what getBody checks. mIsFreeNowSelected is set in both branches, so any
        // toggle counts as a filter in applySearch.
        mIsFree = isChecked;
        // Checking drops any calendar range and blocks further date picks by removing the listener
        // and setting the calendar's disabled flag.
        if (isChecked) {
            availabilityStatusTV.setText(getString(R.string.free_now));
            dateStart = null;
            dateEnd = null;
            highlighRange();
            calendarView.setCalendarListener(null);
            calendarView.isCalendarDisabled = true;
            mIsFreeNowSelected = true;
        } else {
            // Unchecking re-enables picking but does not bring back the range that was cleared
            // when the box was checked.
            mIsFreeNowSelected = true;
            availabilityStatusTV.setText(getString(R.string.all));
            calendarView.setClickable(true);
            calendarView.setFocusable(true);
            calendarView.setFocusableInTouchMode(true);
            calendarView.setCalendarListener(this);
            calendarView.isCalendarDisabled = false;
        }
    }

    @Override
    public void onDateSelected(Date date) {

        // The first tap sets the start and prompts for an end. A later tap after the start sets
        // the end and marks the range done. A tap on or before the start replaces the start. Once
        // a range is done, the next tap starts over.
        if (dateStart == null || isRangeEnabled) {
            considerFirstDate(date);
            Utils.getInstance().showSnackBar(mRootView, getString(R.string.select_end_date));
        } else if (date.compareTo(dateStart) <= 0) {
            considerFirstDate(date);
        } else {
            isRangeEnabled = true;
            dateEnd = date;
            highlighRange();
        }
    }

    /**
     * Service to get data from for filter keys values
     *
     *
     */
    private void callFilterKeyValueService() {

        Utils.getInstance().customProgressDialog(getActivity());

        // POST whose body holds only the language from getLanguage(); the token header comes from
        // getHeaders().
        JSONRequestService jsonrequest = new JSONRequestService(Request.Method.POST, Constants.BASE_URL + "/test_filter_key_values", getRequestBody(), getHeaders(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (!isVisible()) {
                    return;
                }
                Utils.getInstance().hideDialog();
                Logger.e(TAG, "/test_filter_key_values RESPONSE ** " + response);
                Gson gson = Utils.getInstance().getGson();
                final FilterKeyValues filterKeyValues = gson.fromJson(response.toString(), FilterKeyValues.class);
                // Status 1 builds the dynamic groups, adds the smoking/drinking fragment and
                // restores any saved filter; any other status only shows the server's message.
                if (filterKeyValues.getStatus() == 1) {
                    makeFilterViews(filterKeyValues);
                    // Its target and SMOKING_DRINKING_REQUEST_CODE route its map to
                    // onFragmentResult; it is also kept in listFilterFragment for reset and
                    // restore.
                    smokingDrinkingFragment = new SmokingDrinkingFragment();
                    smokingDrinkingFragment.setTargetFragment(FilterFragment.this, SMOKING_DRINKING_REQUEST_CODE);
                    loadFragment(R.id.fragmentDrinkingSmoking, smokingDrinkingFragment);
                    listFilterFragment.add((BaseFragment) smokingDrinkingFragment);
                    setMyFilters(filterKeyValues);
                } else {
                    Utils.getInstance().showSnackBar(mRootView, filterKeyValues.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isVisible()) {
                    return;
                }
                Logger.e("Error", error.toString());
                Utils.getInstance().showSnackBar(mRootView, getString(R.string.unable_to_connect_to_server));
                Utils.getInstance().hideDialog();
            }
        });

        // Same single-attempt, 10 second policy as the reset request.
        jsonrequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 10 * 1000;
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
        Utils.getInstance().getRequestQueue(getActivity()).add(jsonrequest);
    }

    private void setMyFilters(final FilterKeyValues filterKeyValues) {

        // Each part of the saved filter is applied only when present; absent parts leave the
        // defaults in place.
        if(filterKeyValues.getSelectedFilter()!= null) {
            if (filterKeyValues.getSelectedFilter().getAvailibilityDate() != null) {
                // One saved date means 'free now'. setChecked runs onCheckedChanged first, and
                // then the saved date replaces today's date.
                if (filterKeyValues.getSelectedFilter().getAvailibilityDate().size() == 1) {
                    checkBoxAvailableCB.setChecked(true);
                   mFilterCurrentDate = filterKeyValues.getSelectedFilter().getAvailibilityDate().get(0);
                } else if (filterKeyValues.getSelectedFilter().getAvailibilityDate().size() > 1) {
                    checkBoxAvailableCB.setChecked(false);
                    String[] startDate = filterKeyValues.getSelectedFilter().getAvailibilityDate().get(0).split("-");
                    String[] endDate = filterKeyValues.getSelectedFilter().getAvailibilityDate().get(1).split("-");

                    Calendar startCal = Calendar.getInstance();
                    startCal.set(Integer.parseInt(startDate[0]), Integer.parseInt(startDate[1]) - 1, Integer.parseInt(startDate[2]));

                    Calendar endCal = Calendar.getInstance();
                    endCal.set(Integer.parseInt(endDate[0]), Integer.parseInt(endDate[1]) - 1, Integer.parseInt(endDate[2]));

                    dateStart = startCal.getTime();
                    dateEnd = endCal.getTime();

                    highlighRange();
                }
            }

            if (filterKeyValues.getSelectedFilter().getAge() != null) {
                // Needs at least two values, [min, max]; a shorter list is ignored. Height and
                // spend below follow the same rule.
                if (filterKeyValues.getSelectedFilter().getAge().size() > 1) {
                    mMinAge = filterKeyValues.getSelectedFilter().getAge().get(0);
                    mMaxAge = filterKeyValues.getSelectedFilter().getAge().get(1);
                    rangeSeekBarAge.setSelectedMinValue(mMinAge);
                    rangeSeekBarAge.setSelectedMaxValue(mMaxAge);
                    txtRangeAge.setText(mMinAge + " - " + mMaxAge);
                }
            }

            if (filterKeyValues.getSelectedFilter().getHeight() != null) {
                if (filterKeyValues.getSelectedFilter().getHeight().size() > 1) {
                    mMinHeight = filterKeyValues.getSelectedFilter().getHeight().get(0);
                    mMaxHeight = filterKeyValues.getSelectedFilter().getHeight().get(1);
                    rangeSeekBarHeight.setSelectedMinValue(mMinHeight);
                    rangeSeekBarHeight.setSelectedMaxValue(mMaxHeight);
                    txtRangeHeihgt.setText(mMinHeight + " - " + mMaxHeight+" cm");
                }
            }
            if (filterKeyValues.getSelectedFilter().getLanguage() != null) {

                // Makes sure the shared list holds every language, marks the saved ones, and then
                // points mLanguageList at that same shared list.
                initEmptyLanguageList();
                setLanguageData(filterKeyValues.getSelectedFilter().getLanguage());
                mLanguageList = mAppData.mLanguageData;
                setSelectedLanguages(new StringBuilder(), mLanguageList);
            }
            // Restoring a distance sets isDistanceEdit, so the distance is sent again even when it
            // is 0.
            if (filterKeyValues.getSelectedFilter().getDistance() != null) {
                mDistance = filterKeyValues.getSelectedFilter().getDistance();
                rangeSeekBarDistance.setSelectedMaxValue(mDistance);
                isDistanceEdit = true;
                rangeSeekBarDistance.setRangeValues(0, 1000);
                txtRangeDistance.setText(mDistance + " km");
            }
            if (filterKeyValues.getSelectedFilter().getMinSpendPh() != null) {
                if(filterKeyValues.getSelectedFilter().getMinSpendPh().size() > 1) {
                    isMinSpendEdit = true;
                    mMinSpend = filterKeyValues.getSelectedFilter().getMinSpendPh().get(0);
                    mMaxSpend = filterKeyValues.getSelectedFilter().getMinSpendPh().get(1);
                    rangeSeekBarSpend.setSelectedMinValue(mMinSpend);
                    rangeSeekBarSpend.setSelectedMaxValue(mMaxSpend);
                    txtRangeSpend.setText(Utils.getInstance().getString("currency_symbol") + " " + mMinSpend + " - " + mMaxSpend);
                }
            }

            // Child fragments are added asynchronously, so apply smoking/drinking values after a delay
            android.os.Handler handler = new android.os.Handler();
            // The Handler was created on the thread running this reply callback, so the task runs
            // on that thread's looper one second later.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The task runs only while an activity is attached. It fills
                    // mSmokingDrinkingVal and pushes each saved value into the smoking/drinking
                    // fragment.
                    if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
                        getActivity().getSupportFragmentManager().findFragmentById(R.id.fragmentDrinkingSmoking);
                        if (filterKeyValues.getSelectedFilter().getSmoking() != null) {
                            if (mSmokingDrinkingVal == null) {
                                mSmokingDrinkingVal = new HashMap<>();
                            }
                            mSmokingDrinkingVal.put("smoking", filterKeyValues.getSelectedFilter().getSmoking());
                            for (int i = 0; i < listFilterFragment.size(); i++) {
                                if (listFilterFragment.get(i) instanceof SmokingDrinkingFragment) {
                                    ((SmokingDrinkingFragment) listFilterFragment.get(i)).setSmoking(filterKeyValues.getSelectedFilter().getSmoking());
                                }
                            }
                        }

                        if (filterKeyValues.getSelectedFilter().getDrinking() != null) {
                            if (mSmokingDrinkingVal == null) {
                                mSmokingDrinkingVal = new HashMap<>();
                            }
                            mSmokingDrinkingVal.put("drinking", filterKeyValues.getSelectedFilter().getDrinking());
                            for (int i = 0; i < listFilterFragment.size(); i++) {
                                if (listFilterFragment.get(i) instanceof SmokingDrinkingFragment) {
                                    ((SmokingDrinkingFragment) listFilterFragment.get(i)).setDrinking(filterKeyValues.getSelectedFilter().getDrinking());
                                }
                            }
                        }
                    }
                }
            }, 1000);
        }
    }

    /**
     * Set language data
     * from savd filter
     * @param language
     */
    private void setLanguageData(List<String> language) {
        // Marks every shared entry whose name exactly equals a saved name; saved names with no
        // match are ignored.
        for (int i = 0; i < language.size(); i++) {
            for (int j = 0; j < mAppData.mLanguageData.size(); j++) {
                if (language.get(i).equals(mAppData.mLanguageData.get(j).mLanguage)) {
                    mAppData.mLanguageData.get(j).mIsSelected = true;
                }
            }
        }
    }

    /**
     * Request Body
     *
     * @return
     */
    private JSONObject getRequestBody() {
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("language",getLanguage());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonBody;
    }

    /**
     * Header
     *
     * @return
     */
    private HashMap<String, String> getHeaders() {
        HashMap<String, String> header = new HashMap<>();
        // Both requests authenticate with the saved auth_token, sent in a "token" header.
        header.put("token", Utils.getInstance().getString("auth_token"));
        return header;
    }

    /**
     * Starts a new range at this date and redraws, so only that day is highlighted.
     */
    private void considerFirstDate(Date date) {
        dateStart = date;
        dateEnd = null;
        isRangeEnabled = false;
        highlighRange();
    }

    @Override
    public void onMonthChanged(Date date) {
        // Keeps currentCalendar on the shown month so later refreshes do not jump back.
        currentCalendar.setTime(date);
        highlighRange();
    }

    // custom color implementation of DayDecorator
    private class ColorDecorator implements DayDecorator {

        public ColorDecorator() {
        }

        @Override
        public void decorate(DayView cell) {
            // With a full range, colors cells from the start day up to cells that compare before
            // dateEnd; isDateSame catches the start day even when its time part differs from the
            // cell's.
            if (dateStart != null && dateEnd != null) {

                if (((cell.getDate().compareTo(dateStart) > 0 || (Utils.getInstance().isDateSame(dateStart, cell.getDate()))) && cell.getDate().compareTo(dateEnd) < 0)) {
                    Log.e("Date", cell.getText().toString());
                    int color = ContextCompat.getColor(getActivity(), R.color.button_color_yellow);
                    cell.setBackgroundColor(color);
                }

            } else {
                // With only a start date, just that day is colored.
                if (dateStart != null && Utils.getInstance().isDateSame(dateStart, cell.getDate())) {
                    int color = ContextCompat.getColor(getActivity(), R.color.button_color_yellow);
                    cell.setBackgroundColor(color);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Empties the shared language list when this screen is destroyed, so a later screen starts
        // fresh.
        AppData appData = (AppData) getActivity().getApplicationContext();
        appData.mLanguageData.clear();
        super.onDestroy();
    }
}
