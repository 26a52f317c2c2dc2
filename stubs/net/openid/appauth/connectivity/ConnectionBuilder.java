// Stand-in for AppAuth's ConnectionBuilder: how AppAuth would open its HTTP connections (the stand-ins open none).
package net.openid.appauth.connectivity;

/**
 * AppAuth's interface declares openConnection(Uri), but this one declares nothing.
 */
public interface ConnectionBuilder {
}
