/*
 * Small stand-in for the shrunk Android support library class android.support.v4.view.r (a
 * ViewCompat part). The support library ships no usable jar and no shrunk names here, and nothing
 * in the app calls ViewCompat by its full name, so the one member the scrim layouts call is here.
 */
package android.support.v4.view;

import android.view.View;

public final class r {

    /** Invalidates the view on the next animation frame. */
    public static void c(View view) {
        view.postInvalidateOnAnimation();
    }
}
