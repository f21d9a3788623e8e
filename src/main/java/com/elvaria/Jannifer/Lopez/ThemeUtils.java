package com.elvaria.Jannifer.Lopez;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and styles from a context's theme. */
final class ThemeUtils {
    /** The resource an attribute points at (e.g. a style for R.attr.toolbar_theme), or 0. */
    static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context with the given style applied on top of its theme. */
    static Context getThemedContext(Context context, int styleResId) {
        return new ContextThemeWrapper(context, styleResId);
    }

    /** The (active) text colour of a themed context: android:textColorPrimary. */
    static int getContrastColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /** The inactive text colour of a themed context (android:textColorSecondary), or fallback. */
    static int getAccentColor(Context themed, int fallback) {
        return getColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    /** The colour value of a theme attribute, or 0 if it has none. */
    static int getColor(Context context, int attr) {
        return getColor(context, attr, 0);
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
