/*
 * A two-stage passcode change screen. On the first submit tap the four old-digit fields are joined
 * and compared with the passcode stored locally under "passcode". On a match those fields are
 * locked and the submit button slides down to reveal the new and confirm section. Later taps join
 * the new and confirm digits, check length and equality, and post the new passcode to the server.
 * On status 1 the local copy is replaced and the fragment pops itself. mIsPasscodeVerified decides
 * which stage a tap runs, and one TextWatcher per digit field moves focus forward as digits are
 * typed.
 */
package com.cyvetix.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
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

/**
 * The view is built once and kept in mRootView, so field contents, the verified flag and listeners
 * survive when the fragment's view is recreated.
 */
public class ChangePasscodeFragment extends BaseFragment
{
    /**
     * Log tag used when printing the raw server response.
     */
    private final String TAG = ChangePasscodeFragment.class.getName();

    private View mRootView;
    /**
     * Starts false and is set to true only when the old passcode matches the stored one; nothing
     * shown resets it, so once true every tap runs the new-passcode branch.
     */
    private boolean mIsPasscodeVerified;

    private Button mSubmitBT;
    /**
     * Each group of four EditTexts holds one digit per field; the digits are read and concatenated
     * in order one to four.
     */
    private EditText mPasscodeOneET;
    private EditText mPasscodeTwoET;
    private EditText mPasscodeThreeET;
    private EditText mPasscodeFourET;
    private EditText mConfirmPasscodeOneET;
    private EditText mConfirmPasscodeTwoET;
    private EditText mConfirmPasscodeThreeET;
    private EditText mConfirmPasscodeFourET;
    private EditText mOldPasscodeOneET;
    private EditText mOldPasscodeTwoET;
    private EditText mOldPasscodeThreeET;
    private EditText mOldPasscodeFourET;

    private RelativeLayout mRltLayoutChangePassword;
    private LinearLayout mOldPasscodeLL;
    /**
     * Both are rebuilt on each verified submit tap; only mNewPasscode is sent and saved.
     */
    private String mNewPasscode;
    private String mConfirmPasscode;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Inflating only when no view is cached keeps the same widgets, so initUI and its
        // listeners run only once per fragment instance.
        if(mRootView==null)
        {
            mRootView = inflater.inflate(R.layout.fragment_change_passcode, null);

            initUI(mRootView);
        }

