package com.moengage.addon.trigger;

import android.content.ContentValues;
import android.content.Context;

import com.moengage.core.ConfigurationProvider;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Does the host SDK's part for tests and the example: campaign rows and settings as its sync would
 * write them, and what its push handler and event tracker logged.
 */
class Campaigns {
    static final long DAY = 24 * 60 * 60 * 1000L;

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A general, active campaign for the event, valid for a day, whose payload carries its id
     */
    static ContentValues campaign(String campaignId, String eventName) {
        ContentValues values = new ContentValues();
        values.put(DTDAO.CAMPAIGN_ID, campaignId);
        values.put(DTDAO.CAMPAIGN_TYPE, "general");
        values.put(DTDAO.TRIGGER_EVENT_NAME, eventName);
        values.put(DTDAO.CAMPAIGN_PAYLOAD, "{}");
        values.put(DTDAO.PAYLOAD, "{\"gcm_campaign_id\":\"" + campaignId + "\"}");
        values.put(DTDAO.EXPIRY_TIME, System.currentTimeMillis() + DAY);
        values.put(DTDAO.MAX_SYNC_DELAY, DAY);
        return values;
    }

    static void store(ContentValues... campaigns) {
        for (ContentValues values : campaigns) {
            DTDAO.getInstance(context()).getWritableDatabase().insert(DTDAO.TABLE_NAME, null, values);
        }
    }

    static void setting(String key, long value) {
        context().getSharedPreferences(ConfigurationProvider.PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit().putLong(key, value).commit();
    }

    /**
     * @return the log lines that start with the prefix, such as what the push handler was handed
     */
    static List<String> logged(String prefix) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MoEngage")) {
            if (item.msg.startsWith(prefix)) {
                lines.add(item.msg);
            }
        }
        return lines;
    }

    static List<String> shown() {
        return logged("PushHandler handlePushPayload()");
    }

    /**
     * The singletons outlive one test while the application and its files do not
     */
    static void reset() throws Exception {
        for (Class<?> type : new Class<?>[]{DTController.class, DTDAO.class}) {
            Field instance = type.getDeclaredField("_INSTANCE");
            instance.setAccessible(true);
            if (instance.get(null) instanceof DTDAO) {
                ((DTDAO) instance.get(null)).close();
            }
            instance.set(null, null);
        }
    }
}
