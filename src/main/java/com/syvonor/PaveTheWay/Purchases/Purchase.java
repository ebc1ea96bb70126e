package com.syvonor.PaveTheWay.Purchases;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase, parsed from the purchase JSON that the billing service sends, with its signature.
 */
public class Purchase {
    private final String mSku;
    private final String mToken;
    private final String mSignature;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
        mSignature = signature;
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }
}
