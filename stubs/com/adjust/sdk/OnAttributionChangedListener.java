// Stand-in for the Adjust SDK's attribution listener (no attribution server here).
package com.adjust.sdk;

public interface OnAttributionChangedListener {
    void onAttributionChanged(AdjustAttribution attribution);
}
