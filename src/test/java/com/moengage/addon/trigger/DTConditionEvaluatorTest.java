/*
 * Tests DTConditionEvaluator directly, and tests condition filters through
 * DTController.getCampaignToShown over stored rows. Each conditional campaign uses its own id as
 * its trigger event, so an event name selects exactly one row, and a returned id means its filters
 * passed. The other tests check the order of canShowTriggerMessage's rules, DND windows given as
 * HHMM numbers, the strict global delay and when a payload counts as empty.
 */
package com.moengage.addon.trigger;

import static com.moengage.addon.trigger.Campaigns.DAY;
import static com.moengage.addon.trigger.Campaigns.campaign;
import static com.moengage.addon.trigger.Campaigns.context;
import static com.moengage.addon.trigger.Campaigns.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DTConditionEvaluatorTest {
    private static final String PRICE_OVER_10 =
            "{\"attribute\":\"price\",\"operator\":\"greater_than\",\"value\":10}";
    private static final String COLOUR_IS_RED =
            "{\"attribute\":\"colour\",\"operator\":\"is\",\"value\":\"red\"}";

    private final DTConditionEvaluator evaluator = new DTConditionEvaluator();

    @After
    public void tearDown() throws Exception {
        Campaigns.reset();
    }

    /**
     * operator is either empty or a filter_operator member with a trailing comma, giving
     * {"condition":...} or {"filter_operator":"or","condition":...}.
     */
    private static ContentValues conditional(String campaignId, String operator, String filters) {
        ContentValues values = campaign(campaignId, campaignId);
        values.put(DTDAO.CAMPAIGN_PAYLOAD, "{" + operator + "\"condition\":" + filters + "}");
        return values;
    }

    private static String shownFor(String eventName, String attributes) throws Exception {
        TriggerMessage message = DTController.getInstance(context())
                .getCampaignToShown(eventName, new JSONObject(attributes));
        return message == null ? null : message.campaignId;
    }

    @Test
    public void conditionFilters() throws Exception {
        // Both conditions use the same two filters: price over 10 and colour red.
        String both = "{\"filters\":[" + PRICE_OVER_10 + "," + COLOUR_IS_RED + "]}";
        store(conditional("and", "", both),
                conditional("or", "\"filter_operator\":\"or\",", both),
                conditional("not", "\"filter_operator\":\"not\",", both),
                conditional("empty", "", "{\"filters\":[]}"),
                conditional("missing", "", "{}"));
        // Price 20 passes the first filter and blue fails the second.
        String oneTrue = "{\"price\":20,\"colour\":\"blue\"}";

        // Without filter_operator, both filters must pass.
        assertNull(shownFor("and", oneTrue));
        assertEquals("and", shownFor("and", "{\"price\":20,\"colour\":\"red\"}"));
        assertEquals("or", shownFor("or", oneTrue));
        // Price 5 fails the first filter and there is no colour, so with or nothing passes.
        assertNull(shownFor("or", "{\"price\":5}"));
        // With not, the event that passes both filters is rejected.
        assertNull(shownFor("not", "{\"price\":20,\"colour\":\"red\"}"));
        // An empty filter list passes, while a condition with no filters key does not.
        assertEquals("empty", shownFor("empty", "{}"));
        assertNull(shownFor("missing", "{}"));
    }

    @Test
    public void canShowTriggerMessageChecksInOrder() {
        // Ten days after the epoch, so now minus a day and now plus a day both stay positive.
        long now = 10 * DAY;
        TriggerMessage message = new TriggerMessage();
        // Every other rule passes here, so only the type fails. The maxCount value is the no-limit
        // one, so 100 past shows do not block.
        message.campaignType = "smart";
        message.state.isActive = true;
        message.rules.expiryTime = now + DAY;
        message.rules.maxSyncDelay = DAY;
        message.rules.minimumDelay = DAY;
        message.state.lastShowTime = now - DAY;
        message.rules.maxCount = -9090909;
        message.state.showCount = 100;
        assertFalse(evaluator.canShowTriggerMessage(message, now, now));

        message.campaignType = "general";
        assertTrue(evaluator.canShowTriggerMessage(message, now, now));
        message.state.isActive = false;
        assertFalse(evaluator.canShowTriggerMessage(message, now, now));
        message.state.isActive = true;
        message.rules.expiryTime = now - 1;
        assertFalse(evaluator.canShowTriggerMessage(message, now, now));
        message.rules.expiryTime = now + DAY;
        // With the second argument at now - DAY - 1 the check fails, while 0 lets it pass.
        assertFalse(evaluator.canShowTriggerMessage(message, now - DAY - 1, now));
        assertTrue(evaluator.canShowTriggerMessage(message, 0, now));
        // One millisecond short of the one-day minimum delay since the last show fails; exactly a
        // day, restored below, passes.
        message.state.lastShowTime = now - DAY + 1;
        assertFalse(evaluator.canShowTriggerMessage(message, now, now));
        message.state.lastShowTime = now - DAY;
        // Show count 100 against a cap of 100 fails; a cap of 101 leaves room for one more show.
        message.rules.maxCount = 100;
        assertFalse(evaluator.canShowTriggerMessage(message, now, now));
        message.rules.maxCount = 101;
        assertTrue(evaluator.canShowTriggerMessage(message, now, now));
    }

    @Test
    public void isDNDActive() {
        // over midnight
        assertTrue(evaluator.isDNDActive(2230, 600, 3, 0));
        // The arguments are start and end as HHMM numbers, then the current hour and minute. The
        // start is inclusive, so 22:30 is inside and 22:29 is outside.
        assertTrue(evaluator.isDNDActive(2230, 600, 22, 30));
        assertFalse(evaluator.isDNDActive(2230, 600, 22, 29));
        // 06:01 is one minute past the end of 0600.
        assertFalse(evaluator.isDNDActive(2230, 600, 6, 1));
        assertFalse(evaluator.isDNDActive(2230, 600, 12, 0));
        // same day
        assertTrue(evaluator.isDNDActive(900, 1730, 12, 0));
        assertTrue(evaluator.isDNDActive(900, 1730, 9, 0));
        // 17:31 is one minute past the end of 1730.
        assertFalse(evaluator.isDNDActive(900, 1730, 17, 31));
        assertFalse(evaluator.isDNDActive(900, 1730, 20, 0));
        // same hour
        assertTrue(evaluator.isDNDActive(910, 950, 9, 30));
        // A window inside one hour works too; 9:51 is past 950.
        assertFalse(evaluator.isDNDActive(910, 950, 9, 51));
        assertFalse(evaluator.isDNDActive(910, 950, 10, 30));
        // unset or empty bounds
        assertFalse(evaluator.isDNDActive(-1, 600, 3, 0));
        assertFalse(evaluator.isDNDActive(2230, -1, 23, 0));
        // A zero-length window at 0000 is treated as off rather than as one active minute.
        assertFalse(evaluator.isDNDActive(0, 0, 0, 0));
    }

    @Test
    public void shouldShowTriggerIsStrictAndEmptyPayloadIsNotShown() throws Exception {
        // The arguments are last show time, minimum delay and now. 1500 - 1000 = 500 only equals
        // the delay and fails; 501 passes.
        assertFalse(evaluator.shouldShowTrigger(1000, 500, 1500));
        assertTrue(evaluator.shouldShowTrigger(1000, 500, 1501));

        TriggerMessage message = new TriggerMessage();
        // A null payload and an empty JSON object both count as empty; one key makes the payload
        // non-empty.
        assertTrue(evaluator.isPayloadEmpty(message));
        message.payload = new JSONObject();
        assertTrue(evaluator.isPayloadEmpty(message));
        message.payload.put("gcm_campaign_id", "c1");
        assertFalse(evaluator.isPayloadEmpty(message));
    }
}
