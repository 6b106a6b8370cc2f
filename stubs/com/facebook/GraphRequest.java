// Stand-in for the Facebook SDK's GraphRequest: answers "me" (or the user's id) and "me/permissions" from the current token's account.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken token;
    private final String path;
    private final Callback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken token, String path, Callback callback) {
        this.token = token;
        this.path = path;
        this.callback = callback;
    }

    public static GraphRequest newGraphPathRequest(AccessToken token, String graphPath, Callback callback) {
        return new GraphRequest(token, graphPath, callback);
    }

    public static GraphRequest newMeRequest(AccessToken token, final GraphJSONObjectCallback callback) {
        return new GraphRequest(token, "me", response -> callback.onCompleted(response.getJSONObject(), response));
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Unlike the SDK, whose executeAsync makes a network call and returns a GraphRequestAsyncTask,
     * this stub returns nothing and answers on the main looper from the token's own data.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(execute()));
    }

    private GraphResponse execute() {
        AccessToken current = AccessToken.getCurrentAccessToken();
        if (token == null || current == null || !token.getToken().equals(current.getToken()) || token.isExpired()) {
            return error(190, "Error validating access token");
        }
        String[] parts = path.replaceFirst("^/", "").split("/");
        if (!(parts[0].equals("me") || parts[0].equals(token.getUserId())) || parts.length > 2) {
            return error(803, "Some of the aliases you requested do not exist: " + path);
        }
        try {
            JSONObject json = new JSONObject();
            if (parts.length == 1) {
                for (String field : parameters.getString("fields", "id,name").split(",")) {
                    switch (field.trim()) {
                        case "id": json.put("id", token.getUserId()); break;
                        case "name": json.put("name", token.getName()); break;
                        case "email": if (token.getPermissions().contains("email")) json.put("email", token.getEmail()); break;
                        default: return error(100, "Tried accessing nonexisting field (" + field.trim() + ")");
                    }
                }
            } else if (parts[1].equals("permissions")) {
                JSONArray data = new JSONArray();
                for (String permission : token.getPermissions()) {
                    data.put(new JSONObject().put("permission", permission).put("status", "granted"));
                }
                json.put("data", data);
            } else {
                return error(2500, "Unknown path components: /" + parts[1]);
            }
            return new GraphResponse(json, null);
        } catch (JSONException e) {
            return error(1, e.getMessage());
        }
    }

    private static GraphResponse error(int code, String message) {
        return new GraphResponse(null, new FacebookRequestError(code, message));
    }
}
