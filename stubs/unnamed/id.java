// Stand-in for the support library's AlertDialog and its builder, on the framework AlertDialog.
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;

public class id extends AlertDialog {
    protected id(Context context) {
        super(context);
    }

    public static class a {
        private final Context context;
        private CharSequence title, message, positive, negative;
        private DialogInterface.OnClickListener positiveListener, negativeListener;
        private boolean cancelable = true;
        private int iconId;
        private Drawable icon;
        private View view;

        public a(Context context) {
            this.context = context;
        }

        public a a(CharSequence title) { this.title = title; return this; }

        public a a(boolean cancelable) { this.cancelable = cancelable; return this; }

        public a a(int iconId) { this.iconId = iconId; return this; }

        public a a(Drawable icon) { this.icon = icon; return this; }

        public a b(View view) { this.view = view; return this; }

        public a b(CharSequence message) { this.message = message; return this; }

        public a a(CharSequence text, DialogInterface.OnClickListener listener) {
            positive = text;
            positiveListener = listener;
            return this;
        }

        public a b(CharSequence text, DialogInterface.OnClickListener listener) {
            negative = text;
            negativeListener = listener;
            return this;
        }

        public id b() {
            id dialog = new id(context);
            dialog.setTitle(title);
            dialog.setCancelable(cancelable);
            if (icon != null) dialog.setIcon(icon); else if (iconId != 0) dialog.setIcon(iconId);
            if (view != null) dialog.setView(view);
            if (message != null) dialog.setMessage(message);
            if (positive != null) dialog.setButton(BUTTON_POSITIVE, positive, positiveListener);
            if (negative != null) dialog.setButton(BUTTON_NEGATIVE, negative, negativeListener);
            return dialog;
        }

        public id c() {
            id dialog = b();
            dialog.show();
            return dialog;
        }
    }
}
