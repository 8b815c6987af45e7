/*
 * Shows the user's chat sessions in a list built from a server reply. It also sends the date
 * accept/reject, chat accept/decline and chat delete requests that the list adapter's dialogs lead
 * to. Building the view and each pull-to-refresh post to the my_chats endpoint, store the parsed
 * reply in mChatWithClient and hand it to initUI, which binds a new MyChatsAdapter or shows the
 * no-chats text. Most action requests finish by calling getMyChatsService again, so the list is
 * rebuilt from a fresh reply rather than edited in place. The ChatDateDataRefresh singleton holds
 * this fragment as its listener from onCreateView to onDestroyView. Every Volley reply is ignored
 * unless the fragment is visible when it arrives.
 */
package com.cyvetix.fragment;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.cyvetix.application.AppData;
import com.cyvetix.callbacks.ChatDateDataRefresh;
import com.cyvetix.constants.Constants;
import com.cyvetix.data.DialogOpened;
import com.cyvetix.database.DBHelper;
import com.cyvetix.response.chatwithclient.ChatWithClient;
import com.cyvetix.response.willingtospend.WillingToSpendResponse;
import com.cyvetix.services.StringRequestServices;
import com.cyvetix.utility.Logger;
import com.cyvetix.utility.Utils;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class MyChatsFragmentWithClient extends BaseFragment implements ChatDateDataRefresh.onDataRefresh {

    /**
     * Replaced by a new adapter on each successful fetch; the action callbacks reach its
     * accept/reject dialogs through it, so it must be set before any of those replies arrive.
     */
    private MyChatsAdapter mMyChatsAdapter;
    /**
     * Chat ID and message count come from the fragment arguments and are only passed on to each
     * new adapter; without arguments they stay null and 0.
     */
    private String mChatID;
    private int mMessageCount;
    private String TAG=MyChatsFragmentWithClient.class.getName();
    private RecyclerView mMyChatsRV;
    private View mRootView;
    /**
     * Last parsed list reply. It is null while a fetch is pending, after a status 0 reply and
     * before the first reply, so code that indexes into it by position needs a completed fetch.
     */
    private ChatWithClient mChatWithClient;
    private SwipeRefreshLayout mSwipeToRefresh;
    /**
     * Opened on the database named message_count_db; used to reset notification counter 1 on
     * create and on every refresh callback.
     */
    private DBHelper mDbHelper;
    private TextView mTxtViewNoChats;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so the layout's root layout params are not applied against
        // the container.
        mRootView = inflater.inflate(R.layout.fragment_my_chats, null);
        ((MainActivity) getActivity()).unlockDrawer();
        // Registering here and clearing in onDestroyView keeps the singleton from calling into a
        // fragment whose views are gone.
        ChatDateDataRefresh.getInstance().setListener(this);
        mDbHelper = new DBHelper(getActivity(), "message_count_db");
        mDbHelper.clearCyvetixNotificationCounter(1);
        ((MainActivity) getActivity()).setListBackground(1,4,4);
        // Arguments are optional; when absent, the chat ID and count keep their defaults.
        Bundle bundle = getArguments();
        if (bundle != null) {
            mChatID = bundle.getString("chatID");
            mMessageCount = bundle.getInt("message_count");
        }
        // The first pass passes false, so the RecyclerView is not looked up yet and no adapter is
        // set. It only wires the drawer button and swipe-to-refresh, so a refresh works while the
        // first fetch is in flight.
        initUI(mRootView, mChatWithClient, false);
        // The list itself appears only when this fetch calls initUI again with setAdpater set to
        // true.
        getMyChatsService(mRootView);
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports the screen to the default analytics tracker every time the fragment resumes, not
        // just on first creation.
        setTracker(mAppData.getDefaultTracker(),"Cyvetix Chats with Client Screen");
    }

    @Override
    public void onDestroyView() {
        ChatDateDataRefresh.getInstance().setListener(null);
        super.onDestroyView();
    }

    /*
    * method to init the ui
    * */
    private void initUI(final View mRootView, ChatWithClient chatWithClient,boolean setAdpater) {
        // Only the adapter-setting path needs the RecyclerView, so the lookup is skipped on the
        // first, data-less pass.
        if(setAdpater)
        {
            mMyChatsRV = (RecyclerView) mRootView.findViewById(R.id.myChatsRV);
        }
        ImageView mDrawerIndicatorIV = (ImageView) mRootView.findViewById(R.id.drawerIndicatorIV);
        mSwipeToRefresh = (SwipeRefreshLayout) mRootView.findViewById(R.id.swipeToRefresh);
        mTxtViewNoChats = (TextView) mRootView.findViewById(R.id.txtViewNoChats);
        mDrawerIndicatorIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the left drawer: closes it when open, otherwise opens it.
                if (((MainActivity) getActivity()).mDrawerLayout.isDrawerOpen(Gravity.LEFT))
                    ((MainActivity) getActivity()).mDrawerLayout.closeDrawer(Gravity.LEFT);
                else
                    ((MainActivity) getActivity()).mDrawerLayout.openDrawer(Gravity.LEFT);
            }
        });
        // wire refresh listener
        mSwipeToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull gesture starts a full refetch; the spinner is stopped in either callback
                // of that request.
                getMyChatsService(mRootView);
            }
        });

        if(setAdpater) {
            setAdapter(chatWithClient);
        }
    }

    /*
    * method to set adapter
    * */
    private void setAdapter(ChatWithClient chatWithClient) {
        // Both a null reply and an empty data list fall to the no-chats branch. The list and the
        // message swap visibility using INVISIBLE, so the layout keeps space for the hidden view.
        if (chatWithClient != null && chatWithClient.getData().size() > 0) {
            mMyChatsRV.setVisibility(View.VISIBLE);
            mTxtViewNoChats.setVisibility(View.INVISIBLE);
            // A new layout manager, animator and adapter are created on every successful fetch
            // instead of updating the existing adapter.
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
            mMyChatsRV.setLayoutManager(mLayoutManager);
            // to set the animation of recycler view
            mMyChatsRV.setItemAnimator(new DefaultItemAnimator());
            mMyChatsAdapter = new MyChatsAdapter(getActivity(), chatWithClient, mRootView, mChatID, mMessageCount,dbHelper);
            mMyChatsRV.setAdapter(mMyChatsAdapter);
        }
        else
        {
            mTxtViewNoChats.setVisibility(View.VISIBLE);
            mMyChatsRV.setVisibility(View.INVISIBLE);
        }
    }

    /*
    * service to get chat sessions from server
    * */
    public void getMyChatsService(final View mView) {
        Map<String, String> timeZone = new HashMap<>();
        timeZone.put("timezone", Utils.getInstance().getTimeZone());
        timeZone.put("language", getLanguage());
        // Clearing the cached reply first means the error path below redraws the empty state
        // unless another reply has filled the field in the meantime.
        mChatWithClient = null;
        // The progress dialog is hidden only inside the visible-fragment checks below.
        Utils.getInstance().customProgressDialog(getActivity());
        StringRequestServices stringRequestServices =
                new StringRequestServices(
                        Request.Method.POST, Constants.BASE_URL + "/my_chats/4", timeZone,
                        getHeader(), new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (isVisible()) {
                            mSwipeToRefresh.setRefreshing(false);
                            Utils.getInstance().hideDialog();
                            Logger.e(TAG, response);
                            Gson gson = Utils.getInstance().getGson();
                            Type type = new TypeToken<ChatWithClient>(){}.getType();
                            mChatWithClient = gson.fromJson(response, type);
                            // A null parse result is reported as the server not responding.
                            if (mChatWithClient == null) {
                                Utils.getInstance().showSnackBar(mView, getString(R.string.server_not_responding));
                            } else {
                                // Status 1 binds the list. Status 0 is treated as no chats: the
                                // field is nulled so setAdapter shows the empty message. Any other
                                // status changes nothing on screen apart from stopping the
                                // spinner.
                                if (mChatWithClient.getStatus() == 1) {
                                    initUI(mRootView, mChatWithClient,true);
                                } else if (mChatWithClient.getStatus() == 0) {
                                    mChatWithClient=null;
                                    initUI(mView, mChatWithClient,true);
                                }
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
                            // After a failure the list is rebuilt from whatever mChatWithClient
                            // holds; normally that is null from the start of this call, so the
                            // no-chats text appears.
                            initUI(mView, mChatWithClient,true);
                        }
                    }
                });

        // Each attempt times out after 10000 ms. Because retry rethrows the error, Volley gives up
        // at the first failure it would otherwise retry, despite the reported count of 1.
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

     /*
    * service to accept or reject date
    * */

    public void acceptRejectDateService(final int action, final int pos) {
        Utils.getInstance().customProgressDialog(getActivity());
        StringRequestServices stringRequestServices =
                new StringRequestServices(
                        Request.Method.POST, Constants.BASE_URL + "/date_status/", getRequestBody(action,pos),
                        getHeader(), new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if(isVisible()) {
                            Logger.e(TAG, response);
                            Utils.getInstance().hideDialog();
                            Gson gson = Utils.getInstance().getGson();
                            Type type = new TypeToken<WillingToSpendResponse>() {
                            }.getType();
                            WillingToSpendResponse willingToSpendResponse = gson.fromJson(response, type);
                            if (willingToSpendResponse == null) {
                                Utils.getInstance().showSnackBar(mRootView, getString(R.string.server_not_responding));
                            } else {
                                // Status 1 confirms the change. Status 0 shows the server's
                                // message instead. Either one closes the adapter's date dialog and
                                // is followed by a list refetch.
                                if (willingToSpendResponse.getStatus() == 1)
                                {
                                    if(action==1)
                                    {
                                        Utils.getInstance().showSnackBar(mRootView, getString(R.string.date_request_has_been_accepted));
                                        // Passing true makes the congratulation dialog offer
                                        // navigation to the dates screen.
                                        showCongratsDialog(true);
                                        // Moves the local messages stored for this chat, looked up
                                        // again by position, into the date record of the
                                        // message-count database.
                                        DBHelper dbHelper = new DBHelper(getActivity(), "message_count_db");
                                        dbHelper.moveMessagesToDate(mChatWithClient.getData().get(pos).getChatId());
                                        // Checked again because the lines above can take time and
                                        // the fragment may no longer be attached.
                                        if(isVisible() && isAdded())
                                            ((MainActivity)getActivity()).onCyveTixToggleClicked();
                                    }
                                    else
                                    {
                                        Utils.getInstance().showSnackBar(mRootView, getString(R.string.date_request_has_been_rejected));
                                    }

                                    // mDateAcceptRejectDialog is dereferenced without a null
                                    // check, so this assumes the adapter opened that dialog before
                                    // this request was sent.
                                    if(mMyChatsAdapter.mDateAcceptRejectDialog.isShowing())
                                    {
                                        mMyChatsAdapter.mDateAcceptRejectDialog.dismiss();
                                        // Each app-wide DialogOpened entry pointing at the
                                        // dismissed dialog is marked as no longer visible, so that
                                        // shared list stays in step with what is on screen.
                                        for (DialogOpened dialogOpened : ((AppData)getActivity().getApplicationContext()).mDialogsList) {
                                            if(dialogOpened.dialog==mMyChatsAdapter.mDateAcceptRejectDialog)
                                                dialogOpened.wasVisible = false;
                                        }
                                    }

                                } else if (willingToSpendResponse.getStatus() == 0) {
                                    if(mMyChatsAdapter.mDateAcceptRejectDialog.isShowing())
                                    {
                                        mMyChatsAdapter.mDateAcceptRejectDialog.dismiss();
                                        for (DialogOpened dialogOpened : ((AppData)getActivity().getApplicationContext()).mDialogsList) {
                                            if(dialogOpened.dialog==mMyChatsAdapter.mDateAcceptRejectDialog)
                                                dialogOpened.wasVisible = false;
                                        }
                                    }
                                    Utils.getInstance().showSnackBar(mRootView, willingToSpendResponse.getMessage());
                                }
                                // Runs for every non-null reply, whatever the status, so the list
                                // reflects the server's view of the date request.
                                getMyChatsService(mRootView);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network failure only hides the progress dialog; no message is shown
                        // and the list is not refreshed.
                        if(isVisible()) {
                            Utils.getInstance().hideDialog();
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

    /*
    * show congrats dialog
    * */
    private void showCongratsDialog(final boolean isDateRequest){
        final Dialog dialog = new Dialog(getActivity());
        DialogOpened dialogOpened = new DialogOpened();
        dialogOpened.dialog=dialog;
        mAppData.mDialogsList.add(dialogOpened);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_notification);
        LinearLayout linearLayoutAllow = (LinearLayout) dialog.findViewById(R.id.linearLayoutAllow);
        // The layout's allow row is hidden; this dialog only confirms a result.
        linearLayoutAllow.setVisibility(View.GONE);
        Button buttonEdit = (Button) dialog.findViewById(R.id.buttonEdit);
        // For false, this label is overwritten further down with continue_chatting, so
        // go_to_my_chat never stays on screen.
        if(isDateRequest)
            buttonEdit.setText(getString(R.string.go_to_my_dates));
        else
            buttonEdit.setText(getString(R.string.go_to_my_chat));
        TextView txtViewMessage = (TextView) dialog.findViewById(R.id.txtViewMessage);
        txtViewMessage.setText(getString(R.string.congratulation_client_dialog_message));
        ImageView crossTV = (ImageView) dialog.findViewById(R.id.crossTV);
        crossTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Closing with the cross also flags the matching DialogOpened entry as not
                // visible.
                for (DialogOpened dialogOpened : ((AppData)getActivity().getApplicationContext()).mDialogsList) {
                    if(dialogOpened.dialog==dialog)
                        dialogOpened.wasVisible = false;
                }
            }
        });
        if(!isDateRequest)
            buttonEdit.setText(getString(R.string.continue_chatting));
        buttonEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                for (DialogOpened dialogOpened : ((AppData)getActivity().getApplicationContext()).mDialogsList) {
                    if(dialogOpened.dialog==dialog)
                        dialogOpened.wasVisible = false;
                }
                if(isDateRequest) {
                    // Replaces the content of containerFL with the dates fragment; the final false
                    // argument is passed through to launchFragment unchanged.
                    launchFragment(getActivity(), R.id.containerFL, new MyDatesWithClientFragment(), false);
                }
            }

        });
        dialog.show();
    }

    /*
   * method to set the request body parameter
   * */
    private Map<String, String> getRequestBody(final int action, final int pos) {
        Map<String, String> params = new HashMap<>();
        // Throws if mChatWithClient is null or pos is outside its data list.
        params.put("chat_id", mChatWithClient.getData().get(pos).getChatId());
        params.put("language", getLanguage());
        params.put("status", action+"");
        params.put("type", "1");
        return params;
    }

    /*
    * service to delete chat
    * */
    public void deleteChatService(String chatId) {
        Utils.getInstance().customProgressDialog(getActivity());
        StringRequestServices stringRequestServices =
                new StringRequestServices(
                        Request.Method.DELETE, Constants.BASE_URL + "/delete_chat/" + chatId, null,
                        getHeader(), new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if(isVisible()) {
                            Utils.getInstance().hideDialog();
                            Logger.e("DeleteChat response ", response);
                            // Any successful HTTP reply triggers a refetch; the body is logged but
                            // not parsed.
                            getMyChatsService(mRootView);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if(isVisible()) {
                            Utils.getInstance().hideDialog();
                            // On failure the error is only logged and the list is left as it is.
                            Logger.e("DeleteChat error ", error.toString());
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

    /*
        * method to set the request header parameter
        * */
    private Map<String, String> getHeader() {
        Map<String, String> header = new HashMap<>();
        header.put("token", Utils.getInstance().getString("auth_token"));
        return header;
    }

    /*
    * accept or decline chat service
    * */
    public void hitAcceptChatService(int methodType, String url, Map<String, String> params) {
        Utils.getInstance().customProgressDialog(getActivity());
        StringRequestServices stringRequestServices =
                new StringRequestServices(
                        methodType, url,params,
                        getHeader(), new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if(isVisible()) {
                            Utils.getInstance().hideDialog();
                            Logger.e(TAG, response);
                            Gson gson = Utils.getInstance().getGson();
                            Type type = new TypeToken<WillingToSpendResponse>() {}.getType();
                            WillingToSpendResponse willingToSpendResponse = gson.fromJson(response, type);
                            if (willingToSpendResponse == null) {
                                Utils.getInstance().showSnackBar(mRootView, getString(R.string.server_not_responding));
                            } else {
                                // Status 1 closes the adapter's chat dialog when one exists and is
                                // showing, then refetches the list. Status 0 only shows the server
                                // message, with no refetch.
                                if (willingToSpendResponse.getStatus() == 1) {
                                    // The null check is needed here because the adapter may not
                                    // have built a chat dialog.
                                    if (mMyChatsAdapter.getChatAcceptRejectDialog() != null && mMyChatsAdapter.getChatAcceptRejectDialog().isShowing()) {
                                        mMyChatsAdapter.getChatAcceptRejectDialog().dismiss();
                                        for (DialogOpened dialogOpened : ((AppData)getActivity().getApplicationContext()).mDialogsList) {
                                            if(dialogOpened.dialog==mMyChatsAdapter.getChatAcceptRejectDialog())
                                                dialogOpened.wasVisible = false;
                                        }
                                    }
                                    getMyChatsService(mRootView);
                                } else if (willingToSpendResponse.getStatus() == 0) {
                                    Utils.getInstance().showSnackBar(mRootView, willingToSpendResponse.getMessage());
                                }
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if(isVisible()) {
                            // Failure only hides the progress dialog.
                            Utils.getInstance().hideDialog();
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

    @Override
    public void onDataRefreshed(final boolean isNewMessage) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Resets notification counter 1 on every refresh event, since this screen is
                    // showing.
                    mDbHelper.clearCyvetixNotificationCounter(1);
                    // For a new message with an adapter already bound, only a redraw is requested,
                    // and no data is reloaded. Otherwise, including before the first successful
                    // fetch, the whole list is fetched again.
                    if(isNewMessage && mMyChatsAdapter !=null)
                        mMyChatsAdapter.notifyDataSetChanged();
                    else
                        getMyChatsService(mRootView);
                }
            });
        }
    }
}
