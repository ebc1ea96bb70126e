package com.syvonor.PaveTheWay.Purchases;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details, parsed from the details JSON that the billing service sends.
 */
public class SkuDetails {
    private final String mSku;
    private final String mPrice;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.optString("productId");
        mPrice = o.optString("price");
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }
}
