/*
 * Posts the current CrashHandler.errorContent as a URL-encoded "msg" form field to the crash-log
 * endpoint built from the domain_pixel string resource. It reads the static client that
 * CrashHandler.init creates, so init must run before this task executes. Any failure is logged
 * under "hero" and the task still returns an empty string.
 */
package com.sdk.platform;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public final class CrashHandlerTask extends AsyncTask<String, String, String> {
    public static DefaultHttpClient client = null;

    @Override
    protected String doInBackground(String... urls) {
        String exceptionPostUrl = Platform.getContext().getString(R.string.domain_pixel) + "/index.php?r=CrashLog/Exception";
        try {
            HttpPost httpPost = new HttpPost(exceptionPostUrl);
            // Turns off Expect: 100-continue, so the body goes out without waiting for an interim
            // server reply.
            httpPost.getParams().setBooleanParameter("http.protocol.expect-continue", false);
            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("msg", CrashHandler.errorContent));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            // The client keeps one connection: the reply is read to the end to free it for the next report.
            EntityUtils.consume(client.execute(httpPost).getEntity());
            return "";
        } catch (Throwable e) {
            Log.e("hero", e.toString());
            return "";
        }
    }

    @Override
    protected void onPostExecute(String result) {
    }
}
