/*
 * Shows the signed-in client's dates as a list loaded from the server, with an empty-state message
 * when there are none. getMyChatsService POSTs the device time zone with the stored auth token,
 * parses the reply into a ChatWithCyvetix with Gson, and passes it through initUI to setAdapter,
 * which either fills the RecyclerView or shows the empty text. Swipe-to-refresh, a successful
 * delete or extend call, and the ChatDateDataRefresh singleton callback all run that same fetch
 * again. Every network callback checks isVisible() before it touches views, so replies that arrive
 * after the screen is gone are dropped.
 */
package com.cyvetix.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyvetix.R;
import com.cyvetix.activity.MainActivity;
import com.cyvetix.adapter.MyChatsWithCyveTixAdapter;
import com.cyvetix.callbacks.ChatDateDataRefresh;
import com.cyvetix.constants.Constants;
import com.cyvetix.database.DBHelper;
import com.cyvetix.response.chatwithspicex.ChatWithCyvetix;
import com.cyvetix.services.StringRequestServices;
import com.cyvetix.utility.Logger;
import com.cyvetix.utility.Utils;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Listens for taps on the drawer icon and for refresh signals from the shared ChatDateDataRefresh
 * singleton while its view exists.
 */
public class MyDatesWithCyveTixFragment extends BaseFragment implements View.OnClickListener, ChatDateDataRefresh.onDataRefresh {

