package com.mivorio.dev183678.app175554;

import android.app.Application;
import android.content.Context;

/**
 * The application of the manifest. It keeps itself for the code that has no context of its own
 * (TimelineTask).
 */
public class MivorioApplication extends Application {
    private static MivorioApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static MivorioApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }
}
