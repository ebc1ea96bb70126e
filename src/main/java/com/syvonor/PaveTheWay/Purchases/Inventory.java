/*
 * Holds what an inventory query found, keyed by the SKU parsed from each JSON, so a later entry
 * for the same SKU replaces the earlier one.
 */
package com.syvonor.PaveTheWay.Purchases;

import java.util.HashMap;
import java.util.Map;

/**
 * Owned purchases and product details, each by SKU.
 */
public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    /**
     * Null for a SKU the query returned no details for, such as one the store has no price for.
     */
    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    void addSkuDetails(SkuDetails details) {
        mSkuMap.put(details.getSku(), details);
    }

    public void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }
}
