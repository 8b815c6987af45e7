/*
 * Shows a tutorial page about privacy, with Previous and Continue buttons. Previous pops back one
 * step. Continue records that the tutorial is done, clears the whole back stack and replaces the
 * container with SigninFragment, passing on the host flag from the arguments.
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

/**
 * <h1>PrivacyFragment</h1>
 * <p>
 * Tutorial screen about privacy, leading on to sign in.
 * </p>
 */

public class PrivacyFragment extends BaseFragment implements View.OnClickListener {

    /**
     * whether the fragment is hosted by MainActivity
     */
    private boolean mIsMainActivity = false;
    /**
     * The container Continue replaces. It stays R.id.containerFL, since the MainActivity branch
     * assigns the same value.
     */
    private int mFrameContainerID = R.id.containerFL;

    /**
     * on create view method
     *
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_privacy, null);

        Bundle bundle = getArguments();

        if (bundle != null){
            // Only read so it can be handed on to SigninFragment and so the container can be
            // chosen.
            mIsMainActivity = bundle.getBoolean("is_main_activity");
        }

        if (mIsMainActivity){
            mFrameContainerID = R.id.containerFL;
        }

        initUI(view);
        return view;
    }

    /**
     * init ui
     */
    private void initUI(View view) {
        TextView privacy_concern_text = (TextView) view.findViewById(R.id.privacy_concern_text);
        TextView privacy_text = (TextView) view.findViewById(R.id.privacy_text);
        // The concern text uses the regular typeface and the privacy text uses the bold one, both
        // from Utils.
        privacy_concern_text.setTypeface(Utils.getInstance().getTypeFaceRegular(getActivity()));
        privacy_text.setTypeface(Utils.getInstance().getTypeFaceBold(getActivity()));
        Button mPreviousBT = (Button) view.findViewById(R.id.previousBT);
        Button mContinueBT = (Button) view.findViewById(R.id.continueBT);

        mPreviousBT.setOnClickListener(this);
        mContinueBT.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        setTracker(mAppData.getDefaultTracker(), "Privacy Tutorial Screen");
    }

    /**
     * handle on click event
     *
     * @param v
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.previousBT:
                // Returns to the previous tutorial page, if one is on the back stack.
                getActivity().getSupportFragmentManager().popBackStack();
                break;
            case R.id.continueBT:
                Fragment fragment = new SigninFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("is_main_activity", mIsMainActivity);
                fragment.setArguments(bundle);

                // Saved before navigating, so the "is_tut_done" flag is set even if the
                // transaction is lost.
                Utils.getInstance().saveBool("is_tut_done", true);
                // Flag 1 is POP_BACK_STACK_INCLUSIVE and the name is null, so every entry is
                // popped and Back cannot return to the tutorial.
                getActivity().getSupportFragmentManager().popBackStack(null, 1);
                getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations
                        (R.anim.anim_transition_enter_fade_in, R.anim.anim_transition_exit_fade_out).replace(mFrameContainerID, fragment).commitAllowingStateLoss();
                break;
        }
    }
}
