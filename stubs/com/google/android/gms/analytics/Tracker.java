// Stand-in for the analytics service's tracker: a sent hit is written to the log.
package com.google.android.gms.analytics;

import android.util.Log;
import java.util.HashMap;
import java.util.Map;

public class Tracker {
    public static final String TAG = "Analytics";
    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /** Sets the screen that later hits belong to. */
    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<>(hit);
        // The SDK names this field "&cd".
        sent.put("screen", screenName);
        Log.i(TAG, trackingId + " " + sent);
    }
}
