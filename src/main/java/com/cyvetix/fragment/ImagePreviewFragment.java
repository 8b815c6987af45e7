/*
 * Previews a list of selected Image objects passed in under the "list" argument and lets the user
 * confirm sending them. ImagePreviewAdapter lists the images and is also handed the large preview
 * ImageView. The send button gives the same list back to the target fragment through
 * onFragmentResult with request code 99 and RESULT_OK, then pops this fragment off the back stack.
 */
package com.cyvetix.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.darsh.multipleimageselect.models.Image;
import com.cyvetix.R;
import com.cyvetix.adapter.ImagePreviewAdapter;

import java.util.ArrayList;

/**
 * Fragment previews the selected images before sending them
 */
public class ImagePreviewFragment extends BaseFragment {


    private RecyclerView mRecyclerViewImage;
    private ImageView mImageViewSend;
    private ImageView mImageViewPreview;
    /**
     * Stays null when no arguments were given, and is passed as is to both the adapter and the
     * result callback.
     */
    private ArrayList<Image> mImageList;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_image_preview, null);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mImageList = bundle.getParcelableArrayList("list");
        }
        initUI(mView);
        return mView;
    }

    private void initUI(View mView) {
        mRecyclerViewImage = (RecyclerView) mView.findViewById(R.id.recyclerViewImage);

        mImageViewSend = (ImageView) mView.findViewById(R.id.imageViewSend);
        mImageViewPreview = (ImageView) mView.findViewById(R.id.imageViewPreview);
        mImageViewSend = (ImageView) mView.findViewById(R.id.imageViewSend);

        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_from_right_to_actual_position);
        // The send button slides in from the right each time the view is created.
        mImageViewSend.startAnimation(animation);

        setRecyclerAdapter();
        setListener();


    }



    private void setListener() {
        // The caller must set a target fragment that is a BaseFragment, or the cast in the click
        // handler fails. The result is delivered before the back stack is popped.
        mImageViewSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseFragment)getTargetFragment()).onFragmentResult(99,Activity.RESULT_OK,mImageList);
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

    }

    private void setRecyclerAdapter()
    {
        mRecyclerViewImage.setItemAnimator(new DefaultItemAnimator());
        // The adapter receives the large preview view as well as the list, so it can update that
        // view.
        mRecyclerViewImage.setAdapter(new ImagePreviewAdapter(getActivity(), mImageList,
                mImageViewPreview));

    }
}
