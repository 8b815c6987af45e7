/*
 * Lets the user type a four-digit passcode twice, one digit per field. It then stores the passcode
 * locally and moves on, or, when the fragment was given arguments, also posts it to the server and
 * routes on the status that comes back. The submit click listener holds the whole flow: it joins
 * the digit fields into mPasscode and mConfirmPasscode, checks them, and picks a destination from
 * flags read through Utils, such as auth_token and is_cyvetix_profile_done. MyTextWatcher moves
 * focus forward as digits are typed. Screens change either through launchFragment or by starting
 * MainActivity and finishing the current activity.
 */
package com.cyvetix.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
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
import com.cyvetix.activity.MainActivity;
import com.cyvetix.constants.Constants;
import com.cyvetix.fragment.profile.registration.RegBecomeCyveTixFragment;
import com.cyvetix.response.login.simple.LoginObjectData;
import com.cyvetix.response.otp.signin.OTPPending;
import com.cyvetix.services.StringRequestServices;
import com.cyvetix.utility.Logger;
import com.cyvetix.utility.Utils;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Both the screen's mode and its navigation hinge on whether getArguments() is non-null. Any
 * arguments bundle, whatever it holds, switches the fragment into the after-sign-in mode.
 */
public class ResetPasscodeFragment extends BaseFragment {
    /**
     * Container whose content launchFragment replaces. It is set to R.id.containerFL both here and
     * in onCreateView.
     */
    private int mFrameContainerID;
    private EditText mPasscodeOneET, mPasscodeTwoET, mPasscodeThreeET, mPasscodeFourET,
            mConfirmPasscodeOneET, mConfirmPasscodeTwoET, mConfirmPasscodeThreeET, mConfirmPasscodeFourET;
    /**
     * Filled only when submit is clicked, by joining the four digit fields of each row.
     * getPasscode reads mPasscode when the request is built.
     */
    private String mPasscode = "", mConfirmPasscode = "";
    private View mRootView;
    private Context mContext;
    /**
     * True once initUI has seen a non-null arguments bundle. It decides whether a successful match
     * also calls the server and whether the local success snackbar is shown.
     */
    private boolean isAfterSignin;
    private final String TAG = ResetPasswordFragment.class.getName();

    public ResetPasscodeFragment() {
        mFrameContainerID = R.id.containerFL;
    }

    /**
     * Keeps the context so createPasscodeService can get the Volley request queue from Utils.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    /**
     * Inflates the layout and wires the views through initUI. The is_main_activity flag only ever
     * sets the container to the value it already has.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_reset_passcode, null);
        Bundle bundle = getArguments();
        if (bundle != null) {
            boolean mIsMainActivity = bundle.getBoolean("is_main_activity");
            if (mIsMainActivity) {
                mFrameContainerID = R.id.containerFL;
            }
        }
        // Kept so the snackbars, which are shown from inside the click listener and network
        // callbacks, have a view to attach to.
        mRootView = mView;
        initUI(mView);
        return mView;
    }

    /**
     * On each resume, reports the screen name "Reset Passcode Screen" through setTracker with the
     * app's default tracker.
     */
    @Override
    public void onResume() {
        super.onResume();
        setTracker(mAppData.getDefaultTracker(), "Reset Passcode Screen");
    }

