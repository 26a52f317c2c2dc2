// Stand-in for the Google Play billing library's BillingFlowParams: the product to buy and the order's account id.
package com.android.billingclient.api;

public class BillingFlowParams {
    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            params.skuDetails = skuDetails;
            return this;
        }

        public Builder setObfuscatedAccountId(String accountId) {
            params.obfuscatedAccountId = accountId;
            return this;
        }

        /**
         * Unlike the library, this builds without SkuDetails instead of throwing.
         */
        public BillingFlowParams build() {
            return params;
        }
    }

    SkuDetails skuDetails;
    String obfuscatedAccountId;

    private BillingFlowParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }
}
