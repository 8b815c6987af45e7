/*
 * Runs one two-person chat screen backed by Firebase. Messages, typing records and image messages
 * are pushed under this room's node in the chat tree, and images are uploaded to Storage before
 * their message is written. A heartbeat written every five seconds under online_status lets each
 * side see when the other was last active, and that decides whether a push notification is sent.
 * Setup runs once per cached view: onCreateView reads the arguments, then initUI binds views,
 * opens the Firebase references, fills the header and attaches the list adapter. Menu choices
 * arrive as codes through setAction and drive rescheduling, confirming, cancelling, extending and
 * blocking over Volley requests. The reschedule dialog shares its slot lists with the slot
 * adapters through AppData's mAvailabilityTimeSlotData and mTimeslotDatas, and every dialog is
 * registered in AppData.mDialogsList and flagged not visible when it closes.
 */
package com.cyvetix.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.darsh.multipleimageselect.activities.AlbumSelectActivity;
import com.darsh.multipleimageselect.models.Image;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyvetix.R;
import com.cyvetix.activity.MainActivity;
import com.cyvetix.adapter.ChatAdapter;
import com.cyvetix.adapter.ConsecutiveAMTimeSlotAdapter;
import com.cyvetix.adapter.ConsecutivePMTimeSlotAdapter;
import com.cyvetix.application.AppData;
import com.cyvetix.asynctask.GetAddressAsync;
import com.cyvetix.bottomsheets.ClientBottomSheetExtend;
import com.cyvetix.bottomsheets.ClientBottomSheetNoExtend;
import com.cyvetix.bottomsheets.ClientDateBottomSheet;
import com.cyvetix.bottomsheets.CyvetixChatBottomSheet;
import com.cyvetix.bottomsheets.CyvetixDateBottomSheet;
import com.cyvetix.callbacks.BlockActionCallback;
import com.cyvetix.callbacks.BottomSheetCallback;
import com.cyvetix.constants.Constants;
import com.cyvetix.data.AMData;
import com.cyvetix.data.AvailabilityTimeSlotData;
import com.cyvetix.data.ChatModel;
import com.cyvetix.data.DialogOpened;
import com.cyvetix.data.OnlineStatusData;
import com.cyvetix.data.PMData;
import com.cyvetix.data.TimeSlotDateData;
import com.cyvetix.data.TimeslotData;
import com.cyvetix.dialog.BlockUserDialog;
import com.cyvetix.dialog.ChatInitiateDialog;
import com.cyvetix.dialog.ConfirmDateTutorial;
import com.cyvetix.response.profileview.cyvetix.byclient.ProfileDetails;
import com.cyvetix.response.willingtospend.WillingToSpendResponse;
import com.cyvetix.services.JSONRequestService;
import com.cyvetix.services.StringRequestServices;
import com.cyvetix.utility.CheckTime;
import com.cyvetix.utility.KBCalendar;
import com.cyvetix.utility.Logger;
import com.cyvetix.utility.RoundedCornersTransformation;
import com.cyvetix.utility.RoundedImageView;
import com.cyvetix.utility.Utils;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.lucasr.twowayview.TwoWayView;

/**
 * Serves as the click, touch, Firebase value and text listener for its own views. It also receives
 * bottom sheet action codes and block notifications, registering itself with both callback
 * singletons in onCreateView. Only the bottom sheet registration is cleared again, in
 * onDestroyView.
 */
public class ChattingFragment extends BaseFragment implements View.OnClickListener, View.OnTouchListener, ValueEventListener, TextWatcher, BottomSheetCallback.MyCallBack, BlockActionCallback.BlockAction {

