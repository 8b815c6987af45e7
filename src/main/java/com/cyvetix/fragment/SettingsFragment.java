/*
 * Builds the settings screen: it inflates the layout, unlocks the MainActivity drawer, sets the
 * checkboxes from booleans saved through Utils, and sends every tap to one onClick switch keyed by
 * view id. The push, sound and location checkboxes each show a progress dialog and send one
 * request through StringRequestServices on the shared Utils queue. Each reply is parsed with Gson,
 * and on status 1 the value the server reports is saved and the checkbox is set again from it.
 * Navigation rows open other fragments in containerFL and lock the drawer. Delete first asks in a
 * confirmation dialog that is tracked in AppData's dialog list, then clears preferences and
 * restarts at SplashActivity.
 */
package com.cyvetix.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyvetix.R;
import com.cyvetix.activity.MainActivity;
import com.cyvetix.activity.SplashActivity;
import com.cyvetix.application.AppData;
import com.cyvetix.constants.Constants;
import com.cyvetix.data.DialogOpened;
import com.cyvetix.fragment.cyvetix.listing.ChooseLocationFragment;
import com.cyvetix.response.delete.profile.DeleteProfileResponse;
import com.cyvetix.response.willingtospend.WillingToSpendResponse;
import com.cyvetix.services.StringRequestServices;
import com.cyvetix.utility.Logger;
import com.cyvetix.utility.Utils;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

// This class implements settings screen
public class SettingsFragment extends BaseFragment implements OnClickListener {

    /**
     * Tag passed to Logger.e, so the request bodies, replies and errors logged below are marked
     * with this class's full name.
     */
    private static final String TAG = SettingsFragment.class.getName();
    private Button mBtnDelete, mBtnLogout;
    /**
     * Rows that open other screens; mLnrLayoutEditInfo and mEditInfoLL are both looked up from
     * lnrLayoutEditInfo, so they hold the same view.
     */
    private LinearLayout mLnrLayoutChangePasscode,
            mLnrLayoutChangePassword,
            mLnrLayoutChangeLocation,
            mLnrLayoutEditInfo, mSupportMessageLL,
            mChangePasswordLL, mEditInfoLL;
    /**
     * Toggle checkboxes; their checked state comes from saved booleans at start and from each
     * successful server reply after that.
     */
    private CheckBox mPushNotiCB, mSoundVibCB, mCurrentLocationCB;
    private ImageView mDrawerIndicatorIV;
    /**
     * Kept in a field so the network callbacks can anchor their snackbars to this screen after
     * onCreateView returns.
     */
    private View mRootView;
    /**
     * Held in a field so the yes and no listeners can dismiss it and find its entry in the shared
     * dialog list; each call to showConfirmationDialog replaces it with a new dialog.
     */
    private Dialog mDeleteConfirmationDialog;

