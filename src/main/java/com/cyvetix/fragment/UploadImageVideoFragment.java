/*
 * Keeps the twelve slots in the app-wide mAppData.mMediaDatas list, and every part of the screen
 * reads and writes that list by index: the adapter, the picker results, the server load and the
 * upload. initSlots must fill it before the adapter is built and before getMediaService places
 * media in it. The view is inflated once and kept, so a return from the back stack shows the same
 * grid instead of resetting the slots. A tap runs through requestPermissionElseOpenGallery and
 * openGallery to onActivityResult, with mIsVideoSlot carrying the kind of slot tapped. The two
 * delete lists are shared with the adapter and passed to UploadService along with the slots.
 */
package com.cyvetix.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.cyvetix.R;
import com.cyvetix.activity.MainActivity;
import com.cyvetix.adapter.ImageUploadAdapter;
import com.cyvetix.constants.Constants;
import com.cyvetix.data.EditMediaData;
import com.cyvetix.response.upload.image.video.edit.EditMediaResponse;
import com.cyvetix.response.upload.image.video.edit.Image;
import com.cyvetix.response.upload.image.video.edit.Video;
import com.cyvetix.services.StringRequestServices;
import com.cyvetix.services.UploadService;
import com.cyvetix.utility.Logger;
import com.cyvetix.utility.Utils;
import com.darsh.multipleimageselect.activities.AlbumSelectActivity;

import org.askerov.dynamicgrid.DynamicGridView;

import java.io.File;
import java.util.ArrayList;

/**
 * A CyveTix's photos and videos: twelve slots in ImageUploadAdapter's reorderable grid, 0-8 for
 * photos (picked in the album picker) and 9-11 for videos. Upload hands them to UploadService.
 * After the profile registration the CyveTix then reaches the main screen; with "isView" (from
 * ViewProfileFragment) the profile's media are loaded from /edit_media first, and Upload returns
 * to the profile.
 */
public class UploadImageVideoFragment extends BaseFragment {

    /**
     * 110 and 111 come back through this fragment's onActivityResult. 112 is requested on the
     * activity, so its result reaches the activity first.
     */
    private static final int REQUEST_IMAGES = 110, REQUEST_VIDEO = 111, REQUEST_STORAGE_PERMISSION = 112;
    private final String TAG = UploadImageVideoFragment.class.getName();

    private View mView;
    private DynamicGridView mUploadGridDGV;
    private ImageUploadAdapter mImageUploadAdapter;
    /**
     * The adapter gets these lists by reference, and uploadMedia sends them unchanged.
     */
    private ArrayList<EditMediaData> mImageDeleteID = new ArrayList<>(), mVideoDeleteID = new ArrayList<>();
    /**
     * mIsVideoSlot outlives the trip to the picker, so onActivityResult can still tell which
     * picker was opened.
     */
    private boolean mIsView, mIsPermissionAsked, mIsVideoSlot;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Set on the first call only, so a later onCreateView keeps the slots, the removals and
        // any media already loaded.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_upload_image_video, null);

            Bundle bundle = getArguments();
            // A missing bundle or key gives false: the registration path.
            mIsView = bundle != null && bundle.getBoolean("isView");

