/*
 * Lets the user pick one of three answers for smoking and one for drinking by tapping six text
 * views; the chosen view is shown in red on a white circle. onCreateView inflates the layout,
 * reads the is_main_activity flag, looks up the fragment in the container and calls initUI to bind
 * the views and listeners. Each tap, or each call to setSmoking or setDrinking, goes through
 * smokingSelection or drinkinSelection. These clear their row, then either push the code into a
 * RegBecomeCyveTixFragment or store it in a map sent to the target fragment. onSaveInstanceState
 * and onResume together park and restore the target fragment.
 */
package com.cyvetix.fragment.profile.registration;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvetix.R;
import com.cyvetix.fragment.BaseFragment;

import java.util.HashMap;

public class SmokingDrinkingFragment extends BaseFragment implements View.OnClickListener {



    /**
     * Root view inflated in onCreateView; initUI looks up all six text views inside it, so initUI
     * can only run after inflation.
     */
    private View mView;
    private TextView mDrinkingYesTV, mDrinkingNoTV, mDrinkingOccassionallyTV;
    private TextView mSmokingYesTV, mSmokingNoTV, mSmokingOccassionallyTV;
    /**
     * Fragment found in the container when the view is created; when it is a
     * RegBecomeCyveTixFragment, selections are set on it directly and the target fragment is not
     * used.
     */
    private Fragment MRegProfile;
    private boolean mIsMainActivity = false;
    private int mContainerID = R.id.containerFL;
    /**
     * Holds the latest codes under the keys "smoking" and "drinking". The whole map is sent on
     * each change, so once both rows have been picked the receiver sees both answers together.
     */
    private HashMap<String, Integer> mSmokingDrinkingVal;
    /**
     * Target fragment and request code parked by onSaveInstanceState and handed back by onResume;
     * null means nothing is waiting to be restored.
     */
    private Fragment mClearedTarget;
    private int mClearedTargetRequestCode;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.smoking_drinking_fragment, null);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mIsMainActivity = bundle.getBoolean("is_main_activity");
        }
        if (mIsMainActivity) {
            mContainerID = R.id.containerFL;
        }
        // Whatever fragment currently fills the container decides where selections go: a
        // RegBecomeCyveTixFragment gets them directly, otherwise the target fragment receives a
        // result map.
        MRegProfile = getActivity().getSupportFragmentManager().findFragmentById(mContainerID);
        initUI();
        return mView;
    }

    private void initUI() {
        mDrinkingYesTV = (TextView) mView.findViewById(R.id.yesDrinkingTV);
        mDrinkingNoTV =(TextView) mView.findViewById(R.id.noDrinkingTV);
        mDrinkingOccassionallyTV = (TextView) mView.findViewById(R.id.occasionallyDrinkingTV);
        mSmokingYesTV = (TextView) mView.findViewById(R.id.yesSmokingTV);
        mSmokingNoTV = (TextView) mView.findViewById(R.id.noSmokingTV);
        mSmokingOccassionallyTV = (TextView) mView.findViewById(R.id.occasionallySmokingTV);

        mSmokingNoTV.setOnClickListener(this);
        mSmokingYesTV.setOnClickListener(this);
        mSmokingOccassionallyTV.setOnClickListener(this);
        mDrinkingOccassionallyTV.setOnClickListener(this);
        mDrinkingNoTV.setOnClickListener(this);
        mDrinkingYesTV.setOnClickListener(this);
        // The map is created anew on each onCreateView, so a rebuilt view starts with no stored
        // answers.
        mSmokingDrinkingVal=new HashMap<>();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The Bundle is not written to and super is not called; clearing the target here keeps the
        // restored fragment from holding a reference to a target that may no longer exist.
        // The target is kept here and set again in onResume if this instance comes back.
        mClearedTarget = getTargetFragment();
        mClearedTargetRequestCode = getTargetRequestCode();
        setTargetFragment(null, -1);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mClearedTarget != null) {
            setTargetFragment(mClearedTarget, mClearedTargetRequestCode);
            mClearedTarget = null;
        }
    }

    @Override
    public void onClick(View v) {
        // Each view id selects its row and a code: 1 for yes, 2 for no, 3 for occasionally. Ids
        // not listed here are ignored.
        switch (v.getId()) {
            case R.id.yesSmokingTV:
                smokingSelection(mSmokingYesTV, 1, false);
                break;

            case R.id.noSmokingTV:
                smokingSelection(mSmokingNoTV, 2, false);
                break;

            case R.id.occasionallySmokingTV:
                smokingSelection(mSmokingOccassionallyTV, 3, false);
                break;

            case R.id.yesDrinkingTV:
                drinkinSelection(mDrinkingYesTV, 1, false);
                break;

            case R.id.noDrinkingTV:
                drinkinSelection(mDrinkingNoTV, 2, false);
                break;

            case R.id.occasionallyDrinkingTV:
                drinkinSelection(mDrinkingOccassionallyTV, 3, false);
                break;
        }

    }

    /**
     * Resets all three smoking views to no background and white text, then, unless isReset is
     * true, highlights tvToBeEnable and reports value. With isReset true the row is only cleared
     * and nothing is reported. Nothing at all happens while the fragment is not visible, so
     * neither the row nor the stored value changes then.
     */
    public void smokingSelection(TextView tvToBeEnable, int value, boolean isReset) {
        if(isVisible()) {
            mSmokingYesTV.setBackgroundResource(0);
            mSmokingNoTV.setBackgroundResource(0);
            mSmokingOccassionallyTV.setBackgroundResource(0);

            mSmokingYesTV.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
            mSmokingNoTV.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
            mSmokingOccassionallyTV.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));

            if (!isReset) {
                tvToBeEnable.setBackgroundResource(R.drawable.layer_list_circular_white_solid);
                tvToBeEnable.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
                // Example: tapping the no view calls setmSmokingValue(2) on a
                // RegBecomeCyveTixFragment in the container; otherwise, with a BaseFragment
                // target, the map gets smoking=2 and is sent.
                if (MRegProfile instanceof RegBecomeCyveTixFragment) {
                    ((RegBecomeCyveTixFragment) MRegProfile).setmSmokingValue(value);
                } else if (getTargetFragment() instanceof BaseFragment) {
                    mSmokingDrinkingVal.put("smoking",value);
                    returnValues();
                }

            }
        }
    }

    /**
     * Same steps as smokingSelection for the drinking row, but without the visibility check, so it
     * runs whenever the views have been bound.
     */
    public void drinkinSelection(TextView tvToBeEnable, int value, boolean isReset) {

        mDrinkingYesTV.setBackgroundResource(0);
        mDrinkingNoTV.setBackgroundResource(0);
        mDrinkingOccassionallyTV.setBackgroundResource(0);

        mDrinkingYesTV.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
        mDrinkingNoTV.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
        mDrinkingOccassionallyTV.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));

        if (!isReset) {
            tvToBeEnable.setBackgroundResource(R.drawable.layer_list_circular_white_solid);
            tvToBeEnable.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
            if (MRegProfile instanceof RegBecomeCyveTixFragment) {
                ((RegBecomeCyveTixFragment) MRegProfile).setmDrinkingValue(value);
            } else if (getTargetFragment() instanceof BaseFragment) {
                mSmokingDrinkingVal.put("drinking",value);
                returnValues();
            }

        }
    }

    /**
     * Sends the map with request code 102 and RESULT_OK through onFragmentResult; the same map
     * object is passed on every call.
     */
    private void returnValues() {
        if (getTargetFragment() instanceof BaseFragment) {
            ((BaseFragment) getTargetFragment()).onFragmentResult(102, Activity.RESULT_OK, mSmokingDrinkingVal);
        }
    }

    /**
     * Selects a smoking answer by code and reports it exactly as a tap would; values other than 1,
     * 2 or 3 change nothing.
     */
    public void setSmoking(int smoking) {

        switch (smoking) {
            case 1:
                smokingSelection(mSmokingYesTV, 1, false);
                break;
            case 2:
                smokingSelection(mSmokingNoTV, 2, false);
                break;
            case 3:
                smokingSelection(mSmokingOccassionallyTV, 3, false);
                break;
        }
    }

    /**
     * Selects a drinking answer by code and reports it exactly as a tap would; values other than
     * 1, 2 or 3 change nothing.
     */
    public void setDrinking(int drinking) {

        switch (drinking) {
            case 1:
                drinkinSelection(mDrinkingYesTV, 1, false);
                break;
            case 2:
                drinkinSelection(mDrinkingNoTV, 2, false);
                break;
            case 3:
                drinkinSelection(mDrinkingOccassionallyTV, 3, false);
                break;
        }
    }
}
