/*
 * Collects a four-digit passcode twice across eight one-digit fields, checks that both entries
 * match, then posts it with the UI language. When the answer's status is 1 or 6, it stores the
 * passcode and moves on to the code check. onCreate starts the chat-account service only on a
 * first creation whose arguments carry a password, so a recreated fragment does not start it
 * again. onCreateView works out the phone and lets initUI wire the fields and the button. The
 * network callbacks check isVisible before touching views, because an answer can arrive after the
 * fragment has left the screen.
 */
package com.cyvetix.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyvetix.R;
import com.cyvetix.constants.Constants;
import com.cyvetix.response.willingtospend.WillingToSpendResponse;
import com.cyvetix.services.FirebaseUserCreate;
import com.cyvetix.services.StringRequestServices;
import com.cyvetix.utility.Logger;
import com.cyvetix.utility.Utils;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Sets the first passcode of an account whose code is still pending: after sign-up
 * (RegistrationFragment passes email, phone and password), or when sign-in or the passcode reset
 * answers that the code is pending. The passcode is typed twice, posted to /create_passcode and
 * stored; then OTPVerificationFragment checks the code over sign-in, to which it returns once the
 * code is verified. A fresh sign-up also creates its chat account through FirebaseUserCreate.
 */
public class CreatePasscodeFragment extends BaseFragment {

    /**
     * Tag under which the raw server answer is logged.
     */
    private final String TAG = CreatePasscodeFragment.class.getName();

    /**
     * Anchor view for every snackbar shown by this screen.
     */
    private View mRootView;
    /**
     * Left-to-right order of the fields; getCode joins the digits in this order.
     */
    private EditText[] mPasscodeETs, mConfirmPasscodeETs;
    /**
     * Phone number passed on to OTPVerificationFragment; it is set in onCreateView.
     */
    private String mPhone;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // A null savedInstanceState limits this to the first creation, and a password argument
        // marks the sign-up path; either check alone would let a restored or non-sign-up screen
        // start the service.
        if (savedInstanceState == null && bundle != null && bundle.getString("password") != null) {
            Intent intent = new Intent(getActivity(), FirebaseUserCreate.class);
            intent.putExtra("email", bundle.getString("email"));
            intent.putExtra("password", bundle.getString("password"));
            // getActivity is attached by onCreate, so the service can be started here.
            getActivity().startService(intent);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Same shape as the passcode reset: a title, four digits, four confirm digits, a button.
        mRootView = inflater.inflate(R.layout.fragment_reset_passcode, null);

        Bundle bundle = getArguments();
        // Falls back to the phone saved in preferences when the arguments carry no phone.
        mPhone = bundle != null && bundle.getString("phone") != null ? bundle.getString("phone") : Utils.getInstance().getString("phone");

        initUI(mRootView);
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        setTracker(mAppData.getDefaultTracker(), "Create Passcode Screen");
    }

