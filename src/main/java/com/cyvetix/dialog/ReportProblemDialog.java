/*
 * Collects a free-text problem report about a named user and posts it to the server's
 * something_wrong endpoint. The constructor registers the dialog in AppData.mDialogsList, builds
 * the views through init and shows itself. onClick either closes the dialog or, when the device is
 * online and the text is not blank, starts sendReportToServer. That method shows a progress dialog
 * and sends the body from getRequestBody. Only a parsed reply with status 1 closes the dialog,
 * clears its wasVisible entry and shows a confirmation snackbar on the caller's view; any other
 * outcome leaves the dialog open for another try.
 */
package com.cyvetix.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.cyvetix.R;
import com.cyvetix.application.AppData;
import com.cyvetix.constants.Constants;
import com.cyvetix.data.DialogOpened;
import com.cyvetix.response.willingtospend.WillingToSpendResponse;
import com.cyvetix.services.StringRequestServices;
import com.cyvetix.utility.Logger;
import com.cyvetix.utility.Utils;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class ReportProblemDialog extends Dialog implements View.OnClickListener {

    private final Context mContext;
    private final View mView;
    private EditText mEditTextProblem;
    private TextView mTxtViewTitle;
    private String mCyvetixEmail;

    /**
     * appData is dereferenced without a check, so it must not be null. cyvetixEmail is sent as the
     * email field, and mView is where the success snackbar appears.
     */
    public ReportProblemDialog(Context context, String cyvetixEmail, View mView, final AppData appData, String username) {
        super(context);
        this.mContext = context;
        this.mView = mView;
        this.mCyvetixEmail = cyvetixEmail;
        getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCancelable(true);
        DialogOpened dialogOpened = new DialogOpened();
        dialogOpened.dialog = this;
        appData.mDialogsList.add(dialogOpened);

        // The no-title feature is requested before setContentView, which the window requires.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_something_wrong);
        init(username);
        show();
    }

    private void init(String username) {

        Button mButtonReport = (Button) findViewById(R.id.buttonReport);
        mEditTextProblem = (EditText) findViewById(R.id.editTextProblem);
        mTxtViewTitle = (TextView) findViewById(R.id.txtViewTitle);
        ImageView mCrossTV = (ImageView) findViewById(R.id.crossTV);

        mTxtViewTitle.setText(mContext.getString(R.string.what_is_the_problem_with) + " " + username);

        mCrossTV.setOnClickListener(this);
        mButtonReport.setOnClickListener(this);

    }


    @Override
    public void onClick(View view) {
        // Both clickable views share this listener and are told apart by view id. Any other id
        // falls through with no effect.
        switch (view.getId()) {
            case R.id.crossTV:
                if (isShowing()) {
                    dismiss();
                    // wasVisible is cleared only when the dialog was actually showing. Entries are
                    // matched by identity with this instance.
                    for (DialogOpened dialogOpened : ((AppData) mContext.getApplicationContext()).mDialogsList) {
                        if (dialogOpened.dialog == this) {
                            dialogOpened.wasVisible = false;
                        }
                    }
                }
                break;

            case R.id.buttonReport:
                if (Utils.getInstance().isInternetAvailable(mContext)) {
                    // Whitespace-only input counts as empty, which matches the trimmed text that
                    // getRequestBody sends.
                    if (mEditTextProblem.getText().toString().trim().isEmpty()) {
                        Utils.getInstance().showToast(mContext.getString(R.string.please_enter_your_message), mContext);
                    } else {
                        sendReportToServer();
                    }
                } else
                    Utils.getInstance().showConnectionDialog(mContext);
                break;
        }
    }

    private void sendReportToServer() {
        Utils.getInstance().customLocationProgressDialog(mContext);

        StringRequestServices stringRequestServices = new StringRequestServices(Request.Method.POST, Constants.BASE_URL + "/something_wrong", getRequestBody(), Utils.getInstance().getHeader(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Responses that arrive after the dialog has been closed are ignored entirely.
                if (isShowing()) {

                    Logger.e("RepostProblem Dialog==>", "sendReportToServer ====> " + response);
                    Utils.getInstance().hideDialog();
                    Gson gson = Utils.getInstance().getGson();
                    Type type = new TypeToken<WillingToSpendResponse>() {
                    }.getType();
                    // This stays null if parsing fails. Like a status other than 1, that hides the
                    // progress dialog but keeps this dialog open with its text intact.
                    WillingToSpendResponse willingToSpendResponse = null;
                    try {
                        willingToSpendResponse = gson.fromJson(response, type);
                    } catch (JsonParseException e) {
                        Logger.e("RepostProblem Dialog==>", "sendReportToServer parse error ====> " + e.getMessage());
                    }
                    if (willingToSpendResponse != null && willingToSpendResponse.getStatus() == 1) {
                        dismiss();
                        for (DialogOpened dialogOpened : ((AppData) mContext.getApplicationContext()).mDialogsList) {
                            if (dialogOpened.dialog == ReportProblemDialog.this) {
                                dialogOpened.wasVisible = false;
                            }
                        }
                        Utils.getInstance().showSnackBar(mView, mContext.getString(R.string.your_message_has_been_successfully_sent));


                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error or timeout, the progress dialog is hidden and a toast is
                // shown, but only while this dialog is still open.
                if (isShowing()) {
                    Utils.getInstance().hideDialog();
                    Utils.getInstance().showToast(mContext.getString(R.string.unable_to_connect_to_server), mContext);
                }
            }
        });
        // Each attempt waits 10 seconds. retry() rethrows, so a failed attempt is not repeated
        // and the error listener is called.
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
        // The request goes onto the shared queue and the method returns at once. The listeners
        // above run later, when Volley delivers the result.
        Utils.getInstance().getRequestQueue(mContext).add(stringRequestServices);
    }

    /**
     * Builds the form fields: the trimmed problem text, the language string stored under "lang",
     * and the email given to the constructor.
     */
    private Map<String, String> getRequestBody() {
        Map<String, String> requestBody = new HashMap<>();
        requestBody.put("comment", mEditTextProblem.getText().toString().trim());
        requestBody.put("language", Utils.getInstance().getString("lang"));
        requestBody.put("email", mCyvetixEmail);
        return requestBody;
    }
}
