// Stand-in for Amazon IAP's FulfillmentResult.
package com.amazon.device.iap.model;

/**
 * Real IAP also has UNAVAILABLE.
 */
public enum FulfillmentResult {
    FULFILLED
}
