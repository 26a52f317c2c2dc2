// Stand-in for AppAuth's AuthorizationServiceDiscovery: a discovery document needs the network, so there is never one.
package net.openid.appauth;

public class AuthorizationServiceDiscovery {
    private AuthorizationServiceDiscovery() {}
}
