/*
 * Shows the user's dates with a client as a list. Each change to that list goes through the
 * server, and each change ends by reloading the list from it. onCreateView wires the static
 * controls and starts getMyDatesService; its response fills mChatWithClient and builds a
 * MyChatsAdapter through initUI and setAdapter. The adapter and the ChatDateDataRefresh listener
 * call back into the accept, reject, delete and accept-chat requests. Each request shows a
 * progress dialog, sends the token header and uses a single 10-second attempt. Each callback does
 * nothing unless the fragment is still visible.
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
import com.cyvetix.adapter.MyChatsAdapter;
import com.cyvetix.callbacks.ChatDateDataRefresh;
import com.cyvetix.constants.Constants;
import com.cyvetix.database.DBHelper;
import com.cyvetix.response.chatwithclient.ChatWithClient;
import com.cyvetix.response.willingtospend.WillingToSpendResponse;
import com.cyvetix.services.StringRequestServices;
import com.cyvetix.utility.Logger;
import com.cyvetix.utility.Utils;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Registers itself with the ChatDateDataRefresh singleton from onCreateView until onDestroyView,
 * so pushed updates can trigger a reload while the view exists.
 */
public class MyDatesWithClientFragment extends BaseFragment implements ChatDateDataRefresh.onDataRefresh {

