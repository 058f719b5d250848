// Stand-in for the analytics service's tracker: a sent hit is written to the log.
package unnamed;

import android.util.Log;
import java.util.HashMap;
import java.util.Map;

public class vh {
    public static final String TAG = "Analytics";
    private final String trackingId;
    private String screenName;

    vh(String trackingId) {
        this.trackingId = trackingId;
    }

    /** Sets the screen that later hits belong to. */
    public void a(String screenName) {
        this.screenName = screenName;
    }

    /** Sends a hit. */
    public void a(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<>(hit);
        sent.put("screen", screenName);
        Log.i(TAG, trackingId + " " + sent);
    }
}
