/*
 * Entry activity that hosts the app's fragments in containerFL and picks the first one from the
 * launch intent's extras. onCreate starts location and analytics. Then, only when Google Play
 * services are available, it builds a five-minute lock timer, stores fingerprint availability in
 * shared preferences and places a sign-in or splash fragment. onResume refreshes the saved
 * language, dismisses dialogs tracked in AppData unless settings or the gallery were opened, and
 * may switch to the passcode locker. Back presses are routed by current fragment and back-stack
 * depth, and permission and fingerprint results go to the fragment that asked.
 */
package com.cyvetix.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.WindowManager;
import android.widget.Toast;

import com.afollestad.digitus.FingerprintDialog;
import com.appsflyer.AppsFlyerLib;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.cyvetix.R;
import com.cyvetix.application.AppData;
import com.cyvetix.constants.Constants;
import com.cyvetix.data.DialogOpened;
import com.cyvetix.fragment.BaseFragment;
import com.cyvetix.fragment.ChooseLanguageFragment;
import com.cyvetix.fragment.CreatePasscodeFragment;
import com.cyvetix.fragment.EnterPasscodeFragment;
import com.cyvetix.fragment.PasscodeLockerFragment;
import com.cyvetix.fragment.ResetPasscodeFragment;
import com.cyvetix.fragment.SigninFragment;
import com.cyvetix.fragment.SplashFragment;
import com.cyvetix.fragment.UploadImageVideoFragment;
import com.cyvetix.fragment.profile.registration.MapFragment;
import com.cyvetix.fragment.profile.registration.RegBecomeCyveTixFragment;
import com.cyvetix.services.LocationService;
import com.cyvetix.utility.MyCountDownTimer;
import com.cyvetix.utility.Utils;

import io.fabric.sdk.android.Fabric;

import java.util.Locale;

public class SplashActivity extends BaseActivity implements FingerprintDialog.Callback
{
    private String TAG = SplashActivity.class.getName();
    /**
     * Set from the isLogin extra; when true, the activity opens straight on SigninFragment.
     */
    private boolean mIsLogin = false;
    /**
     * Passed to SplashFragment in its arguments; callers such as DeepLinkActivity send false to
     * skip the splash.
     */
    private boolean mShowSplash = true;

    /**
     * Stays null when Play services are unavailable, since it is only built inside that branch.
     */
    private MyCountDownTimer mTimer;
    /**
     * Set from the show_chat_request extra; selects SplashFragment with the redirect_to_my_chats
     * flag.
     */
    private boolean mShowChatRequest;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The location service is started before the Play services check, so it runs even when no
        // fragment is shown.
        startService(new Intent(this, LocationService.class));
        Fabric.with(this, new Crashlytics());

