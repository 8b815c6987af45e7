/*
 * Shows one chat image full screen, using the path, sender name, timestamp and a downloadable flag
 * passed in the arguments. Glide loads the image into a rounded view while a progress bar stays up
 * until it succeeds or fails. Tapping the download frame checks READ_EXTERNAL_STORAGE and starts
 * ImageDownloadService with the image URL. If that permission is denied but a rationale may still
 * be shown, a non-cancelable dialog offers to ask again. The back arrow pops this fragment.
 */
package com.cyvetix.fragment;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.cyvetix.R;
import com.cyvetix.application.AppData;
import com.cyvetix.data.DialogOpened;
import com.cyvetix.services.ImageDownloadService;
import com.cyvetix.utility.RoundedCornersTransformation;
import com.cyvetix.utility.RoundedImageView;

public class ChatImageViewFragment extends BaseFragment implements View.OnClickListener
{
    private RoundedImageView imgViewSentImage;
    private TextView txtViewDateTime;
    private TextView txtViewTitle;
    private String mUsername;
    private String mDateTime;
    private ImageView imgViewBack;
    private FrameLayout frameDownload;
    private ProgressBar progressLoader;
    private String mImagePath;
    private View mView;
    /**
     * Comes from the "downloadable" argument, and is false when absent because getBoolean defaults
     * to false.
     */
    private boolean mIsDownloadable;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Without arguments, the path, name and date stay null and the downloadable flag stays
        // false.
        Bundle bundle = getArguments();
        if (bundle != null)
        {
            mImagePath = bundle.getString("image_path");
            mUsername = bundle.getString("username");
            mDateTime = bundle.getString("date_time");
            mIsDownloadable=bundle.getBoolean("downloadable");
        }
        mView = inflater.inflate(R.layout.fragment_chat_image_view, null);
        initUI(mView);
        return mView;
    }

    private void initUI(View view)
    {
        txtViewTitle = (TextView) view.findViewById(R.id.txtViewTitle);
        txtViewDateTime = (TextView) view.findViewById(R.id.txtViewDateTime);
        frameDownload = (FrameLayout) view.findViewById(R.id.frameDownload);
        imgViewSentImage = (RoundedImageView) view.findViewById(R.id.imgViewSentImage);
        imgViewBack = (ImageView) view.findViewById(R.id.imgViewBack);
        progressLoader = (ProgressBar) view.findViewById(R.id.progressLoader);
        if(!mIsDownloadable)  // if false used to hide back button arrow
        {
            imgViewBack.setVisibility(View.INVISIBLE);
        }

        else
        {
            // Only when downloadable is the back arrow shown and the download frame slid in from
            // the right. The download frame's click listener is set in both cases.
            imgViewBack.setVisibility(View.VISIBLE);
            frameDownload.startAnimation(AnimationUtils.loadAnimation(getActivity(),R.anim.anim_from_right_to_actual_position));
        }

        setListeners();
        setData();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        setTracker(mAppData.getDefaultTracker(), "Viewing Chat Image");
    }

    private void setData()
    {
        // The loader stays visible until one of the two listener methods hides it. Both return
        // false, so Glide still places the bitmap, or handles the error, itself.
        progressLoader.setVisibility(View.VISIBLE);
        // Radius 20 matches the 20 passed to RoundedCornersTransformation below, so the view clip
        // and the bitmap corners agree.
        imgViewSentImage.setCornerRadius(20);
        imgViewSentImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Glide.with(getActivity())
                .load(mImagePath)
                .asBitmap()
                .fitCenter()
                .centerCrop()
                .listener(new RequestListener<String, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource)
                    {
                        progressLoader.setVisibility(View.INVISIBLE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource)
                    {
                        progressLoader.setVisibility(View.INVISIBLE);
                        return false;
                    }
                })
                .placeholder(R.drawable.ic_cyvetix_placeholder)
                .transform(new RoundedCornersTransformation(getActivity(), 20, 0))
                .into(imgViewSentImage);
        txtViewDateTime.setText(mDateTime);
        // The title is the "by" string, a space, then the sender name.
        txtViewTitle.setText(getString(R.string.by) + " " + mUsername);
    }

    private void setListeners()
    {
        frameDownload.setOnClickListener(this);
        imgViewBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.imgViewBack:
                getActivity().getSupportFragmentManager().popBackStack();
                break;

            case R.id.frameDownload:
                requestExternalStoragePermission();
                break;
        }
    }

    private void requestExternalStoragePermission()
    {
        // When the permission is already granted the download starts at once. Otherwise the answer
        // comes back to onRequestPermissionsResult under request code 112.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // The fragment's own requestPermissions is used, so the result is routed back to this
            // fragment rather than only to the activity.
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 112);
        } else
        {
            startDownloadService();
        }
    }

    private void startDownloadService()
    {
        Intent mServiceIntent = new Intent(getActivity(), ImageDownloadService.class);
        // Only the image URL is handed to the service, which does the download.
        mServiceIntent.putExtra("url", mImagePath);
        getActivity().startService(mServiceIntent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // Other request codes are ignored here and are not passed to super.
        if (requestCode == 112)
        {
            // an interrupted request delivers empty results
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                startDownloadService();
            } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED)
            {
                // The dialog appears only while the system still allows a rationale. After a
                // denial marked "don't ask again", nothing is shown.
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE))
                {
                    showPermissionDialog();
                }
            }
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Kept in a field so the retry listener can dismiss this exact dialog and find its entry in
     * the dialog list.
     */
    private Dialog mPermissionDialog;

    private void showPermissionDialog()
    {
        mPermissionDialog = new Dialog(getActivity());
        DialogOpened dialogOpened = new DialogOpened();
        dialogOpened.dialog = mPermissionDialog;
        // Registers the dialog in the shared mDialogsList, wrapped in a DialogOpened entry.
        mAppData.mDialogsList.add(dialogOpened);
        mPermissionDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        mPermissionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // requestFeature must come before setContentView, or Android throws.
        mPermissionDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        mPermissionDialog.setContentView(R.layout.dialog_permission_storage);
        // The width is 100 px less than the fragment's root view, which has been laid out by the
        // time a permission result arrives.
        mPermissionDialog.getWindow().setLayout(mView.getWidth() - 100, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Back presses and outside taps do not close it, so retry is its only exit.
        mPermissionDialog.setCancelable(false);
        TextView permissionTitleTV = (TextView) mPermissionDialog.findViewById(R.id.permissionTitleTV);
        TextView permissionBodyTV = (TextView) mPermissionDialog.findViewById(R.id.permissionBodyTV);
        Button retryBT = (Button) mPermissionDialog.findViewById(R.id.retryBT);
        permissionTitleTV.setText(getString(R.string.permission_required));
        permissionBodyTV.setText(getString(R.string.external_permission_text));
        retryBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // The permission is asked again first. The dialog is then dismissed, and its list
                // entry, matched by identity, is marked as no longer visible.
                requestExternalStoragePermission();
                if (mPermissionDialog.isShowing())
                {
                    mPermissionDialog.dismiss();
                    for (DialogOpened dialogOpened : ((AppData) getActivity().getApplicationContext()).mDialogsList)
                    {
                        if (dialogOpened.dialog == mPermissionDialog)
                        {
                            dialogOpened.wasVisible = false;
                        }
                    }

                }
            }
        });

        mPermissionDialog.show();
    }

}
