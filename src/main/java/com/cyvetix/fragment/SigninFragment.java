/*
 * Signs a user in with an email or username and a password, then routes them by the status the
 * server returns. Taps arrive in onClick, which checks the two fields and, when online, calls
 * signInService. That posts the parameters built by getMap through a Volley queue and handles the
 * reply in its callback. Each recognised status signs into Firebase with credentials sent by the
 * server, writes account data to stored preferences through Utils, and then opens the main
 * activity or swaps in a follow-up fragment via launchFragment. mRootView, set in onCreateView,
 * and mContext, set in onAttach, must be in place before any click or request is handled.
 */
package com.cyvetix.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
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
import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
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
import java.util.List;
import java.util.Map;

// this fragment is used to sign in to the app using the email/username and password

public class SigninFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Used as the log tag for the retry-policy error log and the user-type log in the status 1
     * branch.
     */
    public final String TAG = SigninFragment.class.getName();
    private View mRootView;
    private EditText mUsernameET;
    private EditText mPasswordET;
    private Context mContext;
    /**
     * Starts false, as a boolean field does, so the first tap on the eye button reveals the
     * password; the flag and the eye icon are flipped together so they stay in step.
     */
    private boolean mShowPassword;
    private ImageButton mShowPasswordIB;
    /**
     * Both launchFragment and the register click replace this container through the activity's
     * fragment manager, so the id belongs to the host activity's layout rather than to this
     * fragment's view.
     */
    private int mFrameContainerID = R.id.containerFL;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept so signInService can reach the request queue with the context captured at attach
        // time, even though getActivity is used elsewhere.
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so layout params from the XML root are not resolved against
        // the container; the view is kept in mRootView as the anchor for every snackbar and as the
        // source of the window token for hiding the keyboard.
        View mView = inflater.inflate(R.layout.fragment_signin, null);
        mRootView = mView;
        // initUI must run before any click, since onClick and setFont dereference the two EditText
        // fields it assigns.
        initUI(mView);
        return mView;
    }

    // this function is used to initialize the variables and set the initial values
    private void initUI(View mView) {
        mUsernameET = (EditText) mView.findViewById(R.id.emailUsernameET);
        mPasswordET = (EditText) mView.findViewById(R.id.passwordET);
        TextView mRegisterTV = (TextView) mView.findViewById(R.id.registerTV);
        TextView mForgotPasswordTV = (TextView) mView.findViewById(R.id.forgotPasswordTV);
        mShowPasswordIB = (ImageButton) mView.findViewById(R.id.showPasswordIB);
        // Applied once at start; after this the typeface changes only when the show-password
        // toggle retypes the field.
        setFont();
        Button mSignInBT = (Button) mView.findViewById(R.id.signInBT);
        // All four views share this fragment as listener, and onClick tells them apart by view id.
        mShowPasswordIB.setOnClickListener(this);
        mSignInBT.setOnClickListener(this);
        mForgotPasswordTV.setOnClickListener(this);
        mRegisterTV.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Runs for every click, including the eye toggle, so the keyboard closes before any
        // snackbar, dialog or screen change.
        Utils.getInstance().hideKeyBoard(mRootView.getWindowToken(), getActivity());
        switch (v.getId()) {
            // if the pressed button is showpassword imagebutton then toggle between showing the password in plain text and hiding it
            case R.id.showPasswordIB:
                // Both branches change the password field's input type and then call setFont
                // again, since setting a password input type can replace the field's typeface.
                if (mShowPassword) {
                    mShowPassword = false;
                    mShowPasswordIB.setImageResource(R.drawable.ic_eye);
                    mPasswordET.setInputType(InputType.TYPE_CLASS_TEXT |
                            InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    setFont();
                } else {
                    mShowPassword = true;
                    mShowPasswordIB.setImageResource(R.drawable.ic_eye_active);
                    mPasswordET.setInputType(InputType.TYPE_CLASS_TEXT |
                            InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    setFont();
                }
                break;
            // if the pressed button is forgot password, then launch the forgot password fragment
            case R.id.forgotPasswordTV:
                // launchFragment first empties the back stack and then, with true, records this
                // replace, so Back from the forgot-password screen returns to this sign-in form.
                launchFragment(new ForgotPasswordFragment(), true);
                break;
            // if the pressed button is signin button, then validate the input and call the sign in web service
            case R.id.signInBT:
                // if the username is blank then prompt for the username/email
                if (mUsernameET.getText().toString().trim().isEmpty()) {
                    // Checks stop at the first blank field, so at most one prompt shows per tap; a
                    // value of only spaces counts as blank because of trim.
                    Utils.getInstance().showSnackBar(mRootView, getString(R.string.enter_username_or_email));
                }
                // if username is provided but password is blank then prompt for the password
                else if (mPasswordET.getText().toString().trim().isEmpty()) {
                    Utils.getInstance().showSnackBar(mRootView, getString(R.string.enter_password));
                } else {
                    // if username and password both are present then run the sign in service
                    String mEmailUsername = mUsernameET.getText().toString().trim();
                    // The trimmed values, the same ones checked above, are what the request
                    // carries.
                    String mPassword = mPasswordET.getText().toString().trim();
                    // With no connection no request is built and no progress dialog appears; the
                    // connection dialog is shown instead.
                    if (Utils.getInstance().isInternetAvailable(getActivity())) {
                        signInService(mEmailUsername, mPassword);
                    } else {
                        Utils.getInstance().showConnectionDialog(getActivity());
                    }
                }
                break;
            // launch the registration screen
            case R.id.registerTV:
                // Unlike launchFragment, this keeps the existing back stack and pushes the
                // registration screen on top, so Back returns here.
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.anim_transition_enter_fade_in, R.anim.anim_transition_exit_fade_out)
                        .replace(mFrameContainerID, new RegistrationFragment())
                        .addToBackStack(null)
                        .commitAllowingStateLoss();
                break;
        }
    }

    // this function is used to set font for the edit text fields
    private void setFont() {
        // Both fields get the same regular face; called from initUI and after every input type
        // change.
        mPasswordET.setTypeface(Utils.getInstance().getTypeFaceRegular(getActivity()));
        mUsernameET.setTypeface(Utils.getInstance().getTypeFaceRegular(getActivity()));
    }


    // this function is used to launch any fragment, it takes fragment and a boolean field, if the boolean is true it will also add to the activity backstack
    private void launchFragment(Fragment fragment, boolean addToBackStack) {
        // A null name with POP_BACK_STACK_INCLUSIVE removes every entry; the pop is queued before
        // the replace below, so the new fragment starts on an empty stack, plus its own entry when
        // addToBackStack is true.
        if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        FragmentManager mFragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
        mFragmentTransaction.setCustomAnimations(R.anim.anim_transition_enter_fade_in, R.anim.anim_transition_exit_fade_out)
                .replace(mFrameContainerID, fragment);
        // Every post-login caller passes false, so Back on those screens cannot return to this
        // form; only the forgot-password path passes true.
        if (addToBackStack) {
            mFragmentTransaction.addToBackStack(null);
        }
        // commitAllowingStateLoss lets the switch go through even if the activity state was
        // already saved, which can happen because this also runs from a network callback.
        mFragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports the screen name to the default tracker on each resume, not only on first
        // creation.
        setTracker(mAppData.getDefaultTracker(), "Signin Screen");
    }

    // this function is called to perform the signin service, it takes two parameters, username/email of the user and the password and sends username/email and password to the server,
    // if the login data is successful then it takes data and saves it in the shared preference, it also logins to the firebase with using the firebase credentials sent by the server, if not
    // successful then shows the error message

    private void signInService(String mEmailUsername, String mPassword) {
        // Shows the progress dialog; the success and error listeners below are what hide it again.
        Utils.getInstance().customProgressDialog(getActivity());
        // Posts to the login endpoint with the parameters from getMap; the listeners run later,
        // after this method has returned.
        StringRequestServices mSignInService = new StringRequestServices(Request.Method.POST,
                Constants.BASE_URL + "/auth/login", getMap(mEmailUsername, mPassword), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Replies that arrive after the fragment stops being visible are dropped whole, so
                // no view, preference or navigation is touched for a screen the user has left.
                if (isVisible()) {
                    FirebaseAuth auth = FirebaseAuth.getInstance();
                    // Any earlier Firebase session is signed out before a branch below calls
                    // firebaseSignin with the new credentials.
                    auth.signOut();
                    Utils.getInstance().hideDialog();
                    Gson gson = Utils.getInstance().getGson();
                    Type type = new TypeToken<LoginObjectData>() {
                    }.getType();
                    // The body is parsed as LoginObjectData whatever the status; an empty body
                    // gives null and falls to the server-not-responding message.
                    LoginObjectData loginModel = gson.fromJson(response, type);
                    if (loginModel != null) {
                        int status = loginModel.getStatus();
                        // Each branch calls firebaseSignin before its saves, and because
                        // firebaseSignin stores email at once, a later saveBasicDetails overwrites
                        // that key with the account email. This branch saves the token, the
                        // passcode as text (1234 becomes "1234") and the user type, then opens the
                        // reset-password screen on a cleared stack.
                        if (status == 2) {
                            firebaseSignin(loginModel.getData().getFirebase_email(), loginModel.getData().getFirebase_password());
                            Utils.getInstance().saveString("auth_token", loginModel.getToken());
                            Utils.getInstance().saveString("passcode", loginModel.getData().getPasscode() +"");
                            Utils.getInstance().saveInt("my_choice", loginModel.getData().getType());
                            Utils.getInstance().saveString("fcm_password", loginModel.getData().getFirebase_password());
                            saveBasicDetails(loginModel.getData().getFirebase_password(),
                                    loginModel.getData().getUserName(), loginModel.getData().getGender(),
                                    loginModel.getData().getPhone(), loginModel.getData().getAge() + "", loginModel.getData().getEmail()
                                    , loginModel.getData().getIs_banner_seen(), loginModel.getData().getIs_current_location(),
                                    loginModel.getData().getUser_default_loc(), loginModel.getData().getNotification(), loginModel.getData().getIs_app_sound());
                            launchFragment(new ResetPasswordFragment(), false);

                        } else if (status == 1) {
                            // Only this branch reports a sign-in event to AppsFlyer and marks the
                            // profile done; it then starts MainActivity with the user type as an
                            // extra and finishes the host activity, so Back cannot return to
                            // sign-in.
                            AppsFlyerLib.getInstance().trackEvent(getActivity(), "Sign in Success", null);
                            firebaseSignin(loginModel.getData().getFirebase_email(), loginModel.getData().getFirebase_password());
                            saveBasicDetails(loginModel.getData().getFirebase_password(),
                                    loginModel.getData().getUserName(), loginModel.getData().getGender(),
                                    loginModel.getData().getPhone(), loginModel.getData().getAge() + "", loginModel.getData().getEmail()
                                    , loginModel.getData().getIs_banner_seen(), loginModel.getData().getIs_current_location(),
                                    loginModel.getData().getUser_default_loc(), loginModel.getData().getNotification(), loginModel.getData().getIs_app_sound());
                            Utils.getInstance().saveBool("is_profile_done", true);
                            Utils.getInstance().saveString("fcm_password", loginModel.getData().getFirebase_password());
                            Utils.getInstance().saveString("auth_token", loginModel.getToken());
                            Utils.getInstance().saveString("passcode", loginModel.getData().getPasscode() +"");
                            Utils.getInstance().saveInt("my_choice", loginModel.getData().getType());
                            Logger.e(TAG, "User_Type " + loginModel.getData().getType());
                            Intent mIntent = new Intent(getActivity(), MainActivity.class);
                            mIntent.putExtra("my_choice", loginModel.getData().getType());
                            startActivity(mIntent);
                            getActivity().finish();

                        } else if (status == 4) {
                            firebaseSignin(loginModel.getData().getFirebase_email(), loginModel.getData().getFirebase_password());
                            // The profile is marked incomplete, and saveDataForProfile stores the
                            // passcode, token, gender and its own profile flag as false.
                            Utils.getInstance().saveBool("is_profile_done", false);
                            saveDataForProfile(false, loginModel.getData().getPasscode() + "", loginModel.getToken(),
                                    loginModel.getData().getGender());
                            saveBasicDetails(loginModel.getData().getFirebase_password(),
                                    loginModel.getData().getUserName(), loginModel.getData().getGender(),
                                    loginModel.getData().getPhone(), loginModel.getData().getAge() + "", loginModel.getData().getEmail()
                                    , loginModel.getData().getIs_banner_seen(),
                                    loginModel.getData().getIs_current_location(), loginModel.getData().getUser_default_loc(), loginModel.getData().getNotification(),
                                    loginModel.getData().getIs_app_sound());
                            // Overrides any user type saved before with 4, whatever type the
                            // server sent; the registration fragment then opens with both of its
                            // flags false.
                            Utils.getInstance().saveInt("my_choice", 4);
                            RegBecomeCyveTixFragment regBecomeCyveTixFragment = new RegBecomeCyveTixFragment();
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("is_main_activity", false);
                            bundle.putBoolean("isView", false);
                            regBecomeCyveTixFragment.setArguments(bundle);
                            launchFragment(regBecomeCyveTixFragment, false);

                        } else if (status == 5) {
                            // Unlike the other login branches, this one skips saveBasicDetails, so
                            // only the token, passcode, Firebase password and the Firebase email
                            // under email are stored, and my_choice is set to 4.
                            firebaseSignin(loginModel.getData().getFirebase_email(), loginModel.getData().getFirebase_password());
                            Utils.getInstance().saveBool("is_profile_done", false);
                            Utils.getInstance().saveString("passcode", loginModel.getData().getPasscode() +"");
                            Utils.getInstance().saveString("auth_token", loginModel.getToken());
                            Utils.getInstance().saveInt("my_choice", 4);
                            Utils.getInstance().saveString("fcm_password", loginModel.getData().getFirebase_password());
                            Utils.getInstance().saveString("email",loginModel.getData().getFirebase_email());
                            // Clears the stack unconditionally; launchFragment then pops again if
                            // entries are still counted, so the upload screen ends up on an empty
                            // stack either way.
                            clearBackStack();
                            launchFragment(new UploadImageVideoFragment(), false);

                        } else if (status == 3) {
                            firebaseSignin(loginModel.getData().getFirebase_email(), loginModel.getData().getFirebase_password());
                            // Passcode, token and gender go through saveDataForProfile here;
                            // is_profile_done is left as it was.
                            saveDataForProfile(false, loginModel.getData().getPasscode() + "", loginModel.getToken(), loginModel.getData().getGender());
                            saveBasicDetails(loginModel.getData().getFirebase_password(),
                                    loginModel.getData().getUserName(), loginModel.getData().getGender(),
                                    loginModel.getData().getPhone(), loginModel.getData().getAge() + "", loginModel.getData().getEmail()
                                    , loginModel.getData().getIs_banner_seen(), loginModel.getData().getIs_current_location(),
                                    loginModel.getData().getUser_default_loc(), loginModel.getData().getNotification(), loginModel.getData().getIs_app_sound());
                            Bundle mBundle = new Bundle();
                            // The reset-passcode screen receives the user type and the raw status;
                            // the status value is the only difference from the arguments the
                            // status 7 branch passes to the same screen.
                            mBundle.putInt("user_type", loginModel.getData().getType());
                            mBundle.putInt("status", loginModel.getStatus());
                            mBundle.putBoolean("is_main_activity", false);
                            ResetPasscodeFragment resetPasscodeFragment = new ResetPasscodeFragment();
                            resetPasscodeFragment.setArguments(mBundle);
                            launchFragment(resetPasscodeFragment, false);
                        } else if (status == 6) {
                            firebaseSignin(loginModel.getData().getFirebase_email(), loginModel.getData().getFirebase_password());
                            // The same body is parsed a second time as OTPPending, and gender,
                            // phone, age, email, type and token are taken from that model rather
                            // than from loginModel; no passcode is saved before the
                            // create-passcode screen opens.
                            Type type1 = new TypeToken<OTPPending>() {
                            }.getType();
                            OTPPending otpPending = gson.fromJson(response.toString(), type1);

                            saveBasicDetails(loginModel.getData().getFirebase_password(), loginModel.getData().getUserName(), otpPending.getData().getGender(),
                                    otpPending.getData().getPhone(), otpPending.getData().getAge() + "", otpPending.getData().getEmail()
                                    , loginModel.getData().getIs_banner_seen(), loginModel.getData().getIs_current_location(),
                                    loginModel.getData().getUser_default_loc(), loginModel.getData().getNotification(),
                                    loginModel.getData().getIs_app_sound());
                            Utils.getInstance().saveInt("my_choice", otpPending.getData().getType());
                            Utils.getInstance().saveString("auth_token", otpPending.getToken());
                            launchFragment(new CreatePasscodeFragment(), false);
                        } else if (status == 7) {
                            firebaseSignin(loginModel.getData().getFirebase_email(), loginModel.getData().getFirebase_password());
                            // Opens the same screen as status 3, but the token, type and gender
                            // are saved directly instead of through saveDataForProfile, so no
                            // passcode or profile flag is written here.
                            saveBasicDetails(loginModel.getData().getFirebase_password(),
                                    loginModel.getData().getUserName(), loginModel.getData().getGender(),
                                    loginModel.getData().getPhone(), loginModel.getData().getAge() + "", loginModel.getData().getEmail()
                                    , loginModel.getData().getIs_banner_seen(), loginModel.getData().getIs_current_location(),
                                    loginModel.getData().getUser_default_loc(), loginModel.getData().getNotification(), loginModel.getData().getIs_app_sound());
                            Utils.getInstance().saveString("auth_token", loginModel.getToken());
                            Utils.getInstance().saveInt("my_choice", loginModel.getData().getType());
                            Utils.getInstance().saveInt("gender", loginModel.getData().getGender());
                            Bundle mBundle = new Bundle();
                            mBundle.putInt("user_type", loginModel.getData().getType());
                            mBundle.putInt("status", loginModel.getStatus());
                            mBundle.putBoolean("is_main_activity", false);
                            ResetPasscodeFragment resetPasscodeFragment = new ResetPasscodeFragment();
                            resetPasscodeFragment.setArguments(mBundle);
                            launchFragment(resetPasscodeFragment, false);
                        } else {
                            // Any other status shows the server's own message and leaves the user
                            // on this form; no preferences are changed.
                            Utils.getInstance().showSnackBar(mRootView, loginModel.getMessage());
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
                    // On a network or server error the dialog is hidden and a generic message is
                    // shown; nothing is saved, and the Firebase sign-out in the success path is
                    // not reached.
                    Utils.getInstance().hideDialog();
                    Utils.getInstance().showSnackBar(mRootView, getString(R.string.unable_to_connect_to_server));
                }
            }
        });
        // Each attempt waits up to 20000 ms, that is 20 seconds, before timing out; retry() logs
        // the error and rethrows it, so the request is not attempted again.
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
                Logger.e(TAG, error.toString());
                throw error;
            }
        });
        // The request runs on the queue from Utils; the progress dialog stays up until one of the
        // two listeners hides it.
        Utils.getInstance().getRequestQueue(mContext).add(mSignInService);
    }

    // this function is used to sign in the user to firebase using the firebase credentials sent by the server after successful login webservice, it takes two params, email and password;
    // if the firebase user does not exist yet it is created and the sign in is retried


    private void firebaseSignin(final String email, final String mPassword) {
        // If either credential is null, nothing is saved and no Firebase call is made, while the
        // caller's other saves and navigation still run.
        if (null != email && null != mPassword) {

            Utils.getInstance().saveString("email", email);
            Utils.getInstance().saveString("fcm_password", mPassword);
            final FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
            // Sign-in completes asynchronously, so the caller's saves and navigation carry on
            // without waiting for it.
            firebaseAuth.signInWithEmailAndPassword(email, mPassword)
                    .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            if (!task.isSuccessful()) {
                                // Only an invalid-user failure leads to account creation; any
                                // other failure, or a failed creation, ends without a message.
                                // Once creation succeeds, firebaseSignin runs again with the same
                                // pair, which stores them again and signs in to the new account.
                                if (task.getException() instanceof FirebaseAuthInvalidUserException) {
                                    firebaseAuth.createUserWithEmailAndPassword(email, mPassword).addOnCompleteListener
                                            (new OnCompleteListener<AuthResult>() {
                                                @Override
                                                public void onComplete(@NonNull Task<AuthResult> task) {
                                                    if (task.isSuccessful()) {
                                                        firebaseSignin(email, mPassword);
                                                    }
                                                }
                                            });
                                }
                            }
                        }
                    });

        }
    }

    // this function is used to save the basic details in the shared preference it takes all the data recieved from the server and saves in the shared prefernece

    private void saveBasicDetails(String firebase_password, String userName, int gender, String phone, String age, String email,
                                  Integer is_banner_seen, Integer is_current_location, List<Double> user_default_loc, Integer notifications, Integer is_app_sound) {
        // A value of 1 sets the push and sound flags to true; any other value leaves whatever was
        // stored before, so this method never turns these two flags off.
        if (notifications == 1)
            Utils.getInstance().saveBool("is_push_enabled", true);
        if (is_app_sound == 1)
            Utils.getInstance().saveBool("is_app_sound_enabled", true);
        Utils.getInstance().saveString("fcm_password", firebase_password);
        Utils.getInstance().saveString("username", userName);
        Utils.getInstance().saveInt("gender", gender);
        Utils.getInstance().saveString("phone", phone);
        // Callers pass age already turned to text, for example 27 as "27"; appending an empty
        // string again changes nothing.
        Utils.getInstance().saveString("my_age", age + "");
        Utils.getInstance().saveString("email", email);
        // 1 sets the tutorial flag, 0 clears it, and any other value keeps the stored one.
        if (is_banner_seen == 1)
            Utils.getInstance().saveBool("is_client_tut_done", true);
        else if (is_banner_seen == 0)
            Utils.getInstance().saveBool("is_client_tut_done", false);
        // 1 stores asked and GPS as true, 0 stores asked true and GPS false, and any other value
        // resets both to false, unlike the banner flag above, which keeps its old value.
        if (is_current_location == 1) {
            Utils.getInstance().saveBool("is_location_asked", true);
            Utils.getInstance().saveBool("is_location_from_gps", true);
        } else if (is_current_location == 0) {
            Utils.getInstance().saveBool("is_location_asked", true);
            Utils.getInstance().saveBool("is_location_from_gps", false);
        } else {
            Utils.getInstance().saveBool("is_location_asked", false);
            Utils.getInstance().saveBool("is_location_from_gps", false);
        }
        // the default location is stored as [longitude, latitude]
        if (null != user_default_loc) {
            // Lists with fewer than two entries store nothing; for [77.59, 12.97] long becomes
            // "77.59" and lat "12.97".
            if (user_default_loc.size() > 1) {
                Utils.getInstance().saveString("long", user_default_loc.get(0) + "");
            Utils.getInstance().saveString("lat", user_default_loc.get(1) + "");
            }
        }
    }

    // this function is used to save user data in the shared preference for the uncompleted profile, it takes four parameters, whether the profile is complete or not,
    // the passcode, the authentication token and the gender

    private void saveDataForProfile(Boolean isprofileDdone, String passcode, String token, int gender) {
        // Takes a boxed Boolean, and every caller passes false; the passcode, token and gender it
        // writes overwrite any values a branch saved earlier.
        Utils.getInstance().saveBool("is_cyvetix_profile_done", isprofileDdone);
        Utils.getInstance().saveString("passcode", passcode);
        Utils.getInstance().saveString("auth_token", token);
        Utils.getInstance().saveInt("gender", gender);
    }

    // this function is used to clear the activity backstack

    private void clearBackStack() {
        // Pops every entry in one call; the pop is queued rather than applied at once.
        getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    // this function is used to generate the request parameters, it takes email id and password as input and generates parameters to be used in sign in web service
    public Map<String, String> getMap(String mEmailUsername, String mPassword) {
        // A new map is built on each call; email carries whatever was typed, username or email
        // alike.
        Map<String, String> map = new HashMap<>();
        map.put("email", mEmailUsername);
        map.put("password", mPassword);
        // device_token is sent only when a value is stored under firebase_token; otherwise the key
        // is left out rather than sent empty.
        if (null != Utils.getInstance().getString("firebase_token")) {
            map.put("device_token", Utils.getInstance().getString("firebase_token"));
        }
        map.put("time_zone", Utils.getInstance().getTimeZone());
        map.put("time", Utils.getInstance().getTimeFormat(true));
        map.put("language", Utils.getInstance().getString("lang"));
        // device_id is the platform ANDROID_ID read through the host activity's content resolver.
        map.put("device_id", Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID));
        // log the request without the password
        Map<String, String> logMap = new HashMap<>(map);
        logMap.remove("password");
        Logger.e("Signin Request ==>", logMap.toString());
        return map;
    }
}