    private final String TAG = ChattingFragment.class.getName();
    /**
     * Inflated once and kept across onCreateView calls, so returning to this fragment from the
     * back stack reuses the same view tree and skips all setup but what onDestroyView released.
     */
    private View mView;
    private ImageView mImageViewMoreMenu, mImageViewUploadImage, mImgViewDollar;
    private ImageView mImageViewSend;
    private ListView mChatLV;
    private RatingBar mRtngBarUserRating;
    private TextView mTxtViewTitle, mTxtViewETA, mTxtViewSpend, mTextViewConfirmDate, mTextViewTypingStatus, mTxtViewDateTime;
    private Button mRequestChatBT, mContinueBtn, mEditSelection;
    private EditText mEditTextEnterMessage;
    private FirebaseUser mUser;
    /**
     * mFirebaseRef is this room's chat node and receives messages and typing records.
     * mFirebaseParentRef points at the message currently being marked deleted. mOnlineFirebaseRef
     * is this room's online_status node.
     */
    private DatabaseReference mFirebaseRef, mFirebaseParentRef,
            mOnlineFirebaseRef;
    private StorageReference mStorageRef;
    private ChatAdapter mChatAdapter;
    /**
     * mChatList backs the visible list. mChatDataToDelete holds copies of messages already removed
     * from it whose Firebase records still need marking; deleteRunnable works through it from the
     * front.
     */
    private ArrayList<ChatModel> mChatList, mChatDataToDelete;
    private View mDialogView;
    /**
     * Public so code outside this class can reach the open reschedule dialog; it is replaced each
     * time showRescheduleDateDialog runs.
     */
    public Dialog mChatRequestDialog;
    private AppData mAppData;
    private LinearLayout mLnrLayoutDateContribution, mRequestChatLL, mLinearLayoutChatMessage;
    /**
     * True while the five-second typing timer in onTextChanged runs. While it is set, further
     * non-empty keystrokes push no new typing record.
     */
    private boolean mIsTimerRunning = false;
    private String mChatRoomID, mOtherID, mEmail, mFCMToken, mUsername = "Samantha", mDateTime = "13.07.2016 - 6PM",
            mDistance = "4 km";
    private CountDownTimer countDownTimer;
    private String mProfileImage = null;
    /**
     * mIsUploading blocks delete selection while an image upload is in flight. mCanDeleteOnClick
     * makes a plain tap toggle selection once at least one message is marked.
     */
    private boolean mIsUploading, mCanDeleteOnClick = false;
    /**
     * Number of messages currently marked for deletion. selectItemsForDelete keeps it in step with
     * the isSelectedForDelete flags, and the delete action resets it to zero.
     */
    private int mDeleteSelectedCount;
    /**
     * Index into mChatDataToDelete shared by deleteRunnable and setDeleteKey. It advances only
     * past skipped entries, because a finished entry is removed and the next one slides into the
     * same index.
     */
    private int imageCounter = 0;
    /**
     * Slot positions pre-selected for the current reschedule, filled by createTimeSLotList. While
     * it is non-empty the calendar strip is made non-clickable, and a manual date pick clears it.
     */
    private ArrayList<Integer> mConsecutiveList;
    private ConsecutiveAMTimeSlotAdapter mConsecutiveAMTimeSlotAdapter;
    private Handler mDeleteHandler;
    private ConsecutivePMTimeSlotAdapter mConsecutivePMTimeSlotAdapter;
    /**
     * mCostEstimateDateIT collects the slot positions sent for the cost estimate. mDateID is
     * rebuilt by validateDates and sent with the confirmation.
     */
    private JSONArray mCostEstimateDateIT, mDateID;
    private JSONObject mCostEstimateJSONOb;
    private RecyclerView mTimeSlotsAMRV, mTimeSlotsPMRV;
    /**
     * mPrice is shown in the header outside My Chats and passed on in push notifications. An
     * mIsPopup of 1 shows the chat-initiate dialog and reports the initiation to the server.
     */
    private int mPrice, mIsPopup;
    /**
     * Set when the reschedule dialog is shown and cleared by its cross button; public so it can be
     * read from outside.
     */
    public boolean mIsChatRequestDialogOpen;
    private RoundedImageView mProfileImageIV;
    private TextView mDateTimeTV, mDistanceTV, mTxtViewNoFreeTodayPM, mTxtViewNoFreeTodayAM;
    private float mRating;
    /**
     * Kept as fields so dismissBottomSheets can close them from goBack.
     */
    private Dialog mCancelDateConfirmDialog, mNotificationDialog;
    /**
     * mIsFromMyChats and mIsClient select the mode: the header label, which menu sheet opens,
     * which dialog text appears and the type value sent to the server all branch on these two
     * flags.
     */
    private boolean mIsFromMyChats, mIsClient;
    /**
     * Index into mAppData.mTimeslotDatas of the date last picked in the calendar. 50 marks a date
     * with no availability entry, matching getPositionDateSelected.
     */
    private int mDialogCalendarDatePos;
    /**
     * Heartbeat timestamp last written by the other user, read from online_status. sendMessage
     * compares it with the current timestamp to decide on a push.
     */
    private long lastTimeStamp;
    private BlockUserDialog mBlockUserDialog;
    private ClientDateBottomSheet mClientDateBottomSheet;
    private ClientBottomSheetNoExtend mClientBottomSheetNoExtend;
    private CyvetixChatBottomSheet mCyvetixChatBottomSheet;
    private CyvetixDateBottomSheet mCyvetixDateBottomSheet;
    /**
     * Remaining chat lifetime in milliseconds from the arguments; the expiry countdown overwrites
     * it on each tick.
     */
    private long mExpireTime;
    /**
     * mEstimatedPrice is set from the cost estimate and is the strict lower bound for the date
     * contribution in validateDates. mPos is the index of the date the dialog shows first.
     */
    private int mEstimatedPrice, mPos;
    /**
     * Guard flags that stop the date label's fade-in and fade-out from restarting while one is
     * already running. Both are reset only when a fade-out ends.
     */
    private boolean mIsFadeInAnimRunning, mIsFadeOutRunning;
    private Animation fadeInAnim;
    /**
     * Watches every child under this room's online_status node but reacts only to the other user's
     * entry, so this user's own heartbeat writes are ignored. Added and changed are handled alike:
     * each copies the other side's heartbeat time, push token and language, and resets
     * newMessageCount, so the next push counts only messages sent after that heartbeat.
     */
    ChildEventListener mOnlineEventListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
            if (dataSnapshot.getKey().equals(mOtherID)) {
                OnlineStatusData mData = dataSnapshot.getValue(OnlineStatusData.class);
                lastTimeStamp = mData.timeStamp;
                otherFCMToken = mData.regToken;
                mLanguageSelected = mData.language;
                newMessageCount = 0;
            }
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            if (dataSnapshot.getKey().equals(mOtherID)) {
                OnlineStatusData mData = dataSnapshot.getValue(OnlineStatusData.class);
                lastTimeStamp = mData.timeStamp;
                otherFCMToken = mData.regToken;
                mLanguageSelected = mData.language;
                newMessageCount = 0;
            }
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    };
    private Handler mHandler;
    /**
     * Staleness threshold for the other user's heartbeat: a push goes out only when the current
     * getUTCTimestamp value minus lastTimeStamp exceeds 10000.
     */
    private long notificationTimeDiff = 10000;
    /**
     * Messages sent since the last push or since the other user's last heartbeat; passed as the
     * count in the next push.
     */
    private int newMessageCount;
    private String otherFCMToken, mChatID;
    /**
     * Processes mChatDataToDelete one entry at a time. A qualifying entry gets isDeleted set and
     * has this user's ID appended by setDeleteKey, whose completion listener reposts this
     * runnable, so the writes run one after another. Entries that do not qualify are skipped by
     * advancing imageCounter and reposting after 50 ms. The chain stops when imageCounter reaches
     * the list size.
     */
    Runnable deleteRunnable = new Runnable() {
        @Override
        public void run() {
            if (mChatDataToDelete.size() > imageCounter) {
                Logger.e("Condition Result before condition ", "is selected for delete=" + String.valueOf(mChatDataToDelete.get(imageCounter).isSelectedForDelete) + "task id is not null =" + String.valueOf(mChatDataToDelete.get(imageCounter).taskId != null));
                if (mChatDataToDelete.get(imageCounter).isSelectedForDelete && mChatDataToDelete.get(imageCounter).taskId != null) {
                    Logger.e("In If Condition ", "true");
                    // Kept in a field because setDeleteKey writes through it, so it must point at
                    // this entry's node before that call.
                    mFirebaseParentRef = mFirebaseRef.child(mChatDataToDelete.get(imageCounter).taskId);
                    if (mFirebaseParentRef != null) {
                        mFirebaseParentRef.child("isDeleted").setValue(true);
                        // Passes the entry's existing deletedByUserID so the new ID is appended to
                        // it rather than replacing it.
                        setDeleteKey(mChatDataToDelete.get(imageCounter).deletedByUserID);
                    }
                } else {
                    Logger.e("In Else Condition ", "true");
                    imageCounter += 1;
                    mDeleteHandler.postDelayed(this, 50);
                }
            }
        }
    };
    /**
     * Rebuilt for each date being processed and for each calendar pick; decides which of today's
     * slots are still offered.
     */
    private CheckTime checkTime;
    /**
     * Dialog text chosen by getRecheduleStatus; stays null until that response arrives with a
     * reschedule_status key.
     */
    private String mRescheduleText = null;
    private int mUserGender = 0;
    private String mLanguageSelected;
    /**
     * Starts true, so rescheduling is offered unless the status response returns 0.
     */
    private boolean mCanRescheduleDate = true;
    /**
     * 24 and 48 hours in milliseconds (24 × 60 × 60 × 1000 = 86400000), used by getDatetime to
     * label messages as today or yesterday.
     */
    private long twentyFourHourInMS = 86400000,
            fourtyEightHourInMS = 172800000;
    private int mReviewCount = 0;
    private TextView mTextViewReviews;
    private TextView mTextViewDisabled;
    private KBCalendar kbCalendar;
    /**
     * Per-date slot lists built by createTimeSLotList and also published as
     * mAppData.mTimeslotDatas for the slot adapters.
     */
    private ArrayList<TimeSlotDateData> mTimeslotDatas;
    /**
     * Date string sent on confirmation: the first available date when the dialog opens, then the
     * last calendar pick.
     */
    private String mSelectedDate;
    /**
     * Tells createTimeSLotList to filter out slots CheckTime rejects for today; set by each
     * calendar pick and true before any pick.
     */
    private boolean mIsToday = true;
    private Date mSelectedDateD;
    /**
     * Static, so the last date picked in the reschedule calendar is shared by every instance of
     * this fragment.
     */
    private static Date mDialogDate;
    /**
     * Set in onPause so the first onTextChanged after returning only clears it and writes no
     * typing record.
     */
    private boolean mIsPaused;
    /**
     * When true, the input row is disabled, send and image upload are ignored, no expiry countdown
     * starts and the menu offers the extend sheet. A successful extendChatService clears it.
     */
    private boolean mIsChatExtendPending;
    /**
     * Fixed seed, so the sequence is the same each time the view is created; the generator is
     * handed to sendPushToOtherUser.
     */
    private Random random;
    /**
     * Heartbeat that, every 5000 ms, writes this user's ID, the other user's ID, this device's
     * push token, language and current timestamp under this user's UID in the room's online_status
     * node, where the other side's mOnlineEventListener reads it. If no user is signed in it only
     * retries the lookup and writes on a later run. It reposts itself every time; onPause removes
     * it and onResume posts it again.
     */
    Runnable onlineStatusRunnable = new Runnable() {

        @Override
        public void run() {
            if (mUser != null) {
                // Reread on each beat so a refreshed push token reaches the other side within one
                // interval.
                mFCMToken = Utils.getInstance().getString("firebase_token");
                OnlineStatusData mData = new OnlineStatusData();
                mData.fromUserID = mUser.getUid();
                mData.toUserID = mOtherID;
                mData.regToken = mFCMToken;
                mData.language = Utils.getInstance().getString("lang");
                mData.timeStamp = Utils.getInstance().getUTCTimestamp();

                mData.language = Utils.getInstance().getString("lang");

                mOnlineFirebaseRef.child(mUser.getUid())
                        .setValue(mData);
            } else {
                mUser = FirebaseAuth.getInstance().getCurrentUser();
            }
            mHandler.postDelayed(this, 5000);
        }
    };

    /**
     * Reads all chat parameters from the arguments and builds the screen on the first call only;
     * later calls return the cached view. The drawer is locked on every call.
     */
    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {

        ((MainActivity) getActivity()).lockDrawer();
        // Registered on every view creation (a return from the profile or image screen reuses the
        // cached view), before initUI, so menu choices from the bottom sheets reach setAction;
        // onDestroyView clears it.
        BottomSheetCallback.getInstance().setListener(this);
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_my_chats_chatting, null);
            // Resize mode keeps the input row above the soft keyboard.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            mChatDataToDelete = new ArrayList<>();
            mConsecutiveList = new ArrayList<>();
            random = new Random(8745);
            mAppData = ((AppData) getActivity().getApplicationContext());
            mFCMToken = Utils.getInstance().getString("firebase_token");
            Bundle bundle = getArguments();
            if (bundle != null) {
                mUsername = bundle.getString("username");
                mDateTime = bundle.getString("date_time");
                mUserGender = bundle.getInt("user_gender");
                mDistance = bundle.getString("distance");
                mProfileImage = bundle.getString("profile_image");
                mOtherID = bundle.getString("other_id");
                mChatRoomID = bundle.getString("chatroom_id");
                mEmail = bundle.getString("other_email");
                mChatID = bundle.getString("chat_id");
                mPrice = bundle.getInt("price");
                mRating = bundle.getFloat("rating");
                mIsFromMyChats = bundle.getBoolean("is_my_chats");
                mIsClient = bundle.getBoolean("is_client");
                mExpireTime = bundle.getLong("expire_time");
                // 1 means the chat-initiate dialog is shown by showInitiateDialog; any other value
                // skips it.
                mIsPopup = bundle.getInt("is_popup");
                mReviewCount = bundle.getInt("review_count");
                // Publishes the open chat's ID in AppData while this screen exists; onDestroyView
                // resets it to an empty string.
                mAppData.mChatId = mChatID;
                mIsChatExtendPending = bundle.getBoolean("is_chat_extend_pending");
            }
            // Only a client whose chat is outside My Chats can reschedule, so only then are the
            // permission and its wording fetched in advance.
            if (!mIsFromMyChats && mIsClient) {
                getRecheduleStatus();
            }
            BlockActionCallback.getInstance().setListener(this);
            // Read before initUI because initFirebase, setListener and the typing listener rely on
            // mUser.
            mUser = FirebaseAuth.getInstance().getCurrentUser();
            initUI(mView);
        } else {
            // A reused view gets back what onDestroyView released: the open chat's ID and the
            // other user's status listener, if startOnlineStatus attached it.
            mAppData.mChatId = mChatID;
            if (mHandler != null) {
                mOnlineFirebaseRef.addChildEventListener(mOnlineEventListener);
            }
        }
        return mView;
    }

    /**
     * Fetches whether this chat may still be rescheduled and which wording to show. A status of 0
     * turns mCanRescheduleDate off, so setAction shows the buy-chats dialog instead of the
     * reschedule dialog. A reschedule_status of 1 selects the first-time text, any other value the
     * second-time text, and a missing key leaves mRescheduleText unchanged. Errors are ignored,
     * which leaves rescheduling allowed.
     */
    private void getRecheduleStatus() {

        JSONRequestService rescheduleStatusRequest = new JSONRequestService(Request.Method.GET, Constants.BASE_URL + "/reschedule_status/" + mChatID, null, getHeader(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Responses that arrive after the fragment is hidden are dropped; the same check
                // guards every response handler in this class.
                if (isVisible()) {
                    Logger.e(TAG, "Reschedule status response == > " + response.toString());
                    if (response.optInt("status") == 0) {
                        mCanRescheduleDate = false;
                    } else {
                        mCanRescheduleDate = true;
                    }
                    if (response.has("reschedule_status")) {
                        if (response.optInt("reschedule_status") == 1) {
                            mRescheduleText = getString(R.string.reschedule_first_time);
                        } else {
                            mRescheduleText = getString(R.string.reschedule_second_time);
                        }
                    }

                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        // Fixed 10000 ms timeout and retry count 1; retry() rethrows, so nothing is resent. Every
        // request built in this class uses the same policy.
        rescheduleStatusRequest.setRetryPolicy(new RetryPolicy() {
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
        });
        Utils.getInstance().getRequestQueue(getActivity()).add(rescheduleStatusRequest);
    }

    /**
     * Shows message followed by the remaining time as HH:MM:SS, colouring only the digits, and
     * leaves the chat when it reaches zero. Each tick writes the remaining time back to
     * mExpireTime. The timer is a local, separate from the countDownTimer field used by the scroll
     * listener.
     */
    private void startCountDown(final TextView txtViewMessage, final String message, final int color) {
        CountDownTimer countDownTimer = new CountDownTimer(mExpireTime, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                mExpireTime = millisUntilFinished;
                // Minutes and seconds subtract the whole hours and whole minutes. For 3725000 ms:
                // hours 1, minutes 62 − 60 = 2, seconds 3725 − 3720 = 5, shown as 01:02:05.
                long hours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished);
                long mins = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished));
                long secs = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished));
                // Each part is padded to two digits; hours past 99 print in full.
                String messageWithTime = message + " " + (hours < 10 ? ("0" + hours) : hours) + ":" + (mins < 10 ? ("0" + mins) : mins) + ":" + (secs < 10 ? ("0" + secs) : secs);
                SpannableString spannableString = new SpannableString(messageWithTime);
                // The span starts one character past message to skip the separating space, so only
                // the time is coloured.
                spannableString.setSpan(new ForegroundColorSpan(color), message.length() + 1, messageWithTime.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                txtViewMessage.setText(spannableString);
            }

            @Override
            public void onFinish() {
                // goBack needs the activity's fragment manager, and the timer can finish after the
                // fragment is detached.
                if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
                    goBack();
                }
            }

        };
        countDownTimer.start();
    }

    /**
     * Binds views, then calls initFirebase before setAdapter, because setAdapter creates the
     * adapter only once mFirebaseRef is set. The dialog chain, header data, listeners and adapter
     * follow in that order.
     */
    private void initUI(View mView) {

        mAppData = (AppData) getActivity().getApplicationContext();
        initFirebase();
        mChatList = new ArrayList<>();
        mTxtViewSpend = (TextView) mView.findViewById(R.id.txtViewSpend);
        mLinearLayoutChatMessage = (LinearLayout) mView.findViewById(R.id.linearLayoutChatMessage);
        mRtngBarUserRating = (RatingBar) mView.findViewById(R.id.rtngBarUserRating);
        mTxtViewDateTime = (TextView) mView.findViewById(R.id.txtViewDateTime);
        mTextViewDisabled = (TextView) mView.findViewById(R.id.textViewDisabled);
        mTextViewReviews = (TextView) mView.findViewById(R.id.textViewReviews);
        mTextViewConfirmDate = (TextView) mView.findViewById(R.id.textViewConfirmDate);
        mDateTimeTV = (TextView) mView.findViewById(R.id.dateTimeTV);
        mDistanceTV = (TextView) mView.findViewById(R.id.distanceTV);
        mTxtViewTitle = (TextView) mView.findViewById(R.id.txtViewTitle);
        mTextViewTypingStatus = (TextView) mView.findViewById(R.id.textViewTypingStatus);
        mTxtViewETA = (TextView) mView.findViewById(R.id.txtViewETA);
        mChatLV = (ListView) mView.findViewById(R.id.chatLV);
        mEditTextEnterMessage = (EditText) mView.findViewById(R.id.editTextEnterMessage);
        // The typing listener is attached only with a signed-in user, since onTextChanged reads
        // mUser.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            mEditTextEnterMessage.addTextChangedListener(this);
        }
        mImageViewSend = (ImageView) mView.findViewById(R.id.imageViewSend);
        mImageViewMoreMenu = (ImageView) mView.findViewById(R.id.imageViewMoreMenu);
        mImgViewDollar = (ImageView) mView.findViewById(R.id.imgViewDollar);
        mImageViewUploadImage = (ImageView) mView.findViewById(R.id.imageViewUploadImage);
        mProfileImageIV = (RoundedImageView) mView.findViewById(R.id.profileImageIV);
        showInitiateDialog();
        setData();
        setListener();
        setAdapter();
    }

    /**
     * Opens references to this room's chat node, online_status node and Storage folder, all keyed
     * by mChatRoomID. With a null or empty ID none is set, no listener or heartbeat starts, and
     * setAdapter shows nothing. The one-shot value listener fires onDataChange after the first
     * full read of the chat node, which hides the progress dialog shown here. startOnlineStatus
     * needs mOnlineFirebaseRef, so it runs last.
     */
    private void initFirebase() {
        FirebaseDatabase mFirebaseDatabase = FirebaseDatabase.getInstance();
        if (mChatRoomID != null && !mChatRoomID.isEmpty()) {
            mFirebaseRef = mFirebaseDatabase.getReference("chat").child(mChatRoomID);
            mOnlineFirebaseRef = mFirebaseDatabase.getReference("online_status").child(mChatRoomID);
            FirebaseStorage mFirebaseStorage = FirebaseStorage.getInstance();
            mStorageRef = mFirebaseStorage.getReference(mChatRoomID);
            mFirebaseRef.addListenerForSingleValueEvent(this);
            Utils.getInstance().customProgressDialog(getActivity());
            startOnlineStatus();
        }
    }

    /**
     * With mIsPopup 1 it shows the chat-initiate dialog, reports initiation to the server at once,
     * and moves on to the tutorial when the dialog is dismissed. Otherwise the tutorial step runs
     * straight away.
     */
    private void showInitiateDialog() {
        if (mIsPopup == 1) {
            new ChatInitiateDialog(getActivity()) {
                @Override
                public void onDismiss() {
                    showTutorial();
                }
            }.show();
            sendChatInitiateStatusToServer();
        } else {
            showTutorial();
        }
    }

    /**
     * A client opening a chat from My Chats sees the confirm-date tutorial until the stored flag
     * says it was shown; initFirebase runs when it is dismissed, or immediately in every other
     * case.
     */
    private void showTutorial() {
        if (!Utils.getInstance().getBool("is_confirm_date_tut_shown") && mIsClient && mIsFromMyChats) {
            new ConfirmDateTutorial(getActivity()) {
                @Override
                public void onDismiss() {
                    initFirebase();
                }
            };
        } else {
            initFirebase();
        }
    }

    /**
     * Tells the server that this side opened the chat, using getParams as the body; the response
     * and any error are only logged.
     */
    private void sendChatInitiateStatusToServer() {
        StringRequestServices stringRequestServices = new StringRequestServices(Request.Method.POST, Constants.BASE_URL + "/chat_initiate", getParams(), getHeader(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Logger.e(TAG, "CyveTix CHAT INITIALIZE Response ====> " + response.toString());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.e(TAG, "CyveTix CHAT INITIALIZE ERROR ====> " + error.toString());
            }
        });
        stringRequestServices.setRetryPolicy(new RetryPolicy() {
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
        });
        Utils.getInstance().getRequestQueue(getActivity()).add(stringRequestServices);
    }

    /**
     * Body for the initiate call: the chat ID, the language, and a flag whose key says which side
     * started the chat, always set to 1.
     */
    private Map<String, String> getParams() {
        Map<String, String> mMap = new HashMap<>();
        mMap.put("chat_id", mChatID);
        mMap.put("language", getLanguage());
        if (mIsClient) {
            mMap.put("is_client_initiate", "1");
        } else {
            mMap.put("is_cyvetix_initiate", "1");
        }
        return mMap;
    }

    /**
     * Creates the main-thread handler that onPause and onResume use to stop and restart the
     * heartbeat, attaches the listener for the other user's status, and posts the first heartbeat
     * with no delay.
     */
    private void startOnlineStatus() {
        mHandler = new Handler();
        mOnlineFirebaseRef.addChildEventListener(mOnlineEventListener);
        mHandler.postDelayed(onlineStatusRunnable, 0);
    }

    /**
     * Fetches the other user's profile for the profile screen. On status 1 it rebuilds
     * mAppData.mAvailabilityTimeSlotData from the response's dates and opens
     * CyveTixProfileExpandableFragment with the profile, media and languages. Status 0 shows the
     * server's message; a network error shows the connection message.
     */
    public void getCyveTixProfileDetails(String email) {
        Utils.getInstance().customProgressDialog(getActivity());
        StringRequestServices stringRequestServices = new StringRequestServices(Request.Method.POST, Constants.BASE_URL + "/view_cyvetix_profile", getEmailParams(email), getHeader(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (isVisible()) {
                    Utils.getInstance().hideDialog();
                    Logger.e(TAG, "CyveTix Profile Response ==== " + response.toString());
                    Gson mGson = Utils.getInstance().getGson();
                    Type type = new TypeToken<ProfileDetails>() {
                    }.getType();
                    ProfileDetails myResponse = mGson.fromJson(response, type);
                    if (myResponse.getStatus() == 1) {
                        Bundle mBundle = new Bundle();
                        mBundle.putBoolean("is_from_chat", true);
                        mBundle.putSerializable("data", myResponse);
                        mBundle.putSerializable("media", myResponse.getData().getMedia());
                        mBundle.putStringArrayList("language", (ArrayList<String>) myResponse.getData().getLanguage());
                        // Shared with other screens through AppData, so it is emptied before the
                        // new dates are appended.
                        mAppData.mAvailabilityTimeSlotData.clear();
                        for (int i = 0; i < myResponse.getDates().size(); i++) {
                            AvailabilityTimeSlotData availabilityTimeSlotData = new AvailabilityTimeSlotData();
                            availabilityTimeSlotData.mDate = myResponse.getDates().get(i).getDate();
                            // Resets both halves to unchecked slots before the returned IDs mark
                            // some of them.
                            initFalseCheckBoxAvailability(availabilityTimeSlotData);
                            for (int j = 0; j < myResponse.getDates().get(i).getDateID().size(); j++) {
                                // Each returned ID is compared with the list index k, so an ID of
                                // 3 checks amList[3] and an ID of 27 checks pmList[3].
                                for (int k = 0; k < availabilityTimeSlotData.amList.size(); k++) {
                                    if (myResponse.getDates().get(i).getDateID().get(j) == k) {
                                        availabilityTimeSlotData.amList.get(k).isChecked = true;
                                    }
                                }
                                for (int k = 0; k < availabilityTimeSlotData.pmList.size(); k++) {
                                    if (myResponse.getDates().get(i).getDateID().get(j) == (k + 24)) {
                                        availabilityTimeSlotData.pmList.get(k).isChecked = true;
                                    }
                                }
                            }
                            mAppData.mAvailabilityTimeSlotData.add(availabilityTimeSlotData);
                        }
                        // Added to the back stack so going back returns to this chat with its
                        // cached view.
                        Fragment mFragment = new CyveTixProfileExpandableFragment();
                        mFragment.setArguments(mBundle);
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .setCustomAnimations(R.anim.anim_transition_enter_fade_in, R.anim.anim_transition_exit_fade_out)
                                .replace(R.id.containerFL, mFragment)
                                .addToBackStack(null)
                                .commitAllowingStateLoss();
                    } else if (myResponse.getStatus() == 0) {
                        Utils.getInstance().showSnackBar(mView, myResponse.getMessage());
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
        stringRequestServices.setRetryPolicy(new RetryPolicy() {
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
        });
        Utils.getInstance().getRequestQueue(getActivity()).add(stringRequestServices);

    }

    /**
     * Fills the header. The confirm-date label doubles as the action for the current mode: a
     * client outside My Chats gets reschedule, the other side outside My Chats gets cancel, a
     * client in My Chats gets confirm, and anything else gets an empty label. The expiry countdown
     * runs only in My Chats and only with no extension pending.
     */
    private void setData() {
        setChatEnableDisable();
        // The review count is shown in brackets, so 12 becomes (12).
        mTextViewReviews.setText("(" + mReviewCount + ")");
        if (mIsFromMyChats) {
            if (!mIsChatExtendPending) {
                startCountDown(mTxtViewETA, getString(R.string.expires_in), ContextCompat.getColor(getActivity(), R.color.red));
            }
        } else {
            mTxtViewETA.setVisibility(View.INVISIBLE);
        }
        mTxtViewTitle.setText(mUsername);
        mRtngBarUserRating.setRating(mRating);
        mRtngBarUserRating.setIsIndicator(true);
        if (mIsClient && !mIsFromMyChats) {
            mTextViewConfirmDate.setText(getString(R.string.reschedule));
        } else if (!mIsClient && !mIsFromMyChats) {
            mTextViewConfirmDate.setText(getString(R.string.cancel_your_date));
        } else if (mIsClient && mIsFromMyChats) {
            mTextViewConfirmDate.setText(getString(R.string.confirm_date));
        } else {
            mTextViewConfirmDate.setText("");
        }

        // The agreed price and its icon are shown only outside My Chats; in My Chats both are
        // hidden but keep their space.
        if (!mIsFromMyChats) {
            mImgViewDollar.setVisibility(View.VISIBLE);
            mTxtViewSpend.setVisibility(View.VISIBLE);
            mTxtViewSpend.setText(" " + mPrice);
        } else {
            mTxtViewSpend.setVisibility(View.INVISIBLE);
            mImgViewDollar.setVisibility(View.INVISIBLE);
        }
        mDateTimeTV.setText(mDateTime);
        mDistanceTV.setText(mDistance);
        mProfileImageIV.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Without an image URL, a placeholder is set only when this user is not the client: gender
        // 1 and 3 show the male drawable, 2 the female one, and other values leave the view empty.
        if (mProfileImage != null) {
            Glide.with(getActivity()).load(mProfileImage).asBitmap()
                    .centerCrop().fitCenter().
                    placeholder(R.drawable.ic_cyvetix_placeholder)
                    .transform(new RoundedCornersTransformation(getActivity(), 20, 0))
                    .into(mProfileImageIV);
        } else {
            if (!mIsClient)
                switch (mUserGender) {
                    case 1:
                        setDummyImage(R.drawable.ic_male);
                        break;
                    case 2:
                        setDummyImage(R.drawable.ic_female);
                        break;
                    case 3:
                        setDummyImage(R.drawable.ic_male);
                        break;
                }
        }
    }

    /**
     * A pending extension greys out the input row, shows the disabled notice on top and blocks
     * focus; the other branch restores the normal hint. Called from setData and again after a
     * successful extension.
     */
    private void setChatEnableDisable() {
        if (mIsChatExtendPending) {
            mLinearLayoutChatMessage.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.bg_chat_disabled));
            mTextViewDisabled.setVisibility(View.VISIBLE);
            mTextViewDisabled.bringToFront();
            mEditTextEnterMessage.setClickable(false);
            mEditTextEnterMessage.setFocusableInTouchMode(false);
            mEditTextEnterMessage.setHint("");
        } else {
            mTextViewDisabled.setVisibility(View.GONE);
            mLinearLayoutChatMessage.setBackground(null);
            mEditTextEnterMessage.setClickable(true);
            mEditTextEnterMessage.setFocusableInTouchMode(true);
            mEditTextEnterMessage.setHint(getString(R.string.type_your_message));
        }
    }

    /**
     * Same rounded-corner loading as the profile URL path, but from a drawable resource and
     * without a placeholder.
     */
    private void setDummyImage(int imageID) {
        Glide.with(getActivity()).load(imageID).asBitmap()
                .centerCrop().fitCenter()
                .transform(new RoundedCornersTransformation(getActivity(), 20, 0))
                .into(mProfileImageIV);
    }

    /**
     * Creates ChatAdapter once, handing it the list, the list view, the typing and date labels and
     * the chat reference; later calls only notify it. It always scrolls to the last item, which is
     * position −1 when the list is empty. Nothing happens without a chat reference.
     */
    private void setAdapter() {
        if (mFirebaseRef != null) {
            if (mChatAdapter == null) {
                // An empty placeholder view is used as the empty view, so an empty chat shows
                // nothing extra.
                mChatLV.setEmptyView(new View(getActivity()));
                mChatAdapter = new ChatAdapter(mIsClient, getActivity(), mChatList, mChatLV, mTextViewTypingStatus, mTxtViewDateTime, mFirebaseRef);
                mChatLV.setAdapter(mChatAdapter);
            } else {
                mChatAdapter.notifyDataSetChanged();
            }
            mChatLV.smoothScrollToPosition(mChatList.size() - 1);
        }
    }

    /**
     * Taps on the profile picture are wired only for clients. A long press starts or toggles
     * deletion selection; a plain tap toggles selection while in delete mode and otherwise opens
     * image messages full screen.
     */
    private void setListener() {
        mImageViewSend.setOnClickListener(this);
        mImageViewMoreMenu.setOnClickListener(this);
        mTextViewConfirmDate.setOnClickListener(this);
        mImageViewUploadImage.setOnClickListener(this);
        if (mIsClient) {
            mProfileImageIV.setOnClickListener(this);
        }
        mChatLV.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                selectItemsForDelete(position);
                // Returning true consumes the long press so the item click does not also fire.
                return true;
            }
        });
        mChatLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mCanDeleteOnClick) {
                    selectItemsForDelete(position);
                } else {
                    if (mChatList.get(position).media) {
                        Bundle mBundle = new Bundle();
                        mBundle.putString("image_path", mChatList.get(position).image_path);
                        mBundle.putString("username", mUsername);
                        // Own images are opened with downloadable set to false; for the other
                        // user's images the key is left out.
                        if (mChatList.get(position).fromUserID.equals(mUser.getUid())) {
                            mBundle.putBoolean("downloadable", false);
                        }
                        // The viewer gets the same today, yesterday or date label the list uses.
                        mBundle.putString("date_time", getDatetime(position));
                        Fragment mFragment = new ChatImageViewFragment();
                        mFragment.setArguments(mBundle);
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .setCustomAnimations(R.anim.anim_transition_enter_fade_in, R.anim.anim_transition_exit_fade_out)
                                .replace(R.id.containerFL, mFragment)
                                .addToBackStack(null)
                                .commitAllowingStateLoss();
                    }
                }
            }
        });
        // On every scroll state change the date label shows the date of the last visible message,
        // fades in if not already shown, and a fresh two-second timer replaces any earlier one.
        mChatLV.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // −1 means no rows are laid out yet, which is not a valid index into mChatList.
                if (((ListView) view).getLastVisiblePosition() != -1) {
                    mTxtViewDateTime.setText(getDatetime(((ListView) view).getLastVisiblePosition()));
                    mTxtViewDateTime.setVisibility(View.VISIBLE);
                }

                // Cancelling first means only the last scroll event's timer survives, so the label
                // stays up while scrolling continues.
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                // A second state change during the fade-in does not restart it; the label is only
                // made visible again.
                if (!mIsFadeInAnimRunning) {
                    if (getActivity() != null && isVisible()) {
                        mIsFadeInAnimRunning = true;
                        fadeInAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_fade_in_menu_item);
                        fadeInAnim.setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        mTxtViewDateTime.startAnimation(fadeInAnim);
                        mTxtViewDateTime.setVisibility(View.VISIBLE);
                        Logger.e(TAG, mTxtViewDateTime.getText().toString());
                    }
                }
                // Hide the date label again two seconds after scrolling stops
                countDownTimer = new CountDownTimer(2000, 1000) {

                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        // A fade-out already in progress is not restarted when a newer timer
                        // finishes.
                        if (!mIsFadeOutRunning) {
                            mIsFadeOutRunning = true;
                            if (getActivity() != null) {
                                Animation fadeOutAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_fade_out_menu_item);
                                fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        // Both flags reset only here, so a new fade-in can start
                                        // only after a full fade-out.
                                        mIsFadeOutRunning = false;
                                        mIsFadeInAnimRunning = false;
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {
                                    }
                                });
                                mTxtViewDateTime.startAnimation(fadeOutAnim);
                                mTxtViewDateTime.setVisibility(View.INVISIBLE);
                            }
                        }
                    }

                };
                if (countDownTimer != null) {
                    countDownTimer.start();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    /**
     * Returns the date label for a message: empty for a timestamp of 0, the localized today text
     * when under 24 hours old, yesterday between 24 and 48 hours, and otherwise DD.MM.YYYY. The
     * switch has only a default branch, so AM and PM take the same path. The today text is set
     * only while the fragment is attached and visible; otherwise null is returned.
     */
    public String getDatetime(int position) {
        String datestamp = null;
        String date = null;
        if ((mChatList.get(position).timeStamp) == 0) {
            datestamp = "";
        } else {
            java.util.Calendar cal = java.util.Calendar.getInstance(); // creates calendar
            cal.setTimeInMillis(mChatList.get(position).timeStamp); // sets calendar time/date

            // The time zone is set after the time, so fields are read in the device's default
            // zone.
            cal.setTimeZone(TimeZone.getDefault());
            switch (cal.get(Calendar.AM_PM)) {
                default: {
                    // Age is elapsed milliseconds, not calendar days: a message sent late
                    // yesterday but less than 86400000 ms ago counts as today. An age of exactly
                    // 86400000 matches neither test and gets the full date.
                    if ((Calendar.getInstance().getTimeInMillis() - mChatList.get(position).timeStamp) < twentyFourHourInMS) {
                        if (getActivity() != null && isAdded() && isVisible()) {
                            date = getString(R.string.today);
                        }
                    } else {
                        if (((Calendar.getInstance().getTimeInMillis() - mChatList.get(position).timeStamp)) < fourtyEightHourInMS && (Calendar.getInstance().getTimeInMillis() - mChatList.get(position).timeStamp) > twentyFourHourInMS) {
                            date = getString(R.string.yesterday);
                        } else {
                            // Calendar.MONTH counts from 0, hence the +1: day 5 with MONTH 2 gives
                            // 05.03 followed by the year.
                            int month = Integer.parseInt(cal.get(Calendar.MONTH) + "");
                            month += 1;
                            date = appendZero(cal.get(Calendar.DATE)) + "." + appendZero(month) + "." + cal.get(Calendar.YEAR);
                        }
                    }

                    datestamp = date;
                    Logger.e(TAG, "TEST DATE ==== > " + datestamp);
                }
                break;
            }
        }
        return datestamp;
    }

    /**
     * Pads single digits: 7 gives 07 and 12 gives 12. Negative numbers also get the prefix.
     */
    public String appendZero(int i) {
        if (i < 10) {
            return "0" + i;
        }
        return "" + i;
    }

    /**
     * Toggles one message's delete mark and the counter. While at least one message is marked, the
     * confirm-date label becomes the delete action and the menu icon is hidden; at zero the label
     * is hidden and the menu returns. Selection is refused with a message while an upload is
     * running.
     */
    private void selectItemsForDelete(int position) {
        if (!mIsUploading) {
            // With an empty list or no adapter the mark and count stay unchanged.
            if (mChatList != null && mChatAdapter != null && mChatList.size() > 0) {
                if (mChatList.get(position).isSelectedForDelete) {
                    mChatList.get(position).isSelectedForDelete = false;
                    mDeleteSelectedCount -= 1;
                } else {
                    mChatList.get(position).isSelectedForDelete = true;
                    mDeleteSelectedCount += 1;
                }
            }
            mChatAdapter.notifyDataSetChanged();
            if (mDeleteSelectedCount > 0) {
                mCanDeleteOnClick = true;
                mTextViewConfirmDate.setText(getString(R.string.delete));
                mTextViewConfirmDate.setVisibility(View.VISIBLE);
                mImageViewMoreMenu.setVisibility(View.GONE);
            } else {
                mCanDeleteOnClick = false;
                mTextViewConfirmDate.setVisibility(View.GONE);
                mImageViewMoreMenu.setVisibility(View.VISIBLE);
            }
            Logger.e("Selected items for deletion", mDeleteSelectedCount + "");
        } else {
            Utils.getInstance().showSnackBar(mView, getString(R.string.please_wait_uploading));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // This label only acts here when messages are marked; its confirm, reschedule or
            // cancel captions trigger nothing in this handler, since those actions arrive through
            // setAction.
            case R.id.textViewConfirmDate:
                mChatDataToDelete.clear();
                if (mDeleteSelectedCount > 0) {
                    // Marked messages that have a taskId are copied into mChatDataToDelete and
                    // removed from the visible list at once. The i-- keeps the next item from
                    // being skipped: with [A*, B*, C], removing A at 0 shifts B to 0, and i
                    // returns to 0. Marked messages without a taskId stay in the list and keep
                    // their mark.
                    for (int i = 0; i < mChatList.size(); i++) {
                        if (mChatList.get(i).isSelectedForDelete && mChatList.get(i).taskId != null) {
                            ChatModel mChatModel = new ChatModel();
                            mChatModel.isSelectedForDelete = mChatList.get(i).isSelectedForDelete;
                            mChatModel.message = mChatList.get(i).message;
                            mChatModel.read = mChatList.get(i).read;
                            mChatModel.media = mChatList.get(i).media;
                            mChatModel.image_path = mChatList.get(i).image_path;
                            mChatModel.username = mChatList.get(i).username;
                            mChatModel.toUserID = mChatList.get(i).toUserID;
                            mChatModel.fromUserID = mChatList.get(i).fromUserID;
                            mChatModel.email = mChatList.get(i).email;
                            mChatModel.isTyping = mChatList.get(i).isTyping;
                            mChatModel.timeStamp = mChatList.get(i).timeStamp;
                            mChatModel.timezone = mChatList.get(i).timezone;
                            mChatModel.taskId = mChatList.get(i).taskId;
                            mChatModel.isDeleted = mChatList.get(i).isDeleted;
                            mChatModel.isUploaded = mChatList.get(i).isUploaded;
                            mChatModel.deletedByUserID = mChatList.get(i).deletedByUserID;
                            mChatDataToDelete.add(mChatModel);
                            mChatList.remove(i);
                            i--;
                        }
                    }
                    // The list is redrawn before Firebase is updated; deleteRunnable then works
                    // through the copies from imageCounter.
                    setAdapter();
                    mDeleteHandler = new Handler();
                    mDeleteHandler.postDelayed(deleteRunnable, 50);
                    mDeleteSelectedCount = 0;
                    mTextViewConfirmDate.setVisibility(View.GONE);
                    mImageViewMoreMenu.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.imageViewSend:
                if (!mIsChatExtendPending) {
                    // Text of only spaces passes this check; sendMessage trims it, finds it empty
                    // and just clears the field.
                    if (!mEditTextEnterMessage.getText().toString().isEmpty()) {
                        sendMessage(mEditTextEnterMessage.getText().toString().trim(), "");
                    }
                }
                break;
            case R.id.imageViewMoreMenu:
                // Every sheet except ClientBottomSheetExtend receives the username, chat ID and
                // other user's ID. Which sheet opens depends on the role and on whether the chat
                // is in My Chats; each sheet's choice comes back as a code to setAction.
                Bundle mBundle = new Bundle();
                mBundle.putString("username", mUsername);
                mBundle.putString("chat_id", mChatID);
                mBundle.putString("user_id", mOtherID);

                if (mIsClient) {
                    if (mIsFromMyChats) {
                        if (!mIsChatExtendPending) {
                            mClientBottomSheetNoExtend = new ClientBottomSheetNoExtend();
                            mClientBottomSheetNoExtend.setArguments(mBundle);
                            mClientBottomSheetNoExtend.show(getActivity().getSupportFragmentManager(), ClientBottomSheetNoExtend.class.getCanonicalName());
                        } else {
                            ClientBottomSheetExtend mClientBottomSheetExtend = new ClientBottomSheetExtend();
                            mClientBottomSheetExtend.show(getActivity().getSupportFragmentManager(), null);
                        }
                    } else {
                        mClientDateBottomSheet = new ClientDateBottomSheet();
                        mClientDateBottomSheet.setArguments(mBundle);
                        mClientDateBottomSheet.show(getActivity().getSupportFragmentManager(), null);
                    }
                } else {
                    if (mIsFromMyChats) {
                        mCyvetixChatBottomSheet = new CyvetixChatBottomSheet();
                        mCyvetixChatBottomSheet.setArguments(mBundle);
                        mCyvetixChatBottomSheet.show(getActivity().getSupportFragmentManager(), null);

                    } else {
                        mCyvetixDateBottomSheet = new CyvetixDateBottomSheet();
                        mCyvetixDateBottomSheet.setArguments(mBundle);
                        mCyvetixDateBottomSheet.show(getActivity().getSupportFragmentManager(), null);
                    }
                }
                break;
            case R.id.profileImageIV:
                getCyveTixProfileDetails(mEmail);
                break;

            case R.id.chatLV:
                Utils.getInstance().hideKeyBoard(mView.getWindowToken(), getActivity());
                break;

            case R.id.imageViewUploadImage:
                if (!mIsChatExtendPending) {
                    // Flag set in AppData before leaving for the gallery; request code 99 and a
                    // limit of 10 images are used, and the code is matched in onActivityResult.
                    mAppData.isSettingsOrGalleryOpened = true;
                    Intent i = new Intent(getActivity(), AlbumSelectActivity.class);
                    i.putExtra("limit", 10);
                    startActivityForResult(i, 99);
                }
                break;
        }

    }

    /**
     * Same profile request as getCyveTixProfileDetails, but it only rebuilds the availability data
     * and, for clients, opens the reschedule dialog.
     */
    private void getAvailabiltyDateService(String email) {
        Utils.getInstance().customProgressDialog(getActivity());
        StringRequestServices stringRequestServices = new StringRequestServices(Request.Method.POST, Constants.BASE_URL + "/view_cyvetix_profile", getEmailParams(email), getHeader(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (isVisible()) {
                    Utils.getInstance().hideDialog();
                    Logger.e(TAG, "CyveTix Profile Response ====> " + response.toString());
                    Gson mGson = Utils.getInstance().getGson();
                    Type type = new TypeToken<ProfileDetails>() {
                    }.getType();
                    ProfileDetails myResponse = mGson.fromJson(response, type);
                    if (myResponse.getStatus() == 1) {
                        Bundle mBundle = new Bundle();
                        mBundle.putSerializable("data", myResponse);
                        mBundle.putStringArrayList("language", (ArrayList<String>) myResponse.getData().getLanguage());
                        mAppData.mAvailabilityTimeSlotData.clear();
                        for (int i = 0; i < myResponse.getDates().size(); i++) {
                            AvailabilityTimeSlotData availabilityTimeSlotData = new AvailabilityTimeSlotData();
                            availabilityTimeSlotData.mDate = myResponse.getDates().get(i).getDate();
                            initFalseCheckBoxAvailability(availabilityTimeSlotData);
                            for (int j = 0; j < myResponse.getDates().get(i).getDateID().size(); j++) {
                                for (int k = 0; k < availabilityTimeSlotData.amList.size(); k++) {
                                    if (myResponse.getDates().get(i).getDateID().get(j) == k) {
                                        availabilityTimeSlotData.amList.get(k).isChecked = true;
                                    }
                                }
                            }
                            // PM slots are stored from ID 24 upward, so an ID of 30 checks
                            // pmList[6]. With IDs [3, 30], amList[3] and pmList[6] end up checked.
                            for (int j = 0; j < myResponse.getDates().get(i).getDateID().size(); j++) {
                                for (int k = 0; k < availabilityTimeSlotData.pmList.size(); k++) {
                                    if (myResponse.getDates().get(i).getDateID().get(j) == (k + 24)) {
                                        availabilityTimeSlotData.pmList.get(k).isChecked = true;
                                    }
                                }
                            }
                            mAppData.mAvailabilityTimeSlotData.add(availabilityTimeSlotData);
                        }
                        if (mIsClient) {
                            showRescheduleDateDialog(myResponse);
                        }
                    } else if (myResponse.getStatus() == 0) {
                        Utils.getInstance().showSnackBar(mView, myResponse.getMessage());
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
        stringRequestServices.setRetryPolicy(new RetryPolicy() {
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
        });
        Utils.getInstance().getRequestQueue(getActivity()).add(stringRequestServices);
    }

    /**
     * Auth header carrying the stored token for most requests here; blockPerson and
     * extendChatService use Utils.getHeader instead.
     */
    private Map<String, String> getHeader() {
        Map<String, String> mMap = new HashMap<>();
        mMap.put("token", Utils.getInstance().getString("auth_token"));
        return mMap;
    }

    private Map<String, String> getEmailParams(String email) {
        Map<String, String> emailParams = new HashMap<String, String>();
        emailParams.put("email", email);
        emailParams.put("language", getLanguage());
        // The second put replaces the first in the HashMap, so the stored lang preference is what
        // is sent. is_view is always 0.
        emailParams.put("language", Utils.getInstance().getString("lang"));
        emailParams.put("time_zone", Utils.getInstance().getTimeZone());
        emailParams.put("time", Utils.getInstance().getTimeFormat(true));
        emailParams.put("is_view", "0");
        return emailParams;

    }

    /**
     * Splits R.array.time_slots at index 24: the first 24 entries become unchecked AM items and
     * the rest unchecked PM items. pos keeps the absolute index, so PM positions start at 24; an
     * array of 48 entries gives 24 in each half.
     */
    private void initFalseCheckBoxAvailability(AvailabilityTimeSlotData availabilityTimeSlotData) {
        List<String> timeSlotsAL = Arrays.asList(getActivity().getResources().getStringArray(R.array.time_slots));
        availabilityTimeSlotData.amList.clear();
        availabilityTimeSlotData.pmList.clear();
        for (int i = 0; i < timeSlotsAL.size(); i++) {
            if (i < 24) {
                AMData mAMData = new AMData();
                mAMData.isChecked = false;
                mAMData.pos = i;
                mAMData.timeSlotText = timeSlotsAL.get(i);
                availabilityTimeSlotData.amList.add(mAMData);
            } else {
                PMData mPMData = new PMData();
                mPMData.isChecked = false;
                mPMData.pos = i;
                mPMData.timeSlotText = timeSlotsAL.get(i);
                availabilityTimeSlotData.pmList.add(mPMData);
            }
        }
    }

    /**
     * Builds mAppData.mTimeslotDatas from the availability data: one TimeSlotDateData per date,
     * holding its checked AM and PM slots. While mIsToday is set, a slot is kept only if CheckTime
     * accepts it against the current time. Slots on the server's selected date whose position is
     * among its selected IDs start checked and are added to mConsecutiveList.
     * mAvailabilityTimeSlotData must be filled before this runs.
     */
    private void createTimeSLotList(ProfileDetails profileDetails) {
        Calendar mCalendar = Calendar.getInstance();
        if (profileDetails.getSelectedDates().getDate() != null) {
            String date = profileDetails.getSelectedDates().getDate();
            // Dates are split on hyphens as month-day-year: part 0 is the month, reduced by 1 for
            // Calendar, part 1 the day and part 2 the year.
            String[] dateArray = date.split("-");
            int selectedDay = Integer.parseInt(dateArray[1]);
            int selectedMonth = Integer.parseInt(dateArray[0]) - 1;
            int selectedYear = Integer.parseInt(dateArray[2]);
            mCalendar.set(Calendar.DATE, selectedDay);
            mCalendar.set(Calendar.MONTH, selectedMonth);
            mCalendar.set(Calendar.YEAR, selectedYear);
        }
        // The time fields are zeroed so mSelectedDateD holds only the day;
        // showRescheduleDateDialog positions the calendar strip on it.
        mCalendar.set(Calendar.HOUR_OF_DAY, 0);
        mCalendar.set(Calendar.MINUTE, 0);
        mCalendar.set(Calendar.SECOND, 0);
        mCalendar.set(Calendar.MILLISECOND, 0);
        Calendar mTodayCalendar = Calendar.getInstance();
        mTodayCalendar.set(Calendar.HOUR_OF_DAY, 0);
        mTodayCalendar.set(Calendar.MINUTE, 0);
        mTodayCalendar.set(Calendar.SECOND, 0);
        mTodayCalendar.set(Calendar.MILLISECOND, 0);
        mSelectedDateD = mCalendar.getTime();

        // Once an earlier run has assigned this list to mAppData.mTimeslotDatas both names refer
        // to the same list, so the clear on the next line empties it too.
        if (mTimeslotDatas == null) {
            mTimeslotDatas = new ArrayList<>();
        }
        mAppData.mTimeslotDatas.clear();
        for (int i = 0; i < mAppData.mAvailabilityTimeSlotData.size(); i++) {
            TimeSlotDateData mTimeSlotDateData = new TimeSlotDateData();
            mTimeSlotDateData.date = mAppData.mAvailabilityTimeSlotData.get(i).mDate;
            String date = mTimeSlotDateData.date;
            String[] dateArray = date.split("-");
            int dateD = Integer.parseInt(dateArray[1]);
            int month = Integer.parseInt(dateArray[0]) - 1;
            int year = Integer.parseInt(dateArray[2]);
            // CheckTime is rebuilt for each date but consulted only while mIsToday is set.
            checkTime = new CheckTime(getActivity(), dateD, month, year);
            mCalendar.set(Calendar.DATE, dateD);
            mCalendar.set(Calendar.MONTH, month);
            mCalendar.set(Calendar.YEAR, year);
            for (int j = 0; j < mAppData.mAvailabilityTimeSlotData.get(i).amList.size(); j++) {
                if (mAppData.mAvailabilityTimeSlotData.get(i).amList.get(j).isChecked) {
                    // mIsToday holds whatever the last calendar pick left; it is true before any
                    // pick.
                    if (mIsToday) {
                        if (checkTime.checkCurrentTimeRange(Calendar.getInstance().getTimeInMillis(), j)) {
                            TimeslotData mTimeslotData = new TimeslotData();
                            mTimeslotData.timeSlot = (Arrays.asList(getResources().getStringArray(R.array.time_slots))).get(j);
                            mTimeslotData.date = mAppData.mAvailabilityTimeSlotData.get(i).mDate;
                            mTimeslotData.pos = j;
                            mTimeslotData.isAM = true;
                            mTimeslotData.date = mAppData.mAvailabilityTimeSlotData.get(i).mDate;
                            if (mAppData.mAvailabilityTimeSlotData.get(i).mDate.equals(profileDetails.getSelectedDates().getDate())) {
                                // The slot ends checked only if j matches one of the selected IDs:
                                // a match sets true and breaks, while every mismatch before it
                                // sets false.
                                for (int k = 0; k < profileDetails.getSelectedDates().getDateID().size(); k++) {
                                    if (j == profileDetails.getSelectedDates().getDateID().get(k)) {
                                        mTimeslotData.isChecked = true;
                                        // Recording the position here is what later makes the
                                        // calendar strip non-clickable.
                                        mConsecutiveList.add(j);
                                        break;
                                    } else {
                                        mTimeslotData.isChecked = false;
                                    }
                                }
                            }
                            mTimeSlotDateData.amTimeSlots.add(mTimeslotData);
                        }
                    } else {
                        TimeslotData mTimeslotData = new TimeslotData();
                        mTimeslotData.timeSlot = (Arrays.asList(getResources().getStringArray(R.array.time_slots))).get(j);
                        mTimeslotData.date = mAppData.mAvailabilityTimeSlotData.get(i).mDate;
                        mTimeslotData.pos = j;
                        mTimeslotData.isAM = true;
                        mTimeslotData.date = mAppData.mAvailabilityTimeSlotData.get(i).mDate;
                        if (mAppData.mAvailabilityTimeSlotData.get(i).mDate.equals(profileDetails.getSelectedDates().getDate())) {
                            for (int k = 0; k < profileDetails.getSelectedDates().getDateID().size(); k++) {
                                if (j == profileDetails.getSelectedDates().getDateID().get(k)) {
                                    mTimeslotData.isChecked = true;
                                    mConsecutiveList.add(j);
                                    break;
                                } else {
                                    mTimeslotData.isChecked = false;
                                }
                            }
                        }
                        mTimeSlotDateData.amTimeSlots.add(mTimeslotData);
                    }
                }
            }

            for (int j = 0; j < mAppData.mAvailabilityTimeSlotData.get(i).pmList.size(); j++) {
                if (mAppData.mAvailabilityTimeSlotData.get(i).pmList.get(j).isChecked) {
                    if (mIsToday) {
                        // PM slots are checked and stored with j + 24, their absolute position in
                        // R.array.time_slots.
                        if (checkTime.checkCurrentTimeRange(Calendar.getInstance().getTimeInMillis(), (j + 24))) {
                            TimeslotData mTimeslotData = new TimeslotData();
                            mTimeslotData.timeSlot = (Arrays.asList(getResources().getStringArray(R.array.time_slots))).get(j + 24);
                            mTimeslotData.date = mAppData.mAvailabilityTimeSlotData.get(i).mDate;
                            mTimeslotData.pos = j + 24;
                            mTimeslotData.isAM = false;
                            if (mAppData.mAvailabilityTimeSlotData.get(i).mDate.equals(profileDetails.getSelectedDates().getDate())) {
                                for (int k = 0; k < profileDetails.getSelectedDates().getDateID().size(); k++) {
                                    if ((j + 24) == profileDetails.getSelectedDates().getDateID().get(k)) {
                                        mTimeslotData.isChecked = true;
                                        mConsecutiveList.add(j + 24);
                                        break;
                                    } else {
                                        mTimeslotData.isChecked = false;
                                    }
                                }
                            }
                            mTimeSlotDateData.pmTimeSlots.add(mTimeslotData);
                        }
                    } else {
                        TimeslotData mTimeslotData = new TimeslotData();
                        mTimeslotData.timeSlot = (Arrays.asList(getResources().getStringArray(R.array.time_slots))).get(j + 24);
                        mTimeslotData.date = mAppData.mAvailabilityTimeSlotData.get(i).mDate;
                        mTimeslotData.pos = j + 24;
                        mTimeslotData.isAM = false;
                        if (mAppData.mAvailabilityTimeSlotData.get(i).mDate.equals(profileDetails.getSelectedDates().getDate())) {
                            for (int k = 0; k < profileDetails.getSelectedDates().getDateID().size(); k++) {
                                if ((j + 24) == profileDetails.getSelectedDates().getDateID().get(k)) {
                                    mTimeslotData.isChecked = true;
                                    mConsecutiveList.add(j + 24);
                                    break;
                                } else {
                                    mTimeslotData.isChecked = false;
                                }
                            }
                        }
                        mTimeSlotDateData.pmTimeSlots.add(mTimeslotData);
                    }
                }

            }
            mTimeslotDatas.add(mTimeSlotDateData);
            // Reassigned on every pass, so AppData holds the same list object this fragment fills.
            mAppData.mTimeslotDatas = mTimeslotDatas;
        }
    }

    /**
     * Asks the user to confirm cancelling the date. The dialog is registered in
     * AppData.mDialogsList as visible and flagged not visible whenever a button closes it. Yes
     * calls cancelDateService with the given dialog, and No also closes that dialog. From
     * setAction it is called with null, which makes a successful cancel leave the chat.
     */
    private void cancelYourDateDialog(final Dialog mChatRequestDialog) {
        mCancelDateConfirmDialog = new Dialog(getActivity());
        DialogOpened mDialogOpened = new DialogOpened();
        mDialogOpened.dialog = mCancelDateConfirmDialog;
        mDialogOpened.wasVisible = true;
        ((AppData) getActivity().getApplicationContext()).mDialogsList.add(mDialogOpened);
        mCancelDateConfirmDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        mCancelDateConfirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mCancelDateConfirmDialog.setCancelable(false);
        mCancelDateConfirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The generic two-button layout is reused; title and message are replaced below and both
        // buttons are made visible.
        mCancelDateConfirmDialog.setContentView(R.layout.dialog_internet_not_avail);

        Button mNoBT = (Button) mCancelDateConfirmDialog.findViewById(R.id.noBT);
        Button mYesBT = (Button) mCancelDateConfirmDialog.findViewById(R.id.yesBT);
        TextView mDialogMessageTV = (TextView) mCancelDateConfirmDialog.findViewById(R.id.dialogMessageTV);
        ImageView mCloseBT = (ImageView) mCancelDateConfirmDialog.findViewById(R.id.closeBT);
        TextView mDialogTitleTV = (TextView) mCancelDateConfirmDialog.findViewById(R.id.dialogTitleTV);
        mDialogTitleTV.setText(getString(R.string.cancel_your_date_));
        mDialogMessageTV.setText(getString(R.string.cancel_your_date_message));
        mCloseBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCancelDateConfirmDialog.isShowing()) {
                    mCancelDateConfirmDialog.dismiss();
                    for (DialogOpened mDialogOpened1 : ((AppData) getActivity().getApplicationContext()).mDialogsList) {
                        if (mDialogOpened1.dialog == mCancelDateConfirmDialog) {
                            mDialogOpened1.wasVisible = false;
                        }
                    }
                }
            }
        });

        mYesBT.setVisibility(View.VISIBLE);
        mNoBT.setVisibility(View.VISIBLE);
        mYesBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCancelDateConfirmDialog.isShowing()) {
                    mCancelDateConfirmDialog.dismiss();
                    for (DialogOpened mDialogOpened1 : ((AppData) getActivity().getApplicationContext()).mDialogsList) {
                        if (mDialogOpened1.dialog == mCancelDateConfirmDialog) {
                            mDialogOpened1.wasVisible = false;
                        }
                    }
                }
                cancelDateService(mChatRequestDialog);
            }
        });
        mNoBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCancelDateConfirmDialog.isShowing()) {
                    mCancelDateConfirmDialog.dismiss();
                    for (DialogOpened mDialogOpened1 : ((AppData) getActivity().getApplicationContext()).mDialogsList) {
                        if (mDialogOpened1.dialog == mCancelDateConfirmDialog) {
                            mDialogOpened1.wasVisible = false;
                        }
                    }
                }
                if (mChatRequestDialog != null) {
                    if (mChatRequestDialog.isShowing()) {
                        mChatRequestDialog.dismiss();
                    }
                    for (DialogOpened mDialogOpened1 : ((AppData) getActivity().getApplicationContext()).mDialogsList) {
                        if (mDialogOpened1.dialog == mChatRequestDialog) {
                            mDialogOpened1.wasVisible = false;
                        }
                    }
                }
            }
        });
        mCancelDateConfirmDialog.show();
    }

    /**
     * Builds the confirm or reschedule dialog from scratch each time: slot lists first, then the
     * layout, buttons, calendar strip and slot adapters. The user picks slots, Continue fetches a
     * cost estimate, then a contribution is entered and confirmed; Edit selection returns to
     * picking. Outside My Chats the title and button switch to rescheduling, and a cancel link and
     * the reschedule text appear.
     */
    private void showRescheduleDateDialog(final ProfileDetails profileDetails) {
        mConsecutiveList.clear();
        createTimeSLotList(profileDetails);
        // Defaults the date sent on confirm to the first available date; a calendar pick replaces
        // it.
        if (mAppData.mTimeslotDatas.size() > 0) {
            mSelectedDate = mAppData.mTimeslotDatas.get(0).date;
        }
        // Any earlier dialog is closed; its mDialogsList entry stays in the list.
        if (mChatRequestDialog != null && mChatRequestDialog.isShowing()) {
            mChatRequestDialog.dismiss();
        }
        mChatRequestDialog = new Dialog(getActivity());
        DialogOpened mDialogOpened = new DialogOpened();
        mDialogOpened.dialog = mChatRequestDialog;
        ((AppData) getActivity().getApplicationContext()).mDialogsList.add(mDialogOpened);
        mChatRequestDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mChatRequestDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        mDialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_confirm_your_date, null);
        mChatRequestDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mChatRequestDialog.setContentView(mDialogView);
        final ImageView mScrollLs, mScrollRs, mCrossTV;
        mScrollLs = (ImageView) mChatRequestDialog.findViewById(R.id.scrollLeftTV);
        mScrollRs = (ImageView) mChatRequestDialog.findViewById(R.id.scrollRightTV);
        mCrossTV = (ImageView) mChatRequestDialog.findViewById(R.id.crossTV);
        final TextView mCancelMyPlanTV, mTitleTV;
        mCancelMyPlanTV = (TextView) mChatRequestDialog.findViewById(R.id.txtViewCancelYourDate);
        mTitleTV = (TextView) mChatRequestDialog.findViewById(R.id.txtViewTitle);
        TextView typeOfCurrencyTV = (TextView) mChatRequestDialog.findViewById(R.id.textViewCurrency);
        // Currency symbol stored in preferences, shown next to the contribution field.
        typeOfCurrencyTV.setText(Utils.getInstance().getString("currency_symbol"));
        mLnrLayoutDateContribution = (LinearLayout) mChatRequestDialog.findViewById(R.id.lnrLayoutDateContribution);
        final EditText dateContributionET = (EditText) mChatRequestDialog.findViewById(R.id.edtTextDateContirbution);
        mLnrLayoutDateContribution.setVisibility(View.VISIBLE);
        mLnrLayoutDateContribution.requestLayout();
        mTitleTV.setText(getString(R.string.confirm_your_date));
        final TextView mMonthYearTV = (TextView) mChatRequestDialog.findViewById(R.id.monthYearTV);
        final TextView rescheduleTextTV;
        rescheduleTextTV = (TextView) mChatRequestDialog.findViewById(R.id.txtViewRescheduleText);
        mTimeSlotsAMRV = (RecyclerView) mChatRequestDialog.findViewById(R.id.timeSlotsAMRV);
        mTimeSlotsPMRV = (RecyclerView) mChatRequestDialog.findViewById(R.id.timeSlotsPMRV);
        mTxtViewNoFreeTodayPM = (TextView) mChatRequestDialog.findViewById(R.id.txtViewNoFreeTodayPM);
        mTxtViewNoFreeTodayAM = (TextView) mChatRequestDialog.findViewById(R.id.txtViewNoFreeTodayAM);
        mContinueBtn = (Button) mChatRequestDialog.findViewById(R.id.costEstimateBT);
        mEditSelection = (Button) mChatRequestDialog.findViewById(R.id.editSelection);
        mRequestChatBT = (Button) mChatRequestDialog.findViewById(R.id.requestChatBT);
        mRequestChatLL = (LinearLayout) mChatRequestDialog.findViewById(R.id.requestChatLL);
        mRequestChatBT.setText(getString(R.string.confirm_date));
        // The confirm row and the contribution field both start hidden and appear only after a
        // cost estimate succeeds.
        mRequestChatLL.setVisibility(View.GONE);
        mLnrLayoutDateContribution.setVisibility(View.GONE);
        if (!mIsFromMyChats) {
            mTitleTV.setText(getString(R.string.reschedule_your_date));
            mRequestChatBT.setText(getString(R.string.confirm));
            mCancelMyPlanTV.setVisibility(View.VISIBLE);
            mCancelMyPlanTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Utils.getInstance().isInternetAvailable(getActivity())) {
                        cancelYourDateDialog(mChatRequestDialog);
                    } else {
                        Utils.getInstance().showConnectionDialog(getActivity());
                    }
                }
            });
            // Shows mRescheduleText as fetched by getRecheduleStatus; it is null if that response
            // has not yet arrived.
            rescheduleTextTV.setText(mRescheduleText);
            rescheduleTextTV.setVisibility(View.VISIBLE);
        }
        mRequestChatBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // validateDates also rebuilds mDateID, which getRequestBody sends, so it must run
                // before confirmDateService.
                if (validateDates(dateContributionET)) {
                    if (Utils.getInstance().isInternetAvailable(getActivity())) {
                        confirmDateService(dateContributionET, mChatRequestDialog.getCurrentFocus());
                    } else {
                        Utils.getInstance().showConnectionDialog(getActivity());
                    }
                }
            }
        });

        mEditSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRequestChatLL.setVisibility(View.GONE);
                mContinueBtn.setVisibility(View.VISIBLE);
                // Uses mDialogCalendarDatePos, the last picked date, and rebuilds the adapters
                // with the last flag true, the same value used while picking.
                if (mAppData.mTimeslotDatas.get(mDialogCalendarDatePos).amTimeSlots.size() > 0) {
                    mTimeSlotsAMRV.setVisibility(View.VISIBLE);
                    mTxtViewNoFreeTodayAM.setVisibility(View.INVISIBLE);
                    mConsecutiveAMTimeSlotAdapter = new ConsecutiveAMTimeSlotAdapter(getActivity(), mAppData, mDialogCalendarDatePos, kbCalendar, true);
                    mTimeSlotsAMRV.setAdapter(mConsecutiveAMTimeSlotAdapter);
                } else {
                    mTimeSlotsAMRV.setVisibility(View.INVISIBLE);
                    mTxtViewNoFreeTodayAM.setVisibility(View.VISIBLE);
                }
                if (mAppData.mTimeslotDatas.get(mDialogCalendarDatePos).pmTimeSlots.size() > 0) {
                    mTimeSlotsPMRV.setVisibility(View.VISIBLE);
                    mTxtViewNoFreeTodayPM.setVisibility(View.INVISIBLE);
                    mConsecutivePMTimeSlotAdapter = new ConsecutivePMTimeSlotAdapter(getActivity(), mAppData, mDialogCalendarDatePos, kbCalendar, true);
                    mTimeSlotsPMRV.setAdapter(mConsecutivePMTimeSlotAdapter);
                } else {
                    mTimeSlotsPMRV.setVisibility(View.INVISIBLE);
                    mTxtViewNoFreeTodayPM.setVisibility(View.VISIBLE);
                }
                mLnrLayoutDateContribution.setVisibility(View.GONE);
            }
        });

        mContinueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh request body is made on each tap. Without a stored currency code it
                // starts GetAddressAsync from the stored coordinates and sends nothing on this
                // tap; with one it adds the currency and sends through setRequestBodyAndSendData.
                mCostEstimateJSONOb = new JSONObject();
                mCostEstimateDateIT = null;
                try {
                    mCostEstimateJSONOb.put("email", profileDetails.getData().getEmail());
                    if (Utils.getInstance().getString("currency_code").isEmpty()) {
                        new GetAddressAsync(new LatLng(Double.parseDouble(Utils.getInstance().getString("lat")), Double.parseDouble(Utils.getInstance().getString("long")))
                                , new Geocoder(getActivity()), getActivity(), true).execute();
                    } else {
                        mCostEstimateJSONOb.put("user_currency", Utils.getInstance().getString("currency_code"));
                        mCostEstimateDateIT = new JSONArray();
                        setRequestBodyAndSendData(mChatRequestDialog.getCurrentFocus());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // Today at midnight; an exact millisecond match with a picked date sets mIsToday.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // onDateSelect recomputes mIsToday, stores the date, formats it as the month-day-year key
        // used in mTimeslotDatas, and shows that date's AM and PM slots or the no-free labels.
        // onListScroll updates the month and year heading.
        kbCalendar = Utils.getInstance().getKbCalendar(getActivity(), new KBCalendar.IKBAgendaEvent() {
            @Override
            public void onDateSelect(Date date, int position, boolean isManual) {

                // Built from today's date whichever date was picked.
                checkTime = new CheckTime(getActivity(), calendar.get(Calendar.DATE), calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR));
                mIsToday = false;
                if (date.getTime() == calendar.getTime().getTime()) {
                    mIsToday = true;
                }
                // Only a manual pick drops the pre-selected slots; a programmatic selection keeps
                // them.
                if (isManual) {
                    mConsecutiveList.clear();
                }
                mDialogDate = date;
                Calendar mCalendar = Calendar.getInstance();
                mCalendar.setTime(date);
                // The key must match the dates in mTimeslotDatas exactly, or
                // getPositionDateSelected reports 50.
                String todayDate = Utils.getInstance().getFormatedDateMonth(mCalendar.get(Calendar.DATE), mCalendar.get(Calendar.MONTH)) + "-" + mCalendar.get(Calendar.YEAR);
                mSelectedDate = todayDate;
                int datePos = getPositionDateSelected(todayDate);
                // 50 is getPositionDateSelected's not-found value; both halves then show the
                // no-free labels.
                if (datePos == 50) {
                    mTimeSlotsAMRV.setVisibility(View.INVISIBLE);
                    mTxtViewNoFreeTodayAM.setVisibility(View.VISIBLE);
                    mTimeSlotsPMRV.setVisibility(View.INVISIBLE);
                    mTxtViewNoFreeTodayPM.setVisibility(View.VISIBLE);
                } else {
                    mDialogCalendarDatePos = datePos;
                    if (datePos != 50) {
                        if (mAppData.mTimeslotDatas.get(datePos).amTimeSlots.size() > 0) {
                            mTxtViewNoFreeTodayAM.setVisibility(View.INVISIBLE);
                            mTimeSlotsAMRV.setVisibility(View.VISIBLE);
                            mTimeSlotsAMRV.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
                            mConsecutiveAMTimeSlotAdapter = new ConsecutiveAMTimeSlotAdapter(getActivity(), mAppData, datePos, kbCalendar, true);
                            mTimeSlotsAMRV.setAdapter(mConsecutiveAMTimeSlotAdapter);
                        } else {
                            mTimeSlotsAMRV.setVisibility(View.INVISIBLE);
                            mTxtViewNoFreeTodayAM.setVisibility(View.VISIBLE);
                        }
                        if (mAppData.mTimeslotDatas.get(datePos).pmTimeSlots.size() > 0) {
                            mTimeSlotsPMRV.setVisibility(View.VISIBLE);
                            mTxtViewNoFreeTodayPM.setVisibility(View.INVISIBLE);
                            mTimeSlotsPMRV.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
                            mConsecutivePMTimeSlotAdapter = new ConsecutivePMTimeSlotAdapter(getActivity(), mAppData, datePos, kbCalendar, true);
                            mTimeSlotsPMRV.setAdapter(mConsecutivePMTimeSlotAdapter);
                        } else {
                            mTimeSlotsPMRV.setVisibility(View.INVISIBLE);
                            mTxtViewNoFreeTodayPM.setVisibility(View.VISIBLE);
                        }
                    }else{
                            mTimeSlotsAMRV.setVisibility(View.INVISIBLE);
                            mTxtViewNoFreeTodayAM.setVisibility(View.VISIBLE);
                            mTimeSlotsPMRV.setVisibility(View.INVISIBLE);
                            mTxtViewNoFreeTodayPM.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onListScroll(Date monthName) {
                if (mMonthYearTV != null) {
                    mMonthYearTV.setText(DateFormat.format("MMMM", monthName) + " " + DateFormat.format("yyyy", monthName));
                }
            }
        }, mDialogView, null);
        // With pre-selected slots the strip cannot be tapped, so the date of an existing selection
        // cannot be changed by tapping.
        if (mConsecutiveList.size() > 0)
            kbCalendar.isItemClickable = false;
        else
            kbCalendar.isItemClickable = true;
        // Positions the strip on the server's selected date; when mIsToday is set the index is
        // recomputed from today's key.
        mPos = kbCalendar.setDateListPosition(mSelectedDateD);
        final TwoWayView twoWayView = kbCalendar.getListView();
        Calendar mCalendar = Calendar.getInstance();
        String todayDate = Utils.getInstance().getFormatedDateMonth(mCalendar.get(Calendar.DATE), mCalendar.get(Calendar.MONTH)) + "-" + mCalendar.get(Calendar.YEAR);
        if (mIsToday) {
            mPos = getPositionDateSelected(todayDate);
        }
        // 50 and 9999 both lead to the empty state with both no-free labels.
        if (mPos != 50 && mPos != 9999) {
        if (mAppData.mTimeslotDatas.get(mPos).amTimeSlots.size() > 0) {
            mTimeSlotsAMRV.setVisibility(View.VISIBLE);
            mTxtViewNoFreeTodayAM.setVisibility(View.INVISIBLE);
            mTimeSlotsAMRV.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
            mConsecutiveAMTimeSlotAdapter = new ConsecutiveAMTimeSlotAdapter(getActivity(), mAppData, mPos, kbCalendar, true);
            mTimeSlotsAMRV.setAdapter(mConsecutiveAMTimeSlotAdapter);
        } else {
            mTimeSlotsAMRV.setVisibility(View.INVISIBLE);
            mTxtViewNoFreeTodayAM.setVisibility(View.VISIBLE);
        }

        if (mAppData.mTimeslotDatas.get(mPos).pmTimeSlots.size() > 0) {
            mTimeSlotsPMRV.setVisibility(View.VISIBLE);
            mTxtViewNoFreeTodayPM.setVisibility(View.INVISIBLE);
            mTimeSlotsPMRV.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
            mConsecutivePMTimeSlotAdapter = new ConsecutivePMTimeSlotAdapter(getActivity(), mAppData, mPos, kbCalendar, true);
            mTimeSlotsPMRV.setAdapter(mConsecutivePMTimeSlotAdapter);
        } else {
            mTimeSlotsPMRV.setVisibility(View.INVISIBLE);
            mTxtViewNoFreeTodayPM.setVisibility(View.VISIBLE);
        } }else{
            mTimeSlotsAMRV.setVisibility(View.INVISIBLE);
            mTxtViewNoFreeTodayAM.setVisibility(View.VISIBLE);
            mTimeSlotsPMRV.setVisibility(View.INVISIBLE);
            mTxtViewNoFreeTodayPM.setVisibility(View.VISIBLE);
        }
        // The left arrow scrolls by +500 and the right by −500, as passed to TwoWayView.scrollBy.
        mScrollLs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                twoWayView.scrollBy(500);
            }
        });
        mScrollRs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                twoWayView.scrollBy(-500);
            }
        });
        // Closing also clears mAppData.mTimeslotDatas, so the next open rebuilds it.
        mCrossTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mChatRequestDialog != null && mChatRequestDialog.isShowing()) {
                    mChatRequestDialog.dismiss();
                }
                for (DialogOpened mDialogOpened1 : ((AppData) getActivity().getApplicationContext()).mDialogsList) {
                    if (mDialogOpened1.dialog == mChatRequestDialog) {
                        mDialogOpened1.wasVisible = false;
                    }
                }
                mIsChatRequestDialogOpen = false;
                mAppData.mTimeslotDatas.clear();
            }
        });
        // Only the cross closes the dialog; back and outside taps do not.
        mChatRequestDialog.setCancelable(false);
        mChatRequestDialog.show();
        mIsChatRequestDialogOpen = true;
    }

    /**
     * Collects the absolute position of every checked slot across all dates into
     * mCostEstimateDateIT; with AM pos 3 and PM pos 30 checked it holds [3, 30]. With nothing
     * checked it shows a toast and sends nothing; otherwise it adds the IDs and language and
     * requests the estimate if online.
     */
    private void setRequestBodyAndSendData(final View currentFocus) {
        boolean isSomeThingSelected = false;
        for (int i = 0; i < mAppData.mTimeslotDatas.size(); i++) {
            for (int j = 0; j < mAppData.mTimeslotDatas.get(i).amTimeSlots.size(); j++) {
                if (mAppData.mTimeslotDatas.get(i).amTimeSlots.get(j).isChecked) {
                    isSomeThingSelected = true;
                    Logger.e(TAG, "Selected Slots index ==> " + j);
                    mCostEstimateDateIT.put(mAppData.mTimeslotDatas.get(i).amTimeSlots.get(j).pos);
                }
            }

            for (int j = 0; j < mAppData.mTimeslotDatas.get(i).pmTimeSlots.size(); j++) {
                if (mAppData.mTimeslotDatas.get(i).pmTimeSlots.get(j).isChecked) {
                    isSomeThingSelected = true;
                    Logger.e(TAG, "Selected Slots index ==> 24" + j);
                    mCostEstimateDateIT.put(mAppData.mTimeslotDatas.get(i).pmTimeSlots.get(j).pos);
                }
            }
        }
        if (!isSomeThingSelected) {
            Utils.getInstance().showToast(getString(R.string.please_select_time_of_your_date), getActivity());
            return;
        } else {
            try {
                mCostEstimateJSONOb.put("dateID", mCostEstimateDateIT);
                mCostEstimateJSONOb.put("language", getLanguage());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (Utils.getInstance().isInternetAvailable(getActivity())) {
                getCostEstimateService(mCostEstimateJSONOb, currentFocus);
            } else {
                Utils.getInstance().showConnectionDialog(getActivity());
            }
        }
    }

    /**
     * Requests the spend estimate. On status 1 it hides Continue, takes mEstimatedPrice from index
     * 2 of the willing spend list, shows the confirm row and the contribution field, and redraws
     * the current date's slots with the adapters' last flag false. Other statuses toast the server
     * message, and a null parse toasts the not-responding text.
     */
    private void getCostEstimateService(JSONObject requestData, final View currentFocus) {
        Utils.getInstance().customProgressDialog(getActivity());
        JSONRequestService jsonObjectRequest = new JSONRequestService(Request.Method.POST, Constants.BASE_URL + "/willing_to_spend", requestData, getHeader(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (isVisible()) {
                    Utils.getInstance().hideDialog();
                    Logger.e(TAG, response.toString());
                    Gson mGson = Utils.getInstance().getGson();
                    Type type = new TypeToken<WillingToSpendResponse>() {
                    }.getType();
                    WillingToSpendResponse myResponse = mGson.fromJson(response.toString(), type);
                    if (myResponse != null) {
                        if (myResponse.getStatus() == 1) {

                            mContinueBtn.setVisibility(View.GONE);
                            for (int i = 0; i < myResponse.getWillingSpend().size(); i++) {
                                mEstimatedPrice = myResponse.getWillingSpend().get(2);
                            }
                            mRequestChatLL.setVisibility(View.VISIBLE);
                            // 50 means the picked date had no entry, so only a toast is shown.
                            if (mDialogCalendarDatePos != 50) {
                                mTimeSlotsAMRV.setVisibility(View.VISIBLE);
                                mLnrLayoutDateContribution.setVisibility(View.VISIBLE);
                                if (mAppData.mTimeslotDatas.get(mDialogCalendarDatePos).amTimeSlots.size() > 0) {
                                    mTimeSlotsAMRV.setVisibility(View.VISIBLE);
                                    mTxtViewNoFreeTodayAM.setVisibility(View.INVISIBLE);
                                    mConsecutiveAMTimeSlotAdapter = new ConsecutiveAMTimeSlotAdapter(getActivity(), mAppData, mDialogCalendarDatePos, kbCalendar, false);
                                    mTimeSlotsAMRV.setAdapter(mConsecutiveAMTimeSlotAdapter);
                                } else {
                                    mTimeSlotsAMRV.setVisibility(View.INVISIBLE);
                                    mTxtViewNoFreeTodayAM.setVisibility(View.VISIBLE);
                                }
                                if (mAppData.mTimeslotDatas.get(mDialogCalendarDatePos).pmTimeSlots.size() > 0) {
                                    mTimeSlotsPMRV.setVisibility(View.VISIBLE);
                                    mTxtViewNoFreeTodayPM.setVisibility(View.INVISIBLE);
                                    mConsecutivePMTimeSlotAdapter = new ConsecutivePMTimeSlotAdapter(getActivity(), mAppData, mDialogCalendarDatePos, kbCalendar, false);
                                    mTimeSlotsPMRV.setAdapter(mConsecutivePMTimeSlotAdapter);
                                } else {
                                    mTimeSlotsPMRV.setVisibility(View.INVISIBLE);
                                    mTxtViewNoFreeTodayPM.setVisibility(View.VISIBLE);
                                }
                            } else {
                                mTimeSlotsAMRV.setVisibility(View.INVISIBLE);
                                Utils.getInstance().showToast(getString(R.string.no_data_found), getActivity());
                            }

                        } else {
                            Utils.getInstance().showToast(myResponse.getMessage(), getActivity());
                        }
                    } else {
                        Utils.getInstance().showToast(getString(R.string.server_not_responding), getActivity());
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (isVisible()) {
                    Utils.getInstance().hideDialog();
                    Logger.e(TAG, error.toString());
                    Utils.getInstance().showToast(getString(R.string.unable_to_connect_to_server), getActivity());
                    Utils.getInstance().showSnackBar(mView, getString(R.string.unable_to_connect_to_server));
                }
            }
        });
        jsonObjectRequest.setRetryPolicy(new RetryPolicy() {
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
        });
        Utils.getInstance().getRequestQueue(getActivity()).add(jsonObjectRequest);
    }

    /**
     * Cancels the date; the parameter is a dialog despite its name. When one is given and showing,
     * success closes it; with null, success leaves the chat through goBack. A null parsed response
     * shows the not-responding message, anchored on the dialog's focused view when a dialog was
     * given.
     */
    private void cancelDateService(final Dialog currentFocus) {
        Utils.getInstance().customProgressDialog(getActivity());
        StringRequestServices stringRequestServices = new StringRequestServices(Request.Method.GET, Constants.BASE_URL + "/cancel_date/" + mChatID, null, getHeader(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (isVisible()) {
                    Utils.getInstance().hideDialog();
                    Logger.e(TAG, "Cancel Date Response ==> " + response);
                    Gson mGson = Utils.getInstance().getGson();
                    Type type = new TypeToken<WillingToSpendResponse>() {
                    }.getType();
                    WillingToSpendResponse myResponse = mGson.fromJson(response, type);
                    if (myResponse == null) {
                        if (currentFocus == null) {
                            Utils.getInstance().showSnackBar(mView, getString(R.string.server_not_responding));
                        } else {
                            Utils.getInstance().showSnackBar(currentFocus.getCurrentFocus(), getString(R.string.server_not_responding));
                        }
                    } else if (myResponse.getStatus() == 1) {
                        if (currentFocus != null && currentFocus.isShowing()) {
                            currentFocus.dismiss();
                            for (DialogOpened mDialogOpened1 : ((AppData) getActivity().getApplicationContext()).mDialogsList) {
                                if (mDialogOpened1.dialog == currentFocus) {
                                    mDialogOpened1.wasVisible = false;
                                }
                            }
                        } else if (isAdded() && isVisible()) {
                            goBack();
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (isVisible()) {
                    Utils.getInstance().hideDialog();
                    Logger.e(TAG, "Cancel Date Error ==> " + error.toString());
                    if (currentFocus != null) {
                        Utils.getInstance().showSnackBar(currentFocus.getCurrentFocus(), getString(R.string.unable_to_connect_to_server));
                    } else {
                        Utils.getInstance().showSnackBar(mView, getString(R.string.unable_to_connect_to_server));
                    }
                }
            }
        });
        stringRequestServices.setRetryPolicy(new RetryPolicy() {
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
        });
        Utils.getInstance().getRequestQueue(getActivity()).add(stringRequestServices);
    }

    /**
     * Sends the chosen date, the slot IDs and the contribution. On status 1 it closes the dialog
     * and shows the confirmation notice; status 0 toasts the server message.
     */
    private void confirmDateService(final EditText dateContributionET, final View mFocusedView) {

        Utils.getInstance().customProgressDialog(getActivity());
        JSONRequestService jsonRequestService = new JSONRequestService(Request.Method.POST, Constants.BASE_URL + "/confirm_date", getRequestBody(dateContributionET), getHeader(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (isVisible()) {
                    Utils.getInstance().hideDialog();
                    Logger.e(TAG, response.toString());
                    Gson mGson = Utils.getInstance().getGson();
                    Type type = new TypeToken<WillingToSpendResponse>() {
                    }.getType();
                    WillingToSpendResponse myResponse = mGson.fromJson(response.toString(), type);
                    if (myResponse == null) {
                        Utils.getInstance().showSnackBar(mFocusedView, getString(R.string.server_not_responding));
                    } else if (myResponse.getStatus() == 1) {
                        // The notice appears only if the dialog was still showing when the
                        // response arrived.
                        if (mChatRequestDialog.isShowing()) {
                            mChatRequestDialog.dismiss();
                            for (DialogOpened mDialogOpened1 : ((AppData) getActivity().getApplicationContext()).mDialogsList) {
                                if (mDialogOpened1.dialog == mChatRequestDialog) {
                                    mDialogOpened1.wasVisible = false;
                                }
                            }
                            showNotificationDialog();
                        }
                    } else if (myResponse.getStatus() == 0) {
                        Utils.getInstance().showToast(myResponse.getMessage(), getActivity());
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (isVisible()) {
                    Utils.getInstance().hideDialog();
                    Utils.getInstance().showSnackBar(mFocusedView, getString(R.string.unable_to_connect_to_server));
                }
            }
        });
        jsonRequestService.setRetryPolicy(new RetryPolicy() {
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
        });
        Utils.getInstance().getRequestQueue(getActivity()).add(jsonRequestService);
    }

    /**
     * Confirmation notice. OK updates the main list background and leaves the chat; the cross only
     * leaves. Both dismiss the notice and mark it not visible.
     */
    private void showNotificationDialog() {
        mNotificationDialog = new Dialog(getActivity());
        DialogOpened mDialogOpened = new DialogOpened();
        mDialogOpened.dialog = mNotificationDialog;
        mAppData.mDialogsList.add(mDialogOpened);
        mNotificationDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        mNotificationDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mNotificationDialog.setCancelable(false);
        mNotificationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mNotificationDialog.setContentView(R.layout.dialog_simple_notification_single_button);
        Button mBtnOk = (Button) mNotificationDialog.findViewById(R.id.btnOk);
        TextView mMessageTV = (TextView) mNotificationDialog.findViewById(R.id.txtViewMessage);
        ImageView mCrossTV = (ImageView) mNotificationDialog.findViewById(R.id.crossTV);
        TextView mTitleTV = (TextView) mNotificationDialog.findViewById(R.id.txtViewTitle);
        mTitleTV.setText(getString(R.string.date_confirmation));
        mMessageTV.setText(getString(R.string.date_confirmation_dialog_message));
        mBtnOk.setText(getString(R.string.ok));
        mBtnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mNotificationDialog.isShowing()) {
                    mNotificationDialog.dismiss();
                }
                if (getActivity() != null && isVisible()) {
                    for (DialogOpened mDialogOpened1 : ((AppData) getActivity().getApplicationContext()).mDialogsList) {
                        if (mDialogOpened1.dialog == mNotificationDialog) {
                            mDialogOpened1.wasVisible = false;
                        }
                    }
                }
                // The second argument to setListBackground is 3 for a client and 4 otherwise; the
                // first is 4 when the stored my_choice is 3 and 3 in every other case.
                int changeAfterConfirmDate;
                if (mIsClient) {
                    changeAfterConfirmDate = 3;
                } else {
                    changeAfterConfirmDate = 4;
                }
                if (getActivity() != null && isVisible()) {

                    if (Utils.getInstance().getInt("my_choice") == 3) {
                        ((MainActivity) getActivity()).setListBackground(4, changeAfterConfirmDate, Utils.getInstance().getInt("my_choice"));
                    } else {
                        ((MainActivity) getActivity()).setListBackground(3, changeAfterConfirmDate, Utils.getInstance().getInt("my_choice"));
                    }
                    goBack();
                }
            }
        });

        mCrossTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mNotificationDialog.isShowing()) {
                    mNotificationDialog.dismiss();
                }
                if (getActivity() != null && isVisible() && isAdded()) {
                    for (DialogOpened mDialogOpened1 : mAppData.mDialogsList) {
                        if (mDialogOpened1.dialog == mNotificationDialog) {
                            mDialogOpened1.wasVisible = false;
                        }
                    }
                    goBack();
                }
            }
        });

        // Shown only while the fragment is visible and added; otherwise the notice is built and
        // registered but never shown.
        if (isVisible() && isAdded()) {
            mNotificationDialog.show();
        }
    }

    /**
     * type is 1 for a My Chats confirmation and 2 for a reschedule; dateID is the array built by
     * validateDates and date is mSelectedDate.
     */
    private JSONObject getRequestBody(EditText view) {
        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("chat_id", mChatID);
            requestBody.put("language", getLanguage());
            requestBody.put("date", mSelectedDate);
            if (mIsFromMyChats) {
                requestBody.put("type", 1);
            } else {
                requestBody.put("type", 2);
            }
            requestBody.put("dateID", mDateID);
            requestBody.put("date_contribution", view.getText().toString().trim());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return requestBody;
    }

    /**
     * Checks the contribution, then the slots. The contribution must be strictly above
     * mEstimatedPrice: with an estimate of 100, 100 is rejected and 101 accepted. After that check
     * mDateID is rebuilt from every checked slot; with none checked it returns false without a
     * message.
     */
    private boolean validateDates(EditText dateContributionET) {
        if (dateContributionET.getText().toString().trim().isEmpty()) {
            Utils.getInstance().showToast(getString(R.string.enter_date_contribution), getActivity());
            return false;
        } else if (Integer.parseInt(dateContributionET.getText().toString().trim()) <= mEstimatedPrice) {
            Utils.getInstance().showToast(getString(R.string.price_must_be_greater_than_your_estimated_price) + " " + mEstimatedPrice, getActivity());
            return false;
        } else {
            boolean isSomeThingSelected = false;
            mDateID = new JSONArray();
            for (int i = 0; i < mAppData.mTimeslotDatas.size(); i++) {
                for (int j = 0; j < mAppData.mTimeslotDatas.get(i).amTimeSlots.size(); j++) {
                    if (mAppData.mTimeslotDatas.get(i).amTimeSlots.get(j).isChecked) {
                        isSomeThingSelected = true;
                        Logger.e(TAG, "Selected Slots index ==> " + j);
                        mDateID.put(mAppData.mTimeslotDatas.get(i).amTimeSlots.get(j).pos);
                    }
                }

                for (int j = 0; j < mAppData.mTimeslotDatas.get(i).pmTimeSlots.size(); j++) {
                    if (mAppData.mTimeslotDatas.get(i).pmTimeSlots.get(j).isChecked) {
                        isSomeThingSelected = true;
                        Logger.e(TAG, "Selected Slots index ==> " + j);
                        mDateID.put(mAppData.mTimeslotDatas.get(i).pmTimeSlots.get(j).pos);
                    }
                }
            }
            if (!isSomeThingSelected) {
                return false;
            } else {
                return true;
            }
        }
    }

    // Returns the index of the matching date, or 50 when it is not found
    private int getPositionDateSelected(String todayDate) {

        // Returns the index of the first match as soon as a later entry differs, or the last index
        // when the match is at the end. For dates [A, B, C] looking for B: i = 0 sets 50, i = 1
        // sets 1, i = 2 returns 1. An empty list returns 50.
        int posRD = 50;
        boolean value = false;
        for (int i = 0; i < mAppData.mTimeslotDatas.size(); i++) {
            if (mAppData.mTimeslotDatas.get(i).date.equals(todayDate)) {
                value = true;
                posRD = i;
            } else if (value) {
                return posRD;
            } else {
                value = false;
                posRD = 50;
            }
        }

        return posRD;
    }

    /**
     * Appends this user's UID to the comma-separated deletedByUserID: an empty value becomes ,uid
     * and ,other becomes ,other,uid. On success the finished entry is removed so the next one
     * takes index imageCounter; on failure the runnable is reposted with the same entry still at
     * that index.
     */
    private void setDeleteKey(final String oldData) {
        mFirebaseParentRef.child("deletedByUserID").setValue(oldData + "," + mUser.getUid())
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // Once the list is drained the chain ends here without reposting.
                        if (mChatDataToDelete.size() > 0) {
                            if (task.isSuccessful()) {
                                mChatDataToDelete.remove(imageCounter);
                                Logger.e("Deleting child Success ", oldData + "," + mUser.getUid() + " is deleted successfully (hidden from user)");
                                mDeleteHandler.postDelayed(deleteRunnable, 50);

                            } else {
                                Logger.e("Deleting child failed ", task.getException().toString());
                                mDeleteHandler.postDelayed(deleteRunnable, 50);
                            }
                        }
                    }
                }).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Logger.e("Deleting child Success ", oldData + " is deleted successfully (hidden from user)");
            }
        });
    }

    /**
     * After the gallery returns, the picked images go to ImagePreviewFragment, which reports back
     * to onFragmentResult with the same code 99 as the target fragment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 99 && resultCode == Activity.RESULT_OK && null != data) {
            ArrayList<Image> images = data.getParcelableArrayListExtra("images");
            Bundle mBundle = new Bundle();
            mBundle.putParcelableArrayList("list", images);
            Fragment mFragment = new ImagePreviewFragment();
            mFragment.setArguments(mBundle);
            mFragment.setTargetFragment(this, 99);
            getActivity().getSupportFragmentManager().beginTransaction().
                    setCustomAnimations(R.anim.anim_transition_enter_fade_in, R.anim.anim_transition_exit_fade_out)
                    .replace(R.id.containerFL, mFragment)
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Each previewed image is sent as its own media message, in list order.
     */
    @Override
    public void onFragmentResult(int requestCode, int resultCode, Object data) {
        super.onFragmentResult(requestCode, resultCode, data);
        if (requestCode == 99 && resultCode == Activity.RESULT_OK) {
            ArrayList<Image> images = (ArrayList<Image>) data;
            for (int i = 0; i < images.size(); i++) {
                sendMessage("", images.get(i).path);
            }
        }
    }

    /**
     * Sends one message. Text is added to the list, pushed to Firebase and the input cleared at
     * once. An image is first shown locally as not uploaded, then uploaded to Storage under its
     * file name in the room folder, and only on success written to Firebase with its download URL
     * in place of the local path. A push notification goes out first if the other user's heartbeat
     * is stale.
     */
    private void sendMessage(String msg, final String mediaPath) {

        if (msg.trim().isEmpty() && mediaPath.isEmpty()) {
            //if the edittext is empty
            mEditTextEnterMessage.setText("");
        } else {
            final ChatModel chat = new ChatModel();
            // Counted before the check so a push includes this message; a sent push resets the
            // counter.
            newMessageCount++;
            // Example: a current timestamp of 125000 and lastTimeStamp of 110000 give 15000 >
            // 10000, so a push goes out.
            if ((Utils.getInstance().getUTCTimestamp() - lastTimeStamp) > notificationTimeDiff) {
                Utils.getInstance().sendPushToOtherUser(getActivity(), otherFCMToken, mUsername, mDateTime,
                        mDistance, mProfileImage, mChatRoomID, mChatID, mPrice, random, mIsFromMyChats, newMessageCount, mIsClient,
                        mLanguageSelected);
                newMessageCount = 0;
            }
            chat.message = msg;
            chat.timeStamp = Utils.getInstance().getUTCTimestamp();
            chat.timezone = Utils.getInstance().getTimeZone();
            chat.email = mUser.getEmail();
            chat.read = true;
            chat.toUserID = mOtherID;
            chat.fromUserID = mUser.getUid();
            // Starts empty; setDeleteKey later appends the IDs of users who hid this message.
            chat.deletedByUserID = "";
            chat.isSelectedForDelete = false;


            if (mediaPath != null && !mediaPath.isEmpty()) {
                chat.media = true;
                chat.isUploaded = false;
                // Index of the placeholder, used to swap in the uploaded entry; this holds only
                // while nothing is added before it in the meantime.
                final int indexForUpdate = mChatList.size();
                chat.image_path = mediaPath;
                // Blocks deletion selection until the upload ends, since deletion removes entries
                // and shifts list indices.
                mIsUploading = true;
                mChatList.add(chat);
                mChatLV.post(new Runnable() {
                    @Override
                    public void run() {
                        mChatLV.smoothScrollToPosition(mChatList.size() - 1);
                        mChatAdapter.notifyDataSetChanged();
                    }
                });
                Uri file = Uri.fromFile(new File(mediaPath));
                // Files are keyed by name inside the room's folder, so two images with the same
                // file name share one Storage path.
                StorageReference mFileRef = mStorageRef.child(new File(mediaPath).getName());
                UploadTask uploadTask = mFileRef.putFile(file);
                uploadTask.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {

                    }
                }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        // Swaps in the uploaded entry and writes it to Firebase, also when the
                        // user has moved on; only while the fragment is visible does it refresh
                        // the list and check once more whether to push.
                        mIsUploading = false;
                        chat.image_path = "" + taskSnapshot.getDownloadUrl();
                        chat.isUploaded = true;
                        mChatList.set(indexForUpdate, chat);
                        mFirebaseRef.push().setValue(chat);
                        if (isVisible()) {
                            setAdapter();
                            if ((Utils.getInstance().getUTCTimestamp() - lastTimeStamp) > notificationTimeDiff) {
                                Utils.getInstance().sendPushToOtherUser(getActivity(), otherFCMToken, mUsername, mDateTime,
                                        mDistance, mProfileImage, mChatRoomID, mChatID, mPrice, random, mIsFromMyChats, newMessageCount,
                                        mIsClient, mLanguageSelected);
                                newMessageCount = 0;
                            }
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // Clears the upload flag on failure; the local placeholder stays in the
                        // list unsent.
                        mIsUploading = false;
                    }
                });
            } else {
                chat.image_path = "";
                chat.media = false;
                mChatList.add(chat);
                mFirebaseRef.push().setValue(chat);
                setAdapter();
                mEditTextEnterMessage.setText("");
            }
        }
    }

    /**
     * Stops the heartbeat while paused and marks the pause for onTextChanged.
     */
    @Override
    public void onPause() {
        if (mHandler != null) {
            mHandler.removeCallbacks(onlineStatusRunnable);
        }
        mIsPaused = true;
        super.onPause();
    }

    /**
     * The heartbeat restarts after 5000 ms only if startOnlineStatus ran earlier, and the
     * signed-in user is read again first.
     */
    @Override
    public void onResume() {
        setTracker(mAppData.getDefaultTracker(), "Chatting Screen");
        if (mHandler != null) {
            mUser = FirebaseAuth.getInstance().getCurrentUser();
            mHandler.postDelayed(onlineStatusRunnable, 5000);
        }
        super.onResume();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Hides the keyboard and consumes the touch.
        Utils.getInstance().hideKeyBoard(mView.getWindowToken(), getActivity());
        return true;
    }

    /**
     * Fires once for the single-value read set up in initFirebase and only hides the progress
     * dialog.
     */
    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        Utils.getInstance().hideDialog();
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Each change while not paused writes a typing record as a new child of the chat node.
     * Non-empty text writes isTyping true only when no timer is running; empty text always writes
     * false. The first change starts a 5000 ms timer (2 × 2500) that writes false when it ends.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (!mIsPaused) {
            final ChatModel chat = new ChatModel();
            chat.message = "";
            chat.email = mUser.getEmail();
            chat.timeStamp = Utils.getInstance().getUTCTimestamp();
            chat.timezone = Utils.getInstance().getTimeZone();
            chat.media = false;
            chat.read = true;
            chat.image_path = "";
            chat.deletedByUserID = "";
            chat.toUserID = mOtherID;
            chat.fromUserID = mUser.getUid();
            chat.isSelectedForDelete = false;

            if (mEditTextEnterMessage.getText().toString().trim().length() > 0) {
                if (!mIsTimerRunning) {
                    chat.isTyping = true;
                    mFirebaseRef.push().setValue(chat);
                }
            } else if (mEditTextEnterMessage.getText().toString().trim().length() == 0) {
                chat.isTyping = false;
                mFirebaseRef.push().setValue(chat);
            }

            // Clear the typing status after five seconds
            if (!mIsTimerRunning) {
                mIsTimerRunning = true;
                CountDownTimer countDownTimer = new CountDownTimer(2 * 2500, 1000) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        mIsTimerRunning = false;
                        chat.isTyping = false;
                        // The same ChatModel is reused, so the closing record carries the
                        // timestamp of the keystroke that started the timer.
                        mFirebaseRef.push().setValue(chat);
                    }
                };
                countDownTimer.start();
            }
        } else {
            // This pass writes nothing; the next change is handled normally.
            mIsPaused = false;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Detaches the status listener, clears the open chat ID in AppData and unregisters from the
     * bottom sheet callback.
     */
    @Override
    public void onDestroyView() {
        if (mOnlineFirebaseRef != null) {
            mOnlineFirebaseRef.removeEventListener(mOnlineEventListener);
        }
        if (mAppData != null && mAppData.mChatId != null) {
            mAppData.mChatId = "";
        }
        BottomSheetCallback.getInstance().setListener(null);
        super.onDestroyView();
    }

    /**
     * Codes from the bottom sheets: 1 and 5 open rescheduling when allowed and otherwise the
     * buy-chats dialog; 2 extends the chat; 3 and 7 open the block dialog with true and false; 4
     * asks to cancel the date. Any other code does nothing.
     */
    @Override
    public void setAction(int data) {
        switch (data) {
            case 1:
                if (mCanRescheduleDate) {
                    getAvailabiltyDateService(mEmail);
                } else {
                    Utils.getInstance().showBuyChatsDialog(getActivity(), mAppData, true, true);
                }
                break;

            case 2:
                extendChatService(mChatID);
                break;

            case 3:
                mBlockUserDialog = new BlockUserDialog(getActivity(), true, mAppData, mUsername) {
                    @Override
                    public void onConfirmClick() {
                        blockPerson();
                    }
                };
                break;
            case 4:
                cancelYourDateDialog(null);
                break;

            case 5:
                if (mCanRescheduleDate) {
                    getAvailabiltyDateService(mEmail);
                } else {
                    Utils.getInstance().showBuyChatsDialog(getActivity(), mAppData, true, true);
                }
                break;
            case 7:
                mBlockUserDialog = new BlockUserDialog(getActivity(), false, mAppData, mUsername) {
                    @Override
                    public void onConfirmClick() {
                        blockPerson();
                    }
                };
                break;
        }
    }

    /**
     * Blocks the other user in this chat, sending type 1 in My Chats and 2 otherwise. Status 1
     * leaves the chat; other statuses show the server's message. The request is queued only while
     * the fragment is visible.
     */
    private void blockPerson() {
        Utils.getInstance().customProgressDialog(getActivity());
        StringRequestServices mStringRequestServices = new StringRequestServices(Request.Method.POST, Constants.BASE_URL + "/block_user",
                getBlockRequestBody(), Utils.getInstance().getHeader(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (isVisible()) {
                    Utils.getInstance().hideDialog();
                    Gson mGson = Utils.getInstance().getGson();
                    Type type = new TypeToken<WillingToSpendResponse>() {
                    }.getType();
                    WillingToSpendResponse myResponse = mGson.fromJson(response, type);
                    if (myResponse != null) {
                        if (myResponse.getStatus() == 1) {
                            goBack();
                        } else {
                            Utils.getInstance().showSnackBar(mView, myResponse.getMessage());
                        }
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
        mStringRequestServices.setRetryPolicy(new RetryPolicy() {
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
        });
        if (isVisible()) {
            Utils.getInstance().getRequestQueue(getActivity()).add(mStringRequestServices);
        }
    }

    private Map<String, String> getBlockRequestBody() {
        Map<String, String> mMap = new HashMap<>();
        mMap.put("language", Utils.getInstance().getString("lang"));
        mMap.put("chat_id", mChatID);
        if (mIsFromMyChats) {
            mMap.put("type", "1");
        } else {
            mMap.put("type", "2");
        }
        return mMap;
    }

    /**
     * Asks the server to extend the chat. Status 1 clears mIsChatExtendPending and re-enables
     * input; status 0 shows the server's message.
     */
    public void extendChatService(String chatId) {
        Utils.getInstance().customProgressDialog(getActivity());
        StringRequestServices stringRequestServices = new StringRequestServices(Request.Method.GET, Constants.BASE_URL + "/extend_chat/" + chatId, null, Utils.getInstance().getHeader(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (isVisible()) {
                    Utils.getInstance().hideDialog();
                    Logger.e(TAG, "Extend Chat Response ====> " + response);
                    Gson mGson = Utils.getInstance().getGson();
                    Type type = new TypeToken<WillingToSpendResponse>() {
                    }.getType();
                    WillingToSpendResponse myResponse = mGson.fromJson(response, type);
                    if (myResponse != null) {
                        if (myResponse.getStatus() == 0) {
                            if (isVisible()) {
                                Utils.getInstance().showToast(myResponse.getMessage(), getActivity());
                            }
                        } else if (myResponse.getStatus() == 1) {
                            mIsChatExtendPending = false;
                            setChatEnableDisable();
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (isVisible()) {
                    Utils.getInstance().hideDialog();
                    Logger.e(TAG, "Extend Chat Error ===> " + error.toString());
                }
            }
        });
        stringRequestServices.setRetryPolicy(new RetryPolicy() {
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
        });
        Utils.getInstance().getRequestQueue(getActivity()).add(stringRequestServices);
    }

    /**
     * Called through BlockActionCallback; the check and goBack are posted to the UI thread. It
     * leaves the chat only when the stored username equals userID and chatID matches this chat.
     */
    @Override
    public void onAction(final String userID, final String chatID) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Utils.getInstance().getString("username").equals(userID)) {
                        if (mChatID.equals(chatID)) {
                            goBack();
                        }
                    }
                }
            });
        }
    }

    /**
     * Closes every dialog and sheet first, then pops the back stack. Exceptions, such as a null
     * activity, are printed and ignored.
     */
    private void goBack() {
        try {
            dismissBottomSheets();
            getActivity().getSupportFragmentManager().popBackStack();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each dialog or sheet is dismissed only if it was created and is showing; the catch keeps a
     * failure here from reaching goBack.
     */
    public void dismissBottomSheets() {
        try {
            if (mCancelDateConfirmDialog != null && mCancelDateConfirmDialog.isShowing()) {
                mCancelDateConfirmDialog.dismiss();
            }
            if (mNotificationDialog != null && mNotificationDialog.isShowing()) {
                mNotificationDialog.dismiss();
            }
            if (mChatRequestDialog != null && mChatRequestDialog.isShowing()) {
                mChatRequestDialog.dismiss();
            }
            if (mClientBottomSheetNoExtend != null && mClientBottomSheetNoExtend.isVisible()) {
                mClientBottomSheetNoExtend.dismiss();
            }
            if (mClientDateBottomSheet != null && mClientDateBottomSheet.isVisible()) {
                mClientDateBottomSheet.dismiss();
            }
            if (mCyvetixChatBottomSheet != null && mCyvetixChatBottomSheet.isVisible()) {
                mCyvetixChatBottomSheet.dismiss();
            }
            if (mCyvetixDateBottomSheet != null && mCyvetixDateBottomSheet.isVisible()) {
                mCyvetixDateBottomSheet.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
