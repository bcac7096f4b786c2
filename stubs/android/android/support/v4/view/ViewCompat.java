/*
 * Small stand-in for the Android support library class android.support.v4.view.ViewCompat. The
 * support library ships no usable jar here, so the one member the scrim layouts call is here.
 */
package android.support.v4.view;

import android.view.View;

public final class ViewCompat {

    /** Invalidates the view on the next animation frame. */
    public static void postInvalidateOnAnimation(View view) {
        view.postInvalidateOnAnimation();
    }
}
