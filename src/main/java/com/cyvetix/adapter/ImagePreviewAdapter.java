/*
 * Shows the selected images as thumbnails under a large preview view. Tapping a thumbnail loads it
 * into the preview, and tapping its delete icon removes it from the list shared with the caller.
 * The constructor previews the first image, so the list must hold at least one entry. When the
 * last image is deleted, the fragment back stack of the hosting MainActivity is popped instead of
 * refreshing the thumbnails.
 */
package com.cyvetix.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.darsh.multipleimageselect.models.Image;
import com.cyvetix.R;
import com.cyvetix.activity.MainActivity;

import java.util.ArrayList;

public class ImagePreviewAdapter extends RecyclerView.Adapter<ImagePreviewAdapter.ImageHolder> {
    private Context mContext;
    private ArrayList<Image> mImageList;
    private ImageView mImageViewPreview;
    /**
     * Tracks which list entry the preview currently shows. Deletion compares against it by
     * reference.
     */
    private Image mPreviewImage;

    public ImagePreviewAdapter(Context context, ArrayList<Image> imageList, ImageView imageViewPreview) {
        this.mContext = context;
        this.mImageList = imageList;
        this.mImageViewPreview = imageViewPreview;
        this.mPreviewImage = imageList.get(0);
        Glide.with(context).load(imageList.get(0).path).into(mImageViewPreview);
    }

    @Override
    public ImageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout is inflated without a parent, so the layout params of the item's root are not
        // applied.
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_image_preview, null);
        ImageHolder imageHolder = new ImageHolder(view);
        return imageHolder;
    }

    @Override
    public void onBindViewHolder(ImageHolder holder, final int position) {
        holder.imageViewImages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPreviewImage = mImageList.get(position);
                Glide.with(mContext).load(mImageList.get(position).path).diskCacheStrategy(DiskCacheStrategy.NONE).into(mImageViewPreview);
            }
        });

        holder.imageViewDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the entry at the position bound to this row from the list shared with
                // the caller.
                Image removed = mImageList.remove(position);
                // Deleting the last image leaves nothing to preview, so the screen is closed by
                // popping the fragment back stack.
                if (mImageList.size() == 0) {
                    ((MainActivity) mContext).getSupportFragmentManager().popBackStack();
                } else {
                    // Only deleting the previewed item reloads the preview, which then shows the new
                    // first image.
                    if (removed == mPreviewImage) {
                        mPreviewImage = mImageList.get(0);
                        Glide.with(mContext).load(mImageList.get(0).path).diskCacheStrategy(DiskCacheStrategy.NONE).into(mImageViewPreview);

                    }
                    // A full refresh rebinds every row, so each listener captures its row's new
                    // position.
                    ImagePreviewAdapter.this.notifyDataSetChanged();
                }
            }
        });

        // loading image from local storage using Glide library
        Glide.with(mContext).load(mImageList.get(position).path).centerCrop()
                .fitCenter()
                .into(holder.imageViewImages);
    }

    @Override
    public int getItemCount() {
        return mImageList.size();
    }

    /**
     * Holds one row's thumbnail view and delete icon.
     */
    class ImageHolder extends RecyclerView.ViewHolder {
        public ImageView imageViewImages;
        public ImageView imageViewDelete;

        public ImageHolder(View itemView) {
            super(itemView);
            this.imageViewDelete = (ImageView) itemView.findViewById(R.id.imageViewDelete);
            this.imageViewImages = (ImageView) itemView.findViewById(R.id.imageViewImages);

        }
    }
}