        return mRootView;
    }

    private void initUI(final View mView)
    {
        mRltLayoutChangePassword = (RelativeLayout) mView.findViewById(R.id.rltLayoutChangePassword);
        mOldPasscodeLL = (LinearLayout) mView.findViewById(R.id.oldPasscodeLL);
        mConfirmPasscodeFourET = (EditText) mView.findViewById(R.id.confirmPasscode4ET);
        mConfirmPasscodeThreeET = (EditText) mView.findViewById(R.id.confirmPasscode3ET);
        mConfirmPasscodeTwoET = (EditText) mView.findViewById(R.id.confirmPasscode2ET);
        mConfirmPasscodeOneET = (EditText) mView.findViewById(R.id.confirmPasscode1ET);
        mPasscodeFourET = (EditText) mView.findViewById(R.id.passcode4ET);
        mPasscodeThreeET = (EditText) mView.findViewById(R.id.passcode3ET);
        mPasscodeTwoET = (EditText) mView.findViewById(R.id.passcode2ET);
        mPasscodeOneET = (EditText) mView.findViewById(R.id.passcode1ET);
        mSubmitBT = (Button) mView.findViewById(R.id.submitBT);
        mOldPasscodeFourET = (EditText) mView.findViewById(R.id.oldPasscode4ET);
        mOldPasscodeThreeET = (EditText) mView.findViewById(R.id.oldPasscode3ET);
        mOldPasscodeTwoET = (EditText) mView.findViewById(R.id.oldPasscode2ET);
        mOldPasscodeOneET = (EditText) mView.findViewById(R.id.oldPasscode1ET);

        // The button starts in verify mode; animateSubmitButton switches its label once the old
        // passcode matches.
        mSubmitBT.setText(getString(R.string.verify_passcode));

        mSubmitBT.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(mIsPasscodeVerified)
                {
                    Utils.getInstance().hideKeyBoard(mView.getWindowToken(), getActivity());

                    // Each field is trimmed and joined, so blank fields add nothing: "1", "", "3",
                    // "4" gives "134", which fails the length check below.
                    mNewPasscode = mPasscodeOneET.getText().toString().trim()+
                            mPasscodeTwoET.getText().toString().trim()+
                            mPasscodeThreeET.getText().toString().trim()+
                            mPasscodeFourET.getText().toString().trim();

                    mConfirmPasscode = mConfirmPasscodeOneET.getText().toString().trim()+
                            mConfirmPasscodeTwoET.getText().toString().trim()+
                            mConfirmPasscodeThreeET.getText().toString().trim()+
                            mConfirmPasscodeFourET.getText().toString().trim();

                    // Only the new passcode's length is checked; the equality test then forces the
                    // confirm value to match exactly, e.g. new "1234" and confirm "1234" sends
                    // "1234" with is_old 0.
                    if(mNewPasscode.length() < 4)
                    {
                        Utils.getInstance().showSnackBar(mRootView, getString(R.string.enter_passcode));
                    }else if(mNewPasscode.equals(mConfirmPasscode))
                    {
                        changePasscodeService(0, mNewPasscode);

                    }else
                    {
                        // On a mismatch both groups are cleared and shaken so the user types them
                        // again.
                        animateChangePasscodeLayout();
                    }
                }else
                {
                    String old_passcode = mOldPasscodeOneET.getText().toString().trim()+
                            mOldPasscodeTwoET.getText().toString().trim()+
                            mOldPasscodeThreeET.getText().toString().trim()+
                            mOldPasscodeFourET.getText().toString().trim();

                    // The check is purely local, against the value saved under "passcode"; the
                    // server is contacted only for the new passcode.
                    if(Utils.getInstance().getString("passcode").equals(old_passcode))
                    {
                        mIsPasscodeVerified = true;

                        // Making the old fields non-clickable and non-focusable freezes the
                        // verified digits so they cannot be edited after the section below is
                        // revealed.
                        mOldPasscodeOneET.setClickable(false);
                        mOldPasscodeOneET.setFocusable(false);
                        mOldPasscodeOneET.setFocusableInTouchMode(false);

                        mOldPasscodeTwoET.setClickable(false);
                        mOldPasscodeTwoET.setFocusable(false);
                        mOldPasscodeTwoET.setFocusableInTouchMode(false);

                        mOldPasscodeThreeET.setClickable(false);
                        mOldPasscodeThreeET.setFocusable(false);
                        mOldPasscodeThreeET.setFocusableInTouchMode(false);

                        mOldPasscodeFourET.setClickable(false);
                        mOldPasscodeFourET.setFocusable(false);
                        mOldPasscodeFourET.setFocusableInTouchMode(false);

                        animateSubmitButton();

                    }else
                    {
                        // A wrong old passcode leaves mIsPasscodeVerified false, so the next tap
                        // verifies again.
                        clearEditTextAndAnimate();
                    }
                }
            }
        });

        setListeners();
    }

    /**
     * Clears all eight new and confirm fields, shakes their container and puts focus and the soft
     * keyboard back on the first new digit. Clearing fires the watchers with count 0, so focus
     * does not jump forward while the fields empty.
     */
    private void animateChangePasscodeLayout()
    {
        mPasscodeOneET.setText("");
        mPasscodeTwoET.setText("");
        mPasscodeThreeET.setText("");
        mPasscodeFourET.setText("");
        mConfirmPasscodeOneET.setText("");
        mConfirmPasscodeTwoET.setText("");
        mConfirmPasscodeThreeET.setText("");
        mConfirmPasscodeFourET.setText("");

        Animation shakeAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_shake);
        mRltLayoutChangePassword.startAnimation(shakeAnim);

        mPasscodeOneET.requestFocus();

        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(mPasscodeOneET, InputMethodManager.SHOW_IMPLICIT);

        // Vibration for 300 ms is gated on the app's sound setting, not a separate vibration
        // setting.
        if(Utils.getInstance().getBool("is_app_sound_enabled"))
        {
            Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(300);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The screen name is reported to the tracker on every resume, not just the first display.
        setTracker(mAppData.getDefaultTracker(), "Change Passcode Screen");
    }

    /**
     * Hides the keyboard, then slides the submit button down far enough to clear the
     * change-passcode layout, and reveals that layout when the slide ends.
     */
    private void animateSubmitButton()
    {

        Utils.getInstance().hideKeyBoard(mRootView.getWindowToken(), getActivity());

        // measure(0, 0) uses an unspecified size spec, so getMeasuredHeight returns the layout's
        // natural height even before it has been laid out or shown.
        mRltLayoutChangePassword.measure(0, 0);

        // The button moves from its place to 100 px plus the measured height, e.g. a 400 px layout
        // gives a 500 px drop. The overshoot interpolator carries it past that point and back.
        ObjectAnimator animator = ObjectAnimator.ofFloat(mSubmitBT, "translationY",
                                                                    0, 100+ mRltLayoutChangePassword.getMeasuredHeight());
        animator.setDuration(800);
        animator.setInterpolator(new OvershootInterpolator());
        animator.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {

            }

            @Override
            public void onAnimationEnd(Animator animation)
            {

                // The layout becomes visible only after the slide, so the button has already moved
                // out of the space it takes.
                mRltLayoutChangePassword.setVisibility(View.VISIBLE);

                mSubmitBT.setText(getString(R.string.change_passcode));

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Shows the keyboard for the first new digit, though focus is not requested here.
                imm.showSoftInput(mPasscodeOneET, InputMethodManager.SHOW_IMPLICIT);

            }

            @Override
            public void onAnimationCancel(Animator animation)
            {

            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {

            }
        });
        animator.start();
    }

    private void setListeners()
    {
       // Ten watchers are added. oldPasscode4ET gets one that matches no case in the switch, and
       // confirmPasscode4ET gets none, so focus stops at the end of the old and confirm groups.
       // passcode4ET instead hands focus on to the confirm group.
       mPasscodeOneET.addTextChangedListener(new MyTextWatcher(mPasscodeOneET));

       mPasscodeTwoET.addTextChangedListener(new MyTextWatcher(mPasscodeTwoET));

        mPasscodeThreeET.addTextChangedListener(new MyTextWatcher(mPasscodeThreeET));

        mPasscodeFourET.addTextChangedListener(new MyTextWatcher(mPasscodeFourET));


        mOldPasscodeOneET.addTextChangedListener(new MyTextWatcher(mOldPasscodeOneET));

        mOldPasscodeTwoET.addTextChangedListener(new MyTextWatcher(mOldPasscodeTwoET));

        mOldPasscodeThreeET.addTextChangedListener(new MyTextWatcher(mOldPasscodeThreeET));

        mOldPasscodeFourET.addTextChangedListener(new MyTextWatcher(mOldPasscodeFourET));

        mConfirmPasscodeOneET.addTextChangedListener(new MyTextWatcher(mConfirmPasscodeOneET));

        mConfirmPasscodeTwoET.addTextChangedListener(new MyTextWatcher(mConfirmPasscodeTwoET));

        mConfirmPasscodeThreeET.addTextChangedListener(new MyTextWatcher(mConfirmPasscodeThreeET));

    }

    /**
     * Shows a progress dialog and posts is_old, passcode and language as form values, with the
     * shared headers, to BASE_URL plus "/create_passcode". The only caller passes is_old 0.
     */
    private void changePasscodeService(int is_old, String passcode)
    {
        Utils.getInstance().customProgressDialog(getActivity());

        StringRequestServices requestService = new StringRequestServices(Request.Method.POST, Constants.BASE_URL+ "/create_passcode",
                getRequestBody(is_old, passcode), Utils.getInstance().getHeader(), new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                // If the fragment is no longer visible when the reply arrives, all handling is
                // skipped, including hiding the progress dialog.
                if (isVisible())
                {
                    Logger.e(TAG, response);

                    Utils.getInstance().hideDialog();

                    Gson gson = Utils.getInstance().getGson();
                    // The reply is parsed with the shared Gson into WillingToSpendResponse, and
                    // only its status and message are read.
                    Type type = new TypeToken<WillingToSpendResponse>()
                    {
                    }.getType();

                    WillingToSpendResponse changePasscodeResponse =  gson.fromJson(response, type);

                    if(changePasscodeResponse!=null)
                    {
                        // Status 1 is success, 2 sends the user back to the old-passcode step, and
                        // any other status just shows the server's message.
                        if(changePasscodeResponse.getStatus().intValue() == 1)
                        {
                            // Saving only after the server accepts keeps the local copy, which the
                            // verify step compares against, in step with the server.
                            Utils.getInstance().saveString("passcode", passcode);

                            Utils.getInstance().showSnackBar(mRootView, getString(R.string.passcode_updated_succesfully));

                            getActivity().getSupportFragmentManager().popBackStack();

                        }else if(changePasscodeResponse.getStatus().intValue() == 2)
                        {
                            // Clears and shakes the old-passcode group but leaves
                            // mIsPasscodeVerified true.
                            clearEditTextAndAnimate();

                            Utils.getInstance().showSnackBar(mRootView, changePasscodeResponse.getMessage());

                        }else
                        {
                            Utils.getInstance().showSnackBar(mRootView, changePasscodeResponse.getMessage());
                        }

                    }else
                    {
                        // A null parse result, e.g. an empty body, is reported as the server not
                        // responding.
                        Utils.getInstance().showSnackBar(mRootView, getString(R.string.server_not_responding));
                    }
                }

            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                if (isVisible())
                {
                    Utils.getInstance().hideDialog();

                    // Network and timeout failures reach this listener and show a generic
                    // connection message.
                    Utils.getInstance().showSnackBar(mRootView, getString(R.string.unable_to_connect_to_server));
                }
            }
        });

        // Each attempt waits up to 20 s. retry rethrows at once, so a failed attempt goes straight
        // to the error listener with no second try, whatever getCurrentRetryCount reports.
        requestService.setRetryPolicy(new RetryPolicy()
        {
            @Override
            public int getCurrentTimeout()
            {
                return 20000;
            }

            @Override
            public int getCurrentRetryCount()
            {
                return 1;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError
            {
                throw error;
            }
        });

        // The request is queued on the queue that Utils returns for the activity.
        Utils.getInstance().getRequestQueue(getActivity()).add(requestService);

    }

    /**
     * Does for the old-passcode group what animateChangePasscodeLayout does for the new one: clear
     * the four fields, shake their row, refocus the first digit, show the keyboard and vibrate
     * when sound is enabled.
     */
    private void clearEditTextAndAnimate()
    {
        mOldPasscodeOneET.setText("");
        mOldPasscodeTwoET.setText("");
        mOldPasscodeThreeET.setText("");
        mOldPasscodeFourET.setText("");

        Animation shakeAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_shake);
        mOldPasscodeLL.startAnimation(shakeAnim);

        mOldPasscodeOneET.requestFocus();

        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(mOldPasscodeOneET, InputMethodManager.SHOW_IMPLICIT);

        if(Utils.getInstance().getBool("is_app_sound_enabled"))
        {
            Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(300);
        }
    }

    /**
     * Builds the form parameters sent with the request.
     */
    private Map<String,String> getRequestBody(int is_old, String passcode)
    {
        Map<String,String> requestBody = new HashMap<>();

        // The int is turned into text by concatenation, so 0 is sent as "0".
        requestBody.put("is_old", is_old+"");
        requestBody.put("passcode", passcode);
        // The language value comes from getLanguage, which this class inherits from BaseFragment.
        requestBody.put("language", getLanguage());

        return requestBody;
    }

    // Moves focus to the next digit field once a digit is entered
    class MyTextWatcher implements TextWatcher
    {
        /**
         * The field this watcher listens to; its id picks the switch case below.
         */
        EditText mEditText;
        
        public MyTextWatcher(EditText editText)
        {
            this.mEditText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // count is the number of characters just inserted, so deleting or clearing a digit
            // gives 0 and focus stays where it is.
            switch (mEditText.getId())
            {
                case R.id.oldPasscode1ET:
                    if (count > 0)
                    {
                        mOldPasscodeTwoET.requestFocus();
                    }
                    break;

                case R.id.oldPasscode2ET:
                    if (count > 0)
                    {
                        mOldPasscodeThreeET.requestFocus();
                    }
                    break;

                case R.id.oldPasscode3ET:
                    if (count > 0)
                    {
                        mOldPasscodeFourET.requestFocus();
                    }
                    break;

                case R.id.passcode1ET:
                    if (count > 0)
                    {
                        mPasscodeTwoET.requestFocus();
                    }
                    break;

                case R.id.passcode2ET:
                    if (count > 0)
                    {
                        mPasscodeThreeET.requestFocus();
                    }
                    break;

                case R.id.passcode3ET:
                    if (count > 0)
                    {
                        mPasscodeFourET.requestFocus();
                    }
                    break;

                // The last new digit moves focus to the first confirm digit, so both groups can be
                // typed in one pass.
                case R.id.passcode4ET:
                    if (count > 0)
                    {
                        mConfirmPasscodeOneET.requestFocus();
                    }
                    break;

                case R.id.confirmPasscode1ET:
                    if (count > 0)
                    {
                        mConfirmPasscodeTwoET.requestFocus();
                    }
                    break;

                case R.id.confirmPasscode2ET:
                    if (count > 0)
                    {
                        mConfirmPasscodeThreeET.requestFocus();
                    }
                    break;
                
                case R.id.confirmPasscode3ET:
                    if (count > 0)
                    {
                        mConfirmPasscodeFourET.requestFocus();
                    }
                    break;


            }
        }

        @Override
        public void afterTextChanged(Editable s) {}
    }
}
