/*
 * Hides any banner layout a screen hands to load, so no ad area shows; a null layout is ignored,
 * and the activity, placement and restart do nothing.
 */
package com.elmezo.Baqarasudaysibedon;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's banner loader: no ad service is built into this app, so the
 * banner area stays empty and hidden.
 */
final class AdBannerLoader {
    static void load(Activity activity, LinearLayout layout, AdSettings.Placement placement) {
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    static void restart() {
    }
}
