// Stand-in for AppAuth's DefaultConnectionBuilder: a plain HttpURLConnection for the URI.
package net.openid.appauth.connectivity;

import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public enum DefaultConnectionBuilder implements ConnectionBuilder {
    INSTANCE;

    @Override
    public HttpURLConnection openConnection(Uri uri) throws IOException {
        return (HttpURLConnection) new URL(uri.toString()).openConnection();
    }
}
