// Stand-in for the support library's activity base: a framework Activity whose a(Toolbar)
// makes the toolbar the action bar.
package unnamed;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

public class ie extends Activity {
    public void a(Toolbar toolbar) {
        setActionBar(toolbar);
    }
}
