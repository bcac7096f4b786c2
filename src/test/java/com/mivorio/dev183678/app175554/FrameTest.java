/*
 * Checks the home screen under Robolectric in three ways. Each of its eight rows starts a screen
 * whose action bar shows the row's text with up enabled. Up from one screen goes back home with
 * clear-top set and finishes that screen. The scrim layout around the list darkens the inset bands
 * it is given. setUp resolves the package's launch intent and builds home from it, so every test
 * starts at the manifest's launcher entry.
 */
package com.mivorio.dev183678.app175554;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class FrameTest {
    private Activity000 home;

    @Before
    public void setUp() throws Exception {
        // Host must be set up before any screen is built, since the screens bind services that
        // Host registers here.
        Host.setUp();
        Activity app = Robolectric.buildActivity(Activity000.class).get();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails early if the launcher entry ever resolves to another class, which would make every
        // later test run against the wrong home.
        assertEquals(Activity000.class.getName(), launch.getComponent().getClassName());
        // setup() runs create, start and resume, so the list is inflated and laid out before a
        // test reads it.
        home = Robolectric.buildActivity(Activity000.class, launch).setup().get();
    }

    private ViewGroup rows() {
        return (ViewGroup) home.findViewById(R.id.list);
    }

    @Test
    public void tappingARowOpensItsScreenWithItsTitleAndUp() throws Exception {
        assertEquals(8, rows().getChildCount());
        for (int i = 0; i < rows().getChildCount(); i++) {
            TextView row = (TextView) rows().getChildAt(i);
            row.performClick();
            // Each click's intent is popped here, so each pass reads only its own row's intent; a
            // row that starts nothing gives null and fails at getComponent.
            Intent intent = shadowOf(home).getNextStartedActivity();
            Class<? extends Activity> screenClass =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // The screen is built from the very intent the row sent, so any extras the row put in
            // reach it as on a device.
            Activity screen = Robolectric.buildActivity(screenClass, intent).setup().get();
            ActionBar bar = screen.getActionBar();
            assertEquals(row.getText().toString(), bar.getTitle().toString());
            assertTrue(screenClass.getName(), (bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        }
    }

    @Test
    public void upReturnsHome() {
        Website697527 screen = Robolectric.buildActivity(Website697527.class).setup().get();
        // Clicking android.R.id.home is how the action bar's up affordance arrives at the screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scrimPaintsOverTheInsetsItIsGiven() {
        View root = home.getWindow().getDecorView();
        ScrimInsetsFrameLayout scrim = (ScrimInsetsFrameLayout) rows().getParent();
        // A top band of 30 and a bottom band of 20 pixels, with no side insets.
        scrim.fitSystemWindows(new Rect(0, 30, 0, 20));
        // A fixed 320x800 layout matches the bitmap size, so the view and bitmap coordinates line
        // up.
        root.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 320, 800);
        Bitmap bitmap = Bitmap.createBitmap(320, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        int[] at = new int[2];
        scrim.getLocationInWindow(at);
        int bottom = at[1] + scrim.getHeight();
        // The window background, 40% black over it in the bands.
        int clear = bitmap.getPixel(2, bottom - 40);
        // Five pixels into the 30-pixel top band, while bottom - 40 lies 20 pixels above the
        // 20-pixel bottom band, outside both bands.
        int top = bitmap.getPixel(2, at[1] + 5);
        assertEquals(top, bitmap.getPixel(2, bottom - 5));
        assertNotEquals(clear, top);
        // Only the blue channel is compared: a clear value of 240 gives 144 after the 0.6 factor,
        // and the tolerance of 2 absorbs rounding in the blend.
        assertEquals((int) ((clear & 0xff) * 0.6f), top & 0xff, 2);
    }
}
