/*
 * Holds the fixed free-view period and builds the headers that every API call sends.
 */
package com.tordaren.forinstagram.Helper;

import java.util.HashMap;
import java.util.Map;

public class RequestParams {
    /** Without a view quota, one free story view per this period. */
    public static final long freeViewPeriod = 24L * 60 * 60 * 1000;

    /** The headers every call sends. */
    public static Map<String, String> create() {
        // Returns a new mutable map on each call, so a caller can add headers without changing
        // those of other calls.
        Map<String, String> params = new HashMap<>();
        params.put("User-Agent", "Instagram 10.0.0 Android (ForInstagram)");
        params.put("Accept-Language", "en-US");
        return params;
    }
}
