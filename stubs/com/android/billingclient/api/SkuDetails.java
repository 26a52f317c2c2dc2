// Stand-in for the Google Play billing library's SkuDetails: a listed product read from its JSON (productId, price, type).
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String json;
    private final String sku;
    private final String price;
    final String type;

    public SkuDetails(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        this.json = json;
        sku = object.getString("productId");
        price = object.optString("price");
        type = object.optString("type", BillingClient.SkuType.INAPP);
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    @Override
    public String toString() {
        return "SkuDetails: " + json;
    }
}
