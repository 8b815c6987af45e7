/*
 * Hands a caller-supplied list of pager fragments to a ViewPager. Each time a page becomes the
 * primary one, it shows or hides the next and previous indicator images to match whether pages lie
 * on either side of it.
 */
package com.cyvetix.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyvetix.data.MediaTypeData;
import com.cyvetix.fragment.cyvetix.listing.PagerFragment;

import java.util.ArrayList;
import java.util.List;

public class CyveTixListPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * This list is shared with the caller and is the only source of the page count and the items,
     * so a change to it has to be followed by notifying the adapter.
     */
    ArrayList<PagerFragment> mPagerFragments;
    private Context mContext;

    private List<MediaTypeData> path;
    private ImageView imgViewHasPreviousIndicator;
    private ImageView mImgViewHasNextIndicator;

    public CyveTixListPagerAdapter(FragmentManager fragmentManager, ArrayList<MediaTypeData> filepath, Context context, ImageView imgViewHasNextIndicator, ImageView imageViewHasPreviousIndicator, ArrayList<PagerFragment> pagerFragments) {
        super(fragmentManager);
        this.path = filepath;
        mPagerFragments = pagerFragments;
        this.mImgViewHasNextIndicator = imgViewHasNextIndicator;
        this.imgViewHasPreviousIndicator = imageViewHasPreviousIndicator;
        mContext = context;
    }

    @Override
    public int getCount() {

        return mPagerFragments.size();
    }

    @Override
    public Fragment getItem(int position) {

        return mPagerFragments.get(position);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);

        // A next page exists when the size exceeds position + 1. With 3 pages, position 1 shows
        // the next arrow and position 2 hides it.
        if (mPagerFragments.size() > position + 1) {
            mImgViewHasNextIndicator.setVisibility(View.VISIBLE);
        } else {
            mImgViewHasNextIndicator.setVisibility(View.GONE);
        }
        // Only the first page hides the previous arrow.
        if (position > 0) {
            imgViewHasPreviousIndicator.setVisibility(View.VISIBLE);
        } else {
            imgViewHasPreviousIndicator.setVisibility(View.GONE);
        }
    }
}
