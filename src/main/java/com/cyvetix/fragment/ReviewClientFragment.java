/*
 * Collects a review of a client, made of three star ratings and an optional comment, and posts it
 * to the server. The screen is filled only when arguments are supplied. These are a username, a
 * date, a distance, a price and a chat id, and the chat id goes with the review. Each rating bar
 * sets a flag once the user touches it, and validateData requires all three flags plus a comment
 * rule before submitting. The submit button also checks connectivity before calling
 * sendReviewToServer. A status 1 reply shows a confirmation and pops this screen.
 */
package com.cyvetix.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyvetix.R;
import com.cyvetix.constants.Constants;
import com.cyvetix.response.willingtospend.WillingToSpendResponse;
import com.cyvetix.services.StringRequestServices;
import com.cyvetix.utility.Logger;
import com.cyvetix.utility.Utils;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class ReviewClientFragment extends BaseFragment implements RatingBar.OnRatingBarChangeListener {
    private final String TAG = ReviewClientFragment.class.getName();
    private RatingBar mSatisfactionRB, mAccurateRB, mPunctualityRB;
    private TextView mDateTimeTV, mDistanceTV, mCostTV, mUsernameTV;
    private TextView medtTextComment;
    private Button mBtnSubmit;
    /**
     * Each flag becomes true on the first user change of its bar and is never reset. Values set by
     * code do not count.
     */
    private boolean mIsPunctualityRatingGiven, mIsAccurateRatingGiven, mIsSatisfactionRatingGiven;
    private String mUsername, mChatID, mDateTime;
    /**
     * Shown as plain text, with no units or formatting.
     */
    private int mPrice, mDistance;
    private View mView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_review_client, null);
        Bundle bundle = getArguments();
        // Without arguments initUI never runs, so the views stay unbound and no listeners are set.
        if (bundle != null) {
            mUsername = bundle.getString("username");
            mDateTime = bundle.getString("date_time");
            mDistance = bundle.getInt("distance");
            mPrice = bundle.getInt("price");
            mChatID = bundle.getString("chat_id");
            initUI(mView);
        }
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        setTracker(mAppData.getDefaultTracker(), "Review a Client Screen");
    }

    private void initUI(View mView) {
        mSatisfactionRB = (RatingBar) mView.findViewById(R.id.satisfactionRB);
        mAccurateRB = (RatingBar) mView.findViewById(R.id.accurateRB);
        mPunctualityRB = (RatingBar) mView.findViewById(R.id.punctualityRB);
        mDateTimeTV = (TextView) mView.findViewById(R.id.dateTimeTV);
        medtTextComment = (EditText) mView.findViewById(R.id.edtTextComment);
        mDistanceTV = (TextView) mView.findViewById(R.id.distanceTV);
        mCostTV = (TextView) mView.findViewById(R.id.costTV);
        mUsernameTV = (TextView) mView.findViewById(R.id.usernameTV);
        mBtnSubmit = (Button) mView.findViewById(R.id.btnSubmit);
        setData();
        setListeners();
    }

    private void setData() {
        mUsernameTV.setText(mUsername);
        mCostTV.setText(mPrice + "");
        mDistanceTV.setText(mDistance + "");
        mDateTimeTV.setText(mDateTime);
    }

    private void setListeners() {
        mPunctualityRB.setOnRatingBarChangeListener(this);
        mSatisfactionRB.setOnRatingBarChangeListener(this);
        mAccurateRB.setOnRatingBarChangeListener(this);
        mBtnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateData()) {
                    // A review that passes validation is only sent when a connection is reported.
                    // Otherwise a connection dialog is shown and nothing is queued.
                    if (Utils.getInstance().isInternetAvailable(getActivity())) {
                        sendReviewToServer();
                    } else {
                        Utils.getInstance().showConnectionDialog(getActivity());
                    }
                }
            }
        });
    }

    private void sendReviewToServer() {
        // The progress dialog stays up until one of the two callbacks hides it.
        Utils.getInstance().customLocationProgressDialog(getActivity());
        // Uses the shared header from Utils. The body is built now, so any edits made after the
        // tap are not sent.
        StringRequestServices stringRequestServices = new StringRequestServices(Request.Method.POST, Constants.BASE_URL + "/submit_review/rate_for_date", getRequestBody(), Utils.getInstance().getHeader(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Replies that arrive after the fragment stops being visible are ignored, with no
                // dialog hiding and no navigation.
                if (isVisible()) {
                    Utils.getInstance().hideDialog();
                    Logger.e(TAG, response);
                    Gson gson = Utils.getInstance().getGson();
                    Type type = new TypeToken<WillingToSpendResponse>() {
                    }.getType();
                    WillingToSpendResponse responseObject = gson.fromJson(response, type);

                    if (responseObject == null) {
                        Utils.getInstance().showSnackBar(mView, getString(R.string.server_not_responding));
                    } else if (responseObject.getStatus() == 1) {
                        Utils.getInstance().showSnackBar(mView, getString(R.string.your_review_have_been_submitted));
                        // Leaves the review screen only on status 1. On failure the user stays and
                        // can retry with the same input.
                        popBackStack();
                    } else {
                        Utils.getInstance().showSnackBar(mView, responseObject.getMessage());
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (isVisible()) {
                    Utils.getInstance().hideDialog();
                    Logger.e(TAG, error.toString());
                    Utils.getInstance().showSnackBar(mView, getString(R.string.unable_to_connect_to_server));
                }
            }
        });

        // Fixed 10 second timeout, half the reset-password value. retry() rethrows the error, so there is no resend.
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
     * Ratings are sent as whole numbers: the float is cast to int, so 3.5 stars becomes "3". The
     * comment key is left out entirely when the trimmed comment is empty.
     */
    private Map<String, String> getRequestBody() {
        Map<String, String> requestBody = new HashMap<>();
        requestBody.put("chat_id", mChatID);
        requestBody.put("language", getLanguage());
        requestBody.put("punctuality", (int) mPunctualityRB.getRating() + "");
        requestBody.put("accuracy", (int) mAccurateRB.getRating() + "");
        requestBody.put("satisfaction", (int) mSatisfactionRB.getRating() + "");
        if (!medtTextComment.getText().toString().trim().isEmpty()) {
            requestBody.put("comment", medtTextComment.getText().toString().trim());
        }
        return requestBody;
    }

    /**
     * Shows the first failing rule and returns false, or returns true when all pass. Rules are
     * checked in order: each bar must have been rated, then any rating under 3 requires a comment,
     * then that comment must be at least 10 trimmed characters. Finally, an optional comment, when
     * given, must also reach 10 characters. For example, ratings 4, 4, 2 with "late" fail the
     * fourth check, while 4, 4, 4 with "ok" fail the last.
     */
    private boolean validateData() {
        if (!mIsPunctualityRatingGiven) {
            Utils.getInstance().showSnackBar(mView, getString(R.string.please_rate_punctuality));
        } else if (!mIsAccurateRatingGiven) {
            Utils.getInstance().showSnackBar(mView, getString(R.string.please_rate_accurate_profile));
        } else if (!mIsSatisfactionRatingGiven) {
            Utils.getInstance().showSnackBar(mView, getString(R.string.please_rate_the_satisfaction));
        } else if (((int) mSatisfactionRB.getRating() < 3 || (int) mPunctualityRB.getRating() < 3 || (int) mAccurateRB.getRating() < 3) && medtTextComment.getText().toString().trim().isEmpty()) {
            Utils.getInstance().showSnackBar(mView, getString(R.string.please_add_comment_about_your_date));
        } else if (((int) mSatisfactionRB.getRating() < 3 || (int) mPunctualityRB.getRating() < 3 || (int) mAccurateRB.getRating() < 3) && medtTextComment.getText().toString().trim().length() < 10) {
            Utils.getInstance().showSnackBar(mView, getString(R.string.min_lenght_of_comment_must_be_greater_than_ten));
        } else if (!medtTextComment.getText().toString().trim().isEmpty() && medtTextComment.getText().toString().trim().length() < 10) {
            Utils.getInstance().showSnackBar(mView, getString(R.string.min_lenght_of_comment_must_be_greater_than_ten));
        } else {
            return true;
        }
        return false;
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // Only user changes count, so a rating set from code does not satisfy validation.
        if (fromUser) {
            switch (ratingBar.getId()) {

                case R.id.punctualityRB:
                    mIsPunctualityRatingGiven = true;
                    break;

                case R.id.accurateRB:
                    mIsAccurateRatingGiven = true;
                    break;

                case R.id.satisfactionRB:
                    mIsSatisfactionRatingGiven = true;
                    break;

                default:
                    break;
            }
        }
    }
}
