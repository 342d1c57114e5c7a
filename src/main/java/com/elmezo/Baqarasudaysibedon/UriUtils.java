/*
 * Classifies and renders link URIs. It spots the app's own screen links by scheme and bundled
 * asset pages by the file scheme plus a path prefix. It also gives the raw string, the
 * scheme-specific part and a percent-decoded form for display.
 */
package com.elmezo.Baqarasudaysibedon;

import android.net.Uri;

final class UriUtils {
    /** The scheme of links that open one of this app's own screens. */
    static final String APP_LINK_SCHEME = "andromo";

    static boolean isAppLink(Uri uri) {
        return APP_LINK_SCHEME.equals(uri.getScheme());
    }

    static String getDisplayText(Uri uri) {
        return uri.toString();
    }

    static String getPhoneNumber(Uri uri) {
        return uri.getSchemeSpecificPart();
    }

    /** Links to the pages shipped in the app's assets. */
    static boolean isInternalLink(Uri uri) {
        // The path is checked for null before startsWith because a file URI may have no path.
        return "file".equals(uri.getScheme()) && uri.getPath() != null && uri.getPath().startsWith("/android_asset/");
    }

    static String formatForDisplay(String text) {
        return Uri.decode(text);
    }
}
