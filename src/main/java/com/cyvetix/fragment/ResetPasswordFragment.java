/*
 * Lets a signed-in user choose a new password, with two matching fields, and sends it to the
 * change-password endpoint. A click on the create button checks the fields, then
 * changePasswordService posts the password along with the stored email and auth token. On success
 * it clears stored preferences, empties the back stack and shows a notice dialog. Closing that
 * dialog replaces the container with a sign-in screen through launchFragment. mContext, set in
 * onAttach, is used for both the dialog and the request queue.
 */
package com.cyvetix.fragment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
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
import com.cyvetix.application.AppData;
import com.cyvetix.constants.Constants;
import com.cyvetix.data.DialogOpened;
import com.cyvetix.response.willingtospend.WillingToSpendResponse;
import com.cyvetix.services.StringRequestServices;
import com.cyvetix.utility.Logger;
import com.cyvetix.utility.Utils;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class ResetPasswordFragment extends BaseFragment implements View.OnClickListener {
    private final String TAG = ResetPasswordFragment.class.getName();
    private View mRootView;
    /**
     * Both fields are read trimmed each time they are used, so leading and trailing spaces never
     * count as part of the password.
     */
    private EditText mPasswordET, mConfirmPasswordET;
    /**
     * Set in onAttach; showDialog and the request queue depend on it, so neither may run before
     * the fragment is attached.
     */
    private Context mContext;
    /**
     * Container whose current fragment launchFragment replaces.
     */
    private int mFrameContainerID = R.id.containerFL;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_reset_password, null);
        Bundle bundle = getArguments();
        // Closes any progress dialog left open by the screen that opened this one.
        Utils.getInstance().hideDialog();
        if (bundle != null) {
            mFrameContainerID = R.id.containerFL;
        }
        mRootView = mView;
        initUI(mView);
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        setTracker(mAppData.getDefaultTracker(), "Reset Password Screen");
    }

    private void initUI(View mView) {
        Button mCreatePasswordBT = (Button) mView.findViewById(R.id.createPasswordBT);
        mPasswordET = (EditText) mView.findViewById(R.id.passwordET);
        mConfirmPasswordET = (EditText) mView.findViewById(R.id.confirmPasswordET);

        mCreatePasswordBT.setTypeface(Utils.getInstance().getTypeFaceBold(getActivity()));
        mPasswordET.setTypeface(Utils.getInstance().getTypeFaceRegular(getActivity()));
        mConfirmPasswordET.setTypeface(Utils.getInstance().getTypeFaceRegular(getActivity()));

        mCreatePasswordBT.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The create button is the only view that registers this listener in initUI.
        switch (v.getId()) {

            case R.id.createPasswordBT:
                // The keyboard is hidden before validation, so the snackbar that may follow is not
                // covered.
                Utils.getInstance().hideKeyBoard(mRootView.getWindowToken(), getActivity());
                // Checks run in order and only the first failure is shown. For example, "  abc "
                // and "abc" both trim to "abc", pass all three checks, and "abc" is sent.
                if (mPasswordET.getText().toString().trim().isEmpty()) {
                    Utils.getInstance().showSnackBar(mRootView, getString(R.string.please_enter_password));
                } else if (mConfirmPasswordET.getText().toString().trim().isEmpty()) {
                    Utils.getInstance().showSnackBar(mRootView, getString(R.string.please_enter_confirm_password));
                } else if (!mPasswordET.getText().toString().trim().equals(mConfirmPasswordET.getText().toString().trim())) {
                    Utils.getInstance().showSnackBar(mRootView, getString(R.string.password_doesnot_match_with_confirm_password));
                } else {
                    changePasswordService(mPasswordET.getText().toString().trim());
                }
                break;

            default:
                break;
        }
    }

    /**
     * Swaps the fragment in mFrameContainerID with a fade. commitAllowingStateLoss lets the commit
     * go ahead even after the activity has saved its state, as can happen when the dialog closes
     * late.
     */
    public void launchFragment(Fragment fragment, boolean addToBackStack) {
        FragmentManager mFragmentManager;
        FragmentTransaction mFragmentTransaction;
        mFragmentManager = getActivity().getSupportFragmentManager();
        mFragmentTransaction = mFragmentManager.beginTransaction();
        mFragmentTransaction.setCustomAnimations(R.anim.anim_transition_enter_fade_in, R.anim.anim_transition_exit_fade_out).replace(mFrameContainerID, fragment);
        if (addToBackStack) mFragmentTransaction.addToBackStack(null);
        mFragmentTransaction.commitAllowingStateLoss();

    }

    private void changePasswordService(String mPassword) {

        // The progress dialog stays up until one of the two callbacks hides it.
        Utils.getInstance().customProgressDialog(getActivity());
        StringRequestServices mService = new StringRequestServices(Request.Method.POST, Constants.BASE_URL + "/change-password", getPassword(mPassword), getHeader(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Callbacks that arrive once the fragment is no longer visible are
                        // ignored, including hideDialog and any navigation.
                        if (isVisible()) {
                            Logger.e(TAG, response.toString());
                            Utils.getInstance().hideDialog();

                            Gson gson = Utils.getInstance().getGson();
                            Type type = new TypeToken<WillingToSpendResponse>() {
                            }.getType();
                            WillingToSpendResponse willingToSpendResponse = gson.fromJson(response, type);
                            if (willingToSpendResponse != null) {
                                // Status 1 means success. Any other status shows the server's own
                                // message, and a null parse result shows the generic
                                // not-responding text.
                                if (willingToSpendResponse.getStatus() == 1) {
                                    // Clearing preferences is safe here because the token and
                                    // email were already copied into the request when it was
                                    // built.
                                    Utils.getInstance().clearPref();
                                    // Popping with a null name and POP_BACK_STACK_INCLUSIVE
                                    // removes every back stack entry, so the sign-in screen that
                                    // follows has nothing to go back to.
                                    getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                    showDialog(new SigninFragment());
                                } else {
                                    Utils.getInstance().showSnackBar(mRootView, willingToSpendResponse.getMessage());
                                }
                            } else {
                                Utils.getInstance().showSnackBar(mRootView, getString(R.string.server_not_responding));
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

        // Fixed 20 second timeout. retry() rethrows the error, so a failed request is not resent.
        mService.setRetryPolicy(new RetryPolicy() {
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

        Utils.getInstance().getRequestQueue(mContext).add(mService);
    }


    /**
     * Builds a non-cancelable notice whose close button is the only way out. Closing it opens the
     * given fragment, so the user cannot skip the navigation.
     */
    private void showDialog(final Fragment fragment) {
        final Dialog dialog = new Dialog(mContext);
        DialogOpened dialogOpened = new DialogOpened();
        dialogOpened.dialog = dialog;
        // The dialog is recorded in the application-wide list, so code elsewhere can track which
        // dialogs are open.
        mAppData.mDialogsList.add(dialogOpened);

        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_forgot_password_notification);

        TextView dialogBodyTV = (TextView) dialog.findViewById(R.id.dialogBodyTV);
        dialogBodyTV.setText(getString(R.string.new_password_generated));
        ImageView closeBT = (ImageView) dialog.findViewById(R.id.closeBT);
        dialog.setCancelable(false);
        closeBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The isShowing guard keeps a second tap from launching the fragment twice.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                    // Marks this dialog's entry in the shared list as no longer visible. The match
                    // is by reference to this Dialog instance.
                    for (DialogOpened dialogOpened : ((AppData) getActivity().getApplicationContext()).mDialogsList) {
                        if (dialogOpened.dialog == dialog) {
                            dialogOpened.wasVisible = false;
                        }
                    }
                    // Passing false keeps the sign-in screen out of the back stack, matching the
                    // stack that was just emptied.
                    launchFragment(fragment, false);
                }
            }
        });
        dialog.show();
    }

    /**
     * The auth token saved at sign-in is sent as a "token" header.
     */
    private Map<String, String> getHeader() {
        Map<String, String> header = new HashMap<>();
        header.put("token", Utils.getInstance().getString("auth_token"));
        return header;
    }

    /**
     * Builds the form body. The email comes from preferences rather than the UI, and is_old is
     * always "0".
     */
    private Map<String, String> getPassword(String mPassword) {
        Map<String, String> map = new HashMap<>();
        map.put("password", mPassword);
        map.put("email", Utils.getInstance().getString("email"));
        map.put("is_old", "0");
        return map;
    }

}