    private String TAG = MyChatsFragmentWithClient.class.getName();
    private RecyclerView mMyChatsRV;
    /**
     * Recreated on every successful load; the request callbacks reach its accept/reject dialogs,
     * so it must be set before those requests are sent.
     */
    private MyChatsAdapter mMyChatsAdapter;
    private SwipeRefreshLayout mSwipeToRefresh;
    /**
     * Holds the list from the last successful load, or null while a load is running or after a
     * status-0 or error result; getRequestBody reads chat ids from it by position.
     */
    private ChatWithClient mChatWithClient;
    private View mRootView;
    private TextView mTxtViewNoChats;
    private DBHelper mDbHelper;
    /**
     * Taken from the fragment arguments and handed unchanged to each new adapter, together with
     * mMessageCount.
     */
    private String mChatID;
    private int mMessageCount;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_my_chats, null);
        ((MainActivity) getActivity()).unlockDrawer();
        mDbHelper = new DBHelper(getActivity(), "message_count_db");
        // Clears notification counter 2 each time the view is built, and again in onDataRefreshed.
        mDbHelper.clearCyvetixNotificationCounter(2);
        ((MainActivity) getActivity()).setListBackground(2, 4, 4);
        ChatDateDataRefresh.getInstance().setListener(this);
        // Arguments are optional; without them mChatID stays null and mMessageCount 0.
        Bundle bundle = getArguments();
        if (bundle != null) {
            mChatID = bundle.getString("chatID");
            mMessageCount = bundle.getInt("message_count");
        }
        // First pass with setAdapter false only wires the drawer button, pull-to-refresh and
        // title; the list is filled once getMyDatesService answers.
        initUI(mRootView, mChatWithClient, false);
        getMyDatesService(mRootView);
        return mRootView;
    }

    private void initUI(View mRootView, ChatWithClient mChatWithClient, boolean setAdapter) {

        // Only this lookup depends on the flag, so mMyChatsRV stays unset until the first response
        // calls initUI with true.
        if (setAdapter)
        mMyChatsRV = (RecyclerView) mRootView.findViewById(R.id.myChatsRV);

        ImageView mDrawerIndicatorIV = (ImageView) mRootView.findViewById(R.id.drawerIndicatorIV);
        mSwipeToRefresh = (SwipeRefreshLayout) mRootView.findViewById(R.id.swipeToRefresh);
        mTxtViewNoChats = (TextView) mRootView.findViewById(R.id.txtViewNoChats);
        mDrawerIndicatorIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((MainActivity) getActivity()).mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    ((MainActivity) getActivity()).mDrawerLayout.closeDrawer(Gravity.LEFT);
                } else {
                    ((MainActivity) getActivity()).mDrawerLayout.openDrawer(Gravity.LEFT);
                }
            }
        });

        // Pull-to-refresh reloads the whole list; the response and error callbacks are what stop
        // the spinner.
        mSwipeToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getMyDatesService(mRootView);
            }
        });
        TextView mTxtViewTitle = (TextView) mRootView.findViewById(R.id.txtViewTitle);
        mTxtViewTitle.setText(getString(R.string.my_dates));
        if (setAdapter) {
            setAdapter(mChatWithClient);
        }
    }

    /**
     * Builds a fresh layout manager and adapter on every call instead of updating the existing
     * ones. A null result or an empty data list both show the no-chats text. INVISIBLE keeps both
     * views' space in the layout.
     */
    private void setAdapter(ChatWithClient mChatWithClient) {
        if (mChatWithClient != null && mChatWithClient.getData().size() > 0) {
            mMyChatsRV.setVisibility(View.VISIBLE);
            mTxtViewNoChats.setVisibility(View.INVISIBLE);
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
            mMyChatsRV.setLayoutManager(mLayoutManager);
            mMyChatsRV.setItemAnimator(new DefaultItemAnimator());
            mMyChatsAdapter = new MyChatsAdapter(getActivity(), mChatWithClient, mRootView, mChatID, mMessageCount, dbHelper);
            mMyChatsRV.setAdapter(mMyChatsAdapter);
        } else {
            mTxtViewNoChats.setVisibility(View.VISIBLE);
            mMyChatsRV.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setTracker(mAppData.getDefaultTracker(), "Cyvetix Dates with Client Screen");
    }

    @Override
    public void onDestroyView() {
        // Detaches from the singleton so no refresh reaches a fragment whose views are gone.
        ChatDateDataRefresh.getInstance().setListener(null);
        super.onDestroyView();
    }

    public void getMyDatesService(final View mView) {
        Map<String, String> mParams = new HashMap<String, String>();
        mParams.put("timezone", Utils.getInstance().getTimeZone());
        mParams.put("language", getLanguage());
        // Cleared before sending, so if the request fails, the error callback passes null to
        // initUI and the empty view is shown.
        mChatWithClient = null;
        Utils.getInstance().customProgressDialog(getActivity());
        StringRequestServices mStringRequestServices = new StringRequestServices(Request.Method.POST, Constants.BASE_URL + "/my_dates/4", mParams, getHeader(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // A response that arrives after the fragment is hidden or detached is
                        // dropped, including dismissing the progress dialog and the refresh
                        // spinner.
                        if (isVisible()) {
                            mSwipeToRefresh.setRefreshing(false);
                            Utils.getInstance().hideDialog();
                            Logger.e(TAG, response);
                            Gson mGson = Utils.getInstance().getGson();
                            Type mType = new TypeToken<ChatWithClient>() {
                            }.getType();
                            mChatWithClient = null;
                            // Gson yields null for an empty body, which takes the
                            // server-not-responding branch.
                            mChatWithClient = mGson.fromJson(response, mType);
                            if (mChatWithClient == null)
                                Utils.getInstance().showSnackBar(mView, getString(R.string.server_not_responding));
                            else if (mChatWithClient.getStatus() == 1) {
                                initUI(mRootView, mChatWithClient, true);
                            } else if (mChatWithClient.getStatus() == 0) {
                                mChatWithClient = null;
                                initUI(mView, mChatWithClient, true);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (isVisible()) {
                    Utils.getInstance().hideDialog();
                    mSwipeToRefresh.setRefreshing(false);
                    Utils.getInstance().showSnackBar(mView, getString(R.string.unable_to_connect_to_server));
                    Logger.e(TAG, error.toString());
                    // By now mChatWithClient is null, nulled at the start of this call, so initUI
                    // → setAdapter(null) shows the no-chats text under the error snackbar.
                    initUI(mView, mChatWithClient, true);
                }
            }
        });

        // Each attempt waits up to 10000 ms (10 s). retry() rethrows the error, so a failed
        // attempt ends the request.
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
        Utils.getInstance().getRequestQueue(getActivity()).add(mStringRequestServices);
    }

    /**
     * mAction goes to the server as status; the response shows the accepted message only for 1 and
     * the rejected one for any other value. pos indexes the currently loaded list.
     */
    public void acceptRejectDateService(final int mAction, int pos) {
        Utils.getInstance().customProgressDialog(getActivity());
        StringRequestServices mStringRequestServices = new StringRequestServices(Request.Method.POST, Constants.BASE_URL + "/date_status/", getRequestBody(mAction, pos), getHeader(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (isVisible()) {
                            Logger.e(TAG, response);
                            Utils.getInstance().hideDialog();
                            Gson mGson = Utils.getInstance().getGson();
                            Type mType = new TypeToken<WillingToSpendResponse>() {
                            }.getType();
                            // The list is reloaded before the body is even parsed, so it refreshes
                            // whatever the server answered, including a null body.
                            getMyDatesService(mRootView);

                            WillingToSpendResponse mWillingToSpendResponse = mGson.fromJson(response, mType);
                            if (mWillingToSpendResponse == null)
                                Utils.getInstance().showSnackBar(mRootView, getString(R.string.server_not_responding));
                            else if (mWillingToSpendResponse.getStatus() == 1) {
                                if (mAction == 1)
                                    Utils.getInstance().showSnackBar(mRootView, getString(R.string.date_request_has_been_accepted));
                                else
                                    Utils.getInstance().showSnackBar(mRootView, getString(R.string.date_request_has_been_rejected));
                                // Both status branches close the adapter's date dialog, so
                                // mMyChatsAdapter must exist, which holds once a list has been
                                // shown.
                                if (mMyChatsAdapter.mDateAcceptRejectDialog.isShowing())
                                    mMyChatsAdapter.mDateAcceptRejectDialog.dismiss();
                            } else if (mWillingToSpendResponse.getStatus() == 0) {
                                if (mMyChatsAdapter.mDateAcceptRejectDialog.isShowing())
                                    mMyChatsAdapter.mDateAcceptRejectDialog.dismiss();
                                Utils.getInstance().showSnackBar(mRootView, mWillingToSpendResponse.getMessage());
                            }
                        }
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (isVisible()) {
                    Utils.getInstance().hideDialog();
                    Utils.getInstance().showSnackBar(mRootView, getString(R.string.unable_to_connect_to_server));
                    Logger.e(TAG, error.toString());
                }
            }
        });

        // Same single-attempt policy as in getMyDatesService.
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
        Utils.getInstance().getRequestQueue(getActivity()).add(mStringRequestServices);
    }

    /**
     * Requires mChatWithClient to hold a loaded list with an entry at pos. For example mAction 1
     * and pos 0 give chat_id of the first item, status "1" and type "2".
     */
    private Map<String, String> getRequestBody(int mAction, int pos) {
        Map<String, String> mRequestData = new HashMap<String, String>();
        mRequestData.put("chat_id", mChatWithClient.getData().get(pos).getChatId());
        mRequestData.put("status", mAction + "");
        mRequestData.put("type", "2");
        return mRequestData;
    }

    /**
     * chatID is appended to the path unencoded and no parameters are sent with the DELETE.
     */
    public void deleteChatService(String chatID) {
        Utils.getInstance().customProgressDialog(getActivity());
        StringRequestServices mStringRequestServices = new StringRequestServices(Request.Method.DELETE, Constants.BASE_URL + "/delete_chat/" + chatID, null, getHeader(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (isVisible()) {
                            Utils.getInstance().hideDialog();
                            // The body is only logged; any reply from the server triggers a reload
                            // of the list.
                            Logger.e("DeleteChat response ", response);
                            getMyDatesService(mRootView);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the dialog is hidden and the error logged, but the user is shown no
                // message.
                if (isVisible()) {
                    Utils.getInstance().hideDialog();
                    Logger.e("DeleteChat error ", error.toString());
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
        Utils.getInstance().getRequestQueue(getActivity()).add(mStringRequestServices);
    }

    /**
     * Each request sends the stored auth_token under the header name "token"; it is read again on
     * every call, so a changed token is used at once.
     */
    private Map<String, String> getHeader() {
        Map<String, String> map = new HashMap<>();
        map.put("token", Utils.getInstance().getString("auth_token"));
        return map;
    }

    /**
     * Caller supplies method, full URL and body, so the same callback logic serves whatever
     * accept-chat endpoint the adapter targets.
     */
    public void hitAcceptChatService(int method_type, String url, Map<String, String> mRequestData) {
        Utils.getInstance().customProgressDialog(getActivity());
        StringRequestServices mStringRequestServices = new StringRequestServices(method_type, url, mRequestData, getHeader(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (isVisible()) {
                            Utils.getInstance().hideDialog();
                            Logger.e(TAG, response);
                            Gson mGson = Utils.getInstance().getGson();
                            Type mType = new TypeToken<WillingToSpendResponse>() {
                            }.getType();
                            WillingToSpendResponse mWillingToSpendResponse = mGson.fromJson(response, mType);
                            if (mWillingToSpendResponse == null)
                                Utils.getInstance().showSnackBar(mRootView, getString(R.string.server_not_responding));
                            else if (mWillingToSpendResponse.getStatus() == 1) {
                                // Only on status 1 is the adapter's chat dialog closed and the
                                // list reloaded; status 0 shows the server message and leaves the
                                // dialog open.
                                if (mMyChatsAdapter.getChatAcceptRejectDialog().isShowing())
                                    mMyChatsAdapter.getChatAcceptRejectDialog().dismiss();
                                getMyDatesService(mRootView);
                            } else if (mWillingToSpendResponse.getStatus() == 0) {
                                Utils.getInstance().showSnackBar(mRootView, mWillingToSpendResponse.getMessage());
                            }
                        }
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (isVisible()) {
                    Utils.getInstance().hideDialog();
                    Utils.getInstance().showSnackBar(mRootView, getString(R.string.unable_to_connect_to_server));
                    Logger.e(TAG, error.toString());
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
        Utils.getInstance().getRequestQueue(getActivity()).add(mStringRequestServices);
    }

    /**
     * Runs the work through runOnUiThread, since it touches views and starts a request; once the
     * fragment is detached getActivity() is null and the call is ignored.
     */
    @Override
    public void onDataRefreshed(final boolean isNewMessage) {
        if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The counter is cleared on every refresh, but the list is reloaded only when
                    // isNewMessage is true.
                    mDbHelper.clearCyvetixNotificationCounter(2);
                    if (isNewMessage) {
                        getMyDatesService(mRootView);
                    }

                }
            });
    }
}
