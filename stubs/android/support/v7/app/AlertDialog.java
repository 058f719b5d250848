// Stand-in for the support library's AlertDialog and its builder, on the framework AlertDialog.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * The support library's AlertDialog extends AppCompatDialog, not the framework AlertDialog. This
 * stub is a framework AlertDialog that the builder fills with the framework's title, icon, view,
 * message and buttons.
 */
public class AlertDialog extends android.app.AlertDialog {
    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private CharSequence title, message, positive, negative;
        private DialogInterface.OnClickListener positiveListener, negativeListener;
        private boolean cancelable = true;
        private int iconId;
        private Drawable icon;
        private View view;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(CharSequence title) { this.title = title; return this; }

        public Builder setCancelable(boolean cancelable) { this.cancelable = cancelable; return this; }

        public Builder setIcon(int iconId) { this.iconId = iconId; return this; }

        public Builder setIcon(Drawable icon) { this.icon = icon; return this; }

        public Builder setView(View view) { this.view = view; return this; }

        public Builder setMessage(CharSequence message) { this.message = message; return this; }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            positive = text;
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            negative = text;
            negativeListener = listener;
            return this;
        }

        public AlertDialog create() {
            AlertDialog dialog = new AlertDialog(context);
            dialog.setTitle(title);
            dialog.setCancelable(cancelable);
            if (icon != null) dialog.setIcon(icon); else if (iconId != 0) dialog.setIcon(iconId);
            if (view != null) dialog.setView(view);
            if (message != null) dialog.setMessage(message);
            if (positive != null) dialog.setButton(BUTTON_POSITIVE, positive, positiveListener);
            if (negative != null) dialog.setButton(BUTTON_NEGATIVE, negative, negativeListener);
            return dialog;
        }

        public AlertDialog show() {
            AlertDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
