/*
 * Shows one media item on a pager page: a video played in a VideoView with a mute toggle and a
 * buffering spinner, or an image loaded with Glide. The page is inflated once and cached in mView,
 * and the item comes from the "media" argument. initUI picks a branch from the item's type. For
 * video, the prepared callback keeps the MediaPlayer in mMp, applies the mute flag, starts
 * playback and begins a once-a-second poll that shows the spinner while the position stalls.
 * onDestroyView stops that poll, and onClick flips mIsMuted and the volume of mMp.
 */
package com.cyvetix.fragment.cyvetix.listing;

import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.cyvetix.R;
import com.cyvetix.customview.TopCropImageView;
import com.cyvetix.data.MediaTypeData;
import com.cyvetix.utility.Logger;

public class PagerFragment extends Fragment implements View.OnClickListener
{
    /**
     * Root view, reused when the fragment's view is recreated, so inflation and initUI run only on
     * the first onCreateView.
     */
    public View             mView;
    public VideoView        mVideoViewVV;
    public MediaPlayer      mMp;
    public MediaTypeData    mMedia;
    private ProgressBar     progressLoader;
    /**
     * Playback position in milliseconds seen at the previous poll; the runnable compares the
     * current position against it to detect a stall.
     */
    private int  mOld_duration;
    private ImageView mMuteIV;
    /**
     * Mute flag chosen by the user; onPrepared applies it to the new player and onClick toggles
     * it.
     */
    private boolean mIsMuted = false;
    /**
     * Created only in the video branch, so it stays null for image items; onDestroyView checks for
     * that.
     */
    private Handler mHandler;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // A second call returns the cached view without reading the arguments again.
        if (mView == null)
        {
            mView   =   inflater.inflate(R.layout.view_pager_items, null);
            Bundle bundle = getArguments();
            if (bundle != null)
            {
                // Reads the item from the "media" key of the arguments; with no arguments mMedia
                // keeps its earlier value.
                mMedia = (MediaTypeData) bundle.getSerializable("media");
            }
            initUI();
        }
        return mView;
    }

    /**
     *  Initialize UI components of the view pager items.
     */
    public void initUI()
    {
        mMuteIV                         = mView.findViewById(R.id.muteIV);
        progressLoader                  = mView.findViewById(R.id.progressLoader);
        mVideoViewVV                    = mView.findViewById(R.id.videoViewVV);
        TopCropImageView  mCyvetixProfilePicIV   = mView.findViewById(R.id.cyvetixProfilePicIV);
        mMuteIV.setOnClickListener(this);

        // Type 2 hides the image, shows the mute icon in its unmuted state and gives the URL to
        // the VideoView; playback starts only once the player reports it is prepared.
        if(mMedia.type == 2)
        {
            mCyvetixProfilePicIV.setVisibility(View.INVISIBLE);
            mMuteIV.setVisibility(View.VISIBLE);
            mMuteIV.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_unmute));
            // Each run of initUI clears the mute flag, so a restart through playVideo also comes
            // back unmuted.
            mIsMuted = false;
            mVideoViewVV.setVisibility(View.VISIBLE);
            mVideoViewVV.setVideoPath(mMedia.url);
            mHandler = new Handler();
            Logger.e("MEDIA_PLAYER READY == ", "onPrepare set");
            progressLoader.setVisibility(View.VISIBLE);
            // When prepared, keeps the player for later volume changes, applies the mute flag,
            // starts playback, hides the spinner and starts the poll at once with a delay of 0.
            mVideoViewVV.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
            {
                @Override
                public void onPrepared(MediaPlayer mp)
                {
                    mMp                 = mp;
                    if(mIsMuted)
                    {
                        mp.setVolume(0, 0);
                    }
                    mp.start();
                    progressLoader.setVisibility(View.INVISIBLE);
                    mHandler.postDelayed(runnable, 0);
                }
            });
        }
        else if(mMedia.type == 1)
        {
            // Stops any video still playing in this view and hides it before the image is shown.
            if(mVideoViewVV.isPlaying())
            {
                mVideoViewVV.stopPlayback();
                mVideoViewVV.setVisibility(View.INVISIBLE);
            }
            mMuteIV.setVisibility(View.INVISIBLE);
            mCyvetixProfilePicIV.setVisibility(View.VISIBLE);
            if(mMedia != null)
            {
                // Glide ties the load to the activity and shows the placeholder until the image at
                // mMedia.url arrives.
                Glide.with(getActivity())
                        .load(mMedia.url)
                        .placeholder(R.drawable.ic_cyvetix_placeholder)
                        .into(mCyvetixProfilePicIV);
            }
        }
    }

    /**
     * Restarts a video item by running initUI again, which resets the path, mute flag, spinner and
     * prepared listener; other types are left as they are.
     */
    public void playVideo()
    {
        if(mMedia.type == 2)
        {
            initUI();
        }
    }

    /**
     * Buffering check run every 1000 ms. If the position reads 5000 on two polls in a row while
     * isPlaying is true, the spinner is shown; a sequence of 5000 then 6000 hides it. The runnable
     * always schedules itself again, so only removeCallbacks stops it.
     */
    Runnable runnable=new Runnable()
    {
        @Override
        public void run()
        {
            int duration=mVideoViewVV.getCurrentPosition();
            if(mOld_duration==duration && mVideoViewVV.isPlaying())
            {
                progressLoader.setVisibility(View.VISIBLE);
            }
            else
            {
                progressLoader.setVisibility(View.INVISIBLE);
            }
            mOld_duration=duration;
            mHandler.postDelayed(runnable,1000);
        }
    };

    @Override
    public void onDestroyView()
    {
        // Removes pending polls so the runnable no longer touches views once they are destroyed.
        if(mHandler != null)
        {
            mHandler.removeCallbacks(runnable);
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.muteIV:
                // Muted switches to the unmute icon and volume 1; unmuted switches to the mute
                // icon and volume 0. Before preparation mMp is null, so only the icon and flag
                // change and onPrepared applies the flag later. An IllegalStateException from
                // setVolume is printed, and the icon and flag still change.
                if(mIsMuted)
                {
                    mMuteIV.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_unmute));
                    mIsMuted              = false;
                    try
                    {
                        if(mMp != null)
                        {
                            mMp.setVolume(1, 1);
                        }
                    } catch (IllegalStateException e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    mMuteIV.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_mute));
                    mIsMuted              = true;
                    try
                    {
                        if(mMp != null)
                        {
                            mMp.setVolume(0, 0);
                        }
                    } catch (IllegalStateException e)
                    {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }
}