        AppsFlyerLib.getInstance().trackEvent(this, "App Opened",null);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_splash);

        Intent mIntent = getIntent();
        // Each hasExtra guard keeps the field's default when the extra is absent, so the
        // getBooleanExtra defaults only matter for an extra of another type.
        if (mIntent != null && mIntent.hasExtra("isLogin"))
        {
            mIsLogin = mIntent.getBooleanExtra("isLogin", true);
        }

        if (mIntent != null && mIntent.hasExtra("mShowSplash"))
        {
            mShowSplash = mIntent.getBooleanExtra("mShowSplash", true);
        }

        //To check if chat request open directly from browser.
        if (mIntent != null && mIntent.hasExtra("show_chat_request"))
            mShowChatRequest = mIntent.getBooleanExtra("show_chat_request", false);

        // Preferences must be ready before the fingerprint flag is saved below.
        Utils.getInstance().initSharedPrefs(this);
        // If Play services are missing, no fragment is placed in containerFL and mTimer stays
        // null, leaving only the resolution dialog, if one can be offered.
        if (isGooglePlayServicesAvailable())
        {
            // 1000 * 60 * 5 = 300000 ms, a five-minute lock countdown that ticks every 1000 ms.
            long mLockCountDown = 1000 * 60 * 5;
            mTimer = new MyCountDownTimer(mLockCountDown, 1000, this, R.id.containerFL);


            // The fingerprint API exists only from Android M, so older devices store the flag as
            // false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED)
                {
                    Utils.getInstance().saveBool("is_fingerprint_available", isFingerPrintAvail());
                }
                else
                {
                    // Request code 1 is handled in onRequestPermissionsResult, which stores the
                    // flag once the user answers.
                    ActivityCompat.requestPermissions(this, Constants.FINGER_PRINT_PERMISSION, 1);
                }
            }
            else
            {
                Utils.getInstance().saveBool("is_fingerprint_available", false);
            }

            // isLogin takes precedence over a chat request, and the plain splash is the fallback
            // when neither extra is set.
            if (mIsLogin)
            {
                // commitAllowingStateLoss lets the transaction go through even if state was
                // already saved, at the cost of not being restored with it.
                getSupportFragmentManager().beginTransaction().replace(R.id.containerFL, new SigninFragment()).commitAllowingStateLoss();
            }
            else if (mShowChatRequest)
            {
                Bundle bundle = new Bundle();
                bundle.putBoolean("mShowSplash", mShowSplash);
                bundle.putBoolean("redirect_to_my_chats", mShowChatRequest);
                SplashFragment mSplashFragment = new SplashFragment();
                mSplashFragment.setArguments(bundle);
                getSupportFragmentManager().beginTransaction().replace(R.id.containerFL, mSplashFragment).commitAllowingStateLoss();
            }
            else
            {
                launchSplashFragment();
            }

        }
    }

    /**
     * Returns true only on SUCCESS; for any other code it shows Google's resolution dialog when
     * the error is user-resolvable and returns false either way.
     */
    public boolean isGooglePlayServicesAvailable()
    {
        // Request code passed to the error dialog; no result handler for it appears in this
        // activity.
        final int googlePlayServicesErrorDialogRequestCode = 2404;
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS)
        {
            if (googleAPI.isUserResolvableError(result))
            {
                googleAPI.getErrorDialog(this, result
                        , googlePlayServicesErrorDialogRequestCode).show();
            }
            return false;
        }
        return true;
    }

    //Starts the splash screen.
    private void launchSplashFragment()
    {
        // Same as the chat-request case in onCreate, but without redirect_to_my_chats.
        Bundle bundle = new Bundle();
        bundle.putBoolean("mShowSplash", mShowSplash);
        SplashFragment mSplashFragment = new SplashFragment();
        mSplashFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.containerFL, mSplashFragment).commitAllowingStateLoss();
    }

    /**
     * Press-again-to-exit state: the first back press sets it to 1 and posts a reset to 0 after
     * 3000 ms, and a press while it is above 0 finishes the activity.
     */
    private int backPressCount = 0;

    @Override
    public void onUserInteraction()
    {
        super.onUserInteraction();
        // The lock timer is restarted on each touch only while a passcode and token exist and the
        // profile is not complete. mTimer is null if Play services were unavailable, so the
        // restart is then skipped.
        if (mTimer != null && Utils.getInstance().containtsKey("passcode") && !Utils.getInstance().getBool("is_profile_done") && Utils.getInstance().containtsKey("auth_token"))
        {
            // cancel then start restarts the full five-minute countdown, so the lock only fires
            // after five minutes with no touches.
            mTimer.cancel();
            mTimer.start();
        }
    }

    @Override
    protected void onResume()
    {
        // mAppData is reloaded in case it is null when onResume runs.
        if (mAppData == null)
            mAppData = (AppData) getApplicationContext();

        Utils.getInstance().initSharedPrefs(this);
        if (getCurrentFocus() != null)
            Utils.getInstance().hideKeyBoard(getCurrentFocus().getWindowToken(), this);

        //Load the default language.
        String str = Locale.getDefault().getDisplayLanguage();
        // getDisplayLanguage names the language in the default locale, so a Spanish device gives
        // "español" and saves "es"; every other language saves "en".
        if (str.equals("español"))
        {
            Utils.getInstance().saveString("lang", "es");

        }
        else
        {
            Utils.getInstance().saveString("lang", "en");
        }

        // Unless settings or the gallery were opened, every tracked dialog that is still showing
        // is dismissed on resume.
        if (!mAppData.isSettingsOrGalleryOpened)
        {
            if (mAppData.mDialogsList != null)
            {
                for (DialogOpened dialog : mAppData.mDialogsList)
                {
                    if (dialog != null && dialog.dialog != null && dialog.dialog.isShowing())
                    {
                        dialog.dialog.dismiss();
                    }

                }
            }
        }
        else
        {
            mAppData.isSettingsOrGalleryOpened = true;
        }

        // The flag is read again here and reset to false in the else branch, so a resume from
        // settings or the gallery skips the passcode check once and the next resume runs it.
        if (!((AppData) getApplicationContext()).isSettingsOrGalleryOpened)
        {
            Fragment openedFragment = getSupportFragmentManager().findFragmentById(R.id.containerFL);
            // The locker is shown only when both a passcode and an auth token are stored and
            // RegBecomeCyveTixFragment is on screen.
            if (Utils.getInstance().containtsKey("passcode") && Utils.getInstance().containtsKey("auth_token"))
            {
                if (openedFragment instanceof RegBecomeCyveTixFragment)
                    Utils.getInstance().launchFragment(new PasscodeLockerFragment(), true, this);
            }
        }
        else
            ((AppData) getApplicationContext()).isSettingsOrGalleryOpened = false;


        super.onResume();

    }


    @Override
    protected void onPause()
    {

        super.onPause();
    }


    @Override
    protected void onDestroy()
    {
        // onDestroy clears the application-wide language and time-slot lists that AppData holds.
        mAppData = (AppData) getApplicationContext();
        mAppData.mLanguageData.clear();
        mAppData.mAvailabilityTimeSlotData.clear();
        super.onDestroy();
    }

    public void clearBackStack()
    {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, leaving an empty back stack.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }


    @Override
    public void onBackPressed()
    {
        mAppData = (AppData) getApplicationContext();

        Fragment currentOpenedFragment = (Fragment) getSupportFragmentManager().findFragmentById(R.id.containerFL);
        // With an empty back stack there is nothing to pop, so the passcode screens go back to
        // sign-in and any other screen uses the press-again-to-exit guard.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0)
        {
            if (currentOpenedFragment instanceof CreatePasscodeFragment)
            {
                // Both branches open SigninFragment; the verified case also clears is_verified.
                if (mAppData.is_verified)
                {
                    mAppData.is_verified = false;
                    getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.anim_transition_enter_fade_in, R.anim.anim_transition_exit_fade_out).replace(R.id.containerFL, new SigninFragment()).commitAllowingStateLoss();
                }
                else
                {
                    getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.anim_transition_enter_fade_in, R.anim.anim_transition_exit_fade_out).replace(R.id.containerFL, new SigninFragment()).commitAllowingStateLoss();
                }
            }
            else if (currentOpenedFragment instanceof ResetPasscodeFragment)
            {
                getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.anim_transition_enter_fade_in, R.anim.anim_transition_exit_fade_out).replace(R.id.containerFL, new SigninFragment()).commitAllowingStateLoss();
            }
            else
            {
                if (backPressCount == 0)
                {
                    backPressCount++;
                    Toast.makeText(this, getString(R.string.press_back_again_to_exit), Toast.LENGTH_SHORT).show();
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Runs 3000 ms after the first press; a second press before then
                            // finishes the activity.
                            backPressCount = 0;
                        }
                    }, 3000);
                }
                else if (backPressCount > 0)
                {
                    finish();
                }
            }

        }
        else
        {


            // With entries on the back stack, CreatePasscodeFragment returns to sign-in only when
            // is_verified is set; otherwise this activity's popBackStack also re-shows dialogs
            // that were visible.
            if (currentOpenedFragment instanceof CreatePasscodeFragment)
            {

                if (mAppData.is_verified)
                {
                    mAppData.is_verified = false;
                    getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.anim_transition_enter_fade_in, R.anim.anim_transition_exit_fade_out).replace(R.id.containerFL, new SigninFragment()).commitAllowingStateLoss();
                }
                else
                {
                    popBackStack();
                }
            }
            else if (currentOpenedFragment instanceof SigninFragment)
            {
                // Sign-in keeps the press-again-to-exit guard even when entries remain on the back
                // stack.
                if (backPressCount == 0)
                {
                    backPressCount++;
                    Toast.makeText(this, getString(R.string.press_back_again_to_exit), Toast.LENGTH_SHORT).show();
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            backPressCount = 0;
                        }
                    }, 3000);
                }
                else if (backPressCount > 0)
                {
                    finish();
                }
            }
            else if (currentOpenedFragment instanceof BaseFragment)
            {
                ((BaseFragment) currentOpenedFragment).onBackPressed();
            }
            else if (currentOpenedFragment instanceof ChooseLanguageFragment)
            {
                ((ChooseLanguageFragment) currentOpenedFragment).popBackStack();
            }
            else if (currentOpenedFragment instanceof CreatePasscodeFragment)
            {

                if (!mAppData.is_verified)
                {
                    getSupportFragmentManager().popBackStack();
                }
                else
                {
                    mAppData.is_verified = false;
                    getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.anim_transition_enter_fade_in, R.anim.anim_transition_exit_fade_out).replace(R.id.containerFL, new SigninFragment()).commitAllowingStateLoss();
                }

            }
            else if (currentOpenedFragment instanceof SigninFragment ||
                    currentOpenedFragment instanceof RegBecomeCyveTixFragment ||
                    currentOpenedFragment instanceof PasscodeLockerFragment)
            {
                finish();
            }
            else if (currentOpenedFragment instanceof ResetPasscodeFragment)
            {
                getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.anim_transition_enter_fade_in, R.anim.anim_transition_exit_fade_out).replace(R.id.containerFL, new SigninFragment()).commitAllowingStateLoss();

            }
            else
            {
                // Any other fragment pops one entry off the back stack.
                getSupportFragmentManager().popBackStack();
            }
        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // grantResults is empty when the request is interrupted, hence the length check before
        // reading the first result.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            Utils.getInstance().saveBool("is_fingerprint_available", isFingerPrintAvail());
        }
        else if (requestCode == 113)
        {
            // Code 113 looks for MapFragment in mapContainerFl, while the enable-location alert is
            // given containerFL.
            Fragment openedFragment = getSupportFragmentManager().findFragmentById(R.id.mapContainerFl);
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && openedFragment instanceof MapFragment)
            {
                // With permission granted, GPS on leads to locateMe and GPS off to the
                // enable-location alert.
                if (Utils.getInstance().isGPSAvailable((LocationManager) getSystemService(Context.LOCATION_SERVICE)))
                    (((MapFragment) openedFragment)).locateMe();
                else
                    (((MapFragment) openedFragment)).showEnableLocationAlert(this, R.id.containerFL);
            }
        }
        else if (requestCode == 112)
        {
            Fragment openedFragment = getSupportFragmentManager().findFragmentById(R.id.containerFL);
            // Code 112 lets UploadImageVideoFragment retry its gallery flow after the user
            // answers.
            if (openedFragment instanceof UploadImageVideoFragment)
            {
                ((UploadImageVideoFragment) openedFragment).requestPermissionElseOpenGallery();
            }
        }
    }


    /**
     * The stage, password and cancel callbacks are required by FingerprintDialog.Callback and do
     * nothing here.
     */
    @Override
    public void onFingerprintDialogStageUpdated(FingerprintDialog dialog, FingerprintDialog.Stage stage)
    {
    }

    @Override
    public void onFingerprintDialogAuthenticated()
    {

        // A successful fingerprint counts as a correct passcode for whichever passcode fragment is
        // in containerFL; other fragments ignore it.
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.containerFL);
        if (currentFragment instanceof EnterPasscodeFragment)
        {
            // Only the enter-passcode flow records that a fingerprint was used.
            Utils.getInstance().saveBool("is_finger_print_used", true);
            ((EnterPasscodeFragment) currentFragment).codeOK();
        }
        else if (currentFragment instanceof PasscodeLockerFragment)
            ((PasscodeLockerFragment) currentFragment).codeOK();
    }

    @Override
    public void onFingerprintDialogVerifyPassword(FingerprintDialog dialog, String password)
    {
    }

    @Override
    public void onFingerprintDialogCancelled()
    {
    }

    /**
     * Both stores the result under is_fingerprint_available and returns it; it is true only with
     * fingerprint hardware and at least one enrolled fingerprint.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean isFingerPrintAvail()
    {
        boolean isFingerPrintAvailable = false;
        FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED)
        {

        }
        if (fingerprintManager == null || !fingerprintManager.isHardwareDetected())
        {
            // Device doesn't support fingerprint authentication
            Utils.getInstance().saveBool("is_fingerprint_available", false);
        }
        else if (!fingerprintManager.hasEnrolledFingerprints())
        {
            Utils.getInstance().saveBool("is_fingerprint_available", false);
            // No fingerprint scanners enrolled for this device
        }
        else
        {
            Utils.getInstance().saveBool("is_fingerprint_available", true);
            // Everything is ready for fingerprint authentication
            isFingerPrintAvailable = true;
        }
        return isFingerPrintAvailable;
    }


    /**
     * Dialogs marked wasVisible are shown again before one back-stack entry is popped, restoring
     * what the previous screen displayed.
     */
    public void popBackStack()
    {
        if (mAppData == null)
            mAppData = (AppData) getApplicationContext();
        for (DialogOpened dialogOpened : mAppData.mDialogsList)
        {
            if (dialogOpened != null && dialogOpened.dialog != null && dialogOpened.wasVisible)
                dialogOpened.dialog.show();
        }
        getSupportFragmentManager().popBackStack();
    }

}