    private String TAG = MyChatsWithCyveTixFragment.class.getName();
    private MyChatsWithCyveTixAdapter mAdapter;
    private ImageView drawerIndicatorIV;
    private RecyclerView recyclerViewMyChats;
    private View mView;
    private com.cyvetix.response.chatwithspicex.ChatWithCyvetix mChatWithCyvetix;
    private SwipeRefreshLayout mSwipeToRefresh;
    private TextView mTxtViewNoChats;
    /**
     * Read from the fragment arguments and only handed on to the adapter; it stays null when no
     * arguments were supplied.
     */
    private String mChatID;
    /**
     * Defaults to 0 when the arguments are missing or have no "message_count" entry.
     */
    private int mMessageCount;
    /**
     * Opened in onCreateView and used again in onDataRefreshed, so that callback relies on
     * onCreateView having run first.
     */
    private DBHelper mDbHelper;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.fragment_client_my_chats, null);
        ((MainActivity) getActivity()).unlockDrawer();
        // Registers this instance with the singleton; onDestroyView clears it again so the
        // singleton does not keep calling a fragment whose view is gone.
        ChatDateDataRefresh.getInstance().setListener(this);
        mDbHelper = new DBHelper(getActivity(), "message_count_db");
        mDbHelper.clearClientNotificationCounter(2);

        // The background arguments depend only on whether the user type equals 3; every other type
        // uses the second set.
        if (getUserType() == 3) {
            ((MainActivity) getActivity()).setListBackground(5, 3, 3);
        } else {
            ((MainActivity) getActivity()).setListBackground(4, 3, 4);
        }
        // Arguments are optional; without them the chat id and message count keep their defaults.
        Bundle mBundle = getArguments();
        if (mBundle != null) {
            mChatID = mBundle.getString("chatID");
            mMessageCount = mBundle.getInt("message_count");
        }
        // initUI does its work only while isVisible() is true, and it creates the adapter only
        // when isChatVisible is true, so this early call never shows list content. The list is
        // filled by the response handlers, which pass true.
        initUI(mView, null, false);
        getMyChatsService(mView);
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        setTracker(mAppData.getDefaultTracker(), "Client Dates with Cyvetix Screen");
    }

    @Override
    public void onDestroyView() {
        // Runs before super so the listener is removed while this fragment's state is still
        // intact.
        ChatDateDataRefresh.getInstance().setListener(null);
        super.onDestroyView();
    }

    /**
     * Fetches the dates list and renders it. A server error still re-renders the last data held,
     * which is the previous list or the empty state.
     */
    private void getMyChatsService(final View mView) {

        // Form body of the POST; only the time zone is sent, and the user is identified by the
        // token header.
        Map<String, String> timeZone = new HashMap<>();
        timeZone.put("timezone", Utils.getInstance().getTimeZone());
        // A progress dialog opens here and each callback closes it with hideDialog, but only when
        // the fragment is still visible.
        Utils.getInstance().customProgressDialog(getActivity());
        StringRequestServices stringRequestServices = new StringRequestServices(Request.Method.POST,
                Constants.BASE_URL + "/my_dates/3",
                timeZone,
                getHeader(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        if (isVisible()) {
                            Utils.getInstance().hideDialog();
                            Logger.e(TAG, response);
                            if (mSwipeToRefresh != null)
                                mSwipeToRefresh.setRefreshing(false);
                            Gson gson = Utils.getInstance().getGson();
                            Type type = new TypeToken<ChatWithCyvetix>() {
                            }.getType();
                            // Gson returns null for an empty body, which leads into the null
                            // branch below.
                            mChatWithCyvetix = gson.fromJson(response, type);
                            // Status 1 keeps the parsed list. Status 0 clears it so setAdapter
                            // shows the empty text. Any other status keeps the parsed object as it
                            // is.
                            if (mChatWithCyvetix == null) {
                                Utils.getInstance().showSnackBar(mView, getString(R.string.server_not_responding));
                            } else if (mChatWithCyvetix.getStatus() == 1) {
                                initUI(mView, mChatWithCyvetix, true);
                            } else if (mChatWithCyvetix.getStatus() == 0) {
                                mChatWithCyvetix = null;
                            }
                            // Renders whatever mChatWithCyvetix now holds; null gives the no-dates
                            // message.
                            initUI(mView, mChatWithCyvetix, true);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (isVisible()) {
                    if (mSwipeToRefresh != null)
                        mSwipeToRefresh.setRefreshing(false);
                    Utils.getInstance().hideDialog();
                    // Uses the field from the last successful load, so an earlier list stays on
                    // screen after a failed refresh.
                    initUI(mView, mChatWithCyvetix, true);
                }
            }
        });

        // Volley calls retry() after a timeout, and this policy rethrows at once, so each request
        // gets one attempt of up to 10 seconds and then goes to the error listener.
        stringRequestServices.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 10 * 1000;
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
     * Deletes one chat by id. On success it reloads the whole list; on failure it only logs, and
     * the list stays as it was.
     */
    public void deleteChatService(String chatId) {

        Utils.getInstance().customProgressDialog(getActivity());
        StringRequestServices stringRequestServices = new StringRequestServices(Request.Method.DELETE,
                Constants.BASE_URL + "/delete_chat/" + chatId,
                null,
                getHeader(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        if (isVisible()) {
                            Utils.getInstance().hideDialog();
                            Logger.e("DeleteChat response ", response);
                            // The same mView field is passed here, so the reload renders into this
                            // fragment's current view.
                            getMyChatsService(mView);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (isVisible()) {
                    Utils.getInstance().hideDialog();
                    Logger.e("DeleteChat error ", error.toString());
                }
            }
        });

        stringRequestServices.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 10 * 1000;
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
     * Every request in this fragment sends the token stored under "auth_token", the key the OTP
     * screen writes after a successful verification.
     */
    private Map<String, String> getHeader() {

        Map<String, String> header = new HashMap<>();
        header.put("token", Utils.getInstance().getString("auth_token"));
        return header;
    }

    /**
     * Finds the views again on each call, sets the title and empty-state text, and reattaches the
     * listeners. It does this only while the fragment is visible.
     */
    private void initUI(View mView, ChatWithCyvetix chatWithCyvetix, boolean isChatVisible) {

        if (isVisible()) {
            // The RecyclerView field is assigned only here, so setAdapter must not run before a
            // call with isChatVisible true.
            if (isChatVisible)
                recyclerViewMyChats = (RecyclerView) mView.findViewById(R.id.mychatsRV);
            drawerIndicatorIV = (ImageView) mView.findViewById(R.id.drawerIndicatorIV);
            TextView txtViewTitle = (TextView) mView.findViewById(R.id.txtViewTitle);
            mSwipeToRefresh = (SwipeRefreshLayout) mView.findViewById(R.id.swipeToRefresh);
            mTxtViewNoChats = (TextView) mView.findViewById(R.id.txtViewNoChats);
            mTxtViewNoChats.setText(getString(R.string.no_dates_found));
            txtViewTitle.setText(getString(R.string.my_dates));
            // Needs drawerIndicatorIV and mSwipeToRefresh, which were found just above.
            setListener();
            if (isChatVisible)
                setAdapter(chatWithCyvetix);
        }
    }


    /**
     * Pulling down to refresh starts a full reload; the response handlers stop the spinner.
     */
    private void setListener() {

        drawerIndicatorIV.setOnClickListener(this);
        mSwipeToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getMyChatsService(mView);
            }
        });
    }

    /**
     * Chooses between the list and the empty-state text. Example: when getData() has 0 items, the
     * RecyclerView becomes INVISIBLE, so it keeps its layout space, and txtViewNoChats becomes
     * VISIBLE.
     */
    private void setAdapter(ChatWithCyvetix mChatWithCyvetix) {

        if (mChatWithCyvetix == null || mChatWithCyvetix.getData().size() <= 0) {
            recyclerViewMyChats.setVisibility(View.INVISIBLE);
            mTxtViewNoChats.setVisibility(View.VISIBLE);
        } else {
            mTxtViewNoChats.setVisibility(View.INVISIBLE);
            recyclerViewMyChats.setVisibility(View.VISIBLE);
            // A new layout manager and adapter are built on every render instead of updating the
            // old adapter.
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
            recyclerViewMyChats.setLayoutManager(layoutManager);
            recyclerViewMyChats.setItemAnimator(new DefaultItemAnimator());
            mAdapter = new MyChatsWithCyveTixAdapter(getActivity(), mChatWithCyvetix, mView, mChatID, mMessageCount, dbHelper);
            recyclerViewMyChats.setAdapter(mAdapter);
        }
    }

    /**
     * Extends one chat by id and follows the same path as deleteChatService: reload the list on
     * success, log only on error.
     */
    public void extendChatService(String chatId) {

        Utils.getInstance().customProgressDialog(getActivity());
        StringRequestServices stringRequestServices = new StringRequestServices(Request.Method.DELETE,
                Constants.BASE_URL + "/extend_chat/" + chatId,
                null,
                getHeader(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        if (isVisible()) {
                            Utils.getInstance().hideDialog();
                            Logger.e("DeleteChat response ", response);
                            getMyChatsService(mView);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (isVisible()) {
                    Utils.getInstance().hideDialog();
                    Logger.e("DeleteChat error ", error.toString());
                }
            }
        });

        stringRequestServices.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 10 * 1000;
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

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.drawerIndicatorIV:
                // Toggles the left drawer: closes it if it is open, otherwise opens it.
                if (((MainActivity) getActivity()).mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    ((MainActivity) getActivity()).mDrawerLayout.closeDrawer(Gravity.LEFT);
                } else {
                    ((MainActivity) getActivity()).mDrawerLayout.openDrawer(Gravity.LEFT);
                }
                break;
        }
    }

    /**
     * Called through the ChatDateDataRefresh singleton. A null activity means the fragment is
     * detached, so the signal is ignored.
     */
    @Override
    public void onDataRefreshed(final boolean isNewMessage) {

        if (getActivity() != null) {
            // Posts the work to the main thread because it touches the database helper, the
            // adapter and the views.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    mDbHelper.clearClientNotificationCounter(2);
                    // A new message only needs the current adapter to redraw. Any other signal, or
                    // no adapter yet, triggers a full server reload.
                    if (isNewMessage && mAdapter != null)
                        mAdapter.notifyDataSetChanged();
                    else
                        getMyChatsService(mView);
                }
            });
        }
    }
}
