/*
 * Three static helpers that turn a url or an app link into an Intent. openAppLink builds an
 * explicit intent only for a host found in the parent screen's class-name list, so a link can open
 * no other screen.
 */
package com.elmezo.Baqarasudaysibedon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

final class IntentUtils {
    /** Views the url in another app; ActivityNotFoundException reaches the caller. */
    static void openUrlExternally(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // A context other than an Activity has no task to start into, and startActivity from it
        // throws without FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    static Intent createIntent(Uri uri, String scheme) {
        // "smsto" gets ACTION_SENDTO, which opens a message addressed to the uri; any other
        // scheme, null included, gets ACTION_VIEW.
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    /**
     * Opens the screen an app link names, as andromo://SCREEN[/page] : the page goes to
     * Html95943 as its NAVIGATION_PAGE, to Audio338076 as the track to play. False when the link
     * names none of this app's screens.
     */
    static boolean openAppLink(Activity activity, Uri uri) {
        String screen = uri.getHost();
        List<String> screens = Arrays.asList(activity.getResources().getStringArray(R.array.activity_000_classes));
        if (screen == null || !screens.contains(screen)) {
            return false;
        }
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + screen);
        String page = uri.getPath();
        // The path keeps its slash, so length > 1 skips "" and "/". A link with host Audio338076
        // and path "/3" gives AutoPlayTrack 3.
        if (page != null && page.length() > 1) {
            if (screen.equals("Audio338076")) {
                try {
                    intent.putExtra("AutoPlayTrack", Integer.parseInt(page.substring(1)));
                } catch (NumberFormatException e) {
                    // A track page that is not a number, such as "/intro", opens nothing and
                    // returns false.
                    return false;
                }
            } else {
                intent.putExtra("com.elmezo.Baqarasudaysibedon.NAVIGATION_PAGE", page);
            }
        }
        activity.startActivity(intent);
        return true;
    }
}
