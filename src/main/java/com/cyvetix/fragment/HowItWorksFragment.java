/*
 * Shows the "how it works" screen. It turns the push and app-sound preferences on and picks a map
 * image by the stored gender value. The start button sets onboarding flags, opens MainActivity
 * with my_choice 3, and finishes the current activity.
 */
package com.cyvetix.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.cyvetix.R;
import com.cyvetix.activity.MainActivity;
import com.cyvetix.utility.Utils;

/**
 * How it works Screen
 */
public class HowItWorksFragment extends BaseFragment {


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_how_it_works, null);
        // Runs on every view creation, so both settings are reset to enabled each time this screen
        // is built.
        saveUserSettingsPref();
        initUI(mView);
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        setTracker(mAppData.getDefaultTracker(),"How It Works Screen");
    }

    /***
     * Sets the push and sound preferences to enabled
     */
    private void saveUserSettingsPref() {
        Utils.getInstance().saveBool("is_push_enabled", true);
        Utils.getInstance().saveBool("is_app_sound_enabled", true);
    }

    private void initUI(View mView) {
        Button mStartBT = (Button) mView.findViewById(R.id.startBT);
        ImageView mMapIV = (ImageView) mView.findViewById(R.id.mapIV);
        int gender= Utils.getInstance().getInt("gender");
        // Gender values 2 and 3 show map_men. Value 1 and any other value, including one not set
        // to 1–3, show marker_women.
        switch (gender)
        {
            case 1:
                mMapIV.setBackgroundResource(R.drawable.marker_women);
                break;

            case 2:
                mMapIV.setBackgroundResource(R.drawable.map_men);
                break;

            case 3:
                mMapIV.setBackgroundResource(R.drawable.map_men);
                break;
            default:
                mMapIV.setBackgroundResource(R.drawable.marker_women);
        }
        mStartBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These flags are written before MainActivity starts, so they are already in
                // preferences when it reads them.
                Utils.getInstance().saveBool("is_after_registration", true);
                Utils.getInstance().saveBool("is_client_tut_done", false);
                Utils.getInstance().saveBool("is_profile_done", true);
                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.putExtra("my_choice", 3);
                startActivity(intent);
                // Finishing the host activity keeps Back from returning to this screen.
                getActivity().finish();
            }
        });
    }

}
