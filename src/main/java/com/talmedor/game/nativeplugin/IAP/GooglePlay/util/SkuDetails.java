/*
 * Parses one DETAILS_LIST entry into fixed fields that the getters return. Missing text fields
 * become empty strings and a missing price_amount_micros becomes 0. Malformed JSON throws
 * JSONException, which queryInventory turns into a bad-response result.
 */
package com.talmedor.game.nativeplugin.IAP.GooglePlay.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as Google Play's getSkuDetails gives them in its DETAILS_LIST.
 */
public class SkuDetails {
    private final String mSku;
    private final String mTitle;
    private final String mDescription;
    private final String mPrice;
    private final long mPriceAmountMicros;
    private final String mPriceCurrencyCode;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.optString("productId");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
        mPrice = o.optString("price");
        // The price in millionths of the currency unit: 990000 stands for 0.99.
        mPriceAmountMicros = o.optLong("price_amount_micros");
        mPriceCurrencyCode = o.optString("price_currency_code");
    }

    public String getSku() {
        return mSku;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getPrice() {
        return mPrice;
    }

    public long getPriceAmountMicros() {
        return mPriceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return mPriceCurrencyCode;
    }
}
