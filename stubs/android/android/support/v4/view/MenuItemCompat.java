/*
 * Small stand-in for the Android support library class android.support.v4.view.MenuItemCompat.
 * The support library ships no usable jar here; the app calls two members that start and stop the
 * refresh spinner on a menu item, shown as an indeterminate ProgressBar action view.
 */
package android.support.v4.view;

import android.app.ActivityThread;
import android.view.MenuItem;
import android.widget.ProgressBar;

public class MenuItemCompat {

    /** Starts the refresh spinner: the item shows an indeterminate ProgressBar in its place. */
    public static MenuItem startRefreshSpinner(MenuItem item) {
        // A MenuItem does not expose its context, so the spinner is made with the application's.
        ProgressBar spinner = new ProgressBar(ActivityThread.currentApplication());
        spinner.setIndeterminate(true);
        return item.setActionView(spinner);
    }

    /** Stops the refresh spinner: the item shows its icon again. */
    public static MenuItem stopRefreshSpinner(MenuItem item) {
        return item.setActionView(null);
    }
}