            initSlots();
            initUI(mView);
            if (mIsView) {
                getMediaService();
            }
        }
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        setTracker(mAppData.getDefaultTracker(), "Upload Photos and Videos Screen");
    }

    /**
     * Starts the shared media list as twelve empty slots, typed "images" (0-8) and "videos" (9-11).
     */
    private void initSlots() {
        // Clears whatever another screen left in the shared list before the twelve slots are laid
        // out.
        mAppData.mMediaDatas.clear();
        for (int i = 0; i < 12; i++) {
            // An empty url marks an empty slot; every check on this screen tests url.isEmpty().
            mAppData.mMediaDatas.add(newMedia("", i < 9 ? "images" : "videos", "", ""));
        }
    }

    private EditMediaData newMedia(String url, String fileType, String id, String name) {
        EditMediaData editMediaData = new EditMediaData();
        editMediaData.url = url;
        editMediaData.fileType = fileType;
        editMediaData.id = id;
        editMediaData.name = name;
        return editMediaData;
    }

    private void initUI(View mView) {
        mUploadGridDGV = (DynamicGridView) mView.findViewById(R.id.uploadGridDGV);
        Button mUploadBT = (Button) mView.findViewById(R.id.uploadBT);

        // Three square cells share the width left by the screen's padding.
        int itemWidth = (getResources().getDisplayMetrics().widthPixels - Utils.getInstance().dpToPx(getActivity(), 40)) / 3;
        // Three columns. For example, a 1080 px wide screen at density 3 loses 120 px of padding,
        // giving (1080 - 120) / 3 = 320 px per cell.
        mImageUploadAdapter = new ImageUploadAdapter(getActivity(), mAppData, 3, mImageDeleteID, mVideoDeleteID, itemWidth);
        mUploadGridDGV.setAdapter(mImageUploadAdapter);

        // An empty slot opens the picker of its kind; a long press lets the media be dragged.
        mUploadGridDGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are ignored while a drag is active or when the slot is already filled;
                // slots 9-11 choose the video picker.
                if (!mUploadGridDGV.isEditMode() && mAppData.mMediaDatas.get(position).url.isEmpty()) {
                    mIsVideoSlot = position >= 9;
                    requestPermissionElseOpenGallery();
                }
            }
        });
        mUploadGridDGV.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long press, so no click is fired after the drag
                // starts.
                mUploadGridDGV.startEditMode(position);
                return true;
            }
        });
        mUploadGridDGV.setOnDropListener(new DynamicGridView.OnDropListener() {
            @Override
            public void onActionDrop() {
                // Dropping ends the drag mode, so taps open pickers again.
                mUploadGridDGV.stopEditMode();
            }
        });

        mUploadBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadMedia();
            }
        });
    }

    /**
     * Opens the picker once reading the storage is allowed. Without the permission it is asked
     * for (request code 112, whose result the activity hands back here); refused, a message says
     * why the picker can't open.
     */
    public void requestPermissionElseOpenGallery() {
        // Once the permission is granted, the flag is reset so that a later refusal is asked about
        // again.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            mIsPermissionAsked = false;
            openGallery();
        } else if (!mIsPermissionAsked) {
            mIsPermissionAsked = true;
            // The permission dialog pauses the activity just as the picker does, so this flag is
            // set before asking.
            mAppData.isSettingsOrGalleryOpened = true;
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
        } else {
            mIsPermissionAsked = false;
            Utils.getInstance().showSnackBar(mView, getString(R.string.external_permission_text));
        }
    }

    private void openGallery() {
        // Set so that coming back from the picker does not bring up the passcode lock.
        mAppData.isSettingsOrGalleryOpened = true;
        if (mIsVideoSlot) {
            // The system video picker returns one video as a content Uri.
            startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI), REQUEST_VIDEO);
        } else {
            Intent intent = new Intent(getActivity(), AlbumSelectActivity.class);
            // Example: with 3 photo slots filled, the picker allows 6. A tap only reaches here
            // from an empty photo slot, so the limit is at least 1.
            intent.putExtra("limit", countEmptySlots(0, 9));
            startActivityForResult(intent, REQUEST_IMAGES);
        }
    }

    /**
     * from is inclusive and to is exclusive, matching the 0-9 and 9-12 ranges used by the callers.
     */
    private int countEmptySlots(int from, int to) {
        int count = 0;
        for (int i = from; i < to; i++) {
            if (mAppData.mMediaDatas.get(i).url.isEmpty())
                count++;
        }
        return count;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or a result without data leaves the slots unchanged.
        if (resultCode != Activity.RESULT_OK || data == null)
            return;
        if (requestCode == REQUEST_IMAGES) {
            ArrayList<com.darsh.multipleimageselect.models.Image> images = data.getParcelableArrayListExtra("images");
            if (images != null) {
                for (com.darsh.multipleimageselect.models.Image image : images) {
                    // Each photo takes the next empty photo slot; photos beyond the empty slots
                    // are left out, because addMedia finds no place for them.
                    addMedia(image.path, "images", 0, 9);
                }
            }
        } else if (requestCode == REQUEST_VIDEO) {
            // Slots store file paths, so the content Uri is turned into one.
            String path = getVideoPath(data.getData());
            if (path != null)
                addMedia(path, "videos", 9, 12);
        }
        // Redraws the grid once all picked files are placed.
        mImageUploadAdapter.notifyDataSetChanged();
    }

    /**
     * Puts a picked file into the first empty slot between from and to; the time in its name
     * keeps it apart from files of the same name in storage.
     */
    private void addMedia(String path, String fileType, int from, int to) {
        for (int i = from; i < to; i++) {
            if (mAppData.mMediaDatas.get(i).url.isEmpty()) {
                // Example: "/sdcard/a.jpg" picked at millisecond 1234 gets the name "1234_a.jpg",
                // while its url stays the full path.
                mAppData.mMediaDatas.set(i, newMedia(path, fileType, "", System.currentTimeMillis() + "_" + new File(path).getName()));
                return;
            }
        }
    }

    private String getVideoPath(Uri uri) {
        String path = null;
        if (uri != null) {
            // Asks for the single DATA column. The path stays null when the Uri or the cursor is
            // null or there is no row; the cursor is closed whenever one is returned.
            Cursor cursor = getActivity().getContentResolver().query(uri, new String[]{MediaStore.Video.Media.DATA}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst())
                    path = cursor.getString(0);
                cursor.close();
            }
        }
        return path;
    }

    /**
     * Hands the slots and the removed media to UploadService, which uploads, deletes and saves
     * them to /edit_media in the background.
     */
    private void uploadMedia() {
        Intent intent = new Intent(getActivity(), UploadService.class);
        // The current slots, in their grid order after any drags, go to the service together with
        // both removal lists.
        intent.putParcelableArrayListExtra("array", new ArrayList<>(mAppData.mMediaDatas));
        intent.putParcelableArrayListExtra("image_array", mImageDeleteID);
        intent.putParcelableArrayListExtra("video_array", mVideoDeleteID);
        getActivity().startService(intent);
        // Cleared as soon as the service has been started, before the service finishes.
        Utils.getInstance().saveBool("is_upload_pending", false);

        if (mIsView) {
            // Back to the profile that opened this screen.
            popBackStack();
        } else {
            // The registration is complete: the CyveTix's main screen opens on the profile.
            Utils.getInstance().saveBool("is_profile_done", true);
            Utils.getInstance().saveBool("is_after_registration", true);
            // The same value is both stored and passed as an extra to MainActivity.
            Utils.getInstance().saveInt("my_choice", 4);
            Intent mainIntent = new Intent(getActivity(), MainActivity.class);
            mainIntent.putExtra("my_choice", 4);
            startActivity(mainIntent);
            // Finishing the activity keeps Back from returning to the registration flow.
            getActivity().finish();
        }
    }

    /**
     * Fills the slots with the profile's media: each at the slot it was saved from, or in the
     * first empty slot of its kind when that slot is taken.
     */
    private void getMediaService() {
        Utils.getInstance().customProgressDialog(getActivity());
        StringRequestServices requestService = new StringRequestServices(Request.Method.GET, Constants.BASE_URL + "/edit_media", null,
                Utils.getInstance().getHeader(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (isVisible()) {
                    Logger.e(TAG, response);
                    Utils.getInstance().hideDialog();
                    // Gson gives null for an empty body, which is handled in the next branch.
                    EditMediaResponse editMediaResponse = Utils.getInstance().getGson().fromJson(response, EditMediaResponse.class);
                    if (editMediaResponse == null) {
                        Utils.getInstance().showSnackBar(mView, getString(R.string.server_not_responding));
                    } else if (editMediaResponse.getStatus() == 1) {
                        for (Image image : editMediaResponse.getImages()) {
                            // The server's id and name travel with the url, along with the saved
                            // order used to pick the slot.
                            placeMedia(image.getImageOrder(), newMedia(image.getImage(), "images", image.getId(), image.getImage_name()), 0, 9);
                        }
                        for (Video video : editMediaResponse.getVideos()) {
                            placeMedia(video.getVideoOrder(), newMedia(video.getVideo(), "videos", video.getId(), video.getVideo_name()), 9, 12);
                        }
                        // Redraws once, after both lists are placed.
                        mImageUploadAdapter.notifyDataSetChanged();
                    } else {
                        Utils.getInstance().showSnackBar(mView, editMediaResponse.getMessage());
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (isVisible()) {
                    Utils.getInstance().hideDialog();
                    Utils.getInstance().showSnackBar(mView, getString(R.string.unable_to_connect_to_server));
                }
            }
        });

        // Same policy as the other requests: 20 seconds, then straight to the error listener with
        // no retry.
        requestService.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 20000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 1;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        });

        Utils.getInstance().getRequestQueue(getActivity()).add(requestService);
    }

    private void placeMedia(Integer order, EditMediaData editMediaData, int from, int to) {
        // Example: two photos that both have order 2 fill slot 2 and then the first empty photo
        // slot, such as 0. An order that is null or outside the range, such as 10 for a photo,
        // also takes the first empty slot, and media that finds no empty slot is not shown.
        if (order != null && order >= from && order < to && mAppData.mMediaDatas.get(order).url.isEmpty()) {
            mAppData.mMediaDatas.set(order, editMediaData);
        } else {
            for (int i = from; i < to; i++) {
                if (mAppData.mMediaDatas.get(i).url.isEmpty()) {
                    mAppData.mMediaDatas.set(i, editMediaData);
                    return;
                }
            }
        }
    }
}
