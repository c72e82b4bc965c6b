/*
 * Reads colors and resource ids from a context's theme, and wraps a context in another theme.
 * resolveColor and resolveResourceId ask the theme to resolve the attribute, following references,
 * and return 0 when it is not set; the text color getters read the attribute as a styled attribute
 * and fall back to a given color instead.
 */
package com.renrelin.bts;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

final class ThemeUtils {
    private ThemeUtils() {
    }

    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // A resolved color of 0 is fully transparent, so a caller cannot tell it apart from an
        // unset attribute.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    /**
     * The resource id an attribute of the theme points at, or 0 when it is not set.
     */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context wrapTheme(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    static int getPrimaryTextColor(Context context) {
        return getTextColor(context, android.R.attr.textColorPrimary, 0xFF000000);
    }

    static int getSecondaryTextColor(Context context, int fallback) {
        return getTextColor(context, android.R.attr.textColorSecondary, fallback);
    }

    private static int getTextColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            // Recycling in finally returns the array even when getColor throws.
            a.recycle();
        }
    }
}
