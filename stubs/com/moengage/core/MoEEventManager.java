/*
 * Stand-in for the host SDK's event tracker: records a tracked event by logging its name and attributes.
 */
package com.moengage.core;

import android.content.Context;

import org.json.JSONObject;

public class MoEEventManager {
    private static final MoEEventManager INSTANCE = new MoEEventManager();

    public static MoEEventManager getInstance(Context context) {
        return INSTANCE;
    }

    public void trackEvent(String eventName, JSONObject attributes) {
        Logger.v("MoEEventManager trackEvent() : " + eventName + " " + attributes);
    }
}
