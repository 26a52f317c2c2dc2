// Stand-in for AppAuth's AppAuthConfiguration: what a service is made with (the stand-in service needs none of it).
package net.openid.appauth;

import net.openid.appauth.browser.BrowserMatcher;
import net.openid.appauth.connectivity.ConnectionBuilder;

public class AppAuthConfiguration {
    public static class Builder {
        /**
         * Both setters ignore their argument here, while AppAuth keeps them for the service.
         */
        public Builder setBrowserMatcher(BrowserMatcher browserMatcher) {
            return this;
        }

        public Builder setConnectionBuilder(ConnectionBuilder connectionBuilder) {
            return this;
        }

        public AppAuthConfiguration build() {
            return new AppAuthConfiguration();
        }
    }
}
