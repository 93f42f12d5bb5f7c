package com.melvaro.suara.burung.kutilang.mp3;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours from the app's themes.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * @return the resource the theme attribute refers to, or 0 when it is not set
     */
    static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    /**
     * @return the context's theme with the style laid over it
     */
    static Resources.Theme getThemeFor(Context context, int styleId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(styleId, true);
        return theme;
    }

    /**
     * @return the primary text colour of the theme, which contrasts with its background
     */
    static int pickContrast(Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        int color = a.getColor(0, Color.WHITE);
        a.recycle();
        return color;
    }

    /**
     * @return the base colour dimmed for inactive glyphs: less on a dark theme, more on a light one
     */
    static int applyTint(Resources.Theme theme, int baseColor) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{R.attr.isLightTheme});
        boolean light = a.getBoolean(0, false);
        a.recycle();
        return (baseColor & 0x00ffffff) | (light ? 0x61000000 : 0x80000000);
    }

    static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
