package com.mivorio.dev183678.app175554;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * What a screen looks up once per instance (its theme) and the app's name.
 */
public final class AppHelper {
    private AppHelper() {
    }

    /**
     * The theme resource the screen runs in: the one the manifest gives the activity, else the
     * application's.
     */
    public static int getThemeId(Activity activity) {
        try {
            return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            return activity.getApplicationInfo().theme;
        }
    }

    /**
     * The app's name as the launcher shows it (the application label). The name is the same in
     * every theme, so themeId does not change it.
     */
    public static String getAppName(Context context, int themeId) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
