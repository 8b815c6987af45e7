package billing;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Stand-in for the Google Play in-app billing service, the store that takes the payment for a
 * product. A store can't be had here, so this one answers unpaid: no purchase is completed.
 * Only a test may switch it to paid, through {@link #setPaidForTest(boolean)}; no main code and
 * no start calls that.
 */
public final class BillingStore {

    private static boolean sPaid;
    private static int sOrderCount;

    private BillingStore() {
    }

    /**
     * Test hook: with true, later purchases complete and are answered with their record; with
     * false (the default) every purchase stays unpaid.
     */
    public static synchronized void setPaidForTest(boolean paid) {
        sPaid = paid;
    }

    /**
     * Asks the store to buy productId for the app packageName. Answers the purchase record as
     * JSON (orderId, packageName, productId, purchaseTime, purchaseState, purchaseToken), or null
     * when the purchase was not completed.
     */
    public static synchronized String buy(String packageName, String productId) {
        if (!sPaid) {
            return null;
        }
        sOrderCount++;
        try {
            JSONObject purchase = new JSONObject();
            purchase.put("orderId", "ORDER." + sOrderCount);
            purchase.put("packageName", packageName);
            purchase.put("productId", productId);
            purchase.put("purchaseTime", System.currentTimeMillis());
            purchase.put("purchaseState", 0);
            purchase.put("purchaseToken", UUID.randomUUID().toString());
            return purchase.toString();
        } catch (JSONException e) {
            return null;
        }
    }
}
