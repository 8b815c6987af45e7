/*
 * Runs a four-digit passcode lock screen that the user must clear before going on. Each keypad tap
 * adds a digit to mCodePattern and fills one indicator circle. On the fourth digit, verifyCode
 * compares the pattern with the passcode read from Utils storage. A match leaves the screen: it
 * pops back to what was under the lock, or clears the stack and opens a screen chosen from the
 * arguments. A mismatch shakes the circles, clears the entry and may vibrate. Fingerprint unlock
 * goes through the Digitus FingerprintDialog, with codeOK as the public exit path, and "Forgotten"
 * asks the server before opening ForgottenPasscodeFragment.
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
import com.cyvetix.data.DialogOpened;
import com.cyvetix.fragment.cyvetix.listing.CyvetixResultListFragment;
import com.cyvetix.response.willingtospend.WillingToSpendResponse;
import com.cyvetix.services.StringRequestServices;
import com.cyvetix.utility.Logger;
import com.cyvetix.utility.Utils;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Depends on the host activity: every cast to MainActivity or SplashActivity is chosen by
 * mIsMainActivity, which comes from the "is_main_activity" argument.
 */
public class PasscodeLockerFragment extends BaseFragment implements View.OnClickListener {

    /**
     * code pattern
     */
    private String mCodePattern = "";
    /**
     * code count
     */
    private int mCodeCount = 0;

    /**
     * keypad and option views
     */
    private TextView mUseFingerPrintTV, mOneTV, mTwoTV, mThreeTV, mFourTV, mFiveTV, mSixTV, mSevenTV, mEightTV, mNineTV,
            mZeroTV, mForgottenTV;
    /**
     * vibrator
     */
    private Vibrator mVibrator;


    /**
     * Stored in onAttach. Used for the vibrator service and for loading the shake animation.
     */
    private Context mContext;
    /**
     * Read once in onCreateView. TextUtils.equals returns false for null against a typed pattern,
     * so with no stored passcode no entry can match.
     */
    private String mMySavedPasscode;
    /**
     * False unless the arguments say otherwise. Picks both the activity cast and the screen shown
     * after an unlock with an empty back stack.
     */
    private boolean mIsMainActivity = false;
    private LinearLayout mCircleCodeLL;
    /**
     * Read from the "my_choice" argument: 4 and 5 lead to ViewProfileFragment and 3 to
     * CyvetixResultListFragment after unlock.
     */
    private int mUserType;
    /**
     * Container whose content the next screen replaces. It stays R.id.containerFL, because
     * onCreateView assigns that same value.
     */
    private int mFrameCountainerID = R.id.containerFL;
    private View mViewOne, mViewTwo, mViewThree, mViewFour, mRootView;

    /**
     * onAttach method
     *
     * @param context
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept because later lifecycle and click code needs a Context for system services and
        // resources.
        this.mContext = context;
    }

    /**
     * on create method
     *
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so the fragment manager attaches the view to the container.
        View mView = inflater.inflate(R.layout.fragment_enter_passcode, null);

        // Hides any progress dialog that Utils is still showing, so it does not cover the lock
        // screen.
        Utils.getInstance().hideDialog();

        // When the flag is false, each recorded dialog that is showing is dismissed and flagged
        // wasVisible, so the record keeps the fact that it was open before the lock.
        if(!mAppData.isSettingsOrGalleryOpened){
            // Dismiss any dialogs that need to
            if(mAppData.mDialogsList != null){
                for(DialogOpened dialog : mAppData.mDialogsList){
                    if(dialog != null && dialog.dialog != null && dialog.dialog.isShowing()){
                        dialog.dialog.dismiss();
                        dialog.wasVisible = true;
                    }
                }
            }
        }
        else {
            mAppData.isSettingsOrGalleryOpened = true;
        }

        // Without arguments the defaults hold: not MainActivity, and user type 0.
        Bundle mBundle = getArguments();
        if (mBundle != null) {
            mIsMainActivity = mBundle.getBoolean("is_main_activity");
            mUserType = mBundle.getInt("my_choice");
            mFrameCountainerID = R.id.containerFL;
        }
        mRootView = mView;

        // Used for the 100 ms key-tap buzz and the 500 ms mismatch buzz. Both are gated by the
        // "is_app_sound_enabled" setting.
        mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);

        // The stored passcode that verifyCode compares against.
        mMySavedPasscode = Utils.getInstance().getString("passcode");
        initUI(mView);
        return mView;
    }


    /**
     * init ui
     *
     * @param mView
     */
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

