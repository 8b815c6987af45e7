package com.welrovo.utills;

import android.content.Context;

import org.json.JSONException;

import billing.BillingStore;

/**
 * Talks to the billing store: starts a purchase flow and reports its outcome to the listener as
 * an IabResult and, when the store completed the purchase, a Purchase. One flow runs at a time.
 */
public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int IABHELPER_BAD_RESPONSE = -1002;

    private final Context mContext;
    private boolean mAsyncInProgress;

    public IabHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Buys sku from the store. The store answers at once, so the listener is called before this
     * returns; a store that did not complete the purchase gives a failed result and no Purchase.
     */
    public void launchPurchaseFlow(String sku, OnIabPurchaseFinishedListener listener) throws IabAsyncInProgressException {
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Can't start the purchase of " + sku + " because another one is in progress.");
        }
        mAsyncInProgress = true;
        IabResult result;
        Purchase purchase = null;
        try {
            String purchaseData = BillingStore.buy(mContext.getPackageName(), sku);
            if (purchaseData == null) {
                result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase of " + sku + " not completed");
            } else {
                purchase = new Purchase(purchaseData);
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase of " + sku + " successful");
            }
        } catch (JSONException e) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to read the purchase of " + sku);
        } finally {
            mAsyncInProgress = false;
        }
        listener.onIabPurchaseFinished(result, purchase);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * Thrown when a purchase is asked for while another one is still running.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }
}
