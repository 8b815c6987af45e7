/*
 * Shows chat packages fetched from the server and runs an in-app purchase when the user taps one.
 * onCreateView reads the arguments, builds the billing helper, registers this fragment as the
 * PurchaseData listener and starts a GET for the packages. The response feeds initUI, which builds
 * the list adapter and wires the click listeners. A tap maps the package price to a product id and
 * starts the purchase, saving price and productID in fields that onPurchaseResult reads later. A
 * successful purchase posts the package details to the server, then pops back or opens
 * ClientAccountFragment, depending on the is_from_my_chats argument.
 */
package com.cyvetix.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welrovo.InAppHelper;
import com.welrovo.data.PurchaseData;
import com.welrovo.utills.IabHelper;
import com.welrovo.utills.IabResult;
import com.welrovo.utills.Purchase;
import com.cyvetix.R;
import com.cyvetix.activity.MainActivity;
import com.cyvetix.adapter.ChatPackageAdapter;
import com.cyvetix.constants.Constants;
import com.cyvetix.response.buychatsresponse.BuyChatsResponse;
import com.cyvetix.response.buychatsresponse.Datum;
import com.cyvetix.services.StringRequestServices;
import com.cyvetix.utility.Logger;
import com.cyvetix.utility.Utils;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class BuyChatsFragment extends BaseFragment implements PurchaseData.PurchaseResult {

    public InAppHelper mInAppHelper;
    /**
     * productID and price are written by the list click handler and read again in
     * onPurchaseResult, so they always describe the most recently tapped package.
     */
    private String TAG = BuyChatsFragment.class.getName(), productID;
    private ListView mChatPackageLV;
    private ImageView drawerIndicatorIV;
    /**
     * Set in onAttach and used to reach the request queue, so both requests need the fragment to
     * be attached first.
     */
    private Context mContext;
    /**
     * Read from the arguments; after a successful purchase it chooses between popping the back
     * stack and opening ClientAccountFragment.
     */
    private boolean mIsFromMyChats;
    /**
     * Kept so getRequestBody can look up the purchased package by its list position after the
     * purchase returns.
     */
    private BuyChatsResponse mBuyChatsResponse;
    private Double price;
    private int mItemPos;
    private int position;
    private ChatPackageAdapter mAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_buychats, null);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing argument bundle leaves this false, so a successful purchase then opens
            // ClientAccountFragment.
            mIsFromMyChats = bundle.getBoolean("is_from_my_chats");
        }

        // A new helper is built on every onCreateView; list taps start purchases through it.
        mInAppHelper = new InAppHelper(getActivity(), getActivity(), "YOUR_BASE64_ENCODED_PUBLIC_KEY");

        // Only stored choices 3 and 4 change the list background; any other value leaves it as it
        // is.
        switch (Utils.getInstance().getInt("my_choice")) {
            case 3:
                ((MainActivity) getActivity()).setListBackground(3, 3, 3);
                break;
            case 4:
                ((MainActivity) getActivity()).setListBackground(2, 3, 4);
                break;
        }

        // Registers this fragment so billing results arrive in onPurchaseResult.
        PurchaseData.getInstance().setPurchaseListener(this);

        getChatPackagesFromServer(view);

        return view;
    }

    private void getChatPackagesFromServer(final View view) {

        Utils.getInstance().customProgressDialog(getActivity());
        StringRequestServices stringRequest = new StringRequestServices(Request.Method.GET,
                Constants.BASE_URL + "/chat_plans/" + Utils.getInstance().getString("lang"),
                null,
                getHeader(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // A response that arrives once the fragment is no longer visible is
                        // ignored, which keeps getString and view calls off a detached fragment.
                        if (isVisible()) {
                            Utils.getInstance().hideDialog();
                            Logger.e(TAG, response);
                            Gson gson = Utils.getInstance().getGson();
                            Type userInfoResponse = new TypeToken<BuyChatsResponse>() {
                            }.getType();
                            // Gson returns null for an empty body, and the first branch below
                            // handles that case.
                            mBuyChatsResponse = gson.fromJson(response, userInfoResponse);
                            if (mBuyChatsResponse == null) {
                                Utils.getInstance().showSnackBar(view, getString(R.string.server_not_responding));
                            } else if (mBuyChatsResponse.getStatus() == 1) {
                                // Only status 1 builds the adapter from the returned packages; any
                                // other status shows the server's message instead.
                                initUI(view, mBuyChatsResponse, true);
                            } else {
                                Utils.getInstance().showSnackBar(view, mBuyChatsResponse.getMessage());
                            }
                            // Runs after every branch with false, so it only binds the drawer icon
                            // and re-attaches the listeners without rebuilding the adapter.
                            initUI(view, mBuyChatsResponse, false);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (isVisible()) {
                            Utils.getInstance().showSnackBar(view, getString(R.string.unable_to_connect_to_server));
                            Utils.getInstance().hideDialog();
                        }
                    }
                });

        stringRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                // Each attempt waits up to 10000 ms.
                return 10000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 1;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                // Rethrowing ends the request on its first timeout or failure, so the error
                // listener fires without a second attempt.
                throw error;
            }
        });

        Utils.getInstance().getRequestQueue(mContext).add(stringRequest);
    }

    /**
     * Both the GET and the POST send the stored auth_token in a token header.
     */
    private Map<String, String> getHeader() {
        Map<String, String> map = new HashMap<>();
        map.put("token", Utils.getInstance().getString("auth_token"));
        return map;
    }

    /**
     * With isPopulateList true, finds the list and builds the adapter from the full response. With
     * false, only the drawer icon is looked up. setListener relies on mChatPackageLV having been
     * set by an earlier true call.
     */
    private void initUI(View view, BuyChatsResponse buyChatsResponse, boolean isPopulateList) {
        if (isPopulateList) {
            mChatPackageLV = (ListView) view.findViewById(R.id.chatPackageLV);
            mAdapter = new ChatPackageAdapter(getActivity(), R.layout.list_item_chat_package, buyChatsResponse);
            mChatPackageLV.setAdapter(mAdapter);
        }

        drawerIndicatorIV = (ImageView) view.findViewById(R.id.drawerIndicatorIV);
        setListener(buyChatsResponse);
    }

    /**
     * The parameter shadows the field of the same name; initUI passes the same response in both
     * calls.
     */
    private void setListener(final BuyChatsResponse mBuyChatsResponse) {
        mChatPackageLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    mItemPos =  position;
                    mAppData.isSettingsOrGalleryOpened = true;
                    BuyChatsFragment.this.position = position;
                    productID = "";
                    // The tapped position indexes straight into the response data, so the adapter
                    // rows must follow the same order.
                    price = mBuyChatsResponse.getData().get(position).getPrice();
                    Log.e("Price ==>  ", "" + String.valueOf(price));

                    // Map the package price to its in-app product id
                    if (price == 7.99){
                        productID = "5chats";
                    }else if (price == 14.99){
                        productID = "20chats";
                    }else if (price == 19.99){
                        productID = "40chats";
                    } else if (price == 22.99){
                        productID = "75chats";
                    }

                    if (productID == null || productID.isEmpty()) {
                        Utils.getInstance().showToast(getString(R.string.something_wrong), getActivity());
                        return;
                    }
                    // Starts the purchase with request code 1001 and passes the list position as
                    // the last argument. IabAsyncInProgressException, thrown while another billing
                    // operation is still running, is only logged.
                    mInAppHelper.purchase(getActivity(), 1001, productID, true, position);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                }
            }
        });

        drawerIndicatorIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the left drawer of the hosting MainActivity.
                if (((MainActivity) getActivity()).mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    ((MainActivity) getActivity()).mDrawerLayout.closeDrawer(Gravity.LEFT);
                } else {
                    ((MainActivity) getActivity()).mDrawerLayout.openDrawer(Gravity.LEFT);
                }
            }
        });
    }

    @Override
    public void onPurchaseResult(IabResult result, Purchase purchase, int pos) {
        // A failed result is only logged. A success records an AppsFlyer event if the fragment is
        // visible, then reports the purchase to the server when a Purchase object is present.
        if (result.isSuccess()) {
            Logger.e(TAG, "Result Success");
            if (isVisible()) {
                Map<String, Object> afValues = new HashMap<>();
                // Revenue and content id come from the last tapped package; the currency is always
                // reported as USD.
                afValues.put("af_revenue", price);
                afValues.put("af_content_type", "Connection Purchased");
                afValues.put("af_content_id", productID);
                afValues.put("af_currency", "USD");
                AppsFlyerLib.getInstance().trackEvent(getActivity(), "af_purchase", afValues);
            }
            if (purchase != null) {
                // Passes 1 as transactionStatus, and pos picks the package in getRequestBody.
                buyChatsService(purchase, 1, pos);
            }
        } else {
            Logger.e(TAG, "Result Error ==> " + result);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A screen-view hit is sent on every resume, not only on first display.
        mAppData.getDefaultTracker().setScreenName("BuyChatsFragment");
        mAppData.getDefaultTracker().send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Shows the progress dialog, builds the form body, and posts it with the token header to
     * /chat_plans. If getRequestBody returns null, no request is sent; it has already hidden the
     * dialog.
     */
    private void buyChatsService(Purchase purchase, int transactionStatus, int mItemPos) {
        Utils.getInstance().customProgressDialog(getActivity());
        try {
            final Map<String, String> map = getRequestBody(purchase, transactionStatus, mItemPos);
            if (map != null) {
                StringRequestServices stringRequestServices = new StringRequestServices(Request.Method.POST, Constants.BASE_URL + "/chat_plans",
                        map,
                        getHeader(),
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                if (isVisible()) {
                                    Utils.getInstance().hideDialog();
                                    Logger.e(TAG, response);

                                    // Either returns to the previous screen or replaces the
                                    // containerFL content with ClientAccountFragment, without
                                    // adding to the back stack through the false flag.
                                    if (mIsFromMyChats) {
                                        getActivity().getSupportFragmentManager().popBackStack();
                                    } else {
                                        launchFragment(getActivity(), R.id.containerFL, new ClientAccountFragment(), false);
                                    }
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // A failed POST is only logged after the dialog is hidden; no
                                // message is shown to the user.
                                if (isVisible()) {
                                    Utils.getInstance().hideDialog();
                                    Logger.e(TAG, error.toString());
                                }
                            }
                        });
                stringRequestServices.setRetryPolicy(new RetryPolicy() {
                    @Override
                    public int getCurrentTimeout() {
                        // Each attempt of the POST waits up to 10000 ms.
                        return 10000;
                    }

                    @Override
                    public int getCurrentRetryCount() {
                        return 1;
                    }

                    @Override
                    public void retry(VolleyError error) throws VolleyError {
                    }
                });
                Utils.getInstance().getRequestQueue(mContext).add(stringRequestServices);
            }
        } catch (NullPointerException e) {
            Utils.getInstance().hideDialog();
            Logger.e(TAG, "Buy Chat Service ==> " + e.toString());
        } catch (RuntimeException e) {
            Utils.getInstance().hideDialog();
            Logger.e(TAG, "Buy Chat Service ==> " + e.toString());
        }
    }

    @Override
    public void onAttach(Context context) {
        // The context is stored before the superclass runs so it is available to the request queue
        // calls.
        mContext = context;
        super.onAttach(context);
    }

    /**
     * Builds the POST form fields from the package at pos in the stored response. Any runtime
     * exception, such as a missing response or an index out of range, is logged, hides the dialog,
     * and makes the method return null.
     */
    private Map<String, String> getRequestBody(Purchase purchase, int transactionStatus, int pos) {
        Map<String, String> map = null;
        try {
            map = new HashMap<>();
            map.put("chatplan_id", mBuyChatsResponse.getData().get(pos).getId());
            map.put("language", getLanguage());
            map.put("payment_amount", "" + mBuyChatsResponse.getData().get(pos).getPrice());
            // Both transaction_id and transaction_status carry transactionStatus, which is 1 when
            // called from onPurchaseResult.
            map.put("transaction_id", "" + transactionStatus);
            map.put("transaction_status", "" + transactionStatus);
            // Numbers and the title go through string concatenation, so a null value is sent as
            // the text "null".
            map.put("chat_counts", "" + mBuyChatsResponse.getData().get(pos).getChatsCount());
            map.put("title", "" + mBuyChatsResponse.getData().get(pos).getTitle());

            Logger.e(TAG, "REQUEST BODY ==> " + map.toString());

        } catch (NullPointerException e) {
            Logger.e(TAG, "get Request Body Service ==> " + e.toString());
            Utils.getInstance().hideDialog();
            map = null;
        } catch (RuntimeException e) {
            Logger.e(TAG, "get Request Body Service ==> " + e.toString());
            Utils.getInstance().hideDialog();
            map = null;
        }
        return map;
    }
}
