package com.elrobex.wardamusic;

import android.content.Context;

/** SKELETON */
final class ActivityTitles {
    static String getTitle(Context context, int index) { return ""; }
}
