/*
 * Stand-in for the host SDK's push module: its handler stands in for the notification display and
 * logs the bundle it is handed.
 */
package com.moengage.push;

import android.content.Context;
import android.os.Bundle;

import com.moengage.core.Logger;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();
    private final PushHandler mPushHandler = new PushHandler();

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public PushHandler getPushHandler() {
        return mPushHandler;
    }

    public static class PushHandler {
        public void handlePushPayload(Context context, Bundle payload) {
            Logger.v("PushHandler handlePushPayload() : " + payload);
        }
    }
}
