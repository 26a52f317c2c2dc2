// Stand-in for AppAuth's ConnectionBuilder: how AppAuth would open its HTTP connections (the stand-ins open none).
package net.openid.appauth.connectivity;

import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;

public interface ConnectionBuilder {
    HttpURLConnection openConnection(Uri uri) throws IOException;
}
