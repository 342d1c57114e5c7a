/*
 * Reads Environment's external storage state anew on every call. isReadable accepts a read-write
 * or a read-only mount, while isWritable and isMounted need a read-write one; any other state,
 * such as removed, gives false.
 */
package com.elmezo.Baqarasudaysibedon;

import android.os.Environment;

/**
 * The state of the external storage that holds the audio cache's downloads.
 */
public final class ExternalStorageChecker {

    public static boolean isReadable() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static boolean isWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Mounted for reading and writing; a read-only mount does not count. */
    public static boolean isMounted() {
        return isWritable();
    }
}
