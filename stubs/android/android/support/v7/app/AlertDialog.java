/*
 * Small stand-in for the Android support library class android.support.v7.app.AlertDialog (the
 * appcompat AlertDialog) and its Builder. The support library ships no usable jar here, so this
 * gives the builder members that the app calls on top of the platform AlertDialog.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog {

    AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {

        private final Context context;
        private CharSequence message;
        private int positiveText;
        private DialogInterface.OnClickListener positiveListener;
        private int negativeText;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener cancelListener;
        private View view;
        private boolean cancelable;

        public Builder(Context context) {
            this.context = context;
        }

        /** The message shown above the buttons. */
        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        /** The positive button; the listener gets DialogInterface.BUTTON_POSITIVE. */
        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            positiveText = textId;
            positiveListener = listener;
            return this;
        }

        /** The negative button; the listener gets DialogInterface.BUTTON_NEGATIVE. */
        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            negativeText = textId;
            negativeListener = listener;
            return this;
        }

        /** Called when the dialog is cancelled by Back or a touch outside it. */
        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        /** Whether Back and a touch outside close the dialog through the cancel listener. */
        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /** The view shown as the dialog's content. */
        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        /** Creates the dialog from what was set. */
        public AlertDialog create() {
            AlertDialog dialog = new AlertDialog(context);
            if (message != null)
                dialog.setMessage(message);
            if (view != null)
                dialog.setView(view);
            if (positiveListener != null)
                dialog.setButton(BUTTON_POSITIVE, context.getText(positiveText), positiveListener);
            if (negativeListener != null)
                dialog.setButton(BUTTON_NEGATIVE, context.getText(negativeText), negativeListener);
            if (cancelable)
                dialog.setCancelable(true);
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
