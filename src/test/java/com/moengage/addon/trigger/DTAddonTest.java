/*
 * Drives DTAddon.onEventTracked under Robolectric. It checks the effects on the SQLite table, the
 * preferences, the alarm manager and the logged calls to the push handler and event tracker. Each
 * test stores campaign rows through Campaigns, tracks events with empty attributes and reads the
 * results back. tearDown clears the controller and database singletons, so no test sees the
 * previous test's instances.
 */
package com.moengage.addon.trigger;

import static com.moengage.addon.trigger.Campaigns.DAY;
import static com.moengage.addon.trigger.Campaigns.campaign;
import static com.moengage.addon.trigger.Campaigns.context;
import static com.moengage.addon.trigger.Campaigns.logged;
import static com.moengage.addon.trigger.Campaigns.setting;
import static com.moengage.addon.trigger.Campaigns.shown;
import static com.moengage.addon.trigger.Campaigns.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.moengage.core.ConfigurationProvider;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class DTAddonTest {
    private final DTAddon addon = new DTAddon();

    @After
    public void tearDown() throws Exception {
        // Without this, the cached DTDAO and DTController would carry over from the previous
        // test's application into the next one.
        Campaigns.reset();
    }

    private void track(String eventName) {
        addon.onEventTracked(context(), eventName, new JSONObject());
    }

    private ShadowAlarmManager.ScheduledAlarm alarm() {
        // The earliest alarm still scheduled in the shadow alarm manager.
        return shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
    }

    @Test
    public void firstUseDeletesExpiredCampaignsAndCachesTriggerEvents() throws Exception {
        ContentValues expired = campaign("old", "viewed");
        expired.put(DTDAO.EXPIRY_TIME, System.currentTimeMillis() - 1);
        store(expired, campaign("c1", "added"), campaign("c2", "bought"));

        // No campaign uses this event; the test expects this first use to have deleted the row
        // expired a millisecond ago and loaded the remaining trigger events.
        track("opened");

        assertTrue(DTController.getInstance(context()).getTriggerEvents().containsAll(
                Arrays.asList("added", "bought")));
        assertNull(DTDAO.getInstance(context()).getCampaignById("old"));
        assertNotNull(DTDAO.getInstance(context()).getCampaignById("c1"));
    }

    @Test
    public void eventShowsFirstPassingCampaignAndNothingWithinGlobalMinimumDelay() {
        ContentValues used = campaign("used", "added");
        // A cap of 0 with a show count of 0 makes this row fail its count rule, so c1, the next
        // row by _id, is the first that passes.
        used.put(DTDAO.MAX_COUNT, 0);
        store(used, campaign("c1", "added"), campaign("c2", "added"));
        // A global minimum delay of a day. The test expects the second event, moments after the
        // first show, to show nothing.
        setting(ConfigurationProvider.DT_MINIMUM_DELAY, DAY);

        track("added");
        track("added");

        assertEquals(1, shown().size());
        assertTrue(shown().get(0).contains("gcm_campaign_id=c1"));
    }

    @Test
    public void shownNowWritesStateBack() throws Exception {
        store(campaign("c1", "added"));
        // Taken before tracking, so the stored last show time can be bounded from below.
        long before = System.currentTimeMillis();

        track("added");

        assertEquals(1, shown().size());
        TriggerMessage stored = DTDAO.getInstance(context()).getCampaignById("c1");
        assertEquals(1, stored.state.showCount);
        assertTrue(stored.state.lastShowTime >= before);
        // The campaign row and the global preference are expected to hold the same timestamp.
        assertEquals(stored.state.lastShowTime,
                ConfigurationProvider.getInstance(context()).getDTLastShowTime());
    }

    @Test
    public void showDelaySetsAlarmForIntentService() {
        ContentValues delayed = campaign("c1", "added");
        delayed.put(DTDAO.SHOW_DELAY, 60000);
        store(delayed);
        long before = System.currentTimeMillis();

        track("added");

        assertTrue(shown().isEmpty());
        ShadowAlarmManager.ScheduledAlarm alarm = alarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // RTC_WAKEUP times are wall clock milliseconds, so the trigger time is at least the
        // pre-track time plus the 60000 ms delay.
        assertTrue(alarm.getTriggerAtMs() >= before + 60000);
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(DTIntentService.class.getName(), intent.getComponent().getClassName());
        // These extras are what DTIntentService reads back: the campaign id, the push payload as
        // JSON text and the offline flag.
        assertEquals("c1", intent.getStringExtra("NOTIFICATION_EXTRA"));
        assertEquals("{\"gcm_campaign_id\":\"c1\"}", intent.getStringExtra("NOTIFICATION_PAYLOAD"));
        // Default true, so the assertion passes only when the extra is present and false, as it is
        // with the network up.
        assertFalse(intent.getBooleanExtra("isOffline", true));
    }

    @Test
    public void alarmIntentShowsScheduledCampaignUnlessItIsGone() {
        ContentValues delayed = campaign("c1", "added");
        delayed.put(DTDAO.SHOW_DELAY, 60000);
        store(delayed);
        track("added");
        Intent intent = shadowOf(alarm().operation).getSavedIntent();

        // The first delivery finds the row and shows it. After every row is deleted, the same
        // intent is delivered again and the count stays at 1, so a campaign gone from the table is
        // not shown.
        Robolectric.buildService(DTIntentService.class, intent).create().get().onHandleIntent(intent);
        assertEquals(1, shown().size());

        DTDAO.getInstance(context()).getWritableDatabase().delete(DTDAO.TABLE_NAME, null, null);
        Robolectric.buildService(DTIntentService.class, intent).create().get().onHandleIntent(intent);
        assertEquals(1, shown().size());
    }

    @Test
    public void offlineShowRewritesIdUnlessDNDIsActive() {
        ContentValues offline = campaign("c1", "added");
        offline.put(DTDAO.SHOULD_SHOW_OFFLINE, 1);
        ContentValues ignoresDND = campaign("c2", "bought");
        ignoresDND.put(DTDAO.SHOULD_SHOW_OFFLINE, 1);
        ignoresDND.put(DTDAO.SHOULD_IGNORE_DND, 1);
        store(offline, ignoresDND);
        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        // a window from the hour before to the hour after now, in GMT
        int hour = Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.HOUR_OF_DAY);
        // At hour 14 this stores 1300 and 1500. At hour 0 the start wraps to (0 + 23) % 24 * 100 =
        // 2300 and the end is 100, a window over midnight.
        setting(ConfigurationProvider.DT_DND_START_TIME, (hour + 23) % 24 * 100);
        setting(ConfigurationProvider.DT_DND_END_TIME, (hour + 1) % 24 * 100);

        // c1 does not ignore DND and now is inside the window, so nothing is shown.
        track("added");
        assertTrue(shown().isEmpty());
        // c2 ignores DND and is shown offline. The payload handed to the push handler carries its
        // id with the DTSDK suffix, while the tracked offline event logs the stored payload with
        // the plain id.
        track("bought");

        assertEquals(1, shown().size());
        assertTrue(shown().get(0).contains("shownOffline=true"));
        assertTrue(shown().get(0).contains("gcm_campaign_id=c2DTSDK"));
        assertEquals(1, logged("MoEEventManager trackEvent() : NOTIFICATION_OFFLINE_MOE "
                + "{\"gcm_campaign_id\":\"c2\"}").size());
    }
}
