// Stand-in for Amazon IAP's UserData: the store user's id and marketplace.
package com.amazon.device.iap.model;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserData {
    private final String userId;
    private final String marketplace;

    public UserData(String userId, String marketplace) {
        this.userId = userId;
        this.marketplace = marketplace;
    }

    /**
     * This stub has no getMarketplace, unlike the SDK.
     */
    public String getUserId() {
        return userId;
    }

    @Override
    public String toString() {
        try {
            return new JSONObject().put("userId", userId).put("marketplace", marketplace).toString();
        } catch (JSONException e) {
            return userId;
        }
    }
}
