/*
 * Runs a two-step password change. The user first enters the current password, which is posted to
 * the change-password endpoint with is_old set to 1. A success status hides the verify section and
 * shows the new-password section. The new password is then checked locally and posted with is_old
 * set to 0. On success it is saved through Utils and the fragment pops itself off the back stack.
 * Both steps go through verifyPasswordService and getParams, and the captured isOld value tells
 * the shared response handler which step just finished.
 */
package com.cyvetix.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyvetix.R;
import com.cyvetix.constants.Constants;
import com.cyvetix.response.willingtospend.WillingToSpendResponse;
import com.cyvetix.services.StringRequestServices;
import com.cyvetix.utility.Logger;
import com.cyvetix.utility.Utils;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class ChangePasswordFragment extends BaseFragment implements View.OnClickListener
{
    private final String TAG = ChangePasswordFragment.class.getCanonicalName();
    /**
     * The verify-step container. It is hidden, and mRtLayoutChangePassword shown, only after the
     * server accepts the current password.
     */
    private LinearLayout mLnrLayoutVerifyPassword;
    /**
     * Holds the current password, which is sent with isOld 1. It is cleared on any non-success
     * status from either step.
     */
    private EditText mPasswordET;
    private EditText mEdtTextConfirmPassword;
    private EditText mEdtTextPassword;
    private RelativeLayout mRtLayoutChangePassword;
    private Button mBtnChangePassword;
    private Button mBtnVerifyPassword;
    private View mView;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated root is kept in mView because the keyboard hiding and every snackbar in
        // this class use it as their anchor.
        mView = inflater.inflate(R.layout.fragment_change_password, null);
        initUI(mView);
        return mView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reports this screen name to the tracker on every resume, not only the first.
        setTracker(mAppData.getDefaultTracker(),"Change Password Screen");
    }

    private void initUI(View view)
    {
         mRtLayoutChangePassword=(RelativeLayout)view.findViewById(R.id.rltLayoutChangePassword);
         mLnrLayoutVerifyPassword=(LinearLayout)view.findViewById(R.id.lnrLayoutVerifyPassword);
         mPasswordET=(EditText)view.findViewById(R.id.passwordET);
         mEdtTextConfirmPassword=(EditText)view.findViewById(R.id.edtTextConfirmPassword);
         mEdtTextPassword=(EditText)view.findViewById(R.id.edtTextPassword);
         mBtnChangePassword=(Button)view.findViewById(R.id.btnChangePassword);
         mBtnVerifyPassword=(Button) view.findViewById(R.id.btnVerifyPassword);

        // The same regular typeface is applied to all three password inputs.
        mPasswordET.setTypeface(Utils.getInstance().getTypeFaceRegular(getActivity()));
        mEdtTextConfirmPassword.setTypeface(Utils.getInstance().getTypeFaceRegular(getActivity()));
        mEdtTextPassword.setTypeface(Utils.getInstance().getTypeFaceRegular(getActivity()));

        setListeners();

    }

    private void setListeners()
    {
        mBtnChangePassword.setOnClickListener(this);
        mBtnVerifyPassword.setOnClickListener(this);
    }

    @Override
    public void onClick(View view)
    {
        // Hides the keyboard before either button's logic runs, so the snackbars that follow are
        // not covered.
        Utils.getInstance().hideKeyBoard(mView.getWindowToken(),getActivity());
        switch (view.getId())
        {
            case R.id.btnChangePassword:
                // Checks run in order and stop at the first failure, each showing one snackbar.
                // All of them use trimmed text, so "  abc123  " is validated, compared and sent as
                // "abc123".
                if(mEdtTextPassword.getText().toString().trim().isEmpty())
                {
                    Utils.getInstance().showSnackBar(mView,getString(R.string.please_enter_password));
                }
                else if(!(Utils.getInstance().isValidPassword(mEdtTextPassword.getText().toString().trim())))
                {
                    Utils.getInstance().showSnackBar(mView,getString(R.string.password_validation));
                }
                else if((mEdtTextPassword.getText().toString().trim().length())<6)
                {
                    Utils.getInstance().showSnackBar(mView,getString(R.string.password_length_validation));
                }
                else if(mEdtTextConfirmPassword.getText().toString().trim().isEmpty())
                {
                    Utils.getInstance().showSnackBar(mView,getString(R.string.please_enter_confirm_password));
                }
                else if(!(mEdtTextPassword.getText().toString().trim().equals(mEdtTextConfirmPassword.getText().toString().trim())))
                {
                    Utils.getInstance().showSnackBar(mView,getString(R.string.password_doesnot_match_with_confirm_password));
                }
                else
                {
                    // 0 marks the change step, so the success handler saves the password and
                    // leaves the screen.
                    verifyPasswordService(0,mEdtTextPassword.getText().toString().trim());
                }
                break;

            case R.id.btnVerifyPassword:
                // An empty current password is ignored silently, with no request and no message.
                if(!mPasswordET.getText().toString().trim().isEmpty())
                {
                    // 1 marks the verify step, so the success handler swaps to the new-password
                    // section.
                    verifyPasswordService(1,mPasswordET.getText().toString().trim());
                }

                break;
        }
    }


    /**
     * calling verify old password and then change password as per is_old value
     */

    private void verifyPasswordService(final int isOld, final String password)
    {
        // The progress dialog opened here is hidden only inside the callbacks, and only when the
        // fragment is visible.
        Utils.getInstance().customLocationProgressDialog(getActivity());
        // Both steps POST to the same BASE_URL + "/change-password" endpoint, with form params
        // from getParams and the shared headers. Only is_old and password differ between them.
        StringRequestServices stringRequestServices = new StringRequestServices(Request.Method.POST, Constants.BASE_URL + "/change-password", getParams(isOld,password), Utils.getInstance().getHeader(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response)
            {
                // Responses that arrive after the fragment is no longer visible are dropped
                // entirely, so no views are touched then.
                if (isVisible())
                {
                    Utils.getInstance().hideDialog();
                    Logger.e(TAG, "CHANGE PASSWORD RESPONSE ==> " + response);
                    Gson gson = Utils.getInstance().getGson();
                    Type type = new TypeToken<WillingToSpendResponse>() {
                    }.getType();
                    // Gson returns null for an empty body, and that case is reported as a
                    // connection failure below.
                    WillingToSpendResponse changePasswordResponse = gson.fromJson(response, type);
                    if(changePasswordResponse==null)
                    {
                        Utils.getInstance().showSnackBar(mView, getString(R.string.unable_to_connect_to_server));
                    }

                    else
                    {
                        // Status 1 means success. Any other value shows the server's message.
                        if (changePasswordResponse.getStatus() == 1)
                        {
                            if(isOld==1)
                            {
                                // Fades the verify section out and the change section in.
                                // Visibility is switched between the two animations so the end
                                // state holds without relying on them.
                                mLnrLayoutVerifyPassword.startAnimation(AnimationUtils.loadAnimation(getActivity(),R.anim.anim_transition_exit_fade_out));
                                mLnrLayoutVerifyPassword.setVisibility(View.GONE);
                                mRtLayoutChangePassword.setVisibility(View.VISIBLE);
                                mRtLayoutChangePassword.startAnimation(AnimationUtils.loadAnimation(getActivity(),R.anim.anim_transition_enter_fade_in));
                            }
                            else
                            {
                                Utils.getInstance().showSnackBar(mView, getString(R.string.password_changed_successfully));
                                // The trimmed new password is stored under the "password" key
                                // before the fragment is popped.
                                Utils.getInstance().saveString("password",password);
                                getActivity().getSupportFragmentManager().popBackStack();
                            }
                        }

                        else
                        {
                            // Runs for a failure at either step, but it clears only the
                            // current-password field.
                            mPasswordET.setText("");
                            Utils.getInstance().showSnackBar(mView, changePasswordResponse.getMessage());
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                if (isVisible())
                {
                    Utils.getInstance().hideDialog();
                    Logger.e(TAG, "CHANGE PASSWORD ERROR ==> " + error.toString());
                    Utils.getInstance().showSnackBar(mView, getString(R.string.unable_to_connect_to_server));
                }
            }
        });
        // Custom policy with a 10-second timeout. Because retry rethrows the error, Volley resends
        // nothing, and a timeout goes straight to onErrorResponse.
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
            public void retry(VolleyError error) throws VolleyError
            {
                throw error;
            }
        });

        // The request runs asynchronously. Volley delivers both callbacks on the main thread,
        // which is why they can update views.
        Utils.getInstance().getRequestQueue(getActivity()).add(stringRequestServices);
    }

    private Map<String, String> getParams(int isOld, String password)
    {
        Map<String, String> params = new HashMap<>();
        // isOld is turned into the string "0" or "1" by concatenation, since all params are
        // strings.
        params.put("is_old", isOld + "");
        // The email is read from values stored through Utils under "email".
        params.put("email", Utils.getInstance().getString("email"));
        params.put("password", password);
        params.put("language", getLanguage());
        return params;
    }

}
