// Stand-in for the analytics service's entry point: hands out trackers that log their hits.
package unnamed;

import android.content.Context;

public class ve {
    private static ve instance;

    public static ve a(Context context) {
        if (instance == null) {
            instance = new ve();
        }
        return instance;
    }

    public vh a(String trackingId) {
        return new vh(trackingId);
    }
}
