/*
 * Checks IabHelper's guards directly. Once startSetup succeeds against a registered store, a
 * second queryInventoryAsync started while the first is still running must throw
 * IabAsyncInProgressException. handleActivityResult must claim only the request code that
 * launchPurchaseFlow used.
 */
package com.talmedor.game.nativeplugin.IAP.GooglePlay.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.talmedor.game.nativeplugin.UnityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {

    @Test
    public void oneAsyncOperationAtATimeAndOnlyItsOwnRequestCode() throws Exception {
        Activity host = UnityHost.start();
        UnityHost.registerPlayStore(new InAppBillingServiceStandIn(host));
        IabHelper helper = new IabHelper(host, "game-public-key");
        final AtomicReference<IabResult> setup = new AtomicReference<IabResult>();
        // setup::set stores the setup result; the result comes back asynchronously, so the looper
        // is pumped until it is set.
        helper.startSetup(setup::set);
        UnityHost.idleUntil(() -> setup.get() != null);
        assertTrue(setup.get().isSuccess());

        final AtomicReference<Inventory> inventory = new AtomicReference<Inventory>();
        helper.queryInventoryAsync(true, Arrays.asList("coins"), null, (result, inv) -> inventory.set(inv));
        try {
            // Called at once while the first query is still running, so it must throw before its
            // listener could fail the test.
            helper.queryInventoryAsync(true, Arrays.asList("coins"), null, (result, inv) -> fail());
            fail("a second operation started while one runs");
        } catch (IabHelper.IabAsyncInProgressException expected) {
        }
        // Waits for the first query to finish; only then is the helper free for the purchase flow.
        UnityHost.idleUntil(() -> inventory.get() != null);

        final AtomicReference<IabResult> purchase = new AtomicReference<IabResult>();
        // 77 is the requested code; the next line reads the code actually used from the shadow
        // rather than assuming it.
        helper.launchPurchaseFlow(host, "coins", 77, (result, info) -> purchase.set(result), "");
        int requestCode = shadowOf(host).getLastIntentSenderRequest().requestCode;
        // A different code is not claimed and does not reach the purchase listener.
        assertFalse(helper.handleActivityResult(requestCode + 1, Activity.RESULT_CANCELED, null));
        assertTrue(helper.handleActivityResult(requestCode, Activity.RESULT_CANCELED, null));
        // Its own code with RESULT_CANCELED is claimed and delivers a failure result to the
        // listener.
        assertTrue(purchase.get().isFailure());
    }
}