    /**
     * Looks up the eight digit fields and attaches focus-advancing watchers. It picks the title
     * from the arguments and installs the submit listener that holds all validation, storage and
     * navigation.
     */
    private void initUI(View mView) {
        Button mSubmitBT = mView.findViewById(R.id.submitBT);
        TextView mTitleTV = mView.findViewById(R.id.resetPasscodeTV);
        mPasscodeOneET = mView.findViewById(R.id.passcode1ET);
        mPasscodeTwoET = mView.findViewById(R.id.passcode2ET);
        mPasscodeThreeET = mView.findViewById(R.id.passcode3ET);
        mPasscodeFourET = mView.findViewById(R.id.passcode4ET);
        mConfirmPasscodeOneET = mView.findViewById(R.id.confirmPasscode1ET);
        mConfirmPasscodeTwoET = mView.findViewById(R.id.confirmPasscode2ET);
        mConfirmPasscodeThreeET = mView.findViewById(R.id.confirmPasscode3ET);
        mConfirmPasscodeFourET = mView.findViewById(R.id.confirmPasscode4ET);

        // The fourth confirm field gets no watcher, and MyTextWatcher has no case for it, so focus
        // stays there after the last digit.
        mPasscodeOneET.addTextChangedListener(new MyTextWatcher(mPasscodeOneET));
        mPasscodeTwoET.addTextChangedListener(new MyTextWatcher(mPasscodeTwoET));
        mPasscodeThreeET.addTextChangedListener(new MyTextWatcher(mPasscodeThreeET));
        mPasscodeFourET.addTextChangedListener(new MyTextWatcher(mPasscodeFourET));
        mConfirmPasscodeOneET.addTextChangedListener(new MyTextWatcher(mConfirmPasscodeOneET));
        mConfirmPasscodeTwoET.addTextChangedListener(new MyTextWatcher(mConfirmPasscodeTwoET));
        mConfirmPasscodeThreeET.addTextChangedListener(new MyTextWatcher(mConfirmPasscodeThreeET));

        // Any non-null bundle counts here, including the ones built for the status 3 and 7
        // responses below, so those new instances show the create-passcode title.
        Bundle mBundle = getArguments();
        if (mBundle != null) {
            mTitleTV.setText(getString(R.string.create_passcode_title));
            isAfterSignin = true;
        }
        mSubmitBT.setText(getString(R.string.save_passcode));
        mSubmitBT.setOnClickListener(new View.OnClickListener() {
            // Form body for the request. The only parameter is passcode, taken from mPasscode at
            // the moment the request is built.
            private Map<String, String> getPasscode() {
                Map<String, String> passcdeHashmap = new HashMap<>();
                passcdeHashmap.put("passcode", mPasscode);
                return passcdeHashmap;
            }

            // Puts the stored auth_token in a "token" header. It is read from Utils when
            // createPasscodeService runs, not when the listener is created.
            private Map<String, String> getHeader() {
                Map<String, String> header = new HashMap<>();
                header.put("token", Utils.getInstance().getString("auth_token"));
                return header;
            }

            // Checks the two joined passcodes, saves the passcode locally, then either calls the
            // server (after sign-in) or navigates from stored flags.
            @Override
            public void onClick(View v) {
                // Joins the four fields in order, so digits 1, 2, 3 and 4 give "1234". The third
                // field's text is appended without trim().
                mPasscode = mPasscodeOneET.getText().toString().trim() + mPasscodeTwoET.getText().toString().trim() +
                        mPasscodeThreeET.getText() + mPasscodeFourET.getText().toString().trim();
                mConfirmPasscode = mConfirmPasscodeOneET.getText().toString().trim() + mConfirmPasscodeTwoET.getText().toString().trim() +
                        mConfirmPasscodeThreeET.getText() + mConfirmPasscodeFourET.getText().toString().trim();
                // The checks run in order: a passcode shorter than 4 characters, then an empty
                // confirmation, then equality. For example, "1234" against "1243", or against
                // "12", fails equality and shows the mismatch message.
                if (mPasscode.length() < 4) {
                    Utils.getInstance().showSnackBar(mRootView, getString(R.string.enter_passcode));
                } else if (mConfirmPasscode.isEmpty()) {
                    Utils.getInstance().showSnackBar(mRootView, getString(R.string.enter_confirm_passcode));
                } else if (mPasscode.equals(mConfirmPasscode)) {
                    // Runs only after a match. It hides the keyboard so the snackbar or the next
                    // screen is not covered.
                    hideKeyboard();
                    if (!isAfterSignin) {
                        Utils.getInstance().showSnackBar(mRootView, getString(R.string.passcode_reset_successfuly));
                    }
                    // The passcode is saved locally before any server call, so it is stored even
                    // if the request later fails.
                    Utils.getInstance().saveString("passcode", mPasscode);
                    int userType = Utils.getInstance().getInt("my_choice");
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    intent.putExtra("my_choice", userType);
                    // After sign-in, the server response alone decides where to go next. The flag
                    // checks below apply only in the other mode.
                    if (isAfterSignin) {
                        createPasscodeService();
                    } else if (Utils.getInstance().containtsKey("isChange_passcode_after_password")) {
                        // If the isChange_passcode_after_password key exists but holds false, no
                        // navigation happens at all.
                        if (Utils.getInstance().getBool("isChange_passcode_after_password")) {
                            launchFragment(new SigninFragment(), false);
                        }
                    } else if (Utils.getInstance().containtsKey("auth_token")) {

                        // With a token stored, an explicit false for is_cyvetix_profile_done opens
                        // the registration screen. A missing key or a true value goes straight to
                        // MainActivity with the stored my_choice.
                        if (Utils.getInstance().containtsKey("is_cyvetix_profile_done")) {

                            // The registration fragment gets is_main_activity and isView both
                            // false, the same bundle as in the status 4 response branch.
                            if (!Utils.getInstance().getBool("is_cyvetix_profile_done")) {
                                RegBecomeCyveTixFragment regBecomeCyveTixFragment = new RegBecomeCyveTixFragment();
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("is_main_activity", false);
                                bundle.putBoolean("isView",false);
                                regBecomeCyveTixFragment.setArguments(bundle);

                                launchFragment(regBecomeCyveTixFragment, false);
                            } else {
                                // finish() ends the current activity, so back does not return to
                                // this screen from MainActivity.
                                startActivity(intent);
                                getActivity().finish();
                            }

                        } else {
                            startActivity(intent);
                            getActivity().finish();
                        }
                    } else {
                        // No stored auth token, so the user is sent to sign in.
                        launchFragment(new SigninFragment(), false);
                    }
                } else {
                    Utils.getInstance().showSnackBar(mRootView, getString(R.string.passcode_doesnot_match));
                }
            }

            // Shows a progress dialog and posts the passcode with the token header to BASE_URL +
            // "/create_passcode". It then routes on the status field of the LoginObjectData
            // response. Statuses with no branch of their own show the server's message.
            private void createPasscodeService() {

                Utils.getInstance().customProgressDialog(getActivity());
                StringRequestServices stringRequestServices = new StringRequestServices(Request.Method.POST, Constants.BASE_URL + "/create_passcode", getPasscode(), getHeader(), new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The whole handler, including hiding the progress dialog, runs only while
                        // the fragment is visible. A response that arrives after the user leaves
                        // is dropped.
                        if (isVisible()) {
                            Logger.e(TAG, "create_passcode response received");
                            Utils.getInstance().hideDialog();
                            Gson gson = Utils.getInstance().getGson();
                            // The body is first parsed as LoginObjectData. Only status 6 parses it
                            // a second time as OTPPending.
                            Type type = new TypeToken<LoginObjectData>() {
                            }.getType();
                            LoginObjectData loginModel = gson.fromJson(response, type);
                            int status = loginModel.getStatus();
                            // Status 2 stores the token, passcode, user type and basic details,
                            // then replaces this screen with ResetPasswordFragment.
                            if (status == 2) {
                                Utils.getInstance().saveString("auth_token", loginModel.getToken());
                                Utils.getInstance().saveString("passcode", loginModel.getData().getPasscode() + "");
                                Utils.getInstance().saveInt("my_choice", loginModel.getData().getType());

                                saveBasicDetails(loginModel.getData().getGender(), loginModel.getData().getPhone(), loginModel.getData().getAge() + "", loginModel.getData().getEmail());

                                launchFragment(new ResetPasswordFragment(),false);
                            } else if (status == 1) {

                                saveBasicDetails(loginModel.getData().getGender(), loginModel.getData().getPhone(), loginModel.getData().getAge() + "", loginModel.getData().getEmail());

                                // Status 1 marks the profile done and stores the session, then
                                // branches on the returned user type.
                                Utils.getInstance().saveBool("is_profile_done", true);
                                Utils.getInstance().saveString("auth_token", loginModel.getToken());
                                Utils.getInstance().saveString("passcode", loginModel.getData().getPasscode() + "");
                                Utils.getInstance().saveInt("my_choice", loginModel.getData().getType());

                                Logger.e(TAG, "User_Type " + loginModel.getData().getType());

                                // Type 3 empties the back stack and shows HowItWorksFragment,
                                // writing directly to R.id.containerFL rather than through
                                // launchFragment. Every other type goes to MainActivity with that
                                // type as my_choice.
                                if (loginModel.getData().getType() == 3) {
                                    Utils.getInstance().saveBool("is_after_registration", true);
                                    Utils.getInstance().saveBool("is_client_tut_done", false);

                                    // popBackStack with a null name and POP_BACK_STACK_INCLUSIVE
                                    // pops every entry, so nothing is left to go back to.
                                    getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                    getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.anim_transition_enter_fade_in, R.anim.anim_transition_exit_fade_out).replace(R.id.containerFL, new HowItWorksFragment()).commitAllowingStateLoss();

                                } else {
                                    Intent intent = new Intent(getActivity(), MainActivity.class);
                                    intent.putExtra("my_choice", loginModel.getData().getType());
                                    startActivity(intent);
                                    getActivity().finish();
                                }

                            } else if (status == 4) {
                                // Status 4 stores is_cyvetix_profile_done as false and forces
                                // my_choice to 4, then opens the registration screen.
                                Utils.getInstance().saveBool("is_profile_done", false);
                                saveDataForProfile(false, loginModel.getData().getPasscode() + "",
                                        loginModel.getToken(), loginModel.getData().getGender());

                                saveBasicDetails(loginModel.getData().getGender(), loginModel.getData().getPhone(), loginModel.getData().getAge() + "", loginModel.getData().getEmail());

                                Utils.getInstance().saveInt("my_choice", 4);

                                RegBecomeCyveTixFragment regBecomeCyveTixFragment = new RegBecomeCyveTixFragment();
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("is_main_activity", false);
                                bundle.putBoolean("isView",false);
                                regBecomeCyveTixFragment.setArguments(bundle);

                                launchFragment(regBecomeCyveTixFragment, false);
                            } else if (status == 5) {
                                Utils.getInstance().saveBool("is_profile_done", false);
                                Utils.getInstance().saveString("passcode", loginModel.getData().getPasscode() + "");
                                Utils.getInstance().saveString("auth_token", loginModel.getToken());
                                Utils.getInstance().saveInt("my_choice", 4);
                                clearBackStack();
                                launchFragment(new UploadImageVideoFragment(),false);
                            } else if (status == 3) {
                                saveDataForProfile(false, loginModel.getData().getPasscode() + "",
                                        loginModel.getToken(), loginModel.getData().getGender());

                                saveBasicDetails(loginModel.getData().getGender(), loginModel.getData().getPhone(), loginModel.getData().getAge() + "", loginModel.getData().getEmail());

                                // Status 3 opens a fresh ResetPasscodeFragment. Because it carries
                                // arguments, that instance runs in after-sign-in mode and posts
                                // again on submit.
                                Bundle mBundle = new Bundle();
                                mBundle.putInt("user_type", loginModel.getData().getType());
                                mBundle.putInt("status", loginModel.getStatus());
                                mBundle.putBoolean("is_main_activity", false);
                                Fragment resetPasscodeFragment = new ResetPasscodeFragment();
                                resetPasscodeFragment.setArguments(mBundle);
                                launchFragment(resetPasscodeFragment, false);
                            } else if (status == 6) {

                                // Status 6 re-reads the same body as OTPPending, and takes the
                                // basic details, type and token from that model instead of
                                // loginModel.
                                Type type1 = new TypeToken<OTPPending>() {
                                }.getType();
                                OTPPending otpPending = gson.fromJson(response.toString(), type1);

                                saveBasicDetails(otpPending.getData().getGender(), otpPending.getData().getPhone(), otpPending.getData().getAge() + "", otpPending.getData().getEmail());

                                Utils.getInstance().saveInt("my_choice", otpPending.getData().getType());
                                Utils.getInstance().saveString("auth_token", otpPending.getToken());
                                launchFragment(new CreatePasscodeFragment(), false);
                            } else if (status == 7) {

                                saveBasicDetails(loginModel.getData().getGender(), loginModel.getData().getPhone(), loginModel.getData().getAge() + "", loginModel.getData().getEmail());

                                Utils.getInstance().saveString("auth_token", loginModel.getToken());
                                Utils.getInstance().saveInt("my_choice", loginModel.getData().getType());
                                // Status 7 stores gender directly rather than through
                                // saveDataForProfile, so the stored passcode and profile flag are
                                // left as they were. It then opens a new after-sign-in instance,
                                // like status 3.
                                Utils.getInstance().saveInt("gender", loginModel.getData().getGender());
                                Bundle mBundle = new Bundle();
                                mBundle.putInt("user_type", loginModel.getData().getType());
                                mBundle.putInt("status", loginModel.getStatus());
                                mBundle.putBoolean("is_main_activity", false);
                                Fragment resetPasscodeFragment = new ResetPasscodeFragment();
                                resetPasscodeFragment.setArguments(mBundle);
                                launchFragment(resetPasscodeFragment, false);

                            } else {
                                // Any other status, including 0 or a negative value, only shows
                                // the server's message and stays on this screen.
                                Utils.getInstance().showSnackBar(mRootView, loginModel.getMessage());
                            }

                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network failures and timeouts both end here. They hide the dialog and
                        // show a generic message, again only while the fragment is visible.
                        if (isVisible()) {
                            Utils.getInstance().hideDialog();
                            Utils.getInstance().showSnackBar(mRootView, getString(R.string.unable_to_connect_to_server));
                        }
                    }
                });

                // Each attempt waits 20000 ms. Because retry() rethrows the error, Volley makes no
                // further attempts: the first timeout or failure goes straight to the error
                // listener.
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
                // The request runs asynchronously, and the listeners above are called later on the
                // main thread.
                Utils.getInstance().getRequestQueue(mContext).add(stringRequestServices);
            }

            // Pops every back-stack entry, the same way as the status 1 type 3 branch does.
            private void clearBackStack() {
                getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            // Replaces the content of mFrameContainerID with the given fragment using fade
            // animations. Every call in this code passes false, so back never returns here.
            private void launchFragment(Fragment fragment, boolean addToBackStack) {
                FragmentManager mFragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
                mFragmentTransaction.setCustomAnimations(R.anim.anim_transition_enter_fade_in, R.anim.anim_transition_exit_fade_out).replace(mFrameContainerID, fragment);
                if (addToBackStack) {
                    mFragmentTransaction.addToBackStack(null);
                }
                // commitAllowingStateLoss lets the commit go through even after the activity has
                // saved its state, as can happen when a network callback arrives late. It does
                // this instead of throwing an IllegalStateException, at the risk of the change
                // being lost on restore.
                mFragmentTransaction.commitAllowingStateLoss();
            }


            // Hides the soft keyboard using the token of this fragment's root view window.
            private void hideKeyboard() {
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            }
        });

    }

    // Moves focus to the next digit field once a digit has been typed
    class MyTextWatcher implements TextWatcher {
        /**
         * The field this watcher is attached to. Its view id picks which field receives focus
         * next.
         */
        EditText mEditText;

        public MyTextWatcher(EditText mEditText) {
            this.mEditText = mEditText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        /**
         * A count greater than 0 means characters were inserted. Deleting a digit gives a count of
         * 0, so focus stays put and the user can retype in place.
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            switch (mEditText.getId()) {
                case R.id.passcode1ET:
                case R.id.code1ET:
                    // The first field of the passcode row, and code1ET, both pass focus to the
                    // second passcode field.
                    if (count > 0) {
                        mPasscodeTwoET.requestFocus();
                    }
                    break;

                case R.id.passcode2ET:
                    if (count > 0) {
                        mPasscodeThreeET.requestFocus();
                    }
                    break;
                case R.id.passcode3ET:
                    if (count > 0) {
                        mPasscodeFourET.requestFocus();
                    }
                    break;
                // The last passcode field hands focus to the first confirm field, so the user can
                // type all eight digits without tapping.
                case R.id.passcode4ET:
                    if (count > 0) {
                        mConfirmPasscodeOneET.requestFocus();
                    }
                    break;
                case R.id.confirmPasscode1ET:
                    if (count > 0) {
                        mConfirmPasscodeTwoET.requestFocus();
                    }
                    break;
                case R.id.confirmPasscode2ET:
                    if (count > 0) {
                        mConfirmPasscodeThreeET.requestFocus();
                    }
                    break;
                // The third confirm field passes focus to the fourth, the last field that receives
                // focus automatically.
                case R.id.confirmPasscode3ET:
                    if (count > 0) {
                        mConfirmPasscodeFourET.requestFocus();
                    }
                    break;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * Stores the common profile values shared by most response branches. Age arrives already
     * turned into a string by the caller, for example 25 becomes "25".
     */
    private void saveBasicDetails(int gender, String phone, String age, String email) {
        Utils.getInstance().saveInt("gender", gender);
        Utils.getInstance().saveString("phone", phone);
        Utils.getInstance().saveString("my_age", "" + age);
        Utils.getInstance().saveString("email", email);

    }

    /**
     * Stores the profile-done flag, passcode, token and gender in one step. The status 3 and 4
     * branches follow it with saveBasicDetails, which writes gender again with the same value.
     */
    private void saveDataForProfile(Boolean isprofileDdone, String passcode, String token, int gender) {

        Utils.getInstance().saveBool("is_cyvetix_profile_done", isprofileDdone);
        Utils.getInstance().saveString("passcode", passcode);
        Utils.getInstance().saveString("auth_token", token);
        Utils.getInstance().saveInt("gender", gender);
    }
}
