package com.mivorio.dev183678.app175554;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

/**
 * The base of every screen: it sets the screen's content, the bar with its title and Up to the
 * parent screen, hands the bar's colours to the screen and asks it to load its ad once shown.
 */
public abstract class MivorioActivity extends Activity {

    /** Sets the screen's layout; called by onCreate. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /** Whether the bar shows Up to the parent screen. */
    protected abstract boolean isParentReachable();

    /** The class names of the parent screen. */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isToolbarEnabled()) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        setContentView();
        ActionBar bar = getActionBar();
        if (bar != null && isParentReachable()) {
            bar.setDisplayHomeAsUpEnabled(true);
        }
        // Posted work of a view that is not attached yet runs once it is attached, i.e. once the
        // screen is shown.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing() && !isDestroyed()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /**
     * Runs after the screen's own onCreate, so the views it colours exist. The bar's colour is
     * the theme's colorPrimary and its title colour the text colour of R.attr.toolbar_theme; -1
     * where there is none.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarColor = -1;
        int titleColor = -1;
        if (getActionBar() != null) {
            toolbarColor = ThemeUtils.resolveColor(this, android.R.attr.colorPrimary);
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                titleColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        }
        onToolbarSwatchReady(toolbarColor, titleColor);
    }

    protected void setToolbarTitle(int titleId) {
        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setTitle(titleId);
        }
    }

    /** Hook: the bar's colour and title colour, -1 where there is none. */
    protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
    }

    /** Hook: called once the screen is shown, for the screen to load its ad. */
    public void onDelayedAdLoad() {
    }

    /**
     * For screens that inflate their menu themselves and then hand on. The base has no items of
     * its own, so the flag (false from every caller) adds nothing.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Up goes to the parent screen, which comes back to the front instead of a new one. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            String parent = ParentChecker.findParent(this);
            if (parent != null) {
                Intent intent = new Intent().setClassName(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    /** What the screen keeps across a configuration change; the base keeps nothing. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /** Whether the parent screen named by getParentClassNamesArray() is a screen of this app. */
    public static class ParentChecker {
        /** style names the app's design ("material"); this app has one, so it finds the same parent. */
        public boolean isReachable(MivorioActivity activity, String style) {
            return findParent(activity) != null;
        }

        /** The first of the parent's class names that the app declares as an activity, or null. */
        static String findParent(MivorioActivity activity) {
            String[] names = activity.getParentClassNamesArray();
            if (names == null) {
                return null;
            }
            for (String name : names) {
                try {
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                    return name;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not in this app; try the next name.
                }
            }
            return null;
        }
    }
}
