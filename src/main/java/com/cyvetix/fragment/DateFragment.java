/*
 * One page of a tutorial sequence that styles its title and body text and offers two buttons.
 * Previous pops the back stack. Continue replaces the container with PrivacyFragment, passes on
 * the same is_main_activity flag, and adds the step to the back stack so back returns here.
 */
package com.cyvetix.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cyvetix.R;
import com.cyvetix.utility.Utils;

public class DateFragment extends BaseFragment implements View.OnClickListener {

    private boolean mIsMainActivity = false;
    private int mFrameContainerID = R.id.containerFL;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_date_tutorial, null);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Bundle.getBoolean yields false when the key is missing, so an absent flag behaves
            // like a null bundle.
            mIsMainActivity = bundle.getBoolean("is_main_activity");
        }
        if (mIsMainActivity) {
            // The default and this branch both use containerFL, so the container is the same
            // whatever the flag.
            mFrameContainerID = R.id.containerFL;
        }
        initUI(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        setTracker(mAppData.getDefaultTracker(), "Date Tutorial Screen");
    }

    private void initUI(View view) {
        TextView mTitleTV, mBodyTV;
        mTitleTV = (TextView) view.findViewById(R.id.titleTV);
        mBodyTV = (TextView) view.findViewById(R.id.bodyTV);
        mTitleTV.setTypeface(Utils.getInstance().getTypeFaceBold(getActivity()));
        mBodyTV.setTypeface(Utils.getInstance().getTypeFaceRegular(getActivity()));
        Button mPreviousBT, mContinueBT;
        mPreviousBT = (Button) view.findViewById(R.id.previousBT);
        mContinueBT = (Button) view.findViewById(R.id.continueBT);
        mPreviousBT.setOnClickListener(this);
        mContinueBT.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.previousBT:
                getActivity().getSupportFragmentManager().popBackStack();
                break;
            case R.id.continueBT:
                Fragment fragment = new PrivacyFragment();
                Bundle bundle = new Bundle();
                // Forwards the flag unchanged so the next tutorial page receives the same value.
                bundle.putBoolean("is_main_activity", mIsMainActivity);
                fragment.setArguments(bundle);
                getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.
                                anim_transition_enter_fade_in, R.anim.anim_transition_exit_fade_out)
                        .replace(mFrameContainerID, fragment).addToBackStack(null)
                        .commitAllowingStateLoss();

                break;
        }
    }
}
