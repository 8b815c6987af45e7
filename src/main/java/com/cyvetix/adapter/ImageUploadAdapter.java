/*
 * Drives a reorderable grid of twelve fixed media slots over the shared appData.mMediaDatas list,
 * where slots 0 to 8 hold images and slots 9 to 11 hold videos. Each getView call first pads the
 * list to twelve entries and regroups entries typed "videos" into the last three slots. It then
 * draws the slot as an empty camera or video tile, a cached, downloaded or local image, or a video
 * placeholder or thumbnail. Reordering stays within one group. Deleting copies the entry into the
 * caller's image or video delete list before blanking the slot in place.
 */
package com.cyvetix.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.cyvetix.R;
import com.cyvetix.application.AppData;
import com.cyvetix.asynctask.MediaNetworkImagesAsync;
import com.cyvetix.data.EditMediaData;
import com.cyvetix.utility.Logger;
import com.cyvetix.utility.Utils;

import java.io.File;
import java.util.ArrayList;

import org.askerov.dynamicgrid.BaseDynamicGridAdapter;

public class ImageUploadAdapter extends BaseDynamicGridAdapter {

    private Context mContext;

    private String TAG = ImageUploadAdapter.class.getName();
    /**
     * These caller-owned lists collect copies of deleted image and video entries, and this adapter
     * only appends to them.
     */
    private ArrayList<EditMediaData> mImageDeleteID;
    private ArrayList<EditMediaData> mVideoDeleteID;
    /**
     * Holds mMediaDatas, the list every method here reads and rewrites in place, so any change is
     * visible to other holders of appData.
     */
    private AppData appData;
    /**
     * Applied to both the width and the height of each tile's image view, which makes the cells
     * square.
     */
    private int itemWidth;

    public ImageUploadAdapter(Context context, AppData appData, int columnCount, ArrayList<EditMediaData> mImageDeleteID, ArrayList<EditMediaData> mVideoDeleteID, int itemWidth) {
        super(context, columnCount);
        this.mContext = context;
        this.appData = appData;
        this.mImageDeleteID = mImageDeleteID;
        this.mVideoDeleteID = mVideoDeleteID;
        this.itemWidth = itemWidth;
    }

    /**
     * Moves one entry by removing it and reinserting it at the new index, which shifts the entries
     * in between. For example, [A,B,C,D,E] with reorder(1,4) becomes [A,C,D,E,B].
     */
    public void reorder(int oldPosition, int newPosition) {

        if (oldPosition == newPosition)
            return;

        // Lists of two or fewer entries are left unchanged.
        if (appData.mMediaDatas.size() > 2) {

            // Items may not move between the image slots (0-8) and the video slots (9-11)
            if (!(oldPosition >= 0 && oldPosition < 9 && newPosition <= 11 && newPosition > 8)) {
                // The two tests block one direction each: 3 to 10 and 10 to 3 are ignored, while 3
                // to 5 and 9 to 11 go through.
                if (!(newPosition >= 0 && newPosition < 9 && oldPosition <= 11 && oldPosition > 8)) {
                    EditMediaData imageData = appData.mMediaDatas.remove(oldPosition);
                    appData.mMediaDatas.add(newPosition, imageData);
                    notifyDataSetChanged();
                }

            }
        }
    }

    @Override
    public int getCount() {
        // The grid always shows twelve tiles whatever the list size, and getView pads the list so
        // each tile finds an entry.
        return 12;
    }

    @Override
    public Object getItem(int position) {
        // Returns the slot index itself, not the media entry.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        GridViewHolder gridViewHolder;

        // New views get a holder stored as the view tag and recycled views reuse it. The branches
        // below therefore reset the image, background and delete icon left over from the slot the
        // view last showed.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.grid_item_upload_screen, null);

            gridViewHolder = new GridViewHolder(convertView);
            convertView.setTag(gridViewHolder);
        } else {
            gridViewHolder = (GridViewHolder) convertView.getTag();
        }

        gridViewHolder.gridItemIV.getLayoutParams().width = itemWidth;
        gridViewHolder.gridItemIV.getLayoutParams().height = itemWidth;

        // Padding runs whenever the list holds fewer than twelve entries. Afterwards the list has
        // at least twelve, so positions 0 to 11 find an entry.
        if (appData.mMediaDatas.size() < 12) {

            initArrayList();
            Logger.e(TAG, "ARRAYLIST SIZE LESS THAN 12 ==== " + "size = " + appData.mMediaDatas.size());
        }

