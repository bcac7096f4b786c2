package com.mivorio.dev183678.app175554;

/**
 * Resource arrays the views read under a name of their own.
 */
public final class AppResources {
    private AppResources() {
    }

    public static final class Styleables {
        /** Index 0 is the drawable painted over the insets (insetForeground). */
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;

        private Styleables() {
        }
    }
}
