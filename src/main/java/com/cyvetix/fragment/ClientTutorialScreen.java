package com.cyvetix.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.cyvetix.R;
import com.cyvetix.fragment.cyvetix.listing.CyvetixResultListFragment;
import com.cyvetix.utility.Utils;

/**
 * The client's tutorial, shown on the first unlock while "is_client_tut_done" is unset: the
 * tutorial picture (the Spanish one for "es") and a button that marks it done and opens the search.
 */
public class ClientTutorialScreen extends BaseFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_client_tutorial, null);

        ImageView mTutorialIV = (ImageView) mView.findViewById(R.id.imageViewTutorial);
        if ("es".equals(getLanguage()))
            mTutorialIV.setBackgroundResource(R.drawable.tut_spanish);

        Button mTutorialDoneBT = (Button) mView.findViewById(R.id.tutorialDoneBT);
        mTutorialDoneBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.getInstance().saveBool("is_client_tut_done", true);
                launchFragment(getActivity(), R.id.containerFL, new CyvetixResultListFragment(), false);
            }
        });
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        setTracker(mAppData.getDefaultTracker(), "Client Tutorial Screen");
    }
}
