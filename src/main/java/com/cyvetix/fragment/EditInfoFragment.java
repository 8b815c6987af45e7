/*
 * Lets a signed-in user view and change their profile details: email, phone, username, date of
 * birth, gender and the genders they are interested in. When the view is created it loads the
 * current values from the server's edit_info endpoint and fills the form with them. Taps on the
 * gender and interest views change the fields mGenderType and mInterestedInList, which the save
 * request later reads. Saving first checks the form and then POSTs it to the same endpoint. The
 * reply status decides what follows: close the screen, offer other usernames, open OTP
 * verification, or show the server's message.
 */
package com.cyvetix.fragment;

import android.animation.ObjectAnimator;
import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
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
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyvetix.R;
import com.cyvetix.constants.Constants;
import com.cyvetix.response.editinfo.EditInfoOTPResponse;
import com.cyvetix.response.editinfo.EditInfoResponse;
import com.cyvetix.response.registration.Registration;
import com.cyvetix.response.registration.UserSuggestion;
import com.cyvetix.services.JSONRequestService;
import com.cyvetix.services.StringRequestServices;
import com.cyvetix.utility.Logger;
import com.cyvetix.utility.Utils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditInfoFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Used as the log tag for the server replies and the request body.
     */
    public final String TAG = EditInfoFragment.class.getName();
    private EditText mUsernameET,mPhoneET,mEmailET;
    private TextView mSuggetionTitleTV,mSugsOneTV,mSugsTwoTV,mDobTV,mGenderMaleTV,mGenderFemaleTV,mGenderTransTV;
    private TextView mInterestMaleTV,mInterestedFemaleTV,mInterestedTransTV;
    /**
     * mGenderType is 0 until a gender is chosen; 1, 2 and 3 match the male, female and trans
     * views. mMyAge is set from the server's date of birth in setData, or from the picker, and is
     * sent to app data and preferences after a successful save.
     */
    private int mGenderType,mMyAge;
    /**
     * Filled only by validateData when every check passes; the save click then passes them to
     * saveData.
     */
    private String mDob,mPhone,mEmail,mUsername;
    /**
     * Codes 1, 2 and 3 of the chosen interests, in the order they were chosen; makeInterestedList
     * keeps each code at most once.
     */
    private ArrayList<Integer> mInterestedInList;
    private Button mSignup;
    /**
     * Toggle flags for the three interest views; each is set together with adding or removing its
     * code in mInterestedInList, so a tap can tell which way to toggle.
     */
    private boolean mIsInterestedInMale,mIsInterestedInFemale,mIsInterestedInTrans;
    /**
     * A single animator is reused for every gender change; getFromToValues sets its target and
     * values again before each start.
     */
    private ObjectAnimator mGenderAnimator;
    private ScrollView mMainScroll;
    private View mBackgroundGenderV,mView;
    private LinearLayout mUserNameSugLL;

    // Rejects any input containing '.' characters in the username.
    InputFilter filter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            // If any character in the inserted run is a dot, the empty string replaces the whole
            // run, so pasting "a.b" inserts nothing. Returning null keeps the input as typed.
            for (int i = start; i < end; i++) {
                if (source.charAt(i) == '.') {
                    return "";
                }
            }
            return null;
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The list and the animator are created before initUI, because initUI starts the server
        // load whose reply fills the list and positions the gender highlight.
        mView = inflater.inflate(R.layout.fragment_edit_info, null);
        mInterestedInList = new ArrayList<>();
        mGenderAnimator = new ObjectAnimator();
        initUI(mView);
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports this screen to the app's analytics tracker each time the fragment resumes.
        setTracker(mAppData.getDefaultTracker(), "Settings > EditInfo Screen");
    }


    /**
     * Binds the views and sets up the username filtering, then starts loading the saved profile
     * and registers the click listeners.
     */
    private void initUI(View mView) {
        mMainScroll = (ScrollView) mView.findViewById(R.id.mainScroll);
        mSignup = (Button) mView.findViewById(R.id.signup);
        mInterestedTransTV = (TextView) mView.findViewById(R.id.interestedTransTV);
        mInterestedFemaleTV = (TextView) mView.findViewById(R.id.interestedFemaleTV);
        mInterestMaleTV = (TextView) mView.findViewById(R.id.interestMaleTV);
        mGenderTransTV = (TextView) mView.findViewById(R.id.genderTransTV);
        mGenderFemaleTV = (TextView) mView.findViewById(R.id.genderFemaleTV);
        mGenderMaleTV = (TextView) mView.findViewById(R.id.genderMaleTV);
        mBackgroundGenderV = (View) mView.findViewById(R.id.backgroundGenderV);
        mDobTV = (TextView) mView.findViewById(R.id.dobTV);
        mUserNameSugLL = (LinearLayout) mView.findViewById(R.id.userNameSugLL);
        mSugsTwoTV = (TextView) mView.findViewById(R.id.sugsTwoTV);
        mSugsOneTV = (TextView) mView.findViewById(R.id.sugsOneTV);
        mSuggetionTitleTV = (TextView) mView.findViewById(R.id.suggetionTitleTV);
        mUsernameET = (EditText) mView.findViewById(R.id.usernameET);
        mPhoneET = (EditText) mView.findViewById(R.id.phoneET);
        mEmailET = (EditText) mView.findViewById(R.id.emailET);
        mUsernameET.addTextChangedListener(new TextWatcher() {

            // Text this watcher last wrote, used to skip the callback fired by its own setText.
            String lastString = "";

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // setText below fires this callback again. Storing the shortened text in
                // lastString first means that repeat call sees equal text and does nothing, which
                // stops a loop.
                if (!lastString.equalsIgnoreCase(s.toString())) {
                    String str;
                    str = s.toString();

                    // Only the last character is checked: a dot, a space, or one of the listed
                    // punctuation marks is removed as soon as it is typed. For example, typing
                    // "ab_" leaves "ab", with the cursor moved to the end.
                    if (str.length() > 0 && (str.charAt(str.length() - 1) == '.' || str.charAt(str.length() - 1) == ' ' || String.valueOf(str.charAt(str.length() - 1)).matches("[\\!\\\"\\#\\$\\%\\&\\'\\(\\)\\*\\+\\,\\-\\.\\/\\:\\;\\<\\>\\=\\?\\@\\[\\]\\{\\}\\\\\\^\\_\\`\\~]+$"))) {
                        str = str.substring(0, str.length() - 1);
                        lastString = str;
                        mUsernameET.setText(str);
                        mUsernameET.setSelection(str.length());
                    }

                }
            }

            public void afterTextChanged(Editable s) {
            }

        });
        mUsernameET.setFilters(new InputFilter[]{filter});
        getDataFromServer();
        setListeners();
    }

    private void setListeners() {
        mInterestMaleTV.setOnClickListener(this);
        mInterestedFemaleTV.setOnClickListener(this);
        mInterestedTransTV.setOnClickListener(this);
        mGenderMaleTV.setOnClickListener(this);
        mGenderFemaleTV.setOnClickListener(this);
        mGenderTransTV.setOnClickListener(this);
        mSignup.setOnClickListener(this);
        mSugsOneTV.setOnClickListener(this);
        mSugsTwoTV.setOnClickListener(this);
        mDobTV.setOnClickListener(this);
    }

    /**
     * The dialog opens on today's date, but setMaxDate caps it at the same day 18 years ago, so
     * the picker starts on that cap.
     */
    private void showDatePicker() {
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                String day;
                String month;
                // Pads the day and month to two digits. For example, dayOfMonth 5 and monthOfYear
                // 2 give "05" and "03". monthOfYear is zero-based, so it is padded while below 9
                // (months 1 to 9), and 9 gives "10".
                if (dayOfMonth <= 9) {
                    day = "0" + dayOfMonth;
                } else {
                    day = "" + dayOfMonth;
                }
                if (monthOfYear < 9) {
                    month = "0" + String.valueOf(monthOfYear + 1);
                } else {
                    month = "" + String.valueOf(monthOfYear + 1);
                }
                // A date that fails the adult check leaves the shown date and mMyAge unchanged.
                // The month is passed zero-based here, the same as in setData.
                if (isAboveEighteen(year, monthOfYear, dayOfMonth)) {
                    mDobTV.setText(day + "/" + month + "/" + year);
                    mMyAge = Utils.getInstance().getAge(year, monthOfYear, dayOfMonth);
                }
            }
        }, Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        datePickerDialog.getDatePicker().setMaxDate(getMaxDate());
        datePickerDialog.setTitle("");
        datePickerDialog.show();
    }

    /**
     * Today's date and time moved back 18 years, in milliseconds, used as the latest date the
     * picker can choose.
     */
    private long getMaxDate() {
        Calendar mCal = Calendar.getInstance();
        int year = mCal.get(Calendar.YEAR) - 18;
        mCal.set(Calendar.YEAR, year);
        return mCal.getTimeInMillis();
    }

    /**
     * The birth date is taken as midnight and compared with the current time 18 years back. So
     * someone who turns 18 today passes, because midnight of their birthday is before the current
     * moment on the same date. A later birth date shows a snackbar and returns false.
     */
    private boolean isAboveEighteen(int year, int monthOfYear, int dayOfMonth) {
        boolean isAboveEighteen = true;
        Calendar userAge = new GregorianCalendar(year, monthOfYear, dayOfMonth);
        Calendar minAdultAge = new GregorianCalendar();
        minAdultAge.add(Calendar.YEAR, -18);
        if (!userAge.before(minAdultAge)) {
            Utils.getInstance().showSnackBar(mView,getString(R.string.user_must_be_above_eighteen));
            isAboveEighteen = false;
        }
        return isAboveEighteen;
    }

    /**
     * Shows the progress dialog, then sends a GET request for the stored profile with the shared
     * header. Both callbacks hide the dialog before checking visibility, so it is closed even when
     * the fragment has gone away.
     */
    private void getDataFromServer() {
        Utils.getInstance().customProgressDialog(getActivity());
        StringRequestServices mStringReqService = new StringRequestServices(Request.Method.GET, Constants.BASE_URL + "/edit_info", null, Utils.getInstance().getHeader(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Utils.getInstance().hideDialog();
                // A reply that arrives after the fragment stops being visible is dropped, so its
                // views are not touched.
                if (!isVisible()) {
                    return;
                }
                Logger.e(TAG, response);
                Gson gson = Utils.getInstance().getGson();
                Type type = new TypeToken<EditInfoResponse>() {
                }.getType();
                EditInfoResponse editInfoResponse = gson.fromJson(response, type);

                // Gson gives null for an empty body, which is reported as the server not
                // responding.
                if (editInfoResponse == null) {
                    Utils.getInstance().showSnackBar(mView,getString(R.string.server_not_responding));
                } else {
                    // Status 1 means the profile data is present; any other status shows the
                    // message the server sent.
                    if (editInfoResponse.getStatus() == 1) {
                        setData(editInfoResponse);
                    } else {
                        Utils.getInstance().showSnackBar(mView,editInfoResponse.getMessage());
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.getInstance().hideDialog();
                if (!isVisible()) {
                    return;
                }
                Utils.getInstance().showSnackBar(mView,getString(R.string.unable_to_connect_to_server));
            }
        });
        // Because retry rethrows the error it is given, the request is never resent after a
        // timeout or failure: the error goes straight to the error listener.
        mStringReqService.setRetryPolicy(new RetryPolicy() {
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
        mStringReqService.setRetryPolicy(new RetryPolicy() {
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
        // The request runs on the app's shared Volley queue, and the callbacks come back on the
        // main thread.
        Utils.getInstance().getRequestQueue(getActivity()).add(mStringReqService);
    }

    /**
     * Sends the checked form plus the current gender and interest list as JSON. In both callbacks
     * the dialog is hidden and the reply is handled only while the fragment is visible.
     */
    private void saveData(final String mEmail, final String mPhone, final String mUsername, final String mDob) {
        Utils.getInstance().customProgressDialog(getActivity());
        JSONRequestService mMyService = new JSONRequestService(Request.Method.POST, Constants.BASE_URL + "/edit_info", getJSONObject(mEmail, mPhone, mUsername, mDob, mGenderType, mInterestedInList), Utils.getInstance().getHeader(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                if (isVisible()) {
                    Utils.getInstance().hideDialog();
                    Logger.e(TAG, response.toString());
                    Gson gson = Utils.getInstance().getGson();
                    Type type = new TypeToken<Registration>() {
                    }.getType();
                    Registration registration = gson.fromJson(response.toString(), type);
                    // Status 1 saves the returned verification code and the new email, phone,
                    // gender and age to app data and preferences, shows a confirmation and leaves
                    // the screen. The phone is stored with a leading "+" because the field holds
                    // digits only.
                    if (registration.getStatus() == 1) {
                        Utils.getInstance().saveString("verification_code",registration.getVerificationCode());
                        mAppData.email = mEmail;
                        mAppData.phone = mPhone;
                        mAppData.gender=mGenderType;
                        mAppData.age=mMyAge;
                        Bundle mBundle = new Bundle();
                        mBundle.putString("email", mEmail);
                        mBundle.putString("phone", "" + "+" + mPhoneET.getText().toString().trim());
                        mBundle.putString("my_dob", mDobTV.getText().toString().trim());
                        mBundle.putString("username",mUsername);
                        mBundle.putInt("gender",mGenderType);

                        Utils.getInstance().saveString("email", mEmail);
                        Utils.getInstance().saveString("phone","+" + mPhoneET.getText().toString().trim());
                        Utils.getInstance().saveString("my_age",mMyAge+"");
                        Utils.getInstance().saveInt("gender",mGenderType);

                        Utils.getInstance().showSnackBar(mView,getString(R.string.data_saved_successfuly));

                        getActivity().getSupportFragmentManager().popBackStack();
                    } else {
                        // Status 3 means the username was not accepted. The reply is parsed again
                        // as UserSuggestion, and its first two names go into the two suggestion
                        // views, so the list must hold at least two. The box shakes, the device
                        // vibrates when app sound is on, and the scroll view jumps to the top so
                        // the box can be seen.
                        if (registration.getStatus() == 3) {
                            Utils.getInstance().saveString("email", mEmail);
                            Type type1 = new TypeToken<UserSuggestion>() {
                            }.getType();
                            UserSuggestion userSuggestion = gson.fromJson(response.toString(), type1);
                            setSugestionBackgrounddefault();
                            mSuggetionTitleTV.setTypeface(Utils.getInstance().getTypeFaceBold(getActivity()));
                            mSugsOneTV.setTypeface(Utils.getInstance().getTypeFaceRegular(getActivity()));
                            mSugsTwoTV.setTypeface(Utils.getInstance().getTypeFaceRegular(getActivity()));
                            mSugsOneTV.setText(userSuggestion.getUserName().get(0));
                            mSugsTwoTV.setText(userSuggestion.getUserName().get(1));
                            Animation mAnimationFade = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_shake);
                            mUserNameSugLL.setAnimation(mAnimationFade);
                            if (Utils.getInstance().getBool("is_app_sound_enabled")) {
                                Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                                v.vibrate(500);
                            }
                            mMainScroll.fullScroll(ScrollView.FOCUS_UP);
                            mUserNameSugLL.setVisibility(View.VISIBLE);
                            mUserNameSugLL.requestLayout();
                        } else {
                            // Status 2 opens OTP verification, passing the returned code and the
                            // phone with "+" added.
                            if (registration.getStatus() == 2) {
                                Utils.getInstance().saveString("email", mEmail);
                                Type type1 = new TypeToken<EditInfoOTPResponse>() {
                                }.getType();
                                EditInfoOTPResponse editInfoOTPResponse = gson.fromJson(response.toString(), type1);
                                Bundle bundle = new Bundle();
                                bundle.putString("otp", editInfoOTPResponse.getVerificationCode());
                                bundle.putString("phone", "+" + mPhone);
                                Fragment fragment = new OTPVerificationFragment();
                                fragment.setArguments(bundle);
                                launchFragment(getActivity(), R.id.containerFL, fragment, true);
                            } else {
                                // Any other status shows the server's message and leaves the form
                                // as it is.
                                Utils.getInstance().showSnackBar(mView,registration.getMessage());
                            }
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (isVisible()) {
                    Utils.getInstance().hideDialog();
                    Utils.getInstance().showSnackBar(mView,getString(R.string.unable_to_connect_to_server));
                    Logger.e(TAG, error.toString());
                }
            }
        });
        // The same rethrowing policy as the load: one attempt, and any failure goes to the error
        // listener.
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
        Utils.getInstance().getRequestQueue(getActivity()).add(mMyService);
    }


    /**
     * Checks the fields in a fixed order and shows the snackbar for the first failure only. The
     * phone needs at least 8 characters. The username needs at least 4 characters after trimming
     * and at most 15 as typed. A date must be shown, mGenderType must not be 0, and at least one
     * interest must be chosen. The trimmed values are copied into the fields only when every check
     * passes.
     */
    private boolean validateData() {

        if (mEmailET.getText().toString().trim().isEmpty()) {
            Utils.getInstance().showSnackBar(mView, getString(R.string.please_enter_email));
        } else if (!Utils.getInstance().isValidEmail(mEmailET.getText().toString().trim())) {
            Utils.getInstance().showSnackBar(mView,getString(R.string.email_not_valid));
        } else if (mPhoneET.getText().toString().trim().isEmpty()) {
            Utils.getInstance().showSnackBar(mView,getString(R.string.please_enter_phone_number));
        } else if (mPhoneET.getText().toString().trim().length() < 8) {
            Utils.getInstance().showSnackBar(mView,getString(R.string.invalid_phone_number));
        } else if (mUsernameET.getText().toString().trim().isEmpty()) {
            Utils.getInstance().showSnackBar(mView,getString(R.string.please_enter_username));
        } else if (mUsernameET.getText().toString().trim().length() < 4 || mUsernameET.getText().toString().length() > 15) {
            Utils.getInstance().showSnackBar(mView,getString(R.string.username_length));
        } else if (mDobTV.getText().toString().trim().isEmpty()) {
            Utils.getInstance().showSnackBar(mView,getString(R.string.please_select_your_dob));
        } else if (mGenderType == 0) {
            Utils.getInstance().showSnackBar(mView,getString(R.string.select_gender));
        } else if (mInterestedInList.size() == 0) {
            Utils.getInstance().showSnackBar(mView,getString(R.string.please_choose_atleast_one_interest));
        } else {
            mEmail = mEmailET.getText().toString().trim();
            mPhone = mPhoneET.getText().toString().trim();
            mUsername = mUsernameET.getText().toString().trim();
            mDob = mDobTV.getText().toString().trim();
            return true;
        }
        return false;
    }

    /**
     * Resets both suggestion texts to grey before one is highlighted or new ones are shown.
     */
    private void setSugestionBackgrounddefault() {
        mSugsOneTV.setTextColor(ContextCompat.getColor(getActivity(), R.color.dark_grey));
        mSugsTwoTV.setTextColor(ContextCompat.getColor(getActivity(), R.color.dark_grey));
    }

    // Builds the edit_info request body.
    private JSONObject getJSONObject(String email, String phone, String userName, String dob, int gender, ArrayList<Integer> interestedList) {
        // The phone is sent with a leading "+", the gender as a string, and the language from the
        // "lang" preference. The interest codes go as a JSON array in list order. If a put throws
        // JSONException, the trace is printed and the object built so far is returned.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("email", email);
            jsonObject.put("phone","+"+ phone);
            jsonObject.put("user_name", userName);
            jsonObject.put("date_of_birth", dob);
            jsonObject.put("gender", "" + gender);
            jsonObject.put("language", Utils.getInstance().getString("lang"));
            JSONArray interestedInArray = new JSONArray();
            for (int i = 0; i < interestedList.size(); i++) {
                interestedInArray.put(interestedList.get(i));
            }
            jsonObject.put("interested_in", interestedInArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger.e(TAG, "Request Body == > " + jsonObject.toString());
        return jsonObject;
    }

    /**
     * Fills the form from the server's profile. The "+" is removed from the phone so the field
     * holds digits only; getJSONObject adds it back on save.
     */
    private void setData(EditInfoResponse editInfoResponse) {
        mEmailET.setText(editInfoResponse.getData().getEmail());
        String ph=editInfoResponse.getData().getPhone().replace("+","");
        mPhoneET.setText(ph);
        mUsernameET.setText(editInfoResponse.getData().getUserName());
        mUsernameET.setText(editInfoResponse.getData().getUserName());
        mDobTV.setText(editInfoResponse.getData().getDateOfBirth());
        mDobTV.setText(editInfoResponse.getData().getDateOfBirth());
        // The age saved with the changes comes from this day/month/year date until another is picked.
        String[] dob = editInfoResponse.getData().getDateOfBirth().split("/");
        // The date is expected as day/month/year, so dob[2] is the year and dob[1] - 1 the
        // zero-based month. For example, "05/03/…" gives day 5 and month 2. A differently shaped
        // date makes the index or parseInt throw.
        mMyAge = Utils.getInstance().getAge(Integer.parseInt(dob[2]), Integer.parseInt(dob[1]) - 1, Integer.parseInt(dob[0]));
        // Gender codes 1 to 3 place the highlight directly on the matching view, with no
        // animation. Any other code leaves mGenderType at 0, so the user must pick a gender before
        // saving.
        switch (editInfoResponse.getData().getGender()) {
            case 1:
                setBackgroundDefaultCoords(mGenderMaleTV.getX(), mGenderMaleTV.getY());
                mGenderType = 1;
                setBackgroundAndColors(mGenderMaleTV);
                break;
            case 2:
                setBackgroundDefaultCoords(mGenderFemaleTV.getX(), mGenderFemaleTV.getY());
                mGenderType = 2;
                setBackgroundAndColors(mGenderFemaleTV);
                break;
            case 3:
                setBackgroundDefaultCoords(mGenderTransTV.getX(), mGenderTransTV.getY());
                mGenderType = 3;
                setBackgroundAndColors(mGenderTransTV);
                break;
        }

        // Each stored interest is added to the list, and its flag and red style are set, so the
        // next tap on that view removes it.
        for (int i = 0; i < editInfoResponse.getData().getInterestedIn().size(); i++) {
            switch (editInfoResponse.getData().getInterestedIn().get(i)) {
                case 1:
                    makeInterestedList(1, true);
                    mIsInterestedInMale = true;
                    mInterestMaleTV.setBackgroundResource(R.drawable.octal_back_red);
                    mInterestMaleTV.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
                    break;
                case 2:
                    makeInterestedList(2, true);
                    mIsInterestedInFemale = true;
                    mInterestedFemaleTV.setBackgroundResource(R.drawable.octal_back_red);
                    mInterestedFemaleTV.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
                    break;
                case 3:
                    makeInterestedList(3, true);
                    mIsInterestedInTrans = true;
                    mInterestedTransTV.setBackgroundResource(R.drawable.octal_back_red);
                    mInterestedTransTV.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
                    break;
            }
        }
    }

    /**
     * Copies the tapped suggestion into the username field, shows it in red and hides the
     * suggestion box.
     */
    private void setSugetionSelection(TextView tv) {
        mUsernameET.setText(tv.getText().toString());
        setSugestionBackgrounddefault();
        tv.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
        mUserNameSugLL.setVisibility(View.GONE);
        mUserNameSugLL.requestLayout();
    }

    @Override
    public void onClick(View v) {
        // Each case other than the suggestions hides the keyboard first.
        switch (v.getId()) {
            case R.id.genderMaleTV:
                Utils.getInstance().hideKeyBoard(getView().getWindowToken(), getActivity());
                // With no gender yet, or the same one tapped again, the highlight jumps straight
                // to the view. Otherwise it slides from the old choice. getFromToValues reads
                // mGenderType, so it must run before mGenderType is set to the new value below.
                if (mGenderType == 1 || mGenderType == 0) {
                    setBackgroundDefaultCoords(mGenderMaleTV.getX(), mGenderMaleTV.getY());
                }else{
                    getFromToValues(1);
                }
                mGenderType = 1;
                setBackgroundAndColors(mGenderMaleTV);
                break;
            case R.id.genderFemaleTV:
                Utils.getInstance().hideKeyBoard(getView().getWindowToken(), getActivity());
                if (mGenderType == 2 || mGenderType == 0) {
                    setBackgroundDefaultCoords(mGenderFemaleTV.getX(), mGenderFemaleTV.getY());
                }else{
                    getFromToValues(2);
                }
                mGenderType = 2;
                setBackgroundAndColors(mGenderFemaleTV);
                break;
            case R.id.genderTransTV:
                Utils.getInstance().hideKeyBoard(getView().getWindowToken(), getActivity());
                if (mGenderType == 3 || mGenderType == 0) {
                    setBackgroundDefaultCoords(mGenderTransTV.getX(), mGenderTransTV.getY());
                }else{
                    getFromToValues(3);
                }
                mGenderType = 3;
                setBackgroundAndColors(mGenderTransTV);
                break;
            case R.id.sugsOneTV:
                setSugetionSelection(mSugsOneTV);
                break;
            case R.id.sugsTwoTV:
                setSugetionSelection(mSugsTwoTV);
                break;
            case R.id.dobTV:
                Utils.getInstance().hideKeyBoard(getView().getWindowToken(), getActivity());
                showDatePicker();
                break;
            case R.id.interestMaleTV:
                Utils.getInstance().hideKeyBoard(getView().getWindowToken(), getActivity());
                // Each interest tap turns its choice on or off: the flag, the list entry and the
                // grey or red style change together.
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
                // The request is sent only when the form passes validation and a connection is
                // available; otherwise the connection dialog is shown.
                if (validateData()) {
                    if (Utils.getInstance().isInternetAvailable(getActivity())) {
                        saveData(mEmail, mPhone, mUsername, mDob);
                    } else {
                        Utils.getInstance().showConnectionDialog(getActivity());
                    }
                }
                break;
        }
    }

    /**
     * Moves the white highlight onto the given coordinates without animation. Its width comes from
     * the male view and its height from the female view.
     */
    private void setBackgroundDefaultCoords(float x, float y) {
        mBackgroundGenderV.setX(x);
        mBackgroundGenderV.setY(y);
        mBackgroundGenderV.setLayoutParams(new RelativeLayout.LayoutParams(mGenderMaleTV.getWidth(), mGenderFemaleTV.getHeight()));
        mBackgroundGenderV.setBackgroundResource(R.drawable.layer_list_circular_white_solid);
        mBackgroundGenderV.requestLayout();
    }

    /**
     * Adding a code that is already present does nothing, and removing one that is absent does
     * nothing. Removal finds the value's position first, so the Integer code itself is removed. An
     * empty list always gets the value added.
     */
    private void makeInterestedList(int val, boolean b) {
        if (mInterestedInList != null && mInterestedInList.size() > 0) {
            if (!b) {
                if (mInterestedInList.contains(val))
                    mInterestedInList.remove(mInterestedInList.indexOf(val));
            } else {
                if (!mInterestedInList.contains(val))
                    mInterestedInList.add(val);
            }
        } else {
            if (mInterestedInList != null && mInterestedInList.size() == 0)
                mInterestedInList.add(val);
        }
    }


    /**
     * Slides the highlight along TRANSLATION_X over 500 ms, going from the current choice in
     * mGenderType to the newly tapped one. The six branches cover every pair of different genders.
     * The same gender or no choice never reaches here, because onClick places the highlight
     * directly in those cases.
     */
    private void getFromToValues(int genderSelected) {
        mGenderAnimator.setTarget(mBackgroundGenderV);
        mGenderAnimator.setDuration(500);
        mGenderAnimator.setProperty(View.TRANSLATION_X);
        mGenderAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        if (mGenderType == 1 && genderSelected == 2) {
            mGenderAnimator.setFloatValues(mGenderMaleTV.getX(), mGenderFemaleTV.getX());
        } else if (mGenderType == 2 && genderSelected == 3) {
            mGenderAnimator.setFloatValues(mBackgroundGenderV.getX(), mGenderTransTV.getX());
        } else if (mGenderType == 3 && genderSelected == 1) {
            mGenderAnimator.setFloatValues(mBackgroundGenderV.getX(), mGenderMaleTV.getX()-4);
        } else if (mGenderType == 1 && genderSelected == 3) {
            mGenderAnimator.setFloatValues(mBackgroundGenderV.getX(), mGenderTransTV.getX());
        } else if (mGenderType == 3 && genderSelected == 2) {
            mGenderAnimator.setFloatValues(mBackgroundGenderV.getX(), mGenderFemaleTV.getX());
        } else if (mGenderType == 2 && genderSelected == 1) {
            mGenderAnimator.setFloatValues(mBackgroundGenderV.getX(), mGenderMaleTV.getX()-4);
        }
        mGenderAnimator.start();
    }

    /**
     * Does nothing unless the fragment is attached and visible. Otherwise it clears every gender
     * view to white text with no background, then colours only the chosen one red.
     */
    private void setBackgroundAndColors(TextView mTV) {
        if (getActivity() != null && isVisible()) {
            mGenderMaleTV.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
            mGenderFemaleTV.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
            mGenderTransTV.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
            mGenderMaleTV.setBackgroundResource(0);
            mGenderFemaleTV.setBackgroundResource(0);
            mGenderTransTV.setBackgroundResource(0);
            mTV.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
        }
    }
}
