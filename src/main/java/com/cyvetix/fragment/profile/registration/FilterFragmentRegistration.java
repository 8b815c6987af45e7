/*
 * Runs a profile filter screen: seek bars for age, height, distance and spend, a calendar for one
 * date or a date range, a "free now" checkbox, a language picker, a smoking and drinking child
 * screen, and child screens built from filter definitions the server returns. onCreateView finds
 * the views, attaches listeners, sets up the calendar and default bar positions, then posts the
 * filter-definition request; a successful reply adds the child fragments. Every listener writes
 * into shared fields (the range ints, dateStart and dateEnd, mLanguageList, mSmokingDrinkingVal,
 * mIsFree). applySearch checks those fields, and getBody turns them into the JSON passed to the
 * result list screen.
 */
package com.cyvetix.fragment.profile.registration;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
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
import com.imanoweb.calendarview.CalendarListener;
import com.imanoweb.calendarview.CustomCalendarView;
import com.imanoweb.calendarview.DayDecorator;
import com.imanoweb.calendarview.DayView;
import com.cyvetix.R;
import com.cyvetix.application.AppData;
import com.cyvetix.constants.Constants;
import com.cyvetix.data.DatumListData;
import com.cyvetix.data.LanguageData;
import com.cyvetix.fragment.BaseFragment;
import com.cyvetix.fragment.ChooseLanguageFragment;
import com.cyvetix.fragment.FilterDynamicFragment;
import com.cyvetix.fragment.cyvetix.listing.CyvetixResultListFragment;
import com.cyvetix.response.filter.key.values.Datum;
import com.cyvetix.response.filter.key.values.FilterKeyValues;
import com.cyvetix.services.JSONRequestService;
import com.cyvetix.utility.Logger;
import com.cyvetix.utility.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.florescu.android.rangeseekbar.RangeSeekBar;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterFragmentRegistration extends BaseFragment implements
        CalendarListener, View.OnTouchListener,
        RangeSeekBar.OnRangeSeekBarChangeListener, View.OnClickListener,CompoundButton.OnCheckedChangeListener {

    /**
     * Request codes given to child screens through setTargetFragment; onFragmentResult compares
     * against them to tell which child returned data.
     */
    private final int SMOKING_DRINKING_REQUEST_CODE = 102;
    private final int LANGUAGE_REQUEST_CODE = 101;


    private View mRootView;
    private AppData mAppData;
    private CustomCalendarView calendarView;

    private RangeSeekBar rangeSeekBarAge, rangeSeekBarHeight, rangeSeekBarDistance, rangeSeekBarSpend;

    private TextView txtRangeAge, txtRangeHeihgt, txtRangeDistance, txtRangeSpend;
    private Calendar currentCalendar;

    private RelativeLayout languageLL;
    /**
     * Becomes true once an end date is chosen, so the next calendar tap starts a new range instead
     * of changing the end.
     */
    private boolean isRangeEnabled;
    private Date dateStart, dateEnd;

    /**
     * Choices returned by the smoking and drinking child, read under the keys "smoking" and
     * "drinking"; null means nothing was chosen.
     */
    private HashMap<String, Integer> mSmokingDrinkingVal;

    private TextView availabilityStatusTV, txtResetAll;

    private ImageView mBackIV;

    private CheckBox checkBoxAvailableCB;
    private Button btnSearch;

    /**
     * Child fragments added by this screen (one per dynamic filter plus the smoking and drinking
     * one); resetALL and checkDynamicFilterValidation walk this list.
     */
    private List<BaseFragment> listFilterFragment;

    /**
     * Zero means "not set" for each range field. They stay zero until a bar reports a change, so
     * the default positions drawn at startup are not sent: if the age bar is never moved, mMinAge
     * and mMaxAge stay 0 and the age array in getBody is empty.
     */
    private int mMinAge = 0;
    private int mMaxAge = 0;
    private int mMinHeight = 0;
    private int mMaxHeight = 0;
    private int mDistance = 0;
    private int mMinSpend = 0;
    private int mMaxSpend = 0;
    private boolean mIsFree;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shared preferences are set up before onCreateView, whose helpers read preference values
        // through Utils.
        Utils.getInstance().initSharedPrefs(getContext());
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The order matters: init must find the views before setListeners and setDefalutValues use
        // them, and the request runs last so its reply has containers to load child fragments
        // into.
        mRootView = inflater.inflate(R.layout.fragment_filter, container, false);
        init();
        setListeners();
        setUpCalendar();
        setDefalutValues();
        callFilterKeyValueService();
        return mRootView;
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Object data) {
        super.onFragmentResult(requestCode, resultCode, data);
        // The cast assumes the language screen hands back an ArrayList of LanguageData when it
        // finishes with RESULT_OK.
        if (requestCode == LANGUAGE_REQUEST_CODE && resultCode == getActivity().RESULT_OK) {
            mLanguageList = (ArrayList<LanguageData>) data;
            // A new builder is passed on each result, so names from an earlier selection are not
            // appended again.
            setSelectedLanguages(new StringBuilder(), mLanguageList);
        } else if (requestCode == SMOKING_DRINKING_REQUEST_CODE && resultCode == getActivity().RESULT_OK) {
            mSmokingDrinkingVal = (HashMap<String, Integer>) data;
        }
    }


    /**
     * Joins the names of the selected entries with ", " and shows the row. If no entry is selected
     * the builder stays empty, and the row keeps whatever visibility and text it had before.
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
                // Deletes only the comma of the trailing ", ": for "English, French, " (length 17)
                // it removes index 15, leaving "English, French " with the space still there.
                mLanguageBuilder.replace(mLanguageBuilder.length() - 2, mLanguageBuilder.length() - 1, "");
                mLanguageSelectedTV.setText(mLanguageBuilder);
            }
        }
    }

    private LinearLayout mLanguageSelectedLL;
    private ArrayList<LanguageData> mLanguageList;
    private TextView mLanguageSelectedTV;

    private void init() {
        mAppData = (AppData) getActivity().getApplicationContext();
        // Empties the application-wide language list when the view is built; resetALL and
        // onDestroy empty it too.
        mAppData.mLanguageData.clear();
        checkBoxAvailableCB = (CheckBox) mRootView.findViewById(R.id.checkBoxAvailableCB);

        languageLL = (RelativeLayout)mRootView.findViewById(R.id.languageLL);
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

        btnSearch = (Button) mRootView.findViewById(R.id.searchBt);
        mBackIV = (ImageView) mRootView.findViewById(R.id.backLL);
        txtRangeSpend.setText(Utils.getInstance().getString("currency_symbol 0 - 1000"));
        listFilterFragment = new ArrayList<>();
    }

    private void setListeners() {
        checkBoxAvailableCB.setOnCheckedChangeListener(this);
        calendarView.setCalendarListener(this);
        // The touch listener only recolors the labels above the thumbs; the change listener below
        // is what updates the range fields and labels.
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
     * Sets thumb positions and labels only. The m* fields stay at zero, so these defaults count as
     * "not set" in applySearch. The distance label shows whatever maximum the bar already has.
     */
    private void setDefalutValues() {
        rangeSeekBarAge.setSelectedMinValue(18);
        rangeSeekBarAge.setSelectedMaxValue(80);

        rangeSeekBarSpend.setSelectedMinValue(0);
        rangeSeekBarSpend.setSelectedMaxValue(1000);

        rangeSeekBarHeight.setSelectedMinValue(120);
        rangeSeekBarHeight.setSelectedMaxValue(250);


        txtRangeAge.setText(rangeSeekBarAge.getSelectedMinValue() + " - " + rangeSeekBarAge.getSelectedMaxValue());
        txtRangeHeihgt.setText(rangeSeekBarHeight.getSelectedMinValue() + " - " + rangeSeekBarHeight.getSelectedMaxValue() + " cm");
        txtRangeDistance.setText(rangeSeekBarDistance.getSelectedMaxValue() + " km");
        txtRangeSpend.setText("$" + rangeSeekBarSpend.getSelectedMinValue() + " - " + rangeSeekBarSpend.getSelectedMaxValue());
    }

    /**
     * Weeks start on Monday and days from neighbouring months are hidden. currentCalendar holds
     * the month being shown; onMonthChanged keeps it current so each redraw stays on that month.
     */
    private void setUpCalendar() {
        currentCalendar = Calendar.getInstance(Locale.getDefault());
        calendarView.setFirstDayOfWeek(Calendar.MONDAY);
        calendarView.setShowOverflowDate(false);
        calendarView.refreshCalendar(currentCalendar);
        calendarView.setVerticalFadingEdgeEnabled(true);
    }

    /**
     * Replaces any decorators with one ColorDecorator, which reads dateStart and dateEnd when
     * cells are drawn, then redraws the current month. Every change to the dates ends with this
     * call.
     */
    private void highlighRange() {
        List<DayDecorator> decorators = new ArrayList<>();
        decorators.add(new ColorDecorator());
        calendarView.setDecorators(decorators);
        calendarView.refreshCalendar(currentCalendar);
    }

    /**
     * Each Datum becomes one FilterDynamicFragment that receives it under "data"; all are added to
     * the same typeFragment container and recorded in listFilterFragment. If getData() is null, no
     * dynamic fragments are added.
     */
    private void makeFilterViews(FilterKeyValues filterKeyValues) {
        if (filterKeyValues.getData() != null) {
            for (Datum datum : filterKeyValues.getData()) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("data", datum);
                FilterDynamicFragment fragment = new FilterDynamicFragment();
                fragment.setArguments(bundle);
                loadFragment(R.id.typeFragment, fragment);
                listFilterFragment.add(fragment);
            }
        }
    }

    private void loadFragment(int id, Fragment fragment) {
        // commitAllowingStateLoss lets the transaction go through even after the activity has
        // saved its state, at the risk that the change is lost if the state is later restored.
        getActivity().getSupportFragmentManager().beginTransaction().add(id, fragment).commitAllowingStateLoss();
    }

    // Highlights the selected start date, or the selected date range.
    private class ColorDecorator implements DayDecorator {

        @Override
        public void decorate(DayView cell) {
            if (dateStart != null && dateEnd != null) {
                // The start day matches either by being later or by isDateSame, so a start date
                // with a different time of day still colors its own cell. The end bound is a
                // strict compareTo with no same-day check.
                if ((cell.getDate().compareTo(dateStart) > 0 || Utils.getInstance().isDateSame(dateStart, cell.getDate())) && cell.getDate().compareTo(dateEnd) < 0) {
                    Log.e("Date", cell.getText().toString());
                    int color = ContextCompat.getColor(getActivity(), R.color.button_color_yellow);
                    cell.setBackgroundColor(color);
                }
            } else if (dateStart != null && Utils.getInstance().isDateSame(dateStart, cell.getDate())) {
                int color = ContextCompat.getColor(getActivity(), R.color.button_color_yellow);
                cell.setBackgroundColor(color);
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Label colors change only for the four seek bars: accent while a finger is down,
        // transparent when the gesture ends, is cancelled or leaves.
        if (v == rangeSeekBarAge || v == rangeSeekBarHeight || v == rangeSeekBarDistance || v == rangeSeekBarSpend) {
            switch (event.getAction()) {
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
        // Returning false leaves the event unconsumed, so the seek bar still handles the drag
        // itself.
        return false;
    }

    @Override
    public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue) {
        if (bar == rangeSeekBarAge) {
            mMinAge = (int) minValue;
            mMaxAge = (int) maxValue;
            txtRangeAge.setText(minValue + " - " + maxValue);
        } else if (bar == rangeSeekBarHeight) {
            txtRangeHeihgt.setText(minValue + " - " + maxValue + " cm");
            mMinHeight = (int) minValue;
            mMaxHeight = (int) maxValue;
        } else if (bar == rangeSeekBarDistance) {
            txtRangeDistance.setText(maxValue + " km");
            mDistance = (int) maxValue;
        } else if (bar == rangeSeekBarSpend) {
            txtRangeSpend.setText(Utils.getInstance().getString("currency_symbol") + " " + minValue + " - " + maxValue);
            mMinSpend = (int) minValue;
            mMaxSpend = (int) maxValue;
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the ids of the four views registered with this listener in setListeners.
        switch (v.getId()) {
            case R.id.backLL:
                getActivity().getSupportFragmentManager().popBackStack();
                break;
            case R.id.txtResetAll:
                resetALL();
                break;
            case R.id.languageLL:
                selectLanguage();
                break;
            case R.id.searchBt:
                applySearch();
                break;
        }
    }

    /**
     * Adds the language screen on top of containerFL and puts it on the back stack, so back
     * returns here. The target fragment and LANGUAGE_REQUEST_CODE route its result to
     * onFragmentResult.
     */
    private void selectLanguage() {
        ChooseLanguageFragment chooseLanguageFragment = new ChooseLanguageFragment();
        chooseLanguageFragment.setTargetFragment(this, LANGUAGE_REQUEST_CODE);
        getActivity().getSupportFragmentManager().

                beginTransaction().

                add(R.id.containerFL, chooseLanguageFragment).

                addToBackStack(null).

                commitAllowingStateLoss();

    }

    /**
     * Puts every control back to its default, clears dates, languages and smoking/drinking
     * choices, redraws the calendar, and asks each child fragment to reset itself.
     */
    private void resetALL() {
        dateStart = null;
        dateEnd = null;
        rangeSeekBarAge.setSelectedMinValue(18);
        rangeSeekBarAge.setSelectedMaxValue(80);
        rangeSeekBarDistance.setSelectedMaxValue(0);
        rangeSeekBarSpend.setSelectedMinValue(0);
        rangeSeekBarSpend.setSelectedMaxValue(1000);
        rangeSeekBarHeight.setSelectedMinValue(120);
        rangeSeekBarHeight.setSelectedMaxValue(250);
        // The fields are set to zero, not to the default bar values, so that after a reset nothing
        // counts as a chosen filter.
        mMinAge = 0;
        mMinHeight = 0;
        mMinSpend = 0;
        mMaxAge = 0;
        mMaxHeight = 0;
        mMaxSpend = 0;
        mDistance = 0;
        mSmokingDrinkingVal = null;

        txtRangeAge.setText("18 - 80");
        txtRangeHeihgt.setText("120 - 250 cm");
        txtRangeDistance.setText("0 km");
        txtRangeSpend.setText(Utils.getInstance().getString("currency_symbol") + " " + "0 - 1000");

        AppData appData = (AppData) getActivity().getApplicationContext();
        appData.mLanguageData.clear();
        mLanguageList = null;
        mLanguageSelectedLL.setVisibility(View.GONE);
        mLanguageSelectedLL.requestLayout();
        // With both dates null, the redraw removes every highlight.
        highlighRange();
        // The smoking and drinking child exists only after a successful filter request; the
        // instanceof check also covers a null result when it is missing.
        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.fragmentDrinkingSmoking);
        if (fragment instanceof SmokingDrinkingFragment) {
            ((SmokingDrinkingFragment) fragment).smokingSelection(null, 0, true);
            ((SmokingDrinkingFragment) fragment).drinkinSelection(null, 0, true);
        }
        for (BaseFragment baseFragment : listFilterFragment) {
            baseFragment.resetAll();
        }
    }

    /**
     * A start date without an end date blocks the search. Otherwise at least one filter must be
     * set: smoking or drinking, spend, height, distance, both age values, a dynamic value, a full
     * date range or "free now".
     */
    private void applySearch() {
        // A start date without an end date is checked first, so it blocks the search even when
        // other filters are set.
        if (dateStart != null && dateEnd == null) {
            String message = getString(R.string.end_date_not_selected);
            Utils.getInstance().showSnackBar(mRootView, message);
        } else if (((mSmokingDrinkingVal != null) && (mSmokingDrinkingVal.containsKey("smoking") || mSmokingDrinkingVal.containsKey("drinking")))
                || mMaxSpend != 0 || mMaxHeight != 0 || mDistance != 0 || (mMinAge != 0 && mMaxAge != 0) || checkDynamicFilterValidation() || (dateStart != null && dateEnd != null) || mIsFree) {
            launchResultFragWithFilters();
        } else {
            Utils.getInstance().showSnackBar(mRootView, getString(R.string.select_atleast_one_filter));
        }
    }

    /**
     * Passes the request body to the result list as a JSON string under "json_body", with
     * "isFilter" set, and replaces the containerFL content without adding a back stack entry.
     */
    private void launchResultFragWithFilters() {
        Fragment fragment = new CyvetixResultListFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isFilter", true);
        bundle.putString("json_body", getBody().toString());
        fragment.setArguments(bundle);
        getActivity().getSupportFragmentManager().

                beginTransaction().

                setCustomAnimations(R.anim.anim_transition_exit_fade_out, R.anim.anim_transition_enter_fade_in).

                replace(R.id.containerFL, fragment).

                commitAllowingStateLoss();
    }

    /**
     * Always writes "age" (an empty array when unset), country, city, current_loc and coordinates;
     * every other key is added only when its filter has a value.
     */
    private JSONObject getBody() {
        JSONObject jsonObject = new JSONObject();
        JSONArray age = new JSONArray();
        if (mMinAge != 0 || mMaxAge != 0) {
            age.put(mMinAge);
            age.put(mMaxAge);
        }
        try {
            jsonObject.put("age", age);
            if (mSmokingDrinkingVal != null) {
                if (mSmokingDrinkingVal.containsKey("smoking"))
                    jsonObject.put("smoking", mSmokingDrinkingVal.get("smoking"));
                if (mSmokingDrinkingVal.containsKey("drinking"))
                    jsonObject.put("drinking", mSmokingDrinkingVal.get("drinking"));
            }

            JSONArray heightArray = new JSONArray();

            if (mMinHeight != 0 && mMaxHeight != 0) {
                heightArray.put(mMinHeight);
                heightArray.put(mMaxHeight);
            }

            JSONArray languageArray = new JSONArray();

            // Only selected entries are sent, but the "language" key is written whenever the list
            // is non-empty, so it can be an empty array.
            if (mLanguageList != null && mLanguageList.size() > 0) {
                for (int i = 0; i < mLanguageList.size(); i++) {
                    if (mLanguageList.get(i).mIsSelected) {
                        languageArray.put(mLanguageList.get(i).mLanguage);
                    }
                }

                jsonObject.put("language", languageArray);
            }

            JSONArray spendArray = new JSONArray();

            // Spend is sent as [min, max] only when the maximum is non-zero; the minimum may be 0.
            if (mMaxSpend != 0) {
                spendArray.put(mMinSpend);
                spendArray.put(mMaxSpend);
                jsonObject.put("min_spend_ph", spendArray);
            }

            // Location values come from shared preferences; the country is lowercased, and
            // coordinates are sent longitude first, then latitude.
            jsonObject.put("country", Utils.getInstance().getString("country_name").toLowerCase());
            jsonObject.put("city", Utils.getInstance().getString("city_name"));
            jsonObject.put("current_loc", Utils.getInstance().getInt("is_current_loc"));

            JSONArray coordinates = new JSONArray();
            coordinates.put(Utils.getInstance().getString("long"));
            coordinates.put(Utils.getInstance().getString("lat"));

            jsonObject.put("coordinates", coordinates);

            JSONArray filterArray = new JSONArray();

            // findFragmentById returns a single fragment for the typeFragment container, and the
            // dynamic filter values are read from that one.
            Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.typeFragment);
            if (fragment instanceof FilterDynamicFragment) {
                DatumListData datum = null;
                if (fragment instanceof FilterDynamicFragment) {
                    datum = ((FilterDynamicRegistration) fragment).getSelectedList();
                }
                if (datum.valueHolderList.size() > 0) {
                    for (int i = 0; i < datum.valueHolderList.size(); i++) {
                        JSONObject filterData = new JSONObject();
                        // Each selected value becomes {"key_id": ..., "val_ids": [id]}, one object
                        // per value.
                        filterData.put("key_id", datum.valueHolderList.get(i).keyId);
                        JSONArray val_id = new JSONArray();
                        val_id.put(datum.valueHolderList.get(i).id);
                        filterData.put("val_ids", val_id);
                        filterArray.put(filterData);
                    }
                    jsonObject.put("filter", filterArray);

                }
                jsonObject.put("time", "Thu,18 Aug 2016 04:00:34 GMT");
            }
            // Distance is left out when it is zero, including after resetALL.
            if (mDistance != 0) {
                jsonObject.put("distance", mDistance);
            }
            // "Free now" sends only today's date, and otherwise a full range its first and last
            // day, as the search screen's filter does.
            JSONArray availibility_date = new JSONArray();
            if (mIsFree) {
                availibility_date.put(Utils.getInstance().getTimeFormat(true).split(" ")[0]);
            } else if (dateStart != null && dateEnd != null) {
                availibility_date.put(DateFormat.format("yyyy-MM-dd", dateStart).toString());
                availibility_date.put(DateFormat.format("yyyy-MM-dd", dateEnd).toString());
            }
            // When "free now" is off and there is no full range, no availability key is written.
            if (availibility_date.length() > 0) {
                jsonObject.put("availibility_date", availibility_date);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Returns true when any dynamic child reports a Datum with at least one value. Children that
     * report null are skipped, and the smoking and drinking child is ignored because of the
     * instanceof check.
     */
    public boolean checkDynamicFilterValidation() {
        boolean isAtLeastOneSelected = false;
        for (BaseFragment baseFragment : listFilterFragment) {
            if (baseFragment instanceof FilterDynamicFragment) {
                Datum datum = (Datum) baseFragment.getSelectedData();
                if (datum != null && datum.getValue().size() > 0) {
                    isAtLeastOneSelected = true;
                }
            }
        }
        return isAtLeastOneSelected;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Turning the checkbox on clears the chosen dates, redraws without highlights, and
        // detaches the calendar listener and sets isCalendarDisabled so taps pick no date. Turning
        // it off attaches the listener again.
        mIsFree = isChecked;
        if (isChecked) {
            availabilityStatusTV.setText(getString(R.string.free_now));
            dateStart = null;
            dateEnd = null;
            highlighRange();
            calendarView.setCalendarListener(null);
            calendarView.isCalendarDisabled = true;
        } else {
            availabilityStatusTV.setText(getString(R.string.not_free_now));
            calendarView.setClickable(true);
            calendarView.setFocusable(true);
            calendarView.setFocusableInTouchMode(true);
            calendarView.setCalendarListener(this);
            calendarView.isCalendarDisabled = false;
        }
    }

    @Override
    public void onDateSelected(Date date) {
        // The first tap, or any tap after a full range, sets a new start. A later tap after that
        // becomes the end, and a tap on or before the start replaces the start. Example: tap the
        // 12th, then the 15th for a 12th–15th range; tapping the 20th then starts over from the
        // 20th.
        if (dateStart == null || isRangeEnabled) {
            considerFirstDate(date);
            // The prompt for an end date appears only in this branch; replacing the start through
            // the else path below shows no prompt.
            Utils.getInstance().showSnackBar(mRootView, getString(R.string.select_end_date));
        } else {
            if (date.compareTo(dateStart) > 0) {
                isRangeEnabled = true;
                dateEnd = date;
                highlighRange();
            } else {
                considerFirstDate(date);
            }
        }
    }


    /**
     * The filter-definition request carries only the value of getLanguage() under "language".
     */
    private JSONObject getRequestBody() {
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("language", getLanguage());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonBody;
    }

    /**
     * The auth token stored in preferences goes in a header named "token".
     */
    private HashMap<String, String> getHeaders() {
        HashMap<String, String> header = new HashMap<>();
        header.put("token", Utils.getInstance().getString("auth_token"));
        return header;
    }

    /**
     * Shows a progress dialog and posts to /filter_key_values. Both callbacks do their work only
     * while the fragment is visible. A reply with status 1 builds the dynamic filters and then
     * adds the smoking and drinking child; any other status shows the server message.
     */
    private void callFilterKeyValueService() {
        Utils.getInstance().customProgressDialog(getActivity());
        JSONRequestService jsonrequest = new JSONRequestService(Request.Method.POST, Constants.BASE_URL + "/filter_key_values", getRequestBody(), getHeaders(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (isVisible()) {
                    Utils.getInstance().hideDialog();
                    Logger.e("FilterFragment", response.toString());
                    Gson gson = Utils.getInstance().getGson();
                    // The raw reply is parsed with Gson straight into FilterKeyValues.
                    FilterKeyValues filterKeyValues = gson.fromJson(response.toString(), FilterKeyValues.class);
                    if (filterKeyValues.getStatus() == 1) {
                        makeFilterViews(filterKeyValues);
                        SmokingDrinkingFragment smokingDrinkingFragment = new SmokingDrinkingFragment();
                        // The target and request code route the child's choices back through
                        // onFragmentResult into mSmokingDrinkingVal.
                        smokingDrinkingFragment.setTargetFragment(FilterFragmentRegistration.this, SMOKING_DRINKING_REQUEST_CODE);
                        loadFragment(R.id.fragmentDrinkingSmoking, smokingDrinkingFragment);
                        listFilterFragment.add(smokingDrinkingFragment);
                    } else {
                        Utils.getInstance().showSnackBar(mRootView, filterKeyValues.getMessage());
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (isVisible()) {
                    Logger.e("Error", error.toString());
                    Utils.getInstance().showSnackBar(mRootView, getString(R.string.unable_to_connect_to_server));
                    Utils.getInstance().hideDialog();

                }
            }
        });
        // Every attempt waits 10 seconds. retry rethrows the error, so Volley stops after the
        // first failure and calls the error listener.
        jsonrequest.setRetryPolicy(new RetryPolicy() {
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
        Utils.getInstance().getRequestQueue(getActivity()).add(jsonrequest);
    }

    /**
     * Sets a new start, clears the end, allows the next tap to pick an end, and redraws.
     */
    private void considerFirstDate(Date date) {
        dateStart = date;
        dateEnd = null;
        isRangeEnabled = false;
        highlighRange();
    }

    @Override
    public void onMonthChanged(Date date) {
        // Keeps currentCalendar on the month being shown, so the redraw in highlighRange does not
        // jump back to an earlier month.
        currentCalendar.setTime(date);
        highlighRange();
    }

    @Override
    public void onDestroy() {
        // The application-wide language list is emptied before super.onDestroy, while
        // getActivity() can still return the activity.
        AppData appData = (AppData) getActivity().getApplicationContext();
        appData.mLanguageData.clear();
        super.onDestroy();
    }
}
