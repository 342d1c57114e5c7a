package com.elmezo.Baqarasudaysibedon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    protected AudioFocusRequest focusRequest = null;

    // This method is overridden to seek back to the beginning when
    // play is requested while already playing
    @Override
    final void play(Intent intent) {
        // A repeated play on a sound that is already playing restarts it from zero rather than
        // being ignored.
        if (playbackState == PlaybackState.Playing
                && player != null
                && player.isCommandAvailable(PlayerCommands.Command.SEEK_TO)) {
            player.seekTo(0);

        }
        super.play(intent);
    }

    /**
     * This is not used so we override it to do nothing
     */
    @Override
    protected final void onTrackTime(String uri, long timeMs) {
        // does nothing
    }

    /**
     * The returned number is passed through unchanged to the base service.
     */
    @Override
    final int getForegroundType() {
        return ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
    }

    @Override
    final int getMediaType() {
        return AudioAttributes.CONTENT_TYPE_MUSIC;
    }

    /**
     * Play intent action.
     *
     * @return Action.
     */
    @Override
    public final String getPlayAction() {
        // onStartCommand compares incoming actions against these strings, so senders must use
        // exactly the same text.
        return "com.elmezo.Baqarasudaysibedon.soundboard.action.PLAY";
    }

    /**
     * Pause intent action.
     *
     * @return Action.
     */
    @Override
    public final String getPauseAction() {
        return "com.elmezo.Baqarasudaysibedon.soundboard.action.PAUSE";
    }

    /**
     * Stop intent action.
     *
     * @return Action.
     */
    @Override
    public final String getStopAction() {
        return "com.elmezo.Baqarasudaysibedon.soundboard.action.STOP";
    }

    /**
     * Skip intent action.
     *
     * @return Action.
     */
    @Override
    public final String getSkipAction() {
        return "com.elmezo.Baqarasudaysibedon.soundboard.action.SKIP";
    }

    /**
     * Rewind intent action.
     *
     * @return Action.
     */
    @Override
    public final String getRewindAction() {
        return "com.elmezo.Baqarasudaysibedon.soundboard.action.REWIND";
    }

    /**
     * Does nothing for the soundboard.
     *
     * @param source Source of content.
     */
    @Override
    protected final void onSourceChanged(String source) {
        // do nothing
    }

    /**
     * Creates an audio focus request for the media player
     * Used on Android API level 26+
     *
     * @return Audio focus request.
     */
    @Override
    final AudioFocusRequest buildFocusRequest() {
        // Built once and cached so abandoning focus passes the same request object that was used
        // to gain it.
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return focusRequest;
    }

    /**
     * Asks the system for audio focus
     * <p>
     * This is a different method because older API levels
     * use a different method for asking focus
     */
    @Override
    final void requestAudioFocus() {
        // API 26+ requests focus with an AudioFocusRequest, while older levels use the integer
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusState != FocusState.Focused &&
                    focusListener != null) {
                // State changes only on success, so a refused request leaves NoFocus and the next
                // call tries again.
                if (focusListener.requestFocus(buildFocusRequest())) {
                    focusState = FocusState.Focused;
                }
            }
        } else {
            if (focusState != FocusState.Focused &&
                    focusListener != null) {
                if (focusListener.requestFocus(AudioManager.STREAM_MUSIC)) {
                    focusState = FocusState.Focused;
                }
            }
        }
    }

    /**
     * Abandons audio focus
     * Method required because older API levels use a different method
     */
    @Override
    final void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Abandoning is skipped unless focus is held, so repeated stop or pause calls do not
            // release twice.
            if (focusState == FocusState.Focused &&
                    focusListener != null) {
                if (focusListener.abandonFocus(buildFocusRequest())) {
                    focusState = FocusState.NoFocus;
                }
            }
        } else {
            if (focusState == FocusState.Focused &&
                    focusListener != null) {
                if (focusListener.abandonFocus()) {
                    focusState = FocusState.NoFocus;
                }
            }
        }
    }

    /**
     * Required to bind the service
     *
     * @param intent Intent.
     * @return Service binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinderWrapper<>(this);
    }

    /**
     * Register the intent receiver
     * so headphone disconnect can pause playback
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Registration failures are swallowed so service creation continues without
        // headphone-unplug pausing.
        try {
            getApplicationContext().registerReceiver(noisyReceiver,
                    new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception ignored) {

        }
    }

    /**
     * Unregister the intent receiver on destroy
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering a receiver that was never registered throws IllegalArgumentException,
        // which is ignored here.
        try {
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception ignored) {

        }

    }

    /**
     * Callback for when the player object is ready
     * Start playback
     *
     * @param mediaPlayer Player.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The state is set to Playing before the player starts, so the notification text and later
        // play calls see the new state.
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    /**
     * Handles all audio intents and calls the appropriate method
     *
     * @param intent  Intent.
     * @param flags   Flags.
     * @param startId Start id.
     * @return Restart mode.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is skipped; START_NOT_STICKY keeps the system from recreating the service
        // with one after it is killed.
        if (intent != null) {
            String action = intent.getAction();
            // Actions that match none of these branches are ignored.
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if ("com.elmezo.Baqarasudaysibedon.soundboard.action.URL"
                    .equals(action)) {
                playUrl(intent);
            } else if ("com.elmezo.Baqarasudaysibedon.soundboard.action.PAUSE_IF_PLAYING"
                    .equals(action)) {
                pauseIfPlaying();
            } else if ("com.elmezo.Baqarasudaysibedon.soundboard.action.PLAY_IF_PAUSED"
                    .equals(action)) {
                playIfPaused(intent);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    protected final void onPaused() {
        // do nothing
    }

    @Override
    protected final void onStopped() {
        // do nothing
    }

    @Override
    protected final void onCompleted() {
        // do nothing
    }

    @Override
    protected final void onReleased() {
        // do nothing
    }

    /**
     * Handle the noisy intent action
     * This is called when headphones are removed
     */
    private BroadcastReceiver noisyReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction()
                            .equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                        // Pause playback
                        final Intent pauseIntent = new Intent(getPauseAction(),
                                null,
                                context,
                                AudioService.class);
                        pauseIntent.putExtra(
                                "com.elmezo.Baqarasudaysibedon.extra.IGNORE_PAUSE_IF_STOPPED",
                                true);
                        // Calls onStartCommand directly, so the pause runs on this instance
                        // through the same dispatch without a new start request.
                        onStartCommand(pauseIntent, 0, 0);
                    }
                }
            };
}
