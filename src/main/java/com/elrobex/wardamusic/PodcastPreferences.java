/*
 * Reads which player type is stored under "PLAYER_TYPE" in the default shared preferences, falling
 * back to STREAM when nothing is stored.
 */
package com.elrobex.wardamusic;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the default shared preferences.
 */
final class PodcastPreferences {
    static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException if the stored name matches no PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}
