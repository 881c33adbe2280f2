/*
 * Stand-in for the host SDK's event attribute builder: build() returns a JSONObject of what was put.
 */
package com.moe.pushlibrary;

import org.json.JSONException;
import org.json.JSONObject;

public class PayloadBuilder {
    private final JSONObject mAttributes = new JSONObject();

    public PayloadBuilder putAttrString(String name, String value) {
        try {
            mAttributes.put(name, value);
        } catch (JSONException e) {
            // only thrown for a null name, which is then left out
        }
        return this;
    }

    public JSONObject build() {
        return mAttributes;
    }
}
