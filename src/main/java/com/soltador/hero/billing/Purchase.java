package com.soltador.hero.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the in-app billing service reports it: the purchase JSON exactly as received
 * (the game server checks it against the signature) and the fields read from it.
 */
public class Purchase {
    private final String mItemType;
    private final String mOriginalJson;
    private final String mSignature;
    private final String mOrderId;
    private final String mSku;
    private final String mToken;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        // Kept exactly as received because the signature covers this exact string. Re-serialising
        // the JSONObject could change it.
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // optString gives an empty string for a missing field, so these fields are never null.
        // consume rejects an empty token.
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        // "token" is used when present. Otherwise the value falls back to "purchaseToken".
        mToken = o.optString("token", o.optString("purchaseToken"));
    }

    public String getItemType() {
        return mItemType;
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

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
    }
}
