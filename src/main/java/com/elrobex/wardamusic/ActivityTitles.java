/*
 * Maps a screen's position in the activity_000_titles array to its title, falling back to the app
 * name, so any index, even one past the end of the array, still yields a string.
 */
package com.elrobex.wardamusic;

import android.content.Context;

/** Titles of the screens listed in activity_000_classes. */
final class ActivityTitles {
    private ActivityTitles() {
    }

    // An index outside the list (-1 for an unlisted screen) gives the app name.
    static String getTitle(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        if (index >= 0 && index < titles.length)
            return titles[index];
        return context.getString(R.string.app_name);
    }
}
