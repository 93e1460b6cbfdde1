/*
 * Names the stages and outcomes of a playlist manager's load, expand and save work, one constant
 * per reported state.
 */
package com.dev.app.amal.mahire;

/**
 * Status of a playlist manager's last operation, stored by name() in its preferences and sent
 * in its broadcasts: keep these exact names.
 */
public enum PlaylistStatus
{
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
