// Stand-in for the Google Play billing library's AccountIdentifiers: the obfuscated account id a purchase carries.
package com.android.billingclient.api;

/**
 * No profile id here, unlike the library.
 */
public class AccountIdentifiers {
    private final String obfuscatedAccountId;

    AccountIdentifiers(String obfuscatedAccountId) {
        this.obfuscatedAccountId = obfuscatedAccountId;
    }

    public String getObfuscatedAccountId() {
        return obfuscatedAccountId;
    }
}
