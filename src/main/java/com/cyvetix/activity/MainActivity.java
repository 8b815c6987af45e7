/*
 * Hosts the app's main screen: one fragment container (containerFL) beside a left navigation
 * drawer whose menu depends on a stored user type, 3 or 4, where type 4 can switch between a
 * client menu and a cyvetix menu. The lifecycle callbacks put passcode fragments over the content
 * on resume and restart a five-minute inactivity timer on each touch, while notification extras on
 * the launching intent route to the matching chat or date list. Two singleton callbacks deliver
 * date-accept and cancel actions, which become dialogs and Volley POST requests here. Each dialog
 * built here is appended to the application-wide mDialogsList, so onResume can hide visible ones
 * and popBackStack can re-show one. Drawer badge rows are recomputed from a local message-count
 * database each time the menu is rebuilt.
 */
package com.cyvetix.activity;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.digitus.Digitus;
import com.afollestad.digitus.FingerprintDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyvetix.R;
import com.cyvetix.adapter.DrawerAdapter;
import com.cyvetix.adapter.RejectReasonAdapter;
import com.cyvetix.application.AppData;
import com.cyvetix.callbacks.CancelDateCallBack;
import com.cyvetix.callbacks.ChatDateDataRefresh;
import com.cyvetix.callbacks.DateAcceptNotificationCallback;
import com.cyvetix.constants.Constants;
import com.cyvetix.data.DialogOpened;
import com.cyvetix.data.LanguageData;
import com.cyvetix.database.DBHelper;
import com.cyvetix.fragment.BaseFragment;
import com.cyvetix.fragment.BuyChatsFragment;
import com.cyvetix.fragment.ChattingFragment;
import com.cyvetix.fragment.ClientAccountFragment;
import com.cyvetix.fragment.ContactUsFragment;
import com.cyvetix.fragment.EnterPasscodeFragment;
import com.cyvetix.fragment.FilterFragment;
import com.cyvetix.fragment.MyChatsFragmentWithClient;
import com.cyvetix.fragment.MyChatsWithCyveTixFragment;
import com.cyvetix.fragment.MyDatesWithClientFragment;
import com.cyvetix.fragment.MyDatesWithCyveTixFragment;
import com.cyvetix.fragment.PasscodeLockerFragment;
import com.cyvetix.fragment.PrivacyTermsConditionFragment;
import com.cyvetix.fragment.ReviewClientFragment;
import com.cyvetix.fragment.ReviewCyveTixFragment;
import com.cyvetix.fragment.SettingsFragment;
import com.cyvetix.fragment.CyveTixProfileExpandableFragment;
import com.cyvetix.fragment.UploadImageVideoFragment;
import com.cyvetix.fragment.ViewProfileFragment;
import com.cyvetix.fragment.profile.registration.MapFragment;
import com.cyvetix.fragment.profile.registration.RegBecomeCyveTixFragment;
import com.cyvetix.fragment.cyvetix.listing.ChooseLocationFragment;
import com.cyvetix.fragment.cyvetix.listing.CyvetixResultListFragment;
import com.cyvetix.response.willingtospend.WillingToSpendResponse;
import com.cyvetix.services.StringRequestServices;
import com.cyvetix.utility.Logger;
import com.cyvetix.utility.MyCountDownTimer;
import com.cyvetix.utility.Utils;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes clicks for the menu toggle and logout views, fingerprint results from the Digitus dialog,
 * and the two listener interfaces that onCreate registers on their singletons and onDestroy
 * removes again.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener,
        FingerprintDialog.Callback, DateAcceptNotificationCallback.OnDateAccept,
        CancelDateCallBack.PerformCancelDateAction {
    private final String TAG=MainActivity.class.getName();
    /**
     * Set from outside this class; onBackPressed reads it when ChooseLocationFragment is on screen
     * with an empty back stack. When true it clears the flag and returns to SettingsFragment; when
     * false it returns to the results list.
     */
    public boolean isLocationFromSettings;
    /**
     * Inactivity timer built in onCreate with a five-minute span and one-second ticks, plus this
     * activity and the container id. It is not started there; onUserInteraction cancels and
     * restarts it, and onDestroy cancels it.
     */
    private MyCountDownTimer mTimer;
    /**
     * Selected drawer row passed to every DrawerAdapter built here. It starts at 10, a row no item
     * listener handles, so no row begins selected; item clicks and setListBackground overwrite it
     * with the chosen row.
     */
    private int mPos=10;
    /**
     * Labels of the drawer menu on screen. The toggles replace it with another string array, and
     * setListBackground rebuilds the adapter from whatever list it holds at the time.
     */
    private List<String> mDrawerItems;
    /**
     * Holds only the adapter built in initUI; the toggles and setListBackground set fresh adapters
     * on mDrawerLV without updating this field.
     */
    public DrawerAdapter mAdapter;
    private View mUserTypeChoiceV;
    private RelativeLayout mUserTypeChoiceRL;
    private TextView mSpiceXTV, mUserTV;
    private FrameLayout mContainerFL;
    /**
     * True once the drawer has slid past 0.9 of its width, so the fade-in and fade-out of the
     * choice row each run once per crossing rather than on every slide frame.
     */
    private boolean mIsChoiceVisible=false;
    public ListView mDrawerLV;
    public DrawerLayout mDrawerLayout;
    private DBHelper mDbHelper;
    /**
     * Which menu the drawer shows: 3 for the client menu, 4 for the cyvetix menu. onAction reads
     * it so a refresh request only rebuilds the menu that is already showing.
     */
    public int mToggleType;
    /**
     * Permanent user type read in onCreate. It picks the starting menu, the outer branch of
     * handleNotificationClick and the badge rows, and is passed to the passcode fragments as
     * "my_choice".
     */
    private int mUserType;
    private RejectReasonAdapter mRejectReasonAdapter;
    private ArrayList<LanguageData> mLanguageDatas;
    /**
     * Kept in fields so a repeated request can test isShowing on the existing instance and return
     * instead of stacking a second copy of the same dialog.
     */
    private Dialog mRejectReasonDialog, showUserInfoDialog, mCongratsDialog, mDateAcceptRejectDialog;
    public Dialog mLogoutDialog;
    /**
     * True between onStart and onStop; showDateAcceptRejectDialog shows its dialog only while this
     * is set, so a request that arrives while the screen is stopped gets no dialog.
     */
    private boolean mIsRunning;
    /**
     * Counts back presses for the press-twice-to-exit rule in onBackPressed; a delayed runnable
     * puts it back to 0 three seconds after the first press.
     */
    private int backPressCount = 0;
    /**
     * Starts true and gates forwarding a fingerprint success to the passcode fragments in
     * onFingerprintDialogAuthenticated.
     */
    private boolean mAllowedCommit = true;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Lets the window resize when the soft keyboard opens, so views at the bottom of the
        // fragments stay above the keyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The preferences have to be set up before any Utils read, such as the "my_choice"
        // fallback just below and the keys checked later in onResume and onUserInteraction.
        Utils.getInstance().initSharedPrefs(this);
        mAppData=(AppData) getApplicationContext();

        // Registers for cancel-date actions, which arrive in onAction. The matching removal in
        // onDestroy stops the singleton from calling into a destroyed activity.
        CancelDateCallBack.getInstance().setActionListener(this);
        // 5 * 60 * 1000 = 300000 milliseconds, which is five minutes of inactivity.
        long mLockCountDown = 5*60*1000;
        mTimer=new MyCountDownTimer(mLockCountDown, 1000, this,R.id.containerFL);
        DateAcceptNotificationCallback.getInstance().setListener(this);
        Intent intent = getIntent();
        if (intent!=null){
            // An intent extra takes priority; the stored "my_choice" value is used only when the
            // intent lacks that extra.
            mUserType=intent.getIntExtra("my_choice", Utils.getInstance().getInt("my_choice"));
            if(intent.hasExtra("redirect_to_my_chats")){
                if(intent.getBooleanExtra("redirect_to_my_chats", false)){
                    // Commits before initUI runs. onResume runs after onCreate and may replace
                    // this fragment with a passcode screen in the same start-up.
                    launchFragment(new MyChatsFragmentWithClient(), false);
                }
            }
        }
        // Runs after mUserType is set, because the menu, the toggle's visibility and the badge
        // rows all depend on it.
        initUI();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mIsRunning=true;
    }

    @Override
    protected void onStop() {
        // The flag is cleared before the superclass stops, so a date request arriving during the
        // stop no longer opens a dialog.
        mIsRunning=false;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown so no tick or finish arrives after this activity is destroyed.
        mTimer.cancel();
        CancelDateCallBack.getInstance().removeActionListener(this);
        DateAcceptNotificationCallback.getInstance().removeListener(this);
        if(mAppData!=null && mAppData.mDialogsList!=null){
            // Walks backwards so removing index i does not shift entries that are still to be
            // visited.
            for(int i=mAppData.mDialogsList.size()-1; i>=0; i--){
                DialogOpened dialogOpened=mAppData.mDialogsList.get(i);
                // A Dialog built with an activity context wraps it in a ContextThemeWrapper, so
                // comparing the wrapper's base context with this removes only dialogs created by
                // this activity and leaves other activities' entries in the shared list.
                if(dialogOpened!=null && dialogOpened.dialog!=null && dialogOpened.dialog.getContext() instanceof ContextWrapper
                        && ((ContextWrapper)dialogOpened.dialog.getContext()).getBaseContext()==this){
                    mAppData.mDialogsList.remove(i);
                }
            }
        }
        super.onDestroy();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // The timer is restarted only for a set-up account: a saved passcode, a finished profile
        // and an auth token must all be present; otherwise touches leave the timer untouched.
        if(Utils.getInstance().containtsKey("passcode") && Utils.getInstance().getBool("is_profile_done") && Utils.getInstance().containtsKey("auth_token")){
            // restart the inactivity lock timer
            mTimer.cancel();
            mTimer.start();
        }
    }

    private void initUI() {
        mUserTypeChoiceV = findViewById(R.id.userTypeChoiceV);
        mSpiceXTV = (TextView) findViewById(R.id.spiceXTV);
        mUserTV = (TextView) findViewById(R.id.userTV);
        TextView textViewLogout = (TextView) findViewById(R.id.textViewLogout);
        mUserTypeChoiceRL=(RelativeLayout)findViewById(R.id.userTypeChoiceRL);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer);
        mDrawerLV=(ListView)findViewById(R.id.drawerLV);
        mContainerFL=(FrameLayout)findViewById(R.id.containerFL);
        // A transparent scrim keeps the content undimmed, since onDrawerSlide moves the content
        // itself aside instead.
        mDrawerLayout.setScrimColor(Color.TRANSPARENT);
        textViewLogout.setOnClickListener(this);

        mSpiceXTV.setTypeface(Utils.getInstance().getTypeFaceRegular(this));
        mUserTV.setTypeface(Utils.getInstance().getTypeFaceRegular(this));

        //get x and y
        ViewTreeObserver vto = mSpiceXTV.getViewTreeObserver();
        // Before the first layout pass, getX and getWidth return 0, so the highlight is placed
        // only once spiceXTV has been laid out. The listener then removes itself, so later layouts
        // do not move the highlight back while the other choice is selected.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                setUserTypeBackgroundParams(mSpiceXTV.getX(), mSpiceXTV.getY(), mSpiceXTV.getWidth(), mSpiceXTV.getHeight());
                mSpiceXTV.bringToFront();
                mSpiceXTV.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        mDrawerLayout.setFocusableInTouchMode(false);
        mSpiceXTV.setOnClickListener(this);
        mUserTV.setOnClickListener(this);
        // Type 3 never shows the toggle. Type 4 shows it and starts on the cyvetix menu. Any other
        // value leaves mDrawerItems null.
        if (mUserType== 3){
            mToggleType=3;
            mUserTypeChoiceRL.setVisibility(View.GONE);
            mDrawerItems= Arrays.asList(getResources().getStringArray(R.array.client_menu));
        }
        else if (mUserType== 4){
            mToggleType=4;
            mUserTypeChoiceRL.setVisibility(View.VISIBLE);
            mDrawerItems= Arrays.asList(getResources().getStringArray(R.array.cyvetix_menu));
        }


        ActionBarDrawerToggle mActionBarDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open,
                R.string.drawer_close) {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Exactly 0.9 matches neither branch, so the visibility stays as it was. The
                // fade-in skips type 3 because that type never shows the toggle, but the fade-out
                // runs for every type.
                if(slideOffset > 0.9 && !mIsChoiceVisible){
                    Animation fadeIn = AnimationUtils.loadAnimation(MainActivity.this, R.anim.anim_fade_in_menu_item);
                    mIsChoiceVisible = true;
                    if(mUserType!=3) {
                        mUserTypeChoiceRL.setVisibility(View.VISIBLE);
                        mUserTypeChoiceRL.setAnimation(fadeIn);
                    }
                } else if(slideOffset < 0.9 && mIsChoiceVisible){
                    Animation fadeOut = AnimationUtils.loadAnimation(MainActivity.this, R.anim.anim_fade_out_menu_item);
                    mIsChoiceVisible = false;
                    mUserTypeChoiceRL.setVisibility(View.GONE);
                    mUserTypeChoiceRL.setAnimation(fadeOut);
                }
                // Negative offsets are clamped to 0. With a 300 px wide and 800 px tall drawer
                // list at offset 0.5, the content moves 150 px right and 200 px down, because the
                // vertical shift uses half the list height.
                float offset = slideOffset >= 0.0f ? slideOffset : 0.0f;
                float move = mDrawerLV.getWidth() * offset;
                mContainerFL.setTranslationX(move);
                mContainerFL.setTranslationY(mDrawerLV.getHeight() * offset / 2);
             }
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        };
        mDrawerLayout.addDrawerListener(mActionBarDrawerToggle);
        // Both arguments are mUserType at start-up: type 3 gets the client listener for its own
        // menu and type 4 gets the cyvetix listener, matching the menus chosen above. Any other
        // value installs no item listener.
        setDrawerItemListener(mUserType, mUserType);

        // The same database name is opened again by clearData and acceptRejectDateService, so all
        // three work on the same message counts.
        mDbHelper=new DBHelper(this, "message_count_db");
        // Badge rows follow the starting menu: 4 and 5 for type 3, 1 and 2 for the cyvetix menu.
        int[] unReadCount = mUserType==3 ? mDbHelper.getUserUnReadMessage() : mDbHelper.getCyvetixUnReadMessage();
        int[] pendingNotifications = mUserType==3 ? mDbHelper.getUserChatDateNotification() : mDbHelper.getCyvetixChatDateNotification();
        // Index 0 of each array is the chat count and index 1 the date count. Example for type 3:
        // unread {0, 2} and notifications {1, 0} give chatPos 4, from the notification, and
        // datePos 5, from the unread count. With both counts at 0 the position stays 0.
        int chatPos = (unReadCount[0] > 0 || pendingNotifications[0] > 0) ? (mUserType==3 ? 4 : 1) : 0;
        int datePos = (unReadCount[1] > 0 || pendingNotifications[1] > 0) ? (mUserType==3 ? 5 : 2) : 0;
        mAdapter=new DrawerAdapter(this, mDrawerItems, mPos, chatPos, datePos);
        mDrawerLV.setAdapter(mAdapter);
        // Sizes the ListView to all of its rows, so the drawer list does not scroll on its own.
        Utils.getInstance().setListViewHeightBasedOnChildren(mDrawerLV, mDrawerItems.size());
    }

    /**
     * Places the highlight view at the given coordinates with the given size and a 2 dp margin on
     * each side, so it sits behind the cyvetix label drawn on top of it.
     */
    private void setUserTypeBackgroundParams(float x, float y, int width, int height) {
        mUserTypeChoiceV.setX(x);
        mUserTypeChoiceV.setY(y);
        int px=Utils.getInstance().dpToPx(this, 2);
        RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams(width, height);
        layoutParams.setMargins(px, px, px, px);
        mUserTypeChoiceV.setLayoutParams(layoutParams);
    }

    /**
     * Re-shows at most one remembered dialog before popping: dialogCount allows only the first
     * entry that is non-null and has wasVisible set, and no dialog is shown while the activity is
     * finishing. The pop itself always runs.
     */
    public void popBackStack() {
        if(mAppData==null){
            mAppData=(AppData)getApplicationContext();
        }
        int dialogCount=0;
        for(DialogOpened dialogOpened:mAppData.mDialogsList){
            if(dialogOpened!=null && dialogOpened.dialog!=null && dialogOpened.wasVisible && dialogCount<=0){
                dialogCount++;
                if(!isFinishing()){
                    dialogOpened.dialog.show();
                }
            }
        }
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onBackPressed() {
        // The fragment in the container decides the branch below, but the back-stack count is
        // checked first, so a fragment type listed further down is handled there only when nothing
        // is stacked.
        Fragment currentFrag=getSupportFragmentManager().findFragmentById(R.id.containerFL);
        if(getSupportFragmentManager().getBackStackEntryCount()>0) {
            if(currentFrag instanceof BaseFragment){
                ((BaseFragment)currentFrag).onBackPressed();
            }
            else if(currentFrag instanceof PasscodeLockerFragment){
                // Back on the locker screen closes the whole activity instead of popping, so the
                // content it covers is not revealed.
                finish();
            }else if(currentFrag instanceof CyveTixProfileExpandableFragment) {
                ((CyveTixProfileExpandableFragment) currentFrag).mMediaPager.setAdapter(null);
                getSupportFragmentManager().popBackStack();
            }
            else{
                getSupportFragmentManager().popBackStack();
            }
        }
        else if(currentFrag instanceof ReviewClientFragment){
            // With an empty back stack, each of these screens has a fixed parent: reviews go back
            // to their dates list and the filter goes back to the results list, each replacing the
            // container without a back-stack entry.
            getSupportFragmentManager().beginTransaction().setCustomAnimations(
                    R.anim.anim_transition_enter_fade_in, R.anim.anim_transition_exit_fade_out)
                    .replace(R.id.containerFL, new MyDatesWithClientFragment()).commitAllowingStateLoss();
        }else if(currentFrag instanceof ReviewCyveTixFragment){
            getSupportFragmentManager().beginTransaction().setCustomAnimations(
                    R.anim.anim_transition_enter_fade_in, R.anim.anim_transition_exit_fade_out)
                    .replace(R.id.containerFL, new MyDatesWithCyveTixFragment()).commitAllowingStateLoss();
        }else if(currentFrag instanceof FilterFragment){
            getSupportFragmentManager().beginTransaction().setCustomAnimations(
                    R.anim.anim_transition_enter_fade_in, R.anim.anim_transition_exit_fade_out)
                    .replace(R.id.containerFL, new CyvetixResultListFragment()).commitAllowingStateLoss();
        }else if(currentFrag instanceof ChooseLocationFragment){
            if(isLocationFromSettings){
                isLocationFromSettings=false;
                launchFragment(new SettingsFragment(), false);
            }else {
                getSupportFragmentManager().beginTransaction().replace(R.id.containerFL,
                        new CyvetixResultListFragment()).commitAllowingStateLoss();
            }
        } else if (currentFrag instanceof RegBecomeCyveTixFragment && Utils.getInstance().getInt("my_choice")==4){
            getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.anim_transaction_fade_in_pop,
                    R.anim.anim_transaction_fadeout_pop).replace(R.id.containerFL,
                    new ViewProfileFragment()).commitAllowingStateLoss();
        } else if (currentFrag instanceof CyveTixProfileExpandableFragment){
            popBackStackManually(new CyvetixResultListFragment());
        }else if(backPressCount==0){
            // Example: presses at 0 s and 2 s finish the activity; presses at 0 s and 4 s show the
            // toast twice, because the runnable has reset the counter to 0 after 3 s.
            backPressCount++;
            Toast.makeText(this, getString(R.string.press_back_again_to_exit),
                    Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    // Reset the counter if it hasn't
                    // done yet
                    backPressCount = 0;
                }
            }, 3000);
        }else if(backPressCount>0){
            finish();
        }
    }

    /**
     * Does not pop anything: it replaces the container with the given fragment, using the pop
     * animations so the change looks like going back, and adds no back-stack entry.
     */
    public void popBackStackManually(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.anim_transaction_fade_in_pop,
                R.anim.anim_transaction_fadeout_pop).replace(R.id.containerFL,
                fragment).commitAllowingStateLoss();
    }

    @Override
    protected void onPause() {
        // Hides any shared progress dialog so it does not outlive the pause, then releases the
        // Digitus fingerprint session.
        Utils.getInstance().hideDialog();
        Digitus.deinit();
        super.onPause();
    }

    @Override
    protected void onResume() {
        if(mAppData==null){
            mAppData=(AppData)getApplicationContext();
        }
        // Notification extras carry "type" as a string. It is rewritten as an int so getIntExtra
        // works below; after that getStringExtra("type") returns null, so this conversion does not
        // run again on later resumes.
        if (getIntent()!=null && getIntent().getStringExtra("type")!=null){
            Logger.e(TAG, "Intent Not Null");
            Logger.e(TAG, "REQ TYPE ==>"+getIntent().getStringExtra("req_type"));
            Logger.e(TAG, "TYPE ==>"+getIntent().getStringExtra("type"));
            getIntent().putExtra("type", Integer.parseInt(getIntent().getStringExtra("type")));
        }
        if(getCurrentFocus()!=null) {
            Utils.getInstance().hideKeyBoard(getCurrentFocus().getWindowToken(), this);
        }
        // Signs in to Firebase again with the stored email and "fcm_password" whenever no Firebase
        // user is current, for example after the process has been restarted.
        if(FirebaseAuth.getInstance().getCurrentUser()==null) {
            firebaseSignin(Utils.getInstance().getString("email"), Utils.getInstance().getString("fcm_password"));
        }
        // Display language names are given in the default locale's own language, so a Spanish
        // locale yields "español" and saves "es"; every other locale saves "en". getLanguage and
        // the reject request read this value.
        if(Locale.getDefault().getDisplayLanguage().equals("español")){
            Utils.getInstance().saveString("lang", "es");
        }else{
            Utils.getInstance().saveString("lang", "en");
        }

        // The flag is set by onRequestPermissionsResult. When it is clear, each visible dialog is
        // dismissed and marked wasVisible, so popBackStack can show it again once the passcode
        // screen is popped.
        if (!mAppData.isSettingsOrGalleryOpened) {
            //hide the visible dialogs and remember them
            if(mAppData.mDialogsList!=null){
                for(DialogOpened dialog:mAppData.mDialogsList){
                    if(dialog!=null && dialog.dialog!=null && dialog.dialog.isShowing()){
                        dialog.dialog.dismiss();
                        dialog.wasVisible=true;
                    }
                }
            }
        } else {
            // Stays set here; only the final else branch of the routing below clears it, after the
            // passcode screen has been skipped for this one resume.
            mAppData.isSettingsOrGalleryOpened = true;
        }

        // The container's fragment is taken before any transaction, because commits are
        // asynchronous and the checks below must see what was on screen.
        final Fragment currentFr=getSupportFragmentManager().findFragmentById(R.id.containerFL);
        if (getIntent()!=null && getIntent().getStringExtra("req_type")!=null && !getIntent().getStringExtra("req_type").isEmpty()) {
            /***************************  On notification click *********************************/

            if (getIntent().hasExtra("type") && getIntent().getIntExtra("type", 0) != 0) {
                // An empty container means a cold start from a notification, so the locker is
                // shown first, carrying "req_type" and "type" in its arguments. When content
                // already exists, routing happens at once.
                if (getSupportFragmentManager().findFragmentById(R.id.containerFL)==null){
                    final Fragment fragment=new PasscodeLockerFragment();
                    Bundle bundle=new Bundle();
                    bundle.putBoolean("is_main_activity", true);
                    bundle.putString("req_type", getIntent().getStringExtra("req_type"));
                    bundle.putInt("type", getIntent().getIntExtra("type", 0));
                    bundle.putInt("my_choice", mUserType);
                    fragment.setArguments(bundle);
                    getSupportFragmentManager().beginTransaction().replace(R.id.containerFL,fragment).commitAllowingStateLoss();
                }else {
                    int tempUser=getIntent().getIntExtra("type", 0);
                    handleNotificationClick(tempUser, getIntent().getStringExtra("req_type"));
                }
            }else {

                // A request type with no usable "type" extra still shows the locker, but without
                // routing arguments.
                final Fragment fragment=new PasscodeLockerFragment();
                Bundle bundle=new Bundle();
                bundle.putBoolean("is_main_activity", true);
                bundle.putInt("my_choice", mUserType);
                fragment.setArguments(bundle);
                getSupportFragmentManager().beginTransaction().replace(R.id.containerFL,fragment).commitAllowingStateLoss();
            }
        }else if(Utils.getInstance().getBool("is_after_registration")){
            // Right after registration, type 4 starts on its profile and type 3 on the results
            // list, with no passcode screen.
            Fragment fragment=null;
            if(mUserType==4){
                fragment=new ViewProfileFragment();
            }else if(mUserType==3){
                fragment=new CyvetixResultListFragment();
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.containerFL,fragment).commitAllowingStateLoss();
        }else if(!((AppData)getApplicationContext()).isSettingsOrGalleryOpened){
            // A normal resume closes and locks the drawer before deciding whether to cover the
            // content with a passcode screen.
            lockDrawer();
            if(Utils.getInstance().containtsKey("passcode") && Utils.getInstance().containtsKey("auth_token")){
                // A fresh start unlocks through the passcode screen; a running one is covered by the locker.
                final Fragment fragment=currentFr==null?new EnterPasscodeFragment():new PasscodeLockerFragment();
                final Bundle bundle=new Bundle();
                bundle.putBoolean("is_main_activity", true);
                bundle.putInt("my_choice", mUserType);
                // "status" carries the same user type as "my_choice".
                bundle.putInt("status", mUserType);
                fragment.setArguments(bundle);
                final Fragment openedFrag=getSupportFragmentManager().findFragmentById(R.id.containerFL);
                // A passcode fragment already on screen is left alone, so repeated resumes do not
                // stack passcode screens.
                if(!(currentFr instanceof PasscodeLockerFragment || currentFr instanceof EnterPasscodeFragment)) {
                    if(openedFrag!=null) {
                        // Existing content is kept on the back stack under the passcode screen, so
                        // it can be returned to after unlocking; an empty container gets a plain
                        // replace because there is nothing to return to.
                        getSupportFragmentManager().beginTransaction().replace(R.id.containerFL, fragment).addToBackStack(null).commitAllowingStateLoss();
                    }else{
                        getSupportFragmentManager().beginTransaction().replace(R.id.containerFL, fragment).commitAllowingStateLoss();
                    }
                }
            }
        } else {
            ((AppData)getApplicationContext()).isSettingsOrGalleryOpened = false;
        }
        super.onResume();
    }

    public void handleNotificationClick(int tempUser, String requestType) {
        // Does nothing for a destroyed or finishing activity, because the toggles and commits
        // below would act on dead views.
        if(!isDestroyed() && !isFinishing()) {
            // The request type is written into the intent so the string checks below read one
            // source. It is emptied at the end, so the non-empty test in onResume does not route
            // the same notification again.
            getIntent().putExtra("req_type", requestType);
            if (getIntent().getStringExtra("req_type") != null && !getIntent().getStringExtra("req_type").isEmpty()) {
                Fragment fragment=null;
                // The outer switch is the permanent user type and the inner one is the side the
                // notification targets. Only a type 4 user can receive either side; type 3 handles
                // only client-side routes.
                switch (mUserType) {
                    case 4:
                        switch (tempUser) {
                            case 3:
                                // Switching to the client menu first makes the rows passed to
                                // setListBackground index that menu: for a type 4 user the
                                // combined client menu has chats at 3 and dates at 4.
                                onClientToggleClicked();
                                if(getIntent().getStringExtra("req_type").equals("chat_request") || getIntent().getStringExtra("req_type").equals("chat_message")){
                                    setListBackground(3, tempUser, mUserType);
                                    fragment = checkFragmentAmdBindBundle(tempUser, new MyChatsWithCyveTixFragment());
                                }else if(getIntent().getStringExtra("req_type").equals("date_message") || getIntent().getStringExtra("req_type").equals("date_request")){
                                    setListBackground(4, tempUser, mUserType);
                                    fragment = checkFragmentAmdBindBundle(tempUser, new MyDatesWithCyveTixFragment());
                                }
                                if (fragment!=null) {
                                    getSupportFragmentManager().beginTransaction().setCustomAnimations(
                                            R.anim.anim_transition_enter_fade_in, R.anim.anim_transition_exit_fade_out)
                                            .replace(R.id.containerFL, fragment).commitAllowingStateLoss();
                                }
                                break;
                            // When the request type names no chat or date, this branch falls back
                            // on the stored choice: the results list for 3, otherwise the profile.
                            case 4:
                                onCyveTixToggleClicked();
                                if(getIntent().getStringExtra("req_type").equals("chat_request") || getIntent().getStringExtra("req_type").equals("chat_message")){
                                    // 1 and 2 are the chat and date rows of the cyvetix menu.
                                    setListBackground(1, tempUser, mUserType);
                                    fragment = checkFragmentAmdBindBundle(tempUser, new MyChatsFragmentWithClient());
                                }else if(getIntent().getStringExtra("req_type").equals("date_message") || getIntent().getStringExtra("req_type").equals("date_request")){
                                    setListBackground(2, tempUser, mUserType);
                                    fragment = checkFragmentAmdBindBundle(tempUser, new MyDatesWithClientFragment());
                                }
                                if (fragment!=null) {
                                    getSupportFragmentManager().beginTransaction().setCustomAnimations(
                                            R.anim.anim_transition_enter_fade_in, R.anim.anim_transition_exit_fade_out)
                                            .replace(R.id.containerFL, fragment).commitAllowingStateLoss();
                                }
                                else if(Utils.getInstance().getInt("my_choice")==3){
                                    launchFragment(new CyvetixResultListFragment(), false);
                                }
                                else {
                                    launchFragment(new ViewProfileFragment(), false);
                                }
                                break;
                        }
                        break;
                    case 3:
                        // A type 3 user's client menu has the extra become-cyvetix row, so chats
                        // are at 4 and dates at 5 here, compared with 3 and 4 for the type 4
                        // combined menu.
                        mToggleType=3;
                        if (getIntent().getStringExtra("req_type").equals("chat_request") || getIntent().getStringExtra("req_type").equals("chat_message")) {
                            setListBackground(4, tempUser, mUserType);
                            fragment = checkFragmentAmdBindBundle(tempUser, new MyChatsWithCyveTixFragment());
                        }else if (getIntent().getStringExtra("req_type").equals("date_message") || getIntent().getStringExtra("req_type").equals("date_request")) {
                            setListBackground(5, tempUser, mUserType);
                            fragment = checkFragmentAmdBindBundle(tempUser, new MyDatesWithCyveTixFragment());
                        }
                        if (fragment!=null) {
                            getSupportFragmentManager().beginTransaction().setCustomAnimations(
                                    R.anim.anim_transition_enter_fade_in, R.anim.anim_transition_exit_fade_out)
                                    .replace(R.id.containerFL, fragment).commitAllowingStateLoss();
                        }
                        break;
                }
                getIntent().putExtra("req_type", "");
                getIntent().putExtra("req_type", "");
            }
        }
    }

    /**
     * Copies "chatID" and "message_count" from the current intent into a new Bundle; a missing
     * count becomes 0 and a missing id becomes null. Any arguments the fragment already had are
     * replaced.
     */
    public Fragment checkFragmentAmdBindBundle(int tempUser, Fragment fragment){
        Bundle bundle=new Bundle();
        bundle.putString("chatID", getIntent().getStringExtra("chatID"));
        bundle.putInt("message_count", getIntent().getIntExtra("message_count", 0));
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Every screen change from the drawer, the toggles and the dialogs goes through here,
     * replacing the container's fragment.
     */
    private void launchFragment(Fragment fragment, boolean addToBackStack) {
        FragmentManager mFragmentManager = getSupportFragmentManager();
        FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
        // The four-argument form also sets the pop animations, which run only when a back-stack
        // entry added here is reversed.
        mFragmentTransaction.setCustomAnimations(
                R.anim.anim_transition_enter_fade_in, R.anim.anim_transition_exit_fade_out, R.anim.anim_transaction_fade_in_pop, R.anim.anim_transaction_fadeout_pop).replace(R.id.containerFL, fragment);
        if(addToBackStack){
            mFragmentTransaction.addToBackStack(null);
        }
        // Allowing state loss stops a commit made after onSaveInstanceState, such as from a
        // network callback, from throwing; that transaction may be dropped if the activity is then
        // recreated.
        mFragmentTransaction.commitAllowingStateLoss();
    }

    public void lockDrawer(){
        // Closing before locking makes sure the drawer is not left open, because
        // LOCK_MODE_LOCKED_CLOSED only blocks opening it by swipe.
        mDrawerLayout.closeDrawer(Gravity.LEFT);
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.LEFT);
    }

    /**
     * Lets the drawer be opened by swipe again after lockDrawer.
     */
    public void unlockDrawer(){
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.LEFT);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.spiceXTV:
                onCyveTixToggleClicked();
                launchFragment(new ViewProfileFragment(), false);
                // Row 0 is highlighted, and the third argument is 4 because only a type 4 user
                // sees this toggle.
                setListBackground(0, 4, 4);
                break;
            case R.id.userTV:
                onClientToggleClicked();
                launchFragment(new CyvetixResultListFragment(), false);
                setListBackground(0, 3, 4);
                break;
            case R.id.textViewLogout:
                showLogoutDialog();
                break;
        }
    }

    public void onClientToggleClicked() {
        mToggleType=3;
        mSpiceXTV.measure(0, 0);
        // Slides the highlight from its current x to the client label's x and turns that label
        // red.
        setChoiceTVColor(mUserTV, mUserTV.getX());
        int chatpos = 0, datePos=0;
        // A type 4 user gets the combined client menu, which lacks the become-cyvetix row; every
        // other type gets the full client menu.
        if (mUserType== 4){
            mDrawerItems= Arrays.asList(getResources().getStringArray(R.array.both_client_menu));
        }else {
            mDrawerItems= Arrays.asList(getResources().getStringArray(R.array.client_menu));
        }
        int[] userChatCount=mDbHelper.getUserUnReadMessage();
        int[] userNotifCount=mDbHelper.getUserChatDateNotification();
        // Uses the stored choice, not mUserType, to pick the badge rows: 3 gives chat 4 and date
        // 5, 4 gives 3 and 4, and any other value leaves both at 0. Example for choice 4: unread
        // {0, 0} and notifications {0, 1} give chatpos 0 and datePos 4.
        switch (Utils.getInstance().getInt("my_choice")){
            case 3:
                if(userChatCount[0] > 0){
                    chatpos = 4;
                }else if(userNotifCount[0] > 0) {
                    chatpos = 4;
                }

                if(userChatCount[1] > 0) {
                    datePos=5;
                }else if(userNotifCount[1] > 0){
                    datePos = 5;
                }
                break;
            case 4:
                if(userChatCount[0] > 0){
                    chatpos = 3;
                }else if(userNotifCount[0] > 0) {
                    chatpos = 3;
                }

                if(userChatCount[1] > 0) {
                    datePos=4;
                }else if(userNotifCount[1] > 0){
                    datePos = 4;
                }
                break;
        }

        mDrawerLV.setAdapter(new DrawerAdapter(this, mDrawerItems, mPos, chatpos, datePos));
        Utils.getInstance().setListViewHeightBasedOnChildren(mDrawerLV, mDrawerItems.size());
        // Installs the client listener that matches mUserType, so taps use the same row layout as
        // the menu just loaded.
        setDrawerItemListener(mUserType, 3);
    }

    /**
     * Switches the drawer to the cyvetix menu. Its chats and dates sit at rows 1 and 2.
     */
    public void onCyveTixToggleClicked() {
        mToggleType=4;
        mSpiceXTV.measure(0, 0);
        setChoiceTVColor(mSpiceXTV, mSpiceXTV.getX());
        mDrawerItems= Arrays.asList(getResources().getStringArray(R.array.cyvetix_menu));
        int[] cyvetixChatCount=mDbHelper.getCyvetixUnReadMessage();
        int[] cyvetixNotifCount=mDbHelper.getCyvetixChatDateNotification();
        int datePos=0, chatpos = 0;
        // Example: unread {0, 0} and notifications {2, 0} give chatpos 1 and datePos 0, so only
        // the chat row shows a badge.
        if(cyvetixChatCount[0] > 0){
            chatpos = 1;
        }else if(cyvetixNotifCount[0] > 0) {
            chatpos = 1;
        }

        if(cyvetixChatCount[1] > 0) {
            datePos=2;
        }else if(cyvetixNotifCount[1] > 0){
            datePos = 2;
        }

        mDrawerLV.setAdapter(new DrawerAdapter(this, mDrawerItems, mPos, chatpos, datePos));
        Utils.getInstance().setListViewHeightBasedOnChildren(mDrawerLV, mDrawerItems.size());
        // Installs the cyvetix listener, whose rows 0 to 5 match the menu loaded above.
        setDrawerItemListener(mUserType, 4);
    }

    public void showLogoutDialog() {
        // A new dialog is built on each call and added to the shared list, so onResume can hide it
        // and popBackStack can bring it back.
        mLogoutDialog = new Dialog(this);
        DialogOpened dialogOpened=new DialogOpened();
        dialogOpened.dialog=mLogoutDialog;
        mAppData.mDialogsList.add(dialogOpened);
        mLogoutDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        mLogoutDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mLogoutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Reuses the no-connection layout, showing the yes and no buttons and hiding its close
        // button.
        mLogoutDialog.setContentView(R.layout.dialog_internet_not_avail);

        // Not cancelable, so only yes or no closes it; both buttons clear wasVisible so
        // popBackStack will not show it again.
        mLogoutDialog.setCancelable(false);
        TextView dialogTitleTV = (TextView) mLogoutDialog.findViewById(R.id.dialogTitleTV);
        TextView dialogMessageTV = (TextView) mLogoutDialog.findViewById(R.id.dialogMessageTV);

        dialogTitleTV.setText(getString(R.string.logout_confirmation));
        dialogMessageTV.setText(getString(R.string.logout_dialog_message));

        Button yesBT = (Button) mLogoutDialog.findViewById(R.id.yesBT);
        yesBT.setVisibility(View.VISIBLE);
        ImageView crossTV = (ImageView) mLogoutDialog.findViewById(R.id.closeBT);
        crossTV.setVisibility(View.INVISIBLE);
        Button noBT = (Button) mLogoutDialog.findViewById(R.id.noBT);
        noBT.setVisibility(View.VISIBLE);

        yesBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(DialogOpened dialogOpened:mAppData.mDialogsList){
                    if(dialogOpened.dialog==mLogoutDialog) {
                        dialogOpened.wasVisible=false;
                    }
                }
                logout();
            }
        });

        noBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(DialogOpened dialogOpened:mAppData.mDialogsList){
                    if(dialogOpened.dialog==mLogoutDialog) {
                        dialogOpened.wasVisible=false;
                    }
                }
                if (mLogoutDialog.isShowing()) {
                    mLogoutDialog.dismiss();
                }
            }
        });
        mLogoutDialog.show();
    }

    /**
     * Clears the shared media list, shows a progress dialog, then POSTs this device's id to
     * delete_device. Success and error both call clearData, so the local logout finishes even when
     * the server call fails.
     */
    public void logout() {
        if(mAppData!=null && mAppData.mMediaDatas!=null){
            mAppData.mMediaDatas.clear();
        }
        Utils.getInstance().customLocationProgressDialog(this);
        StringRequestServices stringRequestServices = new StringRequestServices(Request.Method.POST, Constants.BASE_URL
                + "/delete_device", getRequestParams(), Utils.getInstance().getHeader(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if(!isDestroyed()) {
                    Utils.getInstance().hideDialog();
                    clearData();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(!isDestroyed()) {
                    Utils.getInstance().hideDialog();
                    clearData();
                }
            }
        });
        // Each request waits 10 seconds. retry rethrows the error, so Volley gives up after the
        // first failure and goes straight to the error listener.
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
        Utils.getInstance().getRequestQueue(this).add(stringRequestServices);
    }

    /**
     * Tears down local state in order: system notifications, the logout dialog, preferences, the
     * bitmap cache and the message-count table, then Glide's disk cache, Firebase sign-out,
     * Glide's memory cache and the app cache directory, and finally starts SplashActivity with
     * "isLogin" and finishes.
     */
    public void clearData() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
        if(mLogoutDialog.isShowing()){
            mLogoutDialog.dismiss();
        }
        Utils.getInstance().clearPref();
        Utils.getInstance().getBitmapCache().clearMemory();
        new DBHelper(this, "message_count_db").dropTable();
        // Glide's disk cache must be cleared off the main thread, hence the background task, while
        // clearMemory further down must run on the main thread.
        new AsyncTask<Void, Void, Void>(){

            @Override
            protected Void doInBackground(Void... params) {
                Glide.get(MainActivity.this).clearDiskCache();
                return null;
            }
        }.execute();

        FirebaseAuth.getInstance().signOut();
        Glide.get(this).clearMemory();
        deleteCache(this);
        Intent intent=new Intent(this, SplashActivity.class);
        intent.putExtra("isLogin", true);
        startActivity(intent);
        finish();
    }

    /**
     * Identifies the device to the server by Settings.Secure.ANDROID_ID, the only field in the
     * map.
     */
    private Map<String, String> getRequestParams() {
        Map<String, String> map = new HashMap<>();
        map.put("device_id", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        return map;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull  int[] grantResults) {
        // Any exception from the branches below is dropped without being reported.
        try {
            if (!isFinishing() && !isDestroyed() && grantResults.length>0) {
                // The permission dialog pauses and resumes this activity, and this flag makes the
                // next onResume skip hiding dialogs and showing the passcode screen.
                mAppData.isSettingsOrGalleryOpened = true;
                Fragment fragment=getSupportFragmentManager().findFragmentById(R.id.containerFL);
                Fragment subFragment=getSupportFragmentManager().findFragmentById(R.id.mapContainerFl);
                // Only the first grant result is checked and requestCode is ignored. A grant
                // triggers locateMe on whichever location fragment is present, checking the
                // container first and then the map container.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(fragment instanceof CyvetixResultListFragment) {
                        ((CyvetixResultListFragment)fragment).locateMe();
                    }else if(fragment instanceof ChooseLocationFragment){
                        ((ChooseLocationFragment)fragment).locateMe();
                    }else if(subFragment instanceof MapFragment){
                        ((MapFragment)subFragment).locateMe();
                    }
                }
                // The upload fragment is called whether or not the permission was granted.
                if(fragment instanceof UploadImageVideoFragment){
                    ((UploadImageVideoFragment) fragment).requestPermissionElseOpenGallery();
                }
            }
        }catch (Exception e){}
    }

    /**
     * Deletes the app's cache directory itself along with its contents; any exception is dropped.
     */
    public void deleteCache(Context context) {
        try {
            File dir = context.getCacheDir();
            deleteDir(dir);
        } catch (Exception e) {}
    }

    /**
     * Deletes depth-first, because File.delete fails on a directory that still has entries. It
     * returns false at the first child that cannot be deleted, leaving later siblings in place,
     * and returns false for null or for a path that is neither a directory nor a file.
     */
    public boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if(dir!= null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }

    /**
     * mStatus is the permanent user type and tempStatus is the menu being shown. Each listener
     * records the row, closes the drawer, launches that row's screen, then calls setListBackground
     * to rebuild the adapter with the new selection and fresh badges. A row with no case still
     * updates the selection.
     */
    public void setDrawerItemListener(int mStatus, final int tempStatus) {
        switch (tempStatus) {
            // Cyvetix menu rows: 0 profile, 1 chats, 2 dates, 3 privacy, 4 settings, 5 contact.
            case 4:
                mDrawerLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                        mPos = position;
                        switch (position) {
                            case 0:
                                mDrawerLayout.closeDrawer(Gravity.LEFT);
                                launchFragment(new ViewProfileFragment(), false);
                                break;
                            case 1:
                                mDrawerLayout.closeDrawer(Gravity.LEFT);
                                launchFragment(new MyChatsFragmentWithClient(), false);
                                break;
                            case 2:
                                mDrawerLayout.closeDrawer(Gravity.LEFT);
                                launchFragment(new MyDatesWithClientFragment(), false);
                                break;
                            case 3:
                                mDrawerLayout.closeDrawer(Gravity.LEFT);
                                launchPrivacyFragment();
                                break;
                            case 4:
                                mDrawerLayout.closeDrawer(Gravity.LEFT);
                                launchFragment(new SettingsFragment(), false);
                                break;
                            case 5:
                                mDrawerLayout.closeDrawer(Gravity.LEFT);
                                launchFragment(new ContactUsFragment(), false);
                                break;
                        }
                        setListBackground(position, tempStatus, mStatus);
                    }
                });
                break;
            case 3:
                // A type-3 user's client menu includes the become-cyvetix row at 1. A type-4 user's
                // combined menu does not, so every later row shifts down by one.
                switch (mStatus) {
                    // Rows of a type 3 user's client menu, 0 to 8, including the become-cyvetix
                    // registration form at row 1.
                    case 3:
                        mDrawerLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                                mPos = position;
                                switch (position) {
                                    case 0:
                                        mDrawerLayout.closeDrawer(Gravity.LEFT);
                                        launchFragment(new CyvetixResultListFragment(), false);
                                        break;
                                    case 1:
                                        mDrawerLayout.closeDrawer(Gravity.LEFT);
                                        // The registration form is opened as an editable form from
                                        // this activity ("isView" false).
                                        Bundle bundle = new Bundle();
                                        bundle.putBoolean("is_main_activity", true);
                                        bundle.putBoolean("isView", false);
                                        RegBecomeCyveTixFragment regBecomeCyveTixFragment = new RegBecomeCyveTixFragment();
                                        regBecomeCyveTixFragment.setArguments(bundle);
                                        launchFragment(regBecomeCyveTixFragment, false);
                                        break;
                                    case 2:
                                        mDrawerLayout.closeDrawer(Gravity.LEFT);
                                        launchFragment(new ClientAccountFragment(), false);
                                        break;
                                    case 3:
                                        mDrawerLayout.closeDrawer(Gravity.LEFT);
                                        launchFragment(new BuyChatsFragment(), false);
                                        break;
                                    case 4:
                                        mDrawerLayout.closeDrawer(Gravity.LEFT);
                                        launchFragment(new MyChatsWithCyveTixFragment(), false);
                                        break;
                                    case 5:
                                        mDrawerLayout.closeDrawer(Gravity.LEFT);
                                        launchFragment(new MyDatesWithCyveTixFragment(), false);
                                        break;
                                    case 6:
                                        mDrawerLayout.closeDrawer(Gravity.LEFT);
                                        launchPrivacyFragment();
                                        break;
                                    case 7:
                                        mDrawerLayout.closeDrawer(Gravity.LEFT);
                                        launchFragment(new SettingsFragment(), false);
                                        break;
                                    case 8:
                                        mDrawerLayout.closeDrawer(Gravity.LEFT);
                                        launchFragment(new ContactUsFragment(), false);
                                        break;
                                }
                                setListBackground(position, tempStatus, mStatus);
                            }
                        });
                        break;
                    case 4:
                        // Rows of a type 4 user's combined client menu, 0 to 7; the layout is the
                        // type 3 one with the registration row removed.
                        mDrawerLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                                mPos = position;
                                switch (position) {
                                    case 0:
                                        mDrawerLayout.closeDrawer(Gravity.LEFT);
                                        launchFragment(new CyvetixResultListFragment(), false);
                                        break;
                                    case 1:
                                        mDrawerLayout.closeDrawer(Gravity.LEFT);
                                        launchFragment(new ClientAccountFragment(), false);
                                        break;
                                    case 2:
                                        mDrawerLayout.closeDrawer(Gravity.LEFT);
                                        launchFragment(new BuyChatsFragment(), false);
                                        break;
                                    case 3:
                                        mDrawerLayout.closeDrawer(Gravity.LEFT);
                                        launchFragment(new MyChatsWithCyveTixFragment(), false);
                                        break;
                                    case 4:
                                        mDrawerLayout.closeDrawer(Gravity.LEFT);
                                        launchFragment(new MyDatesWithCyveTixFragment(), false);
                                        break;
                                    case 5:
                                        mDrawerLayout.closeDrawer(Gravity.LEFT);
                                        launchPrivacyFragment();
                                        break;
                                    case 6:
                                        mDrawerLayout.closeDrawer(Gravity.LEFT);
                                        launchFragment(new SettingsFragment(), false);
                                        break;
                                    case 7:
                                        mDrawerLayout.closeDrawer(Gravity.LEFT);
                                        launchFragment(new ContactUsFragment(), false);
                                        break;
                                }
                                setListBackground(position, tempStatus, mStatus);
                            }
                        });
                        break;
                }
                break;
        }
    }

    /**
     * Opens the privacy and terms screen with "type" set to 1, through the same
     * replace-without-back-stack path as the other drawer rows.
     */
    private void launchPrivacyFragment() {
        Fragment fragment=new PrivacyTermsConditionFragment();
        Bundle bundle=new Bundle();
        bundle.putInt("type", 1);
        bundle.putBoolean("is_main_activity", true);
        fragment.setArguments(bundle);
        launchFragment(fragment, false);
    }

    /**
     * Rebuilds the drawer with the given row selected. Badge rows are recomputed from the database
     * for the menu currently shown: 4 and 5 for type 3, and for type 4 either 3 and 4 (client
     * menu) or 1 and 2 (cyvetix menu).
     */
    public void setListBackground(int position, int tempUser, int permanentUserType) {
        int datePos=0, chatPos = 0;
        // A permanent type other than 3 or 4, or a type 4 call whose tempUser is neither 3 nor 4,
        // leaves both badge rows at 0.
        switch (permanentUserType) {
            case 3:
                int[] unReadCount = mDbHelper.getUserUnReadMessage();
                int[] pendingNotifications = mDbHelper.getUserChatDateNotification();
                if (unReadCount[0] > 0) {
                    chatPos = 4;
                }else if (pendingNotifications[0] > 0) {
                    chatPos = 4;
                }
                if (unReadCount[1] > 0) {
                    datePos = 5;
                }else if (pendingNotifications[1] > 0) {
                    datePos = 5;
                }
                break;
            case 4:
                switch (tempUser) {
                    case 3:
                        unReadCount = mDbHelper.getUserUnReadMessage();
                        pendingNotifications = mDbHelper.getUserChatDateNotification();
                        if (unReadCount[0] > 0) {
                            chatPos = 3;
                        }else if (pendingNotifications[0] > 0) {
                            chatPos = 3;
                        }
                        if (unReadCount[1] > 0) {
                            datePos = 4;
                        }else if (pendingNotifications[1] > 0) {
                            datePos = 4;
                        }
                        break;
                    case 4:
                        unReadCount = mDbHelper.getCyvetixUnReadMessage();
                        pendingNotifications = mDbHelper.getCyvetixChatDateNotification();
                        if (unReadCount[0] > 0) {
                            chatPos = 1;
                        }else if (pendingNotifications[0] > 0) {
                            chatPos = 1;
                        }
                        if (unReadCount[1] > 0) {
                            datePos = 2;
                        }else if (pendingNotifications[1] > 0) {
                            datePos = 2;
                        }
                        break;
                }
                break;
        }
        // The selected row is stored before the new adapter is built, so the adapter and later
        // rebuilds agree on which row is highlighted. A new adapter replaces the old one rather
        // than refreshing it.
        mPos = position;
        mDrawerLV.setAdapter(new DrawerAdapter(this, mDrawerItems, mPos, chatPos, datePos));
        Utils.getInstance().setListViewHeightBasedOnChildren(mDrawerLV, mDrawerItems.size());
    }

    /**
     * Does nothing when the stored email or password is null or empty. On failure it acts only
     * when the account does not exist: it creates that account and, if creation succeeds, signs in
     * again. Other failures are ignored.
     */
    private void firebaseSignin(final String email, final String mPassword) {
        if(email!=null && mPassword!=null && (!email.isEmpty()) && (!mPassword.isEmpty())) {
            final FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
            firebaseAuth.signInWithEmailAndPassword(email, mPassword).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(@NonNull Task<AuthResult> task) {
                    if (!task.isSuccessful()) {
                        if(task.getException() instanceof FirebaseAuthInvalidUserException){
                            firebaseAuth.createUserWithEmailAndPassword(email, mPassword)
                                    .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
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

    /**
     * Resets both labels to white, sizes the white highlight to the chosen label and slides it
     * there over 500 ms, then brings the chosen label to the front in red, so only the current
     * choice is marked.
     */
    private void setChoiceTVColor(TextView tvSelected, float x) {
        mSpiceXTV.setTextColor(ContextCompat.getColor(this, R.color.white));
        mUserTV.setTextColor(ContextCompat.getColor(this, R.color.white));
        int marginInPX=Utils.getInstance().dpToPx(this, 2);
        RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams(tvSelected.getWidth(), tvSelected.getHeight());
        layoutParams.setMargins(0, marginInPX, marginInPX, marginInPX);
        mUserTypeChoiceV.setBackgroundResource(R.drawable.layer_list_circular_white_solid);
        mUserTypeChoiceV.setLayoutParams(layoutParams);
        ObjectAnimator objectAnimator=new ObjectAnimator();
        objectAnimator.setProperty(View.TRANSLATION_X);
        objectAnimator.setTarget(mUserTypeChoiceV);
        objectAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        objectAnimator.setFloatValues(mUserTypeChoiceV.getX(), x);
        objectAnimator.setDuration(500);
        objectAnimator.start();
        tvSelected.bringToFront();
        tvSelected.setTextColor(ContextCompat.getColor(this, R.color.red));
    }

    @Override
    public void onFingerprintDialogAuthenticated() {
        // Records that fingerprint unlock has been used.
        Utils.getInstance().saveBool("is_finger_print_used", true);
        // Whichever passcode fragment is in the container receives codeOK, so the fingerprint
        // unlocks the same screen the passcode would; other fragments ignore the result.
        final Fragment EnterCodeFragment = getSupportFragmentManager().findFragmentById(R.id.containerFL);
        if (mAllowedCommit) {
            if (EnterCodeFragment instanceof EnterPasscodeFragment) {
                ((EnterPasscodeFragment) EnterCodeFragment).codeOK();
            } else if (EnterCodeFragment instanceof PasscodeLockerFragment) {
                ((PasscodeLockerFragment) EnterCodeFragment).codeOK();
            }
        }
    }

    @Override
    public void onFingerprintDialogVerifyPassword(FingerprintDialog dialog, String password) {

    }

    @Override
    public void onFingerprintDialogStageUpdated(FingerprintDialog dialog, FingerprintDialog.Stage stage) {

    }

    @Override
    public void onFingerprintDialogCancelled() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 1001 is handled. A result code of 0, RESULT_CANCELED, is ignored, and other
        // codes go to the purchase helper of BuyChatsFragment if it is on screen.
        if(requestCode==1001){
            if(resultCode!=0){
                Fragment fragment=getSupportFragmentManager().findFragmentById(R.id.containerFL);
                if(fragment instanceof BuyChatsFragment){
                    ((BuyChatsFragment)fragment).mInAppHelper.handleActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    @Override
    public void onDateAccepted(final int usertype, final String cyvetix_name, final int status) {
        // Dialogs must be built on the main thread; runOnUiThread posts the work there, or runs it
        // at once when already on that thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showUserActionDialog(status, cyvetix_name, usertype);
            }
        });
    }

    /**
     * Skipped while the locker is on screen. Status 7 means an accepted chat and status 1 an
     * accepted date; any other status keeps the layout's default button and message text.
     */
    public void showUserActionDialog(final int status, final String cyvetix_name, final int usertype) {
        Fragment currentFrag=getSupportFragmentManager().findFragmentById(R.id.containerFL);
        if(!(currentFrag instanceof PasscodeLockerFragment)) {
            final Dialog dialog = new Dialog(this);

            if(mAppData==null){
                mAppData=(AppData)getApplicationContext();
            }
            // The shared list is created on demand here, so the add below cannot fail when no
            // dialog has been registered yet.
            if(mAppData.mDialogsList==null){
                mAppData.mDialogsList=new ArrayList<DialogOpened>();
            }
            DialogOpened dialogOpened=new DialogOpened();
            dialogOpened.dialog=dialog;
            mAppData.mDialogsList.add(dialogOpened);

            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_notification);

            LinearLayout linearLayoutAllow = (LinearLayout) dialog.findViewById(R.id.linearLayoutAllow);
            linearLayoutAllow.setVisibility(View.GONE);
            Button buttonEdit = (Button) dialog.findViewById(R.id.buttonEdit);
            if(status==7) {
                buttonEdit.setText(getString(R.string.go_to_my_chat));
            }
            else if (status==1) {
                buttonEdit.setText(getString(R.string.go_to_my_dates));
            }

            TextView txtViewMessage = (TextView) dialog.findViewById(R.id.txtViewMessage);
            if(status==1) {
                txtViewMessage.setText(getString(R.string.congratulation) + " " + cyvetix_name + " " + getString(R.string.date_has_accepted) + " " + cyvetix_name + " ");
            } else if(status==7) {
                txtViewMessage.setText(getString(R.string.congratulation) + " " + cyvetix_name + " " + getString(R.string.chat_has_accepted) + " " + cyvetix_name + " " + getString(R.string.my_chat_section));
            }
            ImageView crossTV = (ImageView) dialog.findViewById(R.id.crossTV);
            crossTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            buttonEdit.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    for(DialogOpened dialogOpened:mAppData.mDialogsList){
                        if(dialogOpened.dialog==dialog) {
                            dialogOpened.wasVisible=false;
                        }
                    }
                    // The button routes only client-side notifications (usertype 3): a type 3 user
                    // stays on the client menu with dates at row 5 and chats at row 4, and a type
                    // 4 user is switched to the combined client menu with dates at 4 and chats at
                    // 3. Every other combination just closes the dialog.
                    switch (Utils.getInstance().getInt("my_choice")) {
                        case 3:
                            switch (usertype) {
                                case 3:
                                    if(status==1) {
                                        launchFragment(new MyDatesWithCyveTixFragment(), false);
                                        setListBackground(5, usertype, Utils.getInstance().getInt("my_choice"));
                                    } else if(status==7) {
                                        launchFragment(new MyChatsWithCyveTixFragment(), false);
                                        setListBackground(4, usertype, Utils.getInstance().getInt("my_choice"));
                                    }
                                    mDrawerLayout.closeDrawer(Gravity.LEFT);
                                    break;
                            }
                            break;
                        case 4:
                            switch (usertype) {
                                case 3:
                                    onClientToggleClicked();
                                    if(status==1) {
                                        launchFragment(new MyDatesWithCyveTixFragment(), false);
                                        setListBackground(4, usertype, Utils.getInstance().getInt("my_choice"));
                                    } else if(status==7) {
                                        launchFragment(new MyChatsWithCyveTixFragment(), false);
                                        setListBackground(3, usertype, Utils.getInstance().getInt("my_choice"));
                                    }
                                    mDrawerLayout.closeDrawer(Gravity.LEFT);
                                    break;
                            }
                            break;
                    }
                }
            });
            dialog.show();
        }
    }

    @Override
    public void onAction(final String action, final String value) {
        // Each action runs on the main thread because it may touch fragments or dialogs; a null
        // action or value is ignored.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(action!=null && value!=null) {
                    switch (action) {
                        // Both kick actions pop the chat only when the cancelled chat id equals
                        // the one open in AppData and a ChattingFragment is in the container; the
                        // stored id is then reset to "".
                        case "action_cancel_date_kick_user_from_chat":
                            Logger.e(TAG, "Kick user from chat + CHat ID ==> "+value);
                            if(value!=null &&!value.isEmpty()){
                                if(mAppData==null){
                                    mAppData=(AppData)getApplicationContext();
                                }
                                if(mAppData.mChatId!=null &&mAppData.mChatId.equals(value)){
                                    Fragment currentFrag=getSupportFragmentManager().findFragmentById(R.id.containerFL);
                                    if(currentFrag instanceof ChattingFragment) {
                                        getSupportFragmentManager().popBackStack();
                                        mAppData.mChatId="";
                                    }
                                }
                            }
                            break;
                        case "action_cancel_date_kick_cyvetix_from_chat":
                            Logger.e(TAG, "Kick cyvetix from chat + Chat ID == > "+value);
                            if(value!=null && !value.isEmpty()) {
                                if(mAppData==null){
                                    mAppData=(AppData)getApplicationContext();
                                }
                                if(mAppData.mChatId!=null &&mAppData.mChatId.equals(value)){
                                    Fragment currentFrag=getSupportFragmentManager().findFragmentById(R.id.containerFL);
                                    if(currentFrag instanceof ChattingFragment) {
                                        getSupportFragmentManager().popBackStack();
                                        mAppData.mChatId="";
                                    }
                                }
                            }
                            break;
                        case "action_refresh_cyvetix_menu_list":
                            Logger.e(TAG, "**** REFRESHING CYVETIX MENU LIST ****");
                            // Refreshes only when the cyvetix menu is showing, so the client menu
                            // is not replaced.
                            if(mToggleType==4) {
                                onCyveTixToggleClicked();
                            }
                            break;
                        case "action_date_request":
                            if(value!=null){
                                try {
                                    // optString returns "" for a missing key, so a payload without
                                    // some fields still opens the dialog with blank values; only
                                    // malformed JSON is caught and logged. Date requests pass type
                                    // 1 to the dialog and reschedules pass type 2.
                                    JSONObject object=new JSONObject(value);
                                    String start_time=object.optString("start_time");
                                    String duration=object.optString("duration");
                                    String start_date=object.optString("start_date");
                                    String estimated_price=object.optString("estimated_price");
                                    String currency=object.optString("currency");
                                    String chat_id=object.optString("chat_id").trim();
                                    showDateAcceptRejectDialog(start_time, duration, start_date, estimated_price, currency, chat_id, 1);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        case "action_reschedule_request":
                            if(value!=null){
                                try {
                                    JSONObject object=new JSONObject(value);
                                    String start_time=object.optString("start_time");
                                    String duration=object.optString("duration");
                                    String start_date=object.optString("start_date");
                                    String estimated_price=object.optString("estimated_price");
                                    String currency=object.optString("currency");
                                    String chat_id=object.optString("chat_id").trim();
                                    showDateAcceptRejectDialog(start_time, duration, start_date, estimated_price, currency, chat_id, 2);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        case "action_refresh_user_menu_list":
                            Logger.e(TAG, "**** REFRESHING USER MENU LIST ****");
                            if(mToggleType==3) {
                                onClientToggleClicked();
                            }
                            break;
                        case "action_show_reschedule_cancel_dialog":
                            Logger.e(TAG, "SHOWING CLIENT A DIALOG");
                            // An open copy of this dialog is dismissed and marked not visible
                            // before a new one is built in its place.
                            if(showUserInfoDialog!=null && showUserInfoDialog.isShowing()){
                                showUserInfoDialog.dismiss();
                                for(DialogOpened dialogOpened:mAppData.mDialogsList){
                                    if(dialogOpened.dialog==showUserInfoDialog) {
                                        dialogOpened.wasVisible=false;
                                    }
                                }
                            }
                            if(showUserInfoDialog!=null && showUserInfoDialog.isShowing()){
                                break;
                            }
                            showUserInfoDialog = new Dialog(MainActivity.this);

                            if(mAppData==null){
                                mAppData=(AppData)getApplicationContext();
                            }
                            if(mAppData.mDialogsList==null){
                                mAppData.mDialogsList=new ArrayList<DialogOpened>();
                            }
                            DialogOpened dialogOpened=new DialogOpened();
                            dialogOpened.dialog=showUserInfoDialog;
                            mAppData.mDialogsList.add(dialogOpened);

                            showUserInfoDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                            showUserInfoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            showUserInfoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            showUserInfoDialog.setContentView(R.layout.dialog_notification);

                            LinearLayout linearLayoutAllow = (LinearLayout) showUserInfoDialog.findViewById(R.id.linearLayoutAllow);
                            linearLayoutAllow.setVisibility(View.GONE);

                            // The value is a comma-separated string, and the second field is the
                            // name shown. Example: "a,b,c" shows "b".
                            String cyvetix_name = value.split(",")[1];
                            Integer.valueOf(value.split(",")[2]);
                            final Button buttonEdit = (Button) showUserInfoDialog.findViewById(R.id.buttonEdit);
                            TextView txtViewMessage = (TextView) showUserInfoDialog.findViewById(R.id.txtViewMessage);
                            txtViewMessage.setText(getString(R.string.oops)+" " + cyvetix_name + " " + getString(R.string.rejected_reschedule_request));
                            buttonEdit.setText(getString(R.string.go_to_my_dates));
                            ImageView crossTV = (ImageView) showUserInfoDialog.findViewById(R.id.crossTV);
                            crossTV.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showUserInfoDialog.dismiss();
                                    for(DialogOpened dialogOpened:mAppData.mDialogsList){
                                        if(dialogOpened.dialog==showUserInfoDialog) {
                                            dialogOpened.wasVisible=false;
                                        }
                                    }
                                }
                            });
                            // Both buttons dismiss and clear wasVisible; only this one also opens
                            // the client dates list.
                            buttonEdit.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showUserInfoDialog.dismiss();
                                    for(DialogOpened dialogOpened:mAppData.mDialogsList){
                                        if(dialogOpened.dialog==showUserInfoDialog) {
                                            dialogOpened.wasVisible=false;
                                        }
                                    }
                                    launchFragment(new MyDatesWithCyveTixFragment(), false);
                                }
                            });
                            showUserInfoDialog.show();
                            break;
                    }
                }
            }
        });
    }

    /**
     * POSTs a chat decision and parses the reply as a WillingToSpendResponse. Status 1 dismisses
     * the given dialog, marks it not visible and pops an open chat whose id matches. Status 0
     * shows the server's message, while a null parse or a network error shows a "server not
     * responding" toast.
     */
    public void hitAcceptChatService(final int requestType, final String url, final Map<String, String> requestBody,
                                     final Dialog dialog, final String chat_id) {
        Utils.getInstance().customProgressDialog(this);
        // The fragment is captured when the request starts, so the pop on success depends on what
        // was on screen at that time.
        final Fragment fragment=getSupportFragmentManager().findFragmentById(R.id.containerFL);
        StringRequestServices stringRequestServices = new StringRequestServices(requestType, url, requestBody, Utils.getInstance().getHeader(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if(!isDestroyed()) {
                    Utils.getInstance().hideDialog();
                    Logger.e(TAG, response);
                    Gson gson = Utils.getInstance().getGson();
                    Type type = new TypeToken<WillingToSpendResponse>() {
                    }.getType();
                    WillingToSpendResponse willingToSpendResponse = gson.fromJson(response, type);
                    if (willingToSpendResponse == null) {
                        Utils.getInstance().showToast(getString(R.string.server_not_responding), MainActivity.this);
                    } else if (willingToSpendResponse.getStatus() == 1) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                            for (DialogOpened dialogOpened : ((AppData) getApplicationContext()).mDialogsList) {
                                if (dialogOpened.dialog == dialog) {
                                    dialogOpened.wasVisible = false;
                                }
                            }
                            if (requestBody == null) {
                            }
                        }
                        if (mAppData.mChatId.equals(chat_id)) {
                            if (fragment instanceof ChattingFragment) {
                                getSupportFragmentManager().popBackStack();
                            }
                        }
                    } else if (willingToSpendResponse.getStatus() == 0) {
                        Utils.getInstance().showToast(willingToSpendResponse.getMessage(), MainActivity.this);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(!isDestroyed()) {
                    Utils.getInstance().hideDialog();
                    Utils.getInstance().showToast(getString(R.string.server_not_responding), MainActivity.this);
                }
            }
        });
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
        Utils.getInstance().getRequestQueue(this).add(stringRequestServices);
    }

    private void showRejectReasonDialog(final Dialog dialog, final String chat_id) {
        Fragment currentFrag=getCurrentFragment();

        // Skipped while the locker is on screen. Otherwise it hides the parent dialog and opens at
        // most one reason list, and the close button shows the parent dialog again.
        if(!(currentFrag instanceof  PasscodeLockerFragment)){
            if(dialog.isShowing()){
                dialog.dismiss();
            }

            if(mRejectReasonDialog!=null && mRejectReasonDialog.isShowing()){
                return;
            }
            mRejectReasonDialog=new Dialog(this);
            DialogOpened dialogOpened=new DialogOpened();
            dialogOpened.dialog=mRejectReasonDialog;

            ((AppData)getApplicationContext()).mDialogsList.add(dialogOpened);

            mRejectReasonDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            mRejectReasonDialog.getWindow().getAttributes().windowAnimations=R.style.DialogAnimation;
            mRejectReasonDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mRejectReasonDialog.setContentView(R.layout.dialog_reject_reason);

            ListView listViewRejectReason=(ListView)mRejectReasonDialog.findViewById(R.id.listViewRejectReason);

            ImageView crossTV=(ImageView)mRejectReasonDialog.findViewById(R.id.crossTV);
            Button btnSubmit=(Button)mRejectReasonDialog.findViewById(R.id.btnSubmit);
            btnSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String rejectReason=null;
                    // The loop keeps the last selected entry, but the item click below allows only
                    // one selection at a time. With nothing selected, a snackbar asks for a reason
                    // and no request is sent.
                    for(int i=0; i<mLanguageDatas.size(); i++){
                        if(mLanguageDatas.get(i).mIsSelected){
                            rejectReason=mLanguageDatas.get(i).mLanguage;
                        }
                    }
                    if(rejectReason==null){
                        Utils.getInstance().showSnackBar(mRejectReasonDialog.getCurrentFocus(), getString(R.string.please_select_one_reason));
                    }else{
                        Map<String, String> requestBody=new HashMap<String, String>();
                        requestBody.put("chat_id", chat_id);
                        requestBody.put("reject_reason", rejectReason);
                        requestBody.put("language", Utils.getInstance().getString("lang"));
                        hitAcceptChatService(Request.Method.POST, Constants.BASE_URL+"/chat_reject",
                                requestBody, mRejectReasonDialog, chat_id);
                    }
                }
            });
            crossTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mRejectReasonDialog.isShowing()) {
                        mRejectReasonDialog.dismiss();
                    }
                    for(DialogOpened dialogOpened:((AppData)getApplicationContext()).mDialogsList){
                        if(dialogOpened.dialog==mRejectReasonDialog) {
                            dialogOpened.wasVisible=false;
                        }
                    }
                    dialog.show();
                }
            });
            // The reasons come from a string resource array, each wrapped as an unselected entry,
            // so the list is rebuilt each time the dialog opens.
            List<String> rejectReasonList=Arrays.asList(getResources().getStringArray(R.array.reject_reason_list));
            mLanguageDatas=initMyDataList(rejectReasonList);
            mRejectReasonAdapter=new RejectReasonAdapter(mLanguageDatas, this);
            listViewRejectReason.setAdapter(mRejectReasonAdapter);
            Utils.getInstance().setListViewHeightBasedOnChildren(listViewRejectReason, mLanguageDatas.size());
            listViewRejectReason.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Clears every selection before marking the tapped row, which keeps the list
                    // single-choice.
                    for(int i=0; i<mLanguageDatas.size(); i++){
                        if(mLanguageDatas.get(i).mIsSelected){
                            mLanguageDatas.get(i).mIsSelected=false;
                        }
                    }
                    mLanguageDatas.get(position).mIsSelected=true;
                    mRejectReasonAdapter.notifyDataSetChanged();
                }
            });
            mRejectReasonDialog.show();
        }
    }

    /**
     * Wraps each string in a LanguageData with mIsSelected false, keeping the source order.
     */
    private ArrayList<LanguageData> initMyDataList(List<String> rejectReasonList) {
        ArrayList<LanguageData> languageDatas=new ArrayList<>();
        for(int i=0; i<rejectReasonList.size(); i++){
            LanguageData languageData=new LanguageData();
            languageData.mIsSelected=false;
            languageData.mLanguage=rejectReasonList.get(i);
            languageDatas.add(languageData);
        }
        return languageDatas;
    }

    /**
     * Shown only when the locker is not on screen, the activity is between onStart and onStop, and
     * no copy is already showing. request_type is 1 for a new date and 2 for a reschedule and is
     * passed through to the server.
     */
    private void showDateAcceptRejectDialog(String start_time, String duration, String start_date, String estimated_price, String currency, final String chat_id, final int request_type) {
        final Fragment fragment=getCurrentFragment();
        if(!(fragment instanceof PasscodeLockerFragment)){
            if(mIsRunning){
                getSupportFragmentManager().findFragmentById(R.id.containerFL);
                if(mDateAcceptRejectDialog!=null && mDateAcceptRejectDialog.isShowing()){
                    return;
                }
                mDateAcceptRejectDialog=new Dialog(MainActivity.this);
                DialogOpened dialogOpened=new DialogOpened();
                dialogOpened.dialog=mDateAcceptRejectDialog;
                ((AppData)getApplicationContext()).mDialogsList.add(dialogOpened);

                mDateAcceptRejectDialog.getWindow().getAttributes().windowAnimations=R.style.DialogAnimation;
                mDateAcceptRejectDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                mDateAcceptRejectDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                mDateAcceptRejectDialog.setContentView(R.layout.dialog_accept_reject_chat);

                Button buttonReject=(Button)mDateAcceptRejectDialog.findViewById(R.id.buttonReject);
                Button buttonChat=(Button)mDateAcceptRejectDialog.findViewById(R.id.buttonChat);
                TextView txtViewEstimateTime=(TextView)mDateAcceptRejectDialog.findViewById(R.id.txtViewEstimateTime);
                TextView textViewDuration=(TextView)mDateAcceptRejectDialog.findViewById(R.id.textViewDuration);
                TextView textViewTime=(TextView)mDateAcceptRejectDialog.findViewById(R.id.textViewTime);
                TextView textViewDate=(TextView)mDateAcceptRejectDialog.findViewById(R.id.textViewDate);
                ImageView crossTV=(ImageView)mDateAcceptRejectDialog.findViewById(R.id.crossTV);
                TextView txtViewTitle=(TextView)mDateAcceptRejectDialog.findViewById(R.id.txtViewTitle);
                TextView textViewSpend=(TextView)mDateAcceptRejectDialog.findViewById(R.id.textViewSpend);
                txtViewEstimateTime.setText(getString(R.string.date_contribution));
                // Shows the currency before the price and the duration followed by the localized
                // word for hours; the time and date strings are shown as received.
                textViewSpend.setText(currency+" "+estimated_price);
                textViewDuration.setText(duration+" "+getString(R.string.hours));
                textViewTime.setText(start_time);
                textViewDate.setText(start_date);
                buttonChat.setText(getString(R.string.accept));
                // Reject sends action 2 and accept sends action 1, with the same request type and
                // chat id.
                buttonReject.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        acceptRejectDateService(2, request_type, chat_id, mDateAcceptRejectDialog);
                    }
                });
                buttonChat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        acceptRejectDateService(1, request_type, chat_id, mDateAcceptRejectDialog);
                    }
                });
                crossTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(mDateAcceptRejectDialog.isShowing()){
                            mDateAcceptRejectDialog.dismiss();
                        }
                    }
                });
                txtViewTitle.setText(getString(R.string.date_request));
                // Any exception from show is dropped, so the dialog is simply not shown.
                try{
                    mDateAcceptRejectDialog.show();
                }catch (Exception e){}
            }
        }
    }

    /**
     * Example: action 1, request_type 2 and chat "c1" give chat_id "c1", the saved language,
     * status "1" and type "2", with the numbers sent as strings.
     */
    private Map<String, String> getRequestBody(int action, int request_type, String chat_id) {
        Map<String, String> requestBody=new HashMap<>();
        requestBody.put("chat_id", chat_id);
        requestBody.put("language", getLanguage());
        requestBody.put("status", ""+action);
        requestBody.put("type", ""+request_type);
        return requestBody;
    }

    public String getLanguage(){
        return Utils.getInstance().getString("lang");
    }

    /**
     * POSTs an accept (1) or reject (2) to date_status. On status 1 it tells ChatDateDataRefresh
     * to reload, handles the accept or reject outcome, dismisses the dialog and pops an open chat
     * whose id matches. On status 0 it dismisses and shows the server's message.
     */
    public void acceptRejectDateService(final int action, final int request_type, final String chat_id, final Dialog dialog) {
        final Fragment fragment=getSupportFragmentManager().findFragmentById(R.id.containerFL);
        Utils.getInstance().customProgressDialog(this);
        StringRequestServices stringRequestServices=new StringRequestServices(Request.Method.POST, Constants.BASE_URL+
                "/date_status/", getRequestBody(action, request_type, chat_id), Utils.getInstance().getHeader(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if(!isDestroyed()) {
                    Logger.e(TAG, response);
                    Utils.getInstance().hideDialog();
                    Gson gson = Utils.getInstance().getGson();
                    Type type = new TypeToken<WillingToSpendResponse>() {
                    }.getType();
                    WillingToSpendResponse willingToSpendResponse = gson.fromJson(response, type);
                    if (willingToSpendResponse == null) {
                        Utils.getInstance().showToast(getString(R.string.server_not_responding), MainActivity.this);
                    } else if (willingToSpendResponse.getStatus() == 1) {
                        ChatDateDataRefresh.getInstance().refreshData(true);
                        if (action == 1) {
                            // Only accepting a new date request moves the chat's messages to the
                            // date side and refreshes the cyvetix menu. An accepted reschedule
                            // shows nothing further.
                            if (request_type == 1) {
                                new DBHelper(MainActivity.this, "message_count_db").moveMessagesToDate(chat_id);
                                if (!isFinishing()) {
                                    onCyveTixToggleClicked();
                                }
                                Utils.getInstance().showToast(getString(R.string.date_request_has_been_accepted), MainActivity.this);
                                showCongratsDialog(true);
                            }
                        } else {
                            Utils.getInstance().showToast(getString(R.string.date_request_has_been_rejected), MainActivity.this);
                        }
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                            for (DialogOpened dialogOpened : ((AppData) getApplicationContext()).mDialogsList) {
                                if (dialogOpened.dialog == dialog) {
                                    dialogOpened.wasVisible = false;
                                }
                            }
                        }
                        // The popped chat must be both the one whose date was decided and the
                        // fragment on screen when the request started.
                        if (mAppData.mChatId != null) {
                            if(mAppData.mChatId.equals(chat_id)) {
                                if (fragment instanceof ChattingFragment) {
                                    getSupportFragmentManager().popBackStack();
                                }
                            }
                        }
                    } else if (willingToSpendResponse.getStatus() == 0) {
                        if(dialog.isShowing()){
                            dialog.dismiss();
                            for(DialogOpened dialogOpened:((AppData)getApplicationContext()).mDialogsList){
                                if(dialogOpened.dialog==dialog) {
                                    dialogOpened.wasVisible=false;
                                }
                            }
                        }
                        Utils.getInstance().showToast(willingToSpendResponse.getMessage(), MainActivity.this);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(!isDestroyed()) {
                    Utils.getInstance().hideDialog();
                    Utils.getInstance().showToast(getString(R.string.server_not_responding), MainActivity.this);
                }
            }
        });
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
        Utils.getInstance().getRequestQueue(this).add(stringRequestServices);
    }

    /**
     * Skipped while the locker is on screen, and at most one copy shows at a time. With true, the
     * button reads "go to my dates" and opens the client dates list; with false it reads "continue
     * chatting" and only dismisses.
     */
    private void showCongratsDialog(boolean isDateRequest) {
        Fragment currentFrg=getCurrentFragment();
        if(!(currentFrg instanceof PasscodeLockerFragment)){
            if(mCongratsDialog!=null && mCongratsDialog.isShowing()){
                return;
            }
            mCongratsDialog = new Dialog(this);

            DialogOpened dialogOpened=new DialogOpened();
            dialogOpened.dialog=mCongratsDialog;

            mAppData.mDialogsList.add(dialogOpened);

            mCongratsDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            mCongratsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            mCongratsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mCongratsDialog.setContentView(R.layout.dialog_notification);

            LinearLayout linearLayoutAllow = (LinearLayout) mCongratsDialog.findViewById(R.id.linearLayoutAllow);
            linearLayoutAllow.setVisibility(View.GONE);
            Button buttonEdit = (Button) mCongratsDialog.findViewById(R.id.buttonEdit);
            if(isDateRequest){
                buttonEdit.setText(getString(R.string.go_to_my_dates));
            }else{
                buttonEdit.setText(getString(R.string.go_to_my_chat));
            }

            TextView txtViewMessage = (TextView) mCongratsDialog.findViewById(R.id.txtViewMessage);
            txtViewMessage.setText(getString(R.string.congratulation_client_dialog_message));
            ImageView crossTV = (ImageView) mCongratsDialog.findViewById(R.id.crossTV);
            crossTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCongratsDialog.dismiss();
                    for(DialogOpened dialogOpened:((AppData)getApplicationContext()).mDialogsList){
                        if(dialogOpened.dialog==mCongratsDialog) {
                            dialogOpened.wasVisible=false;
                        }
                    }
                }
            });

            if (!isDateRequest) {
                buttonEdit.setText(getString(R.string.continue_chatting));
            }
            buttonEdit.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mCongratsDialog.dismiss();
                    for(DialogOpened dialogOpened:((AppData)getApplicationContext()).mDialogsList){
                        if(dialogOpened.dialog==mCongratsDialog) {
                            dialogOpened.wasVisible=false;
                        }
                    }
                    if (isDateRequest) {
                        launchFragment(new MyDatesWithClientFragment(), false);
                    }
                }
            });

            mCongratsDialog.show();
        }
    }

    /**
     * Returns the fragment now in the main container, or null when it is empty.
     */
    public Fragment getCurrentFragment() {
        Fragment currentFrag=getSupportFragmentManager().findFragmentById(R.id.containerFL);
        return currentFrag;
    }
}
