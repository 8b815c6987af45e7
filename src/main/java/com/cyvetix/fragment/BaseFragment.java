/*
 * Common base for the app's fragments. It supplies the shared AppData and a DBHelper on
 * "message_count_db", back-stack and fragment-replacement helpers, preference lookups and
 * analytics screen tracking. The hooks resetAll, getSelectedData, getSelectedList and
 * onFragmentResult do nothing here, so subclasses override only what they need.
 */
package com.cyvetix.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.cyvetix.R;
import com.cyvetix.application.AppData;
import com.cyvetix.database.DBHelper;
import com.cyvetix.utility.Utils;

public class BaseFragment<T> extends Fragment {

    public AppData mAppData;
    public DBHelper dbHelper;

    public void resetAll() {


    }

    public T getSelectedData(){ return null; }

    public  T getSelectedList(){ return null; }

    public void onFragmentResult(int requestCode, int resultCode, Object data) {


    }

    /**
     * Pops the back stack unless containerFL holds PasscodeLockerFragment, so back cannot dismiss
     * the passcode screen.
     */
    public void onBackPressed() {

        if (!(getActivity().getSupportFragmentManager().findFragmentById(R.id.containerFL) instanceof PasscodeLockerFragment)) {

            getActivity().getSupportFragmentManager().popBackStack();
        }

    }

    /**
     * Runs before subclasses touch mAppData or dbHelper, so those fields are set by the time
     * onCreateView runs.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Assumes the application class is AppData; any other application context makes this cast
        // throw.
        mAppData = (AppData) getActivity().getApplicationContext();

        dbHelper = new DBHelper(getActivity(), "message_count_db");

    }

    public void popBackStack() {

        getActivity().getSupportFragmentManager().popBackStack();

    }

    /**
     * Works on the activity passed in rather than getActivity(), and silently does nothing when it
     * is null.
     */
    public void launchFragment(FragmentActivity activity, int frameContainerID, Fragment fragment, boolean addToBackStack) {

        if (activity != null && activity.getSupportFragmentManager() != null) {

            FragmentManager mFragmentManager = activity.getSupportFragmentManager();

            FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();

            // The four animations cover enter, exit, pop-enter and pop-exit, so going back also
            // fades.
            mFragmentTransaction.setCustomAnimations(R.anim.anim_transition_enter_fade_in, R.anim.anim_transition_exit_fade_out, R.anim.anim_transaction_fade_in_pop, R.anim.anim_transaction_fadeout_pop)
                    .replace(frameContainerID, fragment);

            if (addToBackStack)
                mFragmentTransaction.addToBackStack(null);

            // Commits even after the activity has saved its state, trading a possible lost
            // transaction for not throwing.
            mFragmentTransaction.commitAllowingStateLoss();
        }
    }

    public int getUserType(){

        return Utils.getInstance().getInt("my_choice");
    }

    public String getLanguage(){

        return Utils.getInstance().getString("lang");

    }

    /**
     * Sends one screen-view hit, named by the caller's tag, each time it is called.
     */
    public void setTracker(Tracker mTracker, String TAG) {

        mTracker.setScreenName(TAG);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

    }


}
