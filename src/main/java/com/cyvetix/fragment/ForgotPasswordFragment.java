/*
 * Sends a password-reset email request and, on success, forces the user to sign in again. A submit
 * tap checks the trimmed email field and connectivity, then POSTs the email and language to
 * BASE_URL + "/email". The response is parsed into MessageStatusData. Status 1 saves the
 * isPasswordReset flag and opens a confirmation dialog that cannot be cancelled. Closing that
 * dialog clears the preferences and restarts at SplashActivity, so every successful reset ends in
 * a fresh login.
 */
package com.cyvetix.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyvetix.R;
import com.cyvetix.activity.SplashActivity;
import com.cyvetix.application.AppData;
import com.cyvetix.constants.Constants;
import com.cyvetix.data.DialogOpened;
import com.cyvetix.data.MessageStatusData;
import com.cyvetix.services.StringRequestServices;
import com.cyvetix.utility.Logger;
import com.cyvetix.utility.Utils;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class ForgotPasswordFragment extends BaseFragment implements View.OnClickListener {

    private String TAG = "FORGOT_PASSWORD";

    /**
     * Used as the snackbar anchor both by the click handler and by the network callbacks that run
     * later.
     */
    private View mRootView;
    /**
     * Saved in onAttach; showDialog builds its Dialog from it.
     */
    private Context mContext;

    private EditText mUsernameET;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so layout params tied to the container type are not applied
        // to the root view.
        View mView = inflater.inflate(R.layout.fragment_forgotpassword, null);
        mRootView = mView;
        initUI(mView);
        return mView;
    }

    private void initUI(View mView) {
        mUsernameET = (EditText) mView.findViewById(R.id.usernameET);
        Button mSubmitBT = (Button) mView.findViewById(R.id.submitBT);
        mSubmitBT.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        setTracker(mAppData.getDefaultTracker(),"Forgot Password Screen");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.submitBT:
                // The keyboard is hidden on every submit tap, before any check, whether the
                // request goes out or not.
                Utils.getInstance().hideKeyBoard(getView().getWindowToken(), getActivity());
                if (mUsernameET.getText().toString().trim().isEmpty()) {
                    Utils.getInstance().showSnackBar(mRootView, getString(R.string.enter_email));
                } else if (!(Utils.getInstance().isValidEmail(mUsernameET.getText().toString().trim()))) {
                    Utils.getInstance().showSnackBar(mRootView, getString(R.string.invalid_email_address));
                } else if(Utils.getInstance().isInternetAvailable(getActivity())) {
                    forgotPasswordService();
                }
                else {
                    Utils.getInstance().showConnectionDialog(getActivity());
                }
                break;
        }
    }

    private void forgotPasswordService() {
        // The progress dialog shown here is hidden only by the two callbacks below, and only when
        // their isVisible() check passes.
        Utils.getInstance().customProgressDialog(getActivity());
        StringRequestServices stringRequestServices = new StringRequestServices(Request.Method.POST, Constants.BASE_URL + "/email", getMap(mUsernameET.getText().toString().trim()), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Callbacks arrive after the request completes; they act only while the fragment
                // is visible, since they use mRootView and getString().
                if(isVisible()) {
                    Logger.e(TAG, response);
                    Utils.getInstance().hideDialog();
                    Gson gson = Utils.getInstance().getGson();
                    Type type = new TypeToken<MessageStatusData>() {
                    }.getType();
                    MessageStatusData messageStatusData = gson.fromJson(response, type);
                    // A null parse result counts as no usable reply and gets the generic
                    // server-not-responding message.
                    if (messageStatusData != null) {
                        // Status 1 means the email was accepted. Any other status shows the
                        // server's own message and leaves the user on this screen.
                        if (messageStatusData.getStatus() == 1) {
                            Utils.getInstance().saveBool("isPasswordReset", true);
                            showDialog();
                        } else {
                            Utils.getInstance().showSnackBar(mRootView, messageStatusData.getMessage());
                        }
                    } else {
                        Utils.getInstance().showSnackBar(mRootView, getString(R.string.server_not_responding));
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(isVisible()) {
                    Utils.getInstance().hideDialog();
                    Utils.getInstance().showSnackBar(mRootView, getString(R.string.unable_to_connect_to_server));
                }
            }
        });
        // Fixed 20000 ms timeout with a reported retry count of 1. retry() rethrows the error,
        // so a timed-out request is reported to the error listener without retrying.
        stringRequestServices.setRetryPolicy(new RetryPolicy() {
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
        // Queuing returns at once; the outcome arrives later through the listeners passed to the
        // request above.
        Utils.getInstance().getRequestQueue(getActivity()).add(stringRequestServices);
    }
    /**
     * Builds the POST form body: the trimmed address under "email" and the BaseFragment language
     * value under "language".
     */
    private Map<String, String> getMap(String mUsername) {
        Map<String, String> map = new HashMap<>();
        map.put("email", mUsername);
        map.put("language", getLanguage());
        return map;
    }

    /**
     * Registers the dialog in the application's mDialogsList as a DialogOpened entry, so code
     * holding that list can see it, and then shows it.
     */
    private void showDialog() {
        final Dialog dialog = new Dialog(mContext);
        DialogOpened dialogOpened = new DialogOpened();
        dialogOpened.dialog = dialog;
        mAppData.mDialogsList.add(dialogOpened);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // A window feature must be requested before setContentView, so this line has to stay ahead
        // of the next one.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_forgot_password_notification);
        TextView dialogBodyTV = (TextView) dialog.findViewById(R.id.dialogBodyTV);
        dialogBodyTV.setText(getString(R.string.forgot_password_message));
        ImageView closeBT = (ImageView) dialog.findViewById(R.id.closeBT);
        // Back and outside touches cannot close the dialog. The close button is the only way out,
        // and it always leads to logout.
        dialog.setCancelable(false);
        closeBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                    // Finds this dialog's entry by reference equality and marks it not visible;
                    // the entry stays in the list.
                    for (DialogOpened dialogOpened1 : ((AppData) getActivity().getApplicationContext()).mDialogsList) {
                        if(dialogOpened1.dialog == dialog) {
                            dialogOpened1.wasVisible = false;
                        }
                    }
                    clearPrefsAndLogout();
                }
            }
        });
        dialog.show();
    }

    /**
     * Clears the stored preferences, then opens SplashActivity with isLogin set to true. It
     * finishes the current activity so the back button cannot return to it.
     */
    private void clearPrefsAndLogout() {
        Utils.getInstance().clearPref();
        Intent intent = new Intent(getActivity(), SplashActivity.class);
        intent.putExtra("isLogin", true);
        startActivity(intent);
        getActivity().finish();
    }
}
