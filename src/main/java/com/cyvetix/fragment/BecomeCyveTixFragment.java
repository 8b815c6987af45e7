/*
 * Tutorial screen offering to skip or continue. Skip records that the tutorial is done and swaps
 * in SigninFragment without a back-stack entry. Continue pushes DateFragment so that back returns
 * here. Both go through a local launchFragment that always marks the target as not running inside
 * the main activity.
 */
package com.cyvetix.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cyvetix.R;
import com.cyvetix.utility.Utils;

public class BecomeCyveTixFragment extends BaseFragment implements View.OnClickListener {

    private final String TAG = BecomeCyveTixFragment.class.getName();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflating with a null parent means the root view's layout parameters from XML are not
        // applied.
        View mRootView = inflater.inflate(R.layout.activity_become_cyvetix_tutorial, null);

        initUI(mRootView);

        return mRootView;
    }

    private void initUI(View mRootView) {


        TextView mRegistrationFreeTV = (TextView) mRootView.findViewById(R.id.registrationFreeTV);
        TextView mSpiceUpQuickTV = (TextView) mRootView.findViewById(R.id.spiceUpQuickTV);
        TextView mBodyTV = (TextView) mRootView.findViewById(R.id.bodyTV);

        mBodyTV.setTypeface(Utils.getInstance().getTypeFaceRegular(getActivity()));
        mSpiceUpQuickTV.setTypeface(Utils.getInstance().getTypeFaceBold(getActivity()));
        mRegistrationFreeTV.setTypeface(Utils.getInstance().getTypeFaceBold(getActivity()));

        Button mSkipBT = (Button) mRootView.findViewById(R.id.skipBT);
        Button mContinueBT = (Button) mRootView.findViewById(R.id.continueBT);

        mSkipBT.setOnClickListener(this);
        mContinueBT.setOnClickListener(this);



    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            // Saving is_tut_done before leaving means the flag is recorded even if the sign-in
            // screen is never completed.
            case R.id.skipBT:

                Utils.getInstance().saveBool("is_tut_done", true);

                // No back-stack entry, so back from sign-in does not return to the tutorial.
                launchFragment(new SigninFragment(), false);

                break;

            case R.id.continueBT:

                launchFragment(new DateFragment(), true);

                break;

            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning to this screen logs another screen view.
        setTracker(mAppData.getDefaultTracker(), TAG);
    }

    /**
     * Differs from the base class's four-argument launchFragment. It always targets containerFL on
     * getActivity(), has no null guard, sets only enter and exit animations, and overwrites any
     * arguments the fragment already had.
     */
    private void launchFragment(Fragment fragment, boolean addToBackStack) {

        Bundle mBundle = new Bundle();

        boolean mIsMainActivity = false;

        // Always false here, so SigninFragment and DateFragment are told they were opened outside
        // the main activity.
        mBundle.putBoolean("is_main_activity", mIsMainActivity);

        fragment.setArguments(mBundle);

        FragmentManager mFragmentManager = getActivity().getSupportFragmentManager();

        FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();

        int mFrameContainerID = R.id.containerFL;

        mFragmentTransaction.setCustomAnimations(R.anim.anim_transition_enter_fade_in, R.anim.anim_transition_exit_fade_out)
                .replace(mFrameContainerID, fragment);

        if (addToBackStack)
            mFragmentTransaction.addToBackStack(null);

        mFragmentTransaction.commitAllowingStateLoss();
    }
}
