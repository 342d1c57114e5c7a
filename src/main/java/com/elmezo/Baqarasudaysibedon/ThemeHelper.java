/*
 * Looks up colours and resource ids of theme attributes. getColorAttr and getResourceIdAttr read
 * the context's own theme. obtainTheme builds a separate theme with a style laid over it, and the
 * text-colour methods read that theme. The secondary colour falls back to the primary value the
 * caller passes in.
 */
package com.elmezo.Baqarasudaysibedon;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and styles from themes: the player screens tint their controls with the text
 * colours of the toolbar's theme.
 */
public final class ThemeHelper {
    /** The colour the context's theme gives attr; -1 when it gives none. */
    public static int getColorAttr(Context context, int attr) {
        TypedArray attributes = context.obtainStyledAttributes(new int[]{attr});
        int color = attributes.getColor(0, -1);
        // The array is returned to the platform for reuse, which must happen only after the colour
        // has been read out of it.
        attributes.recycle();
        return color;
    }

    /** The resource id the context's theme gives attr; 0 when it gives none. */
    public static int getResourceIdAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true resolves references, so an attribute that points at another attribute
        // yields the final resource id.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The context's theme with the style resId laid over it. */
    public static Resources.Theme obtainTheme(Context context, int resId) {
        Resources.Theme theme = context.getResources().newTheme();
        // Copying the context's theme first means the style overrides only the attributes it sets,
        // and the context's own theme stays untouched.
        theme.setTo(context.getTheme());
        // Passing true as force lets the style's values replace values the copied theme already
        // holds.
        theme.applyStyle(resId, true);
        return theme;
    }

    /** The theme's primary text colour (black when it has none). */
    public static int getPrimaryColor(Resources.Theme theme) {
        TypedArray attributes = theme.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        int color = attributes.getColor(0, Color.BLACK);
        attributes.recycle();
        return color;
    }

    /** The theme's secondary text colour, or primary when it has none. */
    public static int getSecondaryColor(Resources.Theme theme, int primary) {
        TypedArray attributes = theme.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        int color = attributes.getColor(0, primary);
        attributes.recycle();
        return color;
    }
}
