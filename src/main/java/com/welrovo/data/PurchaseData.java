/*
 * Lazily created shared instance that holds a single purchase listener; setPurchaseResult forwards
 * a result, purchase and status to it and drops them when no listener is set.
 */
package com.welrovo.data;

import com.welrovo.utills.IabResult;
import com.welrovo.utills.Purchase;

public class PurchaseData
{
    public static PurchaseData purchaseData;
    public PurchaseResult purchaseResult;

    public static PurchaseData getInstance()
    {
        if (purchaseData == null)
        {
            purchaseData = new PurchaseData();
        }

        return purchaseData;
    }

    public void setPurchaseListener(PurchaseResult purchaseResult)
    {
        // Replaces any earlier listener, so only the most recent caller is notified.
        this.purchaseResult = purchaseResult;
    }

    public void setPurchaseResult(IabResult result, Purchase info, int status)
    {
        if (purchaseResult != null)
        {
            purchaseResult.onPurchaseResult(result, info, status);
        }
    }

    public interface PurchaseResult
    {
        public void onPurchaseResult(IabResult result, Purchase info, int status);
    }
}
