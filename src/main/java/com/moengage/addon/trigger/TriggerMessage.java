package com.moengage.addon.trigger;

import com.moengage.core.Logger;

import org.json.JSONObject;

/**
 * A device trigger campaign as stored on the device: its payloads, the rules that decide when it
 * may be shown and the state of its past shows.
 */
class TriggerMessage {
    private static final String TAG = "TriggerMessage";

    String campaignId;
    /**
     * Only "general" campaigns are shown
     */
    String campaignType;
    /**
     * The campaign, with its optional "condition": {"filters": [...]} and "filter_operator"
     */
    JSONObject campaignPayload;
    /**
     * The push payload handed to the push handler, which carries "gcm_campaign_id"
     */
    JSONObject payload;
    Rules rules = new Rules();
    State state = new State();

    static class Rules {
        /**
         * Milliseconds to wait before showing, 0 shows at once
         */
        long showDelay;
        boolean shouldShowOffline;
        boolean shouldIgnoreDND;
        long expiryTime;
        long maxSyncDelay;
        long minimumDelay;
        /**
         * -9090909 means no limit
         */
        long maxCount;
    }

    static class State {
        long showCount;
        long lastShowTime;
        boolean isActive;
    }

    void dump() {
        Logger.v(TAG + " dump() : campaignId: " + campaignId + " campaignType: " + campaignType
                + " campaignPayload: " + campaignPayload + " payload: " + payload
                + " showDelay: " + rules.showDelay + " shouldShowOffline: " + rules.shouldShowOffline
                + " shouldIgnoreDND: " + rules.shouldIgnoreDND + " expiryTime: " + rules.expiryTime
                + " maxSyncDelay: " + rules.maxSyncDelay + " minimumDelay: " + rules.minimumDelay
                + " maxCount: " + rules.maxCount + " showCount: " + state.showCount
                + " lastShowTime: " + state.lastShowTime + " isActive: " + state.isActive);
    }
}
