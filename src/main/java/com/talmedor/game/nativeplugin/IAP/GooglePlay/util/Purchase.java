/*
 * Parses INAPP_PURCHASE_DATA once into order id, product id and purchase token. It keeps the JSON
 * text and signature exactly as received, so they can be checked or passed on. A string that is
 * not a JSON object throws JSONException, and a missing field becomes an empty string.
 */
package com.talmedor.game.nativeplugin.IAP.GooglePlay.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase as Google Play describes it (INAPP_PURCHASE_DATA), with its signature.
 */
public class Purchase {
    private final String mOriginalJson;
    private final String mSignature;
    private final String mOrderId;
    private final String mSku;
    private final String mToken;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }
}
