/*
 * Stand-in for the host SDK's utilities: only the JSON to Bundle conversion the add-on calls.
 */
package com.moengage.core;

import android.os.Bundle;

import java.util.Iterator;

import org.json.JSONObject;

public final class MoEUtils {
    private MoEUtils() {
    }

    /**
     * @return a Bundle with each key of the JSON and its value as a string, or null where it cannot convert
     */
    public static Bundle jsonToBundle(JSONObject json) {
        if (json == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            bundle.putString(key, String.valueOf(json.opt(key)));
        }
        return bundle;
    }
}
