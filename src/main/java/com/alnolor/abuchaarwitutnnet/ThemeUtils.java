/*
 * Reads single theme attributes by building a one-entry TypedArray from the context's theme. Each
 * one is recycled in a finally, so it is released even when the lookup throws.
 */
package com.alnolor.abuchaarwitutnnet;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

final class ThemeUtils {
    static int getAttrColor(Context context, int attr) {
        // Falls back to 0, which as a color is fully transparent, when the theme gives no color
        // for attr.
        return getColor(context, attr, 0);
    }

    /**
     * The resource id the theme gives attr, or 0 when it gives none.
     */
    static int getAttrResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    static Context wrapTheme(Context context, int themeRes) {
        // Returns a new wrapper on every call; the theme of the given context is left unchanged.
        return new ContextThemeWrapper(context, themeRes);
    }

    static int getTextColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    static int getSecondaryTextColor(Context context, int fallback) {
        // fallback is used only when the theme gives no textColorSecondary.
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
