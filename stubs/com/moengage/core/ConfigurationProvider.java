/*
 * Stand-in for the host SDK's settings store: the values the add-on reads, kept in SharedPreferences.
 * The host SDK's settings sync, which is not here, writes the DT_* keys; a run or test writes them.
 */
package com.moengage.core;

import android.content.Context;
import android.content.SharedPreferences;

public class ConfigurationProvider {
    public static final String PREFERENCES_NAME = "pref_moe";
    public static final String DT_LAST_SHOW_TIME = "dt_last_show_time";
    public static final String DT_MINIMUM_DELAY = "dt_minimum_delay";
    public static final String DT_DND_START_TIME = "dt_dnd_start_time";
    public static final String DT_DND_END_TIME = "dt_dnd_end_time";
    public static final String DT_LAST_SYNC_TIME = "dt_last_sync_time";

    private final SharedPreferences mPreferences;

    private ConfigurationProvider(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Each call reads the application's current preferences, so nothing outlives the application.
     */
    public static ConfigurationProvider getInstance(Context context) {
        return new ConfigurationProvider(context);
    }

    public void saveLastDTShowTime(long time) {
        mPreferences.edit().putLong(DT_LAST_SHOW_TIME, time).apply();
    }

    public long getDTLastShowTime() {
        return mPreferences.getLong(DT_LAST_SHOW_TIME, 0);
    }

    public long getDTMinimumDelay() {
        return mPreferences.getLong(DT_MINIMUM_DELAY, 0);
    }

    /**
     * @return DND start as an HHMM number in GMT, -1 when unset
     */
    public long getDTDNDStartTime() {
        return mPreferences.getLong(DT_DND_START_TIME, -1);
    }

    /**
     * @return DND end as an HHMM number in GMT, -1 when unset
     */
    public long getDNDEndTime() {
        return mPreferences.getLong(DT_DND_END_TIME, -1);
    }

    public long getDTLastSyncTime() {
        return mPreferences.getLong(DT_LAST_SYNC_TIME, 0);
    }
}
