/*
 * Runs the game's activity under Robolectric, with a PlayBillingStandIn store bound for the
 * billing intent. It checks ads, utilities and purchases through the callbacks PurchaseManager
 * sends its listener. Each test gets a fresh activity, a fresh store and an empty call log. idle()
 * must run before the effects of IabHelper's posted work can be checked.
 */
package com.syvonor.PaveTheWay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.android.vending.billing.PlayBillingStandIn;
import com.chartboost.sdk.Chartboost;
import com.syvonor.PaveTheWay.Purchases.IabResult;
import com.syvonor.PaveTheWay.Purchases.Inventory;
import com.syvonor.PaveTheWay.Purchases.Purchase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;

/** Drives Util and PurchaseManager as the native game does. Statics live on: each test has its own products. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PaveTheWayTest.NativeListener.class)
public class PaveTheWayTest {
    /**
     * The same action and package IabHelper binds with, so Robolectric hands that intent the
     * PlayBillingStandIn store.
     */
    private static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";

    /**
     * Robolectric runs these methods in place of PurchaseManager.Listener's, turning each callback
     * into a string the tests compare whole.
     */
    @Implements(PurchaseManager.Listener.class)
    public static class NativeListener {
        static final List<String> calls = new ArrayList<String>();

        @Implementation
        public void onProductsLoaded() { calls.add("loaded"); }
        @Implementation
        public void onProductsLoadFailed(String message) { calls.add("load failed: " + message); }
        @Implementation
        public void onProductPurchased(String productID) { calls.add("purchased " + productID); }
        @Implementation
        public void onProductPurchaseFailed(String productID, String message) { calls.add("failed '" + productID + "': " + message); }
    }

    private final PurchaseManager manager = PurchaseManager.getInstance();
    private final List<String> calls = NativeListener.calls;
    /**
     * Code 0 is a success; it feeds PurchaseManager's listeners directly, as if IabHelper had
     * succeeded.
     */
    private final IabResult ok = new IabResult(0, "OK");
    private PaveTheWay activity;
    private ShadowApplication host;
    private PlayBillingStandIn store;

    @Before
    public void startGameWithStore() {
        calls.clear();
        // setup() runs onCreate, which registers with Cocos2dxHelper and starts Chartboost before
        // any test body runs.
        activity = Robolectric.buildActivity(PaveTheWay.class).setup().get();
        // Only 'coins' has a price, so buying any other SKU gets ITEM_UNAVAILABLE from this store.
        store = new PlayBillingStandIn(activity, Collections.singletonMap("coins", "0.99 €"));
        host = shadowOf(activity.getApplication());
        host.setComponentNameAndServiceForBindServiceForIntent(new Intent(BIND).setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "BillingService"), store);
    }

    /**
     * Runs the tasks posted to the main looper, where IabHelper's async steps and listener calls
     * wait.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The token has the 'token-' plus SKU form the tests give addOwnedPurchase, so consuming this
     * purchase finds it in the store.
     */
    private static Purchase purchase(String sku) throws Exception {
        return new Purchase("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-" + sku + "\"}");
    }

    @Test
    public void startRegistersActivityAndStartsChartboost() {
        assertSame(activity, Cocos2dxHelper.getActivity());
        assertEquals(activity.getString(R.string.chartboost_id), Chartboost.getAppId());
        assertEquals(activity.getString(R.string.chartboost_sign), Chartboost.getAppSignature());
    }

    @Test
    public void openURLViewsTheUrlAddingHttpOnlyWhenNoSchemeIsGiven() {
        Util.openURL("example.com/a");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://example.com/a", view.getDataString());

        Util.openURL("https://example.com/b");
        assertEquals("https://example.com/b", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void defaultSystemLanguageIsTheLocales() {
        assertEquals("fr", Util.getDefaultSystemLanguage());
    }

    @Test
    public void adsAskChartboostForTheirLocationOnTheUiThread() throws InterruptedException {
        List<String> shown = Chartboost.getShownLocations();
        int before = shown.size();
        // Called off the UI thread: nothing is shown until idle() runs the posted work. Then the
        // full-screen ad asks for 'Default' and the other two ask for 'IAP Store'.
        Thread nativeSide = new Thread(() -> {
            Util.showFullScreenAd();
            Util.showMoreGames();
            Util.showVideoAdvertise();
        });
        nativeSide.start();
        nativeSide.join();
        assertEquals(before, shown.size());

        idle();
        assertEquals("[Default, IAP Store, IAP Store]", shown.subList(before, shown.size()).toString());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void screenSizeIsInWholeDp() {
        assertEquals(640f, Util.getScreenHeightInDP(), 0f);
        assertEquals(360f, Util.getScreenWidthInDP(), 0f);
    }

    @Test
    public void proVersionOnlyOnceStoredAsTrue() {
        assertFalse(Util.isProVer(activity));
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("isproversion", true).commit();
        assertTrue(Util.isProVer(activity));
    }

    @Test
    public void skusAreLowerCasedWithConsumablesFirst() {
        manager.addSKU("Order.NoAds", false);
        manager.addSKU("Order.Coins", true);
        List<String> all = manager.getAllSkus();
        assertTrue(all.contains("order.coins"));
        assertTrue(all.indexOf("order.coins") < all.indexOf("order.noads"));
    }

    @Test
    public void requestProductsLoadsPricesThenDisposesTheHelper() {
        manager.addSKU("Coins", true);
        manager.requestProducts();
        idle();

        assertEquals("[loaded]", calls.toString());
        // 'COINS' finds the lower-cased 'coins', and an unknown SKU gives '0.00'.
        assertEquals("0.99 €", manager.getProductPrice("COINS"));
        assertEquals("0.00", manager.getProductPrice("unknown"));
        // After loading, the helper is disposed: no connection is left bound and exactly one was
        // unbound.
        assertTrue(host.getBoundServiceConnections().isEmpty());
        assertEquals(1, host.getUnboundServiceConnections().size());
    }

    @Test
    public void unbindableBillingServiceFailsTheLoadAndTheNextCall() {
        host.declareActionUnbindable(BIND);
        manager.requestProducts();
        idle();
        // The helper whose setup failed is kept: the next call fails through it, which disposes it.
        manager.requestProducts();
        idle();
        assertEquals("[load failed: Billing service unavailable., load failed: Billing service unavailable.]", calls.toString());
    }

    @Test
    public void buyProductStartsTheFlowAndReportsItsUnpaidResults() {
        manager.buyProduct("Coins");
        idle();
        // 10001 is the request code PurchaseManager launches with. The cancel is reported as
        // 'Cancelled' with an empty product ID.
        assertEquals(10001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        shadowOf(activity).callOnActivityResult(10001, Activity.RESULT_CANCELED, null);

        manager.buyProduct("coins");
        idle();
        // The store signs nothing and this signature is made up, so verification fails and
        // IabHelper's default failure message is reported.
        Intent data = new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"coins\"}").putExtra("INAPP_DATA_SIGNATURE", "c2ln");
        shadowOf(activity).callOnActivityResult(10001, Activity.RESULT_OK, data);
        assertEquals("[failed '': Cancelled, failed '': Purchase failed or did not verify.]", calls.toString());
        // Not claimed again, because IabHelper cleared its pending listener when it handled this
        // result.
        assertFalse(manager.handleActivityResult(10001, Activity.RESULT_OK, data));
    }

    @Test
    public void verifiedPurchaseIsReportedAtOnceOrOnceConsumed() throws Exception {
        manager.addSKU("Unlock.All", false);
        manager.addSKU("Gems", true);
        store.addOwnedPurchase("gems", "token-gems");
        // Calls the purchase listener directly, bypassing the buy flow and signature checks. The
        // non-consumable is reported at once, the consumable only after its consume.
        manager.mPurchaseFinishedListener.onIabPurchaseFinished(ok, purchase("unlock.all"));
        manager.mPurchaseFinishedListener.onIabPurchaseFinished(ok, purchase("gems"));
        // gems is not reported yet because its consume is still posted.
        assertEquals("[purchased unlock.all]", calls.toString());
        idle();
        // The first consume removed 'token-gems' from the store, so this one gets 8, reported with
        // IabHelper's message 'Consume of gems failed: 8'.
        manager.mPurchaseFinishedListener.onIabPurchaseFinished(ok, purchase("gems"));
        idle();
        assertEquals("[purchased unlock.all, purchased gems, failed '': Consume of gems failed: 8]", calls.toString());
    }

    @Test
    public void ownedConsumablesOfALoadedInventoryAreConsumedAndReported() throws Exception {
        manager.addSKU("Potion", true);
        store.addOwnedPurchase("potion", "token-potion");
        Inventory inventory = new Inventory();
        inventory.addPurchase(purchase("potion"));
        // A loaded inventory is reported first; its owned consumable is consumed and reported once
        // idle() runs.
        manager.mGotInventoryListener.onQueryInventoryFinished(ok, inventory);
        idle();
        assertEquals("[loaded, purchased potion]", calls.toString());
    }
}
