/*
 * Uploads up to twelve media items from the intent to Firebase Storage one at a time, records each
 * stored URL in a twelve-slot list, and posts that list to the server. The list has nine image
 * slots and three video slots. onStartCommand first makes sure a Firebase user is signed in,
 * signing in or creating the account from stored credentials if needed. startUpload then starts
 * three runnables on handlers: mRunnable for the uploads, and mImageDeleteRunnable and
 * mVideoDeleteRunnable for deletions. Each runnable handles one item and posts itself again only
 * from its task callback, so each sequence runs strictly in order. mRunnable's last slot triggers
 * saveUploadURLToServer, whose response or error stops the service, and onDestroy then sends a
 * mail request.
 */
package com.cyvetix.services;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.cyvetix.constants.Constants;
import com.cyvetix.data.EditMediaData;
import com.cyvetix.utility.Logger;
import com.cyvetix.utility.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadService extends Service {

    private final String TAG = UploadService.class.getName();
    Handler mHandler;
    /**
     * Static, so shared by every instance of the class. mGallerylist holds the input items;
     * mFirebaseUploadedList holds the twelve result slots, and getRequestBody builds the body from
     * it.
     */
    private static ArrayList<EditMediaData> mGallerylist, mFirebaseUploadedList;
    private StorageReference mStorageReference;
    private String type;
    /**
     * index is the slot position, 0 to 11, read by mRunnable and its callbacks. imageIndex and
     * videoIndex are cursors into the two delete lists.
     */
    private int index = 0, imageIndex = 0, videoIndex = 0;

    /**
     * Items to remove from storage. Each is located by its fileType and name, and matched to
     * result slots by id.
     */
    private ArrayList<EditMediaData> mImageDelete, mVideoDelete;
    private Handler mImageDeleteHandler, mVideoDeleteHandler;

    /**
     * Binding is not supported, so the service only works through startService and onStartCommand.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command restarts all three sequences from the first position, and replaces
        // the result list with fresh empty slots.
        index = 0;
        imageIndex = 0;
        videoIndex = 0;
        mFirebaseUploadedList = new ArrayList<>();
        initEmptyFirebaseList();
        FirebaseStorage.getInstance();
        // Credentials are read from the app's stored values. They are used only when no Firebase
        // user is signed in yet.
        final String email = Utils.getInstance().getString("email");
        final String password = Utils.getInstance().getString("fcm_password");
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            // With no signed-in user and an empty email or password, startUpload is never called,
            // so nothing is uploaded and nothing is posted for this intent.
            if (!email.isEmpty() && !password.isEmpty()) {
                final FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
                firebaseAuth.signInWithEmailAndPassword(email, password)
                        .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(@NonNull Task<AuthResult> task) {
                                // Only an invalid-user failure leads to creating the account.
                                // After creation the code signs in and then starts the upload.
                                if (!task.isSuccessful() && task.getException() instanceof FirebaseAuthInvalidUserException) {
                                    firebaseAuth.createUserWithEmailAndPassword(email, password)
                                            .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                                                @Override
                                                public void onComplete(@NonNull Task<AuthResult> task) {
                                                    if (task.isSuccessful()) {
                                                        firebaseAuth.signInWithEmailAndPassword(email, password)
                                                                .addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                                                                    @Override
                                                                    public void onSuccess(AuthResult authResult) {
                                                                        startUpload(intent);
                                                                    }
                                                                });
                                                    }
                                                }
                                            });
                                } else if (task.isSuccessful()) {
                                    startUpload(intent);
                                }
                            }
                        });
            }
        } else {
            startUpload(intent);
        }
        // If the process is killed, the system restarts the service with this same intent, and
        // everything starts again from slot 0.
        return START_REDELIVER_INTENT;
    }

    /**
     * Gets the storage reference, reads the media and delete lists from the intent and starts the
     * upload, once a user is signed in.
     */
    private void startUpload(Intent intent) {
        //Get The Firebase Storage Reference
        mStorageReference = getStorageRef();

        //Retrieve the media and delete lists from the intent
        if (intent != null) {
            mGallerylist = intent.getParcelableArrayListExtra("array");
            mImageDelete = intent.getParcelableArrayListExtra("image_array");
            mVideoDelete = intent.getParcelableArrayListExtra("video_array");
            startImageVideoUpload();
        }
    }

    /**
     * All three handlers are bound to the looper of the calling thread. The runnables therefore
     * take turns on one thread and never run at the same time.
     */
    private void startImageVideoUpload() {
        mHandler = new Handler();
        mHandler.post(mRunnable);

        // The delete sequences start only when their list has entries. Their handler fields stay
        // unset otherwise.
        if (mImageDelete.size() > 0) {
            mImageDeleteHandler = new Handler();
            mImageDeleteHandler.post(mImageDeleteRunnable);
        }

        if (mVideoDelete.size() > 0) {
            mVideoDeleteHandler = new Handler();
            mVideoDeleteHandler.post(mVideoDeleteRunnable);
        }
    }

    /**
     * Builds the folder cyvetix_media/<uid>. It needs a signed-in user, and every path into
     * startUpload has one: either a sign-in succeeded or getCurrentUser was non-null.
     */
    private StorageReference getStorageRef() {
        String parent = "cyvetix_media";
        return FirebaseStorage.getInstance().getReference(parent)
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid());
    }

    //Runnable to upload file
    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // Handles the item at index. Each branch either moves on to index+1 after a 50 or 200
            // ms delay, or, at slot 11, ends the sequence. The gallery list must therefore hold at
            // least 12 entries.
            if (mGallerylist.get(index).url.isEmpty()) {
                Logger.e(TAG, "URL Empty in service position = " + index);
                // An empty url means the slot is unused. Its result slot keeps the empty
                // placeholder, which getRequestBody leaves out. At slot 11 the URLs are saved and
                // the service is stopped right away.
                if (index != 11) {
                    index++;
                    mHandler.postDelayed(this, 200);
                } else {
                    saveUploadURLToServer();
                    mHandler.removeCallbacks(this);
                    stopSelf();
                }
            } else {
                // Marks an upload as in progress. onDestroy sets the flag back to false.
                Utils.getInstance().saveBool("is_upload_completed", true);
                type = Utils.getInstance().fileType(mGallerylist.get(index).url);
                Logger.e(TAG, "=== TYPE " + type + " ===" + "INDEX " + index + " ===" +
                        "PATH " + mGallerylist.get(index).url);
                if (!mGallerylist.get(index).url.contains("https://")) {
                    final File file = new File(mGallerylist.get(index).url);
                    if (!file.exists()) {
                        Logger.e(TAG, "We could not found any file on selected position ==>" + index);
                        // A missing local file is skipped like an empty slot, except at slot 11,
                        // where the collected URLs are sent.
                        if (index >= 11) {
                            saveUploadURLToServer();
                        } else {
                            index++;
                            mHandler.postDelayed(mRunnable, 50);
                        }
                        mHandler.removeCallbacks(this);
                    } else {
                        // The object path is cyvetix_media/<uid>/<fileType>/<name>. The delete
                        // runnables build the same path, so both must use the same fileType and
                        // name.
                        StorageReference mediaRef = mStorageReference.child(mGallerylist.get(index).fileType);
                        Logger.e(TAG, "Type ===" + type);
                        Uri uri = Uri.fromFile(new File(mGallerylist.get(index).url));
                        // putFile runs asynchronously. index does not change until one of the
                        // listeners below posts the next run, so the listeners still see the same
                        // slot.
                        UploadTask uploadTask = mediaRef.child(mGallerylist.get(index).name).putFile(uri);
                        uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                            @Override
                            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                EditMediaData editMediaData = new EditMediaData();
                                editMediaData.fileType = mGallerylist.get(index).fileType;
                                editMediaData.id = mGallerylist.get(index).id;
                                editMediaData.name = mGallerylist.get(index).name;
                                // The stored result takes the download URL from the snapshot in
                                // place of the local path. The compressed bitmap is cached under
                                // that URL, so later lookups by remote URL find it.
                                editMediaData.url = taskSnapshot.getDownloadUrl() + "";
                                Utils.getInstance().getBitmapCache().put(taskSnapshot.getDownloadUrl() + "", Utils.getInstance().compressBitmap(file));
                                Logger.e("Upload Success at ==>", index + " Proceed to next");
                                try {
                                    // set replaces the placeholder at the same position. An item's
                                    // order in the body therefore equals its gallery position.
                                    mFirebaseUploadedList.set(index, editMediaData);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    stopSelf();
                                }
                                // Slot 11 is the last, so after it the collected results are sent
                                // instead of posting another run.
                                if (index >= 11) {
                                    saveUploadURLToServer();
                                } else {
                                    index++;
                                    mHandler.postDelayed(mRunnable, 50);
                                }
                            }
                        });

                        uploadTask.addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                // A failed upload is not repeated: the slot keeps its empty
                                // placeholder, so it is left out of the body, and the sequence
                                // goes on to the next slot.
                                Logger.e("Upload failed at ==>", index + " Retry");
                                if (index >= 11) {
                                    saveUploadURLToServer();
                                } else {
                                    index++;
                                    mHandler.postDelayed(mRunnable, 200);
                                }
                            }
                        });
                    }
                } else if (mGallerylist.get(index).url.contains("https://")) {
                    // A new object is built with the same four fields, so the result slot holds
                    // its own copy rather than the gallery item itself.
                    EditMediaData editMediaData = new EditMediaData();
                    editMediaData.url = mGallerylist.get(index).url;
                    editMediaData.fileType = mGallerylist.get(index).fileType;
                    editMediaData.id = mGallerylist.get(index).id;
                    editMediaData.name = mGallerylist.get(index).name;
                    try {
                        mFirebaseUploadedList.set(index, editMediaData);
                    } catch (Exception e) {
                        e.printStackTrace();
                        stopSelf();
                    }

                    if (index >= 11) {
                        saveUploadURLToServer();
                    } else {
                        index++;
                        mHandler.postDelayed(mRunnable, 50);
                    }

                } else {
                    if (index >= 11) {
                        stopSelf();
                        mHandler.removeCallbacks(mRunnable);
                    } else {
                        index++;
                        mHandler.postDelayed(mRunnable, 200);
                    }
                }
            }
        }
    };

    /**
     * Save Firebase URLs to Server
     */
    private void saveUploadURLToServer() {
        // Sends the result slots as a JSON body to BASE_URL/edit_media with the token header. Both
        // the success and the error listener stop the service.
        JSONRequestService jsonRequestService = new JSONRequestService(Request.Method.POST, Constants.BASE_URL + "/edit_media", getRequestBody(),
                getheader(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Logger.e("Save Firebase URL TO SERVER RESPONSE ====>", response.toString());
                // The service stops only after the server answers. An error response also stops
                // it, in the error listener below.
                stopSelf();
                mHandler.removeCallbacks(mRunnable);
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                stopSelf();
                mHandler.removeCallbacks(mRunnable);
            }
        });

        // Timeout is 10 s. retry() throws the error, so a failed request is not sent again.
        RetryPolicy retryPolicy = new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 10000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 1;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        };
        jsonRequestService.setRetryPolicy(retryPolicy);
        Utils.getInstance().getRequestQueue(this).add(jsonRequestService);
    }


    /**
     * Splits the non-empty result slots into "images" and "videos" arrays. A slot counts as an
     * image only if its fileType equals "images", ignoring case; any other fileType goes to
     * videos.
     */
    private JSONObject getRequestBody() {

        JSONObject mainOb = new JSONObject();
        JSONArray images = new JSONArray();
        JSONArray videos = new JSONArray();

        try {
            // Slots whose url is null or empty are skipped. These are unused slots, failed or
            // skipped uploads, and slots cleared by a delete.
            for (int i = 0; i < mFirebaseUploadedList.size(); i++) {
                if (mFirebaseUploadedList.get(i).fileType.equalsIgnoreCase("images")) {

                    if (mFirebaseUploadedList.get(i).url != null && !mFirebaseUploadedList.get(i).url.isEmpty()) {
                        JSONObject image = new JSONObject();
                        image.put("image", mFirebaseUploadedList.get(i).url);
                        // The order is the slot position. A video stored in slot 10 becomes
                        // {"video_name": name, "video": url, "video_order": 10}; the video orders
                        // range from 9 to 11.
                        image.put("image_order", i);
                        image.put("image_name", mFirebaseUploadedList.get(i).name);
                        images.put(image);
                    }

                } else {
                    if (mFirebaseUploadedList.get(i).url != null && !mFirebaseUploadedList.get(i).url.isEmpty()) {
                        JSONObject video = new JSONObject();
                        video.put("video_name", mFirebaseUploadedList.get(i).name);
                        video.put("video", mFirebaseUploadedList.get(i).url);
                        video.put("video_order", i);
                        videos.put(video);
                    }
                }
            }

            mainOb.put("images", images);
            mainOb.put("videos", videos);


        } catch (JSONException e) {
            // If a put fails, the error is only logged and the partly built object is still sent.
            e.printStackTrace();
        }
        Logger.e("REQUEST BODY ====> ", mainOb.toString());
        return mainOb;
    }


    /**
     * Creates twelve placeholders with an empty url and id "0". Because getRequestBody skips empty
     * URLs, a slot counts in the body only once it has been filled.
     */
    private void initEmptyFirebaseList() {
        for (int i = 0; i < 12; i++) {
            EditMediaData editMediaData = new EditMediaData();
            editMediaData.name = "";
            editMediaData.id = "0";
            // Positions 0 to 8 are image slots and 9 to 11 are video slots. This matches the
            // fileType test in getRequestBody for slots that are never filled.
            if (i < 9) {
                editMediaData.fileType = "images";
            } else {
                editMediaData.fileType = "videos";
            }
            editMediaData.url = "";
            mFirebaseUploadedList.add(editMediaData);
        }
    }

    /**
     * Only the stored auth_token is sent, under the header name "token". Both server requests use
     * it.
     */
    private Map<String, String> getheader() {
        Map<String, String> header = new HashMap<>();
        header.put("token", Utils.getInstance().getString("auth_token"));
        return header;
    }


    /**
     * Runs whenever the service is destroyed, however the upload ended. It clears the in-progress
     * flag and sends a GET to BASE_URL/mail with the token header.
     */
    @Override
    public void onDestroy() {
        Utils.getInstance().saveBool("is_upload_completed", false);
        // The response is only logged, and errors are ignored.
        StringRequestServices mailService = new StringRequestServices(Request.Method.GET, Constants.BASE_URL + "/mail", null,
                getheader(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Logger.e(TAG, response.toString());
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        // The mail request gets a 20 s timeout. retry throws the error, so a failed request is not
        // sent again.
        RetryPolicy retryPolicy = new RetryPolicy() {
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
        };
        mailService.setRetryPolicy(retryPolicy);
        Utils.getInstance().getRequestQueue(this).add(mailService);
        super.onDestroy();
    }

    /**
     * Deletes the listed images from storage, one per run. The next run is posted only from the
     * delete task's success or failure listener.
     */
    private Runnable mImageDeleteRunnable = new Runnable() {
        @Override
        public void run() {
            // Once the cursor passes the end of the list, the sequence stops and does not post
            // itself again.
            if (imageIndex < mImageDelete.size()) {

                // Builds cyvetix_media/<uid>/<fileType>/<name>, the same path the upload uses. An
                // item must carry the fileType and name it was stored under.
                StorageReference mImageStorageRef = mStorageReference.child(mImageDelete.get(imageIndex).fileType)
                        .child(mImageDelete.get(imageIndex).name);

                mImageStorageRef.delete().addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Logger.e("FIREBASE FILE DELETED SUCCESS ==>",
                                "NAME ==>" + mImageDelete.get(imageIndex).name);
                        // Empties the url of every slot whose id matches the deleted item, so it
                        // is left out of the body. The list keeps its length, so positions stay.
                        for (int i = 0; i < mFirebaseUploadedList.size(); i++) {
                            if (mFirebaseUploadedList.get(i).id.equals(mImageDelete.get(imageIndex).id)) {
                                mFirebaseUploadedList.get(i).url = "";
                            }
                        }
                        // A failed delete also advances the cursor, so one missing object does not
                        // stop the rest of the list.
                        imageIndex++;
                        mImageDeleteHandler.post(mImageDeleteRunnable);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Logger.e("FIREBASE FILE DELETED FAIL ==>",
                                "NAME ==>" + mImageDelete.get(imageIndex).name);
                        imageIndex++;
                        mImageDeleteHandler.post(mImageDeleteRunnable);
                    }
                });

            } else {
                // Removes any pending posts of this runnable, ending the image delete sequence.
                mImageDeleteHandler.removeCallbacks(this);
            }
        }
    };


    /**
     * Works like the image delete runnable, but walks mVideoDelete with videoIndex on its own
     * handler.
     */
    private Runnable mVideoDeleteRunnable = new Runnable() {
        @Override
        public void run() {

            if (videoIndex < mVideoDelete.size()) {

                StorageReference mImageStorageRef = mStorageReference.child(mVideoDelete.get(videoIndex).fileType)
                        .child(mVideoDelete.get(videoIndex).name);

                mImageStorageRef.delete().addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Logger.e("FIREBASE FILE DELETED SUCCESS ==>",
                                "NAME ==>" + mVideoDelete.get(videoIndex).name);

                        for (int i = 0; i < mFirebaseUploadedList.size(); i++) {
                            // Matching is by id, as in the image runnable. Clearing a url changes
                            // the request only if it happens before getRequestBody runs, and only
                            // if the upload runnable does not fill that slot again afterwards.
                            if (mFirebaseUploadedList.get(i).id.equals(mVideoDelete.get(videoIndex).id)) {
                                mFirebaseUploadedList.get(i).url = "";
                            }
                        }
                        videoIndex++;
                        mVideoDeleteHandler.post(mVideoDeleteRunnable);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Logger.e("FIREBASE FILE DELETED FAIL ==>",
                                "NAME ==>" + mVideoDelete.get(videoIndex).name);
                        videoIndex++;
                        mVideoDeleteHandler.post(mVideoDeleteRunnable);
                    }
                });

            } else {
                mVideoDeleteHandler.removeCallbacks(this);
            }
        }
    };
}
