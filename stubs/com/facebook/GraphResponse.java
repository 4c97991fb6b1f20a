/*
 * Stand-in for the Facebook SDK's GraphResponse (not served here).
 */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject object;

    GraphResponse(JSONObject object) {
        this.object = object;
    }

    @Override
    public String toString() {
        return "{Response: " + (object == null ? "error: unknown access token" : object.toString()) + "}";
    }
}
