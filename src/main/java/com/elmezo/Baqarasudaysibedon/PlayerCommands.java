/*
 * Wraps one MediaPlayer and installs a prepared listener that records readiness before calling the
 * caller's listener. The object must therefore be built before preparation finishes, or the flag
 * never turns true. isCommandAvailable and seekTo then rest on that flag and on the live-stream
 * setting.
 */
package com.elmezo.Baqarasudaysibedon;

import android.media.MediaPlayer;

/**
 * The MediaPlayer of one track together with what it can be asked to do. A player can seek and
 * pause once it is prepared, unless it plays a live stream.
 */
public class PlayerCommands {
    public enum Command {
        SEEK_TO,
        PAUSE
    }

    final MediaPlayer mediaPlayer;
    private final boolean liveStream;
    /**
     * Only ever set to true, by the wrapped listener. If another OnPreparedListener is later set
     * on the player, it replaces this one and the flag stays as it is.
     */
    private boolean prepared = false;

    PlayerCommands(MediaPlayer mediaPlayer, boolean liveStream, final MediaPlayer.OnPreparedListener listener) {
        this.mediaPlayer = mediaPlayer;
        this.liveStream = liveStream;
        // The prepared flag is set before the service's listener runs, so the listener may seek.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                listener.onPrepared(mp);
            }
        });
    }

    boolean isPrepared() {
        return prepared;
    }

    public boolean isCommandAvailable(Command command) {
        switch (command) {
            case SEEK_TO:
            case PAUSE:
                return prepared && !liveStream;
            default:
                return false;
        }
    }

    /**
     * Seeks to the given time in ms; ignored when seeking is not available.
     */
    public void seekTo(int millis) {
        if (isCommandAvailable(Command.SEEK_TO)) {
            // An unprepared or live player drops the request without telling the caller.
            mediaPlayer.seekTo(millis);
        }
    }
}
