package com.mivorio.dev183678.app175554;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.mivorio.standin.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric, for the tests and the start command: the stand-in server,
 * media info for what MediaPlayer is given, and the services that the app starts or binds, handed
 * to the real service classes (one instance per class, as on a device).
 */
public final class Host {
    /** How long a played track lasts, in milliseconds, unless a test registers otherwise. */
    public static final int TRACK_MILLIS = 180_000;

    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /** Intents the app only binds with: Robolectric records a bind as a start, a device does not. */
    private static final Set<Intent.FilterComparison> bindOnly = new HashSet<>();
    /** Intents handed on so far: a screen that binds with the intent it started records it twice. */
    private static final Set<Intent> delivered =
            java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    private Host() {
    }

    /**
     * Starts the stand-in server, points twitter4j at it, gives every played data source media
     * info and registers the bound services. Call at the start of each test, before the screen.
     */
    public static void setUp() throws Exception {
        StandInServer.start();
        String base = "http://127.0.0.1:" + StandInServer.PORT + "/";
        System.setProperty("twitter4j.restBaseURL", base + "1.1/");
        System.setProperty("twitter4j.oauth2.tokenURL", base + "oauth2/token");
        services.clear();
        bindOnly.clear();
        delivered.clear();
        ShadowMediaPlayer.setMediaInfoProvider(
                dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 10));
        bind(AudioService.class, AudioService.ACTION_START, AudioService.ACTION_PLAY);
        bind(AudioCacheService.class, (String) null, "com.mivorio.dev183678.app175554.AudioCache.action.START");
    }

    /** Makes a failing track: its data source answers with an error when it is prepared. */
    public static void failing(String url) {
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new java.io.IOException("fail"));
    }

    /** The running instance of a service class, created on first use. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> serviceClass) {
        return (T) controller(serviceClass).get();
    }

    private static ServiceController<? extends Service> controller(Class<? extends Service> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass);
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass, controller);
        }
        return controller;
    }

    /** Registers the service's binder for the intents (by action; null for none) the app binds it with. */
    private static void bind(Class<? extends Service> serviceClass, String... actions) {
        Application app = RuntimeEnvironment.getApplication();
        Service service = service(serviceClass);
        IBinder binder = service.onBind(new Intent(app, serviceClass));
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, serviceClass);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    intent, new ComponentName(app, serviceClass), binder);
            // a screen binds with the PLAY intent it has just started: that start is handed on once
            if (!AudioService.ACTION_PLAY.equals(action)) {
                bindOnly.add(new Intent.FilterComparison(intent));
            }
        }
    }

    /** Hands every started intent to its service and runs what the main looper holds. */
    @SuppressWarnings("unchecked")
    public static void idle() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = app.getNextStartedService();
            if (intent == null) {
                return;
            }
            if (bindOnly.contains(new Intent.FilterComparison(intent)) || !delivered.add(intent)) {
                continue;
            }
            try {
                Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(
                        intent.getComponent().getClassName());
                controller(serviceClass).withIntent(intent).startCommand(0, round + 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Idles, as above, until the condition holds; fails after the given time. */
    public static void waitUntil(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
