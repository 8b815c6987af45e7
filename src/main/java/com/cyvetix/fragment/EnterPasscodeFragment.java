/*
 * Shows a four-digit passcode keypad and unlocks when the entered digits match the passcode stored
 * through Utils, or when codeOK is called. Each digit press goes from onClick through checkCount
 * to appendCode, which fills one indicator circle per digit and calls verifyCode on the fourth. On
 * a match, the fragment either pops the back stack to reveal the screen it covered, or clears the
 * stack and opens a destination chosen from the status argument and the host flag. A mismatch
 * shakes the circles and resets the entry. The forgotten link calls the forgot_passcode endpoint
 * and, when the reply has status 1, opens the forgotten-passcode screen.
 */
package com.cyvetix.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.digitus.Digitus;
import com.afollestad.digitus.FingerprintDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyvetix.R;
import com.cyvetix.activity.MainActivity;
import com.cyvetix.activity.SplashActivity;
import com.cyvetix.constants.Constants;
import com.cyvetix.fragment.cyvetix.listing.CyvetixResultListFragment;
import com.cyvetix.response.willingtospend.WillingToSpendResponse;
import com.cyvetix.services.StringRequestServices;
import com.cyvetix.utility.Logger;
import com.cyvetix.utility.Utils;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class EnterPasscodeFragment extends BaseFragment implements View.OnClickListener {

    private Context mContext;
    private TextView mOneTV, mTwoTV, mThreeTV, mFourTV, mFiveTV, mSixTV;
    private TextView mSevenTV, mEightTV, mNineTV, mZeroTV, mUseFingerPrintTV;
    /**
     * mCodePattern holds the digits typed so far and starts empty. mMySavedPasscode is reloaded
     * from Utils in onCreateView and is what verifyCode compares against.
     */
    private String mMySavedPasscode, mCodePattern = "";
    private LinearLayout mCircleCodeLL;
    private View mViewOne, mViewTwo, mViewThree, mViewFour;
    private TextView mForgottenTV;
    /**
     * mCodeCount runs from 0 to 4 and always equals the length of mCodePattern, since both grow
     * together in appendCode and reset together in verifyCode. mStatus comes from the status
     * argument and picks the destination after unlocking when the back stack is empty.
     */
    private int mCodeCount = 0, mStatus;
    private Vibrator mVibrator;
    /**
     * Decides whether getActivity() is cast to MainActivity or SplashActivity, so it must match
     * the real host or the cast throws ClassCastException.
     */
    private boolean mIsMainActivity = false;
    private View mRootView;
    /**
     * The container that destination fragments replace; both the constructor and onCreateView set
     * it to R.id.containerFL.
     */
    private int mFrameCountainerID;

    public EnterPasscodeFragment() {
        mFrameCountainerID = R.id.containerFL;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept so onCreateView can fetch the vibrator service and verifyCode can load the shake
        // animation.
        mContext = context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so the container's layout params are not applied to the root
        // view.
        View mView = inflater.inflate(R.layout.fragment_enter_passcode, null);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // A bundle without these keys yields false and 0; with no bundle at all the fields
            // keep the same defaults, which means the splash-host behaviour and no matching
            // status.
            mIsMainActivity = bundle.getBoolean("is_main_activity");
            mStatus = bundle.getInt("status");
            mFrameCountainerID = R.id.containerFL;
        }
        mRootView = mView;
        mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        // Read on every view creation, so a passcode changed elsewhere is picked up the next time
        // the view is built.
        mMySavedPasscode = Utils.getInstance().getString("passcode");
        initUI(mView);
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        setTracker(mAppData.getDefaultTracker(), "Enter Passcode Screen");
    }

    private void initUI(View mView) {
        mUseFingerPrintTV = mView.findViewById(R.id.useFingerPrintTV);
        mOneTV = mView.findViewById(R.id.oneTV);
        mTwoTV = mView.findViewById(R.id.twoTV);
        mThreeTV = mView.findViewById(R.id.threeTV);
        mFourTV = mView.findViewById(R.id.fourTV);
        mFiveTV = mView.findViewById(R.id.fiveTV);
        mSixTV = mView.findViewById(R.id.sixTV);
        mSevenTV = mView.findViewById(R.id.sevenTV);
        mEightTV = mView.findViewById(R.id.eightTV);
        mNineTV = mView.findViewById(R.id.nineTV);
        mZeroTV = mView.findViewById(R.id.zeroTV);

        mForgottenTV = mView.findViewById(R.id.forgottenTV);

        mViewOne = mView.findViewById(R.id.viewOne);
        mViewTwo = mView.findViewById(R.id.viewTwo);
        mViewThree = mView.findViewById(R.id.viewThree);
        mViewFour = mView.findViewById(R.id.viewFour);

        mCircleCodeLL = mView.findViewById(R.id.circleCodeLL);

        setOnClick();

        // The fingerprint link appears only when the device supports fingerprints and fingerprint
        // unlock is not already in use; when it is in use, the dialog below opens at once instead.
        if (Utils.getInstance().getBool("is_fingerprint_available") && !Utils.getInstance().getBool("is_finger_print_used")) {
            mUseFingerPrintTV.setVisibility(View.VISIBLE);
        } else {
            mUseFingerPrintTV.setVisibility(View.GONE);
        }

        if (Utils.getInstance().getBool("is_finger_print_used")) {
            if (mIsMainActivity) {
                // Uses the same cast rule and the same arguments, including 69, as the fingerprint
                // link in onClick.
                FingerprintDialog.show((MainActivity) getActivity(), getString(R.string.app_name), 69);
            } else {
                FingerprintDialog.show((SplashActivity) getActivity(), getString(R.string.app_name), 69);
            }
        }
    }

    /**
     * Every digit key, the fingerprint link and the forgotten link route to onClick below; the
     * indicator circles and circleCodeLL get no listener.
     */
    private void setOnClick() {
        mOneTV.setOnClickListener(this);
        mTwoTV.setOnClickListener(this);
        mThreeTV.setOnClickListener(this);
        mFiveTV.setOnClickListener(this);
        mFourTV.setOnClickListener(this);
        mSixTV.setOnClickListener(this);
        mSevenTV.setOnClickListener(this);
        mEightTV.setOnClickListener(this);
        mNineTV.setOnClickListener(this);
        mZeroTV.setOnClickListener(this);
        mUseFingerPrintTV.setOnClickListener(this);
        mForgottenTV.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.oneTV:
                // checkCount blocks input once four digits are in, so later presses are ignored
                // until a mismatch resets the count.
                if (checkCount())
                    appendCode("1");
                break;
            case R.id.twoTV:
                if (checkCount())
                    appendCode("2");
                break;
            case R.id.threeTV:
                if (checkCount())
                    appendCode("3");
                break;
            case R.id.fourTV:
                if (checkCount())
                    appendCode("4");
                break;
            case R.id.fiveTV:
                if (checkCount())
                    appendCode("5");
                break;
            case R.id.sixTV:
                if (checkCount())
                    appendCode("6");
                break;
            case R.id.sevenTV:
                if (checkCount())
                    appendCode("7");
                break;
            case R.id.eightTV:
                if (checkCount())
                    appendCode("8");
                break;
            case R.id.nineTV:
                if (checkCount())
                    appendCode("9");
                break;
            case R.id.zeroTV:
                if (checkCount())
                    appendCode("0");
                break;
            case R.id.forgottenTV:
                // The request is only sent when there is a connection; otherwise the shared
                // connection dialog is shown and nothing else changes.
                if (Utils.getInstance().isInternetAvailable(getActivity())) {
                    forgotPasscodeService();
                } else {
                    Utils.getInstance().showConnectionDialog(getActivity());
                }
                break;
            case R.id.useFingerPrintTV:
                if (mIsMainActivity) {
                    FingerprintDialog.show((MainActivity) getActivity(), getString(R.string.app_name), 69);
                } else {
                    FingerprintDialog.show((SplashActivity) getActivity(), getString(R.string.app_name), 69);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows a progress dialog and sends a GET to BASE_URL plus /forgot_passcode with the auth
     * token header; the two listeners below handle the reply.
     */
    private void forgotPasscodeService() {
        Utils.getInstance().customProgressDialog(getActivity());
        StringRequestServices stringRequestServices = new StringRequestServices(Request.Method.GET, Constants.BASE_URL + "/forgot_passcode", null, getHeader(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Both callbacks act only while the fragment is visible, so a reply
                        // arriving after the user has left does not touch views or the fragment
                        // manager.
                        if (isVisible()) {
                            Utils.getInstance().hideDialog();
                            Logger.e("/forgot_passcode", " SERVICE RESPONSE " + response);
                            Gson gson = Utils.getInstance().getGson();
                            // The body is parsed as WillingToSpendResponse, and only its status
                            // and message are read here.
                            Type type = new TypeToken<WillingToSpendResponse>() {
                            }.getType();
                            WillingToSpendResponse _forgotPasscodeResponse = gson.fromJson(response, type);
                            // Status 1 pushes ForgottenPasscodeFragment onto the back stack and
                            // passes is_main_activity, so that screen can make the same host
                            // decision; pressing back returns here. Any other status shows the
                            // server message in a snackbar.
                            if (_forgotPasscodeResponse.getStatus() == 1) {
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("is_main_activity", mIsMainActivity);
                                Fragment fragment = new ForgottenPasscodeFragment();
                                fragment.setArguments(bundle);
                                getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.anim_transition_enter_fade_in, R.anim.anim_transition_exit_fade_out)
                                        .replace(mFrameCountainerID, fragment).addToBackStack(null).commitAllowingStateLoss();
                            } else {
                                Utils.getInstance().showSnackBar(mRootView, _forgotPasscodeResponse.getMessage());
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley reports timeouts, connection failures and HTTP error codes here, and all
                // of them get the same generic message.
                if (isVisible()) {
                    Utils.getInstance().hideDialog();
                    Utils.getInstance().showSnackBar(mRootView, getString(R.string.unable_to_connect_to_server));
                }
            }
        });

        // Each attempt waits 10 seconds; retry() rethrows so the request fails instead of retrying.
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

    private Map<String, String> getHeader() {
        Map<String, String> headers = new HashMap<>();
        // The server identifies the user by the stored auth_token, sent under the header name
        // token.
        headers.put("token", Utils.getInstance().getString("auth_token"));
        return headers;
    }

    /**
     * TextUtils.equals accepts null, but mCodePattern is never null, so when no passcode is saved
     * every entry counts as a mismatch.
     */
    private void verifyCode() {
        if (TextUtils.equals(mCodePattern, mMySavedPasscode)) {
            // A non-empty back stack means this screen was pushed over another one, so popping
            // reveals that screen again; the drawer is unlocked only on the MainActivity host.
            if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                if (mIsMainActivity) {
                    ((MainActivity) getActivity()).unlockDrawer();
                }
                getActivity().getSupportFragmentManager().popBackStack();
            } else {
                if (mIsMainActivity) {
                    Fragment fragment = null;
                    // Status 4 or 5 opens the profile and status 3 opens the result list, or the client
                    // tutorial if it has not been completed yet. Any other status leaves the
                    // fragment null.
                    if (mStatus == 4) {
                        fragment = new ViewProfileFragment();
                    } else if (mStatus == 3) {
                        if (Utils.getInstance().getBool("is_client_tut_done")) {
                            fragment = new CyvetixResultListFragment();
                        } else {
                            fragment = new ClientTutorialScreen();
                        }
                    } else if (mStatus == 5) {
                        fragment = new ViewProfileFragment();
                    }
                    ((MainActivity) getActivity()).unlockDrawer();
                    ((MainActivity) getActivity()).getSupportFragmentManager().popBackStack(null, android.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    // The destination replaces the container without being added to the back
                    // stack, after the pop above has asked for every entry to be removed.
                    getActivity().getSupportFragmentManager().beginTransaction().replace(mFrameCountainerID, fragment).commitAllowingStateLoss();
                } else {
                    // On the splash host a match always leads to SigninFragment, with the back
                    // stack cleared the same way.
                    getActivity().getSupportFragmentManager().popBackStack(null, android.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    getActivity().getSupportFragmentManager().beginTransaction().replace(mFrameCountainerID, new SigninFragment()).commitAllowingStateLoss();
                }
            }
        } else {
            Animation shake = AnimationUtils.loadAnimation(
                    mContext, R.anim.anim_shake);
            // On a mismatch all four circles go back to empty, the row shakes and the phone
            // vibrates for 500 ms. Count and pattern are then reset, so the next press starts a
            // fresh entry.
            mViewOne.setBackgroundResource(R.drawable.layer_list_passcode_empty_circle);
            mViewTwo.setBackgroundResource(R.drawable.layer_list_passcode_empty_circle);
            mViewThree.setBackgroundResource(R.drawable.layer_list_passcode_empty_circle);
            mViewFour.setBackgroundResource(R.drawable.layer_list_passcode_empty_circle);
            mCircleCodeLL.startAnimation(shake);
            mCodeCount = 0;
            mCodePattern = "";
            mVibrator.vibrate(500);
        }
    }

    private boolean checkCount() {
        // True only for counts 0 to 3, that is, while fewer than four digits are entered.
        return mCodeCount < 4;
    }

    /**
     * Example: with 12 entered, pressing 3 makes mCodeCount 3 and mCodePattern 123 and fills the
     * third circle. Pressing 4 then fills the fourth circle and calls verifyCode with 1234.
     */
    private void appendCode(String data) {
        mCodeCount++;
        // Each accepted digit gives a 100 ms vibration.
        mVibrator.vibrate(100);
        mCodePattern += data;
        switch (mCodeCount) {
            case 1:
                mViewOne.setBackgroundResource(R.drawable.layer_list_passcode_fill_circle);
                break;
            case 2:
                mViewTwo.setBackgroundResource(R.drawable.layer_list_passcode_fill_circle);
                break;
            case 3:
                mViewThree.setBackgroundResource(R.drawable.layer_list_passcode_fill_circle);
                break;
            case 4:
                mViewFour.setBackgroundResource(R.drawable.layer_list_passcode_fill_circle);
                verifyCode();
                break;
            default:
                break;

        }
    }

    /**
     * Public entry that unlocks without checking digits: it fills all four circles, then navigates
     * like verifyCode. Unlike verifyCode, status 3 always opens CyvetixResultListFragment without
     * the tutorial check, and the back stack is not cleared before the replace.
     */
    public void codeOK() {
        mViewOne.setBackgroundResource(R.drawable.layer_list_passcode_fill_circle);
        mViewTwo.setBackgroundResource(R.drawable.layer_list_passcode_fill_circle);
        mViewThree.setBackgroundResource(R.drawable.layer_list_passcode_fill_circle);
        mViewFour.setBackgroundResource(R.drawable.layer_list_passcode_fill_circle);

        if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
            if (mIsMainActivity) {
                ((MainActivity) getActivity()).unlockDrawer();
            }
            getActivity().getSupportFragmentManager().popBackStack();
        } else {
            if (mIsMainActivity) {
                Fragment fragment = null;
                if (mStatus == 4) {
                    fragment = new ViewProfileFragment();
                } else if (mStatus == 3) {
                    fragment = new CyvetixResultListFragment();
                } else if (mStatus == 5) {
                    fragment = new ViewProfileFragment();
                }

                ((MainActivity) getActivity()).unlockDrawer();
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.containerFL, fragment).commitAllowingStateLoss();
            } else {
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.containerFL, new SigninFragment()).commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards permission results to Digitus so its fingerprint flow can continue.
        Digitus.get().handleResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases Digitus when the fragment is destroyed.
        Digitus.deinit();
    }
}
