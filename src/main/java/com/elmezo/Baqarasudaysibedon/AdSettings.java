/*
 * Names the one ad placement, CONTENT, that screens pass to AdBannerLoader.load.
 */
package com.elmezo.Baqarasudaysibedon;

/**
 * Stand-in for the ad network's settings: only the placement the screens name.
 */
final class AdSettings {
    enum Placement {
        CONTENT
    }
}
