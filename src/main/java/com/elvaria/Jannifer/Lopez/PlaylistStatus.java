package com.elvaria.Jannifer.Lopez;

/**
 * Progress of a playlist manager's load, expand and save work. The names are persisted and
 * broadcast as strings and parsed back with valueOf, so they must never be renamed.
 */
public enum PlaylistStatus
{
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
