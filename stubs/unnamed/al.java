// Stand-in for the support library's activity helper: asks for runtime permissions.
package unnamed;

import android.app.Activity;

public class al {
    public static void a(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
