/*
 * Static helpers that resolve theme attributes into resource ids and colours, and wrap a context
 * in another theme.
 */
package com.elrobex.wardamusic;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and themes from theme attributes. */
final class ThemeUtil {
    private ThemeUtil() {
    }

    static int getThemeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows attribute references to the final resource; an unresolved
        // attribute yields 0, which is never a valid resource id.
        if (context.getTheme().resolveAttribute(attr, value, true))
            return value.resourceId;
        return 0;
    }

    static Context createThemedContext(Context context, int themeId) {
        // The wrapper overlays themeId on the base context's resources.
        return new ContextThemeWrapper(context, themeId);
    }

    static int getTextColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    // Half the alpha keeps the inactive controls in the same hue as the active ones.
    static int getInactiveColor(Context context, int activeColor) {
        // For example 0xFF336699 gives alpha 255 / 2 = 127, so the result is 0x7F336699.
        return Color.argb(Color.alpha(activeColor) / 2, Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
    }

    // A colour state list gives its default colour.
    static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        // An attribute the theme leaves unset gives 0, which is fully transparent.
        int color = a.getColor(0, 0);
        // recycle returns the TypedArray to the shared pool, so the array must not be read after
        // this line.
        a.recycle();
        return color;
    }
}
