// Stand-in for the ad service's interstitial. Nothing is fetched: a load succeeds at once and
// showing it opens a dialog with a plain placeholder.
package unnamed;

import android.app.AlertDialog;
import android.content.Context;

public class nn {
    private final Context context;
    private String adUnitId = "";
    private nh listener = new nh() { };
    private boolean loaded;

    public nn(Context context) {
        this.context = context;
    }

    public void a(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void a(nh listener) {
        this.listener = listener;
    }

    /** Loads an ad for the request. */
    public void a(nj request) {
        loaded = true;
        listener.c();
    }

    public boolean a() {
        return loaded;
    }

    /** Shows the loaded ad; it is used up. */
    public void b() {
        loaded = false;
        new AlertDialog.Builder(context)
                .setTitle("Ad")
                .setMessage(adUnitId)
                .setPositiveButton("Close", (dialog, which) -> dialog.dismiss())
                .setOnDismissListener(dialog -> listener.a())
                .show();
    }
}
