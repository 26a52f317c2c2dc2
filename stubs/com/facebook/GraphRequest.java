// Stand-in for the Facebook SDK's GraphRequest (no network here): without the current token it answers an
// error and no data. For the signed-in user it answers from the friends a test has set (setTestFriends; none by
// default): an ids lookup gives each named friend under its id; a list gives under "data" up to "limit" friends,
// starting after the friend whose id "after" names, and when more follow, "paging" names the page's last friend
// as the next "after".
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private static final Map<String, String> testFriends = new LinkedHashMap<String, String>();

    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final Callback callback;

    /**
     * Only the token and parameters shape the answer here, and graphPath only appears in the error
     * message; the SDK sends the request to that path with that method.
     */
    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
            Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters == null ? new Bundle() : parameters;
        this.callback = callback;
    }

    /** Test hook: the signed-in user's friends, as id, name pairs (none given: no friends). */
    public static void setTestFriends(String... idNamePairs) {
        testFriends.clear();
        for (int i = 0; i + 1 < idNamePairs.length; i += 2) {
            testFriends.put(idNamePairs[i], idNamePairs[i + 1]);
        }
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(execute());
                }
            }
        });
    }

    private GraphResponse execute() {
        // Any token but the current one gives an error here; the SDK sends the request with
        // whatever token it is given.
        if (accessToken == null || accessToken != AccessToken.getCurrentAccessToken()) {
            return new GraphResponse(null, "nobody is signed in to ask for '" + graphPath + "'");
        }
        JSONObject json = new JSONObject();
        try {
            if (parameters.containsKey("ids")) {
                for (String id : parameters.getString("ids").split(",")) {
                    if (testFriends.containsKey(id)) {
                        json.put(id, friend(id));
                    }
                }
            } else {
                List<String> ids = new ArrayList<String>(testFriends.keySet());
                String after = parameters.getString("after");
                int start = after == null ? 0 : ids.contains(after) ? ids.indexOf(after) + 1 : ids.size();
                int end = Math.min(ids.size(), start + Integer.parseInt(parameters.getString("limit")));
                JSONArray data = new JSONArray();
                for (String id : ids.subList(start, end)) {
                    data.put(friend(id));
                }
                json.put("data", data);
                if (end < ids.size()) {
                    json.put("paging", new JSONObject().put("after", ids.get(end - 1)));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return new GraphResponse(json, null);
    }

    private static JSONObject friend(String id) throws JSONException {
        return new JSONObject().put("id", id).put("name", testFriends.get(id));
    }
}
