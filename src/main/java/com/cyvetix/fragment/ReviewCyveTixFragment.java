/*
 * Collects three star ratings and an optional comment for a date and posts them to the server.
 * onCreateView reads the username, price, chat id, rating and review count from the arguments,
 * then initUI binds the views, fills the summary text and wires the listeners. The rating listener
 * marks a bar as rated only when the user touches it. A submit click runs validateData, checks
 * connectivity, then sendReviewToServer posts the map from getRequestBody through the Volley
 * queue. A reply with status 1 shows a confirmation and pops the back stack; any other parsed
 * reply shows the server's message.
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

public class ReviewCyveTixFragment extends BaseFragment implements RatingBar.OnRatingBarChangeListener {
    private final String TAG = ReviewClientFragment.class.getName();
    private View mView;
    private Button mBtnSubmit;
    private int mPrice;
    private int mReview;
    private String mUsername;
    private float mRating;
    private TextView mUsernameTV, ratingTV;
    private TextView mCostTV;
    private TextView reviewTV;
    private TextView medtTextComment;
    private String mChatID;
    /**
     * These three flags are set only in onRatingChanged, so a bar that still shows its initial
     * value without a user touch still counts as unrated in validateData.
     */
    private boolean mIsPunctualityRatingGiven;
    private boolean mIsSatisfactionRatingGiven;
    private boolean mIsAccurateRatingGiven;
    private RatingBar mSatisfactionRB;
    private RatingBar mPunctualityRB;
    private RatingBar mAccurateRB;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.fragment_review_cyvetix, null);
        Bundle bundle = getArguments();

        // initUI runs only when arguments are present; without a bundle the inflated layout is
        // returned with empty fields and no listeners, so the submit button does nothing.
        if (bundle != null) {
            mUsername = bundle.getString("username");
            mPrice = bundle.getInt("price");
            mChatID = bundle.getString("chat_id");
            mRating = bundle.getFloat("rating");
            mReview = bundle.getInt("review");

            initUI(mView);
        }
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        setTracker(mAppData.getDefaultTracker(), "Review a CyveTix Screen");

    }

    private void initUI(View mView) {
        mSatisfactionRB = (RatingBar) mView.findViewById(R.id.satisfactionRB);
        mAccurateRB = (RatingBar) mView.findViewById(R.id.accurateRB);
        mPunctualityRB = (RatingBar) mView.findViewById(R.id.punctualityRB);

        reviewTV = (TextView) mView.findViewById(R.id.reviewTV);
        medtTextComment = (EditText) mView.findViewById(R.id.edtTextComment);
        ratingTV = (TextView) mView.findViewById(R.id.ratingTV);
        mCostTV = (TextView) mView.findViewById(R.id.costTV);
        mUsernameTV = (TextView) mView.findViewById(R.id.usernameTV);
        mBtnSubmit = (Button) mView.findViewById(R.id.btnSubmit);
        setData();
        setListeners();
    }

    /**
     * The numbers are concatenated with an empty string because TextView.setText(int) would treat
     * a bare int as a string resource id rather than as text.
     */
    private void setData() {
        mUsernameTV.setText(mUsername);
        mCostTV.setText(mPrice + "");
        reviewTV.setText(mReview + "");
        ratingTV.setText(mRating + "");
    }

    private void setListeners() {
        mPunctualityRB.setOnRatingBarChangeListener(this);
        mSatisfactionRB.setOnRatingBarChangeListener(this);
        mAccurateRB.setOnRatingBarChangeListener(this);
        mBtnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation runs before the connectivity check, so an offline user still sees
                // rating and comment errors first.
                if (validateData()) {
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
        // The progress dialog shown here is hidden only inside the two Volley callbacks.
        Utils.getInstance().customLocationProgressDialog(getActivity());
        StringRequestServices stringRequestServices = new StringRequestServices(StringRequestServices.Method.POST, Constants.BASE_URL + "/submit_review/rate_for_date", getRequestBody(), Utils.getInstance().getHeader(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Callbacks can arrive after the user has left the screen; when the
                        // fragment is not visible the reply is ignored entirely, including the
                        // dialog hide and the snackbar that needs mView.
                        if (isVisible()) {
                            Utils.getInstance().hideDialog();
                            Logger.e(TAG, response);
                            Gson gson = Utils.getInstance().getGson();
                            Type type = new TypeToken<WillingToSpendResponse>() {
                            }.getType();
                            WillingToSpendResponse willingToSpendResponse = gson.fromJson(response, type);
                            // Gson returns null for an empty body, which is reported as the server
                            // not responding rather than as a rejected review.
                            if (willingToSpendResponse == null) {
                                Utils.getInstance().showSnackBar(mView, getString(R.string.server_not_responding));
                            } else if (willingToSpendResponse.getStatus() == 1) {
                                Utils.getInstance().showSnackBar(mView, getString(R.string.your_review_have_been_submitted));
                                popBackStack();
                            } else {
                                Utils.getInstance().showSnackBar(mView, willingToSpendResponse.getMessage());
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
        // Each attempt waits 10000 ms, and retry rethrows the error at once, so a timeout or
        // failure goes straight to the error listener with no second attempt.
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
     * Each rating is cast to int, which truncates, so a bar showing 3.5 stars is sent as "3"; with
     * whole-star bars this only matters if the layout allows half steps.
     */
    private Map<String, String> getRequestBody() {
        Map<String, String> requestBody = new HashMap<>();
        requestBody.put("chat_id", mChatID);
        requestBody.put("punctuality", "" + (int) mPunctualityRB.getRating());
        requestBody.put("accuracy", "" + (int) mAccurateRB.getRating());
        requestBody.put("satisfaction", "" + (int) mSatisfactionRB.getRating());
        // The comment key is omitted entirely when the trimmed text is empty, rather than sent as
        // an empty string.
        if (!medtTextComment.getText().toString().trim().isEmpty()) {
            requestBody.put("comment", medtTextComment.getText().toString().trim());
        }
        return requestBody;
    }

    // All three ratings are required; any rating below 3 requires a comment,
    // and a non-empty comment must be at least ten characters long.
    private boolean validateData() {
        // Checks run in order and only the first failing rule's message is shown. The
        // missing-rating checks come first, in the order punctuality, accuracy, then satisfaction,
        // which differs from the layout lookup order in initUI.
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
        // Programmatic rating changes are ignored, so only a user touch on a bar satisfies its
        // required check.
        if (fromUser) {
            // The switch matches on view ids, so a bar added to the layout needs its own case and
            // flag, or it can never be reported as rated.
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
            }
        }
    }
}
