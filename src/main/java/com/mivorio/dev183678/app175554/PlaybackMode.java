package com.mivorio.dev183678.app175554;

/**
 * How the radio screens play their tracks. STREAM plays each track from its location as it
 * arrives.
 */
public enum PlaybackMode {
    STREAM
}
