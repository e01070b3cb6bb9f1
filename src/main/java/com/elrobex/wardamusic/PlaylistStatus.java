/*
 * States a playlist passes through while loading, expanding and saving, with error and cancelled
 * outcomes.
 */
package com.elrobex.wardamusic;

/** The playlist manager's status, kept in its preferences under the enum name. */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
