/*
 * Shows the user's account: how many connections are left, a list built from the account response,
 * and a button to buy more. onCreateView sets the activity's list background from the stored
 * "my_choice" value and starts a GET to /my_account with the stored auth token. The screen's
 * widgets are looked up and wired only when a response with status 1 arrives, so the drawer and
 * buy buttons have no listeners before then. Network callbacks act only while the fragment is
 * visible.
 */
package com.cyvetix.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.cyvetix.R;
import com.cyvetix.activity.MainActivity;
import com.cyvetix.adapter.ClientAccountAdapter;
import com.cyvetix.constants.Constants;
import com.cyvetix.response.account.AccountResponse;
import com.cyvetix.services.StringRequestServices;
import com.cyvetix.utility.Logger;
import com.cyvetix.utility.Utils;

import java.util.HashMap;
import java.util.Map;

public class ClientAccountFragment extends BaseFragment implements View.OnClickListener {
    private View mRootView;
    private ListView mAccountChatLV;
    private ImageView drawerIndicatorIV;
    private Button mBtnBuyChats;

    @Override
    @Nullable


    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_client_account, null);
        // A stored value of 3 picks one argument set for setListBackground; any other value picks
        // the other.
        if (Utils.getInstance().getInt("my_choice") == 3) {
            ((MainActivity) getActivity()).setListBackground(2, 3, 3);
        } else {
            ((MainActivity) getActivity()).setListBackground(1, 3, 4);
        }
        // Called on each view creation, so every visit fetches the account again.
        getAccountDetailsService();
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        setTracker(mAppData.getDefaultTracker(), "My Account Screen");
    }

    public String TAG = ClientAccountFragment.class.getName();

    private void getAccountDetailsService() {
        Utils.getInstance().customProgressDialog(getActivity());
        StringRequestServices stringRequestServices = new StringRequestServices(
                Request.Method.GET, Constants.BASE_URL + "/my_account", null,
                getHeader(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // A response arriving after the fragment is no longer visible is dropped.
                        if (isVisible()) {
                            Utils.getInstance().hideDialog();
                            Logger.e(TAG, response);
                            Gson gson = Utils.getInstance().getGson();
                            AccountResponse accountResponse;
                            // A body that does not parse as AccountResponse is treated like a null
                            // result and shows the same server message.
                            try {
                                accountResponse = gson.fromJson(response, new TypeToken<AccountResponse>() {
                                }.getType());
                            } catch (JsonParseException e) {
                                accountResponse = null;
                            }
                            // Status 1 builds the UI and status 0 shows an error; any other status
                            // leaves the screen as it is.
                            if (accountResponse == null) {
                                Utils.getInstance()
                                        .showSnackBar(mRootView, getString(R.string.server_not_responding));
                            } else if (accountResponse.getStatus() == 1) {
                                initUI(mRootView, accountResponse);

                            } else if (accountResponse.getStatus() == 0) {
                                Utils.getInstance()
                                        .showSnackBar(mRootView, getString(R.string.server_not_responding));
                            }

                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (isVisible()) {
                    Utils.getInstance().hideDialog();
                    Utils.getInstance().showSnackBar(mRootView, getString(R.string.server_not_responding));
                }
            }
        });
        // A fixed 10-second timeout, and retry() rethrows, so a failed request is not resent.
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
     * Sends the stored auth_token value under the "token" header name.
     */
    private Map<String, String> getHeader() {
        Map<String, String> header = new HashMap<>();
        header.put("token", Utils.getInstance().getString("auth_token"));
        return header;
    }

    /**
     * Finds the views, shows and animates the buy button and the counter, attaches listeners and
     * fills the list; it needs a non-null response with status 1.
     */
    private void initUI(View mRootView, AccountResponse accountResponse) {
        mAccountChatLV = (ListView) mRootView.findViewById(R.id.accountChatLV);
        drawerIndicatorIV = (ImageView) mRootView.findViewById(R.id.drawerIndicatorIV);
        mAccountChatLV.setEmptyView(new View(getActivity()));
        mBtnBuyChats = (Button) mRootView.findViewById(R.id.btnBuyChats);
        TextView txtViewChatLeft = (TextView) mRootView.findViewById(R.id.txtViewChatLeft);
        mBtnBuyChats.setVisibility(View.VISIBLE);
        mBtnBuyChats.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.anim_from_right_to_actual_position));
        setListeners();
        // For a chatLeft of 5 the label reads "5 " followed by the connections_left string.
        txtViewChatLeft.setText((accountResponse.getChatLeft()) + " " + getString(R.string.connections_left));
        txtViewChatLeft.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.anim_from_right_to_actual_position));
        setAdapter(accountResponse);
    }

    private void setListeners() {
        drawerIndicatorIV.setOnClickListener(this);
        mBtnBuyChats.setOnClickListener(this);
    }

    private void setAdapter(AccountResponse accountResponse) {
        mAccountChatLV.setAdapter(new ClientAccountAdapter(getActivity(), accountResponse));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.drawerIndicatorIV:
                // Toggles MainActivity's left drawer: closes it when open, opens it otherwise.
                if (((MainActivity) getActivity()).mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    ((MainActivity) getActivity()).mDrawerLayout.closeDrawer(Gravity.LEFT);
                } else {
                    ((MainActivity) getActivity()).mDrawerLayout.openDrawer(Gravity.LEFT);
                }
                break;
            case R.id.btnBuyChats:
                // replace runs without addToBackStack, so this transaction is not recorded and
                // back does not undo it to return here.
                getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.
                                anim_transition_enter_fade_in, R.anim.anim_transition_exit_fade_out)
                        .replace(R.id.containerFL, new BuyChatsFragment())
                        .commitAllowingStateLoss();
                break;
        }

    }
}
