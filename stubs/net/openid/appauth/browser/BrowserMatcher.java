// Stand-in for AppAuth's BrowserMatcher: which browsers an authorization may use.
package net.openid.appauth.browser;

/**
 * AppAuth's interface declares matches(BrowserDescriptor), but this one declares nothing.
 */
public interface BrowserMatcher {
}
