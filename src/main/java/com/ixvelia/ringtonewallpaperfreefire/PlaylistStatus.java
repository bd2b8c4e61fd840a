/*
 * Enumerates the states a playlist load, save or expand request can report, from in progress
 * through success, staleness, absence, error and cancellation.
 */
package com.ixvelia.ringtonewallpaperfreefire;

/**
 * Status of a playlist manager's last request. The managers store it by name in their shared
 * preferences and send it as a broadcast extra, so the constant names must not change.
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
    SAVING,
    SAVED,
    ERROR_SAVING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING
}
