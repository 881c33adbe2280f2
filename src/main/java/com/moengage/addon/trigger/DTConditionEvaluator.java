package com.moengage.addon.trigger;

import android.support.annotation.Nullable;

import com.moengage.core.Logger;

import java.util.HashSet;

/**
 * EvaluateConditions and return results for checks
 */
public class DTConditionEvaluator {
    private static final String TAG = "DTConditionEvaluator";

    /**
     * Determine whether given event name is a device trigger event.
     * <p>
     * An event name matches a event if it is a an event which is a part of at least one device trigger campaign
     * </p>
     *
     * @param triggerEvents Set of device trigger events, may be null
     * @param eventName     eventName to be checked for
     * @return boolean determining if event is a device trigger event
     */
    boolean isDTEvent(@Nullable HashSet<String> triggerEvents, String eventName) {
        // A null set means no trigger events are cached, so every event name is rejected.
        return triggerEvents != null && triggerEvents.contains(eventName);
    }

    /**
     * Determine whether it is allowed to show another trigger message
     *
     * @param lastShowTime      time when mininum delay condition started
     * @param globalMinimumDelay defined minimum delay time
     * @param currentTime       current time when check is being performed
     * @return boolean determining whether it is allowed to show trigger message or not
     */
    boolean shouldShowTrigger(long lastShowTime, long globalMinimumDelay, long currentTime) {
        // The comparison is strict: when exactly globalMinimumDelay has elapsed, showing is still
        // refused.
        return lastShowTime + globalMinimumDelay < currentTime;
    }

    /**
     * Determine whether DND is active or not.
     * <p>
     * DND is active if <br>
     * <p>It has valid start AND end time</p>
     * <p>End time is <b>not</b> equal to start time</p>
     * <p>Current Time is after start AND before end</p>
     *
     * @param dndStartTime   device DndStartTime
     * @param dndEndTime     device DndEndTime
     * @param currentHour    current hour in GMT
     * @param currentMinutes current minute in GMT
     * @return true, if DND is active and false otherwise
     */
    boolean isDNDActive(long dndStartTime, long dndEndTime, int currentHour, int currentMinutes) {
        //error or default case
        if (dndEndTime == -1 || dndStartTime == -1 ||
                (dndStartTime == 0 && dndEndTime == 0) ||
                dndEndTime == dndStartTime) {
            // -1 marks an unset bound, and equal bounds (including 0 and 0) describe no window, so
            // DND is treated as off.
            return false;
        }

        int dndStartTimeHours = 0;
        int dndStartTimeMinutes = 0;

        if (dndStartTime != 0) {
            // Bounds are HHMM numbers: 2230 gives hour 22 and minute 30. The cast applies before
            // the division. A bound of 0 means 00:00.
            dndStartTimeHours = (int) dndStartTime / 100;
            dndStartTimeMinutes = (int) dndStartTime % 100;
        }
        int dndStopTimeHours = 0;
        int dndStopTimeMinutes = 0;
        if (dndEndTime != 0) {
            dndStopTimeHours = (int) dndEndTime / 100;
            dndStopTimeMinutes = (int) dndEndTime % 100;
        }

        // dnd active
        if (dndStartTimeHours > dndStopTimeHours) {
            // This window crosses midnight, e.g. 2200 to 0600. Hours 23 and 3 are inside. Hours 22
            // and 6 are decided by minutes below. Any other hour returns false.
            if (dndStartTimeHours < currentHour || dndStopTimeHours > currentHour) {
                return true;
            } else if (dndStartTimeHours == currentHour) {
                // current time  and dnd start hour is same; validate minutes
                return currentMinutes >= dndStartTimeMinutes;
            } else if (dndStopTimeHours == currentHour) {
                // current time and dnd end hour is same; validate minutes
                return currentMinutes <= dndStopTimeMinutes;
            }
        } else if (dndStartTimeHours < dndStopTimeHours) {
            // This is a same-day window, e.g. 0900 to 1730. Hours 10 through 16 are inside. Hours
            // 9 and 17 are decided by minutes.
            if (currentHour > dndStartTimeHours && currentHour < dndStopTimeHours) {
                return true;
            } else if (dndStartTimeHours == currentHour) {
                // current time  and dnd start hour is same; validate minutes
                return currentMinutes >= dndStartTimeMinutes;
            } else if (dndStopTimeHours == currentHour) {
                // current time  and dnd end hour is same; validate minutes
                return currentMinutes <= dndStopTimeMinutes;
            }
        } else if (dndStartTimeHours == dndStopTimeHours) {
            // 9-9
            //validate minuts
            //if current time and dnd time is same, then validate minutes and return
            return (currentHour == dndStartTimeHours &&
                    currentMinutes >= dndStartTimeMinutes &&
                    currentMinutes <= dndStopTimeMinutes);
        }
        return false;
    }

    /**
     * Determine whether we can show a trigger message
     *
     * @param triggerMessage message to evaluate
     * @return boolean determining whether we can show the trigger message
     */
    boolean canShowTriggerMessage(TriggerMessage triggerMessage, long lastSyncTime, long currentTime) {
        // ONLY ALLOW FOR GENERAL CAMPAIGN
        if (!triggerMessage.campaignType.equals("general")) {
            // Checks run in this order and the first failure decides. Only campaigns of type
            // "general" go further.
            Logger.f(TAG + " canShowTriggerMessage() : " + triggerMessage.campaignId +
                    " is not of type general. Cannot show");
            return false;
        }
        if (!triggerMessage.state.isActive ||
                triggerMessage.rules.expiryTime < currentTime) {
            Logger.f(TAG + " canShowTriggerMessage() : " + triggerMessage.campaignId + " is no longer active cannot show");
            return false;

        } else if (triggerMessage.rules.maxSyncDelay + lastSyncTime < currentTime && lastSyncTime != 0) {
            // This is reached when more than maxSyncDelay has passed since lastSyncTime. A
            // lastSyncTime of 0 never reaches here.
            Logger.f(TAG + " canShowTriggerMessage() : " + triggerMessage.campaignId +
                    " has not been updated in a while. Cannot show without update");
            return false;

        } else if (triggerMessage.rules.minimumDelay + triggerMessage.state.lastShowTime > currentTime) {
            // Unlike shouldShowTrigger, showing is allowed at exactly minimumDelay after
            // lastShowTime.
            Logger.f(TAG + " canShowTriggerMessage() : " + triggerMessage.campaignId + " was shown recently. Cannot show now");
            return false;
            // CHECK MAX COUNT
        } else if (triggerMessage.rules.maxCount != -9090909 && triggerMessage.rules.maxCount <= triggerMessage.state.showCount) {
            // A maxCount of -9090909 bypasses this limit. Otherwise maxCount 3 allows shows only
            // while showCount is 0, 1 or 2.
            Logger.e(TAG + "canShowTriggerMessage() : " + triggerMessage.campaignId
                    + " has been shown maximum number of times. Cannot be shown again");
            return false;
        }

        return true;
    }

    boolean isPayloadEmpty(TriggerMessage triggerMessage) {
        // A payload that is absent or has no keys counts as empty.
        return triggerMessage.payload == null
                || triggerMessage.payload.length() == 0;
    }
}
