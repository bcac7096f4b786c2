package com.mivorio.dev183678.app175554;

/**
 * Stand-in for the ad library: it shows no ad, so contentAdLayout stays empty.
 */
public final class AdManager {
    /** The ad mode the screens read: 0, no ads. */
    public static final int adMode = 0;

    private AdManager() {
    }

    /** Would load the ad into contentAdLayout; the stand-in loads none. */
    public static void loadContentAd() {
    }

    /** Would reload the ad shown; the stand-in has none. */
    public static void refresh() {
    }
}