        if (appData.mMediaDatas.size() > position) {
            //Initaly no image First tym
            if (appData.mMediaDatas.get(position).url.isEmpty() && position >= 0 && position < 9) {

                // An empty image slot shows the camera background with no image and no delete
                // icon.
                setDeleteVisibility(View.GONE, gridViewHolder);
                gridViewHolder.gridItemIV.setImageResource(0);
                gridViewHolder.gridItemIV.setScaleType(ImageView.ScaleType.CENTER_CROP);
                gridViewHolder.gridItemIV.setBackgroundResource(R.drawable.ic_camera);
            } else if (appData.mMediaDatas.get(position).url.isEmpty() && position >= 9 && position < 12) {

                // An empty video slot shows the video background instead.
                setDeleteVisibility(View.GONE, gridViewHolder);
                gridViewHolder.gridItemIV.setBackgroundResource(R.drawable.ic_video);
                gridViewHolder.gridItemIV.setImageResource(0);
            }
            //Show the template with imageview in it

            else if (!appData.mMediaDatas.get(position).url.isEmpty() && position >= 0 && position < 9) {
                // A filled image slot shows its delete icon, and the camera background stays
                // behind the image while it loads.
                setDeleteVisibility(View.VISIBLE, gridViewHolder);

                gridViewHolder.gridItemIV.setBackgroundResource(R.drawable.ic_camera);
                gridViewHolder.gridItemIV.setImageResource(0);

                // Slot 0 and the other image slots take the same path. The branch for the other
                // slots additionally wraps the local bitmap in a BitmapDrawable before showing it.
                if (position == 0) {

                    if (appData.mMediaDatas.get(position).url.contains("https://")) {

                        // A hit in the Utils bitmap cache is shown at once, with no download.
                        if (Utils.getInstance().getBitmapCache().contains(appData.mMediaDatas.get(position).url)) {
                            gridViewHolder.gridItemIV.setImageBitmap((Bitmap) (Utils.getInstance().getBitmapCache()).get(appData.mMediaDatas.get(position).url));
                        } else {

                            final GridViewHolder finalGridViewHolder = gridViewHolder;
                            // On a cache miss, Glide loads the URL as a bitmap behind a
                            // placeholder and, once it is ready, sets it and shows the delete
                            // icon. MediaNetworkImagesAsync is also started with the same tile's
                            // progress bar, image view, URL and delete icon.
                            Glide.with(mContext).load(appData.mMediaDatas.get(position).url)
                                    .asBitmap().placeholder(R.drawable.ic_cyvetix_placeholder)
                                    .into(new SimpleTarget<Bitmap>() {
                                        @Override
                                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                            finalGridViewHolder.mDeleteIV.setVisibility(View.VISIBLE);
                                            finalGridViewHolder.gridItemIV.setImageBitmap(resource);
                                        }
                                    });

                            new MediaNetworkImagesAsync(mContext, gridViewHolder.progressBarPB, gridViewHolder.gridItemIV, appData.mMediaDatas.get(position).url, gridViewHolder.mDeleteIV).execute();
                        }
                    } else {
                        // A local path is decoded through Utils.compressBitmap and drawn at once,
                        // so the progress bar is hidden here.
                        Bitmap bmp = Utils.getInstance().compressBitmap(new File(appData.mMediaDatas.get(position).url));

                        gridViewHolder.gridItemIV.setImageBitmap(bmp);
                        gridViewHolder.gridItemIV.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        gridViewHolder.progressBarPB.setVisibility(View.GONE);
                        setDeleteVisibility(View.VISIBLE, gridViewHolder);
                    }

                } else {
                    gridViewHolder.gridItemIV.setBackgroundResource(R.drawable.ic_camera);
                    gridViewHolder.gridItemIV.setImageResource(0);

                    if (appData.mMediaDatas.get(position).url.contains("https://")) {

                        if (Utils.getInstance().getBitmapCache().contains(appData.mMediaDatas.get(position).url)) {
                            gridViewHolder.gridItemIV.setImageBitmap((Bitmap) (Utils.getInstance().getBitmapCache()).get(appData.mMediaDatas.get(position).url));

                        } else {
                            final GridViewHolder finalGridViewHolder = gridViewHolder;
                            Glide.with(mContext).load(appData.mMediaDatas.get(position).url)
                                    .asBitmap().placeholder(R.drawable.ic_cyvetix_placeholder)
                                    .into(new SimpleTarget<Bitmap>() {
                                        @Override
                                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                            finalGridViewHolder.gridItemIV.setImageBitmap(resource);
                                            finalGridViewHolder.mDeleteIV.setVisibility(View.VISIBLE);
                                        }
                                    });

                            new MediaNetworkImagesAsync(mContext, gridViewHolder.progressBarPB, gridViewHolder.gridItemIV, appData.mMediaDatas.get(position).url, gridViewHolder.mDeleteIV).execute();


                        }
                    } else {
                        setDeleteVisibility(View.VISIBLE, gridViewHolder);
                        gridViewHolder.progressBarPB.setVisibility(View.GONE);
                        // Uses the same local decode as slot 0, but passes the bitmap through a
                        // BitmapDrawable built with the app resources.
                        Bitmap bmp = Utils.getInstance().compressBitmap(new File(appData.mMediaDatas.get(position).url));
                        BitmapDrawable bitmapDrawable = new BitmapDrawable(mContext.getResources(), bmp);
                        gridViewHolder.gridItemIV.setImageBitmap(bitmapDrawable.getBitmap());
                        gridViewHolder.gridItemIV.setScaleType(ImageView.ScaleType.CENTER_CROP);


                    }

                }

            } else {
                //Show Thumbnail on template

                gridViewHolder.gridItemIV.setBackgroundResource(R.drawable.ic_video);
                gridViewHolder.gridItemIV.setImageResource(0);

                // A remote video gets a fixed placeholder image rather than a thumbnail taken from
                // the URL. Any error thrown in this step is caught and only printed.
                if (appData.mMediaDatas.get(position).url.contains("https://")) {

                    try {

                        setDeleteVisibility(View.VISIBLE, gridViewHolder);
                        Glide.with(mContext).load(R.drawable.ic_video_placeholder).asBitmap().into(gridViewHolder.gridItemIV);
                        (gridViewHolder.mDeleteIV).setVisibility(View.VISIBLE);
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }

                } else {
                    setDeleteVisibility(View.VISIBLE, gridViewHolder);
                    // A local video gets a MINI_KIND thumbnail that the platform builds from the
                    // file. The result can be null, which leaves the tile with only its video
                    // background.
                    Bitmap thumb = ThumbnailUtils.createVideoThumbnail(appData.mMediaDatas.get(position).url, MediaStore.Video.Thumbnails.MINI_KIND);
                    gridViewHolder.gridItemIV.setImageBitmap(thumb);
                }
            }

        } else {
            // Fallback for a slot with no list entry: the delete icon is hidden, and the
            // background is chosen by slot number, camera up to 8 and video from 9.
            setDeleteVisibility(View.GONE, gridViewHolder);
            Logger.e(TAG, "POSITION === " + position);
            if (position <= 8)
                gridViewHolder.gridItemIV.setBackgroundResource(R.drawable.ic_camera);
            else
                gridViewHolder.gridItemIV.setBackgroundResource(R.drawable.ic_video);
        }


        final GridViewHolder finalGridViewHolder = gridViewHolder;
        // The delete listener is reattached on every bind, so it acts on the slot this view
        // currently shows.
        gridViewHolder.mDeleteIV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int imageCount = 0;


                for (int i = 0; i < appData.mMediaDatas.size(); i++) {

                    if (appData.mMediaDatas.get(i).fileType.contains("image")) {
                        imageCount++;
                    }
                }

                // The type test uses contains, so "images" and "videos" both match. A blank slot
                // typed "" matches neither, and tapping it does nothing.
                if (appData.mMediaDatas.get(position).fileType.contains("image")) {

                    boolean isIdFound = false;
                    for (int i = 0; i < mImageDeleteID.size(); i++) {
                        if (mImageDeleteID.get(i).equals(appData.mMediaDatas.get(position).id)) {
                            isIdFound = true;
                        }
                    }


                    // The slot is recorded and cleared only when the scan above found no match.
                    if (!isIdFound) {

                        // Copies the id, type, URL and name into a new entry, and no other fields
                        // of the original are carried over.
                        EditMediaData editMediaData = new EditMediaData();
                        editMediaData.id = appData.mMediaDatas.get(position).id;
                        editMediaData.fileType = appData.mMediaDatas.get(position).fileType;
                        editMediaData.url = appData.mMediaDatas.get(position).url;
                        editMediaData.name = appData.mMediaDatas.get(position).name;

                        mImageDeleteID.add(editMediaData);

                        removeMediaFromView(position, finalGridViewHolder);
                    }
                } else if (appData.mMediaDatas.get(position).fileType.contains("video")) {
                    boolean isIdFound = false;
                    for (int i = 0; i < mVideoDeleteID.size(); i++) {
                        if (mVideoDeleteID.get(i).equals(appData.mMediaDatas.get(position).id)) {
                            isIdFound = true;
                        }
                    }

                    if (!isIdFound) {

                        EditMediaData editMediaData = new EditMediaData();
                        editMediaData.id = appData.mMediaDatas.get(position).id;
                        editMediaData.fileType = appData.mMediaDatas.get(position).fileType;
                        editMediaData.url = appData.mMediaDatas.get(position).url;
                        editMediaData.name = appData.mMediaDatas.get(position).name;

                        mVideoDeleteID.add(editMediaData);

                        removeMediaFromView(position, finalGridViewHolder);

                    }
                }

            }
        });


        return convertView;
    }

    /**
     * Blanks a slot in place instead of removing it, so the twelve slot positions and the
     * image/video split do not shift. The blank's fileType is "", unlike the "images" and "videos"
     * placeholders added by padding, so placeVideosAtLast does not pick it up as a video.
     */
    private void removeMediaFromView(int position, GridViewHolder mGridViewHolder) {
        EditMediaData editMediaData = new EditMediaData();
        editMediaData.url = "";
        editMediaData.fileType = "";
        editMediaData.id = "";

        appData.mMediaDatas.remove(position);
        appData.mMediaDatas.add(position, editMediaData);

        // The background is set on the tile right away, and notifyDataSetChanged then redraws the
        // grid from the list.
        if (position >= 9) {
            mGridViewHolder.gridItemIV.setBackgroundResource(R.drawable.ic_video);
        } else if (position <= 8) {
            mGridViewHolder.gridItemIV.setBackgroundResource(R.drawable.ic_camera);
        }


        notifyDataSetChanged();

    }


    /**
     * Appends blanks until the list has twelve entries, typed "images" for indexes below 9 and
     * "videos" for 9 to 11. With 5 entries, it adds indexes 5 to 8 as images and 9 to 11 as
     * videos. It then regroups the videos, so a call can reorder existing entries as well as pad.
     */
    private void initArrayList() {

        for (int i = appData.mMediaDatas.size(); i < 12; i++) {

            Logger.e(TAG, "******" + appData.mMediaDatas.size());

            EditMediaData editMediaData = new EditMediaData();
            editMediaData.url = "";

            if (i >= 9 && i < 12) {
                editMediaData.fileType = "videos";
            } else {
                editMediaData.fileType = "images";
            }

            editMediaData.id = "";
            appData.mMediaDatas.add(editMediaData);

        }
        placeVideosAtLast();
    }

    /**
     * Moves each entry typed "videos" (case ignored) into slots 9, 10 and 11 in order, leaving a
     * blank in its old place, or the non-blank entry it displaced, which is then checked again.
     * It stops after three moves, and an entry already in slot 9 or later may be moved again.
     */
    private void placeVideosAtLast() {
        // The next video slot to fill, starting at 9; once it reaches 12, no further moves happen.
        int index = 9;

        for (int i = 0; i < appData.mMediaDatas.size(); i++) {

            if (!(index >= 12)) {
                if (appData.mMediaDatas.get(i).fileType.equalsIgnoreCase("videos")) {

                    EditMediaData editMediaDataBlank = new EditMediaData();
                    editMediaDataBlank.fileType = "";
                    editMediaDataBlank.id = "";
                    editMediaDataBlank.url = "";

                    EditMediaData editMediaData = appData.mMediaDatas.get(i);
                    EditMediaData displacedData = appData.mMediaDatas.get(index);
                    // A displaced entry that has a URL is swapped into slot i, and the loop steps
                    // back to test it. A displaced entry without a URL is replaced by a fresh
                    // blank typed "". When i equals index, the entry ends up back in its own slot.
                    boolean keepDisplaced = i != index && !displacedData.url.isEmpty();
                    appData.mMediaDatas.set(i, keepDisplaced ? displacedData : editMediaDataBlank);
                    appData.mMediaDatas.set(index, editMediaData);
                    index = index + 1;
                    if (keepDisplaced)
                        i--;
                }
            }
            Logger.e(TAG, "" + index);
        }
    }

    /**
     * Showing the delete icon also raises it above its siblings, so the image view cannot cover
     * it.
     */
    private void setDeleteVisibility(int visibility, GridViewHolder gridViewHolder) {
        gridViewHolder.mDeleteIV.setVisibility(visibility);
        if (visibility == View.VISIBLE)
            gridViewHolder.mDeleteIV.bringToFront();
    }

    /**
     * Caches one tile's progress bar, image view and delete icon, looked up once for each inflated
     * view.
     */
    class GridViewHolder {

        ProgressBar progressBarPB;
        ImageView gridItemIV;
        ImageView mDeleteIV;

        public GridViewHolder(View mView) {
            this.progressBarPB = (ProgressBar) mView.findViewById(R.id.progressBarPB);
            this.gridItemIV = (ImageView) mView.findViewById(R.id.gridItemIV);
            this.mDeleteIV = (ImageView) mView.findViewById(R.id.deleteIV);
        }
    }
}
