// Stand-in for AppAuth's AnyBrowserMatcher: any browser will do.
package net.openid.appauth.browser;

public enum AnyBrowserMatcher implements BrowserMatcher {
    INSTANCE
}
