/*
 * Keeps a catalogue of consumable and non-consumable SKUs, queries prices and owned purchases
 * through IabHelper, runs purchase flows, and reports each outcome to native code through
 * Listener. Every billing call goes through ManagedIAHelper, which creates and sets up an
 * IabHelper on demand and disposes of it once no action is pending. The consume step runs after a
 * query or purchase completes, so a bought consumable is reported only after it is consumed. SKUs
 * are lowercased on entry, so every lookup lowercases its key as well.
 */
package com.syvonor.PaveTheWay;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.syvonor.PaveTheWay.Purchases.IabHelper;
import com.syvonor.PaveTheWay.Purchases.IabResult;
import com.syvonor.PaveTheWay.Purchases.Inventory;
import com.syvonor.PaveTheWay.Purchases.Purchase;
import com.syvonor.PaveTheWay.Purchases.Security;
import com.syvonor.PaveTheWay.Purchases.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;

public class PurchaseManager
{
    private static final String TAG = PurchaseManager.class.getName();

    // Calbacks implemented on C++ side ( will be passed by JNI )
    public static class Listener
    {
        /**
         * Implemented natively; every billing outcome in this class ends in exactly one of these
         * calls on mListener.
         */
        public native void onProductsLoaded();
        public native void onProductsLoadFailed(String message);
        public native void onProductPurchased(String productID);
        public native void onProductPurchaseFailed(String productID, String message);
    }

    /**
     * The activity must forward this code unchanged to handleActivityResult, or the purchase
     * result never reaches the listener.
     */
    static final int RC_REQUEST = 10001; // request code for the purchase flow

    private Listener mListener = new Listener();
    private ManagedIAHelper mHelper = new ManagedIAHelper();

    /**
     * Both lists hold lowercased SKUs as given to addSKU; duplicates are kept.
     */
    private List<String> mConsumableProducts = new ArrayList<String>();
    private List<String> mNonConsumableProducts = new ArrayList<String>();

    /**
     * Filled only by memorizePrices after a successful inventory query; keys are the lowercased
     * SKUs.
     */
    private Map<String, String> mProductPrices = new HashMap<String, String>();


    /**
     * Created eagerly when the class loads, so every caller shares the same SKU lists and helper.
     */
    private static PurchaseManager sInstance = new PurchaseManager();

    public static PurchaseManager getInstance() {
        return sInstance;
    }

    /**
     * Lowercasing here makes "Coins" and "coins" the same product for buyProduct and
     * getProductPrice.
     */
    public void addSKU(String sku, boolean isConsumable) {
        sku = sku.toLowerCase();

        if (isConsumable) {
            mConsumableProducts.add(sku);
        } else {
            mNonConsumableProducts.add(sku);
        }
    }

    /**
     * Queries SKU details as well as owned purchases; the answer arrives in mGotInventoryListener.
     */
    public void requestProducts() {
        Log.v(TAG, "REQUEST PRODUCTS");
        mHelper.queryInventoryAsync(true, getAllSkus(),mGotInventoryListener);
    }

    /**
     * Returns a new list each call, consumables first, so callers may modify it.
     */
    public List<String> getAllSkus() {
        List<String> allSKUs = new ArrayList<String> (mConsumableProducts);
        allSKUs.addAll(mNonConsumableProducts);
        return allSKUs;
    }

    /**
     * Before prices load, or for an unknown SKU, returns "0.00"; lookup is case-insensitive
     * because the key is lowercased.
     */
    public String getProductPrice(String product) {
        String price = mProductPrices.get(product.toLowerCase());
        if (price == null) price = "0.00";
        return price;
    }

    public void buyProduct(String product) {
        Log.v(TAG, "BUY product: " + product);
        product = product.toLowerCase();

        mHelper.launchPurchaseFlow(Cocos2dxHelper.getActivity(), product, RC_REQUEST, mPurchaseFinishedListener);
    }

    /**
     * Returns false when no helper is alive, as after dispose.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // On success, prices are stored before onProductsLoaded so native code can read them in
        // that callback.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            printIsMainThread();
            if (result.isFailure()) {
                Log.v(TAG,"ON PRODUCTS LOAD FAILED");
                mListener.onProductsLoadFailed(result.getMessage());
            } else {
                Log.v(TAG,"ON PRODUCTS LOADED");
                memorizePrices(inventory);
                mListener.onProductsLoaded();

                // Consumable purchases still owned from an earlier session are consumed now; each
                // success is then reported as onProductPurchased.
                for (String product : mConsumableProducts) {
                    if (inventory.hasPurchase(product)) {
                        mHelper.consumeAsync(inventory.getPurchase(product),mConsumeFinishedListener);
                    }
                }
            }
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.v(TAG,"PRODUCT PURCHASED: " + (result.isSuccess()? "Success" : "Failure"));

            printIsMainThread();

            // Failures carry an empty product ID; a user cancellation is reported with the message
            // "Cancelled".
            if (result.isFailure()) {
                //handle cancelation
                if(result.getResponse() != IabHelper.IABHELPER_USER_CANCELLED )
                    mListener.onProductPurchaseFailed("", result.getMessage());
                else
                    mListener.onProductPurchaseFailed("", "Cancelled");
            }
            else {
                String itemSKU = purchase.getSku();
                // A non-consumable is reported at once; anything else is consumed first and
                // reported from mConsumeFinishedListener.
                if (mNonConsumableProducts.contains(itemSKU)) {
                    mListener.onProductPurchased(itemSKU);
                }
                else {
                    mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                }
            }
        }
    };

    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Success reports the SKU as purchased, failure reports an empty product ID with the
        // helper's message.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            printIsMainThread();
            Log.v(TAG,"PRODUCT CONSUMED: " + (result.isSuccess()? "Success" : "Failure"));
            if (result.isSuccess()) {
                Log.v(TAG, "Send consume: " + purchase.getSku());
                mListener.onProductPurchased(purchase.getSku());
            }
            else {
                mListener.onProductPurchaseFailed("",result.getMessage());
            }
        }
    };

    /**
     * SKUs the inventory has no details for are skipped and keep any earlier price.
     */
    private void memorizePrices(Inventory inventory) {
        List<String> skuList = getAllSkus();

        for (String item : skuList) {
            SkuDetails det = inventory.getSkuDetails(item);
            if (det == null) continue;

            mProductPrices.put(item, det.getPrice());
        }
    }

