// Stand-in for the Adjust SDK's deferred deep link listener (no attribution server here): returns whether Adjust should open the link.
package com.adjust.sdk;

import android.net.Uri;

public interface OnDeeplinkResponseListener {
    boolean launchReceivedDeeplink(Uri deeplink);
}
