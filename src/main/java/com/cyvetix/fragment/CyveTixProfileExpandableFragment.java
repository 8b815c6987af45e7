/*
 * Shows another member's profile in collapsible sections: profile details, availability and
 * reviews. It also runs the chat-request flow: the member picks free time slots in a calendar
 * dialog, asks the server for a spend estimate and sends the request. Profile data comes from the
 * fragment arguments. Availability comes from lists held on the application object AppData, which
 * createTimeSLotList rebuilds into per-day AM and PM slot lists; the calendar callbacks and
 * adapters then read these by index. Call order matters: onCreateView fills the fields from the
 * arguments, initUI binds views, and setData must run before showTimeDialog because the dialog
 * reads mTodayCal. Server calls are POSTs through the shared request queue, with a token header.
 */
package com.cyvetix.fragment;

import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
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
import com.cyvetix.adapter.AvailabiltyExpandableAdapter;
import com.cyvetix.adapter.ConsecutiveAMTimeSlotAdapter;
import com.cyvetix.adapter.ConsecutivePMTimeSlotAdapter;
import com.cyvetix.adapter.CyveTixListPagerAdapter;
import com.cyvetix.application.AppData;
import com.cyvetix.asynctask.GetAddressAsync;
import com.cyvetix.constants.Constants;
import com.cyvetix.data.AvailabilityTimeSlotData;
import com.cyvetix.data.DialogOpened;
import com.cyvetix.data.MediaTypeData;
import com.cyvetix.data.TimeSlotDateData;
import com.cyvetix.data.TimeslotData;
import com.cyvetix.dialog.ReportProblemDialog;
import com.cyvetix.fragment.cyvetix.listing.PagerFragment;
import com.cyvetix.response.chatrequest.ChatRequestResponse;
import com.cyvetix.response.profileview.cyvetix.byclient.Media;
import com.cyvetix.response.profileview.cyvetix.byclient.ProfileDetails;
import com.cyvetix.response.cyvetix.resultlist.Datum;
import com.cyvetix.response.willingtospend.WillingToSpendResponse;
import com.cyvetix.services.JSONRequestService;
import com.cyvetix.utility.CheckTime;
import com.cyvetix.utility.KBCalendar;
import com.cyvetix.utility.Logger;
import com.cyvetix.utility.RegProfileCountry;
import com.cyvetix.utility.Utils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.lucasr.twowayview.TwoWayView;

