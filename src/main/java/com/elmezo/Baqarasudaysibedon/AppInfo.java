/*
 * Gives the theme's primary colour and the app's launcher label, both looked up from the given
 * context on every call, since nothing is cached.
 */
package com.elmezo.Baqarasudaysibedon;

import android.content.Context;

/**
 * The app's name and theme colour.
 */
public final class AppInfo {
    /** The theme's colorPrimary; -1 when the theme gives none. */
    public static int getThemeColor(Context context) {
        return ThemeHelper.getColorAttr(context, R.attr.colorPrimary);
    }

    /**
     * The app's name as the launcher shows it. themeColor is the caller's theme colour; the name
     * does not depend on it.
     */
    public static String getName(Context context, int themeColor) {
        // loadLabel falls back to the package name when the manifest gives no label.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
