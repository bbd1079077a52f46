/*
 * Binds to the Play Store's billing service, then runs inventory queries, purchases and consumes
 * against it for in-app products. startSetup must finish first, because the other calls use the
 * service stored when the connection arrives. A single mAsyncOperation flag admits one operation
 * at a time. Queries and consumes set it, run their remote calls on a new thread and clear it on
 * the main looper just before their listener runs; a purchase keeps it set from launchPurchaseFlow
 * until handleActivityResult reads the purchase screen's answer. Purchase data passes
 * verifyPurchase before it becomes a Purchase.
 */
package com.talmedor.game.nativeplugin.IAP.GooglePlay.util;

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
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Speaks Google Play's in-app billing service, version 3, for in-app products. One asynchronous
 * operation runs at a time, and listeners are called on the main thread. Every purchase's
 * signature is verified against the game's public key: a purchase that fails is neither handed on
 * as a success nor kept in an inventory.
 */
public class IabHelper {

    /**
     * Response codes from Google Play; the negative codes below are made by this class itself, for
     * failures around a remote call or in what it returns.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    /**
     * Sent as the API version on every service call.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    // getSkuDetails takes at most 20 ids a call
    private static final int SKU_DETAILS_BATCH = 20;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    private final Context mContext;
    private final String mPublicKey;
    /**
     * Bound to the main looper, so results produced on worker threads reach listeners on the main
     * thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private IInAppBillingService mService;
    /**
     * Name of the running operation, or null when none is running; it also goes into the message
     * when a second start is refused.
     */
    private String mAsyncOperation;
    /**
     * Kept between launchPurchaseFlow and handleActivityResult; a non-null mPurchaseListener means
     * a purchase screen is open.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // Holding the application context means the helper keeps no reference to an Activity that
        // is passed in.
        mContext = ctx.getApplicationContext();
        mPublicKey = base64PublicKey;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                mService = IInAppBillingService.Stub.asInterface(binder);
                // Starts as BILLING_UNAVAILABLE, so a null service interface reports unavailable
                // rather than OK.
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (mService != null) {
                        response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    }
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                listener.onIabSetupFinished(new IabResult(response, "Billing setup"));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Cleared on disconnect, so the field no longer refers to a service that has gone.
                mService = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // bindService returns false when no service can be bound; the listener then hears at once,
        // and onServiceConnected will not run for this connection.
        if (!mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable"));
        }
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus, List<String> moreSubsSkus,
                                    final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // Throws before the thread starts when another operation is running, and leaves that
        // operation's flag as it was.
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                // The blocking remote calls run here, on the worker thread.
                final IabResult result = queryInventory(inventory, querySkuDetails, moreItemSkus);
                finishOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // A failed query hands the listener null, not the partly filled inventory.
                        listener.onQueryInventoryFinished(result, result.isSuccess() ? inventory : null);
                    }
                });
            }
        }).start();
    }

    /**
     * Returns whether the purchase screen was started. When it was not, the listener has had the
     * failure.
     */
    public boolean launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
                                      String extraData) throws IabAsyncInProgressException {
        flagStartAsync("launchPurchaseFlow");
        IabResult result;
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buyIntentBundle);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                // The service delivers the purchase screen as a PendingIntent under BUY_INTENT.
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // Saved before the screen starts, since handleActivityResult matches the answer
                // against these two.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                // The async flag stays set here; handleActivityResult clears it when it takes the
                // answer.
                return true;
            }
            result = new IabResult(response, "Unable to buy " + sku);
        } catch (IntentSender.SendIntentException e) {
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send the purchase intent");
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting the purchase");
        }
        // Cleared before the listener is called, so the listener can start another purchase
        // straight away.
        flagEndAsync();
        listener.onIabPurchaseFinished(result, null);
        return false;
    }

    /**
     * Reads the purchase screen's answer. Returns false when the request code is not the one of
     * the purchase flow in progress.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // An answer with another request code, or one arriving when no purchase screen is open, is
        // left for the caller to handle.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the listener runs, so a repeated answer for the same code returns false
        // and the listener is called once per purchase.
        mPurchaseListener = null;
        flagEndAsync();

        IabResult result;
        Purchase purchase = null;
        // A null intent counts as OK here, but the branches below send it to the unknown-response
        // case.
        int response = data == null ? BILLING_RESPONSE_RESULT_OK : getResponseCode(data.getExtras());
        // Order matters: RESULT_CANCELED is reported as a user cancel whatever response code the
        // intent carries.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "Purchase canceled");
        } else if (resultCode != Activity.RESULT_OK || data == null) {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response");
        } else if (response != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response, "Problem purchasing item");
        } else {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            try {
                // Only a verified purchase becomes a Purchase; when the check fails the listener
                // gets null with VERIFICATION_FAILED.
                if (verifyPurchase(purchaseData, signature)) {
                    purchase = new Purchase(purchaseData, signature);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful");
                } else {
                    result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed");
                }
            } catch (JSONException e) {
                // Thrown by the Purchase constructor when INAPP_PURCHASE_DATA is not a JSON
                // object.
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data");
            }
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("consume");
        new Thread(new Runnable() {
            @Override
            public void run() {
                int response;
                try {
                    response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // The service's response is passed on as it is, so a failure code from
                // consumePurchase reaches the listener in result.
                final IabResult result = new IabResult(response, "Consume " + purchase.getSku());
                finishOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }).start();
    }

    public void flagEndAsync() {
        mAsyncOperation = null;
    }

    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        // Any recorded operation blocks a new one, whatever its kind.
        if (mAsyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start " + operation + " while " + mAsyncOperation + " is in progress");
        }
        mAsyncOperation = operation;
    }

    private void finishOnMainThread(final Runnable callback) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The flag is cleared before the callback so the listener can start the next
                // operation, for example a consume for a purchase found in the inventory it just
                // got.
                flagEndAsync();
                callback.run();
            }
        });
    }

    private IabResult queryInventory(Inventory inventory, boolean querySkuDetails, List<String> moreSkus) {
        String packageName = mContext.getPackageName();
        try {
            String continuationToken = null;
            // getPurchases can answer in pages; each page's INAPP_CONTINUATION_TOKEN is sent back
            // until it comes back null or empty.
            do {
                Bundle owned = mService.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, continuationToken);
                int response = getResponseCode(owned);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    return new IabResult(response, "Error querying owned items");
                }
                ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // The two lists run in parallel, entry i of one going with entry i of the other. A
                // purchase whose signature fails is dropped without failing the query.
                for (int i = 0; i < purchases.size(); i++) {
                    if (verifyPurchase(purchases.get(i), signatures.get(i))) {
                        inventory.addPurchase(new Purchase(purchases.get(i), signatures.get(i)));
                    }
                }
                continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
            } while (!TextUtils.isEmpty(continuationToken));

            if (querySkuDetails) {
                // Details are requested for every owned SKU plus the extra SKUs, leaving out
                // duplicates.
                ArrayList<String> skus = new ArrayList<String>(inventory.getAllOwnedSkus());
                if (moreSkus != null) {
                    for (String sku : moreSkus) {
                        if (!skus.contains(sku)) {
                            skus.add(sku);
                        }
                    }
                }
                // Batches of SKU_DETAILS_BATCH: 45 SKUs give the ranges 0–19, 20–39 and 40–44, so
                // three calls; an empty list makes none.
                for (int start = 0; start < skus.size(); start += SKU_DETAILS_BATCH) {
                    Bundle query = new Bundle();
                    query.putStringArrayList("ITEM_ID_LIST",
                            new ArrayList<String>(skus.subList(start, Math.min(start + SKU_DETAILS_BATCH, skus.size()))));
                    Bundle details = mService.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, query);
                    int response = getResponseCode(details);
                    // One failing batch fails the whole query, so details gathered from earlier
                    // batches never reach the caller.
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        return new IabResult(response, "Error querying product details");
                    }
                    for (String json : details.getStringArrayList("DETAILS_LIST")) {
                        inventory.addSkuDetails(new SkuDetails(json));
                    }
                }
            }
            return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful");
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory");
        } catch (JSONException e) {
            return new IabResult(IABHELPER_BAD_RESPONSE, "Bad JSON while refreshing inventory");
        }
    }

    /** SHA1withRSA over the purchase JSON, checked with the game's base64 X.509 public key. */
    private boolean verifyPurchase(String signedData, String signature) {
        // A missing purchase, signature or key verifies nothing, so the purchase is rejected.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(mPublicKey)) {
            return false;
        }
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT))));
            // The check runs over the UTF-8 bytes of the JSON string exactly as received, so any
            // change to that string makes it fail.
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            // a key or signature that does not decode verifies nothing
            return false;
        }
    }

    private static int getResponseCode(Bundle bundle) {
        Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
        // A null bundle, or one without RESPONSE_CODE, counts as OK. The code may be any Number
        // and is read with intValue, so a Long 7 gives 7.
        return code == null ? BILLING_RESPONSE_RESULT_OK : ((Number) code).intValue();
    }
}
