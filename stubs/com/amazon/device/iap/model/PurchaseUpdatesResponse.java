// Stand-in for Amazon IAP's PurchaseUpdatesResponse: the user's receipts not yet fulfilled.
package com.amazon.device.iap.model;

import java.util.List;

public final class PurchaseUpdatesResponse {
    /**
     * This stub has only SUCCESSFUL, while the SDK also has FAILED and NOT_SUPPORTED. It also has
     * no hasMore, so results never come in pages.
     */
    public enum RequestStatus {
        SUCCESSFUL
    }

    private final RequestId requestId;
    private final RequestStatus requestStatus;
    private final UserData userData;
    private final List<Receipt> receipts;

    public PurchaseUpdatesResponse(RequestId requestId, RequestStatus requestStatus, UserData userData, List<Receipt> receipts) {
        this.requestId = requestId;
        this.requestStatus = requestStatus;
        this.userData = userData;
        this.receipts = receipts;
    }

    public RequestId getRequestId() {
        return requestId;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public UserData getUserData() {
        return userData;
    }

    public List<Receipt> getReceipts() {
        return receipts;
    }
}
