// Stand-in for the Adjust SDK's AdjustConfig (no attribution server here): keeps what it is given.
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    private final String appToken;
    private final String environment;
    private long[] appSecret;
    private LogLevel logLevel;
    private boolean eventBufferingEnabled;
    private boolean sendInBackground;
    private OnAttributionChangedListener onAttributionChangedListener;
    private OnDeeplinkResponseListener onDeeplinkResponseListener;

    /**
     * This stub ignores the context, unlike the SDK's AdjustConfig, which keeps the application
     * context.
     */
    public AdjustConfig(Context context, String appToken, String environment) {
        this.appToken = appToken;
        this.environment = environment;
    }

    public void setEventBufferingEnabled(boolean enabled) {
        eventBufferingEnabled = enabled;
    }

    public void setSendInBackground(boolean enabled) {
        sendInBackground = enabled;
    }

    public void setAppSecret(long secretId, long info1, long info2, long info3, long info4) {
        appSecret = new long[] { secretId, info1, info2, info3, info4 };
    }

    public void setLogLevel(LogLevel level) {
        logLevel = level;
    }

    public void setOnAttributionChangedListener(OnAttributionChangedListener listener) {
        onAttributionChangedListener = listener;
    }

    // No session is tracked here, so the listener is never called.
    public void setOnSessionTrackingSucceededListener(OnSessionTrackingSucceededListener listener) {
    }

    public void setOnDeeplinkResponseListener(OnDeeplinkResponseListener listener) {
        onDeeplinkResponseListener = listener;
    }

    public String getAppToken() { return appToken; }

    public String getEnvironment() { return environment; }

    public long[] getAppSecret() { return appSecret; }

    public LogLevel getLogLevel() { return logLevel; }

    public boolean isEventBufferingEnabled() { return eventBufferingEnabled; }

    public boolean isSendInBackground() { return sendInBackground; }

    public OnAttributionChangedListener getOnAttributionChangedListener() { return onAttributionChangedListener; }

    public OnDeeplinkResponseListener getOnDeeplinkResponseListener() { return onDeeplinkResponseListener; }
}
