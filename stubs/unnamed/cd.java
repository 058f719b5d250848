// Stand-in for the support library's context helpers, handing on to the framework.
package unnamed;

import android.content.Context;
import java.io.File;

public class cd {
    public static File[] a(Context context, String type) {
        return context.getExternalFilesDirs(type);
    }

    public static int b(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
