package com.mivorio.dev137436.app444986;

/**
 * Where a screen's playlist manager is with the playlist; kept by name in the manager's preferences
 */
enum PlaylistStatus
{
    /**
     * The status is stored by name, so renaming a constant makes stored states unreadable.
     */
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