    /**
     * Logging only; shows which thread the billing callbacks arrive on.
     */
    void printIsMainThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.v(TAG, "Main thread");
        } else {
            Log.v(TAG,"Not main thread");
        }
    }

    /**
     * A deferred billing action that connectAndPerform runs once an IabHelper is set up.
     */
    public static interface Executor {
        public void execute();
    }

    /**
     * Each wrapper raises the running count, starts the IabHelper call, and in its callback lowers
     * the count, calls the caller's listener, then tries dispose.
     */
    private class ManagedIAHelper
    {
        private IabHelper mIabHelper;
        /**
         * Number of billing calls started but not yet finished; dispose acts only at zero.
         */
        private int mNumberOfRunningActions = 0;

        public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final IabHelper.QueryInventoryFinishedListener listener) {
            Executor executor = new Executor() {
                public void execute() {
                    mNumberOfRunningActions++;
                    IabHelper.QueryInventoryFinishedListener internalListener = new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                            // The count drops before the listener runs, so a new action started
                            // inside the listener raises it again; for example, a consume started
                            // from the inventory callback brings the count from 0 back to 1 and
                            // dispose then leaves the helper alive.
                            mNumberOfRunningActions--;
                            listener.onQueryInventoryFinished(result, inv);
                            dispose();
                        }
                    };
                    mIabHelper.queryInventoryAsync(querySkuDetails, moreSkus, internalListener);
                }
            };
            connectAndPerform(executor);
        }

        public void launchPurchaseFlow(final Activity act, final String sku, final int requestCode, final IabHelper.OnIabPurchaseFinishedListener listener) {
            Executor executor = new Executor() {
                public void execute() {
                    mNumberOfRunningActions++;
                    IabHelper.OnIabPurchaseFinishedListener internalListener = new IabHelper.OnIabPurchaseFinishedListener() {
                        @Override
                        public void onIabPurchaseFinished(IabResult result, Purchase info) {
                            mNumberOfRunningActions--;
                            listener.onIabPurchaseFinished(result, info);
                            dispose();
                        }
                    };
                    mIabHelper.launchPurchaseFlow(act, sku, requestCode, internalListener);
                }
            };
            connectAndPerform(executor);
        }

        public void consumeAsync(final Purchase purchase, final IabHelper.OnConsumeFinishedListener listener) {
            Executor executor = new Executor() {
                public void execute() {
                    mNumberOfRunningActions++;
                    IabHelper.OnConsumeFinishedListener internalListener = new IabHelper.OnConsumeFinishedListener() {
                        @Override
                        public void onConsumeFinished(Purchase purchase, IabResult result) {
                            mNumberOfRunningActions--;
                            listener.onConsumeFinished(purchase, result);
                            dispose();
                        }
                    };
                    mIabHelper.consumeAsync(purchase, internalListener);
                }
            };
            connectAndPerform(executor);
        }

        /**
         * With no helper, one is built and set up, and the action runs only after setup succeeds;
         * otherwise it runs at once on the existing helper.
         */
        private void connectAndPerform(final Executor executor) {
            if (mIabHelper == null) {
                Log.v(TAG, "HELPER CREATED");
                mIabHelper = new IabHelper(Cocos2dxHelper.getActivity(), Security.encodePublicKey());

                mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    public void onIabSetupFinished(IabResult result) {
                        // A setup failure is sent to onProductsLoadFailed whatever the pending
                        // action was, and the action is dropped.
                        if (!result.isSuccess()) {
                            // Oh noes, there was a problem.
                            mListener.onProductsLoadFailed(result.getMessage());
                        } else {
                            executor.execute();
                        }
                    }
                });
            }
            else {
                executor.execute();
            }
        }

        /**
         * When the count is zero, the helper is released and nulled, so the next action creates
         * and sets up a new one.
         */
        private void dispose() {
            if (mNumberOfRunningActions == 0) {
                mIabHelper.dispose();
                mIabHelper = null;
                Log.v(TAG, "HELPER DISPOSED");
            }
        }

        public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
            // No helper means no purchase flow is pending, so the result is not handled here.
            if (mIabHelper == null) return false;
            return mIabHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }



}
