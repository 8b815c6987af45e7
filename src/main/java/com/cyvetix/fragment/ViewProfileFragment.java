/*
 * Shows the signed-in user's own profile and lets them change their active status, open photo
 * management, edit or delete the profile. Each time the view is created or reshown, and on
 * pull-to-refresh, loadProfileData posts to view_profile. A successful reply flows through
 * setData, which fills the labels, rebuilds mBundleProfile for the edit screen and rebuilds the
 * shared language and availability lists held in AppData. Status changes and profile deletion are
 * separate Volley requests whose replies are ignored once the fragment is no longer visible. The
 * fragment also receives callbacks from the CommonAction and ActionCallBack singletons to show the
 * availability dialog or re-fetch the profile.
 */
package com.cyvetix.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyvetix.R;
import com.cyvetix.activity.MainActivity;
import com.cyvetix.activity.SplashActivity;
import com.cyvetix.application.AppData;
import com.cyvetix.callbacks.ActionCallBack;
import com.cyvetix.callbacks.CommonAction;
import com.cyvetix.constants.Constants;
import com.cyvetix.data.AMData;
import com.cyvetix.data.AvailabilityTimeSlotData;
import com.cyvetix.data.DialogOpened;
import com.cyvetix.data.LanguageData;
import com.cyvetix.data.OnlineStatusData;
import com.cyvetix.data.PMData;
import com.cyvetix.fragment.profile.registration.RegBecomeCyveTixFragment;
import com.cyvetix.response.delete.profile.DeleteProfileResponse;
import com.cyvetix.response.view.profile.ChatRoomId;
import com.cyvetix.response.view.profile.Date;
import com.cyvetix.response.view.profile.ViewProfileResponse;
import com.cyvetix.response.willingtospend.WillingToSpendResponse;
import com.cyvetix.services.FirebaseTimeStampUpdateService;
import com.cyvetix.services.StringRequestServices;
import com.cyvetix.services.UpdateFCMTokenService;
import com.cyvetix.utility.CheckTime;
import com.cyvetix.utility.Logger;
import com.cyvetix.utility.Utils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * Registers itself as the listener of both callback singletons, so whichever instance created its
 * view last receives their actions.
 */
