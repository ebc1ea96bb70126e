/*
 * Wraps the binding to the Play billing service for in-app products. startSetup binds and checks
 * support; queryInventoryAsync, launchPurchaseFlow with handleActivityResult, and consumeAsync
 * then reach the service through service(). The shared state is mService: it is set on connection
 * and cleared on disconnect, on failed setup or on dispose. A call made while it is null is
 * reported with the unavailable message and never reaches the store. Work and listener calls are
 * posted to one main-looper Handler, while handleActivityResult reports synchronously.
 */
package com.syvonor.PaveTheWay.Purchases;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to Google Play's in-app billing service, version 3. Owned purchases count only when their
 * signature verifies. Async calls return before their listener runs on the main thread.
 */
public class IabHelper {
    /**
     * Helper codes are negative so they cannot collide with the service's own response codes,
     * which are small non-negative numbers; IabResult counts only 0 as success.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int IABHELPER_ERROR = -1001;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String UNAVAILABLE = "Billing service unavailable.";

    public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
    public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
    public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }
    public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }

    /**
     * Application context, so the service binding belongs to the app rather than to an activity
     * that may be destroyed.
     */
    private final Context mContext;
    private final String mPackageName;
    private final String mSignatureBase64;
    /**
     * The 'async' calls post their service calls here as well, so those calls run later on the
     * main thread, not in the background.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Saved only once a buy intent has started. handleActivityResult needs a pending listener
     * before it claims a result, so the initial 0 cannot match on its own.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mPackageName = mContext.getPackageName();
        mSignatureBase64 = base64PublicKey;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            public void onServiceConnected(ComponentName name, IBinder binder) {
                mService = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                try {
                    result = result(service().isBillingSupported(API_VERSION, mPackageName, ITEM_TYPE_INAPP), "Billing v3 support check");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_ERROR, e.getMessage());
                }
                // Dropping the service after an unsupported answer makes every later call fail
                // through service(), though the connection stays bound until dispose.
                if (result.isFailure()) mService = null;
                listener.onIabSetupFinished(result);
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // When binding is refused the listener is still called, but posted, so it runs after
        // startSetup returns, as on the success path. With mServiceConn null, dispose skips
        // unbinding.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            mHandler.post(() -> listener.onIabSetupFinished(new IabResult(IABHELPER_ERROR, UNAVAILABLE)));
        }
    }

    public void dispose() {
        if (mServiceConn != null) mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        final Inventory inventory = new Inventory();
        mHandler.post(() -> {
            IabResult result;
            try {
                Bundle owned = service().getPurchases(API_VERSION, mPackageName, ITEM_TYPE_INAPP, null);
                result = result(owned.getInt("RESPONSE_CODE"), "Query of owned items");
                List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // The success check comes first, so a failed response, whose lists may be absent,
                // never reaches data.size(). Signatures pair with data by index, and a purchase
                // that fails verification is left out without failing the query.
                for (int i = 0; result.isSuccess() && i < data.size(); i++) {
                    if (Security.verifyPurchase(mSignatureBase64, data.get(i), signatures.get(i))) {
                        inventory.addPurchase(new Purchase(data.get(i)));
                    }
                }
                // Prices are fetched only after a successful owned query. A failed price query
                // replaces the result, but the inventory keeps the purchases already added.
                if (result.isSuccess() && querySkuDetails) {
                    Bundle query = new Bundle();
                    query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(moreSkus));
                    Bundle details = service().getSkuDetails(API_VERSION, mPackageName, ITEM_TYPE_INAPP, query);
                    result = result(details.getInt("RESPONSE_CODE"), "Query of prices");
                    if (result.isSuccess()) {
                        for (String json : details.getStringArrayList("DETAILS_LIST")) inventory.addSkuDetails(new SkuDetails(json));
                    }
                }
            } catch (RemoteException | JSONException e) {
                result = new IabResult(IABHELPER_ERROR, e.getMessage());
            }
            // The listener gets the inventory even on failure, possibly partly filled.
            listener.onQueryInventoryFinished(result, inventory);
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, final OnIabPurchaseFinishedListener listener) {
        IabResult result;
        try {
            Bundle buy = service().getBuyIntent(API_VERSION, mPackageName, sku, ITEM_TYPE_INAPP, "");
            result = result(buy.getInt("RESPONSE_CODE"), "Buy of " + sku);
            if (result.isSuccess()) {
                PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
                // Request code and listener are stored only after the buy intent starts, so a
                // failed launch leaves an earlier pending purchase untouched. A second successful
                // launch replaces the first listener.
                act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                return;
            }
        } catch (RemoteException | IntentSender.SendIntentException e) {
            result = new IabResult(IABHELPER_ERROR, e.getMessage());
        }
        final IabResult failure = result;
        // Failures are posted with a null purchase, so the listener does not run inside
        // launchPurchaseFlow.
        mHandler.post(() -> listener.onIabPurchaseFinished(failure, null));
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the callback, so the same result delivered again returns false.
        mPurchaseListener = null;
        Purchase purchase = null;
        // Default outcome: a result code other than OK or cancelled, RESULT_OK with no data, or
        // data that fails Security.verifyPurchase all end here.
        IabResult result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Purchase failed or did not verify.");
        try {
            if (resultCode == Activity.RESULT_CANCELED) {
                result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
            } else if (resultCode == Activity.RESULT_OK && data != null) {
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                if (Security.verifyPurchase(mSignatureBase64, purchaseData, signature)) {
                    purchase = new Purchase(purchaseData);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase verified.");
                }
            }
        } catch (JSONException e) {
            result = new IabResult(IABHELPER_ERROR, e.getMessage());
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        mHandler.post(() -> {
            IabResult result;
            try {
                // Consumes by token, not by SKU. A service code such as 8 becomes the message
                // 'Consume of gems failed: 8' for a purchase of gems.
                result = result(service().consumePurchase(API_VERSION, mPackageName, purchase.getToken()), "Consume of " + purchase.getSku());
            } catch (RemoteException e) {
                result = new IabResult(IABHELPER_ERROR, e.getMessage());
            }
            listener.onConsumeFinished(purchase, result);
        });
    }

    /** Calls on a helper whose setup did not succeed fail here. */
    private IInAppBillingService service() throws RemoteException {
        if (mService == null) throw new RemoteException(UNAVAILABLE);
        return mService;
    }

    private static IabResult result(int response, String action) {
        // Builds the message from the action: with 'Query of prices', 0 gives 'Query of prices
        // succeeded.' and 8 gives 'Query of prices failed: 8'.
        return new IabResult(response, action + (response == BILLING_RESPONSE_RESULT_OK ? " succeeded." : " failed: " + response));
    }
}
