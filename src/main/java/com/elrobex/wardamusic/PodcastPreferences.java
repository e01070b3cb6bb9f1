package com.elrobex.wardamusic;

import android.content.Context;

/** SKELETON */
final class PodcastPreferences {
    static PlayerType getPlayerType(Context context) { return PlayerType.STREAM; }
}
