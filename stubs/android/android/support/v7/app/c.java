/*
 * Small stand-in for the shrunk Android support library class android.support.v7.app.c (the
 * appcompat AlertDialog) and its builder c.a. The support library ships no usable jar and no shrunk
 * names here, and the app calls the builder only by these names, so this gives those members on
 * top of the platform AlertDialog:
 *   b(message) message, a(listener) positive button (OK), b(listener) negative button (Cancel),
 *   a(cancelListener) cancel listener, a() cancelable, a(view) content view, b() create.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {

    c(Context context) {
        super(context);
    }

    public static class a {

        private final Context context;
        private CharSequence message;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener cancelListener;
        private View view;
        private boolean cancelable;

        public a(Context context) {
            this.context = context;
        }

        /** The message shown above the buttons. */
        public a b(CharSequence message) {
            this.message = message;
            return this;
        }

        /** The positive (OK) button; the listener gets DialogInterface.BUTTON_POSITIVE. */
        public a a(DialogInterface.OnClickListener listener) {
            positiveListener = listener;
            return this;
        }

        /** The negative (Cancel) button; the listener gets DialogInterface.BUTTON_NEGATIVE. */
        public a b(DialogInterface.OnClickListener listener) {
            negativeListener = listener;
            return this;
        }

        /** Called when the dialog is cancelled by Back or a touch outside it. */
        public a a(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        /** Makes the dialog cancelable, so Back and a touch outside close it through the cancel listener. */
        public a a() {
            cancelable = true;
            return this;
        }

        /** The view shown as the dialog's content. */
        public a a(View view) {
            this.view = view;
            return this;
        }

        /** Creates the dialog from what was set. */
        public c b() {
            c dialog = new c(context);
            if (message != null)
                dialog.setMessage(message);
            if (view != null)
                dialog.setView(view);
            if (positiveListener != null)
                dialog.setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), positiveListener);
            if (negativeListener != null)
                dialog.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), negativeListener);
            if (cancelable)
                dialog.setCancelable(true);
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