public class CyveTixProfileExpandableFragment
		extends
		BaseFragment
		implements
		View.OnClickListener,
		KBCalendar.IKBAgendaEvent,
		AdapterView.OnItemSelectedListener,
		RegProfileCountry.PassCountryData {

	/**
	 * Calendar inside the chat-request dialog, created anew by each showTimeDialog call and handed
	 * to the consecutive-slot adapters; mKbCal is the separate calendar in the availability
	 * section.
	 */
	private KBCalendar kbCalendar;
	/**
	 * Looks up the same layout id as mCalContainerLL, so both fields point at one view; the expand
	 * code uses one name to animate and the other to toggle visibility.
	 */
	private LinearLayout calContainerLL;

	/**
	 * Set true right after the dialog is shown and false when the cross closes it; it is public so
	 * code outside this class can read it.
	 */
	public boolean mIsChatRequestDialogOpen = false;

	/**
	 * Expanded or collapsed state of the three sections; onClick flips each flag and swaps the
	 * matching arrow icon.
	 */
	private boolean mIsReviewActive = false,
			mIsAvailableActive = false,
			mIsProfileActive = false;
	private View mView;
	private LinearLayout availabilityLL,
			reviewLL,
			profileLL;
	private RelativeLayout mProfileContentLL;
	private TextView txtAvailability,
			txtReviews,
			txtProfile,
			mResponseRateTV;
	private TextView noOfReviewCountTV,
			profileViewCountTV,
			txtViewNoFreeToday,
			mMonthYearTV,
			mTxtViewNoFreePMToday,
			mTxtViewNoFreeTodayPM,
			mTxtViewNoFreeAMToday;
	private LinearLayout mReviewContainerLL,
			mCostEstimLL,
			mCalContainerLL;
	private LinearLayout mRequestChatLL;
	private ScrollView mScrollViewRoot;
	/**
	 * Public because they are passed into the pager adapter, and both are also click targets here
	 * for stepping through the media.
	 */
	public ImageView imgViewHasPreviousIndicator,
			mImgViewHasNextIndicator;
	private ImageView mProfileIndicatorIV,
			mAvailabilityIndicatorIV,
			mReviewIndicatorIV;
	private LinearLayout mTypeFragment;

	/**
	 * Pages hold images first, then videos, in the order mMediaFragments is filled, so a page
	 * index maps straight to mMediaFragments.
	 */
	public ViewPager mMediaPager;
	private AppData mAppData;

	/**
	 * mDateSelected holds the date picked in the section calendar and mDateSelectedDialogText the
	 * date picked in the dialog; each is built as formatted day/month, a dash, then the year, and
	 * the second is sent as the request's date.
	 */
	private String TAG = CyveTixProfileExpandableFragment.class.getName(),
			mCyveTixEmail,
			mAge,
			mHeight,
			mGender,
			mEyeColor,
			mEthnicity,
			mBodyType,
			mHairColor,
			mRegistered,
			mUsername,
			mAboutMe,
			mIdealDate,
			mDistance,
			mDateSelected,
			mDateSelectedDialogText;
	/**
	 * Public so code outside this class can reach the open dialog; it is also recorded in
	 * mAppData.mDialogsList when created.
	 */
	public Dialog mChatRequestDialog;
	/**
	 * mDialogCalendarDatePos is the index into mAppData.mTimeslotDatas of the date picked in the
	 * dialog, and getParams reads the selected slots from that entry. mSelectedDatePos is the
	 * matching index for the section calendar.
	 */
	private int mDrinking,
			mSmoking,
			mDialogCalendarDatePos = 0,
			mSelectedDatePos;
	/**
	 * An alias of mAppData.mAvailabilityTimeSlotData, not a copy, so dateStoredAtPos always sees
	 * the shared list's current contents.
	 */
	private ArrayList<AvailabilityTimeSlotData> mAvailabilityTimeSlotDatas;

	private ProfileDetails mProfileDetails;
	private TextView mAgeTV,
			mEyeColorTypeTV,
			mHeightTV,
			mAboutMeTV,
			mMyIdealDateTV,
			mDrinkingTV,
			mRegisteredOnTV,
			mSmokingTV,
			mGenderTV,
			mUsernameTV,
			mDistanceTV,
			mAvailablityTV,
			mLanguageTV;
	/**
	 * mIsDataFound is written by dateStoredAtPos as a second result beside the returned index;
	 * mIsFromChat decides whether distance and status come from the profile itself or from the
	 * listing entry.
	 */
	private boolean mIsDataFound,
			mIsFromChat;
	/**
	 * Assigned in setData and read by showTimeDialog, so the chat dialog can only be opened after
	 * setData has run.
	 */
	private Calendar mTodayCal;

	private TwoWayView mListView;
	private Spinner mCostSpinner;
	private ArrayList<String> mCostList,
			mLanguageList;
	private String mCostSelected;
	/**
	 * Slot-time checker for one day; createTimeSLotList consults it only while filtering today's
	 * slots.
	 */
	private CheckTime checkTime;
	/**
	 * Both are truncated to midnight in onCreateView, so comparing their millisecond values
	 * compares calendar days only.
	 */
	private Calendar dateCal,
			todayCal;
	/**
	 * True while createTimeSLotList is processing today's entry; only then are slots already past
	 * filtered out.
	 */
	private boolean mIsToday;

	/**
	 * Results list from the listing screen together with the index of this profile in it; setData
	 * reads distance and free status from that entry when the screen was not opened from chat.
	 */
	private ArrayList<Datum> mDataList;
	private int mPosSelected;
	private Button mCostEstimateBT,
			mChatBT;
	/**
	 * Request body for the spend estimate. The estimate button's click handler starts it, and
	 * setRequestBodyAndSendData finishes it by adding the slot ids.
	 */
	private JSONObject mCostEstimateJSONOb;
	private RatingBar mPunctualityRB,
			mAccurateProfileRB,
			mOverallSatisfactionRB;
	private Media mMedia;
	/**
	 * One PagerFragment per media item, images first (type 1), then videos (type 2); onClick
	 * checks the type to pause or start video playback.
	 */
	private ArrayList<PagerFragment> mMediaFragments;

	/**
	 * The AM and PM lists are inside the chat-request dialog; the EX pair is in the expanded
	 * availability section of the main layout.
	 */
	private RecyclerView mTimeSlotsRVAM,
			mTimeSlotsRVPM,
			mTimeSlotsRVPMEX,
			mTimeSlotsRVAMEX;
	/**
	 * Collects the slot positions sent as dateID in the estimate request; it is reset to null on
	 * every estimate click.
	 */
	private JSONArray mCostEstimateDateIT;
	private LinearLayout mProfileExpandLL;

	@Override
	@Nullable
	public View onCreateView(
			LayoutInflater pInflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		// The inflated view is kept in a field and reused, so when the fragment's view is created
		// again all setup below is skipped and the existing view is returned.
		if (mView == null) {
			mView = pInflater.inflate(
					R.layout.fragment_cyvetix_profile_expandable,
					null);

			mAppData = (AppData) getActivity().getApplicationContext();
			// Shows the notification prompt until the stored flag says it has already been asked.
			if (!Utils.getInstance().getBool("is_notification_asked_client")) {
				Utils.getInstance()
						.showNotificationPopup(
								mView,
								getActivity(),
								mAppData,
								false);
			}

			// Truncated to midnight so that the equality test in createTimeSLotList matches any
			// time on the same day.
			dateCal = Calendar.getInstance();
			dateCal.set(
					Calendar.HOUR_OF_DAY,
					0);
			dateCal.set(
					Calendar.MINUTE,
					0);
			dateCal.set(
					Calendar.SECOND,
					0);
			dateCal.set(
					Calendar.MILLISECOND,
					0);

			todayCal = Calendar.getInstance();
			todayCal.set(
					Calendar.HOUR_OF_DAY,
					0);
			todayCal.set(
					Calendar.MINUTE,
					0);
			todayCal.set(
					Calendar.SECOND,
					0);
			todayCal.set(
					Calendar.MILLISECOND,
					0);
			// initUI and prepareDynamicView read mProfileDetails and mMedia, so the arguments must
			// carry "data" and "media" for setup to work.
			Bundle uBundle = getArguments();
			if (uBundle != null) {
				mProfileDetails = (ProfileDetails) uBundle
						.getSerializable("data");
				// Concatenating with an empty string turns the numeric values into text for the
				// TextViews.
				mAge = "" + mProfileDetails.getData()
						.getAge();
				mHeight = "" + mProfileDetails.getData()
						.getHeight();
				mGender = "" + mProfileDetails.getData()
						.getGender();

				// Gender codes 1 to 3 are replaced by localized labels; any other code keeps the
				// numeric string set just above.
				switch (mProfileDetails.getData()
						.getGender()) {
					case 1:
						mGender = getString(R.string.male);
						break;
					case 2:
						mGender = getString(R.string.female);
						break;
					case 3:
						mGender = getString(R.string.trans);
						break;
				}

				mIsFromChat = uBundle
						.getBoolean("is_from_chat");

				mIdealDate = mProfileDetails.getData()
						.getMyIdealDate();
				mAboutMe = mProfileDetails.getData()
						.getAboutMe();
				mCyveTixEmail = mProfileDetails.getData()
						.getEmail();
				mRegistered = mProfileDetails.getData()
						.getCreatedAt();
				// The cast only succeeds if the profile's language list is an ArrayList at
				// runtime.
				mLanguageList = (ArrayList<String>) mProfileDetails.getData()
						.getLanguage();
				mSmoking = mProfileDetails.getData()
						.getSmoking();
				mDrinking = mProfileDetails.getData()
						.getDrinking();

				mUsername = mProfileDetails.getData()
						.getUserName();
				mMedia = (Media) uBundle
						.getSerializable("media");

				// Used only when is_from_chat is false; setData then indexes this list with pos.
				mDataList = (ArrayList<Datum>) uBundle
						.getSerializable("datum");
				mPosSelected = uBundle
						.getInt("pos");
			}

			// Created before initUI because initUI takes its list view and setData calls
			// setSelection on it.
			mKbCal = Utils.getInstance()
					.getKbCalendar(
							getActivity(),
							this,
							mView,
							null);
			initUI(mView);
		}
		return mView;
	}

	/**
	 * Rebuilds mAppData.mTimeslotDatas with one entry per availability day, in the same order, and
	 * clears the AM and PM date lists. Only slots flagged in the availability data are kept. When
	 * needToCheckTime is true, each day's date is compared with today; for today, slots that
	 * checkTime rejects for the current moment are dropped. When it is false, mIsToday is cleared
	 * so no slot is filtered by time.
	 */
	private void createTimeSLotList(boolean needToCheckTime) {
		// Labels for every slot of the day, indexed by slot number: AM slot j uses index j and PM
		// slot j uses index j + 24.
		List<String> timeSLotList = Arrays.asList(getActivity().getResources()
				.getStringArray(R.array.time_slots));
		mAppData.mTimeslotDatas.clear();
		mAppData.amDateData.clear();
		mAppData.pmDateData.clear();
		mIsToday = false;
		// AVAILABILITY LIST
		for (int i = 0; i < mAppData.mAvailabilityTimeSlotData.size(); i++) {
			TimeSlotDateData timeSlotDateData = new TimeSlotDateData();
			timeSlotDateData.date = mAppData.mAvailabilityTimeSlotData.get(i).mDate;
			if (needToCheckTime) {
				// Stored dates are month-day-year with dash separators: field 0 is the month (made
				// zero-based for Calendar), field 1 the day and field 2 the year.
				String[] dates = timeSlotDateData.date.split("-");
				dateCal.set(
						Calendar.MONTH,
						Integer.parseInt(dates[0]) - 1);
				dateCal.set(
						Calendar.DAY_OF_MONTH,
						Integer.parseInt(dates[1]));
				dateCal.set(
						Calendar.YEAR,
						Integer.parseInt(dates[2]));
				// Both calendars are at midnight, so equal millisecond values mean the same day.
				if (todayCal.getTimeInMillis() == dateCal.getTimeInMillis()) {
					mIsToday = true;
					checkTime = new CheckTime(
							getActivity(),
							Integer.parseInt(dates[1]),
							Integer.parseInt(dates[0]) - 1,
							Integer.parseInt(dates[2]));
				} else {
					mIsToday = false;
				}
			}

			for (int j = 0; j < mAppData.mAvailabilityTimeSlotData.get(i).amList
					.size(); j++) {

				// A flagged slot is kept unless the day is today and checkTime exists and rejects
				// slot index j for the current time.
				if (mAppData.mAvailabilityTimeSlotData.get(i).amList.get(j).isChecked &&
						(!mIsToday || (checkTime == null ||
								checkTime.checkCurrentTimeRange(
										Calendar.getInstance()
												.getTimeInMillis(),
										j)))) {
					TimeslotData timeslotData = new TimeslotData();
					timeslotData.isAM = true;
					timeslotData.timeSlot = timeSLotList.get(j);
					// New entries start unselected; setRequestBodyAndSendData and getParams later
					// collect whichever entries have isChecked set.
					timeslotData.isChecked = false;
					// pos is the slot's global index and is what gets sent to the server; for AM
					// it equals j.
					timeslotData.pos = j;
					timeslotData.date = mAppData.mAvailabilityTimeSlotData.get(i).mDate;
					timeSlotDateData.amTimeSlots.add(timeslotData);
				}
			}

			for (int j = 0; j < mAppData.mAvailabilityTimeSlotData.get(i).pmList
					.size(); j++) {
				// Same filter as the AM loop, but the checker is given the global index j + 24, so
				// PM slot 0 is checked as slot 24.
				if (mAppData.mAvailabilityTimeSlotData.get(i).pmList.get(j).isChecked &&
						(!mIsToday || (checkTime == null ||
								checkTime.checkCurrentTimeRange(
										Calendar.getInstance()
												.getTimeInMillis(),
										j + 24)))) {
					TimeslotData timeslotData = new TimeslotData();
					timeslotData.isAM = false;
					timeslotData.isChecked = false;
					timeslotData.timeSlot = timeSLotList.get(j + 24);
					// Example: the third PM slot (j = 2) gets pos 26 and the label at index 26.
					timeslotData.pos = j + 24;
					timeslotData.date = mAppData.mAvailabilityTimeSlotData.get(i).mDate;
					timeSlotDateData.pmTimeSlots.add(timeslotData);
				}
			}
			// Added even when no slot survived, so index i here always matches index i in the
			// availability list.
			mAppData.mTimeslotDatas.add(timeSlotDateData);
		}
	}

	/**
	 * Calendar strip in the availability section; its list view is what the scroll arrows in
	 * onClick move.
	 */
	private KBCalendar mKbCal;

	/**
	 * Binds every view, builds the media pager, wires the click listeners and then fills the data.
	 * setData must come before setChatButtonVisibility, because the latter reads the status text
	 * that setData writes.
	 */
	private void initUI(View pView) {
		((MainActivity) getActivity()).lockDrawer();
		mTypeFragment = (LinearLayout) pView.findViewById(R.id.typeFragment);
		// Adds rows to mTypeFragment, so it must run after that container is looked up.
		prepareDynamicView();
		profileLL = (LinearLayout) pView.findViewById(R.id.profileLL);
		availabilityLL = (LinearLayout) pView.findViewById(R.id.availabilityLL);
		mScrollViewRoot = (ScrollView) pView.findViewById(R.id.scrollViewRoot);
		reviewLL = (LinearLayout) pView.findViewById(R.id.reviewLL);
		mProfileIndicatorIV = (ImageView) pView.findViewById(R.id.profileIndicatorIV);
		mAvailabilityIndicatorIV = (ImageView) pView.findViewById(R.id.availabilityIndicatorIV);
		mReviewIndicatorIV = (ImageView) pView.findViewById(R.id.reviewIndicatorIV);

		mChatBT = (Button) pView.findViewById(R.id.chatBT);
		mMediaPager = (ViewPager) pView.findViewById(R.id.mediaPager);
		mDistanceTV = (TextView) pView.findViewById(R.id.distanceTV);
		mResponseRateTV = (TextView) pView.findViewById(R.id.responseRateTV);
		mTxtViewNoFreeTodayPM = (TextView) pView.findViewById(R.id.txtViewNoFreeTodayPM);
		TextView textViewReportProb = (TextView) pView.findViewById(R.id.textViewReportProb);

		noOfReviewCountTV = (TextView) pView.findViewById(R.id.noOfReviewCountTV);
		profileViewCountTV = (TextView) pView.findViewById(R.id.profileViewCountTV);
		txtProfile = (TextView) pView.findViewById(R.id.txtProfile);
		txtViewNoFreeToday = (TextView) pView.findViewById(R.id.txtViewNoFreeTodayAM);
		mAvailablityTV = (TextView) pView.findViewById(R.id.availablityTV);
		mUsernameTV = (TextView) pView.findViewById(R.id.usernameTV);
		mRegisteredOnTV = (TextView) pView.findViewById(R.id.registeredOnTV);
		mAboutMeTV = (TextView) pView.findViewById(R.id.aboutMeTV);
		mMyIdealDateTV = (TextView) pView.findViewById(R.id.myIdealDateTV);
		mDrinkingTV = (TextView) pView.findViewById(R.id.drinkingTV);
		mSmokingTV = (TextView) pView.findViewById(R.id.smokingTV);
		mEyeColorTypeTV = (TextView) pView.findViewById(R.id.eyeColorTypeTV);
		mAgeTV = (TextView) pView.findViewById(R.id.ageTV);
		mLanguageTV = (TextView) pView.findViewById(R.id.languageTV);
		mGenderTV = (TextView) pView.findViewById(R.id.genderTV);
		mHeightTV = (TextView) pView.findViewById(R.id.heightTV);
		txtReviews = (TextView) pView.findViewById(R.id.txtReviews);
		txtAvailability = (TextView) pView.findViewById(R.id.txtAvailability);
		mMonthYearTV = (TextView) pView.findViewById(R.id.monthYearTV);
		ImageView mScrollLeftIV = (ImageView) pView.findViewById(R.id.scrollLeftTV);
		ImageView mScrollRightIV = (ImageView) pView.findViewById(R.id.scrollRightTV);
		mImgViewHasNextIndicator = (ImageView) pView.findViewById(R.id.imgViewHasNextIndicator);
		imgViewHasPreviousIndicator = (ImageView) pView.findViewById(R.id.imgViewHasPreviousIndicator);
		mPunctualityRB = (RatingBar) pView.findViewById(R.id.satisfactionRB);
		mAccurateProfileRB = (RatingBar) pView.findViewById(R.id.accurateProfileRB);
		mOverallSatisfactionRB = (RatingBar) pView.findViewById(R.id.overallSatisfactionRB);

		LinearLayout mAvailabilityExpandLL = (LinearLayout) pView.findViewById(R.id.availabilityExpandLL);
		mProfileContentLL = (RelativeLayout) pView.findViewById(R.id.profileContentLL);
		mCalContainerLL = (LinearLayout) pView.findViewById(R.id.calContainerLL);
		mReviewContainerLL = (LinearLayout) pView.findViewById(R.id.reviewContainerLL);

		LinearLayout mReviewExpandLL = (LinearLayout) pView.findViewById(R.id.reviewExpandLL);
		calContainerLL = (LinearLayout) pView.findViewById(R.id.calContainerLL);
		mProfileExpandLL = (LinearLayout) pView.findViewById(R.id.profileExpandLL);

		mTimeSlotsRVAMEX = (RecyclerView) pView.findViewById(R.id.timeSlotsAMRV);
		mTimeSlotsRVPMEX = (RecyclerView) pView.findViewById(R.id.timeSlotsPMRV);

		// Shares the application's availability list by reference for dateStoredAtPos.
		mAvailabilityTimeSlotDatas = mAppData.mAvailabilityTimeSlotData;
		// Passed to the pager adapter empty; the pages themselves come from mMediaFragments.
		ArrayList<MediaTypeData> datas = new ArrayList<>();
		mMediaFragments = new ArrayList<>();
		// Image pages are added first with media type 1.
		for (int i = 0; i < mMedia.getImages()
				.size(); i++) {
			PagerFragment pagerFragment = new PagerFragment();
			Bundle bundle = new Bundle();
			bundle.putSerializable(
					"media",
					new MediaTypeData(
							mMedia.getImages()
									.get(i),
							1));
			pagerFragment.setArguments(bundle);
			mMediaFragments.add(pagerFragment);
		}
		// Video pages follow with media type 2, which onClick uses to pause and start playback.
		for (int i = 0; i < mMedia.getVideos()
				.size(); i++) {
			PagerFragment pagerFragment = new PagerFragment();
			Bundle bundle = new Bundle();
			bundle.putSerializable(
					"media",
					new MediaTypeData(
							mMedia.getVideos()
									.get(i),
							2));
			pagerFragment.setArguments(bundle);
			mMediaFragments.add(pagerFragment);
		}

		CyveTixListPagerAdapter mCyveTixListPagerAdapter = new CyveTixListPagerAdapter(
				getActivity()
						.getSupportFragmentManager(),
				datas,
				getActivity(),
				mImgViewHasNextIndicator,
				imgViewHasPreviousIndicator,
				mMediaFragments);
		mMediaPager.setAdapter(mCyveTixListPagerAdapter);
		// The arrow buttons scroll this list view of the section calendar.
		mListView = mKbCal.getListView();

		mReviewExpandLL.setOnClickListener(this);
		mScrollLeftIV.setOnClickListener(this);
		mScrollRightIV.setOnClickListener(this);
		mImgViewHasNextIndicator.setOnClickListener(this);
		imgViewHasPreviousIndicator.setOnClickListener(this);
		textViewReportProb.setOnClickListener(this);
		mChatBT.setVisibility(View.VISIBLE);
		mChatBT.setOnClickListener(this);
		mAvailabilityExpandLL.setOnClickListener(this);
		mProfileExpandLL.setOnClickListener(this);
		setTypeFace(Utils.getInstance()
				.getTypeFaceRegular(getActivity()));
		setData();
		setChatButtonVisibility();
		// All three sections start collapsed, matching the false state flags.
		setContainerDefaultVisibility();
	}

	/**
	 * Adds one row per profile filter to mTypeFragment: a 2-pixel grey divider, then a key label
	 * and a value label that each take half the width. The value shown is the option whose id
	 * equals the filter's selected value; if none matches the value stays empty, and if several
	 * match the last one wins.
	 */
	private void prepareDynamicView() {
		for (int i = 0; i < mProfileDetails.getFilter()
				.size(); i++) {
			LinearLayout linearLayout = new LinearLayout(getActivity());
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);

			// View
			View view = new View(getActivity());
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 2);
			view.setBackground(new ColorDrawable(ContextCompat.getColor(getActivity(), R.color.gray)));
			view.setLayoutParams(layoutParams);

			mTypeFragment.addView(view);

			// Left Part
			int topBottomPadding = Utils.getInstance()
					.dpToPx(getActivity(), 10);
			int leftRightPadding = Utils.getInstance()
					.dpToPx(getActivity(), 20);
			TextView textViewKey = new TextView(getActivity());
			textViewKey.setTextSize(17);
			textViewKey.setPadding(leftRightPadding, topBottomPadding, leftRightPadding, topBottomPadding);
			textViewKey.setText(mProfileDetails.getFilter()
					.get(i)
					.getKey()
					.getVal());
			textViewKey.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
			linearLayout.addView(textViewKey);
			// Width 0 with weight 1 lets the key and value split the row equally; the same params
			// object is reused for the value label.
			LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
			textViewLayoutParams.weight = 1;
			textViewKey.setLayoutParams(textViewLayoutParams);

			// Right Part
			TextView textViewValue = new TextView(getActivity());
			textViewValue.setPadding(leftRightPadding, topBottomPadding, leftRightPadding, topBottomPadding);
			for (int j = 0; j < mProfileDetails.getFilter()
					.get(i)
					.getValue()
					.size(); j++) {
				if (mProfileDetails.getFilter()
						.get(i)
						.getValue()
						.get(j)
						.getId()
						.equals(mProfileDetails.getFilter()
								.get(i)
								.getSelectedValue())) {
					textViewValue.setText(mProfileDetails.getFilter()
							.get(i)
							.getValue()
							.get(j)
							.getVal());
				}
			}
			textViewValue.setTextSize(17);
			linearLayout.addView(textViewValue);
			textViewValue.setLayoutParams(textViewLayoutParams);

			mTypeFragment.addView(linearLayout);
		}
	}

	/**
	 * Hides the chat button when the status text is proposal sent, connected or date confirmed, or
	 * when the profile's email matches the signed-in user's stored email, ignoring case. It
	 * compares the text setData wrote, so it must run after setData.
	 */
	private void setChatButtonVisibility() {
		if (mAvailablityTV.getText()
				.toString()
				.equals(getString(R.string.proposal_sent)) ||
				mAvailablityTV.getText()
						.toString()
						.equals(getString(R.string.connected)) ||
				mAvailablityTV.getText()
						.toString()
						.equals(getString(R.string.date_confirmed)) ||
				Utils.getInstance()
						.getString("email")
						.equalsIgnoreCase(mCyveTixEmail))
			mChatBT.setVisibility(View.GONE);
	}

	private void setTypeFace(Typeface pTypeFaceRegular) {
		txtProfile.setTypeface(pTypeFaceRegular);
		txtAvailability.setTypeface(pTypeFaceRegular);
		txtReviews.setTypeface(pTypeFaceRegular);
	}

	/**
	 * Fills the profile and review widgets from the fields set in onCreateView and picks distance
	 * and free status from either the profile (chat entry) or the listing entry. It also records
	 * today's date string in mDateSelected and mTodayCal.
	 */
	private void setData() {
		int datePos = 0;
		// Selects the first date in the section calendar.
		mKbCal.setSelection(datePos);

		// Counts are written only when present, so the layout's placeholder text stays when a
		// value is null.
		if (mProfileDetails.getData()
				.getProfile_view() != null)
			profileViewCountTV.setText("" + mProfileDetails.getData()
					.getProfile_view());
		if (mProfileDetails.getData()
				.getNumber_of_review() != null)
			noOfReviewCountTV.setText("" + mProfileDetails.getData()
					.getNumber_of_review());

		if (mProfileDetails.getData()
				.getResponce_rate() != null)
			mResponseRateTV.setText("" + mProfileDetails.getData()
					.getResponce_rate());

		// The cast to float is needed because RatingBar takes a float value.
		mAccurateProfileRB.setRating((float) mProfileDetails.getData()
				.getAccurate_profile());
		mOverallSatisfactionRB.setRating((float) mProfileDetails.getData()
				.getSatisfaction());
		mPunctualityRB.setRating((float) mProfileDetails.getData()
				.getPunctuality());

		// Indicator mode makes the bars display-only, so the user cannot change the ratings.
		mAccurateProfileRB.setIsIndicator(true);
		mPunctualityRB.setIsIndicator(true);
		mOverallSatisfactionRB.setIsIndicator(true);

		mAgeTV.setText(mAge);
		mHeightTV.setText(mHeight);
		mGenderTV.setText(mGender);
		mEyeColorTypeTV.setText(mEyeColor);
		mSmokingTV.setText(getSmokingDrinkingValue(mSmoking));
		mDrinkingTV.setText(getSmokingDrinkingValue(mDrinking));
		mMyIdealDateTV.setText(mIdealDate);
		mAboutMeTV.setText(mAboutMe);
		mRegisteredOnTV.setText(mRegistered);
		mUsernameTV.setText(mUsername);

		String distance;
		int free;
		// From chat the distance is a number with " km" appended and the chat button is always
		// hidden; from the listing the entry's distance string is shown as it is.
		if (mIsFromChat) {
			distance = mProfileDetails.getData()
					.getDistance() + " km";
			free = mProfileDetails.getData()
					.getFree();
			mChatBT.setVisibility(View.GONE);
		} else {
			distance = mDataList.get(mPosSelected)
					.getDistance();
			free = mDataList.get(mPosSelected)
					.getFree();
		}
		mDistanceTV.setText(distance);
		// getAvailabilityText also recolours the TextView as a side effect.
		mAvailablityTV.setText(getAvailabilityText(
				free,
				mAvailablityTV));
		int month;
		mTodayCal = Calendar.getInstance();
		month = mTodayCal.get(Calendar.MONTH);
		mDateSelected = Utils.getInstance()
				.getFormatedDateMonth(
						mTodayCal.get(Calendar.DAY_OF_MONTH),
						month)
				+ "-"
				+ mTodayCal.get(Calendar.YEAR);

		// Joins the languages into the language TextView.
		StringBuilder mLanguageBuilder = new StringBuilder();
		setSelectedLanguages(mLanguageBuilder);

		ArrayList<String> selectedAttributesType = new ArrayList<>();

		// Collects the label of each filter's selected option in filter order, to pick one out
		// below.
		if (mProfileDetails != null && mProfileDetails.getFilter()
				.size() > 0) {
			for (int i = 0; i < mProfileDetails.getFilter()
					.size(); i++) {
				for (int j = 0; j < mProfileDetails.getFilter()
						.get(i)
						.getValue()
						.size(); j++) {
					if (mProfileDetails.getFilter()
							.get(i)
							.getSelectedValue()
							.equals(mProfileDetails.getFilter()
									.get(i)
									.getValue()
									.get(j)
									.getId()))
						selectedAttributesType.add(mProfileDetails.getFilter()
								.get(i)
								.getValue()
								.get(
										j)
								.getVal());
				}
			}
			// The eye-colour field is overwritten with the fourth collected label (index 3), but
			// only when at least four filters had a matching selection.
			if (selectedAttributesType.size() > 3)
				mEyeColorTypeTV.setText(selectedAttributesType.get(3));
		}
	}

	/**
	 * Maps the free-status code to a label and sets the text colour: 0 red, 1 green, 2 blue, 3
	 * green, 4 to 6 red. Any other code returns an empty string and leaves the colour unchanged.
	 * The int argument is autoboxed to Integer and unboxed again by the switch.
	 */
	private String getAvailabilityText(
			Integer pValue,
			TextView pTxtView) {
		String mAvailabilityText = "";
		switch (pValue) {
			case 0:
				mAvailabilityText = getString(R.string.check_it_out);
				pTxtView.setTextColor(ContextCompat.getColor(
						getActivity(),
						R.color.red));
				break;
			case 1:
				mAvailabilityText = getString(R.string.free_today);
				pTxtView.setTextColor(ContextCompat.getColor(
						getActivity(),
						R.color.green));
				break;
			case 2:
				mAvailabilityText = getString(R.string.proposal_sent);
				pTxtView.setTextColor(ContextCompat.getColor(
						getActivity(),
						R.color.blue));
				break;
			case 3:
				mAvailabilityText = getString(R.string.connected);
				pTxtView.setTextColor(ContextCompat.getColor(
						getActivity(),
						R.color.green));
				break;
			case 4:
				mAvailabilityText = getString(R.string.date_confirmed);
				pTxtView.setTextColor(ContextCompat.getColor(
						getActivity(),
						R.color.red));
				break;
			case 5:
				mAvailabilityText = getString(R.string.date_proposed);
				pTxtView.setTextColor(ContextCompat.getColor(
						getActivity(),
						R.color.red));
				break;
			case 6:
				mAvailabilityText = getString(R.string.reschedule);
				pTxtView.setTextColor(ContextCompat.getColor(
						getActivity(),
						R.color.red));
				break;
		}
		return mAvailabilityText;
	}

	/**
	 * Maps code 1 to yes, 2 to no and 3 to occasionally; any other code yields an empty string.
	 * Smoking and drinking share this mapping.
	 */
	private String getSmokingDrinkingValue(int pValue) {
		String mDrinkingText = "";
		switch (pValue) {
			case 1:
				mDrinkingText = getString(R.string.yess);
				break;
			case 2:
				mDrinkingText = getString(R.string.no);
				break;
			case 3:
				mDrinkingText = getString(R.string._occasionally);
				break;
		}
		return mDrinkingText;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reports this screen to the analytics tracker each time it resumes.
		setTracker(
				mAppData.getDefaultTracker(),
				"Cyvetix Profile Screen");
	}

	/**
	 * Appends each language followed by ", ", then deletes the single character at length - 2,
	 * which is the last comma. For the languages A and B the text "A, B, " has length 6, index 4
	 * is removed, and the result is "A, B " with a trailing space. Nothing is written when the
	 * list is null or empty.
	 */
	private void setSelectedLanguages(StringBuilder pLanguageBuilder) {
		if (mLanguageList != null && mLanguageList.size() > 0) {
			for (int i = 0; i < mLanguageList.size(); i++) {
				pLanguageBuilder.append(mLanguageList.get(i) + ", ");
			}
			if (mLanguageTV != null) {
				pLanguageBuilder.replace(
						pLanguageBuilder.length() - 2,
						pLanguageBuilder.length() - 1,
						"");
				mLanguageTV.setText(pLanguageBuilder);
			}
		}
	}

	private void setContainerDefaultVisibility() {
		mProfileContentLL.setVisibility(View.GONE);
		mCalContainerLL.setVisibility(View.GONE);
		mReviewContainerLL.setVisibility(View.GONE);
	}

	/**
	 * Handles every click target bound in initUI: calendar scrolling, media paging, the three
	 * section toggles, problem reporting and the chat button.
	 */
	@Override
	public void onClick(View pView) {
		switch (pView.getId()) {
			case R.id.scrollLeftTV:
				// The left arrow scrolls by +500 and the right arrow by -500 pixels.
				mListView.scrollBy(500);
				break;
			case R.id.scrollRightTV:
				mListView.scrollBy(-500);
				break;
			case R.id.imgViewHasNextIndicator:
				// Before moving on, a playing video on the current page is paused; every link in
				// the chain is checked for null first.
				if (mMediaFragments != null && mMediaFragments.size() > 0 &&
						mMediaFragments.get(mMediaPager.getCurrentItem()) != null &&
						mMediaFragments.get(mMediaPager.getCurrentItem()).mMedia != null
						&&
						mMediaFragments.get(mMediaPager.getCurrentItem()).mMedia.type == 2
						&&
						mMediaFragments.get(mMediaPager.getCurrentItem()).mVideoViewVV != null &&
						mMediaFragments.get(mMediaPager.getCurrentItem()).mVideoViewVV.isPlaying()) {
					mMediaFragments.get(mMediaPager.getCurrentItem()).mVideoViewVV.pause();
				}
				// ViewPager clamps out-of-range indexes, so on the last page the current item
				// stays the same.
				mMediaPager.setCurrentItem(
						mMediaPager.getCurrentItem() + 1,
						true);
				// After the move, the page that is now current starts playing if it holds a video.
				if (mMediaFragments != null && mMediaFragments.size() > 0 &&
						mMediaFragments.get(mMediaPager.getCurrentItem()) != null &&
						mMediaFragments.get(mMediaPager.getCurrentItem()).mMedia != null
						&&
						mMediaFragments.get(mMediaPager.getCurrentItem()).mMedia.type == 2)
					mMediaFragments.get(mMediaPager.getCurrentItem()).playVideo();
				break;
			case R.id.imgViewHasPreviousIndicator:
				// Mirror of the next-page case, stepping back one page.
				if (mMediaFragments != null && mMediaFragments.size() > 0 &&
						mMediaFragments.get(mMediaPager.getCurrentItem()) != null &&
						mMediaFragments.get(mMediaPager.getCurrentItem()).mMedia != null
						&&
						mMediaFragments.get(mMediaPager.getCurrentItem()).mMedia.type == 2
						&&
						mMediaFragments.get(mMediaPager.getCurrentItem()).mVideoViewVV != null &&
						mMediaFragments.get(mMediaPager.getCurrentItem()).mVideoViewVV.isPlaying()) {
					mMediaFragments.get(mMediaPager.getCurrentItem()).mVideoViewVV.pause();
				}
				mMediaPager.setCurrentItem(
						mMediaPager.getCurrentItem() - 1,
						true);
				if (mMediaFragments != null && mMediaFragments.size() > 0 &&
						mMediaFragments.get(mMediaPager.getCurrentItem()) != null &&
						mMediaFragments.get(mMediaPager.getCurrentItem()).mMedia != null
						&&
						mMediaFragments.get(mMediaPager.getCurrentItem()).mMedia.type == 2)
					mMediaFragments.get(mMediaPager.getCurrentItem()).playVideo();
				break;
			case R.id.profileExpandLL:
				// Collapsing hides the content and resets the arrow; expanding animates, brings
				// the header into view inside the scroll view, shows the content and flips the
				// arrow up.
				if (mIsProfileActive) {
					mProfileContentLL.setVisibility(View.GONE);
					mIsProfileActive = false;
					mProfileExpandLL.requestLayout();
					mProfileIndicatorIV.setImageBitmap(BitmapFactory.decodeResource(
							getResources(),
							R.drawable.ic_indicator_down));
				} else {
					animateReviewLayout(mProfileContentLL);
					mScrollViewRoot.requestChildFocus(
							mProfileExpandLL,
							mProfileExpandLL);
					mProfileContentLL.setVisibility(View.VISIBLE);
					mIsProfileActive = true;
					mProfileExpandLL.requestLayout();
					mProfileIndicatorIV.setImageBitmap(BitmapFactory.decodeResource(
							getResources(),
							R.drawable.ic_indicator_up));
				}
				break;
			case R.id.availabilityExpandLL:
				// Each time the section opens, initAdapter rebuilds the slot lists from the
				// current availability data.
				if (mIsAvailableActive) {
					mCalContainerLL.setVisibility(View.GONE);
					calContainerLL.requestLayout();
					mIsAvailableActive = false;
					mAvailabilityIndicatorIV.setImageBitmap(BitmapFactory.decodeResource(
							getResources(),
							R.drawable.ic_indicator_down));

				} else {
					animateReviewLayout(calContainerLL);
					mCalContainerLL.setVisibility(View.VISIBLE);
					mIsAvailableActive = true;
					mAvailabilityIndicatorIV.setImageBitmap(BitmapFactory.decodeResource(
							getResources(),
							R.drawable.ic_indicator_up));
					initAdapter();
				}
				break;
			case R.id.reviewExpandLL:
				// The review toggle requests layout on the profile header, as the profile toggle
				// does.
				if (mIsReviewActive) {
					mReviewContainerLL.setVisibility(View.GONE);
					mIsReviewActive = false;
					mProfileExpandLL.requestLayout();
					mReviewIndicatorIV.setImageBitmap(BitmapFactory.decodeResource(
							getResources(),
							R.drawable.ic_indicator_down));
				} else {
					animateReviewLayout(mReviewContainerLL);
					mReviewContainerLL.setVisibility(View.VISIBLE);
					mIsReviewActive = true;
					mProfileExpandLL.requestLayout();
					mReviewIndicatorIV.setImageBitmap(BitmapFactory.decodeResource(
							getResources(),
							R.drawable.ic_indicator_up));
				}
				break;
			case R.id.textViewReportProb:
				new ReportProblemDialog(
						getActivity(),
						mCyveTixEmail,
						mView,
						mAppData,
						mUsernameTV.getText()
								.toString());
				break;
			// The request is refused with a message if a proposal is already pending or if this is
			// the user's own profile. Otherwise the time dialog opens only when the profile's chat
			// count is above zero; at zero the buy-chats dialog is shown instead.
			case R.id.chatBT:
				if (mAvailablityTV.getText()
						.toString()
						.equals(getString(R.string.proposal_sent)))
					Utils.getInstance()
							.showSnackBar(
									mView,
									getString(R.string.can_not_send_multiple_request));
				else {
					if (!Utils.getInstance()
							.getString("email")
							.equalsIgnoreCase(mCyveTixEmail)) {
						if (mProfileDetails.getData()
								.getChat_count() > 0) {
							showTimeDialog();
						} else {
							Utils.getInstance()
									.showBuyChatsDialog(
											getActivity(),
											mAppData,
											false,
											false);
						}
					} else
						Utils.getInstance()
								.showSnackBar(
										mView,
										getString(R.string.you_can_not_send_request));
				}
				break;
		}

	}

	/**
	 * This method is used to get default cost.
	 */
	private void getCostEstimateService(JSONObject pJsonObjectRequest) {
		// Shows the progress dialog; both callbacks hide it, but only while the fragment is
		// visible.
		Utils.getInstance()
				.customProgressDialog(getActivity());

		// POSTs the estimate body built by setRequestBodyAndSendData, together with the auth token
		// header.
		JSONRequestService jsonObjectRequest = new JSONRequestService(
				Request.Method.POST,
				Constants.BASE_URL + "/willing_to_spend",
				pJsonObjectRequest,
				getHeader(),
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						if (isVisible()) {
							Utils.getInstance()
									.hideDialog();
							Logger.e(
									TAG,
									response.toString());
							Gson mGsonInstance = Utils.getInstance()
									.getGson();
							Type type = new TypeToken<WillingToSpendResponse>() {
							}.getType();
							WillingToSpendResponse login = mGsonInstance.fromJson(
									response.toString(),
									type);
							// Status 1 swaps the estimate button for the spend picker and the
							// request-chat area. Any other status shows the server's message, and
							// a null parse result shows a generic not-responding toast.
							if (login != null) {
								if (login.getStatus() == 1) {
									mCostEstimLL.setVisibility(View.VISIBLE);
									mCostEstimateBT.setVisibility(View.GONE);
									mCostList = new ArrayList<>();
									for (
											int i = 0; i < login.getWillingSpend()
											.size(); i++) {
										// Each option is the stored currency symbol, a space and
										// the amount, and that string is later sent as
										// willing_spend.
										mCostList.add(
												i,
												Utils.getInstance()
														.getString("currency_symbol") + " " + String.valueOf(login.getWillingSpend()
														.get(i)));
									}

									ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(
											getActivity(),
											android.R.layout.simple_list_item_1,
											mCostList);
									dataAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
									mCostSpinner.setAdapter(dataAdapter);
									mRequestChatLL.setVisibility(View.VISIBLE);
									mCostSpinner.setOnItemSelectedListener(CyveTixProfileExpandableFragment.this);
									// The spinner starts on its third option, so the response must
									// hold at least four amounts for the get(3) below to succeed.
									mCostSpinner.setSelection(2);
									mCostSelected = mCostList.get(3);
									// The slot lists are redrawn for the dialog's selected day
									// with false as the last adapter argument, where the
									// date-select path passes true; the check skips this when the
									// index holds the not-found value.
									if (mDialogCalendarDatePos != 50) {
										if (mAppData.mTimeslotDatas.get(mDialogCalendarDatePos).amTimeSlots.size() > 0) {
											mTimeSlotsRVAM.setVisibility(View.VISIBLE);
											mTimeSlotsRVAM.setAdapter(new ConsecutiveAMTimeSlotAdapter(
													getActivity(),
													mAppData,
													mDialogCalendarDatePos,
													kbCalendar,
													false));
										}

										if (mAppData.mTimeslotDatas.get(mDialogCalendarDatePos).pmTimeSlots.size() > 0) {
											mTimeSlotsRVPM.setVisibility(View.VISIBLE);
											mTimeSlotsRVPM.setAdapter(new ConsecutivePMTimeSlotAdapter(
													getActivity(),
													mAppData,
													mDialogCalendarDatePos,
													kbCalendar,
													false));
										}
									}
								} else {
									Utils.getInstance()
											.showToast(
													login.getMessage(),
													getActivity());
								}
							} else {
								Utils.getInstance()
										.showToast(
												getString(R.string.server_not_responding),
												getActivity());
							}
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (isVisible()) {
							Utils.getInstance()
									.hideDialog();
							Logger.e(
									TAG,
									error.toString());
							Utils.getInstance()
									.showToast(
											getString(R.string.unable_to_connect_to_server),
											getActivity());
						}
					}
				}
		);
		// Each attempt times out after 10000 ms.
		jsonObjectRequest.setRetryPolicy(new RetryPolicy() {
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

		Utils.getInstance()
				.getRequestQueue(getActivity())
				.add(jsonObjectRequest);
	}

	/**
	 * Every request carries the stored auth token under the "token" header.
	 */
	private Map<String, String> getHeader() {
		Map<String, String> mHeaderParams = new HashMap<>();
		mHeaderParams.put(
				"token",
				Utils.getInstance()
						.getString("auth_token"));
		return mHeaderParams;

	}

	/**
	 * Attaches and starts the slide-down animation on the section being expanded.
	 */
	private void animateReviewLayout(View pLinearLayout) {
		Animation animSlideDown = AnimationUtils.loadAnimation(
				getActivity(),
				R.anim.anim_slide_down_expand);

		pLinearLayout.setAnimation(animSlideDown);
		animSlideDown.start();
	}

	/**
	 * Section-calendar callback. It stores the picked date string, finds that date's index with
	 * dateStoredAtPos and fills the AM and PM lists of the expanded section. Index 0 is handled by
	 * initAdapter, which rebuilds the lists and shows today's slots. For any other index, each
	 * half shows its list at 400 dp when the date was found and has slots. Otherwise the list is
	 * made invisible at a height of 200 pixels and the no-free text appears.
	 */
	@Override
	public void onDateSelect(Date argDate, int position, boolean isManuallySelected) {
		mIsDataFound = false;
		Calendar dateCal = Calendar.getInstance();
		dateCal.setTime(argDate);
		int month = dateCal.get(Calendar.MONTH);
		mDateSelected = Utils.getInstance()
				.getFormatedDateMonth(
						dateCal.get(Calendar.DAY_OF_MONTH),
						month)
				+ "-"
				+ dateCal.get(Calendar.YEAR);
		// Also sets mIsDataFound, which the branches below read.
		mSelectedDatePos = dateStoredAtPos();
		if (mSelectedDatePos == 0) {
			initAdapter();
		} else {
			if (mIsDataFound) {
				// The index comes from the availability list but is used on mTimeslotDatas; this
				// works because createTimeSLotList keeps one entry per availability day in the
				// same order. The size check guards against an empty or shorter rebuilt list.
				if (mSelectedDatePos != 50 &&
						mAppData.mTimeslotDatas.size() > mSelectedDatePos &&
						mAppData.mTimeslotDatas.get(mSelectedDatePos).amTimeSlots.size() > 0) {
					mTimeSlotsRVAMEX.setVisibility(View.VISIBLE);
					// The 400 is converted from dp, while the collapsed height of 200 below is set
					// in raw pixels.
					mTimeSlotsRVAMEX.getLayoutParams().height = Utils.getInstance()
							.dpToPx(getActivity(), 400);

					mTimeSlotsRVAMEX.setLayoutManager(new LinearLayoutManager(
							getActivity(),
							LinearLayoutManager.VERTICAL,
							false));
					mTimeSlotsRVAMEX.setAdapter(new AvailabiltyExpandableAdapter(
							getActivity(),
							mAppData,
							mSelectedDatePos,
							true));
					mTimeSlotsRVAMEX.requestLayout();
					txtViewNoFreeToday.setVisibility(View.GONE);
				} else {
					// INVISIBLE keeps the list's 200-pixel space, unlike GONE.
					mTimeSlotsRVAMEX.setVisibility(View.INVISIBLE);
					mTimeSlotsRVAMEX.getLayoutParams().height = 200;
					mTimeSlotsRVAMEX.requestLayout();
					txtViewNoFreeToday.setVisibility(View.VISIBLE);
				}

			} else {
				mTimeSlotsRVAMEX.setVisibility(View.INVISIBLE);
				txtViewNoFreeToday.setVisibility(View.VISIBLE);
				mTimeSlotsRVAMEX.getLayoutParams().height = 200;
				mTimeSlotsRVAMEX.requestLayout();
			}

			if (mIsDataFound) {
				if (mSelectedDatePos != 50 &&
						mAppData.mTimeslotDatas.size() > mSelectedDatePos &&
						mAppData.mTimeslotDatas.get(mSelectedDatePos).pmTimeSlots.size() > 0) {
					mTimeSlotsRVPMEX.setVisibility(View.VISIBLE);
					mTimeSlotsRVPMEX.getLayoutParams().height = Utils.getInstance()
							.dpToPx(getActivity(), 400);

					mTimeSlotsRVPMEX.setLayoutManager(new LinearLayoutManager(
							getActivity(),
							LinearLayoutManager.VERTICAL,
							false));
					mTimeSlotsRVPMEX.setAdapter(new AvailabiltyExpandableAdapter(
							getActivity(),
							mAppData,
							mSelectedDatePos,
							false));
					mTimeSlotsRVPMEX.requestLayout();
					mTxtViewNoFreeTodayPM.setVisibility(View.GONE);
				} else {
					mTimeSlotsRVPMEX.setVisibility(View.INVISIBLE);
					mTimeSlotsRVPMEX.getLayoutParams().height = 200;
					mTimeSlotsRVPMEX.requestLayout();
					mTxtViewNoFreeTodayPM.setVisibility(View.VISIBLE);
				}
			} else {
				mTimeSlotsRVPMEX.setVisibility(View.INVISIBLE);
				mTxtViewNoFreeTodayPM.setVisibility(View.VISIBLE);
				mTimeSlotsRVPMEX.getLayoutParams().height = 200;
				mTimeSlotsRVPMEX.requestLayout();
			}
		}
	}

	/**
	 * Rebuilds the slot lists without the time-of-day filter, finds today's entry and fills the
	 * expanded section's AM and PM lists for it. When today has no slots in a half, the no-free
	 * text appears only while the availability section is open.
	 */
	private void initAdapter() {
		createTimeSLotList(false);
		Calendar dateCal = Calendar.getInstance();
		final int month = dateCal.get(Calendar.MONTH);
		String currentSelectedDate = Utils.getInstance()
				.getFormatedDateMonth(
						dateCal.get(Calendar.DAY_OF_MONTH),
						month)
				+ "-"
				+ dateCal.get(Calendar.YEAR);
		// Returns the not-found value when today is absent from the rebuilt list, and both
		// branches below then take the empty path.
		final int pos = getPositionDateSelected(currentSelectedDate);
		if (pos != 50 && mAppData.mTimeslotDatas.size() > pos &&
				mAppData.mTimeslotDatas.get(pos).amTimeSlots.size() > 0) {
			mTodayCal = Calendar.getInstance();
			checkTime = new CheckTime(
					getActivity(),
					mTodayCal.get(Calendar.DAY_OF_MONTH),
					mTodayCal.get(Calendar.MONTH),
					mTodayCal.get(Calendar.YEAR));

			AvailabiltyExpandableAdapter mAMAdapter = new AvailabiltyExpandableAdapter(
					getActivity(),
					mAppData,
					pos,
					true);
			mTimeSlotsRVAMEX.setVisibility(View.VISIBLE);
			txtViewNoFreeToday.setVisibility(View.INVISIBLE);
			mTimeSlotsRVAMEX.setLayoutManager(new LinearLayoutManager(
					getActivity(),
					LinearLayoutManager.VERTICAL,
					false));
			mTimeSlotsRVAMEX.setAdapter(mAMAdapter);

		} else {
			if (mIsAvailableActive) {
				txtViewNoFreeToday.setVisibility(View.VISIBLE);
				mTimeSlotsRVAMEX.requestLayout();
			}

		}

		if (pos != 50 && mAppData.mTimeslotDatas.size() > pos &&
				mAppData.mTimeslotDatas.get(pos).pmTimeSlots.size() > 0) {
			mTodayCal = Calendar.getInstance();
			checkTime = new CheckTime(
					getActivity(),
					mTodayCal.get(Calendar.DAY_OF_MONTH),
					mTodayCal.get(Calendar.MONTH),
					mTodayCal.get(Calendar.YEAR));
			AvailabiltyExpandableAdapter mPMAdapter = new AvailabiltyExpandableAdapter(
					getActivity(),
					mAppData,
					pos,
					false);
			mTimeSlotsRVPMEX.setVisibility(View.VISIBLE);
			mTxtViewNoFreeTodayPM.setVisibility(View.INVISIBLE);
			mTimeSlotsRVPMEX.setLayoutManager(new LinearLayoutManager(
					getActivity(),
					LinearLayoutManager.VERTICAL,
					false));
			mTimeSlotsRVPMEX.setAdapter(mPMAdapter);
			// Unlike the AM list, the PM list is also stretched to match its parent here.
			mTimeSlotsRVPMEX.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
			mTimeSlotsRVPMEX.requestLayout();
		} else {
			if (mIsAvailableActive) {
				mTxtViewNoFreeTodayPM.setVisibility(View.VISIBLE);
				mTimeSlotsRVPMEX.requestLayout();
			}
		}
	}

	/**
	 * Scans the availability list for mDateSelected and sets mIsDataFound when it matches. It
	 * stops at the first mismatch after a match, so for a run of equal dates it returns the last
	 * index of the first run, and 50 with mIsDataFound false when no date matches. Example: dates
	 * A, A, B searched for A returns 1.
	 */
	private int dateStoredAtPos() {
		int pos = 50;
		for (int i = 0; i < mAvailabilityTimeSlotDatas.size(); i++) {
			if (mAvailabilityTimeSlotDatas.get(i).mDate.equals(mDateSelected)) {
				mIsDataFound = true;
				pos = i;
				Logger.e(
						TAG,
						"onDateSelected In LOOP isDataFound " + mIsDataFound
								+ " at pos " + i);
			} else {
				if (mIsDataFound)
					break;
				mIsDataFound = false;
				pos = 50;
			}
		}
		return pos;
	}

	/**
	 * Shows the month name with its first letter capitalized, followed by the four-digit year, for
	 * the date the strip has scrolled to.
	 */
	@Override
	public void onListScroll(final Date date) {
		if (mMonthYearTV != null)
			mMonthYearTV.setText(Utils.getInstance()
					.toSentenceCase(DateFormat
							.format(
									"MMMM",
									date)
							.toString())
					+ " " + DateFormat.format(
					"yyyy",
					date));
	}

	/**
	 * Builds and shows the non-cancelable chat-request dialog. It rebuilds the slot lists with
	 * today's past slots filtered out, wires a dialog calendar whose selection redraws the AM and
	 * PM lists, and preloads today's slots. The user then asks for a cost estimate, picks a spend
	 * amount and requests the chat. mTodayCal must already be set by setData.
	 */
	private void showTimeDialog() {
		checkTime = new CheckTime(
				getActivity(),
				mTodayCal.get(Calendar.DAY_OF_MONTH),
				mTodayCal.get(Calendar.MONTH),
				mTodayCal.get(Calendar.YEAR));
		// True enables the current-time filter, so slots of today that checkTime rejects are left
		// out.
		createTimeSLotList(true);

		mChatRequestDialog = new Dialog(getActivity());
		DialogOpened dialogOpened = new DialogOpened();
		dialogOpened.dialog = mChatRequestDialog;
		// Registering the dialog in the shared list lets other code see it; the close and success
		// paths later mark its entry as no longer visible.
		mAppData.mDialogsList.add(dialogOpened);
		mChatRequestDialog.getWindow()
				.setBackgroundDrawable(new ColorDrawable(0));
		mChatRequestDialog.getWindow().getAttributes().windowAnimations =
				R.style.DialogAnimation;

		View mDialogView = LayoutInflater.from(getActivity())
				.inflate(
						R.layout.dialog_chat_request_time_select,
						null);
		// requestFeature must be called before setContentView, or Android throws.
		mChatRequestDialog.getWindow()
				.requestFeature(Window.FEATURE_NO_TITLE);
		mChatRequestDialog.setContentView(mDialogView);
		ImageView scrollLeftTV = (ImageView) mChatRequestDialog.findViewById(R.id.scrollLeftTV);
		ImageView scrollRightTV = (ImageView) mChatRequestDialog.findViewById(R.id.scrollRightTV);
		ImageView crossTV = (ImageView) mChatRequestDialog.findViewById(R.id.crossTV);
		// A local view that shadows the field of the same name, so the dialog's month header is
		// updated independently of the section's.
		final TextView mMonthYearTV = (TextView) mChatRequestDialog.findViewById(R.id.monthYearTV);

		mTimeSlotsRVAM = (RecyclerView) mChatRequestDialog.findViewById(R.id.timeSlotsAMRV);
		mTimeSlotsRVPM = (RecyclerView) mChatRequestDialog.findViewById(R.id.timeSlotsPMRV);
		mTxtViewNoFreePMToday = (TextView) mChatRequestDialog.findViewById(R.id.txtViewNoFreeTodayPM);
		mTxtViewNoFreeAMToday = (TextView) mChatRequestDialog.findViewById(R.id.txtViewNoFreeTodayAM);

		mCostEstimateBT = (Button) mChatRequestDialog.findViewById(R.id.costEstimateBT);
		Button editSelectionBT = (Button) mChatRequestDialog.findViewById(R.id.editSelection);
		Button requestChatBT = (Button) mChatRequestDialog.findViewById(R.id.requestChatBT);
		mRequestChatLL = (LinearLayout) mChatRequestDialog.findViewById(R.id.requestChatLL);
		mCostEstimLL = (LinearLayout) mChatRequestDialog.findViewById(R.id.costEstimLL);
		mCostSpinner = (Spinner) mChatRequestDialog.findViewById(R.id.costSpinner);

		// The spend and request areas stay hidden until a successful estimate response reveals
		// them.
		mCostEstimLL.setVisibility(View.GONE);
		mRequestChatLL.setVisibility(View.GONE);
		// Edit selection returns to the estimate step: it clears the spend options, hides the
		// spend and request areas, shows the estimate button again and redraws the current day's
		// slot lists.
		editSelectionBT.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCostList.clear();
				mCostEstimLL.setVisibility(View.GONE);
				mRequestChatLL.setVisibility(View.GONE);
				mCostEstimateBT.setVisibility(View.VISIBLE);
				if (mDialogCalendarDatePos != 50) {
					if (mAppData.mTimeslotDatas.get(mDialogCalendarDatePos).amTimeSlots.size() > 0) {
						mTimeSlotsRVAM.setVisibility(View.VISIBLE);
						mTimeSlotsRVAM.setAdapter(new ConsecutiveAMTimeSlotAdapter(
								getActivity(),
								mAppData,
								mDialogCalendarDatePos,
								kbCalendar,
								true));
					}

					if (mAppData.mTimeslotDatas.get(mDialogCalendarDatePos).pmTimeSlots.size() > 0) {
						mTimeSlotsRVPM.setVisibility(View.VISIBLE);
						mTimeSlotsRVPM.setAdapter(new ConsecutivePMTimeSlotAdapter(
								getActivity(),
								mAppData,
								mDialogCalendarDatePos,
								kbCalendar,
								true));
					}
				}

			}
		});
		// The chat request is sent only when a connection is available; otherwise the connection
		// dialog is shown.
		requestChatBT.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Utils.getInstance()
						.isInternetAvailable(getActivity())) {
					requestChatService();
				} else {
					Utils.getInstance()
							.showConnectionDialog(getActivity());
				}
			}
		});

		// Starts a fresh estimate body with the profile email. With a stored currency code, it
		// adds that code and sends the selected slots at once. Without one, it starts a background
		// address lookup from the stored latitude and longitude, and sending waits for another
		// path. Parsing the stored coordinates throws NumberFormatException if they are not
		// numeric.
		mCostEstimateBT.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCostEstimateJSONOb = new JSONObject();
				mCostEstimateDateIT = null;

				try {
					mCostEstimateJSONOb.put(
							"email",
							mCyveTixEmail);
					if (Utils.getInstance()
							.getString("currency_code").isEmpty()) {

						new GetAddressAsync(
								new LatLng(
										Double.parseDouble(Utils.getInstance()
												.getString("lat")),
										Double.parseDouble(Utils.getInstance()
												.getString("long"))),
								new Geocoder(getActivity()),
								getActivity(),
								true).execute();
					} else {
						mCostEstimateJSONOb.put(
								"user_currency",
								Utils.getInstance()
										.getString("currency_code"));
						mCostEstimateDateIT = new JSONArray();
						setRequestBodyAndSendData(mChatRequestDialog.getCurrentFocus());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});
		// Midnight today, used to tell whether the date picked in the dialog is today.
		final Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		kbCalendar = Utils.getInstance().getKbCalendar(getActivity(), new KBCalendar.IKBAgendaEvent() {
			@Override
			public void onDateSelect(Date date, int position, boolean isManual) {
				mIsToday = false;
				// Dialog calendar dates equal to midnight today set mIsToday.
				if (date.getTime() == calendar.getTime()
						.getTime()) {
					mIsToday = true;
				}
				Calendar dateCal = Calendar.getInstance();
				dateCal.setTime(date);
				final int month = dateCal.get(Calendar.MONTH);
				String currentSelectedDate = Utils.getInstance()
						.getFormatedDateMonth(
								dateCal.get(Calendar.DAY_OF_MONTH),
								month) + "-" + dateCal.get(Calendar.YEAR);
				mDateSelectedDialogText = currentSelectedDate;

				// When the date is absent, both lists are emptied and both no-free labels appear;
				// mDialogCalendarDatePos then keeps its previous value.
				int pos = getPositionDateSelected(currentSelectedDate);
				if (pos == 50) {
					mTimeSlotsRVAM.setAdapter(null);
					mTimeSlotsRVPM.setAdapter(null);
					mTxtViewNoFreePMToday.setVisibility(View.VISIBLE);
					mTxtViewNoFreeAMToday.setVisibility(View.VISIBLE);
				} else {
					mDialogCalendarDatePos = pos;
					if (pos != 50 &&
							mAppData.mTimeslotDatas.size() > 0 &&
							mAppData.mTimeslotDatas.get(pos).amTimeSlots.size() > 0
							) {
						mTxtViewNoFreeAMToday.setVisibility(View.INVISIBLE);
					} else {
						mTimeSlotsRVAM.setVisibility(View.INVISIBLE);
						mTxtViewNoFreeAMToday.setVisibility(View.VISIBLE);
					}

					if (pos != 50 &&
							mAppData.mTimeslotDatas.size() > 0 &&
							mAppData.mTimeslotDatas.get(pos).pmTimeSlots.size() > 0
							) {
						mTxtViewNoFreePMToday.setVisibility(View.INVISIBLE);
					} else {
						mTimeSlotsRVPM.setVisibility(View.INVISIBLE);
						mTxtViewNoFreePMToday.setVisibility(View.VISIBLE);
					}

					// Shows each half with a fresh adapter bound to this day's index, or hides it
					// and shows that half's no-free label.
					if (pos != 50 && mAppData.mTimeslotDatas.size() > 0) {
						if (mAppData.mTimeslotDatas.get(pos).amTimeSlots.size() > 0) {
							mTimeSlotsRVAM.setVisibility(View.VISIBLE);
							mTxtViewNoFreeAMToday.setVisibility(View.INVISIBLE);
							mTimeSlotsRVAM.setLayoutManager(new LinearLayoutManager(
									getActivity(),
									LinearLayoutManager.VERTICAL,
									false));
							mTimeSlotsRVAM.setAdapter(new ConsecutiveAMTimeSlotAdapter(
									getActivity(),
									mAppData,
									pos,
									kbCalendar,
									true));
						} else {
							mTimeSlotsRVAM.setVisibility(View.INVISIBLE);
							mTxtViewNoFreeAMToday.setVisibility(View.VISIBLE);
						}

						if (mAppData.mTimeslotDatas.get(pos).pmTimeSlots.size() > 0) {
							mTimeSlotsRVPM.setVisibility(View.VISIBLE);
							mTxtViewNoFreePMToday.setVisibility(View.INVISIBLE);
							mTimeSlotsRVPM.setLayoutManager(new LinearLayoutManager(
									getActivity(),
									LinearLayoutManager.VERTICAL,
									false));
							mTimeSlotsRVPM.setAdapter(new ConsecutivePMTimeSlotAdapter(
									getActivity(),
									mAppData,
									pos,
									kbCalendar,
									true));
						} else {
							mTimeSlotsRVPM.setVisibility(View.INVISIBLE);
							mTxtViewNoFreePMToday.setVisibility(View.VISIBLE);
						}
					} else {
						mTimeSlotsRVPM.setVisibility(View.INVISIBLE);
						mTimeSlotsRVAM.setVisibility(View.INVISIBLE);
						mTxtViewNoFreePMToday.setVisibility(View.VISIBLE);
						mTxtViewNoFreeAMToday.setVisibility(View.VISIBLE);
					}

				}
			}

			// The dialog's header shows month and year as formatted, without the sentence-casing
			// used in the section header.
			@Override
			public void onListScroll(Date date) {
				if (mMonthYearTV != null)
					mMonthYearTV.setText(DateFormat.format(
							"MMMM",
							date)
							+ " " + DateFormat.format(
							"yyyy",
							date));
			}
		}, mDialogView, null);
		final TwoWayView twoWayView = kbCalendar.getListView();

		Calendar todayCal = Calendar.getInstance();
		int month = todayCal.get(Calendar.MONTH);
		// The dialog opens on today: the same day string is built and stored as the dialog's
		// selected date text.
		String currentSelectedDate = Utils.getInstance().getFormatedDateMonth(
				todayCal.get(Calendar.DAY_OF_MONTH),
				month)
				+ "-" + todayCal.get(Calendar.YEAR);
		mDateSelectedDialogText = currentSelectedDate;
		final int pos = getPositionDateSelected(currentSelectedDate);
		// Both halves start with today's slots when present, otherwise hidden with their no-free
		// labels.
		if (pos != 50 &&
				mAppData.mTimeslotDatas.size() > 0 &&
				mAppData.mTimeslotDatas.get(pos).amTimeSlots.size() > 0
				) {
			mTimeSlotsRVAM.setVisibility(View.VISIBLE);
			mTxtViewNoFreeAMToday.setVisibility(View.INVISIBLE);
			mTimeSlotsRVAM.setLayoutManager(new LinearLayoutManager(
					getActivity(),
					LinearLayoutManager.VERTICAL,
					false));
			mTimeSlotsRVAM.setAdapter(new ConsecutiveAMTimeSlotAdapter(
					getActivity(),
					mAppData,
					pos,
					kbCalendar,
					true));
		} else {
			mTimeSlotsRVAM.setVisibility(View.INVISIBLE);
			mTxtViewNoFreeAMToday.setVisibility(View.VISIBLE);
		}

		if (pos != 50 &&
				mAppData.mTimeslotDatas.size() > 0 &&
				mAppData.mTimeslotDatas.get(pos).pmTimeSlots.size() > 0
				) {
			mTimeSlotsRVPM.setVisibility(View.VISIBLE);
			mTxtViewNoFreePMToday.setVisibility(View.INVISIBLE);
			mTimeSlotsRVPM.setLayoutManager(new LinearLayoutManager(
					getActivity(),
					LinearLayoutManager.VERTICAL,
					false));
			mTimeSlotsRVPM.setAdapter(new ConsecutivePMTimeSlotAdapter(
					getActivity(),
					mAppData,
					pos,
					kbCalendar,
					true));
		} else {
			mTimeSlotsRVPM.setVisibility(View.INVISIBLE);
			mTxtViewNoFreePMToday.setVisibility(View.VISIBLE);
		}

		// Same scroll distances as the section arrows, applied to the dialog calendar's list.
		scrollLeftTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				twoWayView.scrollBy(500);
			}
		});

		scrollRightTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				twoWayView.scrollBy(-500);
			}
		});

		// The cross is the only manual way out, since the dialog is not cancelable. It dismisses
		// the dialog, marks its registry entry as no longer visible, clears the open flag and
		// empties the shared slot lists. Everything runs only while the fragment is attached to an
		// activity.
		crossTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isAdded()) {
					if (getActivity() != null) {
						if (mChatRequestDialog.isShowing()) {
							mChatRequestDialog.dismiss();
						}
						for (
								DialogOpened dialog : ((AppData) getActivity()
								.getApplicationContext()).mDialogsList) {
							if (dialog.dialog == mChatRequestDialog) {
								dialog.wasVisible = false;
							}
						}
						mIsChatRequestDialogOpen = false;
						mAppData.mTimeslotDatas.clear();
					}
				}
			}
		});
		mChatRequestDialog.setCancelable(false);
		// Selects the first date in the dialog calendar before showing it.
		kbCalendar.setSelection(0);
		mChatRequestDialog.show();
		mIsChatRequestDialogOpen = true;

	}

	/**
	 * Gathers the global pos of every checked slot across all days into mCostEstimateDateIT; for
	 * example, a checked third PM slot adds 26. With nothing checked it only shows a toast.
	 * Otherwise it stores the array as dateID and posts the estimate when online. It needs
	 * mCostEstimateDateIT to be a fresh array, as the estimate button's handler creates it.
	 */
	private void setRequestBodyAndSendData(View view) {
		boolean somethingSelected = false;
		for (int i = 0; i < mAppData.mTimeslotDatas.size(); i++) {
			for (int j = 0; j < mAppData.mTimeslotDatas.get(i).amTimeSlots.size(); j++) {
				if (mAppData.mTimeslotDatas.get(i).amTimeSlots.get(j).isChecked) {
					somethingSelected = true;
					Logger.e(
							TAG,
							"Selected Slots index ==> " + j);
					mCostEstimateDateIT.put(mAppData.mTimeslotDatas.get(i).amTimeSlots.get(j).pos);

				}
			}
			for (int j = 0; j < mAppData.mTimeslotDatas.get(i).pmTimeSlots.size(); j++) {
				if (mAppData.mTimeslotDatas.get(i).pmTimeSlots.get(j).isChecked) {
					somethingSelected = true;
					Logger.e(
							TAG,
							"Selected Slots index ==> " + j);
					mCostEstimateDateIT.put(mAppData.mTimeslotDatas.get(i).pmTimeSlots.get(j).pos);
				}
			}
		}
		if (!somethingSelected) {
			Utils.getInstance()
					.showToast(
							getString(R.string.please_select_time_of_your_date),
							getActivity());
		} else {
			try {
				mCostEstimateJSONOb.put(
						"dateID",
						mCostEstimateDateIT);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (Utils.getInstance()
					.isInternetAvailable(getActivity())) {
				getCostEstimateService(mCostEstimateJSONOb);
			} else {
				Utils.getInstance()
						.showConnectionDialog(getActivity());
			}
		}
	}

	/**
	 * POSTs the chat request built by getParams. On status 1 it logs an AppsFlyer event, closes
	 * the dialog, marks its registry entry not visible, saves the sent flag and shows the
	 * confirmation dialog. Status 0 shows the server's message, and other statuses do nothing.
	 * Callbacks run only while the fragment is visible.
	 */
	private void requestChatService() {
		Utils.getInstance()
				.customProgressDialog(getActivity());

		JSONRequestService jsonStringRequest = new JSONRequestService(
				Request.Method.POST,
				Constants.BASE_URL + "/chat_request",
				getParams(),
				getHeader(),
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						if (isVisible()) {
							Utils.getInstance()
									.hideDialog();
							Logger.e(
									TAG,
									response.toString());
							Gson mGsonInstance = Utils.getInstance()
									.getGson();
							Type type = new TypeToken<ChatRequestResponse>() {
							}.getType();
							ChatRequestResponse chatRequestResponse = mGsonInstance.fromJson(
									response.toString(),
									type);
							if (chatRequestResponse.getStatus() == 1) {
								AppsFlyerLib.getInstance()
										.trackEvent(
												getActivity(),
												"Chat Request Sent",
												null);
								if (mChatRequestDialog.isShowing()) {
									mChatRequestDialog.dismiss();
									for (
											DialogOpened dialog : ((AppData) getActivity()
											.getApplicationContext()).mDialogsList) {
										if (dialog.dialog == mChatRequestDialog) {
											dialog.wasVisible = false;
										}
									}
								}
								Utils.getInstance()
										.saveBool(
												"is_chat_request_sent",
												true);
								Utils.getInstance()
										.showChatRequestSentDialog(getActivity());

							} else if (chatRequestResponse.getStatus() == 0) {
								Utils.getInstance()
										.showToast(
												chatRequestResponse.getMessage(),
												getActivity());
							}
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (isVisible()) {
							Utils.getInstance()
									.hideDialog();
							if (mView != null)
								Utils.getInstance()
										.showToast(
												getString(R.string.server_not_responding),
												getActivity());
						}
					}
				}
		);
		// Each attempt times out after 10000 ms, as with the estimate request.
		jsonStringRequest.setRetryPolicy(new RetryPolicy() {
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

		Utils.getInstance()
				.getRequestQueue(getActivity())
				.add(jsonStringRequest);
	}

	/**
	 * Builds the chat-request body: email, language, the chosen spend string with its currency
	 * symbol, and a dates object. Unlike the estimate, dateID holds checked slot positions for the
	 * dialog's selected day only, read through mDialogCalendarDatePos, so that index must be valid
	 * in mTimeslotDatas. A JSONException is printed and the partly built object is still returned.
	 */
	private JSONObject getParams() {
		JSONObject mJsonObjectParams = new JSONObject();
		try {
			mJsonObjectParams.put(
					"email",
					mCyveTixEmail);
			mJsonObjectParams.put(
					"language",
					getLanguage());
			mJsonObjectParams.put(
					"willing_spend",
					mCostSelected);

			JSONObject mJsonObjectDates = new JSONObject();
			mJsonObjectDates.put(
					"date",
					mDateSelectedDialogText);

			JSONArray mJsonArrayDateIDs = new JSONArray();
			for (int i = 0; i < mAppData.mTimeslotDatas.get(mDialogCalendarDatePos).amTimeSlots.size(); i++) {
				if (mAppData.mTimeslotDatas.get(mDialogCalendarDatePos).amTimeSlots.get(i).isChecked)
					mJsonArrayDateIDs.put(mAppData.mTimeslotDatas.get(mDialogCalendarDatePos).amTimeSlots.get(i).pos);
			}

			for (int i = 0; i < mAppData.mTimeslotDatas.get(mDialogCalendarDatePos).pmTimeSlots.size(); i++) {
				if (mAppData.mTimeslotDatas.get(mDialogCalendarDatePos).pmTimeSlots.get(i).isChecked)
					mJsonArrayDateIDs.put(mAppData.mTimeslotDatas.get(mDialogCalendarDatePos).pmTimeSlots.get(i).pos);
			}
			mJsonObjectDates.put(
					"dateID",
					mJsonArrayDateIDs);

			mJsonObjectParams.put(
					"dates",
					mJsonObjectDates);
		} catch (JSONException pE) {
			pE.printStackTrace();
		}
		Logger.e(
				TAG,
				mJsonObjectParams.toString());
		return mJsonObjectParams;
	}

	// Returns 50 when the date is not in the time slot list.
	private int getPositionDateSelected(String currentSelectedDate) {
		// Same scan as dateStoredAtPos but over the rebuilt slot lists; for a run of equal dates
		// it returns the last index of the first run.
		boolean isDateFound = false;
		int pos = 50;
		for (int i = 0; i < mAppData.mTimeslotDatas.size(); i++) {
			if (mAppData.mTimeslotDatas.get(i).date.equals(currentSelectedDate)) {
				isDateFound = true;
				pos = i;
			} else {
				if (isDateFound)
					break;
				isDateFound = false;
				pos = 50;

			}
		}
		return pos;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Stores the chosen spend string, which getParams sends as willing_spend; the guard ignores
	 * calls before the options exist.
	 */
	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
		if (mCostList != null && mCostList.size() > 0)
			mCostSelected = mCostList.get(position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Address-lookup callback; the country data and position are ignored, and the slot selection
	 * is sent only when the chat dialog is not showing.
	 */
	@Override
	public void getCountryData(HashMap<String, String> data, LatLng latLng) {
		if (!mChatRequestDialog.isShowing())
			setRequestBodyAndSendData(mChatRequestDialog.getCurrentFocus());

	}
}
