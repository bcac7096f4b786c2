package com.mivorio.dev183678.app175554;

/**
 * Where a playlist manager stands with its list. The manager stores the name in its preferences
 * and sends it with its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    /** The file was read and is younger than the max age. */
    FRESH,
    /** The file is older than the max age (or dated in the future) and was not read. */
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
