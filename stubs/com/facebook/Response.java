/* Stand-in for the Facebook SDK 3.x (not the real SDK): the answer to a Graph request, either a
 * JSON object or an error. */
package com.facebook;

import com.facebook.model.GraphObject;

import org.json.JSONObject;

public class Response {
    private final JSONObject json;
    private final FacebookRequestError error;

    Response(JSONObject json, FacebookRequestError error) {
        this.json = json;
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }

    public GraphObject getGraphObject() {
        return json == null ? null : () -> json;
    }

    @Override
    public String toString() {
        return "{Response: " + (error != null ? error : json) + "}";
    }
}
