/*
 * Handles an incoming link by reading the last two path segments of its data URI as tokens and
 * routing on the URI text. Without link data, it forwards straight to SplashActivity with the
 * splash skipped. A URI containing "chat_request" hands off to SplashActivity with
 * show_chat_request set. One containing "email" sends the tokens to the server's verify_email
 * endpoint and, on success, opens SplashActivity without the splash. When the device is offline
 * nothing is requested, and a connection dialog is shown instead.
 */
package com.cyvetix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.RelativeLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.cyvetix.R;
import com.cyvetix.constants.Constants;
import com.cyvetix.services.StringRequestServices;
import com.cyvetix.utility.Logger;
import com.cyvetix.utility.Utils;

import java.util.HashMap;
import java.util.Map;

public class DeepLinkActivity extends AppCompatActivity
{
    private final String TAG = DeepLinkActivity.class.getName();
    /**
     * Second-to-last and last path segments of the link, set in onCreate before any request is
     * built.
     */
    private String mToken1, mToken2;
    /**
     * Anchor view for the error snackbar, assigned by initUI.
     */
    private RelativeLayout mRootRL;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        // The fragment_splash layout also supplies the rootRL view that initUI looks up.
        setContentView(R.layout.fragment_splash);

        // With no link data there is nothing to parse, so the activity opens SplashActivity with
        // mShowSplash false and returns before touching the URI.
        if (getIntent() == null || getIntent().getData() == null)
        {
            Intent intent = new Intent(this, SplashActivity.class);
            intent.putExtra("mShowSplash", false);
            startActivity(intent);
            finish();
            return;
        }

        // For a data URI ending in .../A/B the split ends with "A", "B", so mToken1 = A and
        // mToken2 = B; String.split drops trailing empty strings, so .../A/B/ gives the same pair.
        String[] uriSplit = getIntent().getData().toString().split("/");
        // Shared preferences are initialised before the Utils calls below use them.
        Utils.getInstance().initSharedPrefs(this);
        if (uriSplit != null)
        {
            mToken1 = uriSplit[uriSplit.length - 2];
            mToken2 = uriSplit[uriSplit.length - 1];
            Logger.e(TAG, mToken1);
            Logger.e(TAG, mToken2);

            // initUI must run before a request is queued, because the error listener shows its
            // snackbar on mRootRL.
            initUI();

            if (Utils.getInstance().isInternetAvailable(this))
            {
                // chat_request is tested first, so a URI containing both words is treated as a
                // chat request; a URI containing neither word starts nothing and leaves this
                // screen open.
                if (getIntent().getData().toString().contains("chat_request"))
                    sendChatRequest();
                else if (getIntent().getData().toString().contains("email"))
                    verifyEmailService();
            }
            else
            {
                Utils.getInstance().showConnectionDialog(this);
            }
        }
        else
        {
            Intent intent = new Intent(this, SplashActivity.class);
            intent.putExtra("mShowSplash", false);
            startActivity(intent);
            finish();
        }
    }

    /**
     * @apiNote- This method is used to send a chat request.
     */
    private void sendChatRequest()
    {
        // SplashActivity reads show_chat_request and opens SplashFragment with
        // redirect_to_my_chats; finishing here keeps this activity off the back stack.
        Intent intentSendRequest = new Intent(this, SplashActivity.class);
        intentSendRequest.putExtra("show_chat_request", true);
        startActivity(intentSendRequest);
        finish();
    }


    /**
     * @apiNote- This is used to initialise Ui.
     */
    private void initUI()
    {
        mRootRL = (RelativeLayout) findViewById(R.id.rootRL);
    }

    /**
     * @apiNote- This is used to verify to email id.
     */
    private void verifyEmailService()
    {
        // The progress dialog shown here is hidden by whichever listener runs.
        Utils.getInstance().customProgressDialog(DeepLinkActivity.this);
        // GET to BASE_URL/verify_email/mToken1/mToken2 with the common headers; the response body
        // is not read, only success or failure changes the flow.
        StringRequestServices mStringReqService = new StringRequestServices(
                Request.Method.GET,
                Constants.BASE_URL + "/verify_email/" + mToken1 + "/" + mToken2,
                Utils.getInstance().getHeader(),
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {

                        // The isDestroyed check stops the code from touching dialogs or starting
                        // activities if this activity went away while the request was in flight.
                        if (!isDestroyed())
                        {
                            Utils.getInstance().hideDialog();
                            Intent mIntent = new Intent(DeepLinkActivity.this, SplashActivity.class);
                            mIntent.putExtra("mShowSplash", false);
                            startActivity(mIntent);
                            finish();
                        }
                    }
                }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                if (!isDestroyed())
                {
                    Utils.getInstance().hideDialog();
                    // On failure the activity stays open showing the snackbar and does not forward
                    // to SplashActivity.
                    Utils.getInstance().showSnackBar(mRootRL, getString(R.string.unable_to_connect_to_server));
                }
            }
        });

        //This is used to implement retry policy.
        mStringReqService.setRetryPolicy(new RetryPolicy()
        {
            @Override
            public int getCurrentTimeout()
            {
                return 20000;
            }

            @Override
            public int getCurrentRetryCount()
            {
                return 1;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError
            {
                throw error;
            }
        });

        //This is used to implement retry policy.
        mStringReqService.setRetryPolicy(new RetryPolicy()
        {
            // Effective policy: 10 second timeout; retry throws, so a failed request is not
            // retried and the error is passed to the error listener.
            @Override
            public int getCurrentTimeout()
            {
                return 10000;
            }

            @Override
            public int getCurrentRetryCount()
            {
                return 1;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError
            {
                throw error;
            }
        });
        // Volley delivers the listener callbacks on the main thread, which is why they can update
        // the UI directly.
        Utils.getInstance().getRequestQueue(this).add(mStringReqService);
    }

    /**
     * @return TokenMap.
     */
    private Map<String, String> getTokenMap()
    {
        Map<String, String> tokenMap = new HashMap<>();
        tokenMap.put("mToken1", mToken1);
        tokenMap.put("mToken2", mToken2);
        return tokenMap;
    }


}
