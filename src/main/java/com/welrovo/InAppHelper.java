package com.welrovo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.cyvetix.utility.Logger;
import com.welrovo.data.PurchaseData;
import com.welrovo.utills.IabHelper;
import com.welrovo.utills.IabResult;
import com.welrovo.utills.Purchase;

/**
 * The purchase flow that BuyChatsFragment starts: buys a product through IabHelper and hands the
 * outcome, with the position of the bought package, to PurchaseData's listener.
 */
public class InAppHelper {

    private static final String TAG = InAppHelper.class.getName();
    private final IabHelper mHelper;

    /**
     * base64Key is the app's public licence key, with which a store signs its purchase records;
     * the billing store that the app reaches here signs none, so the key is not read.
     */
    public InAppHelper(Activity activity, Context context, String base64Key) {
        mHelper = new IabHelper(context);
    }

    /**
     * Buys productId. requestCode and consumable come from the store's own purchase screen and
     * its ownership of bought items; the store here shows no screen and keeps no ownership, so
     * neither is read. The outcome reaches PurchaseData before this returns.
     */
    public void purchase(Activity activity, int requestCode, String productId, boolean consumable, final int position)
            throws IabHelper.IabAsyncInProgressException {
        mHelper.launchPurchaseFlow(productId, new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase info) {
                Logger.i(TAG, result + (info != null ? " " + info : ""));
                PurchaseData.getInstance().setPurchaseResult(result, info, position);
            }
        });
    }

    /**
     * MainActivity hands on the activity result of the purchase request code. The store answers
     * within purchase(), so no purchase waits for one: the result is not handled (false).
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
