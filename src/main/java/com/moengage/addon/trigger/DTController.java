/*
 * Coordinates device trigger campaigns: it caches trigger event names from the DAO, picks the
 * first stored campaign for an event whose rules and attribute filters pass, then either shows its
 * push payload right away or schedules it with AlarmManager to DTIntentService.
 * showScheduledNotification reloads a campaign by id with a given raw payload for delayed display.
 * Every successful display goes through showPushAndUpdateCounter, which hands the payload to the
 * push handler and then bumps the campaign's show count and last show time in the DAO and
 * configuration. Offline display also checks the GMT do-not-disturb window, tracks an offline
 * event and rewrites the campaign id first.
 */
package com.moengage.addon.trigger;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.moe.pushlibrary.PayloadBuilder;
import com.moe.pushlibrary.utils.MoEHelperConstants;
import com.moengage.core.ConfigurationProvider;
import com.moengage.core.Logger;
import com.moengage.core.MoEEventManager;
import com.moengage.core.MoEUtils;
import com.moengage.core.segmentation.FilterEvaluator;
import com.moengage.push.PushManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * PubSub to communicate and does all heavy work for DTAddon
 * <br> Application will contain one instance of DTController
 */
class DTController {
    private static final String TAG = "DTController";
    /**
     * Created on the first getInstance call and reused afterwards, so the context passed on any
     * later call is ignored.
     */
    private static DTController _INSTANCE;

    private Context mContext;
    private DTDAO dbHandler;
    /**
     * Null when the DAO reports no trigger events; replaced as a whole on every updateDTCache
     * call.
     */
    private HashSet<String> mTriggerEvents;
    private DTConditionEvaluator mConditionEvaluator;

    /**
     * dbHandler must be assigned before updateDTCache runs, because the cache refresh reads
     * trigger events and prunes campaigns through it.
     */
    private DTController(@NonNull Context context) {
        this.mContext = context;
        dbHandler = DTDAO.getInstance(mContext);
        updateDTCache();
        mConditionEvaluator = new DTConditionEvaluator();
    }

    /**
     * Lazy initialized Singleton instance of class
     *
     * @param context any valid android context
     * @return lazy initialized Singleton instance of class
     */
    public static DTController getInstance(Context context) {
        if (_INSTANCE == null) {
            _INSTANCE = new DTController(context);
        }
        return _INSTANCE;
    }

    /**
     * Updates current DTController instance with campaign data from the source, if any
     */
    @WorkerThread
    void updateDTCache() {
        // Any exception is logged and swallowed; if reading trigger events throws, mTriggerEvents
        // keeps its previous value, while a failure in removeExpiredCampaigns leaves the freshly
        // read cache in place.
        try {
            //MAINTAIN CACHE FOR TRIGGER EVENTS
            mTriggerEvents = dbHandler.getTriggerEventsIfAny();
            if (mTriggerEvents != null) {
                Logger.v(TAG + " updateDTCache() : device trigger event " + mTriggerEvents.toString());
            } else {
                Logger.v(TAG + " updateDTCache() : no device trigger events");
            }
            //DELETE ANY EXPIRED CAMPAIGNS AS SOON AS POSSIBLE
            dbHandler.removeExpiredCampaigns();

        } catch (Exception e) {
            Logger.f(TAG + " updateDTCache() : ", e);
        }
    }

