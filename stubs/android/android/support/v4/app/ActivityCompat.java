/*
 * Small stand-in for the Android support library class android.support.v4.app.ActivityCompat.
 * The support library ships no usable jar here (AARs without their R classes), so this file gives
 * the app the runtime-permission members it calls, passed to the platform Activity (API 23+).
 */
package android.support.v4.app;

import android.app.Activity;
import android.support.v4.content.ContextCompat;

public class ActivityCompat extends ContextCompat {

    /** Asks the system for the permissions; the answer comes to onRequestPermissionsResult. */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    /** True when the user denied the permission before and an explanation should come first. */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
