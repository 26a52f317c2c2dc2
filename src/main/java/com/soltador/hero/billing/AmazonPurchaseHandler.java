package com.soltador.hero.billing;

import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;

/**
 * The Amazon payment manager that delivers a paid receipt to the game server. AmazonIapManager
 * hands it each receipt that is recorded as paid and not yet fulfilled; the manager calls
 * AmazonIapManager.purchaseSuccess once the server has delivered it.
 */
public interface AmazonPurchaseHandler {
    /**
     * Sends one receipt to the game server. requestId is the Amazon request that the receipt
     * arrived with.
     */
    void processPurchase(Receipt receipt, UserData userData, String requestId, boolean isShowProgress);

    /** The manager's payment state (its existing setState): 9, idle, once Amazon did not take a purchase. */
    void setState(int state);
}
