/*
 * Drives a sign-up form: it collects email, phone, username, password, date of birth, one gender,
 * one or more interests and one of two account choices, validates them in a fixed order, then
 * POSTs them to the "/signup" endpoint. Click handlers share state through fields (mGenderType,
 * mCyveTixChoice, mUserType, minterestedInList and the boolean flags) that the submit branch later
 * reads. Gender and choice selections move a highlight view, either by placing it directly or by
 * animating it with one shared ObjectAnimator. A status 1 reply saves the account data and opens
 * the passcode screen, and status 2 shows two suggested usernames.
 */
package com.cyvetix.fragment;

import android.animation.ObjectAnimator;
import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.appsflyer.AppsFlyerLib;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyvetix.R;
import com.cyvetix.application.AppData;
import com.cyvetix.constants.Constants;
import com.cyvetix.response.registration.Registration;
import com.cyvetix.response.registration.UserSuggestion;
import com.cyvetix.services.JSONRequestService;
import com.cyvetix.utility.Logger;
import com.cyvetix.utility.Utils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    /**
     * Tag passed to Logger for the response, request-body and error log lines.
     */
    public final String TAG = RegistrationFragment.class.getName();

    private TextView mBecomeSpiceXTV, mFindCyvetixTV, mDobTV, mGenderMaleTV, mGenderFemaleTV, mGenderTransTV;
    private TextView mInterestMaleTV, mInterestedFemaleTV, mInterestedTransTV, mSugOneTV, mSugTwoTV, mChoiceTV, mSuggetionTitleTV;
    private View mView, mBackgroundGenderV, mSelectorV;
    private View mRootView;
    private EditText mEmailET, mPhoneET, mUsernameET, mPasswordET, mConfirmPasswordET;
    private Context mContext;
    /**
     * mGenderType is 0 until a gender is tapped, then 1, 2 or 3; mMyAge is only set when the date
     * picker accepts an adult date.
     */
    private int mMyAge, mGenderType;
    private Calendar mCurrentCal;
    private AppData mAppData;
    private ObjectAnimator mGenderAnimator;
    private String mEmail, mDob, mUsername, mPassword, mPhone;
    private LinearLayout mUserNameSugLL;
    private ScrollView mMainScroll;
    /**
     * mCyveTixChoice is 0 for no highlighted choice, 1 for the "become" option and 2 for the
     * "find" option; mUserType is sent as "type" and is set to 4 or 3 by those same taps.
     */
    private int mCyveTixChoice, mUserType;

    /**
     * Holds the interest codes 1, 2 or 3 with no duplicates, in the order they were tapped, and is
     * sent as "interested_in".
     */
    private ArrayList<Integer> minterestedInList;

    //filter to not allow . in username
    InputFilter filter = new InputFilter() {
        // Returning "" drops the whole inserted chunk when it contains any '.', so pasting "a.b"
        // inserts nothing, while returning null keeps the input as typed.
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for (int i = start; i < end; i++) {
                if (source.charAt(i) == '.') {
                    return "";
                }
            }
            return null;
        }
    };
    private boolean mIsInterestedInMale = false, mIsInterestedInFemale = false, mIsInterestedInTrans = false, mIsAgree = false, mBecomeCyveTix = false, mFindCyveTix = false;
    /**
     * Last text the username watcher wrote back, used to skip the onTextChanged call that its own
     * setText triggers.
     */
    private String lastString = "";

    public RegistrationFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is cached, so when the fragment returns from the back stack it reuses
        // the same view and the fields keep what the user entered; initUI runs only once.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_registration, null);
            mRootView = mView;
            // The application object is cast to AppData, which later supplies the tracker and
            // receives the registered user's details.
            mAppData = (AppData) getActivity().getApplicationContext();
            initCalendar();
            initUI(mView);
        }
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports a screen view under this name each time the fragment resumes.
        setTracker(mAppData.getDefaultTracker(), "Registration Screen");
    }

    private void initCalendar() {
        mCurrentCal = Calendar.getInstance();
    }

    /**
     * The parameter shadows the mView field; both refer to the same inflated layout when this is
     * called from onCreateView.
     */
    private void initUI(View mView) {
        mSuggetionTitleTV = (TextView) mView.findViewById(R.id.suggetionTitleTV);
        mMainScroll = (ScrollView) mView.findViewById(R.id.mainScroll);
        TextView mTermsConditionTV = (TextView) mView.findViewById(R.id.termsConditionTV);
        mSugOneTV = (TextView) mView.findViewById(R.id.sugsOneTV);
        mSugTwoTV = (TextView) mView.findViewById(R.id.sugsTwoTV);
        mUserNameSugLL = (LinearLayout) mView.findViewById(R.id.userNameSugLL);
        mGenderAnimator = new ObjectAnimator();
        mBackgroundGenderV = mView.findViewById(R.id.backgroundGenderV);
        mSelectorV = mView.findViewById(R.id.selectorV);

        mChoiceTV = (TextView) mView.findViewById(R.id.choiceTV);

        mEmailET = (EditText) mView.findViewById(R.id.emailET);
        mPhoneET = (EditText) mView.findViewById(R.id.phoneET);
        mUsernameET = (EditText) mView.findViewById(R.id.usernameET);
        //trim last not allowed char from username
        mUsernameET.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The case-insensitive comparison against lastString stops the handler from
                // reprocessing text it has just set itself.
                if (!lastString.equalsIgnoreCase(s.toString())) {
                    String strCurrent = s.toString();


                    // Only the last character is tested: a trailing '.', space or a character from
                    // the punctuation class is stripped, so typing "ab#" leaves "ab".
                    if (strCurrent.length() > 0 && (strCurrent.charAt(strCurrent.length() - 1) == '.' || strCurrent.charAt(strCurrent.length() - 1) == ' ' ||
                            String.valueOf(strCurrent.charAt(strCurrent.length() - 1)).matches("[\\!\\\"\\#\\$\\%\\&\\'\\(\\)\\*\\+\\,\\-\\.\\/\\:\\;\\<\\>\\=\\?\\@\\[\\]\\{\\}\\\\\\^\\_\\`\\~]+$"))) {

                        // Stores the trimmed text in lastString before setText, because setText
                        // calls onTextChanged again and that call must see matching text and stop.
                        strCurrent = strCurrent.substring(0, strCurrent.length() - 1);
                        lastString = strCurrent;
                        mUsernameET.setText(strCurrent);
                        // Moves the cursor to the end, since setText would otherwise reset the
                        // cursor position.
                        mUsernameET.setSelection(strCurrent.length());
                    }
                }
            }

            public void afterTextChanged(Editable s) {
            }
        });
        //filter for username
        mUsernameET.setFilters(new InputFilter[]{filter});
        mPasswordET = (EditText) mView.findViewById(R.id.passwordET);
        mConfirmPasswordET = (EditText) mView.findViewById(R.id.confirmPasswordET);

        mDobTV = (TextView) mView.findViewById(R.id.dobTV);
        mGenderMaleTV = (TextView) mView.findViewById(R.id.genderMaleTV);
        mGenderFemaleTV = (TextView) mView.findViewById(R.id.genderFemaleTV);
        mGenderTransTV = (TextView) mView.findViewById(R.id.genderTransTV);

        mInterestMaleTV = (TextView) mView.findViewById(R.id.interestMaleTV);
        mInterestedFemaleTV = (TextView) mView.findViewById(R.id.interestedFemaleTV);
        mInterestedTransTV = (TextView) mView.findViewById(R.id.interestedTransTV);

        mBecomeSpiceXTV = (TextView) mView.findViewById(R.id.becomeSpiceXTV);
        mFindCyvetixTV = (TextView) mView.findViewById(R.id.findCyvetixTV);

        CheckBox mAgreementCB = (CheckBox) mView.findViewById(R.id.agreementCB);
        Button mSignupBT = (Button) mView.findViewById(R.id.signup);

        mSugOneTV.setOnClickListener(this);
        mSugTwoTV.setOnClickListener(this);
        mAgreementCB.setOnCheckedChangeListener(this);
        mSignupBT.setOnClickListener(this);
        mDobTV.setOnClickListener(this);
        mGenderMaleTV.setOnClickListener(this);
        mGenderFemaleTV.setOnClickListener(this);
        mGenderTransTV.setOnClickListener(this);
        mInterestMaleTV.setOnClickListener(this);
        mInterestedFemaleTV.setOnClickListener(this);
        mInterestedTransTV.setOnClickListener(this);
        mBecomeSpiceXTV.setOnClickListener(this);
        mFindCyvetixTV.setOnClickListener(this);
        mGenderFemaleTV.measure(0, 0);
        mGenderTransTV.measure(0, 0);
        mGenderMaleTV.measure(0, 0);


        mPasswordET.setTypeface(Utils.getInstance().getTypeFaceRegular(getActivity()));
        mConfirmPasswordET.setTypeface(Utils.getInstance().getTypeFaceRegular(getActivity()));

        // Touching the username field hides the suggestion row; returning false lets the EditText
        // still take focus and place the cursor.
        mUsernameET.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mUserNameSugLL.setVisibility(View.GONE);
                mUserNameSugLL.requestLayout();
                return false;
            }
        });


        SpannableString termsConditionSS = new SpannableString(getString(R.string.reg_agreement));
        int termsStart;
        int termsEnd;
        int privacyStart;
        int privacyEnd;
        // The span bounds are character offsets into reg_agreement, with one set for "en" and one
        // for every other language value; they must be changed whenever that string's text
        // changes.
        if (Utils.getInstance().getString("lang").equals("en")) {
            termsStart = 43;
            termsEnd = 63;
            privacyStart = 75;
            privacyEnd = 89;
        } else {
            termsStart = 48;
            termsEnd = 70;
            privacyStart = 88;
            privacyEnd = 110;
        }

        termsConditionSS.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Type 0 opens the terms page and type 1 the privacy page in
                // PrivacyTermsConditionFragment.
                displayTermsPrivacy(0);
            }

        }, termsStart, termsEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        termsConditionSS.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                displayTermsPrivacy(1);
            }

        }, privacyStart, privacyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        minterestedInList = new ArrayList<>();

        // LinkMovementMethod is what routes taps on the text to the ClickableSpans; without it the
        // spans do not react.
        mTermsConditionTV.setMovementMethod(LinkMovementMethod.getInstance());
        mTermsConditionTV.setText(termsConditionSS);

    }


    /**
     * Opens the terms or privacy page only when a connection is available and shows the connection
     * dialog otherwise.
     */
    private void displayTermsPrivacy(int type) {
        if (Utils.getInstance().isInternetAvailable(getActivity())) {
            Bundle bundle = new Bundle();
            bundle.putInt("type", type);
            bundle.putBoolean("is_main_activity", false);
            PrivacyTermsConditionFragment fragment = new PrivacyTermsConditionFragment();
            fragment.setArguments(bundle);
            launchFragment(fragment, true);
        } else {
            Utils.getInstance().showConnectionDialog(getActivity());
        }
    }

    private void launchFragment(Fragment fragment, boolean addToBackStack) {
        FragmentManager mFragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
        // Replaces whatever is in containerFL with a fade transition, so this form is swapped out
        // rather than covered.
        mFragmentTransaction.setCustomAnimations(R.anim.anim_transition_enter_fade_in, R.anim.anim_transition_exit_fade_out).replace(R.id.containerFL, fragment);
        if (addToBackStack) mFragmentTransaction.addToBackStack(null);
        // commitAllowingStateLoss lets the transaction go ahead even after the activity has saved
        // its state, which can happen when a network reply arrives late; a plain commit would
        // throw in that case.
        mFragmentTransaction.commitAllowingStateLoss();
    }


    /**
     * Places the gender highlight directly over the tapped option with no animation, sized to the
     * male option's width and the female option's height.
     */
    private void setBackgroundDefaultCoords(float x, float y) {
        mBackgroundGenderV.setX(x);
        mBackgroundGenderV.setY(y);
        mBackgroundGenderV.setLayoutParams(new RelativeLayout.LayoutParams(mGenderMaleTV.getWidth(), mGenderFemaleTV.getHeight()));
        mBackgroundGenderV.setBackgroundResource(R.drawable.layer_list_circular_white_solid);
        mBackgroundGenderV.requestLayout();
    }

    /**
     * Places the choice selector directly over the tapped option with no animation, sized to the
     * "become" option.
     */
    private void setCyveTixBackgroundAnim(float x, float y) {
        mBecomeSpiceXTV.measure(0, 0);
        mSelectorV.setX(x);
        mSelectorV.setY(y);
        mSelectorV.setLayoutParams(new RelativeLayout.LayoutParams(mBecomeSpiceXTV.getWidth(), mBecomeSpiceXTV.getHeight()));
        mSelectorV.setBackgroundResource(R.drawable.layer_list_circular_white_solid);
        mSelectorV.requestLayout();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The checkbox state is only read when the sign-up button is pressed.
        mIsAgree = isChecked;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.genderMaleTV:
                Utils.getInstance().hideKeyBoard(getView().getWindowToken(), getActivity());
                // With no previous gender (0) or the same gender tapped again, the highlight is
                // placed directly; a switch from another gender animates it there instead, and
                // mGenderType is updated only after getFromToValues has read the old value.
                if (mGenderType == 0 || mGenderType == 1)
                    setBackgroundDefaultCoords(mGenderMaleTV.getX(), mGenderMaleTV.getY());
                else
                    getFromToValues(1);
                mGenderType = 1;
                setBackgroundAndColors(mGenderMaleTV);
                break;
            case R.id.genderFemaleTV:
                Utils.getInstance().hideKeyBoard(getView().getWindowToken(), getActivity());
                if (mGenderType == 0 || mGenderType == 2)
                    setBackgroundDefaultCoords(mGenderFemaleTV.getX(), mGenderFemaleTV.getY());
                else
                    getFromToValues(2);
                mGenderType = 2;
                setBackgroundAndColors(mGenderFemaleTV);
                break;
            case R.id.genderTransTV:
                Utils.getInstance().hideKeyBoard(getView().getWindowToken(), getActivity());
                // The trans option uses a 4 pixel offset on x, as the find option does further
                // down.
                if (mGenderType == 0 || mGenderType == 3)
                    setBackgroundDefaultCoords(mGenderTransTV.getX() + 4, mGenderTransTV.getY());
                else
                    getFromToValues(3);
                mGenderType = 3;
                setBackgroundAndColors(mGenderTransTV);
                break;
            case R.id.sugsOneTV:
                setSugetionSelection(mSugOneTV);
                break;
            case R.id.sugsTwoTV:
                setSugetionSelection(mSugTwoTV);
                break;
            case R.id.dobTV:
                Utils.getInstance().hideKeyBoard(getView().getWindowToken(), getActivity());
                showDatePicker();
                break;

            case R.id.interestMaleTV:
                Utils.getInstance().hideKeyBoard(getView().getWindowToken(), getActivity());
                // Each interest option toggles: its flag, the list entry and its colours are
                // changed together, so minterestedInList always matches the three flags.
                if (mIsInterestedInMale) {
                    makeInterestedList(1, false);
                    mIsInterestedInMale = false;
                    mInterestMaleTV.setBackgroundResource(R.drawable.layer_list_gray_circular);
                    mInterestMaleTV.setTextColor(ContextCompat.getColor(getActivity(), R.color.dark_grey));
                } else {
                    mIsInterestedInMale = true;
                    makeInterestedList(1, true);
                    mInterestMaleTV.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
                    mInterestMaleTV.setBackgroundResource(R.drawable.octal_back_red);
                }
                break;
            case R.id.interestedFemaleTV:
                Utils.getInstance().hideKeyBoard(getView().getWindowToken(), getActivity());
                if (mIsInterestedInFemale) {
                    makeInterestedList(2, false);
                    mIsInterestedInFemale = false;
                    mInterestedFemaleTV.setBackgroundResource(R.drawable.layer_list_gray_circular);
                    mInterestedFemaleTV.setTextColor(ContextCompat.getColor(getActivity(), R.color.dark_grey));
                } else {
                    makeInterestedList(2, true);
                    mIsInterestedInFemale = true;
                    mInterestedFemaleTV.setBackgroundResource(R.drawable.octal_back_red);
                    mInterestedFemaleTV.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
                }
                break;
            case R.id.interestedTransTV:
                Utils.getInstance().hideKeyBoard(getView().getWindowToken(), getActivity());
                if (mIsInterestedInTrans) {
                    makeInterestedList(3, false);
                    mIsInterestedInTrans = false;
                    mInterestedTransTV.setBackgroundResource(R.drawable.layer_list_gray_circular);
                    mInterestedTransTV.setTextColor(ContextCompat.getColor(getActivity(), R.color.dark_grey));
                } else {
                    makeInterestedList(3, true);
                    mIsInterestedInTrans = true;
                    mInterestedTransTV.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
                    mInterestedTransTV.setBackgroundResource(R.drawable.octal_back_red);
                }
                break;

            case R.id.signup:

                // Checks run in this order and only the first failure is shown; for example a 7
                // character phone number stops at the invalid phone message before the username is
                // looked at.
                if (mEmailET.getText().toString().trim().isEmpty()) {
                    Utils.getInstance().showSnackBar(mRootView, getString(R.string.please_enter_email));
                } else if (!Utils.getInstance().isValidEmail(mEmailET.getText().toString().trim())) {
                    Utils.getInstance().showSnackBar(mRootView, getString(R.string.email_not_valid));
                } else if (mPhoneET.getText().toString().trim().isEmpty()) {
                    Utils.getInstance().showSnackBar(mRootView, getString(R.string.please_enter_phone_number));
                } else if (mPhoneET.getText().toString().trim().length() < 8) {
                    Utils.getInstance().showSnackBar(mRootView, getString(R.string.invalid_phone_number));
                } else if (mUsernameET.getText().toString().trim().isEmpty()) {
                    Utils.getInstance().showSnackBar(mRootView, getString(R.string.please_enter_username));
                } else if (mUsernameET.getText().toString().trim().length() < 4 || mUsernameET.getText().toString().length() > 15) {
                    Utils.getInstance().showSnackBar(mRootView, getString(R.string.username_length));
                } else if (mPasswordET.getText().toString().trim().isEmpty()) {
                    Utils.getInstance().showSnackBar(mRootView, getString(R.string.please_enter_password));
                } else if (!Utils.getInstance().isValidPassword(mPasswordET.getText().toString().trim())) {
                    Utils.getInstance().showSnackBar(mRootView, getString(R.string.password_validation));
                } else if (mPasswordET.getText().toString().trim().length() < 6) {
                    Utils.getInstance().showSnackBar(mRootView, getString(R.string.password_length_validation));
                } else if (mConfirmPasswordET.getText().toString().trim().isEmpty()) {
                    Utils.getInstance().showSnackBar(mRootView, getString(R.string.please_enter_confirm_password));
                } else if (!mPasswordET.getText().toString().trim().equals(mConfirmPasswordET.getText().toString().trim())) {
                    Utils.getInstance().showSnackBar(mRootView, getString(R.string.password_doesnot_match_with_confirm_password));
                } else if (mDobTV.getText().toString().trim().isEmpty()) {
                    Utils.getInstance().showSnackBar(mRootView, getString(R.string.please_select_your_dob));
                } else if (mGenderType == 0) {
                    Utils.getInstance().showSnackBar(mRootView, getString(R.string.select_gender));
                } else if (minterestedInList.size() == 0) {
                    Utils.getInstance().showSnackBar(mView, getString(R.string.please_choose_atleast_one_interest));
                } else if (!mBecomeCyveTix && !mFindCyveTix) {
                    Utils.getInstance().showSnackBar(mRootView, getString(R.string.make_a_choice_between_become_cyveTix_or_find_cyvetix));
                } else if (!mIsAgree) {
                    Utils.getInstance().showSnackBar(mRootView, getString(R.string.you_must_agree_our_terms));
                } else {

                    // Trimmed values are copied into fields here because hitRegistrationService
                    // and its reply handler read the fields instead of the EditTexts.
                    mEmail = mEmailET.getText().toString().trim();
                    mPhone = mPhoneET.getText().toString().trim();
                    mUsername = mUsernameET.getText().toString().trim();
                    mPassword = mPasswordET.getText().toString().trim();
                    mDob = mDobTV.getText().toString().trim();

                    if (Utils.getInstance().isInternetAvailable(getActivity())) {
                        hitRegistrationService();
                    } else {
                        Utils.getInstance().showConnectionDialog(getActivity());
                    }
                }
                break;

            case R.id.becomeSpiceXTV:
                Utils.getInstance().hideKeyBoard(getView().getWindowToken(), getActivity());
                // Tapping the highlighted choice again clears it and sets mCyveTixChoice to 0, but
                // leaves mUserType as it was; the submit check relies on the two flags instead.
                if (mBecomeCyveTix) {
                    mBecomeCyveTix = false;
                    mBecomeSpiceXTV.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                    mSelectorV.setBackgroundResource(0);
                    mCyveTixChoice = 0;
                } else {
                    // The "isBecomeCyvetix" preference is written at the moment the option is
                    // tapped, before any registration call.
                    Utils.getInstance().saveBool("isBecomeCyvetix", true);
                    // The selector is placed directly when nothing was chosen or this option was
                    // already the one chosen; it animates only when moving from the other option.
                    if (mCyveTixChoice == 0 || mCyveTixChoice == 1)
                        setCyveTixBackgroundAnim(mBecomeSpiceXTV.getX(), mBecomeSpiceXTV.getY());
                    else
                        animateCyveTixOrFind(1);
                    mCyveTixChoice = 1;
                    // Choosing "become" sends type 4 and choosing "find" sends type 3 in the
                    // request.
                    mUserType = 4;
                    mBecomeCyveTix = true;
                    mChoiceTV.setText(getString(R.string.you_want_to_become_cyvetix));
                    mBecomeSpiceXTV.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));

                    // Selecting one option always clears the other, so at most one of
                    // mBecomeCyveTix and mFindCyveTix is true.
                    mFindCyveTix = false;
                    mFindCyvetixTV.setBackgroundResource(0);
                    mFindCyvetixTV.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                }
                break;

            case R.id.findCyvetixTV:
                Utils.getInstance().hideKeyBoard(getView().getWindowToken(), getActivity());
                if (mFindCyveTix) {
                    mFindCyveTix = false;
                    mFindCyvetixTV.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                    mSelectorV.setBackgroundResource(0);
                    mCyveTixChoice = 0;
                } else {
                    Utils.getInstance().saveBool("isBecomeCyvetix", false);
                    if (mCyveTixChoice == 0 || mCyveTixChoice == 2)
                        setCyveTixBackgroundAnim(mFindCyvetixTV.getX() + 4, mFindCyvetixTV.getY());
                    else
                        animateCyveTixOrFind(2);
                    mCyveTixChoice = 2;
                    mUserType = 3;
                    mFindCyveTix = true;
                    mChoiceTV.setText(getString(R.string.you_want_to_find_cyvetix));
                    mFindCyvetixTV.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));

                    mBecomeCyveTix = false;
                    mBecomeSpiceXTV.setBackgroundResource(0);
                    mBecomeSpiceXTV.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                }
                break;
        }
    }

    /**
     * Keeps the list free of duplicates; indexOf turns the value into a position so that
     * remove(int) removes that entry, because remove(val) with an int would treat val as an index.
     * When the list is empty, val is added whatever isAdd is.
     */
    private void makeInterestedList(int val, boolean isAdd) {
        if (minterestedInList != null && minterestedInList.size() > 0) {
            if (!isAdd) {
                if (minterestedInList.contains(val))
                    minterestedInList.remove(minterestedInList.indexOf(val));
            } else {
                if (!minterestedInList.contains(val))
                    minterestedInList.add(val);
            }
        } else if (minterestedInList != null && minterestedInList.size() == 0) {
            minterestedInList.add(val);
        }
    }

    private void setSugestionBackgrounddefault() {
        mSugOneTV.setTextColor(ContextCompat.getColor(getActivity(), R.color.dark_grey));
        mSugTwoTV.setTextColor(ContextCompat.getColor(getActivity(), R.color.dark_grey));
    }

    /**
     * Copying a suggestion into the field runs it through the username filter and watcher like
     * typed text, then marks that suggestion red and hides the row.
     */
    private void setSugetionSelection(TextView tv) {
        mUsernameET.setText(tv.getText().toString());
        setSugestionBackgrounddefault();
        tv.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
        mUserNameSugLL.setVisibility(View.GONE);
        mUserNameSugLL.requestLayout();
    }


    /**
     * Resets all three gender options to white with no background, then marks the tapped one red;
     * the moving highlight view, not these backgrounds, shows the selection.
     */
    private void setBackgroundAndColors(TextView mTV) {
        mGenderMaleTV.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
        mGenderFemaleTV.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
        mGenderTransTV.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));

        mGenderMaleTV.setBackgroundResource(0);
        mGenderFemaleTV.setBackgroundResource(0);
        mGenderTransTV.setBackgroundResource(0);

        mTV.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
    }

    private void hitRegistrationService() {
        // The progress dialog is hidden in both reply handlers, and only while the fragment is
        // visible.
        Utils.getInstance().customProgressDialog(getActivity());
        JSONRequestService mMyService = new JSONRequestService(Request.Method.POST, Constants.BASE_URL + "/signup",
                getJSONObject(mEmail, mPassword, mPhone, mUsername, mDob, mUserType, mGenderType, minterestedInList), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                // Replies that arrive after the fragment is no longer visible are ignored, so no
                // view or activity is touched once it is gone.
                if (isVisible()) {
                    Utils.getInstance().hideDialog();
                    Logger.e(TAG, response.toString());
                    Gson gson = Utils.getInstance().getGson();
                    Type type = new TypeToken<Registration>() {
                    }.getType();

                    Registration registration = gson.fromJson(response.toString(), type);

                    // Status 1 is success, status 2 means the username is taken and suggestions
                    // are returned, and any other status shows the server's message.
                    if (registration.getStatus() == 1) {
                        AppsFlyerLib.getInstance().trackEvent(getActivity(), "User Registered", null);
                        // A "become" registration (type 4) also marks the profile step as not yet
                        // done.
                        if (mUserType == 4) {
                            Utils.getInstance().saveBool("is_cyvetix_profile_done", false);
                            Utils.getInstance().saveBool("isBecomeCyvetix",true);
                        }
                        Utils.getInstance().saveString("verification_code", registration.getVerificationCode());
                        mAppData.email = mEmail;
                        mAppData.phone = mPhone;
                        mAppData.gender = mGenderType;
                        mAppData.age = mMyAge;

                        Bundle mBundle = new Bundle();
                        mBundle.putString("email", mEmail);
                        // The phone is stored and passed on with a leading "+", matching the value
                        // sent in the request body.
                        mBundle.putString("phone", "+" + mPhoneET.getText().toString().trim());
                        mBundle.putString("password", mPasswordET.getText().toString().trim());
                        mBundle.putString("my_dob", mDobTV.getText().toString().trim());
                        mBundle.putString("username", mUsername);
                        mBundle.putInt("my_choice", mUserType);
                        mBundle.putInt("gender", mGenderType);
                        Utils.getInstance().saveInt("my_choice", mUserType);

                        Utils.getInstance().saveString("auth_token", registration.getToken());
                        Utils.getInstance().saveString("email", mEmail);
                        Utils.getInstance().saveString("fcm_password", mPasswordET.getText().toString().trim());
                        Utils.getInstance().saveString("password", mPasswordET.getText().toString().trim());
                        Utils.getInstance().saveString("phone", "+" + mPhoneET.getText().toString().trim());
                        Utils.getInstance().saveString("my_age", "" + mMyAge);
                        Utils.getInstance().saveString("username", mUsername);
                        Utils.getInstance().saveInt("gender", mGenderType);
                        CreatePasscodeFragment createPasscodeFragment = new CreatePasscodeFragment();
                        createPasscodeFragment.setArguments(mBundle);
                        launchFragment(createPasscodeFragment, true);
                    } else if (registration.getStatus() == 2) {
                        type = new TypeToken<UserSuggestion>() {
                        }.getType();
                        UserSuggestion userSuggestion = gson.fromJson(response.toString(), type);
                        setSugestionBackgrounddefault();
                        mSuggetionTitleTV.setTypeface(Utils.getInstance().getTypeFaceBold(getActivity()));
                        mSugOneTV.setTypeface(Utils.getInstance().getTypeFaceRegular(getActivity()));
                        mSugTwoTV.setTypeface(Utils.getInstance().getTypeFaceRegular(getActivity()));
                        // Expects at least two names in the suggestion list; get(1) throws if
                        // fewer come back.
                        mSugOneTV.setText(userSuggestion.getUserName().get(0));
                        mSugTwoTV.setText(userSuggestion.getUserName().get(1));

                        Animation shakeAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_shake);
                        mUserNameSugLL.setAnimation(shakeAnim);
                        Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                        // Vibrates for 500 ms alongside the shake animation to draw attention to
                        // the suggestions.
                        v.vibrate(500);

                        // Scrolls to the top so the suggestion row near the username field comes
                        // into view.
                        mMainScroll.fullScroll(View.FOCUS_UP);
                        mUserNameSugLL.setVisibility(View.VISIBLE);
                        mUserNameSugLL.requestLayout();
                    } else {
                        Utils.getInstance().showSnackBar(mRootView, registration.getMessage());
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (isVisible()) {
                    Utils.getInstance().hideDialog();
                    // Any Volley error, including a timeout, ends in the same generic server
                    // message.
                    Utils.getInstance().showSnackBar(mRootView, getString(R.string.unable_to_connect_to_server));
                    Logger.e(TAG, error.toString());
                }
            }
        });

        // Each attempt waits up to 20000 ms; retry rethrows the error, so no second attempt is
        // made and onErrorResponse gets the first failure.
        mMyService.setRetryPolicy(new RetryPolicy() {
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
        Utils.getInstance().getRequestQueue(mContext).add(mMyService);
    }

    /**
     * The parameters shadow the fields of the same names; onClick fills those fields just before
     * this call.
     */
    private JSONObject getJSONObject(String mEmail, String mPassword, String mPhone,
                                     String mUsername, String mDob, int mUserType, int mGenderType, ArrayList<Integer> mInterestedInList) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("email", mEmail);
            // device_token is added only when a stored token exists.
            if (Utils.getInstance().getString("firebase_token") != null)
                jsonObject.put("device_token", Utils.getInstance().getString("firebase_token"));
            jsonObject.put("password", mPassword);
            jsonObject.put("phone", "+" + mPhone);
            jsonObject.put("user_name", mUsername);
            jsonObject.put("date_of_birth", mDob);
            // Gender and type are sent as strings, while interested_in is a JSON array of numbers
            // in tap order, for example gender "2", type "4", interested_in [1,3].
            jsonObject.put("gender", "" + mGenderType);
            jsonObject.put("type", "" + mUserType);
            jsonObject.put("preferred_lang", Utils.getInstance().getString("lang"));

            JSONArray interestedInArray = new JSONArray();
            for (int i = 0; i < mInterestedInList.size(); i++) {
                interestedInArray.put(mInterestedInList.get(i));
            }
            jsonObject.put("interested_in", interestedInArray);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // the password is left out of the logged copy of the body
        try {
            // The logged copy is made by parsing the JSON text again, so removing the password
            // from it leaves the object that is actually sent unchanged.
            JSONObject loggedBody = new JSONObject(jsonObject.toString());
            loggedBody.remove("password");
            Logger.e(TAG, "Request Body == > " + loggedBody.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    private void showDatePicker() {
        final DatePickerDialog datePickerDialog = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                String day;
                // Day and month are zero-padded into dd/MM/yyyy; the picker's month is 0-based, so
                // monthOfYear 8 gives "09" and monthOfYear 9 gives "10", which is why the test is
                // < 9 rather than <= 9.
                if (dayOfMonth <= 9) {
                    day = "0" + dayOfMonth;
                } else {
                    day = dayOfMonth + "";
                }
                String month;
                if (monthOfYear < 9) {
                    month = "0" + String.valueOf((monthOfYear + 1));
                } else {
                    month = "" + String.valueOf((monthOfYear + 1));
                }
                // A date that fails the age check leaves the field and mMyAge as they were, and
                // isAboveEighteen shows the message.
                if (isAboveEighteen(year, monthOfYear, dayOfMonth)) {
                    mDobTV.setText(day + "/" + month + "/" + year);
                    mMyAge = Utils.getInstance().getAge(year, monthOfYear, dayOfMonth);
                }
            }
        }, mCurrentCal.get(Calendar.YEAR), mCurrentCal.get(Calendar.MONTH),
                mCurrentCal.get(Calendar.DAY_OF_MONTH));

        // Caps the picker at today minus 18 years, so later dates cannot be chosen;
        // isAboveEighteen checks the chosen date again.
        datePickerDialog.getDatePicker().setMaxDate(getMaxDate());
        datePickerDialog.setTitle("");
        datePickerDialog.show();
    }

    /**
     * Returns the current moment moved back 18 years, in epoch milliseconds, including the current
     * time of day.
     */
    private long getMaxDate() {
        Calendar mCal = Calendar.getInstance();
        int year = mCal.get(Calendar.YEAR) - 18;
        mCal.set(Calendar.YEAR, year);
        long milis = mCal.getTimeInMillis();
        return milis;
    }

    /**
     * The chosen date is taken at midnight and must be strictly before now minus 18 years; a
     * birthday exactly 18 years ago today passes, because midnight comes before the current time
     * of day.
     */
    private boolean isAboveEighteen(int year, int monthOfYear, int dayOfMonth) {
        boolean isAbove = true;
        Calendar userAge = new GregorianCalendar(year, monthOfYear, dayOfMonth);
        Calendar minAdultAge = new GregorianCalendar();
        minAdultAge.add(Calendar.YEAR, -18);
        if (!userAge.before(minAdultAge)) {
            Utils.getInstance().showSnackBar(mRootView, getString(R.string.user_must_be_above_eighteen));
            isAbove = false;
        }
        return isAbove;
    }

    /**
     * Reconfigures the shared animator for the gender highlight and slides it along x for 500 ms.
     * onClick calls this only when the old type is 1, 2 or 3 and differs from the new one, so one
     * of the six branches below always sets the values. It must run before mGenderType is
     * overwritten, since the branches compare the old type with the new one.
     */
    private void getFromToValues(int genderSelected) {
        mGenderAnimator.setTarget(mBackgroundGenderV);
        mGenderAnimator.setDuration(500);
        mGenderAnimator.setProperty(View.TRANSLATION_X);
        mGenderAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

        if (mGenderType == 1 && genderSelected == 2)
            mGenderAnimator.setFloatValues(mGenderMaleTV.getX(), mGenderFemaleTV.getX());

        else if (mGenderType == 2 && genderSelected == 3)
            mGenderAnimator.setFloatValues(mBackgroundGenderV.getX(), mGenderTransTV.getX());

        else if (mGenderType == 3 && genderSelected == 1)
            mGenderAnimator.setFloatValues(mBackgroundGenderV.getX(), mGenderMaleTV.getX() - 4.3f);

        else if (mGenderType == 1 && genderSelected == 3)
            mGenderAnimator.setFloatValues(mBackgroundGenderV.getX(), mGenderTransTV.getX());

        else if (mGenderType == 3 && genderSelected == 2)
            mGenderAnimator.setFloatValues(mBackgroundGenderV.getX(), mGenderFemaleTV.getX());

        else if (mGenderType == 2 && genderSelected == 1)
            mGenderAnimator.setFloatValues(mBackgroundGenderV.getX(), mGenderMaleTV.getX() - 4.3f);

        mGenderAnimator.start();
    }

    private void animateCyveTixOrFind(int pos) {
        // The same ObjectAnimator used for gender is retargeted here, so starting one animation
        // replaces the settings of the other.
        mGenderAnimator.setTarget(mSelectorV);
        mGenderAnimator.setDuration(500);
        mGenderAnimator.setProperty(View.TRANSLATION_X);
        mGenderAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

        // onClick calls this only when the old choice is the other nonzero option, so one of these
        // two branches applies; the second uses a non-short-circuit & of two booleans, which gives
        // the same result as pos == 1 && mCyveTixChoice == 2.
        if (mCyveTixChoice == 1 && pos == 2)
            mGenderAnimator.setFloatValues(mSelectorV.getX(), mFindCyvetixTV.getX());

        else if ((pos == 1 ? true : false) & (mCyveTixChoice == 2 ? true : false))
            mGenderAnimator.setFloatValues(mSelectorV.getX(), mBecomeSpiceXTV.getX() - 4.6f);

        mGenderAnimator.start();
    }
}
