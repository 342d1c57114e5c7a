/*
 * Reads activity_000_titles from resources on every call and indexes it. For -1, and for any index
 * at or past the array's length, it falls back instead of throwing.
 */
package com.elmezo.Baqarasudaysibedon;

import android.content.Context;

/**
 * The titles of the parent screen's (activity_000) entries.
 */
public final class ParentActivityNames
{
    /**
     * Returns the title at the index passed, or "" when the parent has no entry there.
     */
    public static String get(Context context, int index)
    {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        if (index < 0 || index >= titles.length)
        {
            return "";
        }
        return titles[index];
    }
}
