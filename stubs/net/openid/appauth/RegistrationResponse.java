// Stand-in for AppAuth's RegistrationResponse: no dynamic client registration happens here, so there is never one.
package net.openid.appauth;

public class RegistrationResponse {
    private RegistrationResponse() {}
}
