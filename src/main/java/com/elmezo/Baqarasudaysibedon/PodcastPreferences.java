/*
 * Shows the preference screen built from R.xml.podcast_preferences, which writes into the default
 * shared preferences. getPlayMode reads the same key back and turns it into a PlayMode.
 */
package com.elmezo.Baqarasudaysibedon;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

/**
 * The podcast settings, opened from the episode menu: the play mode, stream or download first.
 * The screens read the choice back through getPlayMode.
 */
public class PodcastPreferences extends Activity {
    /**
     * Must equal the key of the play-mode preference in R.xml.podcast_preferences, since that
     * preference writes here and getPlayMode reads here.
     */
    static final String KEY_PLAY_MODE = "podcast_play_mode";

    public static class PodcastPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.podcast_preferences);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the fragment manager restores the fragment itself; adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new PodcastPreferenceFragment())
                    .commit();
        }
    }

    /** The chosen play mode; STREAM until one is chosen. */
    public static PlayMode getPlayMode(Context context) {
        String mode = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAY_MODE, PlayMode.STREAM.name());
        // valueOf throws IllegalArgumentException for any stored string that is not exactly a
        // PlayMode constant name, so the preference's entry values must be those names.
        return PlayMode.valueOf(mode);
    }
}
