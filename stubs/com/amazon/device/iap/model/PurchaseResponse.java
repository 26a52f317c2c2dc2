// Stand-in for Amazon IAP's PurchaseResponse: the answer to one purchase request (a receipt when paid).
package com.amazon.device.iap.model;

public final class PurchaseResponse {
    /**
     * This stub has only two statuses; the SDK also has INVALID_SKU, ALREADY_PURCHASED and
     * NOT_SUPPORTED.
     */
    public enum RequestStatus {
        SUCCESSFUL, FAILED
    }

    private final RequestId requestId;
    private final RequestStatus requestStatus;
    private final UserData userData;
    private final Receipt receipt;

    public PurchaseResponse(RequestId requestId, RequestStatus requestStatus, UserData userData, Receipt receipt) {
        this.requestId = requestId;
        this.requestStatus = requestStatus;
        this.userData = userData;
        this.receipt = receipt;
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

    public Receipt getReceipt() {
        return receipt;
    }
}
