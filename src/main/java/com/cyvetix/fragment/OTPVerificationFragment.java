/*
 * Checks a six-digit code that the user types into six single-character boxes, and can ask the
 * server to send the code again. Each box's text watcher moves focus to the next box as digits are
 * typed. On submit, onClick joins the trimmed boxes into mCodeByUser before verifiSMSCodeService
 * runs, because getMap reads that field when it builds the POST body. A status of 1 stores the
 * returned auth token and clears the whole back stack. Any other status clears the boxes and gives
 * shake, vibration and keyboard feedback. The resend path posts the phone number and email, and on
 * success stores the code the server returns.
 */
package com.cyvetix.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyvetix.R;
import com.cyvetix.constants.Constants;
import com.cyvetix.response.verification.VerificationRegistration;
import com.cyvetix.services.StringRequestServices;
import com.cyvetix.utility.Logger;
import com.cyvetix.utility.Utils;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OTPVerificationFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Used only when logging the request parameter names in getMap.
     */
    private final String TAG = OTPVerificationFragment.class.getCanonicalName();
    private Button mSubmitBT;
    private EditText mCodeOneET, mCodeTwoET, mCodeThreeET, mCodeFourET, mCodefiveET, mCodeSixET;
    private LinearLayout mConfirmationMessageLL;
    /**
     * mCodeByUser starts empty and is rebuilt from the boxes on each submit. mPhone comes from the
     * "phone" argument and stays null without one.
     */
    private String mCodeByUser = "", mPhone;
    private TextView mResendCodeTV;
    /**
     * Kept as a field so the network callbacks can attach snackbars to this screen.
     */
    private View mView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Arguments are optional; without a "phone" entry a resend sends a null phone value.
        mView = inflater.inflate(R.layout.fragment_otp_verification, null);
        Bundle mBundle = getArguments();
        if (mBundle != null) {
            mPhone = mBundle.getString("phone");
        }
        // Views must be found before the listeners are set and the animation runs, which is why
        // initUI does it in that order.
        initUI(mView);
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        setTracker(mAppData.getDefaultTracker(), "OTP Verification Screen");
    }

    private void initUI(View mView) {

        mSubmitBT = (Button) mView.findViewById(R.id.submitBT);
        mCodeOneET = (EditText) mView.findViewById(R.id.code1ET);
        mCodeTwoET = (EditText) mView.findViewById(R.id.code2ET);
        mCodeThreeET = (EditText) mView.findViewById(R.id.code3ET);
        mCodeFourET = (EditText) mView.findViewById(R.id.code4ET);
        mCodefiveET = (EditText) mView.findViewById(R.id.code5ET);
        mCodeSixET = (EditText) mView.findViewById(R.id.code6ET);
        mConfirmationMessageLL = (LinearLayout) mView.findViewById(R.id.confirmationMessageLL);
        mResendCodeTV = (TextView) mView.findViewById(R.id.resendCodeTV);
        setListeners();
        animateResendCode();
    }

    /**
     * setAnimation attaches the animation to the text view instead of starting it directly, and
     * the view is made visible so the animation can be seen.
     */
    private void animateResendCode() {

        Animation bouncePop = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_resend_code_text);
        mResendCodeTV.setAnimation(bouncePop);
        mResendCodeTV.setVisibility(View.VISIBLE);
    }

    /**
     * Sends the code built in onClick. Because this runs after the boxes are joined, a partly
     * filled form sends a shorter string. Example: boxes "1", "2" and four empty ones send "12".
     */
    private void verifiSMSCodeService() {

        Utils.getInstance().customProgressDialog(getActivity());
        StringRequestServices stringRequestServices = new StringRequestServices(Request.Method.POST,
                Constants.BASE_URL + "/status_update",
                getMap(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        if (isVisible()) {
                            Utils.getInstance().hideDialog();
                            Gson gson = Utils.getInstance().getGson();
                            Type type = new TypeToken<VerificationRegistration>() {
                            }.getType();
                            // Gson returns null for an empty body, which is treated the same as a
                            // failed connection.
                            VerificationRegistration mVerificationRegistration = gson.fromJson(response, type);
                            if (mVerificationRegistration == null) {
                                Utils.getInstance().showSnackBar(mView, getString(R.string.unable_to_connect_to_server));
                                return;
                            }
                            // A status of 1 means the code was accepted; the response then carries the auth token.
                            if (mVerificationRegistration.getStatus() == 1) {
                                // Other screens read this saved token to build their "token"
                                // request header.
                                Utils.getInstance().saveString("auth_token", mVerificationRegistration.getToken());
                                Utils.getInstance().showSnackBar(mView, getString(R.string.phone_number_verified_successfuly));
                                // Popping with a null name and POP_BACK_STACK_INCLUSIVE removes
                                // every entry on the back stack, not just this screen.
                                getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            } else {
                                // After a rejected code all six boxes are cleared, so the next
                                // attempt starts from the first box.
                                mCodeOneET.setText("");
                                mCodeTwoET.setText("");
                                mCodeThreeET.setText("");
                                mCodeFourET.setText("");
                                mCodefiveET.setText("");
                                mCodeSixET.setText("");
                                Animation shakeAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_shake);
                                mConfirmationMessageLL.startAnimation(shakeAnim);
                                // Focus returns to the first box and the keyboard is requested, so
                                // typing can start again at once.
                                mCodeOneET.requestFocus();
                                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputMethodManager.showSoftInput(mCodeOneET, InputMethodManager.SHOW_IMPLICIT);
                                Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                                // Vibrates for 300 milliseconds; the server's own message is then
                                // shown.
                                vibrator.vibrate(300);
                                Utils.getInstance().showSnackBar(mView, mVerificationRegistration.getMessage());
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Network failures and timeouts end up here after the single 20-second attempt set
                // below.
                if (isVisible()) {
                    Utils.getInstance().hideDialog();
                    Utils.getInstance().showSnackBar(mView, getString(R.string.unable_to_connect_to_server));
                }
            }
        });
        // retry() rethrows immediately, so Volley makes no second attempt even though the retry
        // count is 1.
        stringRequestServices.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 20 * 1000;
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
     * Builds the verification body from the stored email and language, the joined code, and a
     * fixed "is_new" value of "1".
     */
    private Map<String, String> getMap() {

        Map<String, String> map = new HashMap<>();
        map.put("email", Utils.getInstance().getString("email"));
        map.put("otp", mCodeByUser);
        map.put("language", Utils.getInstance().getString("lang"));
        map.put("is_new", "1");
        // Logs only the key names, not the values, so the code itself is not written to the log.
        Logger.e(TAG, map.keySet().toString());
        return map;
    }

    /**
     * Only the first five boxes get a watcher, because each watcher moves focus forward to the
     * next box.
     */
    private void setListeners() {

        mResendCodeTV.setOnClickListener(this);
        mSubmitBT.setOnClickListener(this);
        mCodeOneET.addTextChangedListener(new MyTextWatcher(mCodeOneET));
        mCodeTwoET.addTextChangedListener(new MyTextWatcher(mCodeTwoET));
        mCodeThreeET.addTextChangedListener(new MyTextWatcher(mCodeThreeET));
        mCodeFourET.addTextChangedListener(new MyTextWatcher(mCodeFourET));
        mCodefiveET.addTextChangedListener(new MyTextWatcher(mCodefiveET));
    }

    /**
     * Body for the resend request: the phone from the arguments and the stored email.
     */
    private Map<String, String> getPhone() {

        Map<String, String> phoneMap = new HashMap<>();
        phoneMap.put("phone", mPhone);
        phoneMap.put("email", Utils.getInstance().getString("email"));
        return phoneMap;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.submitBT:
                // Each box is trimmed before joining. Example: "1", " 2", "3", "4", "5", "6 " give
                // "123456".
                mCodeByUser = mCodeOneET.getText().toString().trim() + mCodeTwoET.getText().toString().trim()
                        + mCodeThreeET.getText().toString().trim() + mCodeFourET.getText().toString().trim()
                        + mCodefiveET.getText().toString().trim() + mCodeSixET.getText().toString().trim();
                verifiSMSCodeService();
                break;

            case R.id.resendCodeTV:
                // Without a connection no request is sent and a connection dialog is shown
                // instead.
                if (Utils.getInstance().isInternetAvailable(getActivity())) {
                    Utils.getInstance().customProgressDialog(getActivity());
                    StringRequestServices stringRequestServices = new StringRequestServices(Request.Method.POST,
                            Constants.BASE_URL + "/resend_code",
                            getPhone(),
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {

                                    if (isVisible()) {
                                        Utils.getInstance().hideDialog();
                                        JSONObject obj = null;
                                        try {
                                            // optString gives "" and optInt gives 0 for missing
                                            // keys, so a reply without those fields goes to the
                                            // else branch and shows an empty message.
                                            obj = new JSONObject(response);

                                            String message = obj.optString("message");
                                            int status = obj.optInt("status");

                                            // Both conditions are required: the message must equal
                                            // "success" ignoring case, and the status must be 1.
                                            if (message.equalsIgnoreCase("success") && status == 1) {
                                                Utils.getInstance().saveString("verification_code", obj.optString("verificationCode"));
                                            } else {
                                                Utils.getInstance().showSnackBar(mView, message);
                                            }
                                        } catch (JSONException e) {
                                            // A reply that is not JSON is only printed. The dialog
                                            // has already been hidden, so the screen stays usable.
                                            e.printStackTrace();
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
                    stringRequestServices.setRetryPolicy(new RetryPolicy() {
                        @Override
                        public int getCurrentTimeout() {
                            return 20 * 1000;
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
                } else {
                    Utils.getInstance().showConnectionDialog(getActivity());
                }
                break;
        }
    }


    /**
     * Watches one code box and moves focus to the box after it once text is added.
     */
    class MyTextWatcher implements TextWatcher {

        /**
         * The box being watched, compared by id in onTextChanged to pick the box that should get
         * focus next.
         */
        EditText mEditText;

        public MyTextWatcher(EditText mEditText) {
            this.mEditText = mEditText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        /**
         * count is the number of characters just added. Deleting gives 0, so focus does not move
         * back. Example: typing "7" into code1ET gives count 1, and focus moves to code2ET.
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            switch (mEditText.getId()) {

                case R.id.code1ET:
                    if (count > 0)
                        mCodeTwoET.requestFocus();
                    break;

                case R.id.code2ET:
                    if (count > 0)
                        mCodeThreeET.requestFocus();
                    break;

                case R.id.code3ET:
                    if (count > 0)
                        mCodeFourET.requestFocus();
                    break;

                case R.id.code4ET:
                    if (count > 0)
                        mCodefiveET.requestFocus();
                    break;

                // The fifth box hands focus to the sixth, which ends the chain.
                case R.id.code5ET:
                    if (count > 0)
                        mCodeSixET.requestFocus();
                    break;
            }

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
