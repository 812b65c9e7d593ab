/* Stand-in for the Facebook SDK 3.x (not the real SDK): the JSON object a Graph request returned. */
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {
    JSONObject getInnerJSONObject();
}
