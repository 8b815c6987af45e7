/*
 * Sends a free-text message to the server's contact_us endpoint. A tap on Send first hides the
 * keyboard, then checks that the trimmed message is not empty. Only then does it POST the message
 * with a language value and the stored auth token. The reply is parsed as WillingToSpendResponse:
 * status 1 shows a success note and clears the box, status 0 shows the server's own message. The
 * drawer button toggles MainActivity's left drawer.
 */
package com.cyvetix.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyvetix.R;
import com.cyvetix.activity.MainActivity;
import com.cyvetix.constants.Constants;
import com.cyvetix.response.willingtospend.WillingToSpendResponse;
import com.cyvetix.services.StringRequestServices;
import com.cyvetix.utility.Logger;
import com.cyvetix.utility.Utils;

import java.util.HashMap;
import java.util.Map;

public class ContactUsFragment extends BaseFragment implements View.OnClickListener {
    private EditText mMessageTV;
    private ImageView mDrawerIndicatorIV;
    private Button mSendBT;
    private final String TAG = ContactUsFragment.class.getName();
    private View mRootView;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_contact_us, null);
        initUI(mRootView);
        return mRootView;
    }

    private void initUI(View mRootView) {
        mMessageTV = (EditText) mRootView.findViewById(R.id.messageTV);
        mDrawerIndicatorIV = (ImageView) mRootView.findViewById(R.id.drawerIndicatorIV);
        mSendBT = (Button) mRootView.findViewById(R.id.sendBT);
        setListeners();
    }

    private void setListeners() {
        mSendBT.setOnClickListener(this);
        mDrawerIndicatorIV.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden for every click, drawer or Send, before the switch runs.
        if (getActivity() != null) {
            Utils.getInstance().hideKeyBoard(mRootView.getWindowToken(), getActivity());
        }
        switch (v.getId()) {
            case R.id.drawerIndicatorIV:
                if (((MainActivity) getActivity()).mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    ((MainActivity) getActivity()).mDrawerLayout.closeDrawer(Gravity.LEFT);
                } else {
                    ((MainActivity) getActivity()).mDrawerLayout.openDrawer(Gravity.LEFT);
                }
                break;
            case R.id.sendBT:

                // No request is made when validation fails; validateData has already shown the
                // reason.
                if (validateData()) {
                    contactUsService();
                }
                break;
        }
    }

    private void contactUsService() {
        Utils.getInstance().customProgressDialog(getActivity());
        StringRequestServices stringRequestServices = new StringRequestServices(Request.Method.POST,
                Constants.BASE_URL + "/contact_us", getRequestBody(), getHeader(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Replies arriving while the fragment is not visible are ignored.
                if (isVisible()) {
                    Logger.e(TAG, response);
                    Utils.getInstance().hideDialog();
                    Gson gson = Utils.getInstance().getGson();
                    WillingToSpendResponse willingToSpendResponse = gson.fromJson(response, new TypeToken<WillingToSpendResponse>() {
                    }.getType());
                    if (willingToSpendResponse == null) {
                        Utils.getInstance()
                                .showSnackBar(mRootView, getString(R.string.server_not_responding));
                    } else if (willingToSpendResponse.getStatus() == 1) {
                        Utils.getInstance().showSnackBar(mRootView, getString(R.string.your_message_has_been_successfully_sent));
                        resetFields();
                    } else if (willingToSpendResponse.getStatus() == 0) {
                        Utils.getInstance().showSnackBar(mRootView, willingToSpendResponse.getMessage());
                    }

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (isVisible()) {
                    Utils.getInstance().hideDialog();
                    // Network failures and timeouts end here with a generic connection message,
                    // and the error is logged.
                    Utils.getInstance().showSnackBar(mRootView, getString(R.string.unable_to_connect_to_server));
                    Logger.e(TAG, error.toString());
                }
            }
        });
        // A fixed 10-second timeout, and retry() rethrows so a failed request is not repeated.
        stringRequestServices.setRetryPolicy(new RetryPolicy() {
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
        Utils.getInstance().getRequestQueue(getActivity()).add(stringRequestServices);
    }

    /**
     * Clears the message box only after a confirmed send, so a failed send keeps the user's text.
     */
    private void resetFields() {
        mMessageTV.setText("");
    }

    private Map<String, String> getHeader() {
        Map<String, String> header = new HashMap<>();
        header.put("token", Utils.getInstance().getString("auth_token"));
        return header;
    }

    /**
     * Body fields are "message", trimmed, and "language" from getLanguage(); for example, typed "
     * Hi  " is sent as "Hi".
     */
    private Map<String, String> getRequestBody() {
        Map<String, String> requestBody = new HashMap<>();
        requestBody.put("message", mMessageTV.getText().toString().trim());
        requestBody.put("language", getLanguage());
        return requestBody;
    }

    private boolean validateData() {
        boolean isValid = true;
        // Whitespace-only input trims to "" and is rejected: "   " shows the enter-message
        // snackbar and returns false.
        if (mMessageTV.getText().toString().trim().isEmpty()) {
            Utils.getInstance().showSnackBar(mRootView, getString(R.string.please_enter_your_message));
            isValid = false;
        }
        return isValid;
    }

}
