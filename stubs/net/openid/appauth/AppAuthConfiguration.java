// Stand-in for AppAuth's AppAuthConfiguration: the browser matcher and connection builder a service is made with.
package net.openid.appauth;

import net.openid.appauth.browser.BrowserMatcher;
import net.openid.appauth.connectivity.ConnectionBuilder;

public class AppAuthConfiguration {
    private final BrowserMatcher browserMatcher;
    private final ConnectionBuilder connectionBuilder;

    private AppAuthConfiguration(BrowserMatcher browserMatcher, ConnectionBuilder connectionBuilder) {
        this.browserMatcher = browserMatcher;
        this.connectionBuilder = connectionBuilder;
    }

    public static class Builder {
        private BrowserMatcher browserMatcher;
        private ConnectionBuilder connectionBuilder;

        public Builder setBrowserMatcher(BrowserMatcher browserMatcher) {
            this.browserMatcher = browserMatcher;
            return this;
        }

        public Builder setConnectionBuilder(ConnectionBuilder connectionBuilder) {
            this.connectionBuilder = connectionBuilder;
            return this;
        }

        public AppAuthConfiguration build() {
            return new AppAuthConfiguration(browserMatcher, connectionBuilder);
        }
    }
}