public class ViewProfileFragment extends BaseFragment implements View.OnClickListener,CommonAction.PerformCommonAction,ActionCallBack.ActionCall {
    /**
     * Root view kept across onCreateView calls; while non-null, onCreateView skips all setup and
     * only reloads data.
     */
    private View mView;
    private final String TAG=ViewProfileFragment.class.getName();
    private ImageView mProfileIV;
    /**
     * mBundleUpload is passed to the photo/video upload screen; mBundleProfile is passed to the
     * edit screen and to the availability dialog, and setData replaces it with one built from the
     * server reply.
     */
    private Bundle mBundleUpload,mBundleProfile;
    public StringRequestServices mStringRequestServices;
    /**
     * Written on the background thread of the image task, then returned as that task's result.
     */
    private Bitmap mProfileBitmap;
    /**
     * Time-slot labels from resources; a label's index is the slot id the server uses, and indexes
     * below 24 go in the AM list, the rest in the PM list.
     */
    private List<String> mTimeSlotsAL;
    private AppData mAppData;
    private LinearLayout mAdminLL;
    private CheckBox mStatusCB;
    private TextView mUsernameTV,mProfileViewCountTV,mDatesConfirmedTV,mRegisterOnTV,MEmailTV,mMobileNoTv,mAdminMsgTitleTV,mAdminMsgTV,mStatusCheckBoxTV;
    public SwipeRefreshLayout mSwipeLayout;
    /**
     * mStatus holds the last status the UI settled on, so a rejected change can put the checkbox
     * back; mIsDrawerOpen tracks only drawer toggles made from the indicator icon.
     */
    private boolean mStatus,mIsDrawerOpen=false;
    /**
     * Last successful view_profile reply; onAction reads its dates to decide whether to show the
     * availability dialog, and stays null until the first reply arrives.
     */
    private ViewProfileResponse mDataResponse;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Setup runs once per retained view; when the fragment comes back from the back stack the
        // existing view is returned and only the data is fetched again.
        if(mView==null){
            // Routes ActionCallBack actions such as "refresh_profile" to setAction in this
            // fragment.
            ActionCallBack.getInstance().setActionListener(this);
            ((MainActivity)getActivity()).mDrawerLayout.closeDrawer(Gravity.LEFT);
            // Loaded before initUI and any request, because initFalseList reads it for every date
            // in a reply.
            mTimeSlotsAL= Arrays.asList(getActivity().getResources().getStringArray(R.array.time_slots));
            getActivity().startService(new Intent(getActivity(), UpdateFCMTokenService.class));
            ((MainActivity)getActivity()).setListBackground(0,4,4);
            mView=inflater.inflate(R.layout.fragment_profile_view,null);
            mAppData= (AppData) getActivity().getApplicationContext();
            CommonAction.getInstance().setActionListener(this);
            // The notification prompt is shown only while the stored flag is false; otherwise the
            // CommonAction singleton is triggered with null action and value.
            if(!Utils.getInstance().getBool("is_notification_asked_cyvetix")){
                Utils.getInstance().showNotificationPopup(mView,getActivity(),mAppData,true);
            }else{
                CommonAction.getInstance().setAction(null,null);
            }
            ((MainActivity)getActivity()).unlockDrawer();
            // Fresh bundles for a new view; mBundleProfile starts with only the edit and
            // main-activity flags until a reply fills it.
            mBundleUpload=new Bundle();
            mBundleProfile=new Bundle();
            // Clears the stored after-registration flag each time the profile view is built.
            Utils.getInstance().saveBool("is_after_registration",false);
            mBundleProfile.putBoolean("isEdit",true);
            mBundleProfile.putBoolean("is_main_activity",true);
            // Views must be bound before loading, because the response handler writes straight
            // into them.
            initUI(mView);
            loadProfileData();
        }else {
            // Reused view: refresh the data so changes made on the edit or upload screens show up.
            loadProfileData();
        }
        return mView;
    }

    /**
     * Sends the request only when a connection is available; otherwise only the connection dialog
     * appears and the screen keeps whatever it already shows.
     */
    private void loadProfileData() {
        if(Utils.getInstance().isInternetAvailable(getActivity())) {
            viewProfileService();
        }else{
            Utils.getInstance().showConnectionDialog(getActivity());
        }
    }

    /**
     * Binds views and click handlers and shows the placeholder avatar until a profile image
     * arrives.
     */
    private void initUI(View mView) {
        mAdminLL= (LinearLayout) mView.findViewById(R.id.adminLL);
        mSwipeLayout= (SwipeRefreshLayout) mView.findViewById(R.id.swipeLayout);
        ImageView drawerIndicatorIV= (ImageView) mView.findViewById(R.id.drawerIndicatorIV);
        TextView mManagePhotoTV= (TextView) mView.findViewById(R.id.managePhotoTV);
        mAdminMsgTitleTV= (TextView) mView.findViewById(R.id.adminMsgTitleTV);
        mAdminMsgTV= (TextView) mView.findViewById(R.id.adminMsgTV);
        mProfileIV= (ImageView) mView.findViewById(R.id.profileIV);
        mStatusCB= (CheckBox) mView.findViewById(R.id.statusCB);
        mStatusCheckBoxTV= (TextView) mView.findViewById(R.id.statusCheckBoxTV);
        mUsernameTV= (TextView) mView.findViewById(R.id.usernameTV);
        mProfileViewCountTV= (TextView) mView.findViewById(R.id.profileViewCountTV);
        mDatesConfirmedTV= (TextView) mView.findViewById(R.id.datesConfirmedTV);
        mRegisterOnTV= (TextView) mView.findViewById(R.id.registerOnTV);
        MEmailTV= (TextView) mView.findViewById(R.id.emailTV);
        mMobileNoTv= (TextView) mView.findViewById(R.id.mobileNoTv);
        Button mEditProfileBT= (Button) mView.findViewById(R.id.editProfileBT);
        Button mDeleteProfileBT= (Button) mView.findViewById(R.id.deleteProfileBT);
        mManagePhotoTV.setOnClickListener(this);
        mEditProfileBT.setOnClickListener(this);
        mDeleteProfileBT.setOnClickListener(this);
        // The status checkbox starts unclickable; setActiveStatus makes it clickable only for an
        // approved profile.
        mStatusCB.setClickable(false);
        mStatusCB.setOnClickListener(this);
        drawerIndicatorIV.setOnClickListener(this);
        mProfileIV.setOnClickListener(this);
        // Pull-to-refresh repeats the profile request; the spinner is stopped in both the success
        // and error handlers of viewProfileService.
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(Utils.getInstance().isInternetAvailable(getActivity())){
                    viewProfileService();
                    // Without a connection the spinner is stopped at once, since no request will
                    // end it.
                    mSwipeLayout.setRefreshing(true);
                }else{
                    mSwipeLayout.setRefreshing(false);
                    Utils.getInstance().showConnectionDialog(getActivity());
                }
            }
        });
        // Passing null draws the circular placeholder.
        setImageProfile(null);
    }

    /**
     * Draws the avatar as a circular bitmap with a 5 px white border, using the shared bitmap
     * cache keyed by the image URL when possible and otherwise loading it with Glide off the main
     * thread.
     */
    private void setImageProfile(final String images){
        if(images!=null){
            // Cache hit: the bitmap is drawn synchronously and no task is started.
            if(Utils.getInstance().getBitmapCache().contains(images)){
                mProfileIV.setImageBitmap(Utils.getInstance().getCircularBitmapWithWhiteBorder(Utils.getInstance().getBitmapCache().get(images),5));
            }else{
                new AsyncTask<Void, Void, Bitmap>() {

                    @Override
                    protected void onPreExecute() {
                        // The placeholder stays up while the real image downloads.
                        mProfileIV.setImageBitmap(Utils.getInstance().getCircularBitmapWithWhiteBorder(BitmapFactory.decodeResource(getResources(),R.drawable.ic_cyvetix_placeholder),5));
                    }

                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        mProfileBitmap=null;
                        try {
                            // Blocking Glide call, allowed here because doInBackground runs off
                            // the main thread; the image is requested at 175 by 175.
                            mProfileBitmap=Glide.with(getActivity()).load(images).asBitmap().into(175, 175).get();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        }
                        // If loading failed and no earlier bitmap is held, this is null and the
                        // placeholder stays.
                        return mProfileBitmap;
                    }

                    @Override
                    protected void onPostExecute(Bitmap result) {
                        if(result!=null){
                            // Caches the bitmap under its URL so later calls take the synchronous
                            // branch.
                            Utils.getInstance().getBitmapCache().put(images,result);
                            mProfileIV.setImageBitmap(Utils.getInstance().getCircularBitmapWithWhiteBorder(Utils.getInstance().getBitmapCache().get(""+images),5));
                        }
                    }
                }.execute();
            }
        }else{
            mProfileIV.setImageBitmap(Utils.getInstance().getCircularBitmapWithWhiteBorder(BitmapFactory.decodeResource(getResources(),R.drawable.ic_cyvetix_placeholder),5));
        }
    }


    /**
     * Asks the server to switch the active status with a GET carrying only the auth header; the
     * reply's active_status decides what the checkbox shows.
     */
    private void statusChangeService(){
        Utils.getInstance().customProgressDialog(getActivity());
        StringRequestServices stringRequestServices=new StringRequestServices(Request.Method.GET, Constants.BASE_URL+"/change_status", null,getHeader(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Replies arriving after the fragment is hidden are dropped without touching its
                // views.
                if(isVisible()) {
                    Utils.getInstance().hideDialog();
                    Logger.e(TAG, response);
                    Gson gson = Utils.getInstance().getGson();
                    Type type = new TypeToken<WillingToSpendResponse>() {
                    }.getType();
                    WillingToSpendResponse willingToSpendResponse = gson.fromJson(response, type);
                    // Null means the body parsed to nothing.
                    if (willingToSpendResponse == null) {
                        Utils.getInstance().showSnackBar(mView,getString(R.string.server_not_responding));
                    } else if (willingToSpendResponse.getStatus() == 1) {
                        // Status 1: the server's active_status is taken as the new state.
                        setActiveStatus(willingToSpendResponse.getActive_status());
                    } else {
                        // Any other status puts the checkbox back to the last known state and
                        // shows the server's message.
                        mStatusCB.setChecked(mStatus);
                        Utils.getInstance().showSnackBar(mView,willingToSpendResponse.getMessage());
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.getInstance().hideDialog();
                Logger.e(TAG, error.toString());
                if(isVisible()) {
                    setActiveStatus(mStatus ? 1 : 0);
                }
            }
        });
        // Each attempt waits 10 seconds; the policy reports a retry count of 1.
        stringRequestServices.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 10 * 1000;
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
        // Queued on the shared Volley queue; the response arrives on the main thread.
        Utils.getInstance().getRequestQueue(getActivity()).add(stringRequestServices);
    }

    /**
     * Only 0 counts as inactive; every other value, e.g. 1 or 2, shows the box checked with the
     * active label.
     */
    private void setActiveStatus(Integer active_status) {
        if(active_status==0){
            mStatus=false;
            mStatusCB.setChecked(false);
            mStatusCheckBoxTV.setText(getString(R.string.inactive));
        } else{
            mStatus=true;
            mStatusCB.setChecked(true);
            mStatusCheckBoxTV.setText(getString(R.string.active));
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches clicks on the views wired in initUI.
        switch (v.getId()) {
            case R.id.drawerIndicatorIV:
                // Drawer state is tracked locally, so a drawer opened or closed another way can
                // make the next tap repeat the current state.
                if(mIsDrawerOpen) {
                    mIsDrawerOpen=false;
                    ((MainActivity)getActivity()).mDrawerLayout.closeDrawer(Gravity.LEFT);
                }else{
                    mIsDrawerOpen=true;
                    ((MainActivity)getActivity()).mDrawerLayout.openDrawer(Gravity.LEFT);
                }
                break;
            // Sets the label from the checkbox state, then asks the server, whose reply sets the
            // final checkbox and label.
            case R.id.statusCB:
                if(mStatusCB.isChecked()){
                    mStatusCheckBoxTV.setText(getString(R.string.active));
                }else {
                    mStatusCheckBoxTV.setText(getString(R.string.inactive));
                }
                statusChangeService();
                break;
            case R.id.managePhotoTV:
                // When the stored upload flag is true, a wait message is shown instead of opening
                // the media screen.
                if(Utils.getInstance().getBool("is_upload_completed")){
                    Utils.getInstance().hideKeyBoard(mView.getWindowToken(),getActivity());
                    Utils.getInstance().showSnackBar(mView, getString(R.string.please_wait_photos_uploading));
                }else{
                    openEditMedia();
                }
                break;
            case R.id.editProfileBT:
                // Opens the edit screen with the profile bundle built by setData, replacing this
                // fragment without a back-stack entry.
                if (mBundleProfile != null) {
                    mBundleUpload.putBoolean("isView", true);
                    Fragment regProfile = new RegBecomeCyveTixFragment();
                    regProfile.setArguments(mBundleProfile);
                    launchFragment(regProfile, false);
                }
                break;
            case R.id.deleteProfileBT:
                deleteMyProfileDialog();
                break;
            // The avatar behaves like the manage-photos link.
            case R.id.profileIV:
                if(Utils.getInstance().getBool("is_upload_completed")){
                    Utils.getInstance().hideKeyBoard(mView.getWindowToken(),getActivity());
                    Utils.getInstance().showSnackBar(mView, getString(R.string.please_wait_photos_uploading));
                }else{
                    openEditMedia();
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports a screen view to the app's analytics tracker on every resume.
        setTracker(mAppData.getDefaultTracker(),"Cyvetix View his/her profile Screen");
    }

    /**
     * Opens the upload screen in place of this fragment and adds the change to the back stack so
     * Back returns here.
     */
    private void openEditMedia() {
        mBundleUpload.putBoolean("isView", true);
        Fragment uploadFragment = new UploadImageVideoFragment();
        uploadFragment.setArguments(mBundleUpload);
        launchFragment(uploadFragment, true);
    }

    /**
     * Builds a no-title confirmation dialog with a transparent background and records it in the
     * app-wide dialog list so its visibility is tracked.
     */
    private void deleteMyProfileDialog() {
        final Dialog deleteProfileDialog = new Dialog(getActivity());
        DialogOpened dialogOpened = new DialogOpened();
        dialogOpened.dialog = deleteProfileDialog;
        // Registered before it is shown; both buttons later mark its entry as no longer visible.
        mAppData.mDialogsList.add(dialogOpened);
        deleteProfileDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        deleteProfileDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        deleteProfileDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        deleteProfileDialog.setContentView(R.layout.dialog_delete_profile);
        Button confirmBT = (Button) deleteProfileDialog.findViewById(R.id.confirmBT);
        Button cancelBT = (Button) deleteProfileDialog.findViewById(R.id.cancelBT);
        cancelBT.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (deleteProfileDialog.isShowing()) {
                    deleteProfileDialog.dismiss();
                    // Finds this dialog's entry by identity and sets wasVisible to false.
                    for (DialogOpened dialogOpened : ((AppData) getActivity().getApplicationContext()).mDialogsList) {
                        if (dialogOpened.dialog == deleteProfileDialog) {
                            dialogOpened.wasVisible = false;
                        }
                    }
                }
            }
        });
        confirmBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm dismisses the dialog in the same way as Cancel, then starts the
                // deletion.
                if (deleteProfileDialog.isShowing()) {
                    deleteProfileDialog.dismiss();
                    for (DialogOpened dialogOpened : ((AppData) getActivity().getApplicationContext()).mDialogsList) {
                        if (dialogOpened.dialog == deleteProfileDialog) {
                            dialogOpened.wasVisible = false;
                        }
                    }
                }
                // Without a connection only the connection dialog is shown and nothing is deleted.
                if(Utils.getInstance().isInternetAvailable(getActivity())) {
                    deleteProfileService();
                }else{
                    Utils.getInstance().showConnectionDialog(getActivity());
                }
            }
        });
        deleteProfileDialog.show();
    }

    /**
     * Posts delete_profile with the form from getEmail; on success it clears stored preferences
     * and restarts at the splash screen.
     */
    private void deleteProfileService() {
        Utils.getInstance().customProgressDialog(getActivity());
        // The body is the single field type=1 built by getEmail.
        StringRequestServices stringRequestServices=new StringRequestServices(Request.Method.POST, Constants.BASE_URL+"/delete_profile", getEmail(),getHeader(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if(isVisible()) {
                    Utils.getInstance().hideDialog();
                    Logger.e(TAG, response);
                    Gson gson = Utils.getInstance().getGson();
                    Type type = new TypeToken<DeleteProfileResponse>() {
                    }.getType();
                    DeleteProfileResponse deleteProfileResponse = gson.fromJson(response, type);
                    if (deleteProfileResponse == null) {
                        Utils.getInstance().showSnackBar(mView,getString(R.string.server_not_responding));
                    } else if (deleteProfileResponse.getStatus() == 1) {
                        // Preferences are cleared before the splash screen starts; finishAffinity
                        // then closes every activity of this task so Back cannot return to the
                        // deleted account.
                        Utils.getInstance().clearPref();
                        Intent intent=new Intent(getActivity(),SplashActivity.class);
                        intent.putExtra("isLogin",true);
                        startActivity(intent);
                        getActivity().finishAffinity();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any network failure only shows the connection message; the profile stays on
                // screen.
                if(isVisible()) {
                    Utils.getInstance().hideDialog();
                    Utils.getInstance().showSnackBar(mView,getString(R.string.unable_to_connect_to_server));
                }
            }
        });
        stringRequestServices.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 20 * 1000;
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
     * Request body for deletion: one field named type with value "1".
     */
    private Map<String, String> getEmail(){
        Map<String,String> email=new HashMap<String, String>();
        email.put("type","1");
        return email;
    }
    /**
     * Replaces whatever fragment is in containerFL with fade animations; commitAllowingStateLoss
     * lets the commit proceed even after the activity's state has been saved.
     */
    private void launchFragment(Fragment view,boolean addToBackStack) {
        FragmentManager mFragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
        mFragmentTransaction.setCustomAnimations(R.anim.anim_transition_enter_fade_in, R.anim.anim_transition_exit_fade_out,
                R.anim.anim_transaction_fade_in_pop, R.anim.anim_transaction_fadeout_pop).replace(R.id.containerFL, view);
        if(addToBackStack) {
            mFragmentTransaction.addToBackStack(null);
        }
        mFragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Fetches the profile with language, local time and time zone, and the auth token header; it
     * is also run by pull-to-refresh and by the "refresh_profile" action.
     */
    private void viewProfileService() {
        Utils.getInstance().customProgressDialog(getActivity());
        // Kept in a public field, unlike the other requests.
        mStringRequestServices=new StringRequestServices(Request.Method.POST, Constants.BASE_URL+"/view_profile",getParams(),getHeader(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The spinner and progress dialog are cleared only while visible; a reply after
                // the fragment is hidden changes nothing.
                if(isVisible()) {
                    mSwipeLayout.setRefreshing(false);
                    Utils.getInstance().hideDialog();
                    Logger.e(TAG, response.toString());
                    Gson gson = Utils.getInstance().getGson();
                    Type type = new TypeToken<ViewProfileResponse>() {
                    }.getType();
                    ViewProfileResponse profileResponse = gson.fromJson(response, type);
                    if (profileResponse == null) {
                        Utils.getInstance().showSnackBar(mView,getString(R.string.server_not_responding));
                    } else if (profileResponse.getStatus() == 1) {
                        // For each chat room in the reply, with a signed-in Firebase user, one
                        // OnlineStatusData entry is built from this user's uid to the receiver,
                        // and the list goes to FirebaseTimeStampUpdateService.
                        if(profileResponse.getChatRoomId()!=null && profileResponse.getChatRoomId().size()>0 && FirebaseAuth.getInstance().getCurrentUser()!=null) {
                            ArrayList<OnlineStatusData> list=new ArrayList<>();
                            for(int i=0;i< profileResponse.getChatRoomId().size();i++) {
                                OnlineStatusData data=new OnlineStatusData();
                                data.fromUserID=FirebaseAuth.getInstance().getCurrentUser().getUid();
                                // 5000 is subtracted from the current UTC timestamp before it is
                                // sent.
                                data.timeStamp = Utils.getInstance().getUTCTimestamp()-5000;
                                data.regToken = Utils.getInstance().getString("firebase_token");
                                data.toUserID = profileResponse.getChatRoomId().get(i).getReceiverFirebaseId();
                                data.chatRoomID = profileResponse.getChatRoomId().get(i).getChatRoomId();
                                data.language = Utils.getInstance().getString("lang");
                                list.add(data);
                            }
                            // getActivity is checked again because a response can arrive after the
                            // fragment is detached.
                            if(list!=null && list.size()>0 && getActivity()!=null){
                                Intent intent=new Intent(getActivity(),FirebaseTimeStampUpdateService.class);
                                intent.putParcelableArrayListExtra("list",list);
                                getActivity().startService(intent);
                            }
                        }
                        // Coordinates are stored only when exactly two values arrive: index 1 is
                        // saved as lat and index 0 as long.
                        if(profileResponse!=null && profileResponse.getData()!=null && profileResponse.getData().getCoordinates()!=null && profileResponse.getData().getCoordinates().size()==2){
                            Utils.getInstance().saveString("lat",""+ String.valueOf(profileResponse.getData().getCoordinates().get(1)));
                            Utils.getInstance().saveString("long",""+ String.valueOf(profileResponse.getData().getCoordinates().get(0)));
                        }
                        // setData runs before mDataResponse is set, so onAction sees the new reply
                        // only once the UI and shared lists are updated.
                        setData(profileResponse);
                        mDataResponse=profileResponse;
                    } else {
                        // Non-1 status: the server's message is shown and the earlier data stays.
                        Utils.getInstance().showSnackBar(mView,profileResponse.getMessage());
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(isVisible()) {
                    Utils.getInstance().hideDialog();
                    mSwipeLayout.setRefreshing(false);
                    Utils.getInstance().showSnackBar(mView,getString(R.string.unable_to_connect_to_server));
                }
            }
        });
        mStringRequestServices.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 20 * 1000;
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
        Utils.getInstance().getRequestQueue(getActivity()).add(mStringRequestServices);
    }

    /**
     * Copies a successful reply into the labels, rebuilds mBundleProfile, and rebuilds the AppData
     * language and availability lists in place, so any screen holding those lists sees the new
     * contents.
     */
    private void setData(ViewProfileResponse profileResponse) {
        // The approval state is applied after active_status, so a pending or refused approval
        // shows inactive whatever active_status says.
        setActiveStatus(profileResponse.getData().getIsCyvetixApproved(),profileResponse.getData().getMessage_from_admin(),profileResponse.getData().getActive_status());
        // A null image URL leaves the current avatar as it is.
        if(profileResponse.getData().getImages()!=null){
            setImageProfile(profileResponse.getData().getImages());
        }
        mUsernameTV.setText(profileResponse.getData().getUserName());
        mRegisterOnTV.setText(profileResponse.getData().getCreatedAt());
        MEmailTV.setText(profileResponse.getData().getEmail());
        mMobileNoTv.setText(profileResponse.getData().getPhone());
        mProfileViewCountTV.setText(""+profileResponse.getData().getProfile_view());
        mDatesConfirmedTV.setText(""+profileResponse.getData().getDate_confirmed());
        // A new bundle replaces the old one, so the edit screen always gets the latest values.
        mBundleProfile = new Bundle();
        mBundleProfile.putString("email", profileResponse.getData().getEmail());
        mBundleProfile.putString("phone", profileResponse.getData().getPhone());
        mBundleProfile.putInt("age", profileResponse.getData().getAge());
        mBundleProfile.putInt("gender", profileResponse.getData().getGender());
        mBundleProfile.putInt("drinking", profileResponse.getData().getDrinking());
        mBundleProfile.putInt("smoking", profileResponse.getData().getSmoking());
        mBundleProfile.putString("my_ideal_date", profileResponse.getData().getMyIdealDate());
        mBundleProfile.putString("about_me", profileResponse.getData().getAboutMe());
        mBundleProfile.putInt("min_spend_ph", profileResponse.getData().getMinSpendPh());
        mBundleProfile.putStringArrayList("language", (ArrayList<String>) profileResponse.getData().getLanguage());
        mBundleProfile.putInt("height", profileResponse.getData().getHeight());
        // Same order as the saved preferences: index 1 is latitude, index 0 longitude.
        if(profileResponse.getData().getCoordinates()!=null && profileResponse.getData().getCoordinates().size()==2) {
            mBundleProfile.putDouble("lat",profileResponse.getData().getCoordinates().get(1));
            mBundleProfile.putDouble("long",profileResponse.getData().getCoordinates().get(0));
        }
        mBundleProfile.putBoolean("isEdit",true);
        mBundleProfile.putBoolean("is_main_activity",true);
        // Stores the reply's datum in the app object for screens that read it later.
        mAppData.datum=profileResponse.getDatum();
        mBundleProfile.putBoolean("isView",true);
        // Language list is rebuilt: every resource language unselected, then a replacement entry
        // marked selected for each language in the profile, matched case-insensitively.
        mAppData.mLanguageData.clear();
        initEmptyLanguageList();
        // Nested scan over profile and resource languages; a language absent from the resource
        // array is skipped.
        for(int i=0;i< profileResponse.getData().getLanguage().size();i++){
            for(int j=0;j<this.mAppData.mLanguageData.size();j++){
                if(profileResponse.getData().getLanguage().get(i).equalsIgnoreCase(this.mAppData.mLanguageData.get(j).mLanguage)) {
                    String languagetext = this.mAppData.mLanguageData.get(j).mLanguage;
                    LanguageData languageData = new LanguageData();
                    languageData.mIsSelected = true;
                    languageData.mLanguage = languagetext;
                    this.mAppData.mLanguageData.set(j, languageData);
                }
            }
        }
        // Availability is rebuilt from scratch for each reply, one entry per date.
        mAppData.mAvailabilityTimeSlotData.clear();
        // Midnight today; compared with each date set to midnight to detect today.
        Calendar todayCal = Calendar.getInstance();
        todayCal.set(Calendar.HOUR_OF_DAY, 00);
        todayCal.set(Calendar.MINUTE, 00);
        todayCal.set(Calendar.SECOND, 00);
        todayCal.set(Calendar.MILLISECOND, 00);

        // One Calendar reused for every date; only its month, day and year change per loop.
        Calendar dateCal = Calendar.getInstance();
        dateCal.set(Calendar.HOUR_OF_DAY, 00);
        dateCal.set(Calendar.MINUTE, 00);
        dateCal.set(Calendar.SECOND, 00);
        dateCal.set(Calendar.MILLISECOND, 00);
        // Created only when one of the dates is today, and used by initFalseList only in that
        // case.
        CheckTime checkTime=null;
        for(int i=0;i< profileResponse.getDates().size();i++) {
            AvailabilityTimeSlotData availabilityTimeSlotData = new AvailabilityTimeSlotData();
            availabilityTimeSlotData.mDate = profileResponse.getDates().get(i).getDate();
            boolean isToday;
            // Dates come as three dash-separated parts, month first, then day, then year; the
            // month is made zero-based for Calendar.
            String[] date = profileResponse.getDates().get(i).getDate().split("-");
            dateCal.set(Calendar.MONTH, Integer.parseInt(date[0]) - 1);
            dateCal.set(Calendar.DATE, Integer.parseInt(date[1]));
            dateCal.set(Calendar.YEAR, Integer.parseInt(date[2]));
            // Exact millisecond equality works because both calendars are at midnight with zero
            // milliseconds.
            if (todayCal.getTimeInMillis() == dateCal.getTimeInMillis()) {
                isToday = true;
                // CheckTime gets day, zero-based month and year, matching the Calendar fields set
                // above.
                checkTime = new CheckTime(getActivity(), Integer.parseInt(date[1]), Integer.parseInt(date[0]) - 1, Integer.parseInt(date[2]));
            } else {
                isToday = false;
            }
            // Starts every slot of this date unchecked; for today it keeps only the slots that
            // CheckTime accepts.
            initFalseList(availabilityTimeSlotData, isToday, checkTime);
            for (int j = 0; j < profileResponse.getDates().get(i).getDateID().size(); j++) {
                // A first id of -1 marks the whole date as not free; the other ids for that date
                // are then not applied.
                if(profileResponse.getDates().get(i).getDateID().get(0)==-1){
                    availabilityTimeSlotData.mNotFreeToday=true;
                }else {
                    // Ids below 24 are matched against the AM list, the rest against the PM list;
                    // ids with no slot in the list, such as a slot filtered out for today, are
                    // ignored.
                    if (profileResponse.getDates().get(i).getDateID().get(j) < 24) {
                        for (int k = 0; k < availabilityTimeSlotData.amList.size(); k++) {
                            if (availabilityTimeSlotData.amList.get(k).pos == profileResponse.getDates().get(i).getDateID().get(j)) {
                                AMData amData = availabilityTimeSlotData.amList.get(k);
                                amData.pos = profileResponse.getDates().get(i).getDateID().get(j);
                                amData.isChecked = true;
                                availabilityTimeSlotData.amList.set(k, amData);
                            }
                        }
                    } else {
                        for (int k = 0; k < availabilityTimeSlotData.pmList.size(); k++) {
                            if (availabilityTimeSlotData.pmList.get(k).pos == profileResponse.getDates().get(i).getDateID().get(j)) {
                                PMData pmData = availabilityTimeSlotData.pmList.get(k);
                                pmData.pos = profileResponse.getDates().get(i).getDateID().get(j);
                                pmData.isChecked = true;
                                availabilityTimeSlotData.pmList.set(k, pmData);
                            }
                        }
                    }
                }
            }
            // Added in reply order, so the list order follows the server's date order.
            this.mAppData.mAvailabilityTimeSlotData.add(availabilityTimeSlotData);
        }
    }

    /**
     * Applies active_status first, then lets the approval state override it: 0 pending, 1
     * approved (active_status stays), 2 with the admin's message shown; other values keep the
     * first result.
     */
    private void setActiveStatus(int isCyvetixApproved,String message_from_admin,Integer active_status) {
        setActiveStatus(active_status);
        // Pending: the checkbox is locked off and the pending-photos notice is shown.
        if(isCyvetixApproved==0){
            mStatusCB.setClickable(false);
            mStatusCB.setChecked(false);
            mStatus=false;
            mAdminLL.setVisibility(View.VISIBLE);
            mStatusCheckBoxTV.setText(getString(R.string.inactive));
            mAdminMsgTV.setText(getString(R.string.pending_approval_photos));
            mAdminMsgTitleTV.setVisibility(View.VISIBLE);
        } else if(isCyvetixApproved==1){
            mAdminMsgTV.setText("");
            mAdminMsgTitleTV.setVisibility(View.INVISIBLE);
            mAdminLL.setVisibility(View.GONE);
            mStatusCB.setClickable(true);
        } else if(isCyvetixApproved==2){
            mStatusCB.setClickable(false);
            mStatus=false;
            mAdminLL.setVisibility(View.VISIBLE);
            mAdminMsgTitleTV.setVisibility(View.VISIBLE);
            mStatusCheckBoxTV.setText(getString(R.string.inactive));
            // With no admin message the panel keeps whatever text it already had.
            if(message_from_admin!=null) {
                mAdminMsgTV.setText(message_from_admin);
            }
        }
    }

    /**
     * Form fields for view_profile: language, the device's current time and its time zone, both
     * formatted by Utils.
     */
    private Map<String, String> getParams() {
        Map<String,String> params=new HashMap<String, String>();
        params.put("language",getLanguage());
        params.put("time",Utils.getInstance().getTimeFormat(true));
        params.put("time_zone",Utils.getInstance().getTimeZone());
        return params;
    }


    /**
     * Refills one date's AM and PM lists with unchecked slots from mTimeSlotsAL, each keeping its
     * label index as pos.
     */
    private void initFalseList(AvailabilityTimeSlotData availabilityTimeSlotData,boolean isToday,CheckTime checkTime) {
        availabilityTimeSlotData.amList.clear();
        availabilityTimeSlotData.pmList.clear();
        for (int i = 0; i < mTimeSlotsAL.size(); i++) {
            // Indexes 0 to 23 go to the AM list and 24 onward to the PM list, the same split used
            // when marking the server's ids.
            if (i < 24) {
                // For today, checkTime is non-null, because setData creates it before marking a
                // date as today; only slots it accepts for the current time are added.
                if(isToday) {
                    if (checkTime.checkCurrentTimeRange(Calendar.getInstance().getTimeInMillis(), i)) {
                        AMData amData = new AMData();
                        amData.isChecked = false;
                        amData.pos = i;
                        amData.timeSlotText = mTimeSlotsAL.get(i);
                        availabilityTimeSlotData.amList.add(amData);
                    }
                }else{
                    AMData amData = new AMData();
                    amData.isChecked = false;
                    amData.pos = i;
                    amData.timeSlotText = mTimeSlotsAL.get(i);
                    availabilityTimeSlotData.amList.add(amData);
                }
            } else {
                if(isToday){
                    if (checkTime.checkCurrentTimeRange(Calendar.getInstance().getTimeInMillis(), i)) {
                        PMData pmData = new PMData();
                        pmData.isChecked = false;
                        pmData.pos = i;
                        pmData.timeSlotText = mTimeSlotsAL.get(i);
                        availabilityTimeSlotData.pmList.add(pmData);
                    }
                }else{
                    PMData pmData = new PMData();
                    pmData.isChecked = false;
                    pmData.pos = i;
                    pmData.timeSlotText = mTimeSlotsAL.get(i);
                    availabilityTimeSlotData.pmList.add(pmData);
                }
            }
        }
    }
    /**
     * Every request sends the stored auth token in a header named token.
     */
    private HashMap<String, String> getHeader(){
        HashMap<String, String> header = new HashMap<String, String>();
        header.put("token",Utils.getInstance().getString("auth_token"));
        return header;
    }

    /**
     * Adds one unselected entry per resource language to the shared list, which setData has just
     * cleared.
     */
    private void initEmptyLanguageList() {
        List<String> mLanguageList=Arrays.asList(getResources().getStringArray(R.array.languages));
        for(int i=0;i<mLanguageList.size();i++){
            LanguageData data=new LanguageData();
            data.mIsSelected=false;
            data.mLanguage=mLanguageList.get(i);
            mAppData.mLanguageData.add(data);
        }
    }

    /**
     * Shows the availability update dialog once a profile is loaded and it has seven or fewer
     * dates; before the first reply mDataResponse is null and nothing happens.
     */
    @Override
    public void onAction(String action,String value) {
        if(mDataResponse!=null && mDataResponse.getDates()!=null && mDataResponse.getDates().size()<=7) {
            Utils.getInstance().showAvailabilityUpdateDialog(mView, getActivity(), mAppData, mBundleProfile);
        }
    }

    /**
     * Handles ActionCallBack actions; only "refresh_profile" is acted on, and the switch on the
     * string needs a non-null action.
     */
    @Override
    public void setAction(String action,String value) {
        switch (action){
            case "refresh_profile":
                // Only while visible and attached, since the refresh uses getActivity and writes
                // to the views.
                if(isVisible() && isAdded()) {
                    // Posted to the UI thread because the caller may be on another thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            viewProfileService();
                        }
                    });
                }
                break;
        }
    }
}
