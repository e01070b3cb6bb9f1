package com.elrobex.wardamusic;

import android.content.Context;

/** SKELETON */
final class ThemeUtil {
    static int getThemeResourceId(Context context, int attr) { return 0; }
    static Context createThemedContext(Context context, int themeId) { return context; }
    static int getTextColor(Context context) { return 0xdfffffff; }
    static int getInactiveColor(Context context, int activeColor) { return activeColor; }
    static int getAttrColor(Context context, int attr) { return 0; }
}
