/*
 * Stand-in for the host SDK's constants: the event names the add-on tracks.
 */
package com.moe.pushlibrary.utils;

public final class MoEHelperConstants {
    public static final String NOTIFICATION_OFFLINE_MOE = "NOTIFICATION_OFFLINE_MOE";
    public static final String DT_CAMPAIGN_SCHEDULED = "DT_CAMPAIGN_SCHEDULED";

    private MoEHelperConstants() {
    }
}
