/*
 * Builds the launcher activity, Activity000, and when -Dscreen is set finds the row showing that
 * screen's NAME_activity_title string, clicks it and builds the activity named by the intent the
 * click started. It then runs the loopers for the settle time, lays the window out at 720 by 1280,
 * prints the visible texts and page URLs, and draws the window into target/screen-NAME.png, or
 * screen-home.png with no screen given.
 */
package com.mivorio.dev183678.app175554;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (README): starts the app under Robolectric on its launcher, opens the screen
 * that -Dscreen names by tapping it on the home screen, prints the texts shown and writes
 * target/screen-NAME.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Host.setUp();
        Activity screen = Robolectric.buildActivity(Activity000.class).setup().get();
        String name = System.getProperty("screen", "");
        if (!name.isEmpty()) {
            View row = find(screen.getWindow().getDecorView(),
                    screen.getString(screen.getResources().getIdentifier(
                            name + "_activity_title", "string", screen.getPackageName())));
            row.performClick();
            // Robolectric records the started intent without launching it, so the activity is
            // built here with that same intent.
            Intent intent = shadowOf(screen).getNextStartedActivity();
            screen = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                    intent).setup().get();
        }
        // The -Dsettle property sets how long, in milliseconds, the screen runs before drawing;
        // 3000 by default.
        long end = System.currentTimeMillis() + Long.getLong("settle", 3000);
        while (System.currentTimeMillis() < end) {
            Host.idle();
            // the screen's clock runs with the real one, so timers (the playing time) tick
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // Measured and laid out by hand at a fixed size, so drawing has dimensions even though no
        // real display is attached.
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new java.io.File("target").mkdirs();
        String file = "target/screen-" + (name.isEmpty() ? "home" : name) + ".png";
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to " + file);
    }

    /** The clickable view that shows the given text, or the view itself when it is clickable. */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            View clickable = view;
            while (!clickable.isClickable() && clickable.getParent() instanceof View) {
                clickable = (View) clickable.getParent();
            }
            return clickable;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A hidden view is skipped together with its whole subtree; output follows tree order.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof android.webkit.WebView) {
            System.out.println("  [page] " + ((android.webkit.WebView) view).getUrl());
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