    /**
     * Inflates the settings layout, unlocks the drawer that the screens opened from here lock, and
     * binds the views. The casts to MainActivity mean this fragment works only when that activity
     * hosts it.
     */
    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        // Inflate view for fragment
        mRootView = inflater.inflate(R.layout.fragment_settings, null);
        ((MainActivity) getActivity()).unlockDrawer();
        // Must finish before the view is returned, because onClick and the request callbacks use
        // the fields it assigns.
        initUI(mRootView);
        return mRootView;
    }

    // Initialize UI Elements
    private void initUI(View mRootView) {
        // Each lookup casts the result, so a missing id or a different widget type in
        // fragment_settings fails here rather than later.
        mBtnDelete = (Button) mRootView.findViewById(R.id.btnDelete);
        mBtnLogout = (Button) mRootView.findViewById(R.id.btnLogout);
        mSupportMessageLL = (LinearLayout) mRootView
                .findViewById(R.id.supportMessageLL);
        mChangePasswordLL = (LinearLayout) mRootView
                .findViewById(R.id.changePasswordLL);
        mLnrLayoutChangePasscode = (LinearLayout) mRootView
                .findViewById(R.id.lnrLayoutChangePasscode);
        mLnrLayoutChangePassword = (LinearLayout) mRootView
                .findViewById(R.id.lnrLayoutChangePassword);
        mLnrLayoutChangeLocation = (LinearLayout) mRootView
                .findViewById(R.id.lnrLayoutChangeLocation);
        mLnrLayoutEditInfo = (LinearLayout) mRootView
                .findViewById(R.id.lnrLayoutEditInfo);
        mEditInfoLL = (LinearLayout) mRootView
                .findViewById(R.id.lnrLayoutEditInfo);
        mSoundVibCB = (CheckBox) mRootView.findViewById(R.id.soundVibCB);
        mCurrentLocationCB = (CheckBox) mRootView
                .findViewById(R.id.currentLocationCB);
        mPushNotiCB = (CheckBox) mRootView.findViewById(R.id.pushNotiCB);
        mDrawerIndicatorIV = (ImageView) mRootView
                .findViewById(R.id.drawerIndicatorIV);
        // Listeners and checkbox states come after every lookup, since both steps use the fields
        // assigned above.
        setListeners(); // Set listeners on views
        setCheckBoxStates(); // Set checkbox states
    }

    /**
     * Reports the screen name "Settings Screen" to the tracker from mAppData on every resume, not
     * only when the fragment is first created.
     */
    @Override
    public void onResume() {
        super.onResume();
        setTracker(mAppData.getDefaultTracker(), "Settings Screen");
    }

    // Set checkbox states from the saved settings
    private void setCheckBoxStates() {
        // Each checkbox mirrors one saved boolean read through Utils.getInstance().
        if (Utils.getInstance().getBool("is_push_enabled"))
            mPushNotiCB.setChecked(true);
        else
            mPushNotiCB.setChecked(false);
        if (Utils.getInstance().getBool("is_app_sound_enabled"))
            mSoundVibCB.setChecked(true);
        else
            mSoundVibCB.setChecked(false);
        // GPS takes priority. The box is checked when is_location_from_gps is true, and cleared
        // only when is_custom_location is true. When both are false, the box keeps the state the
        // layout gave it.
        if (Utils.getInstance().getBool("is_location_from_gps"))
            mCurrentLocationCB.setChecked(true);
        else if (Utils.getInstance().getBool("is_custom_location"))
            mCurrentLocationCB.setChecked(false);

    }

    // Set listeners on views
    private void setListeners() {
        // Every view sends its taps to this fragment's onClick, which picks the action by view id.
        mBtnDelete.setOnClickListener(this);
        mBtnLogout.setOnClickListener(this);
        mSupportMessageLL.setOnClickListener(this);
        mChangePasswordLL.setOnClickListener(this);
        mLnrLayoutChangePasscode.setOnClickListener(this);
        mLnrLayoutChangePassword.setOnClickListener(this);
        mLnrLayoutChangeLocation.setOnClickListener(this);
        mLnrLayoutEditInfo.setOnClickListener(this);
        mEditInfoLL.setOnClickListener(this);
        mDrawerIndicatorIV.setOnClickListener(this);
        mCurrentLocationCB.setOnClickListener(this);
        mSoundVibCB.setOnClickListener(this);
        mPushNotiCB.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Ids with no matching case fall through the switch and do nothing.
        switch (v.getId()) {
            case R.id.drawerIndicatorIV: // Opens or closes drawer menu
                // Closes the left drawer when it is open and opens it otherwise, using the
                // activity's public mDrawerLayout.
                if (((MainActivity) getActivity()).mDrawerLayout
                        .isDrawerOpen(Gravity.LEFT)) {
                    ((MainActivity) getActivity()).mDrawerLayout
                            .closeDrawer(Gravity.LEFT);
                } else {
                    ((MainActivity) getActivity()).mDrawerLayout
                            .openDrawer(Gravity.LEFT);
                }
                break;

            case R.id.lnrLayoutChangePassword: // Go to change password screen
                // Each screen opened from here locks the drawer afterwards; onCreateView unlocks
                // it again when this screen's view is built.
                launchFragment(getActivity(), R.id.containerFL,
                        new ChangePasswordFragment(), true);
                ((MainActivity) getActivity()).lockDrawer();
                break;

            case R.id.pushNotiCB: // Enable/disable push notification
                // Both branches pass 2, so every tap requests /notification/2 and the reply
                // decides the new push state. The checkbox has already toggled itself on click,
                // and only a status-1 reply sets it again from the saved value.
                if (Utils.getInstance().getBool("is_push_enabled")) {
                    pushNotificationAndLogoutService(2);
                } else {
                    pushNotificationAndLogoutService(2);
                }
                break;

            case R.id.soundVibCB: // Enable/disable app sound
                // The current checkbox state is not sent; the sound reply alone decides what is
                // saved and shown.
                appSoundEnableDisableService();
                break;

            case R.id.currentLocationCB: // Switch between current and custom location
                // The request body comes from the saved location flag rather than from the
                // checkbox's state after the click.
                currentLocationService();
                break;

            case R.id.supportMessageLL: // Go to support message screen
                launchFragment(getActivity(), R.id.containerFL,
                        new SupportMessageFragment(), true);
                ((MainActivity) getActivity()).lockDrawer();
                break;

            case R.id.lnrLayoutEditInfo: // Go to edit profile screen
                launchFragment(getActivity(), R.id.containerFL,
                        new EditInfoFragment(), true);
                ((MainActivity) getActivity()).lockDrawer();
                break;

            case R.id.lnrLayoutChangeLocation: // Go to Location Fragment

                ((MainActivity) getActivity()).isLocationFromSettings = true;
                Bundle bundle = new Bundle();
                bundle.putBoolean("is_settings", true);
                Fragment fragment = new ChooseLocationFragment();
                fragment.setArguments(bundle);
                // Unlike the other rows, this one passes false as the last launchFragment
                // argument.
                launchFragment(getActivity(), R.id.containerFL, fragment,
                        false);
                ((MainActivity) getActivity()).lockDrawer();
                break;
            case R.id.lnrLayoutChangePasscode: // Go to passcode fragment
                launchFragment(getActivity(), R.id.containerFL,
                        new ChangePasscodeFragment(), true);
                ((MainActivity) getActivity()).lockDrawer();
                break;
            case R.id.btnLogout: // Logout from app
                ((MainActivity) getActivity()).showLogoutDialog();
                break;
            case R.id.btnDelete: // Delete profile
                // Deleting needs confirmation; deleteProfileService runs only from the dialog's
                // yes button.
                showConfirmationDialog();
                break;
        }
    }

    // Current location enable/disable service
    private void currentLocationService() {
        // The progress dialog shown here is hidden by either callback, but only while the fragment
        // is visible.
        Utils.getInstance().customLocationProgressDialog(getActivity());
        // POSTs the saved location mode to /current_location with the headers from Utils. The
        // reply's is_current_location value decides which of the two location flags is saved.
        StringRequestServices stringRequestServices = new StringRequestServices(
                Request.Method.POST,
                Constants.BASE_URL + "/current_location",
                getCurrentLocationBody(), Utils.getInstance().getHeader(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Both callbacks do nothing once the fragment is no longer visible, which
                        // includes leaving the progress dialog up. getString needs an attached
                        // fragment, so it is not called after the user leaves.
                        if (isVisible()) {
                            Utils.getInstance().hideDialog();
                            Logger.e(TAG, "CURRENT LOCATION Response ==> "
                                    + response);
                            WillingToSpendResponse willingSpendResponse;
                            Gson gson = Utils.getInstance().getGson();
                            Type type = new TypeToken<WillingToSpendResponse>() {
                            }.getType();
                            // A null result, which Gson gives for an empty body, is reported as a
                            // connection failure rather than dereferenced.
                            willingSpendResponse = gson.fromJson(response, type);
                            if (willingSpendResponse == null) {
                                Utils.getInstance().showSnackBar(
                                        mRootView,
                                        getString(R.string.unable_to_connect_to_server));
                            } else if (willingSpendResponse.getStatus() == 1) {
                                // The two flags are always saved as opposites. For example,
                                // is_current_location 0 saves is_custom_location=true and
                                // is_location_from_gps=false, and the checkbox is then cleared.
                                if (willingSpendResponse.getIs_current_location() == 0) {
                                    Utils.getInstance().saveBool(
                                            "is_custom_location", true);
                                    Utils.getInstance().saveBool(
                                            "is_location_from_gps",
                                            false);
                                } else {
                                    Utils.getInstance().saveBool(
                                            "is_custom_location", false);
                                    Utils.getInstance().saveBool(
                                            "is_location_from_gps",
                                            true);
                                }
                                // The checkbox is read back from storage, so it shows what was
                                // saved and not what the click left it as.
                                mCurrentLocationCB.setChecked(Utils
                                        .getInstance().getBool(
                                                "is_location_from_gps"));
                            } else {
                                // On a status other than 1 the server's message is shown, the
                                // saved flags stay as they were, and the checkbox keeps the state
                                // from the click.
                                Utils.getInstance().showSnackBar(mRootView,
                                        willingSpendResponse.getMessage());
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (isVisible()) {
                    Utils.getInstance().hideDialog();
                    Logger.e(TAG, "CURRENT LOCATION Error ==> "
                            + error.toString());
                    // A failed request only shows a snackbar; the saved flags and the checkbox
                    // stay as they were.
                    Utils.getInstance().showSnackBar(mRootView,
                            getString(R.string.unable_to_connect_to_server));
                }
            }
        });
        // Each request waits 10000 ms; retry rethrows the error so the request is not repeated, and
        // the count reported is 1.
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
        // Uses the shared request queue from Utils, like the other services.
        Utils.getInstance().getRequestQueue(getActivity()).add(stringRequestServices);
    }

    // Current location parameters
    private Map<String, String> getCurrentLocationBody() {

        // Maps the saved flag to a string form value. For example, is_location_from_gps true sends
        // is_current_location=1, and false, including never saved, sends 0.
        Map<String, String> mMap = new HashMap<>();
        if (Utils.getInstance().getBool("is_location_from_gps"))
            mMap.put("is_current_location", "1");
        else
            mMap.put("is_current_location", "0");
        Logger.e(TAG, "Request Body==>" + mMap.toString());
        return mMap;
    }

    // Enable/disable app sound service
    private void appSoundEnableDisableService() {
        // GETs /app_sound with no body. The reply's is_app_sound value of 0 saves sound as
        // disabled, and any other value saves it as enabled.
        Utils.getInstance().customLocationProgressDialog(getActivity());
        StringRequestServices stringRequestServices = new StringRequestServices(
                Request.Method.GET, Constants.BASE_URL + "/app_sound",
                null, Utils.getInstance().getHeader(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (isVisible()) {
                    Utils.getInstance().hideDialog();
                    Logger.e(TAG, "APP SOUND ENABLE DISABLE Response ==> "
                            + response);
                    WillingToSpendResponse willingSpendResponse;
                    Gson gson = Utils.getInstance().getGson();
                    Type type = new TypeToken<WillingToSpendResponse>() {
                    }.getType();
                    willingSpendResponse = gson.fromJson(response, type);
                    if (willingSpendResponse == null) {
                        Utils.getInstance().showSnackBar(
                                mRootView,
                                getString(R.string.unable_to_connect_to_server));
                    } else if (willingSpendResponse.getStatus() == 1) {
                        // Only 0 means disabled, so a reply of 2, for instance, still enables
                        // sound.
                        if (willingSpendResponse.getIs_app_sound() == 0) {
                            Utils.getInstance().saveBool(
                                    "is_app_sound_enabled", false);
                        } else {
                            Utils.getInstance().saveBool(
                                    "is_app_sound_enabled", true);
                        }
                        // Set again from the saved value so the box matches storage and not the
                        // click.
                        mSoundVibCB.setChecked(Utils.getInstance().getBool(
                                "is_app_sound_enabled"));
                    } else {
                        Utils.getInstance().showSnackBar(mRootView,
                                willingSpendResponse.getMessage());
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (isVisible()) {
                    Utils.getInstance().hideDialog();
                    Logger.e(TAG, "APP SOUND ENABLE DISABLE Error ==> "
                            + error.toString());
                    Utils.getInstance().showSnackBar(mRootView,
                            getString(R.string.unable_to_connect_to_server));
                }
            }
        });
        // Same policy as the location request: one 10000 ms attempt, with retry rethrowing the
        // error so Volley does not resend.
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
     * The argument becomes the last path segment, so 2 requests BASE_URL + "/notification/2". It
     * is also checked in the reply handler to decide whether the push flag is saved.
     */
    private void pushNotificationAndLogoutService(
            final int logoutOrPushEnableDisable) {
        Utils.getInstance().customLocationProgressDialog(getActivity());
        StringRequestServices stringRequestServices = new StringRequestServices(
                Request.Method.GET,
                Constants.BASE_URL + "/notification/"
                        + logoutOrPushEnableDisable, null,
                Utils.getInstance().getHeader(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (isVisible()) {
                    Utils.getInstance().hideDialog();
                    Logger.e(TAG, "PushNot Response ==> " + response);
                    WillingToSpendResponse willingSpendResponse;
                    Gson gson = Utils.getInstance().getGson();
                    Type type = new TypeToken<WillingToSpendResponse>() {
                    }.getType();
                    willingSpendResponse = gson.fromJson(response, type);
                    if (willingSpendResponse == null) {
                        Utils.getInstance().showSnackBar(
                                mRootView,
                                getString(R.string.unable_to_connect_to_server));
                    } else if (willingSpendResponse.getStatus() == 1) {
                        // Only the value 2 stores the push state from the reply's notofication
                        // field: 0 disables, anything else enables.
                        if (logoutOrPushEnableDisable == 2) {
                            if (willingSpendResponse.getNotofication() == 0) {
                                Utils.getInstance().saveBool(
                                        "is_push_enabled", false);
                            } else {
                                Utils.getInstance().saveBool(
                                        "is_push_enabled", true);
                            }
                        }
                        // Outside the value check, so the checkbox is set from the saved push flag
                        // after any status-1 reply.
                        mPushNotiCB.setChecked(Utils.getInstance().getBool(
                                "is_push_enabled"));
                    } else {
                        Utils.getInstance().showSnackBar(mRootView,
                                willingSpendResponse.getMessage());
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (isVisible()) {
                    Utils.getInstance().hideDialog();
                    Logger.e(TAG, "PushNot Error ==> " + error.toString());
                    Utils.getInstance().showSnackBar(mRootView,
                            getString(R.string.unable_to_connect_to_server));
                }
            }
        });
        // One 10000 ms attempt; retry rethrows, so a timeout goes straight to the error listener.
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
     * Showing confirmation dialog to confirm to delete or not.
     */
    private void showConfirmationDialog() {
        // Builds a new dialog on each call and overwrites mDeleteConfirmationDialog, which the
        // listeners below read when tapped.
        mDeleteConfirmationDialog = new Dialog(getActivity());

        DialogOpened dialogOpened = new DialogOpened();
        dialogOpened.dialog = mDeleteConfirmationDialog;
        // Adds the dialog to the application-wide mDialogsList; the yes and no handlers search
        // this list by reference to mark it no longer visible.
        mAppData.mDialogsList.add(dialogOpened);

        // Slide animation style, with a transparent ColorDrawable(0) background so that only the
        // layout's own shape shows.
        mDeleteConfirmationDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        mDeleteConfirmationDialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(0));
        // Not cancelable, so the back key and outside taps leave it open and only yes or no close
        // it.
        mDeleteConfirmationDialog.setCancelable(false);
        mDeleteConfirmationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Reuses the dialog_internet_not_avail layout: the close icon is hidden, yes and no are
        // shown, and the title and message are replaced with the delete texts.
        mDeleteConfirmationDialog
                .setContentView(R.layout.dialog_internet_not_avail);

        Button noBT = (Button) mDeleteConfirmationDialog
                .findViewById(R.id.noBT);
        Button yesBT = (Button) mDeleteConfirmationDialog
                .findViewById(R.id.yesBT);
        TextView dialogMessageTV = (TextView) mDeleteConfirmationDialog
                .findViewById(R.id.dialogMessageTV);

        ImageView closeBT = (ImageView) mDeleteConfirmationDialog
                .findViewById(R.id.closeBT);
        TextView dialogTitleTV = (TextView) mDeleteConfirmationDialog
                .findViewById(R.id.dialogTitleTV);
        closeBT.setVisibility(View.INVISIBLE);
        noBT.setVisibility(View.VISIBLE);
        yesBT.setVisibility(View.VISIBLE);

        dialogTitleTV.setText(getString(R.string.delete_your_account));
        dialogMessageTV.setText(getString(R.string.delete_confirm_message));

        yesBT.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses and updates the list only when the dialog is showing; the entry is
                // matched by identity with this dialog.
                if (mDeleteConfirmationDialog.isShowing()) {
                    mDeleteConfirmationDialog.dismiss();
                    for (DialogOpened dialogOpened : ((AppData) getActivity().getApplicationContext()).mDialogsList) {
                        if (dialogOpened.dialog == mDeleteConfirmationDialog) {
                            dialogOpened.wasVisible = false;
                        }
                    }
                }

                // Runs even if the dialog was not showing, so every tap on yes sends a delete
                // request.
                deleteProfileService();
            }
        });

        noBT.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // No only closes the dialog and marks its list entry; nothing is sent.
                if (mDeleteConfirmationDialog.isShowing()) {
                    mDeleteConfirmationDialog.dismiss();
                    for (DialogOpened dialogOpened : ((AppData) getActivity().getApplicationContext()).mDialogsList) {
                        if (dialogOpened.dialog == mDeleteConfirmationDialog) {
                            dialogOpened.wasVisible = false;
                        }
                    }
                }
            }
        });

        mDeleteConfirmationDialog.show();
    }

    /**
     * Calling delete profile service to delete user profile.
     */
    private void deleteProfileService() {
        // Uses customProgressDialog rather than the customLocationProgressDialog used by the
        // toggles; hideDialog closes it in either callback.
        Utils.getInstance().customProgressDialog(getActivity());
        // Sends the map from getEmail with the headers, with a 20000 ms timeout set below.
        StringRequestServices stringRequestServices = new StringRequestServices(
                Request.Method.GET, Constants.BASE_URL + "/delete_profile",
                getEmail(), Utils.getInstance().getHeader(), new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                if (isVisible()) {
                    Utils.getInstance().hideDialog();
                    Logger.e(TAG, response);
                    DeleteProfileResponse deleteProfileResponse;
                    Gson gson = Utils.getInstance().getGson();
                    Type type = new TypeToken<DeleteProfileResponse>() {
                    }.getType();
                    deleteProfileResponse = gson.fromJson(response, type);
                    // A null parse is reported with server_not_responding, unlike the toggles,
                    // which use unable_to_connect_to_server.
                    if (deleteProfileResponse == null) {
                        Utils.getInstance().showSnackBar(mRootView, getString(R.string.server_not_responding));
                    } else if (deleteProfileResponse.getStatus() == 1) {
                        // The order matters: preferences are cleared before SplashActivity starts
                        // with isLogin=true, then finishAffinity finishes this activity and those
                        // below it in the task with the same affinity, so back cannot reach the
                        // deleted account's screens.
                        Utils.getInstance().clearPref();
                        Intent intent = new Intent(getActivity(), SplashActivity.class);
                        intent.putExtra("isLogin", true);
                        startActivity(intent);
                        getActivity().finishAffinity();
                    } else {
                        Utils.getInstance().showSnackBar(mRootView, deleteProfileResponse.getMessage());
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Unlike the other services, the error is not logged; only the dialog is hidden
                // and a snackbar shown.
                if (isVisible()) {
                    Utils.getInstance().hideDialog();
                    Utils.getInstance().showSnackBar(mRootView, getString(R.string.unable_to_connect_to_server));
                }
            }
        });
        // Twice the toggles' timeout, 20000 ms, still with no retry, because retry rethrows.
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
        Utils.getInstance().getRequestQueue(getActivity()).add(stringRequestServices);
    }

    // Delete profile request parameters
    private Map<String, String> getEmail() {
        // Despite the method name, the only parameter is type=2; no email value is added.
        Map<String, String> email = new HashMap<>();
        email.put("type", "2");

        return email;
    }
}
