/*
 * Asks for an email or username plus password, signs in at BASE_URL + "/auth/login", and routes
 * the user by the numeric "status" in the JSON reply. Statuses 7, 4 and 5 open
 * ResetPasscodeFragment and status 2 opens ResetPasswordFragment. Each of these saves the returned
 * token and other values to preferences first. Any other status shows the server message. The eye
 * button switches the password field between hidden and visible, and the forgot-password link
 * opens ForgotPasswordFragment. The is_main_activity argument is read on creation and passed on to
 * every reset screen.
 */
package com.cyvetix.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.cyvetix.R;
import com.cyvetix.constants.Constants;
import com.cyvetix.services.StringRequestServices;
import com.cyvetix.utility.Logger;
import com.cyvetix.utility.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A  login screen which ask user for user name and passcode
 */
public class ForgottenPasscodeFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = ForgottenPasscodeFragment.class.getName();


    /**
     * Starts false, so the password starts hidden; each eye tap flips it and swaps the icon and
     * input type to match.
     */
    private boolean mShowPassword;
    private ImageButton showPasswordIB;

    private EditText mUsernameET;

    private EditText mPasswordET;

    private View mRootView;
    private Context mContext;

    //true when the fragment is hosted by the main activity
    private boolean mIsMainActivity;
    /**
     * Container view id into which both launchFragment and the forgot-password link replace their
     * fragments.
     */
    private int mFrameContainer = R.id.containerFL;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_forgotten_passcode, null);
        // Arguments are optional; without them mIsMainActivity stays false, and that value is what
        // gets forwarded at the is_main_activity key.
        Bundle bundle = getArguments();
        if (bundle != null) {
            mIsMainActivity = bundle.getBoolean("is_main_activity");
        }
        if (mIsMainActivity) {
            mFrameContainer = R.id.containerFL;
        }
        mRootView = mView;
        initUI(mView);
        return mView;
    }

    private void initUI(View mView) {
        mUsernameET = (EditText) mView.findViewById(R.id.emailUsernameET);
        mPasswordET = (EditText) mView.findViewById(R.id.passwordET);
        TextView mForgotPasswordTV = (TextView) mView.findViewById(R.id.forgotPasswordTV);
        showPasswordIB = (ImageButton) mView.findViewById(R.id.showPasswordIB);
        // Applies the regular typeface before any toggle, so the password field starts in the same
        // font it keeps after toggling.
        setFont();
        Button continueBT = (Button) mView.findViewById(R.id.continueBT);
        showPasswordIB.setOnClickListener(this);
        continueBT.setOnClickListener(this);
        mForgotPasswordTV.setOnClickListener(this);

    }

    @Override
    public void onResume() {
        super.onResume();
        setTracker(mAppData.getDefaultTracker(), "Forgot Passcode Screen");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.continueBT:
                // Both fields are trimmed and checked for emptiness; if either is blank a snackbar
                // is shown and no request is made.
                if (mUsernameET.getText().toString().trim().isEmpty()) {
                    Utils.getInstance().showSnackBar(mRootView, getString(R.string.enter_username_or_email));
                } else if (mPasswordET.getText().toString().trim().isEmpty()) {
                    Utils.getInstance().showSnackBar(mRootView, getString(R.string.enter_username_or_email));
                } else {
                    String mEmailUsername = mUsernameET.getText().toString().trim();
                    String mPassword = mPasswordET.getText().toString().trim();
                    // Connectivity is checked only after both fields pass, so the connection
                    // dialog never appears for incomplete input.
                    if (Utils.getInstance().isInternetAvailable(getActivity())) {
                        forgotPasscodeService(mEmailUsername, mPassword);
                    } else {
                        Utils.getInstance().showConnectionDialog(getActivity());
                    }
                }
                break;


            case R.id.showPasswordIB:
                if (mShowPassword) {
                    mShowPassword = false;

                    showPasswordIB.setImageResource(R.drawable.ic_eye);
                    // Switching back to the hidden password variation can change the field's
                    // typeface, so setFont reapplies the regular one right after.
                    mPasswordET.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    setFont();
                } else {
                    mShowPassword = true;

                    showPasswordIB.setImageResource(R.drawable.ic_eye_active);
                    // Shows the password in plain text.
                    mPasswordET.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    // The same typeface reset applies to the visible-password variation, hence the
                    // second setFont call.
                    setFont();
                }
                break;

            case R.id.forgotPasswordTV:
                FragmentManager mFragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
                mFragmentTransaction.setCustomAnimations(R.anim.anim_transition_enter_fade_in, R.anim.anim_transition_exit_fade_out)
                    .replace(mFrameContainer, new ForgotPasswordFragment()).addToBackStack(null).commitAllowingStateLoss();
                break;
        }
    }


    private void setFont() {
        mPasswordET.setTypeface(Utils.getInstance().getTypeFaceRegular(getActivity()));
    }

    /**
     * Signs in with email and password and opens the matching reset screen
     * for the returned status
     */
    private void forgotPasscodeService(final String mEmailUsername, final String mPassword) {
        // The progress dialog is hidden only inside the callbacks' isVisible() branch.
        Utils.getInstance().customProgressDialog(getActivity());
        StringRequestServices mSignInService = new StringRequestServices
            (Request.Method.POST, Constants.BASE_URL + "/auth/login", getMap(mEmailUsername, mPassword), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // Handles the reply only while the fragment is visible, since it uses
                    // mRootView and the fragment manager.
                    if(isVisible()) {
                        Logger.e(TAG, response.toString());
                        Utils.getInstance().hideDialog();
                        try {
                            JSONObject obj = new JSONObject(response);
                            // optInt returns 0 when "status" is missing or not a number, which
                            // falls through to the final else and shows the message.
                            int status = obj.optInt("status");
                            // The same bundle is attached to whichever reset screen is chosen,
                            // carrying the status and the host flag.
                            final Bundle mBundle = new Bundle();
                            mBundle.putInt("status", status);
                            mBundle.putBoolean("is_main_activity", mIsMainActivity);
                            obj.optString("message");
                            // Status 7 stores only the token before opening the passcode reset
                            // screen.
                            if (status == 7) {
                                Fragment resetPasscodeFragment = new ResetPasscodeFragment();
                                resetPasscodeFragment.setArguments(mBundle);
                                Utils.getInstance().saveString("auth_token", obj.optString("token"));
                                launchFragment(resetPasscodeFragment, false);
                            } else if (status == 4) {
                                Utils.getInstance().saveInt("my_choice", 4);
                                Fragment resetPasscodeFragment = new ResetPasscodeFragment();
                                resetPasscodeFragment.setArguments(mBundle);
                                Utils.getInstance().saveBool("is_cyvetix_profile_done", false);
                                Utils.getInstance().saveString("auth_token", obj.optString("token"));
                                Utils.getInstance().saveInt("gender", obj.optInt("gender"));
                                Utils.getInstance().saveString("phone", obj.optString("phone"));
                                // The age is stored as text. An "age" of 34 is saved as "34", and
                                // a missing age becomes "0" through optInt's default.
                                Utils.getInstance().saveString("my_age", obj.optInt("age") + "");
                                Utils.getInstance().saveString("email", obj.optString("email"));
                                launchFragment(resetPasscodeFragment, false);
                            } else if (status == 2) {
                                Fragment resetPasswordFragment = new ResetPasswordFragment();
                                resetPasswordFragment.setArguments(mBundle);
                                Utils.getInstance().saveString("auth_token", obj.optString("token"));
                                Utils.getInstance().saveBool("isChange_passcode_after_password", true);
                                launchFragment(resetPasswordFragment, false);
                            } else if (status == 5) {
                                Utils.getInstance().saveInt("my_choice", 4);
                                Fragment resetPasscodeFragment = new ResetPasscodeFragment();
                                resetPasscodeFragment.setArguments(mBundle);
                                Utils.getInstance().saveBool("is_upload_pending", true);
                                Utils.getInstance().saveString("auth_token", obj.optString("token"));
                                launchFragment(resetPasscodeFragment, false);
                            } else {
                                // A missing "message" yields an empty string from optString, so
                                // the snackbar may show no text.
                                Utils.getInstance().showSnackBar(mRootView, obj.optString("message"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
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
        // Same fixed policy as the password request: 20000 ms timeout, retry() rethrows.
        mSignInService.setRetryPolicy(new RetryPolicy() {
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
        // The request runs on the shared queue; this method returns before any callback runs.
        Utils.getInstance().getRequestQueue(getActivity()).add(mSignInService);
    }

    /**
     * The single field holds either an email or a username, and both are sent under the "email"
     * key together with "password".
     */
    public Map<String, String> getMap(String mEmailUsername, String mPassword) {
        Map<String, String> map = new HashMap<>();
        map.put("email", mEmailUsername);
        map.put("password", mPassword);
        return map;
    }

    /**
     * This method shall replace the current fragment to given fragment
     *
     * @param fragment      New fragment to be displayed in container
     * @param addToBackStack True of False
     */
    private void launchFragment(Fragment fragment, boolean addToBackStack) {
        // Every caller here passes false, so the reset screens replace this fragment without a
        // back-stack entry.
        FragmentManager mFragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
        mFragmentTransaction.setCustomAnimations(R.anim.anim_transition_enter_fade_in, R.anim.anim_transition_exit_fade_out).replace(mFrameContainer, fragment);
        if (addToBackStack) {
            mFragmentTransaction.addToBackStack(null);
        }
        // commitAllowingStateLoss lets the commit go through even after the activity has saved its
        // state, which a late network callback can hit. The cost is that the transaction may be
        // lost if that state is restored.
        mFragmentTransaction.commitAllowingStateLoss();
    }
}
