package com.syvonor.PaveTheWay.Purchases;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase, parsed from the purchase JSON that the billing service sends.
 */
public class Purchase {
    private final String mSku;
    private final String mToken;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }
}
