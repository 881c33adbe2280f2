package com.moengage.addon.trigger;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.WorkerThread;

import com.moengage.core.Logger;

import org.json.JSONObject;

/**
 * Entry point of the device trigger add-on: the host SDK calls it for each event the app tracks.
 */
public class DTAddon {
    private static final String TAG = "DTAddon";

    private final DTConditionEvaluator mConditionEvaluator = new DTConditionEvaluator();

    /**
     * Shows, schedules or shows offline the first campaign of this event that passes its rules
     * and filters, if any.
     *
     * @param context         any valid android context
     * @param eventName       name of the event being tracked
     * @param eventAttributes attributes of the event being tracked
     */
    @WorkerThread
    public void onEventTracked(Context context, String eventName, JSONObject eventAttributes) {
        try {
            DTController controller = DTController.getInstance(context);
            if (!mConditionEvaluator.isDTEvent(controller.getTriggerEvents(), eventName)
                    || !mConditionEvaluator.shouldShowTrigger(controller.getLastShowTime(),
                    controller.getGlobalMinimumDelay(), System.currentTimeMillis())) {
                return;
            }
            TriggerMessage triggerMessage = controller.getCampaignToShown(eventName, eventAttributes);
            if (triggerMessage == null) {
                Logger.v(TAG + " onEventTracked() : no campaign to show for event: " + eventName);
                return;
            }
            if (isConnected(context)) {
                controller.showOrScheduleNotificationOnline(triggerMessage);
            } else {
                controller.showOrScheduleNotificationOffline(triggerMessage);
            }
        } catch (Exception e) {
            Logger.f(TAG + " onEventTracked() : ", e);
        }
    }

    private boolean isConnected(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager == null ? null : manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
