/*
 * Finds the theme resource an activity was declared with. It falls back to the application's theme
 * when the context is not an activity, when the activity declares no theme (id 0), or when the
 * package manager does not know its component.
 */
package com.elmezo.Baqarasudaysibedon;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

final class ThemeUtils {
    /** The theme resource id of the context: the activity's own, else the application's. */
    static int getThemeId(Context context) {
        try {
            if (context instanceof Activity) {
                int id = context.getPackageManager().getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
                if (id != 0) {
                    return id;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return context.getApplicationInfo().theme;
    }
}
