package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for Google Play's billing service, with the prices its installer gives. It answers unpaid:
 * its buy screen takes no payment, it signs nothing, and only a test's own call makes a product owned.
 */
public class PlayBillingStandIn extends IInAppBillingService.Stub {
    private static final int OK = 0, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, ITEM_NOT_OWNED = 8;

    private final Context mContext;
    private final Map<String, String> mPrices;
    private final Map<String, String> mOwnedTokens = new HashMap<String, String>();

    public PlayBillingStandIn(Context context, Map<String, String> prices) {
        mContext = context;
        mPrices = prices;
    }

    public void addOwnedPurchase(String sku, String token) {
        mOwnedTokens.put(sku, token);
    }

    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (mPrices.containsKey(sku)) details.add(json(sku, "price", mPrices.get(sku)));
        }
        Bundle bundle = response(OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!mPrices.containsKey(sku)) return response(ITEM_UNAVAILABLE);
        Bundle bundle = response(OK);
        // Play's buy intent opens its payment screen; this one carries a plain PURCHASE action and
        // produces no purchase data.
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0,
                new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    /**
     * continuationToken and type are ignored. Play pages long lists and keeps subscriptions apart
     * from inapp items; here every owned SKU comes back in one page.
     */
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (Map.Entry<String, String> owned : mOwnedTokens.entrySet()) {
            data.add(json(owned.getKey(), "purchaseToken", owned.getValue()));
            // Play returns a signature for each purchase. Here each one is empty, so
            // verifyPurchase rejects every owned item.
            signatures.add("");
        }
        Bundle bundle = response(OK);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return mOwnedTokens.values().remove(purchaseToken) ? OK : ITEM_NOT_OWNED;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    private static String json(String sku, String key, String value) {
        return "{\"productId\":" + JSONObject.quote(sku) + ",\"" + key + "\":" + JSONObject.quote(value) + "}";
    }
}
