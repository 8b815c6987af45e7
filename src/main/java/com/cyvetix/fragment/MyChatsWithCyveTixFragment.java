/*
 * Shows the client's chats in a RecyclerView. The list is loaded by a POST to the my_chats
 * endpoint and reloaded on swipe-to-refresh, on ChatDateDataRefresh callbacks, and after a chat is
 * deleted or extended. onCreateView binds the static controls first, then getMyChatsService
 * fetches the list. Its listeners parse the JSON into a ChatWithCyvetix and pass it to initUI,
 * which either binds an adapter or shows the "no chats" text. The last usable response stays in
 * mChatWithCyvetix so that a failed reload can redraw it, and every request sends the stored auth
 * token as a header.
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
import com.cyvetix.response.willingtospend.WillingToSpendResponse;
import com.cyvetix.services.StringRequestServices;
import com.cyvetix.utility.Logger;
import com.cyvetix.utility.Utils;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class MyChatsWithCyveTixFragment extends BaseFragment implements View.OnClickListener, ChatDateDataRefresh.onDataRefresh {
    private RecyclerView recyclerViewMyChats;
    private ImageView drawerIndicatorIV;
    /**
     * Holds the last response drawn by a status-1 reply; it is null before any load or after a
     * status-0 reply, and the error listener redraws whatever it holds.
     */
    private ChatWithCyvetix mChatWithCyvetix;
    private MyChatsWithCyveTixAdapter mAdapter;
    private String TAG = MyChatsWithCyveTixFragment.class.getName();
    private View mView;
    /**
     * Read from the fragment arguments and handed unchanged to each new adapter; it stays null,
     * and mMessageCount stays 0, when no arguments were given.
     */
    private String mChatID;
    private int mMessageCount;
    private SwipeRefreshLayout mSwipeToRefresh;
    private TextView mTxtViewNoChats;
    /**
     * Opened on the "message_count_db" database and used only to reset client notification counter
     * 1, here and on every refresh callback.
     */
    private DBHelper mDbHelper;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_client_my_chats, null);
        ((MainActivity) getActivity()).unlockDrawer();
        mDbHelper = new DBHelper(getActivity(), "message_count_db");
        mDbHelper.clearClientNotificationCounter(1);

        // User type 3 passes (4, 3, 3) and every other type passes (3, 3, 4); the values go to
        // MainActivity unchanged.
        if (getUserType() == 3) {
            ((MainActivity) getActivity()).setListBackground(4, 3, 3);
        } else
            ((MainActivity) getActivity()).setListBackground(3, 3, 4);

        // Registers for refresh callbacks; onDestroyView removes the registration when the view is
        // torn down.
        ChatDateDataRefresh.getInstance().setListener(this);

        Bundle mBundle = getArguments();
        if (mBundle != null) {
            mChatID = mBundle.getString("chatID");
            mMessageCount = mBundle.getInt("message_count");
        }
        // This first pass gives false, so only the drawer button, the empty-state text and the
        // swipe listener are bound; the RecyclerView is looked up and filled only once a request
        // listener calls initUI with true.
        initUI(mView, null, false);
        getMyChatsService(mView);

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Undoes the GONE set in onPause.
        mView.setVisibility(View.VISIBLE);
        setTracker(mAppData.getDefaultTracker(), "Client Chats With Cyvetix Screen");
    }

    /**
     * The parameter shadows the field of the same name, and the anonymous listeners capture this
     * parameter.
     */
    public void getMyChatsService(final View mView) {
        Map<String, String> args = new HashMap<String, String>();
        args.put("timezone", Utils.getInstance().getTimeZone());
        Utils.getInstance().customProgressDialog(getActivity());
        // The only form field sent is the device time zone, and the progress dialog opened just
        // above stays up until one of the two listeners hides it.
        StringRequestServices eventRequest = new StringRequestServices(Request.Method.POST, Constants.BASE_URL + "/my_chats/3",
                args, getHeader(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The dialog is hidden before the visibility check, so it closes even when the
                // result is then dropped.
                Utils.getInstance().hideDialog();
                // Replies that arrive after the fragment is hidden or detached are ignored, so no
                // view or getString call runs without a live screen.
                if (isVisible()) {
                    mSwipeToRefresh.setRefreshing(false);
                    Logger.e(TAG, response);
                    Gson gson = Utils.getInstance().getGson();
                    Type type = new TypeToken<ChatWithCyvetix>() {
                    }.getType();
                    mChatWithCyvetix = gson.fromJson(response, type);
                    // When parsing yields null, a snackbar is shown and the current list is left
                    // as it is; a status other than 0 or 1 changes nothing beyond stopping the
                    // spinner.
                    if (mChatWithCyvetix != null) {
                        // Both status 1 and status 0 are drawn, and setmAdapter chooses between
                        // the list and the empty text from the size of the data.
                        if (mChatWithCyvetix.getStatus() == 1) {
                            initUI(mView, mChatWithCyvetix, true);
                        } else if (mChatWithCyvetix.getStatus() == 0) {
                            initUI(mView, mChatWithCyvetix, true);
                            // Clearing the field after drawing means a later network error shows
                            // the empty state rather than an older list.
                            mChatWithCyvetix = null;
                        }
                    } else
                        Utils.getInstance().showSnackBar(mView, getString(R.string.server_not_responding));
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.getInstance().hideDialog();
                if (isVisible()) {
                    mSwipeToRefresh.setRefreshing(false);
                    // On failure the last successful response held in mChatWithCyvetix is redrawn,
                    // or the "no chats" state when nothing has loaded yet.
                    initUI(mView, mChatWithCyvetix, true);
                }

            }
        });
        // Every attempt times out after 10 seconds. retry() throws, so a failed attempt is
        // reported to the error listener instead of being sent again.
        eventRequest.setRetryPolicy(new RetryPolicy() {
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
        // Add the request to the RequestQueue.
        Utils.getInstance().getRequestQueue(getActivity()).add(eventRequest);
    }

    /**
     * Deletes a chat by id with an HTTP DELETE and, on success, reloads the whole list instead of
     * removing the row locally; an error is only logged.
     */
    public void deleteChatService(String chatId) {

        final Utils utils = Utils.getInstance();
        utils.customProgressDialog(getActivity());
        StringRequestServices eventRequest = new StringRequestServices(Request.Method.DELETE, Constants.BASE_URL + "/delete_chat/" + chatId, null, getHeader(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (isVisible()) {
                            Utils.getInstance().hideDialog();
                            Logger.e("DeleteChat " + "response ", response);
                            getMyChatsService(mView);
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (isVisible()) {
                    Utils.getInstance().hideDialog();
                    Logger.e("DeleteChat " + "error ", error.toString());
                }

            }
        });
        // Uses the same 10-second timeout as getMyChatsService, and a failed attempt is reported
        // to the error listener instead of being sent again.
        eventRequest.setRetryPolicy(new RetryPolicy() {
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
        // Add the request to the RequestQueue.
        Utils.getInstance().getRequestQueue(getActivity()).add(eventRequest);
    }

    /**
     * Builds the header map for every request from the value stored under "auth_token".
     */
    private Map<String, String> getHeader() {
        Map<String, String> header = new HashMap<>();
        header.put("token", Utils.getInstance().getString("auth_token"));
        return header;
    }

    /**
     * onCreateView calls this with isSetFromWS false and the request listeners call it with true;
     * each call finds the views again and sets a new refresh listener.
     */
    private void initUI(final View mView, ChatWithCyvetix mChatWithCyvetix, boolean isSetFromWS) {
        if (isSetFromWS)
            recyclerViewMyChats = (RecyclerView) mView.findViewById(R.id.mychatsRV);
        drawerIndicatorIV = (ImageView) mView.findViewById(R.id.drawerIndicatorIV);
        mSwipeToRefresh = (SwipeRefreshLayout) mView.findViewById(R.id.swipeToRefresh);
        mTxtViewNoChats = (TextView) mView.findViewById(R.id.txtViewNoChats);
        mTxtViewNoChats.setText(getString(R.string.no_chats_found));
        // Pull-to-refresh reuses getMyChatsService, whose listeners stop the spinner on both
        // success and failure.
        mSwipeToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getMyChatsService(mView);

            }
        });
        setListener();
        if (isSetFromWS)
            setmAdapter(mChatWithCyvetix);
    }

    private void setListener() {
        drawerIndicatorIV.setOnClickListener(this);
    }

    /**
     * The list is shown only when a response exists and holds at least one chat, and a new layout
     * manager and adapter are built on every load.
     */
    private void setmAdapter(ChatWithCyvetix mChatWithCyvetix) {
        if (mChatWithCyvetix != null && mChatWithCyvetix.getData().size() > 0) {
            recyclerViewMyChats.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE, so the list and the empty text both keep their layout
            // space.
            mTxtViewNoChats.setVisibility(View.INVISIBLE);
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
            recyclerViewMyChats.setLayoutManager(mLayoutManager);
            recyclerViewMyChats.setItemAnimator(new DefaultItemAnimator());
            mAdapter = new MyChatsWithCyveTixAdapter(getActivity(), mChatWithCyvetix, mView, mChatID, mMessageCount, dbHelper);
            recyclerViewMyChats.setAdapter(mAdapter);
        } else {
            mTxtViewNoChats.setVisibility(View.VISIBLE);
            recyclerViewMyChats.setVisibility(View.INVISIBLE);
        }


    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.drawerIndicatorIV:
                // The drawer button toggles the left drawer: it closes the drawer when open and
                // opens it otherwise.
                if (((MainActivity) getActivity()).mDrawerLayout.isDrawerOpen(Gravity.LEFT))
                    ((MainActivity) getActivity()).mDrawerLayout.closeDrawer(Gravity.LEFT);
                else
                    ((MainActivity) getActivity()).mDrawerLayout.openDrawer(Gravity.LEFT);
                break;
        }

    }

    /**
     * Sends a GET to extend_chat for one chat and parses the reply as a WillingToSpendResponse. A
     * status-0 reply shows its message in a snackbar, and the list is reloaded whatever the
     * status; an error is only logged.
     */
    public void extendChatService(String chatId) {

        final Utils utils = Utils.getInstance();
        utils.customProgressDialog(getActivity());
        StringRequestServices eventRequest = new StringRequestServices(Request.Method.GET, Constants.BASE_URL + "/extend_chat/" + chatId, null, getHeader(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (isVisible()) {
                            Utils.getInstance().hideDialog();
                            Logger.e(TAG, "Extend Chat Response ====> " + response);
                            Gson gson = Utils.getInstance().getGson();
                            Type type = new TypeToken<WillingToSpendResponse>() {
                            }.getType();
                            WillingToSpendResponse mWillingToSpendResponse = gson.fromJson(response, type);
                            if (mWillingToSpendResponse != null && mWillingToSpendResponse.getStatus() == 0) {
                                utils.showSnackBar(mView, mWillingToSpendResponse.getMessage());
                            }
                            // The reload runs even when parsing gave null or the status was 0.
                            getMyChatsService(mView);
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
        // Uses the same 10-second policy as the other requests, so a failed attempt is never sent
        // again.
        eventRequest.setRetryPolicy(new RetryPolicy() {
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
        // Add the request to the RequestQueue.
        utils.getRequestQueue(getActivity()).add(eventRequest);
    }



    /**
     * The work is posted with runOnUiThread, so views are touched on the UI thread whatever thread
     * delivers the callback; once the fragment has no activity, the event is ignored.
     */
    @Override
    public void onDataRefreshed(final boolean isNewMessage) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mDbHelper.clearClientNotificationCounter(1);
                    // A new-message event with an adapter already present only redraws the rows
                    // from data the adapter holds; any other case fetches the full list again.
                    if (isNewMessage && mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    } else
                        getMyChatsService(mView);
                }
            });
        }

    }

    @Override
    public void onPause() {
        // The view is hidden on pause and shown again in onResume.
        mView.setVisibility(View.GONE);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Removing the listener stops the singleton from holding this fragment and from delivering
        // callbacks to a destroyed view.
        ChatDateDataRefresh.getInstance().setListener(null);
        super.onDestroyView();
    }
}
