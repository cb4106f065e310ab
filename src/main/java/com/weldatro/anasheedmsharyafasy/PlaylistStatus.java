package com.weldatro.anasheedmsharyafasy;

/**
 * The outcome of the playlist manager's last step. The manager stores the name in shared
 * preferences and reads it back with valueOf, so a constant must not be renamed.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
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