    private void initUI(final View mView) {
        TextView mTitleTV = (TextView) mView.findViewById(R.id.resetPasscodeTV);
        Button mSubmitBT = (Button) mView.findViewById(R.id.submitBT);
        mPasscodeETs = new EditText[]{(EditText) mView.findViewById(R.id.passcode1ET), (EditText) mView.findViewById(R.id.passcode2ET),
                (EditText) mView.findViewById(R.id.passcode3ET), (EditText) mView.findViewById(R.id.passcode4ET)};
        mConfirmPasscodeETs = new EditText[]{(EditText) mView.findViewById(R.id.confirmPasscode1ET), (EditText) mView.findViewById(R.id.confirmPasscode2ET),
                (EditText) mView.findViewById(R.id.confirmPasscode3ET), (EditText) mView.findViewById(R.id.confirmPasscode4ET)};

        // The layout's own title and button texts are the reset screen's, so both are overwritten
        // here.
        mTitleTV.setText(getString(R.string.create_passcode_title));
        mSubmitBT.setText(getString(R.string.save_passcode));

        // Each digit moves the focus on, from the last passcode digit to the first confirm digit.
        for (int i = 0; i < 7; i++) {
            // Trace: i = 0..2 link passcode[i] to passcode[i+1]; i = 3 links passcode[3] to
            // confirm[0]; i = 4..6 link confirm[0..2] to confirm[1..3]. The last confirm field
            // gets no watcher, so focus stays there.
            EditText next = i < 3 ? mPasscodeETs[i + 1] : mConfirmPasscodeETs[i - 3];
            (i < 4 ? mPasscodeETs[i] : mConfirmPasscodeETs[i - 4]).addTextChangedListener(new MyTextWatcher(next));
        }

        mSubmitBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in this order, so only the first problem found is reported.
                String passcode = getCode(mPasscodeETs);
                String confirmPasscode = getCode(mConfirmPasscodeETs);
                // Empty fields add nothing in getCode, so digits "1", "", "3", "4" give "134"
                // (length 3) and land here.
                if (passcode.length() < 4) {
                    Utils.getInstance().showSnackBar(mRootView, getString(R.string.enter_passcode));
                } else if (confirmPasscode.isEmpty()) {
                    Utils.getInstance().showSnackBar(mRootView, getString(R.string.enter_confirm_passcode));
                } else if (!passcode.equals(confirmPasscode)) {
                    Utils.getInstance().showSnackBar(mRootView, getString(R.string.passcode_doesnot_match));
                } else {
                    // The keyboard is hidden before the progress dialog and the request start.
                    Utils.getInstance().hideKeyBoard(mView.getWindowToken(), getActivity());
                    createPasscodeService(passcode);
                }
            }
        });
    }

    private String getCode(EditText[] editTexts) {
        // Each field is trimmed, so stray spaces neither count toward the four-character check nor
        // break the comparison.
        StringBuilder code = new StringBuilder();
        for (EditText editText : editTexts) {
            code.append(editText.getText().toString().trim());
        }
        return code.toString();
    }

    private void createPasscodeService(final String passcode) {
        // The dialog is hidden in whichever callback runs while the fragment is still visible.
        Utils.getInstance().customProgressDialog(getActivity());

        // POST body from getRequestBody; headers from Utils.getHeader.
        StringRequestServices requestService = new StringRequestServices(Request.Method.POST, Constants.BASE_URL + "/create_passcode",
                getRequestBody(passcode), Utils.getInstance().getHeader(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (isVisible()) {
                    Logger.e(TAG, response);
                    Utils.getInstance().hideDialog();

                    Gson gson = Utils.getInstance().getGson();
                    // Parsed with WillingToSpendResponse's shape; only its status and message are
                    // read here.
                    Type type = new TypeToken<WillingToSpendResponse>() {
                    }.getType();
                    WillingToSpendResponse createPasscodeResponse = gson.fromJson(response, type);

                    // Gson gives null for an empty body, so an empty answer counts as the server
                    // not responding.
                    if (createPasscodeResponse == null) {
                        Utils.getInstance().showSnackBar(mRootView, getString(R.string.server_not_responding));
                    } else if (createPasscodeResponse.getStatus() == 1 || createPasscodeResponse.getStatus() == 6) {
                        // The passcode is stored; 6 is the sign-in's "code pending" state that the
                        // account is left in.
                        Utils.getInstance().saveString("passcode", passcode);
                        // The passcode is saved before the fragment switch, so it is stored by the
                        // time the code check opens.
                        launchCodeVerification();
                    } else {
                        // Any other status shows the server's own message, and the fields keep
                        // their digits for another try.
                        Utils.getInstance().showSnackBar(mRootView, createPasscodeResponse.getMessage());
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (isVisible()) {
                    Utils.getInstance().hideDialog();
                    Utils.getInstance().showSnackBar(mRootView, getString(R.string.unable_to_connect_to_server));
                }
            }
        });

        // Sets a 20-second timeout. retry rethrows at once, so a timeout is not retried despite
        // the reported count of 1, and the error listener runs.
        requestService.setRetryPolicy(new RetryPolicy() {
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

        // The request joins the shared Volley queue, and its callbacks come back on the main
        // thread.
        Utils.getInstance().getRequestQueue(getActivity()).add(requestService);
    }

    private Map<String, String> getRequestBody(String passcode) {
        // Form fields sent: the joined passcode and the current UI language.
        Map<String, String> requestBody = new HashMap<>();
        requestBody.put("passcode", passcode);
        requestBody.put("language", getLanguage());
        return requestBody;
    }

    /**
     * Puts sign-in under the code check, so that the check, which clears the back stack once the
     * code is verified, and Back both lead to sign-in.
     */
    private void launchCodeVerification() {
        // The code check gets the phone resolved in onCreateView.
        Bundle bundle = new Bundle();
        bundle.putString("phone", mPhone);
        OTPVerificationFragment otpVerificationFragment = new OTPVerificationFragment();
        otpVerificationFragment.setArguments(bundle);

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // Empties the whole back stack, including the sign-up or sign-in screens that led here.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // The sign-in screen is not added to the back stack. It is committed even if the state has
        // already been saved, so the switch is not lost when the answer arrives late.
        fragmentManager.beginTransaction().replace(R.id.containerFL, new SigninFragment()).commitAllowingStateLoss();
        // Runs after the pop and the replace, so the code check lies on top of sign-in.
        launchFragment(getActivity(), R.id.containerFL, otpVerificationFragment, true);
    }

    // Moves focus to the next digit field once a digit is entered
    class MyTextWatcher implements TextWatcher {
        /**
         * The field that gets focus once a character is typed into the watched field.
         */
        EditText mNextEditText;

        public MyTextWatcher(EditText nextEditText) {
            this.mNextEditText = nextEditText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // count is the number of characters inserted; a deletion inserts none, so backspace
            // leaves focus where it is.
            if (count > 0) {
                mNextEditText.requestFocus();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }
}
