/*
 * Stand-in for the host SDK's segmentation filter: checks one event attribute against
 * {"attribute": NAME, "operator": "is" | "greater_than" | "less_than", "value": V}.
 */
package com.moengage.core.segmentation;

import org.json.JSONObject;

public class FilterEvaluator {
    private final JSONObject mFilter;
    private final JSONObject mEventAttributes;

    public FilterEvaluator(JSONObject filter, JSONObject eventAttributes) {
        mFilter = filter;
        mEventAttributes = eventAttributes;
    }

    /**
     * "is" compares as strings, the other two as numbers; a missing attribute or another operator
     * gives false.
     */
    public boolean evaluate() {
        String attribute = mFilter.optString("attribute");
        if (mEventAttributes == null || !mEventAttributes.has(attribute)) {
            return false;
        }
        Object actual = mEventAttributes.opt(attribute);
        Object expected = mFilter.opt("value");
        try {
            switch (mFilter.optString("operator")) {
                case "is":
                    return String.valueOf(actual).equals(String.valueOf(expected));
                case "greater_than":
                    return toDouble(actual) > toDouble(expected);
                case "less_than":
                    return toDouble(actual) < toDouble(expected);
                default:
                    return false;
            }
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static double toDouble(Object value) {
        return Double.parseDouble(String.valueOf(value));
    }
}