    /**
     * Process and evaluates the conditions of the campaigns for the current event.
     * <br/>
     * A campaign without a condition is shown on the trigger event alone.
     *
     * @param currentEventName current event which is being tracked
     * @param eventAttributes  current event attributes which is being tracked
     * @return first trigger message whose conditions are satisfied, or null
     */
    @Nullable
    TriggerMessage getCampaignToShown(String currentEventName, JSONObject eventAttributes) {
        try {
            // A null list means no stored campaign uses this event, so nothing is evaluated.
            LinkedList<TriggerMessage> triggerMessages = dbHandler.getCampaignsForEvent(currentEventName);
            if (triggerMessages == null) {
                return null;
            }
            boolean evaluateResult;

            // Campaigns are tried in the order the DAO returns them and the first one that passes
            // wins, so later matching campaigns are never returned for this event.
            for (TriggerMessage msg : triggerMessages) {
                // The inner try isolates campaigns: a malformed one, for example with no "filters"
                // array, is logged and skipped and the loop continues with the next.
                try {
                    Logger.v(TAG + " getCampaignToShown() : evaluating conditions for campaign id: " + msg.campaignId);
                    msg.dump();
                    // Applies the general-type, active, expiry, sync freshness, per-campaign
                    // minimum delay and max count rules, with the current time read again for each
                    // campaign.
                    if (mConditionEvaluator.canShowTriggerMessage(msg, getLastSyncTime(), System.currentTimeMillis())) {
                        // A campaign whose campaignPayload is null is never returned, even if its
                        // rules pass.
                        if (msg.campaignPayload != null) {
                            if (!msg.campaignPayload.has("condition")) {
                                return msg;
                            } else {

                                // getJSONObject and getJSONArray throw JSONException when the key
                                // is missing, which the inner catch turns into skipping this
                                // campaign.
                                JSONObject condition = msg.campaignPayload.getJSONObject("condition");
                                JSONArray filters = condition.getJSONArray("filters");
                                // The operator is read from the top level of the campaign payload,
                                // not from inside "condition", and defaults to "and".
                                String filterOperator = msg.campaignPayload.optString("filter_operator", "and");

                                if (filters != null) {
                                    // An empty filter list means the trigger event alone is enough
                                    // to show the campaign.
                                    if (filters.length() == 0) {
                                        Logger.v(TAG + " getCampaignToShown() : campaign does not have filters only trigger event will try" +
                                                " to show campaign with id: " + msg.campaignId);
                                        return msg;
                                    }
                                    ArrayList<Boolean> filterConditionArray = new ArrayList<>(filters.length());
                                    for (int i = 0; i < filters.length(); i++) {
                                        JSONObject filter = filters.getJSONObject(i);
                                        // Each filter is evaluated against the tracked event's
                                        // attributes; every filter is evaluated before the
                                        // operator is applied.
                                        FilterEvaluator filterEvaluator = new FilterEvaluator(filter, eventAttributes);
                                        evaluateResult = filterEvaluator.evaluate();
                                        Logger.v(TAG + " getCampaignToShown() : filter evaluation result for filter : " + filter.toString() + "is: " + evaluateResult);
                                        filterConditionArray.add(evaluateResult);
                                    }

                                    // With "and", results [true, true] pass and [true, false]
                                    // fail; with "or", a single true passes. Any other operator
                                    // value matches neither case, so the campaign is skipped and
                                    // the next one is tried.
                                    switch (filterOperator) {
                                        case "and":
                                            if (!filterConditionArray.contains(false)) {
                                                return msg;
                                            }
                                            break;

                                        case "or":
                                            if (filterConditionArray.contains(true)) {
                                                return msg;
                                            }
                                            break;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.f(TAG + "getCampaignToShown() : inside for loop ", e);
                }
            }
        } catch (Exception e) {
            Logger.f(TAG + "getCampaignToShown() : ", e);
        }
        return null;
    }

    /**
     *
     * @param triggerMessage trigger message which needs to be shown or scheduled
     */
    void showOrScheduleNotificationOnline(TriggerMessage triggerMessage) {
        // A null or empty payload means nothing is shown or scheduled; a showDelay of 0 shows now,
        // anything else schedules display showDelay milliseconds later.
        if (mConditionEvaluator.isPayloadEmpty(triggerMessage)) return;
        if (triggerMessage.rules.showDelay == 0)
            showPushAndUpdateCounter(triggerMessage);
        else schedulePushNotification(triggerMessage, false);
    }

    /**
     *
     * @param triggerMessage trigger message which needs to be shown or scheduled offline
     */
    void showOrScheduleNotificationOffline(TriggerMessage triggerMessage)
            throws JSONException {
        // Offline display happens only for campaigns whose rules allow it.
        if (!triggerMessage.rules.shouldShowOffline) return;
        if (mConditionEvaluator.isPayloadEmpty(triggerMessage)) return;
        // The flag is written into the payload before scheduling so it travels with the serialized
        // payload in the alarm intent.
        triggerMessage.payload.put("shownOffline", true);
        if (triggerMessage.rules.showDelay == 0)
            tryShowingNotificationOffline(triggerMessage);
        else
            schedulePushNotification(triggerMessage, true);
    }

    /**
     * Update the counter and last shown time for trigger message
     *
     * @param triggerMessage trigger message which was just shown
     */
    private void updateCampaignState(TriggerMessage triggerMessage) {
        // These values feed the minimum delay and max count checks in canShowTriggerMessage on
        // later events; the last show time is also saved globally in configuration.
        triggerMessage.state.showCount++;
        triggerMessage.state.lastShowTime = System.currentTimeMillis();
        ConfigurationProvider.getInstance(mContext).saveLastDTShowTime(triggerMessage.state.lastShowTime);
        dbHandler.updateCampaignState(triggerMessage);
    }

    void tryShowingNotificationOffline(TriggerMessage triggerMessage) {
        try {
            // Hour and minute are taken in GMT to match isDNDActive, which splits each stored DND
            // value into value/100 hours and value%100 minutes, so 2230 means 22:30.
            Calendar rightNow = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            int currentHour = rightNow.get(Calendar.HOUR_OF_DAY);
            int currentMinutes = rightNow.get(Calendar.MINUTE);
            // An active DND window blocks the notification unless the campaign is marked to ignore
            // DND.
            if (mConditionEvaluator.isDNDActive(getDNDStartTime(), getDNDEndTime(),
                    currentHour, currentMinutes)
                    && !triggerMessage.rules.shouldIgnoreDND) {
                Logger.e(TAG + " tryShowingNotificationOffline() : dnd is active cannot show notification");
                return;
            }
            //change campaign id with DTSDK
            String campaignId = triggerMessage.payload.getString("gcm_campaign_id");
            PayloadBuilder builder = new PayloadBuilder();
            builder.putAttrString("gcm_campaign_id", campaignId);
            // The offline event is tracked with the campaign id as received, before it is
            // rewritten below.
            MoEEventManager.getInstance(mContext).trackEvent(
                    MoEHelperConstants.NOTIFICATION_OFFLINE_MOE, builder.build());

            // The id becomes the original id plus "DTSDK" plus the current milliseconds, so each
            // offline display carries a distinct id.
            triggerMessage.payload.put("gcm_campaign_id",
                    campaignId + "DTSDK" + System.currentTimeMillis());
            showPushAndUpdateCounter(triggerMessage);
        } catch (Exception e) {
            Logger.e(TAG + " tryShowingNotificationOffline() : ", e);
        }
    }

    /**
     * Shows notification on receiving message for scheduled campaign
     *
     * @param campaignId campaignId of the trigger message to be shown
     * @param rawPayload rawPayload of the trigger message to be shown
     */
    void showScheduledNotification(String campaignId, boolean isOffline, String rawPayload) {
        try {
            // The campaign is reloaded so its current rules and state are used, while the payload
            // is replaced with the raw one carried by the scheduled request.
            TriggerMessage triggerMessage = dbHandler.getCampaignById(campaignId);
            if (triggerMessage != null) {
                triggerMessage.payload = new JSONObject(rawPayload);
                if (isOffline)
                    tryShowingNotificationOffline(triggerMessage);
                else showPushAndUpdateCounter(triggerMessage);
            } else {
                Logger.e(TAG + " showScheduledNotification() : did not find campaign with id: " + campaignId);
            }
        } catch (Exception e) {
            Logger.e(TAG + " showScheduledNotification() : ", e);
        }
    }

    /**
     * Show the notification and update its counter
     *
     * @param triggerMessage trigger message ready to be shown
     */
    void showPushAndUpdateCounter(TriggerMessage triggerMessage) {
        try {
            // Expiry is checked again because a delayed display may run after the campaign
            // expired; no other rule is rechecked at this point.
            if (triggerMessage.rules.expiryTime < System.currentTimeMillis()
                    || mConditionEvaluator.isPayloadEmpty(triggerMessage)) {
                Logger.f(TAG + " showPushAndUpdateCounter() : cannot show trigger message" +
                        " for campaign id: " + triggerMessage.campaignId);
                return;
            }
            // A payload that cannot be converted to a Bundle stops display before any state is
            // changed.
            Bundle pushPayload = MoEUtils.jsonToBundle(triggerMessage.payload);
            if (pushPayload == null) {
                Logger.f(TAG + " showPushAndUpdateCounter() : could not convert json to bundle, cannot show campaign " +
                        "for campaign id: " + triggerMessage.campaignId);
                return;
            }
            PushManager.getInstance().getPushHandler().handlePushPayload(mContext, pushPayload);
            // The show count and time are updated only after the push handler returns without
            // throwing.
            updateCampaignState(triggerMessage);
        } catch (Exception e) {
            Logger.f(TAG + " showPushAndUpdateCounter() : ", e);
        }
    }

    /**
     * @param triggerMessage message which needs to be shown
     * @param shownOffline   shown offline
     */
    void schedulePushNotification(TriggerMessage triggerMessage, boolean shownOffline) {
        try {
            Logger.v(TAG + " schedulePushNotification() : will schedule notification for campaign id: " + triggerMessage.campaignId);

            Intent intent = new Intent(mContext, DTIntentService.class);
            intent.putExtra("isOffline", shownOffline);
            intent.putExtra("NOTIFICATION_EXTRA", triggerMessage.campaignId);
            intent.putExtra("NOTIFICATION_PAYLOAD", triggerMessage.payload.toString());
            intent.setAction("ACTION_SHOW_NOTIFICATION");
            //TODO have a better unique id
            int requestCode = (int) System.currentTimeMillis();
            PendingIntent pendingIntent = PendingIntent.getService(mContext, requestCode,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                // RTC_WAKEUP fires at wall-clock time and can wake the device; a showDelay of
                // 60000 fires one minute from now. When no AlarmManager is available nothing is
                // scheduled, yet the scheduled event below is still tracked.
                alarmManager.set(AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + triggerMessage.rules.showDelay, pendingIntent);
            }
            PayloadBuilder builder = new PayloadBuilder();
            builder.putAttrString("campaign_id", triggerMessage.campaignId);
            // Tracked with the unmodified campaign id whenever scheduling reaches this point
            // without throwing.
            MoEEventManager.getInstance(mContext).trackEvent(MoEHelperConstants.DT_CAMPAIGN_SCHEDULED, builder.build());
        } catch (Exception e) {
            Logger.f(TAG + " schedulePushNotification() : ", e);
        }
    }

    /**
     * Returns the cached set from the last updateDTCache, which may be null.
     */
    @Nullable
    HashSet<String> getTriggerEvents() {
        return mTriggerEvents;
    }

    /**
     * Each of these getters reads from ConfigurationProvider on every call rather than caching the
     * value in this class.
     */
    long getGlobalMinimumDelay() {
        return ConfigurationProvider.getInstance(mContext).getDTMinimumDelay();
    }

    long getLastShowTime() {
        return ConfigurationProvider.getInstance(mContext).getDTLastShowTime();
    }

    long getDNDStartTime() {
        return ConfigurationProvider.getInstance(mContext).getDTDNDStartTime();
    }

    /**
     * Together with getDNDStartTime, supplies the window that isDNDActive checks in
     * tryShowingNotificationOffline.
     */
    long getDNDEndTime() {
        return ConfigurationProvider.getInstance(mContext).getDNDEndTime();
    }

    /**
     * Used by getCampaignToShown for the sync freshness rule; a value of 0 makes
     * canShowTriggerMessage skip that rule.
     */
    long getLastSyncTime() {
        return ConfigurationProvider.getInstance(mContext).getDTLastSyncTime();
    }

    public enum NETWORK_CALL_TYPE {
        SYNC_API, USER_IN_SEGMENT
    }
}
