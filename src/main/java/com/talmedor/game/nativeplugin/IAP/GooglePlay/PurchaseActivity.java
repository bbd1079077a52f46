/*
 * Hosts the Play purchase flow for one product, using the helper and purchase listener of
 * MSIAPGooglePlay.currentInstance, so that instance must exist before this activity starts. It
 * closes itself when the flow cannot start or when the helper has handled the result.
 */
package com.talmedor.game.nativeplugin.IAP.GooglePlay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.talmedor.game.nativeplugin.IAP.GooglePlay.util.IabHelper;
import com.talmedor.game.nativeplugin.IAP.GooglePlay.util.IabResult;

public class PurchaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String productId = intent.getStringExtra("productId");
        String payLoad = intent.getStringExtra("payload");
        IabHelper iabHelper = MSIAPGooglePlay.currentInstance.getIabHelper();
        IabHelper.OnIabPurchaseFinishedListener listener = MSIAPGooglePlay.currentInstance.getPurchaseFinishedListener();
        // The async flag is cleared so that a leftover operation does not block the launch.
        iabHelper.flagEndAsync();
        try {
            // A false return closes the activity without calling the listener.
            if (!iabHelper.launchPurchaseFlow(this, productId, MSIAPGooglePlay.RC_REQUEST,
                    listener, payLoad)) {
                finish();
            }
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
            // Reports the failure through the same listener a completed flow would use, so
            // MSIAPGooglePlay records a failed transaction.
            listener.onIabPurchaseFinished(new IabResult(4, ""), null);
            finish();
        } catch (NullPointerException e) {
            listener.onIabPurchaseFinished(new IabResult(4, ""), null);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (!MSIAPGooglePlay.currentInstance.getIabHelper().handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        }else {
            // The activity closes only after the helper has handled the result and invoked the
            // listener.
            finish();
        }
    }
}
