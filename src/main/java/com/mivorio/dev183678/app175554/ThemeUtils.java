package com.mivorio.dev183678.app175554;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads the current theme: styles named by an attribute, and colours.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The style resource the theme sets for attr (e.g. R.attr.toolbar_theme), or 0 when unset. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    /** The context with the style themeId applied over its theme. */
    public static Context createThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /** The primary text colour of the context's theme, or -1 when it sets none. */
    public static int getTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary, -1);
    }

    /** The tint the theme gives controls (colorControlNormal), or color when it sets none. */
    public static int getTintColor(Context context, int color) {
        return resolveColor(context, android.R.attr.colorControlNormal, color);
    }

    /** The colour the context's theme sets for attr (e.g. R.attr.colorAccent), or -1 when unset. */
    public static int resolveColor(Context context, int attr) {
        return resolveColor(context, attr, -1);
    }

    private static int resolveColor(Context context, int attr, int fallback) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return fallback;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        // A colour state list (e.g. textColorPrimary): its colour for the default state.
        if (value.resourceId != 0) {
            return context.getColorStateList(value.resourceId).getDefaultColor();
        }
        return fallback;
    }
}
