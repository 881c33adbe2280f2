package com.moengage.addon.trigger;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;

/**
 * Started by the alarm that DTController sets for a campaign with a show delay; shows it then.
 */
public class DTIntentService extends IntentService {
    private static final String TAG = "DTIntentService";

    public DTIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (intent == null || !"ACTION_SHOW_NOTIFICATION".equals(intent.getAction())) {
            return;
        }
        DTController.getInstance(this).showScheduledNotification(
                intent.getStringExtra("NOTIFICATION_EXTRA"),
                intent.getBooleanExtra("isOffline", false),
                intent.getStringExtra("NOTIFICATION_PAYLOAD"));
    }
}
