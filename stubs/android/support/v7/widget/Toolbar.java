// Stand-in for the support library's Toolbar (android.support.v7.widget.Toolbar), which no
// registry here serves with its dependencies: the framework's Toolbar under the same name.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Toolbar extends android.widget.Toolbar {
    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
