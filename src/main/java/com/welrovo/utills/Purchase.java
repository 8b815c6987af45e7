package com.welrovo.utills;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One completed purchase, read from the purchase record that the store answers with; a record
 * that is not JSON is refused with a JSONException.
 */
public class Purchase {

    private final String mOriginalJson;
    private final String mSku;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        mSku = new JSONObject(jsonPurchaseInfo).optString("productId");
    }

    @Override
    public String toString() {
        return "PurchaseInfo(" + mSku + "): " + mOriginalJson;
    }
}
