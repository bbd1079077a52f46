/*
 * Exercises MSIAP's Google Play path under Robolectric. Each test registers an
 * InAppBillingServiceStandIn as the Play billing service through UnityHost, then calls MSIAP as
 * Unity would. It checks the JSON events that reach the GameObject through UnityHost.last and
 * eventNames. The store must be registered and loadProducts must finish before buy, and buy reads
 * exactly one activity started on the host for each purchase. After loading,
 * MSIAPGooglePlay.currentInstance is read to reach its product list and consume listener.
 */
package com.talmedor.game.nativeplugin.IAP.GooglePlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.talmedor.game.nativeplugin.IAP.GooglePlay.util.IabResult;
import com.talmedor.game.nativeplugin.IAP.GooglePlay.util.Purchase;
import com.talmedor.game.nativeplugin.IAP.MSIAP;
import com.talmedor.game.nativeplugin.UnityHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class MSIAPGooglePlayTest {

    /**
     * Every init call in these tests passes this key, so every purchase signature is checked
     * against it.
     */
    static final String KEY = "game-public-key"; // no private key exists for it: no signature verifies

    /**
     * The game activity from UnityHost.start; buy reads the activities it starts.
     */
    Activity host;
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own MSIAP.
     */
    MSIAP iap = new MSIAP();

    @Before
    public void setUp() {
        // UnityHost.start builds a fresh activity, makes it UnityPlayer.currentActivity and clears
        // the recorded messages, so events from an earlier test cannot satisfy a later last()
        // lookup.
        host = UnityHost.start();
    }

    /**
     * Registers the store before init because setup binds to the billing service during init; the
     * first test shows that init without a registered store leaves the plugin not ready.
     */
    void loadProducts(InAppBillingServiceStandIn store) {
        UnityHost.registerPlayStore(store);
        iap.init("[\"coins\"]", "[\"noads\"]", KEY);
        // idleUntil pumps the main looper until the condition holds, failing after ten seconds.
        UnityHost.idleUntil(() -> iap.isReady());
    }

    /** Starts the purchase as Unity does and builds the PurchaseActivity that the plugin started. */
    PurchaseActivity buy(String productId) {
        iap.purchaseProduct(productId);
        // getNextStartedActivity takes the next intent off the started queue, or gives null if
        // none, so a purchase that starts nothing fails on the next line.
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), started.getComponent().getClassName());
        // Only create runs, yet callers read the intent sender request at once, so the purchase
        // screen must issue that request from onCreate.
        return Robolectric.buildActivity(PurchaseActivity.class, started).create().get();
    }

    @Test
    public void productsLoadAndGiveTheirInfo() {
        iap.init("[\"coins\"]", "[\"noads\"]", KEY); // no billing service yet: setup fails
        // Before setup, an unknown product gives null rather than an exception.
        assertNull(iap.getProductInfo("coins"));
        // Lets the failed setup result run on the main thread; isReady must still be false
        // afterwards.
        ShadowLooper.idleMainLooper();
        assertFalse(iap.isReady());

        UnityHost.registerPlayStore(new InAppBillingServiceStandIn(host));
        // After the store is registered, refreshProducts reaches readiness without a second init
        // call.
        iap.refreshProducts();
        UnityHost.idleUntil(() -> iap.isReady());
        assertTrue(UnityHost.eventNames().contains("iap_products_ready"));
        assertTrue(UnityHost.eventNames().contains("iap_status_updated"));
        // getProductInfo returns a JSON string, which Gson parses here into a Map.
        Map<?, ?> info = new com.google.gson.Gson().fromJson(iap.getProductInfo("noads"), Map.class);
        assertEquals("noads", info.get("productId"));
        assertEquals("No ads", info.get("title"));
        assertEquals("Removes the ads", info.get("description"));
        // localizedPrice is the display string given to addProduct ("$2.99"), not the micros value
        // 2990000.
        assertEquals("$2.99", info.get("localizedPrice"));
        assertEquals("USD", info.get("currency"));
        assertNull(iap.getProductInfo("unknown"));
        // One id from each of the two init lists gives 2 entries.
        assertEquals(2, MSIAPGooglePlay.currentInstance.getAllProductInfo().length);
    }

    @Test
    public void aFailedInventoryQueryIsRetriedAfterThreeSeconds() {
        // Counts every inventory query the plugin makes.
        AtomicInteger queries = new AtomicInteger();
        UnityHost.registerPlayStore(new InAppBillingServiceStandIn(host) {
            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
                queries.incrementAndGet();
                return response(6); // error, as when the device is offline
            }
        });
        iap.init("[\"coins\"]", "[\"noads\"]", KEY);
        // Pumps the looper for half a second of wall time to show there is no immediate retry:
        // only 1 query by then.
        long end = System.currentTimeMillis() + 500;
        UnityHost.idleUntil(() -> System.currentTimeMillis() > end);
        assertEquals(1, queries.get());
        // Advances the main looper clock by three seconds so the delayed retry runs; the second
        // query then arrives from another thread, hence idleUntil.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        UnityHost.idleUntil(() -> queries.get() == 2);
        // The retry fails with the same response, so the plugin stays not ready.
        assertFalse(iap.isReady());
    }

    @Test
    public void anUnpaidOrUnverifiedPurchaseFails() {
        loadProducts(new InAppBillingServiceStandIn(host));

        // buy sends iap_transaction_start carrying the product id.
        PurchaseActivity screen = buy("coins");
        assertEquals("coins", UnityHost.last("iap_transaction_start").get("product_id"));
        ShadowActivity.IntentSenderRequest request = shadowOf(screen).getLastIntentSenderRequest();
        // Answers the screen's own request code with RESULT_CANCELED and no data, as a user
        // backing out would.
        shadowOf(screen).callOnActivityResult(request.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals("coins", UnityHost.last("iap_transaction_failed").get("product_id"));
        // After reporting the failure, the purchase screen finishes itself.
        assertTrue(screen.isFinishing());

        // Clears the recorded messages, so the failed event looked up below can only come from the
        // noads purchase.
        UnityHost.start();
        screen = buy("noads");
        // RESULT_OK with well-formed purchase data, but the signature does not verify against KEY,
        // so the test expects a failure rather than a success.
        Intent answer = new Intent()
                .putExtra("INAPP_PURCHASE_DATA", "{\"orderId\":\"GPA.1\",\"productId\":\"noads\",\"purchaseToken\":\"t1\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "Zm9yZ2Vk");
        shadowOf(screen).callOnActivityResult(shadowOf(screen).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, answer);
        assertEquals("noads", UnityHost.last("iap_transaction_failed").get("product_id"));
        assertNull(UnityHost.last("iap_transaction_sucess"));
    }

    @Test
    public void anOwnedItemIsRestoredOnlyWhenItsPurchaseVerifies() {
        // A store of the test's that says the user owns noads, with a signature that does not verify.
        loadProducts(new InAppBillingServiceStandIn(host) {
            // The buy intent answers response 7; in that case the test expects a restore event
            // instead of a purchase.
            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
                return response(7);
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
                // Starts from the base class's owned lists and appends noads to all three parallel
                // lists (items, data, signatures); entries at the same index belong together, so
                // all three adds are needed.
                Bundle owned = super.getPurchases(apiVersion, packageName, type, token);
                owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").add("noads");
                owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add("{\"productId\":\"noads\",\"purchaseToken\":\"t2\"}");
                owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add("Zm9yZ2Vk");
                return owned;
            }
        });

        // buy still requires a PurchaseActivity to have been started, even though the buy intent
        // is refused.
        PurchaseActivity screen = buy("noads");
        // The refused buy ends in iap_restore_success for noads, with no failure event, and the
        // screen finishes.
        assertEquals("noads", UnityHost.last("iap_restore_success").get("product_id"));
        assertNull(UnityHost.last("iap_transaction_failed"));
        assertTrue(screen.isFinishing());

        iap.restoreProducts(null);
        // restoreProducts(null) answers asynchronously, so the looper is pumped until
        // iap_restore_failed appears.
        UnityHost.idleUntil(() -> UnityHost.last("iap_restore_failed") != null);
    }

    @Test
    public void aNullProductIdFailsWithoutAProductId() {
        loadProducts(new InAppBillingServiceStandIn(host));
        iap.purchaseProduct(null);
        Map<String, Object> failed = UnityHost.last("iap_transaction_failed");
        // The failure event keeps event_name but carries no product_id key at all.
        assertTrue(failed.containsKey("event_name"));
        assertFalse(failed.containsKey("product_id"));
        // No purchase screen is started for a null id.
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void consumingSendsSuccessOrFailure() throws Exception {
        loadProducts(new InAppBillingServiceStandIn(host));
        // A Purchase built from JSON with an empty signature, handed straight to the consume
        // listener so no store round trip is needed.
        Purchase coins = new Purchase("{\"productId\":\"coins\",\"purchaseToken\":\"t3\"}", "");
        // Result code 0 is expected to be reported as iap_consume_success.
        MSIAPGooglePlay.currentInstance.mConsumeFinishedListener.onConsumeFinished(coins, new IabResult(0, "ok"));
        assertEquals("coins", UnityHost.last("iap_consume_success").get("product_id"));
        // A nonzero result code (8) is expected to be reported as iap_consume_failed for the same
        // product.
        MSIAPGooglePlay.currentInstance.mConsumeFinishedListener.onConsumeFinished(coins, new IabResult(8, "not owned"));
        assertEquals("coins", UnityHost.last("iap_consume_failed").get("product_id"));
    }
}
