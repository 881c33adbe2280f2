/*
 * Runs the add-on end to end under Robolectric and prints its log to standard output. Three
 * campaigns are stored, and events are tracked for each of them. A scheduled alarm is then
 * delivered by hand, and the network is cut before a last event. Nothing is asserted; the printed
 * log shows which campaigns reached the push handler and when.
 */
package com.moengage.addon.trigger;

import static com.moengage.addon.trigger.Campaigns.campaign;
import static com.moengage.addon.trigger.Campaigns.context;
import static com.moengage.addon.trigger.Campaigns.store;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The add-on as the host SDK drives it: run with mvn -B test -Dtest=DTAddonExample
 */
@RunWith(RobolectricTestRunner.class)
public class DTAddonExample {
    private final DTAddon addon = new DTAddon();

    private void track(String eventName, String attributes) throws Exception {
        // events a moment apart, as a person makes them
        Thread.sleep(5);
        System.out.println("\n== event " + eventName + " " + attributes);
        addon.onEventTracked(context(), eventName, new JSONObject(attributes));
    }

    @Test
    public void run() throws Exception {
        // Sends Robolectric's captured log to standard output, so the add-on's log lines print
        // between the event headers.
        ShadowLog.stream = System.out;
        ContentValues bigCart = campaign("big_cart", "added_to_cart");
        // Only cart events with a price over 100 pass this filter, so the first add with price 50
        // shows nothing and the one with price 150 does.
        bigCart.put(DTDAO.CAMPAIGN_PAYLOAD, "{\"condition\":{\"filters\":"
                + "[{\"attribute\":\"price\",\"operator\":\"greater_than\",\"value\":100}]}}");
        ContentValues reminder = campaign("reminder", "checkout_started");
        // One hour in milliseconds, so checkout_started sets an alarm instead of showing at once.
        reminder.put(DTDAO.SHOW_DELAY, 60 * 60 * 1000);
        ContentValues offline = campaign("come_back", "app_opened");
        // Marks this campaign as allowed to show without a network, for the last event after the
        // network goes off.
        offline.put(DTDAO.SHOULD_SHOW_OFFLINE, 1);
        store(bigCart, reminder, offline);

        track("added_to_cart", "{\"price\":50}");
        track("added_to_cart", "{\"price\":150}");
        track("checkout_started", "{}");

        System.out.println("\n== the reminder's alarm fires");
        AlarmManager alarmManager = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
        // The shadow alarm manager only records alarms. So the saved Intent is pulled from the
        // earliest alarm's PendingIntent and handed straight to the service.
        Intent intent = shadowOf(shadowOf(alarmManager).getNextScheduledAlarm().operation).getSavedIntent();
        Robolectric.buildService(DTIntentService.class, intent).create().get().onHandleIntent(intent);

        System.out.println("\n== the network goes off");
        // A null active network makes isConnected return false, so the next event goes down the
        // offline path.
        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        track("app_opened", "{}");
    }
}
