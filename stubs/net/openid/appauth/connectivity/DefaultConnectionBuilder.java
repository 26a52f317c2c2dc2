// Stand-in for AppAuth's DefaultConnectionBuilder: the connection builder a configuration names by default.
package net.openid.appauth.connectivity;

public enum DefaultConnectionBuilder implements ConnectionBuilder {
    INSTANCE
}
