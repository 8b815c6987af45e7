/*
 * Acts when a countdown ends. It closes whatever the activity has open: bottom sheets of a
 * ChattingFragment, every showing dialog tracked in the application's dialog list, and the
 * MainActivity left drawer, which is then locked. It then swaps a PasscodeLockerFragment into the
 * given container and adds that change to the back stack. The swap is skipped if the activity is
 * destroyed, a locker already occupies the container, or the application flags settings or gallery
 * as open.
 */
package com.cyvetix.utility;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;

import com.cyvetix.R;
import com.cyvetix.activity.MainActivity;
import com.cyvetix.application.AppData;
import com.cyvetix.data.DialogOpened;
import com.cyvetix.fragment.ChattingFragment;
import com.cyvetix.fragment.PasscodeLockerFragment;

public class MyCountDownTimer extends CountDownTimer {

    /**
     * The container id is used both to find the fragment currently shown and as the target of the
     * replace.
     */
    private int mFrameLayout;
    private AppCompatActivity mActivity;
    private AppData mAppData;

    public MyCountDownTimer(long millisInFuture, long countDownInterval, AppCompatActivity mActivity, int frameLayout) {
        super(millisInFuture, countDownInterval);
        this.mActivity = mActivity;
        mFrameLayout = frameLayout;
        // The application context must be an AppData; any other type throws ClassCastException
        // here, at construction.
        mAppData = (AppData) mActivity.getApplicationContext();
    }

    /**
     * Ticks are ignored; only the end of the countdown triggers anything.
     */
    @Override
    public void onTick(long l) {
    }

    @Override
    public void onFinish() {
        // The fragment is read before anything changes and is reused below to avoid stacking a
        // second locker on an existing one.
        Fragment currentFr = mActivity.getSupportFragmentManager().findFragmentById(mFrameLayout);

        if (currentFr instanceof ChattingFragment) {
            ((ChattingFragment) currentFr).dismissBottomSheets();
        }

        for (DialogOpened opened : mAppData.mDialogsList) {
            if (opened != null && opened.dialog != null
                    && opened.dialog.isShowing()) {
                opened.dialog.dismiss();
            }
        }

        if (mActivity instanceof MainActivity && ((MainActivity) mActivity).mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            ((MainActivity) mActivity).mDrawerLayout.closeDrawer(Gravity.LEFT);
            ((MainActivity) mActivity).lockDrawer();
        }

        if (mActivity != null && !mActivity.isDestroyed() && !(currentFr instanceof PasscodeLockerFragment) && !mAppData.isSettingsOrGalleryOpened) {
            Bundle bundle = new Bundle();
            // Tells the locker whether it sits on top of MainActivity.
            if (mActivity instanceof MainActivity) bundle.putBoolean("is_main_activity", true);
            else bundle.putBoolean("is_main_activity", false);
            // The drawer stays locked while the locker is up, whether it was open or not.
            if (mActivity instanceof MainActivity) ((MainActivity) mActivity).lockDrawer();

            PasscodeLockerFragment passcodeLockerFragment = new PasscodeLockerFragment();
            passcodeLockerFragment.setArguments(bundle);
            // commitAllowingStateLoss lets the swap proceed even after the activity has saved its
            // state, and addToBackStack lets a back press pop the locker.
            mActivity.getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.anim_transition_enter_fade_in, R.anim.anim_transition_exit_fade_out,
                            R.anim.anim_transaction_fade_in_pop, R.anim.anim_transaction_fadeout_pop)
                    .replace(mFrameLayout, passcodeLockerFragment).addToBackStack(null).commitAllowingStateLoss();
        }
    }

}
