package billing;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the Google Play in-app billing service, the store that takes the payment for a
 * product. A store can't be had here, so this one answers unpaid: no purchase is completed.
 * Only code among the tests may switch it to paid, through the package-private {@link #sPaid}.
 */
public final class BillingStore {

    /** With true, later purchases complete; false (the default) leaves every purchase unpaid. */
    static boolean sPaid;
    private static int sOrderCount;
    private static final List<String> sUnconsumed = new ArrayList<>();

    private BillingStore() {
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
            sUnconsumed.add(productId);
            return purchase.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /** Uses up one completed purchase of productId that was not used yet; answers whether there was one. */
    public static synchronized boolean consume(String productId) {
        return sUnconsumed.remove(productId);
    }
}
