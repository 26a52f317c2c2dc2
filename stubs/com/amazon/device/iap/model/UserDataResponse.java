// Stand-in for Amazon IAP's UserDataResponse.
package com.amazon.device.iap.model;

public final class UserDataResponse {
    /**
     * This stub has only SUCCESSFUL; the SDK also has FAILED and NOT_SUPPORTED.
     */
    public enum RequestStatus {
        SUCCESSFUL
    }

    private final RequestStatus requestStatus;
    private final UserData userData;

    public UserDataResponse(RequestStatus requestStatus, UserData userData) {
        this.requestStatus = requestStatus;
        this.userData = userData;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public UserData getUserData() {
        return userData;
    }
}
