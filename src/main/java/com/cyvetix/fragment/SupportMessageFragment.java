/*
 * Runs a support chat screen that lists messages from /support_messages and sends new ones with a
 * POST. A Handler polls the list every 5 seconds between onResume and onPause. Each successful
 * fetch refills the shared mChatList in place, then refreshes the adapter that displays that same
 * list. A sent message is appended locally first, so it shows at once, and is replaced by the
 * server's list on the next poll. Changes in scroll state fade in a date label, which a 2-second
 * countdown fades back out.
 */
package com.cyvetix.fragment;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyvetix.R;
import com.cyvetix.adapter.SupportMessageChatAdapter;
import com.cyvetix.constants.Constants;
import com.cyvetix.response.supportmessage.Datum;
import com.cyvetix.response.supportmessage.SupportMessageResponse;
import com.cyvetix.services.StringRequestServices;
import com.cyvetix.utility.Logger;
import com.cyvetix.utility.Utils;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SupportMessageFragment extends BaseFragment implements View.OnClickListener {
    private final String TAG = SupportMessageFragment.class.getCanonicalName();
    /**
     * Cached so that recreating the fragment's view reuses the same view, handler, list and
     * listeners; initUI runs only once.
     */
    private View mView;
    private ListView mChatLV;
    /**
     * The same instance is handed to the adapter, so it is cleared and refilled in place rather
     * than reassigned.
     */
    private List<Datum> mChatList;
    private TextView mTxtViewDateTime;
    private ImageView mImageViewSend;
    private EditText mEditTextEnterMessage;
    private Handler mHandler;
    /**
     * The fade-in flag stops a second fade-in while the label is showing, and the fade-out flag
     * stops overlapping fade-outs. The fade-out's end callback resets both flags.
     */
    private boolean mIsFadeOutRunning, mIsFadeInAnimRunning;
    private CountDownTimer countDownTimer;
    private Animation fadeInAnim;
    private SupportMessageChatAdapter mSupportMessageChatAdapter;
    /**
     * The list size last acted on, used so setAdapter only scrolls to the bottom when the count
     * changes. For example, a baseline of 12 and a poll returning 13 rows scrolls to index 12.
     */
    private int mMessageListPrevCount;

    /**
     * Reposts itself every 5000 ms whether or not a connection exists, so polling carries on
     * offline and fetches resume when the network returns. onPause stops the chain.
     */
    Runnable getMessageRunnable = new Runnable() {
        @Override
        public void run() {
            if (Utils.getInstance().isInternetAvailable(getActivity())) {
                getMessageFromServer();
            }

            mHandler.postDelayed(this, 5000L);
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_support_message, null);
            mHandler = new Handler();
            mChatList = new ArrayList<>();
            initUI(mView);
        }
        return mView;
    }

    private void initUI(View mView) {
        mImageViewSend = (ImageView) mView.findViewById(R.id.imageViewSend);
        mEditTextEnterMessage = (EditText) mView.findViewById(R.id.editTextEnterMessage);
        mChatLV = (ListView) mView.findViewById(R.id.chatLV);
        mTxtViewDateTime = (TextView) mView.findViewById(R.id.txtViewDateTime);

        setListener();

        // Fetches immediately, so the list fills without waiting for the first 5-second poll.
        getMessageFromServer();
    }

    private void setListener() {
        mImageViewSend.setOnClickListener(this);
        // setOnScrollListener replaces any earlier listener, so calling setListener again after
        // each fetch leaves one scroll listener.
        mChatLV.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // getLastVisiblePosition is -1 when no rows are shown; in that case the label text
                // is left as it was.
                if (((ListView) absListView).getLastVisiblePosition() != -1) {
                    mTxtViewDateTime.setText(getDatetime(((ListView) absListView).getLastVisiblePosition()));
                    mTxtViewDateTime.setVisibility(View.VISIBLE);
                }

                // Cancelling the pending countdown restarts the 2-second hide delay from the
                // latest scroll state change.
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                if (!mIsFadeInAnimRunning) {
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
                    Logger.e(TAG, "" + mTxtViewDateTime.getText().toString());
                }

                // Only onFinish matters, so the label starts fading out 2000 ms after the last
                // scroll state change; the 1000 ms ticks do nothing.
                countDownTimer = new CountDownTimer(2000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        // Zero Seconds
                        if (!mIsFadeOutRunning) {
                            mIsFadeOutRunning = true;

                            // The countdown can finish after the fragment is detached, and loading
                            // an animation needs a context.
                            if (getActivity() != null) {
                                Animation fadeAnimationOut = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_fade_out_menu_item);
                                fadeAnimationOut.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        mIsFadeOutRunning = false;
                                        mIsFadeInAnimRunning = false;
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }
                                });
                                mTxtViewDateTime.startAnimation(fadeAnimationOut);
                                // INVISIBLE keeps the label's layout space, so the list does not
                                // shift when the label hides.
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
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });
    }

    /**
     * Returns the text of createdAt before its first space. For a dd-MM-yyyy hh:mm a value, as
     * local messages use, that is the dd-MM-yyyy part. Returns null when pos is past the end of
     * the list.
     */
    public String getDatetime(int pos) {
        String txt = null;
        if (mChatList.size() > pos) {
            txt = mChatList.get(pos).getCreatedAt().split(" ")[0];
        }
        return txt;
    }

    private void getMessageFromServer() {
        StringRequestServices mStringReqService = new StringRequestServices(Request.Method.GET,
                Constants.BASE_URL + "/support_messages",
                null,
                Utils.getInstance().getHeader(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Responses that arrive while the fragment is not visible are dropped, so
                        // hidden views are never updated.
                        if (!isVisible()) {
                            return;
                        }
                        Logger.e(TAG, "Support Message GET Response ==>" + response);
                        Gson gson = Utils.getInstance().getGson();
                        Type type = new TypeToken<SupportMessageResponse>() {
                        }.getType();
                        SupportMessageResponse supportMessageResponse = gson.fromJson(response, type);

                        if (supportMessageResponse != null) {

                            if (mChatList != null) {
                                // Replaces rather than appends, so each poll mirrors the server.
                                // Local echoes drop out until the server returns them.
                                mChatList.clear();
                            }

                            mChatList.addAll(supportMessageResponse.getData());

                            // Sets the baseline once, from the first fetch that returns rows, so
                            // later polls with the same count don't scroll.
                            if (mMessageListPrevCount == 0) {
                                mMessageListPrevCount = mChatList.size();
                            }
                            setAdapter();
                            setListener();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (!isVisible()) {
                            return;
                        }
                        Logger.e(TAG, "Support Message GET ERROR ==>" + error);
                        Utils.getInstance().showSnackBar(mView, getString(R.string.unable_to_connect_to_server));
                    }
                });

        // The second setRetryPolicy call below replaces this one, so the request runs with a 10000
        // ms timeout. Each policy's retry rethrows the error, so a failure is reported without a
        // retry.
        mStringReqService.setRetryPolicy(new RetryPolicy() {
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
        mStringReqService.setRetryPolicy(new RetryPolicy() {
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
        Utils.getInstance().getRequestQueue(getActivity()).add(mStringReqService);
    }

    private void setAdapter() {
        // The network callbacks can run after the fragment is detached; without an activity there
        // is nothing to build the adapter with.
        if (getActivity() == null || getActivity().getSupportFragmentManager() == null)
            return;

        if (mSupportMessageChatAdapter == null) {
            // Only done before the first adapter exists; the blank view replaces the empty-list
            // display.
            mChatLV.setEmptyView(new View(getActivity()));
        }

        if (mSupportMessageChatAdapter == null) {
            // The adapter gets the shared list and the date label, so later changes only need
            // notifyDataSetChanged.
            mSupportMessageChatAdapter = new SupportMessageChatAdapter(getActivity(), mChatList, mTxtViewDateTime);

            mChatLV.setAdapter(mSupportMessageChatAdapter);
        } else {
            mSupportMessageChatAdapter.notifyDataSetChanged();

            if (mMessageListPrevCount != mChatList.size()) {
                mMessageListPrevCount = mChatList.size();
                mChatLV.smoothScrollToPosition(mChatList.size() - 1);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageViewSend:
                // A message that is blank after trimming is ignored.
                if (!mEditTextEnterMessage.getText().toString().trim().isEmpty()) {
                    if (Utils.getInstance().isInternetAvailable(getActivity())) {
                        // A local echo holds the user name "me", the trimmed text and the device
                        // clock in 12-hour form. It is flagged isLocal so the adapter can tell it
                        // apart from server messages.
                        Datum datum = new Datum();
                        datum.setUserName("me");
                        datum.setMessage(mEditTextEnterMessage.getText().toString().trim());

                        SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("dd-MM-yyyy hh:mm a");
                        Calendar calendar = Calendar.getInstance();
                        datum.setCreatedAt(mSimpleDateFormat.format(calendar.getTime()));
                        datum.isLocal = true;

                        mChatList.add(datum);

                        // The list grew by one, so setAdapter sees a new count and scrolls to the
                        // new message.
                        setAdapter();
                        // Must come after the echo is built: the request body reads the input
                        // field and then clears it.
                        sendMessageToAdminService();
                    } else {
                        Utils.getInstance().showConnectionDialog(getActivity());
                    }
                }
                break;
        }
    }

    private void sendMessageToAdminService() {
        StringRequestServices mStringReqService = new StringRequestServices(Request.Method.POST,
                Constants.BASE_URL + "/support_messages",
                getNewMessageReqBody(),
                Utils.getInstance().getHeader(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // A successful POST is only logged; the list picks up the message on the
                        // next poll.
                        Logger.e(TAG, "Support Message POST Response ==>" + response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.e(TAG, "Support Message POST ERROR ==>" + error);
                        if (!isVisible()) {
                            return;
                        }
                        Utils.getInstance().showSnackBar(mView, getString(R.string.unable_to_connect_to_server));
                    }
                });

        mStringReqService.setRetryPolicy(new RetryPolicy() {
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
        mStringReqService.setRetryPolicy(new RetryPolicy() {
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
        // A failed POST leaves the local echo in place until the next poll replaces the list.
        Utils.getInstance().getRequestQueue(getActivity()).add(mStringReqService);
    }

    private Map<String, String> getNewMessageReqBody() {
        Map<String, String> reqBody = new HashMap<>();
        reqBody.put("message", mEditTextEnterMessage.getText().toString().trim());
        // Clears the input as a side effect of building the body, so the text is read exactly once
        // per send.
        mEditTextEnterMessage.setText("");
        return reqBody;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first poll is 5 seconds after resuming; the runnable then reschedules itself.
        mHandler.postDelayed(getMessageRunnable, 5000L);
        setTracker(mAppData.getDefaultTracker(), "Support Message Screen");
    }

    @Override
    public void onPause() {
        // Removes the pending poll before pausing, which breaks the self-reposting chain until the
        // next onResume.
        mHandler.removeCallbacks(getMessageRunnable);
        super.onPause();
    }
}
