/*
 * Shows one CMS page fetched from the server, either privacy or terms, chosen by the "type"
 * argument. initUI maps argument 1 to server page type 2 with the privacy icon, and argument 0 to
 * page type 1 with the paper-lock icon. getPolicyData POSTs the page type and the stored language
 * to /cms_page and shows a progress dialog. On status 1 it sets the title and body as plain text
 * from the "data" object of the raw JSON. In MainActivity the page gets a transparent background
 * and a drawer toggle handled by onClick.
 */
package com.cyvetix.fragment;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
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
import com.cyvetix.constants.Constants;
import com.cyvetix.response.willingtospend.WillingToSpendResponse;
import com.cyvetix.services.StringRequestServices;
import com.cyvetix.utility.JustifyTextView;
import com.cyvetix.utility.Utils;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <h1>Privacy And Terms Condition Fragment</h1>
 * PrivacyTermsConditionFragment shows the privacy policy or the terms and
 * conditions page loaded from the server.
 */

public class PrivacyTermsConditionFragment extends BaseFragment implements View.OnClickListener {

    /**
     * A JustifyTextView that receives the page content as plain text.
     */
    private JustifyTextView mTextBodyTV;
    private TextView mTitleTV;
    private boolean mIsMainActivity = false;
    /**
     * From the "type" argument, and 0 when there are no arguments, which loads page type 1. Values
     * other than 0 and 1 start no request.
     */
    private int mPageType;

    /**
     * instance of root view
     */
    private View mRootView;

    /***
     * On create view
     *
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_privacy_terms_conditions, null);
        // Kept so snackbars in the network callbacks have a view to attach to.
        mRootView = mView;
        Bundle bundle = getArguments();

        if(bundle != null) {
            mPageType = bundle.getInt("type");
            mIsMainActivity = bundle.getBoolean("is_main_activity");
        }

        initUI(mView);
        return mView;
    }

    /***
     * init ui of fragment
     *
     * @param mView
     */
    private void initUI(View mView) {
        ImageView mDrawerIndicatorIV = mView.findViewById(R.id.drawerIndicatorIV);
        ImageView mPrivaciIV = mView.findViewById(R.id.privaciIV);
        // In MainActivity the page lets the activity background show through and shows the drawer
        // indicator. It is brought to front so it receives taps above other views.
        if (mIsMainActivity){
            mView.setBackground(new ColorDrawable(Color.TRANSPARENT));
            mDrawerIndicatorIV.setVisibility(View.VISIBLE);
            mDrawerIndicatorIV.setOnClickListener(this);
            mDrawerIndicatorIV.bringToFront();
        }

        mTextBodyTV = mView.findViewById(R.id.textBodyTV);
        mTitleTV = mView.findViewById(R.id.titleTV);

        // The argument and the server's type numbers differ: argument 1 sends type 2, and argument
        // 0 sends type 1.
        if (mPageType == 1) {
            getPolicyData(Constants.BASE_URL+"/cms_page",2);
            mPrivaciIV.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_privacy));
        } else if (mPageType == 0){
            getPolicyData(Constants.BASE_URL+"/cms_page",1);
            mPrivaciIV.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_paperlock));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setTracker(mAppData.getDefaultTracker(), "Privacy Terms & Condition Screen");
    }

    /**
     * get policy data from server
     * @param urlPrivacyPolicy
     * @param type
     */
    private void getPolicyData(final String urlPrivacyPolicy, final int type){
        Utils.getInstance().customProgressDialog(getActivity());
        // POST with the form map from getRequestBody and no extra headers. Both callbacks hide the
        // progress dialog started above.
        StringRequestServices mReqService = new StringRequestServices(Request.Method.POST, urlPrivacyPolicy, getRequestBody(type), null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The dialog is hidden even if the fragment is no longer shown; its views are
                // left alone then.
                Utils.getInstance().hideDialog();
                if (!isVisible()) {
                    return;
                }
                final Gson gson = Utils.getInstance().getGson();
                Type type = new TypeToken<WillingToSpendResponse>() {
                }.getType();
                // Gson returns null for an empty body. That case gets the "server not responding"
                // snackbar.
                WillingToSpendResponse willingToSpendResponse = gson.fromJson(response, type);
                if (willingToSpendResponse != null) {

                    // Any status other than 1 leaves the title and body unchanged, with no
                    // message.
                    if (willingToSpendResponse.getStatus() == 1) {
                        JSONObject data = null;
                        try {
                            // The raw JSON is read again to take the "data" object holding the
                            // title and content.
                            data = new JSONObject(response).optJSONObject("data");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Html.fromHtml(...).toString() drops the markup, leaving only the text
                        // for the title.
                        mTitleTV.setText(Html.fromHtml(data.optString("title")).toString());
                        mTextBodyTV.setText(Html.fromHtml(data.optString("content")).toString(), true);
                    }
                } else {
                    Utils.getInstance().showSnackBar(mRootView, getString(R.string.server_not_responding));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Utils.getInstance().hideDialog();
                // Hidden fragments skip the snackbar, but the dialog above is still hidden.
                if (!isVisible()) {
                    return;
                }
                Utils.getInstance().showSnackBar(mRootView, getString(R.string.unable_to_connect_to_server));
            }
        });
        // 20 s timeout; retry() rethrows, so a failed request is not repeated.
        mReqService.setRetryPolicy(new RetryPolicy() {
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
        Utils.getInstance().getRequestQueue(getActivity()).add(mReqService);
    }

    private Map<String, String> getRequestBody(int type){
        Map<String, String> map = new HashMap<>();
        // The server gets the type as a decimal string, for example "2" for privacy, and the
        // language code stored under "lang".
        map.put("type", "" + type);
        map.put("language", Utils.getInstance().getString("lang"));
        return map;
    }


    @Override
    public void onClick(View v) {
        // Only the drawer indicator is wired to this listener, and only in MainActivity.
        switch (v.getId()){
            case R.id.drawerIndicatorIV:
                if (mIsMainActivity) {
                    // Toggles the activity's left drawer, closing it when open and opening it when
                    // closed.
                    if (((MainActivity) getActivity()).mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                        ((MainActivity) getActivity()).mDrawerLayout.closeDrawer(Gravity.LEFT);
                    } else {
                        ((MainActivity) getActivity()).mDrawerLayout.openDrawer(Gravity.LEFT);
                    }
                }
                break;
        }
    }
}
