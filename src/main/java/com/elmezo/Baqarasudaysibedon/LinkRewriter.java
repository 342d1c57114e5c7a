/*
 * parse wraps a number in a tel: uri built with Uri.fromParts, which encodes it as needed; rewrite
 * and toExternal return the uri they get.
 */
package com.elmezo.Baqarasudaysibedon;

import android.net.Uri;

/**
 * Turns link text into the uri handed to another app. The int arguments are opaque keys of the
 * callers; nothing is read from them.
 */
final class LinkRewriter {
    /** The dial uri of a phone number. */
    static Uri parse(String number, int key) {
        return Uri.fromParts("tel", number, null);
    }

    static Uri rewrite(Uri uri, int key) {
        return uri;
    }

    static Uri toExternal(Uri uri) {
        return uri;
    }
}