        // Listeners are set only after every view has been found, because setOnClick dereferences
        // each field.
        setOnClick();

        // The fingerprint option is offered only when hardware exists and fingerprint unlock is
        // not already on; when it is on the dialog opens by itself in onResume.
        if (Utils.getInstance().getBool("is_fingerprint_available") && !Utils.getInstance().getBool("is_finger_print_used")) {
            mUseFingerPrintTV.setVisibility(View.VISIBLE);
        } else {
            mUseFingerPrintTV.setVisibility(View.GONE);
        }
    }

    /**
     * set on click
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


    /**
     * on click
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        // Each digit key is guarded by checkCount, so taps after the fourth digit are ignored
        // until a mismatch resets the count.
        switch (v.getId()) {
            case R.id.oneTV:
                if (checkCount()) {
                    appendCode("1");
                }
                break;
            case R.id.twoTV:
                if (checkCount()) {
                    appendCode("2");
                }
                break;
            case R.id.threeTV:
                if (checkCount()) {
                    appendCode("3");
                }
                break;
            case R.id.fourTV:
                if (checkCount()) {
                    appendCode("4");
                }
                break;
            case R.id.fiveTV:
                if (checkCount()) {
                    appendCode("5");
                }
                break;
            case R.id.sixTV:
                if (checkCount()) {
                    appendCode("6");
                }
                break;
            case R.id.sevenTV:
                if (checkCount()) {
                    appendCode("7");
                }
                break;
            case R.id.eightTV:
                if (checkCount()) {
                    appendCode("8");
                }
                break;
            case R.id.nineTV:
                if (checkCount()) {
                    appendCode("9");
                }
                break;
            case R.id.zeroTV:
                if (checkCount()) {
                    appendCode("0");
                }
                break;
            case R.id.forgottenTV:
                // Without a connection, a connection dialog is shown instead of the server call.
                if (Utils.getInstance().isInternetAvailable(getActivity())) {
                    forgotPasscodeService();
                } else {
                    Utils.getInstance().showConnectionDialog(getActivity());
                }
                break;
            case R.id.useFingerPrintTV:
                if (mIsMainActivity) {
                    // The activity passed to the dialog is cast by host type. The request code is
                    // passed through unchanged.
                    FingerprintDialog.show(((MainActivity) getActivity()), getString(R.string.app_name), 69);
                } else {
                    FingerprintDialog.show(((SplashActivity) getActivity()), getString(R.string.app_name), 69);
                }

                break;
        }
    }

    /**
     * service call to forgot passcode
     */
    private void forgotPasscodeService() {
        // The progress dialog opened here is hidden in both the success and error callbacks, but
        // only while the fragment is visible.
        Utils.getInstance().customProgressDialog(getActivity());
        // GET with no body, authenticated only by the "token" header from getHeader.
        StringRequestServices stringRequestServices = new StringRequestServices(Request.Method.GET, Constants.BASE_URL + "/forgot_passcode", null, getHeader(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Late responses are ignored once the fragment is no longer visible, so no views
                // of a hidden screen are touched.
                if (isVisible()) {
                    Utils.getInstance().hideDialog();
                    Logger.e("/forgot_passcode", " SERVICE RESPONSE " + response);

                    Gson gson = Utils.getInstance().getGson();
                    Type type = new TypeToken<WillingToSpendResponse>() {
                    }.getType();

                    // Only the status and message of the parsed response are read here.
                    final WillingToSpendResponse responseData = gson.fromJson(response, type);
                    // Status 1 opens ForgottenPasscodeFragment with the same host flag. Any other
                    // status shows the server's message in a snackbar.
                    if (responseData.getStatus() == 1) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("is_main_activity", mIsMainActivity);
                        Fragment fragment = new ForgottenPasscodeFragment();
                        fragment.setArguments(bundle);

                        // Added to the back stack, so Back returns to this lock screen. Committing
                        // with state loss allowed avoids a crash if the response lands after state
                        // is saved.
                        getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.anim_transition_enter_fade_in, R.anim.anim_transition_exit_fade_out)
                                .replace(mFrameCountainerID, fragment).addToBackStack(null).commitAllowingStateLoss();
                    } else {
                        Utils.getInstance().showSnackBar(mRootView, responseData.getMessage());
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                if (isVisible()) {
                    Utils.getInstance().hideDialog();
                    Utils.getInstance().showSnackBar(mRootView, getString(R.string.unable_to_connect_to_server));
                }
            }
        });
        // 10 s timeout; retry rethrows the error, so a failed attempt is not repeated.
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
     * get Header
     *
     * @return
     */
    private Map<String, String> getHeader() {
        Map<String, String> header = new HashMap<>();
        // The token comes from the value stored under "auth_token".
        header.put("token", Utils.getInstance().getString("auth_token"));
        return header;
    }

    /**
     * verify code
     */
    private void verifyCode() {

        // Called only from appendCode once the fourth digit is in.
        if (TextUtils.equals(mCodePattern, mMySavedPasscode)) {

            // A non-empty back stack means the lock was pushed over another screen, so popping
            // reveals that screen again.
            if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                try {
                    if (mIsMainActivity) {
                        ((MainActivity) getActivity()).unlockDrawer();
                        if (!getActivity().isFinishing()) {
                            ((MainActivity) getActivity()).popBackStack();
                        }
                    } else {
                        ((SplashActivity) getActivity()).popBackStack();
                    }
                } catch (Exception e) {
                    // A failed cast or pop is only logged, and the lock screen stays in place.
                    Logger.e("EXCEPTION == > ", e.toString());
                }

            } else {
                // With an empty back stack, a "req_type" argument means the lock guarded a
                // notification. MainActivity handles it with the "type" argument, which defaults
                // to 0.
                int tempUser = getArguments().getInt("type", 0);
                if (getArguments().getString("req_type") != null) {
                    ((MainActivity) getActivity()).handleNotificationClick(tempUser, getArguments().getString("req_type"));
                } else {
                    if (mIsMainActivity) {
                        Fragment fragment = null;
                        // User types 4, 3 and 5 map to a fragment here, as in codeOK; any other
                        // value leaves fragment null when it is passed to replace.
                        if (mUserType == 4) {
                            fragment = new ViewProfileFragment();
                        } else if (mUserType == 3) {
                            fragment = new CyvetixResultListFragment();
                        } else if (mUserType == 5) {
                            fragment = new ViewProfileFragment();
                        }
                        ((MainActivity) getActivity()).unlockDrawer();
                        ((MainActivity) getActivity()).getSupportFragmentManager().popBackStack(null, 1);
                        // The stack has just been cleared (flag 1 is POP_BACK_STACK_INCLUSIVE and
                        // the name is null), so the chosen screen becomes the only content.
                        getActivity().getSupportFragmentManager().beginTransaction().replace(mFrameCountainerID, fragment).commitAllowingStateLoss();
                    } else {
                        // Outside MainActivity a successful unlock clears the stack and goes to
                        // sign-in.
                        getActivity().getSupportFragmentManager().popBackStack(null, 1);
                        getActivity().getSupportFragmentManager().beginTransaction().replace(mFrameCountainerID, new SigninFragment()).commitAllowingStateLoss();
                    }
                }
            }
        } else {
            // Wrong code: all four circles are emptied and shaken. Then the count and pattern are
            // reset, so the user can type afresh.
            Animation shakeAnim = AnimationUtils.loadAnimation(mContext, R.anim.anim_shake);
            mViewOne.setBackgroundResource(R.drawable.layer_list_passcode_empty_circle);
            mViewTwo.setBackgroundResource(R.drawable.layer_list_passcode_empty_circle);
            mViewThree.setBackgroundResource(R.drawable.layer_list_passcode_empty_circle);
            mViewFour.setBackgroundResource(R.drawable.layer_list_passcode_empty_circle);
            mCircleCodeLL.startAnimation(shakeAnim);
            mCodeCount = 0;
            mCodePattern = "";
            if (Utils.getInstance().getBool("is_app_sound_enabled")) {
                mVibrator.vibrate(500);
            }
        }
    }

    /**
     * check count
     *
     * @return
     */
    private boolean checkCount() {
        // True while fewer than four digits have been entered, that is for counts 0 to 3.
        if (mCodeCount < 4) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * append code
     *
     * @param code
     */
    private void appendCode(String code) {
        // The count is incremented first, so the switch sees the new length. For example, a third
        // tap gives 3 and fills mViewThree. The fourth gives 4, fills mViewFour and runs
        // verifyCode.
        mCodeCount++;
        if (Utils.getInstance().getBool("is_app_sound_enabled")) {
            mVibrator.vibrate(100);
        }
        mCodePattern = mCodePattern + code;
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
        }
    }

    /**
     * Leaves the locker screen once the user has been verified
     */
    public void codeOK() {
        // Does nothing unless the fragment is resumed. It leaves the screen like verifyCode, but
        // with an empty stack it does not clear anything, and it uses commit(), which throws if
        // state is already saved.
        if (isResumed()) {
            if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                if (mIsMainActivity && isVisible() && isAdded()) {
                    ((MainActivity) getActivity()).unlockDrawer();
                }
                // The pop happens even when the drawer unlock is skipped because the fragment is
                // not visible or added.
                getActivity().getSupportFragmentManager().popBackStack();
            } else {
                if (isVisible() && isAdded() && isResumed()) {
                    if (mIsMainActivity) {
                        Fragment fragment = null;
                        if (mUserType == 4) {
                            fragment = new ViewProfileFragment();
                        } else if (mUserType == 3) {
                            fragment = new CyvetixResultListFragment();
                        } else if (mUserType == 5) {
                            fragment = new ViewProfileFragment();
                        }
                        ((MainActivity) getActivity()).unlockDrawer();
                        // The target is the fixed containerFL, chosen from mUserType exactly as in
                        // verifyCode.
                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.containerFL, fragment).commit();
                    } else {
                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.containerFL, new SigninFragment()).commit();
                    }
                }
            }
            // All four circles are filled afterwards to show that the unlock succeeded.
            mViewOne.setBackgroundResource(R.drawable.layer_list_passcode_fill_circle);
            mViewTwo.setBackgroundResource(R.drawable.layer_list_passcode_fill_circle);
            mViewThree.setBackgroundResource(R.drawable.layer_list_passcode_fill_circle);
            mViewFour.setBackgroundResource(R.drawable.layer_list_passcode_fill_circle);
        }
    }

    /**
     * onResume callback
     */
    @Override
    public void onResume() {
        super.onResume();
        // Reports the screen name to the app's default tracker each time the screen resumes.
        setTracker(mAppData.getDefaultTracker(), "Passcode Locker Screen");
        // Runs once the locker is up, when the dialog can be added; one already open is kept.
        if (Utils.getInstance().getBool("is_finger_print_used") && getActivity().getSupportFragmentManager().findFragmentByTag("[DIGITUS_FPDIALOG]") == null) {
            if (mIsMainActivity) {
                FingerprintDialog.show(((MainActivity) getActivity()), getString(R.string.app_name), 69);
            } else {
                FingerprintDialog.show(((SplashActivity) getActivity()), getString(R.string.app_name), 69);
            }
        }
    }

    /**
     * handle permission result call
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passed on to Digitus so it can act on the fingerprint permission request it made.
        Digitus.get().handleResult(requestCode, permissions, grantResults);
    }

    /**
     * on destroy call back
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases Digitus when the fragment is destroyed.
        Digitus.deinit();
    }

}
