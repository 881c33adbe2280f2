/*
 * Keeps device trigger campaigns in one SQLite table and maps its rows to TriggerMessage objects.
 * A process-wide instance, opened on the application context, reads the distinct trigger events
 * and looks up campaigns by event or by id. It also deletes rows whose expiry has passed and
 * writes back the show count and last show time after a show. Both lookups go through one query
 * helper that orders rows by the autoincrement _id, so campaigns come back in insertion order.
 * Each row is decoded by fromCursor, which parses the two JSON text columns and reads a flag as
 * true only when it is 1.
 */
package com.moengage.addon.trigger;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.Nullable;

import java.util.HashSet;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device trigger campaigns stored on the device, one row a campaign.
 * <br> The host SDK's campaign sync fills the table; this add-on reads it and writes the show state.
 */
class DTDAO extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "MOEDeviceTrigger.db";
    /**
     * Raising this version makes SQLiteOpenHelper call onUpgrade on an existing database file
     * instead of onCreate.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * These names are package-visible, and the test helpers insert rows through them with
     * ContentValues.
     */
    static final String TABLE_NAME = "DEVICE_TRIGGERS";
    static final String _ID = "_id";
    static final String CAMPAIGN_ID = "campaign_id";
    static final String CAMPAIGN_TYPE = "campaign_type";
    static final String TRIGGER_EVENT_NAME = "trigger_event_name";
    static final String CAMPAIGN_PAYLOAD = "campaign_payload";
    static final String PAYLOAD = "payload";
    static final String SHOW_DELAY = "show_delay";
    static final String SHOULD_SHOW_OFFLINE = "should_show_offline";
    static final String SHOULD_IGNORE_DND = "should_ignore_dnd";
    static final String EXPIRY_TIME = "expiry_time";
    static final String MAX_SYNC_DELAY = "max_sync_delay";
    static final String MINIMUM_DELAY = "minimum_delay";
    static final String MAX_COUNT = "max_count";
    static final String SHOW_COUNT = "show_count";
    static final String LAST_SHOW_TIME = "last_show_time";
    static final String IS_ACTIVE = "is_active";

    /**
     * Created on the first getInstance and kept for the process; the tests clear it by reflection
     * between cases.
     */
    private static DTDAO _INSTANCE;

    private DTDAO(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    static DTDAO getInstance(Context context) {
        if (_INSTANCE == null) {
            // Holds the application context rather than the caller's, so an Activity or Service
            // passed in is not kept alive by the process-wide instance.
            _INSTANCE = new DTDAO(context.getApplicationContext());
        }
        return _INSTANCE;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created. campaign_id is UNIQUE, so a second
        // insert with the same id fails. The flag columns hold 0 or 1 and default to 0, except
        // is_active, which defaults to 1. max_count defaults to the value TriggerMessage treats as
        // no limit, so a row stored without a cap is uncapped.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + CAMPAIGN_ID + " TEXT UNIQUE, "
                + CAMPAIGN_TYPE + " TEXT, "
                + TRIGGER_EVENT_NAME + " TEXT, "
                + CAMPAIGN_PAYLOAD + " TEXT, "
                + PAYLOAD + " TEXT, "
                + SHOW_DELAY + " INTEGER DEFAULT 0, "
                + SHOULD_SHOW_OFFLINE + " INTEGER DEFAULT 0, "
                + SHOULD_IGNORE_DND + " INTEGER DEFAULT 0, "
                + EXPIRY_TIME + " INTEGER, "
                + MAX_SYNC_DELAY + " INTEGER, "
                + MINIMUM_DELAY + " INTEGER DEFAULT 0, "
                + MAX_COUNT + " INTEGER DEFAULT -9090909, "
                + SHOW_COUNT + " INTEGER DEFAULT 0, "
                + LAST_SHOW_TIME + " INTEGER DEFAULT 0, "
                + IS_ACTIVE + " INTEGER DEFAULT 1)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * @return the distinct trigger events of the stored campaigns, null when there are none
     */
    @Nullable
    HashSet<String> getTriggerEventsIfAny() {
        HashSet<String> events = new HashSet<>();
        // The leading true is SQL DISTINCT, so each event name comes back once. The cursor is
        // closed by try-with-resources even when reading throws.
        try (Cursor cursor = getReadableDatabase().query(true, TABLE_NAME,
                new String[]{TRIGGER_EVENT_NAME}, null, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                events.add(cursor.getString(0));
            }
        }
        // Null instead of an empty set, so a single null check covers the case of no stored
        // campaigns.
        return events.isEmpty() ? null : events;
    }

    void removeExpiredCampaigns() {
        // The comparison is strict, so a row expiring exactly now is kept, while one expiring a
        // millisecond ago is deleted. A NULL expiry_time never satisfies an SQL less-than, so such
        // rows are not deleted here.
        getWritableDatabase().delete(TABLE_NAME, EXPIRY_TIME + " < ?",
                new String[]{String.valueOf(System.currentTimeMillis())});
    }

    /**
     * @return the campaigns triggered by the event in stored order, null when none
     */
    @Nullable
    LinkedList<TriggerMessage> getCampaignsForEvent(String eventName) throws JSONException {
        // Null rather than an empty list when no row matches. The list is in _id order, which is
        // the order the rows were inserted.
        LinkedList<TriggerMessage> campaigns = query(TRIGGER_EVENT_NAME, eventName);
        return campaigns.isEmpty() ? null : campaigns;
    }

    @Nullable
    TriggerMessage getCampaignById(String campaignId) throws JSONException {
        // campaign_id is UNIQUE, so at most one row matches; null means the row is gone, for
        // example deleted after an alarm for it was set.
        LinkedList<TriggerMessage> campaigns = query(CAMPAIGN_ID, campaignId);
        return campaigns.isEmpty() ? null : campaigns.getFirst();
    }

    void updateCampaignState(TriggerMessage triggerMessage) {
        // Only show_count and last_show_time are written; the rules and is_active stay as stored.
        // An id with no row updates nothing and raises no error.
        ContentValues values = new ContentValues();
        values.put(SHOW_COUNT, triggerMessage.state.showCount);
        values.put(LAST_SHOW_TIME, triggerMessage.state.lastShowTime);
        getWritableDatabase().update(TABLE_NAME, values, CAMPAIGN_ID + " = ?",
                new String[]{triggerMessage.campaignId});
    }

    private LinkedList<TriggerMessage> query(String column, String value) throws JSONException {
        LinkedList<TriggerMessage> campaigns = new LinkedList<>();
        // The column name is concatenated into the selection, and the only callers pass the
        // constants above; the value is bound through the placeholder. Ordering by _id keeps
        // insertion order.
        try (Cursor cursor = getReadableDatabase().query(TABLE_NAME, null, column + " = ?",
                new String[]{value}, null, null, _ID)) {
            while (cursor.moveToNext()) {
                campaigns.add(fromCursor(cursor));
            }
        }
        return campaigns;
    }

    private static TriggerMessage fromCursor(Cursor cursor) throws JSONException {
        // Columns are found by name through getColumnIndexOrThrow, so a missing column throws
        // IllegalArgumentException. Malformed JSON in either payload column throws JSONException,
        // which aborts the whole query rather than skipping the row.
        TriggerMessage message = new TriggerMessage();
        message.campaignId = cursor.getString(cursor.getColumnIndexOrThrow(CAMPAIGN_ID));
        message.campaignType = cursor.getString(cursor.getColumnIndexOrThrow(CAMPAIGN_TYPE));
        message.campaignPayload = toJson(cursor.getString(cursor.getColumnIndexOrThrow(CAMPAIGN_PAYLOAD)));
        message.payload = toJson(cursor.getString(cursor.getColumnIndexOrThrow(PAYLOAD)));
        message.rules.showDelay = cursor.getLong(cursor.getColumnIndexOrThrow(SHOW_DELAY));
        message.rules.shouldShowOffline = cursor.getInt(cursor.getColumnIndexOrThrow(SHOULD_SHOW_OFFLINE)) == 1;
        message.rules.shouldIgnoreDND = cursor.getInt(cursor.getColumnIndexOrThrow(SHOULD_IGNORE_DND)) == 1;
        message.rules.expiryTime = cursor.getLong(cursor.getColumnIndexOrThrow(EXPIRY_TIME));
        message.rules.maxSyncDelay = cursor.getLong(cursor.getColumnIndexOrThrow(MAX_SYNC_DELAY));
        message.rules.minimumDelay = cursor.getLong(cursor.getColumnIndexOrThrow(MINIMUM_DELAY));
        message.rules.maxCount = cursor.getLong(cursor.getColumnIndexOrThrow(MAX_COUNT));
        message.state.showCount = cursor.getLong(cursor.getColumnIndexOrThrow(SHOW_COUNT));
        message.state.lastShowTime = cursor.getLong(cursor.getColumnIndexOrThrow(LAST_SHOW_TIME));
        message.state.isActive = cursor.getInt(cursor.getColumnIndexOrThrow(IS_ACTIVE)) == 1;
        return message;
    }

    @Nullable
    private static JSONObject toJson(@Nullable String text) throws JSONException {
        // A NULL payload column stays null instead of failing the JSON parse.
        return text == null ? null : new JSONObject(text);
    }
}
