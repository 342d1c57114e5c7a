/*
 * Runs audio playback for playlists as an Android service. Start commands carrying PLAY, PAUSE,
 * STOP, SKIP, NEXT, PREVIOUS or REWIND actions are routed by onStartCommand to methods that drive
 * one MediaPlayer at a time, held in a PlayerCommands object. A play request flows through play to
 * playTrack, which releases any old player, builds a new one and prepares it asynchronously;
 * onPrepared then starts it, or leaves it waiting if a pause came in between. State, position,
 * track and error changes go out as local broadcasts, and a notification keeps the service in the
 * foreground while audio focus is requested on start and given up on stop. A play request naming a
 * playlist the service does not hold is parked until the static hand-over posts the loaded
 * playlist onto each running service's main-thread handler.
 */
package com.elmezo.Baqarasudaysibedon;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the tracks of a playlist with MediaPlayer, as a bound and started service. Screens bind to
 * it and send it the actions below; it answers with local broadcasts (STATE_CHANGED,
 * POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED, ERROR) and keeps a foreground
 * notification while it plays. SoundboardService overrides the hooks.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    /**
     * Preparing lasts from playTrack until onPrepared. Paused can also be entered while preparing,
     * and then the player ends up prepared but not started.
     */
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    /**
     * Records only what this service believes about focus. requestAudioFocus and abandonAudioFocus
     * skip the system call when the state already matches, so the listener must keep it in step
     * with focus changes.
     */
    public enum FocusState {
        Focused,
        NoFocus
    }

    /**
     * Action, extra and broadcast names are these prefixes plus a suffix such as PLAY, TITLE or
     * STATE_CHANGED, and senders and receivers must build the same full string.
     */
    private static final String ACTION = "com.elmezo.Baqarasudaysibedon.audio.action.";
    private static final String EXTRA = "com.elmezo.Baqarasudaysibedon.extra.";
    private static final String BROADCAST = "com.elmezo.Baqarasudaysibedon.broadcast.";
    /**
     * The channel is created in onCreate on API 26 and later, and every notification from
     * updateNotification is posted to it.
     */
    private static final String CHANNEL_ID = "audio_playback";
    /**
     * The playerType value for which getMediaType reports speech instead of music.
     */
    private static final int PLAYER_TYPE_PODCAST = 2;
    /**
     * Delay between position broadcasts from positionUpdater while the media player is playing.
     */
    private static final long POSITION_INTERVAL_MILLIS = 1000L;

    /**
     * Services now running; the playlist manager's static calls reach them through this list.
     */
    private static final List<AudioService> runningServices = new ArrayList<>();

    /**
     * Time in ms that the next prepared track starts at; reset once it is used.
     */
    int startPosition = 0;
    /**
     * Playlist index of the track the player holds, -1 for none.
     */
    int trackIndex = -1;
    /**
     * Set only from a PLAY intent's PLAYER_TYPE extra and kept across later requests that omit it.
     * It is sent with every STATE_CHANGED broadcast and picks the audio content type.
     */
    int playerType = 0;
    PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * Null when no track is loaded. playTrack replaces it and releasePlayer nulls it, so every use
     * checks it first.
     */
    PlayerCommands player;
    FocusListener focusListener;
    FocusState focusState = FocusState.NoFocus;

    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * The TITLE extra of the play request, shown instead of the item's title when given.
     */
    private String requestedTitle;
    /**
     * Both flags are reset by setDataSource for each track. streaming is set when a non-local item
     * is played straight from its uri, and playingFromCache when a downloaded copy was found
     * instead.
     */
    private boolean streaming = false;
    private boolean playingFromCache = false;
    /**
     * Set when a transient focus loss pauses playback, so that the next focus gain resumes it.
     * Cleared by stop, by a permanent focus loss and by that resume itself.
     */
    private boolean autoResume = false;
    /**
     * Read by onPrepared: true starts the track, false leaves it prepared but paused. Play
     * requests set it and a pause during preparing clears it.
     */
    private boolean playWhenPrepared = true;
    /**
     * Whether startForeground has already been called. updateNotification uses it to choose
     * between startForeground and a plain notify, and leaveForeground uses it to call
     * stopForeground only once.
     */
    private boolean foreground = false;
    private AudioFocusRequest audioFocusRequest;
    private AudioManager audioManager;
    private NotificationManager notificationManager;
    private LocalBroadcastManager broadcastManager;
    /**
     * Bound to the main looper, so the position updater and the playlist hand-overs run on the
     * same thread as the service's own callbacks.
     */
    private Handler handler;
    /**
     * A PLAY request for a playlist this service does not hold, waiting until the playlist
     * manager hands that playlist over.
     */
    private Intent waitingIntent;
    /**
     * Registered only while a request waits and that request gave a PLAYLIST_MANAGER_PREFIX;
     * stopWaiting unregisters it.
     */
    private BroadcastReceiver loadErrorReceiver;

    /**
     * Reschedules itself only while the media player is actually playing, so a pause or the end of
     * a track breaks the chain at its next run. startPlayer removes any pending run before
     * posting, which keeps a single chain alive.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (player != null && player.isPrepared() && player.mediaPlayer.isPlaying()) {
                onTrackTime(getCurrentItem().uri, player.mediaPlayer.getCurrentPosition());
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    /**
     * onCompleted may call playTrack, which replaces player; the identity check below tells
     * whether a new track took over.
     */
    private final MediaPlayer.OnCompletionListener completionListener =
            new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // The finished track's position goes back to the start.
                    onTrackTime(getCurrentItem().uri, 0);
                    // When playFromStart finds no valid next index, player still holds mp, and the
                    // stop below ends playback.
                    onCompleted();
                    // Unless onCompleted moved on to another player, playback ends here.
                    if (player != null && player.mediaPlayer == mp) {
                        stop();
                    }
                }
            };

    /**
     * Returning true marks the error as handled, so MediaPlayer does not also call the completion
     * listener. failTrack stops the service and broadcasts ERROR.
     */
    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            failTrack();
            return true;
        }
    };

    /**
     * Asks for and gives up audio focus, and follows focus changes: a transient loss pauses and
     * the gain resumes when auto-resume is on, a duckable loss lowers the volume.
     */
    class FocusListener implements AudioManager.OnAudioFocusChangeListener {
        /**
         * The AudioFocusRequest forms serve API 26 and later, and the stream-type forms serve
         * earlier versions; requestAudioFocus and abandonAudioFocus choose between them. Each
         * returns true only when the system answers AUDIOFOCUS_REQUEST_GRANTED.
         */
        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocus(int streamType) {
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                // A gain restores full volume after ducking, and resumes only a pause that a
                // transient loss caused.
                case AudioManager.AUDIOFOCUS_GAIN:
                    focusState = FocusState.Focused;
                    if (player != null && player.isPrepared()) {
                        player.mediaPlayer.setVolume(1.0f, 1.0f);
                    }
                    if (autoResume && isPaused()) {
                        autoResume = false;
                        resume();
                    }
                    break;
                // Ducking lowers both channels to 0.2 without pausing; the next GAIN sets them
                // back to 1.0.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    if (isPlaying() && player != null && player.isPrepared()) {
                        player.mediaPlayer.setVolume(0.2f, 0.2f);
                    }
                    break;
                // focusState stays Focused here, so the resume that follows GAIN skips a new focus
                // request in startPlayer.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (isPlaying()) {
                        autoResume = true;
                        pause(false);
                    }
                    break;
                // Marking NoFocus before pausing means the next start asks the system for focus
                // again, and autoResume is cleared so a later gain does not restart playback.
                case AudioManager.AUDIOFOCUS_LOSS:
                    focusState = FocusState.NoFocus;
                    autoResume = false;
                    pause(false);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Called by the playlist manager (on its worker thread) when it has loaded a playlist.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Called by the playlist manager (on its worker thread) when it has expanded a playlist.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Runs on the caller's thread, so it only posts to each service's main-thread handler. The
     * list lock guards against onCreate or onDestroy changing the list meanwhile. Every running
     * service gets the playlist, and onPlaylistReady ignores it unless a request waits for that
     * id.
     */
    private static void handOver(final Playlist loaded) {
        if (loaded == null) {
            return;
        }
        synchronized (runningServices) {
            for (final AudioService service : runningServices) {
                service.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        service.onPlaylistReady(loaded);
                    }
                });
            }
        }
    }

    /**
     * These are instance methods, so they can be overridden; onStartCommand compares the incoming
     * action against whatever they return.
     */
    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getSkipAction() {
        return ACTION + "SKIP";
    }

    public String getRewindAction() {
        return ACTION + "REWIND";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        focusListener = new FocusListener();
        // Notification channels exist only from API 26; below that, the channel id given to the
        // builder is not used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Joining the list lets handOver reach this service; onDestroy removes it.
        synchronized (runningServices) {
            runningServices.add(this);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns a new wrapper around this service.
        return new ServiceBinderWrapper<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored. With START_NOT_STICKY the system does not recreate the service
        // after killing it, so no redelivered intent needs handling.
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                // A pause naming IGNORE_PAUSE_IF_STOPPED leaves a stopped service alone; other
                // pauses of a stopped service report the state again.
                if (!(isStopped() && intent.getBooleanExtra(EXTRA + "IGNORE_PAUSE_IF_STOPPED", false))) {
                    pause(true);
                }
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getSkipAction().equals(action) || getNextAction().equals(action)) {
                skip();
            } else if (getPreviousAction().equals(action)) {
                previous();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        synchronized (runningServices) {
            runningServices.remove(this);
        }
        // The service leaves the list first, so no new hand-overs get posted. Clearing the handler
        // then drops hand-overs already posted and the position updater before the player is
        // released.
        stopWaiting();
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        // Only a real change is broadcast, so a service that is already stopped sends no extra
        // STATE_CHANGED.
        if (playbackState != PlaybackState.Stopped) {
            setPlaybackState(PlaybackState.Stopped);
        }
        leaveForeground();
        super.onDestroy();
    }

    /**
     * Plays the intent's TRACK_INDEX (the playlist's current track when absent) from SEEK_TO ms.
     * The track the player already holds is resumed rather than prepared again. A PLAYLIST_ID
     * this service does not hold sends the PLAYLIST_LOAD_INTENT and waits for the playlist.
     */
    void play(Intent intent) {
        // Without PLAYER_TYPE, the previous type is kept.
        if (intent.hasExtra(EXTRA + "PLAYER_TYPE")) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", 0);
        }
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // A null PLAYLIST_ID means the held playlist is used. A different id parks the request,
        // and onPlaylistReady later calls play with the same intent, after setPlaylist has made
        // the ids equal.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            waitForPlaylist(intent);
            return;
        }
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        // Example: with no TRACK_INDEX and a playlist whose current index is -1, the index becomes
        // 0; a current index of 3 stays 3.
        if (index == -1 && playlist != null) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // Having no playlist, or an index the playlist rejects, ends with an ERROR broadcast and
        // no change of state.
        if (playlist == null || !playlist.isValidIndex(index)) {
            broadcastError(getString(R.string.audio_error_no_playlist));
            return;
        }
        // SEEK_TO is stored in startPosition, which startPlayer or onPrepared consume later.
        // Without the extra, an earlier start position is kept.
        if (intent.hasExtra(EXTRA + "SEEK_TO")) {
            startPosition = intent.getIntExtra(EXTRA + "SEEK_TO", 0);
        }
        playWhenPrepared = true;
        // The same index and the same item mean the player already holds this track. An idle
        // prepared player resumes, and one already playing drops the requested start position.
        if (player != null && index == trackIndex && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            if (player.isPrepared()) {
                if (!player.mediaPlayer.isPlaying()) {
                    resume();
                } else {
                    startPosition = 0;
                }
            } else if (playbackState == PlaybackState.Paused) {
                setPlaybackState(PlaybackState.Preparing);
            }
            return;
        }
        playTrack(index, intent.getStringExtra(EXTRA + "TITLE"));
    }

    /**
     * Pauses playback; a live stream, which cannot pause, stops. A pause while preparing keeps the
     * track from starting once prepared. With abandonFocus the audio focus is given up too.
     */
    void pause(boolean abandonFocus) {
        // Only Playing with a player can really pause.
        if (playbackState == PlaybackState.Playing && player != null) {
            // A player that does not offer PAUSE is stopped instead, which also releases it and
            // leaves the foreground.
            if (!player.isCommandAvailable(PlayerCommands.Command.PAUSE)) {
                stop();
                return;
            }
            // Position updates stop before the pause, and onPaused then sends the paused position
            // once.
            handler.removeCallbacks(positionUpdater);
            player.mediaPlayer.pause();
            setPlaybackState(PlaybackState.Paused);
            updateNotificationState(R.string.audio_notification_paused);
            onPaused();
        } else if (playbackState == PlaybackState.Preparing) {
            playWhenPrepared = false;
            setPlaybackState(PlaybackState.Paused);
        } else if (playbackState == PlaybackState.Stopped) {
            setPlaybackState(PlaybackState.Stopped);
        }
        if (abandonFocus) {
            abandonAudioFocus();
        }
    }

    /**
     * Moves to the next track as the playlist's modes give it and plays it.
     */
    void skip() {
        if (playlist != null) {
            // A skip asks for MANUAL advance, where the end of a track asks for AUTOMATIC. An
            // invalid result makes playFromStart do nothing, and the current track carries on.
            playFromStart(playlist.next(Playlist.AdvanceMode.MANUAL), null);
        }
    }

    private void previous() {
        if (playlist != null) {
            playFromStart(playlist.previous(), null);
        }
    }

    /**
     * Releases the player and gives up focus and the foreground.
     */
    void stop() {
        // Releasing first also stops position updates through onReleased. onStopped runs only on a
        // real change, so a repeated stop broadcasts nothing. stopSelf ends the started state, but
        // bound clients keep the service alive.
        releasePlayer();
        autoResume = false;
        if (playbackState != PlaybackState.Stopped) {
            setPlaybackState(PlaybackState.Stopped);
            onStopped();
        }
        leaveForeground();
        stopSelf();
    }

    /**
     * Goes back to the start of the current track.
     */
    void rewind() {
        // Before preparing finishes, clearing startPosition makes the pending track begin at 0.
        if (player != null && player.isPrepared()) {
            seekTo(0);
        } else {
            startPosition = 0;
        }
    }

    /**
     * Plays the intent's data uri as a track of its own (a one-track playlist), titled by the
     * TITLE extra.
     */
    void playUrl(Intent intent) {
        String url = intent.getDataString();
        if (url == null || url.length() == 0) {
            broadcastError(getString(R.string.audio_error_no_playlist));
            return;
        }
        String title = intent.getStringExtra(EXTRA + "TITLE");
        // Only http and https count as remote; any other scheme or a plain path is treated as a
        // local file.
        AudioItem.Type type = url.startsWith("http://") || url.startsWith("https://")
                ? AudioItem.Type.REMOTE_FILE : AudioItem.Type.LOCAL_FILE;
        Playlist.Builder builder = new Playlist.Builder(this);
        // The url doubles as the playlist id, so a later PLAY naming that id finds the playlist
        // already held.
        builder.id = url;
        Playlist single = builder.build();
        single.items.add(new AudioItem(url, title, "", type));
        // The one-track playlist replaces whatever playlist was held.
        setPlaylist(single);
        playFromStart(0, title);
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            play(intent);
        }
    }

    /**
     * Starts the prepared player, at startPosition when one is set, and the position updates.
     */
    void startPlayer() {
        if (player == null) {
            return;
        }
        // Focus is requested on every start, and nothing is requested while focusState is already
        // Focused. A denied request still lets playback start, with focusState left NoFocus.
        requestAudioFocus();
        // Only a positive start position seeks; 0 leaves the player where it stands.
        if (startPosition > 0) {
            player.seekTo(startPosition);
        }
        startPosition = 0;
        player.mediaPlayer.start();
        // Removing before posting keeps one updater chain, and its first run reports the position
        // at once.
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (playWhenPrepared) {
            setPlaybackState(PlaybackState.Playing);
            updateNotificationState(R.string.audio_notification_playing);
            startPlayer();
        } else {
            // Paused while preparing: the track waits at its start position.
            if (startPosition > 0) {
                player.seekTo(startPosition);
            }
            startPosition = 0;
            updateNotificationState(R.string.audio_notification_paused);
        }
    }

    /**
     * The play position of the given uri, reported while playing: broadcast as POSITION_CHANGED.
     */
    protected void onTrackTime(String uri, long timeMs) {
        // SEEK_POSITION carries the time cast to int.
        Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
        intent.putExtra(EXTRA + "FILE", uri);
        intent.putExtra(EXTRA + "SEEK_POSITION", (int) timeMs);
        broadcast(intent);
    }

    /**
     * A new track is being prepared: broadcast as TRACK_CHANGED and NOW_PLAYING_TEXT_CHANGED.
     */
    protected void onSourceChanged(String source) {
        // TRACK_INDEX is the index playTrack has just set.
        Intent intent = new Intent(BROADCAST + "TRACK_CHANGED");
        intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        broadcast(intent);
        broadcastNowPlayingText();
    }

    /**
     * Reports the position playback paused at.
     */
    protected void onPaused() {
        // Nothing is sent when no prepared player is held.
        if (player != null && player.isPrepared()) {
            onTrackTime(getCurrentItem().uri, player.mediaPlayer.getCurrentPosition());
        }
    }

    /**
     * Clears the now-playing text.
     */
    protected void onStopped() {
        // Runs after the state became Stopped, so getNowPlayingText yields the empty string.
        broadcastNowPlayingText();
    }

    /**
     * At the end of a track, plays the next one as the playlist's shuffle and repeat modes give
     * it; when there is none, playback stops.
     */
    protected void onCompleted() {
        if (playlist != null) {
            playFromStart(playlist.next(Playlist.AdvanceMode.AUTOMATIC), null);
        }
    }

    /**
     * The player has been released: no more position updates.
     */
    protected void onReleased() {
        // This keeps the updater from reading a released player.
        handler.removeCallbacks(positionUpdater);
    }

    /**
     * Passed to startForeground on API 29 and later; a subclass can return another type.
     */
    int getForegroundType() {
        return ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
    }

    /**
     * The content type of the audio: speech for the podcast player, music otherwise.
     */
    int getMediaType() {
        // Example: a playerType of 2 gives CONTENT_TYPE_SPEECH, and 0 or any other value gives
        // CONTENT_TYPE_MUSIC.
        return playerType == PLAYER_TYPE_PODCAST ? AudioAttributes.CONTENT_TYPE_SPEECH : AudioAttributes.CONTENT_TYPE_MUSIC;
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(getMediaType())
                .build();
    }

    /**
     * The focus request of API 26 and later, built once so the same object is abandoned.
     */
    AudioFocusRequest buildFocusRequest() {
        if (audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return audioFocusRequest;
    }

    void requestAudioFocus() {
        // The request is skipped while already Focused, so repeated starts do not stack requests.
        // focusListener is created in onCreate.
        if (focusState != FocusState.Focused && focusListener != null) {
            boolean granted;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                granted = focusListener.requestFocus(buildFocusRequest());
            } else {
                granted = focusListener.requestFocus(AudioManager.STREAM_MUSIC);
            }
            if (granted) {
                focusState = FocusState.Focused;
            }
        }
    }

    void abandonAudioFocus() {
        if (focusState == FocusState.Focused && focusListener != null) {
            boolean abandoned;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                abandoned = focusListener.abandonFocus(buildFocusRequest());
            } else {
                abandoned = focusListener.abandonFocus();
            }
            // If the system refuses to abandon focus, focusState stays Focused.
            if (abandoned) {
                focusState = FocusState.NoFocus;
            }
        }
    }

    /**
     * Shows the track's title and the state the string resource names in the notification.
     */
    private void updateNotificationState(int stateRes) {
        // Example: a track titled Fatiha that is paused shows as Fatiha followed by the paused
        // string in parentheses.
        updateNotification(getTrackTitle() + " (" + getString(stateRes) + ")");
    }

    /**
     * Gives up the audio focus and the foreground.
     */
    private void leaveForeground() {
        // Focus is given up even when the service was never in the foreground.
        abandonAudioFocus();
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    /**
     * Shows the text in the service's notification, putting the service in the foreground the
     * first time.
     */
    void updateNotification(String text) {
        // The playlist's name titles the notification, and the app name is used when the playlist
        // has none.
        String title = playlist != null && playlist.name != null && playlist.name.length() > 0
                ? playlist.name : getString(R.string.app_name);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        // Tapping the notification opens the playlist's activity, but only when the playlist names
        // one.
        if (playlist != null && playlist.activityClassName != null && playlist.activityClassName.length() > 0) {
            Intent open = new Intent().setClassName(this, playlist.activityClassName);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        Notification notification = builder.build();
        // The id comes from the class name's hash, so this class and a subclass each keep one
        // notification, replaced on every update.
        int id = getClass().getName().hashCode();
        if (!foreground) {
            // From API 29 the foreground service type is passed as well.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(id, notification, getForegroundType());
            } else {
                startForeground(id, notification);
            }
            foreground = true;
        } else {
            notificationManager.notify(id, notification);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hands the service a playlist; the track being played goes on playing.
     */
    public void setPlaylist(Playlist playlist) {
        // A new playlist that is the same as the held one takes the current state at once, since
        // setPlaybackState updates only the held playlist.
        if (playlist != null && this.playlist != null && playlist.isSameAs(this.playlist)) {
            playlist.playerState = playbackState;
        }
        this.playlist = playlist;
    }

    public PlaybackState getState() {
        return playbackState;
    }

    /**
     * Sets the state and broadcasts STATE_CHANGED with the player type and the current item.
     */
    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", state.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        // With no track loaded, this is AudioItem.empty().
        intent.putExtra(EXTRA + "CURRENT_ITEM", getCurrentItem());
        broadcast(intent);
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isActive() {
        return playbackState != PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return player != null && player.isPrepared();
    }

    public boolean isStreaming() {
        return streaming;
    }

    public boolean isPlayingFromCache() {
        return playingFromCache;
    }

    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    /**
     * Seeks the prepared player; before it is prepared the time becomes the start position.
     */
    public void seekTo(int millis) {
        // Seeking a prepared player also broadcasts the new position at once instead of waiting
        // for the next update. Before preparing, the time is stored in startPosition. A prepared
        // player that does not offer SEEK_TO drops the request.
        if (player != null && player.isCommandAvailable(PlayerCommands.Command.SEEK_TO)) {
            player.seekTo(millis);
            onTrackTime(getCurrentItem().uri, millis);
        } else if (!isPrepared()) {
            startPosition = millis;
        }
    }

    public int getDuration() {
        return isPrepared() ? player.mediaPlayer.getDuration() : 0;
    }

    /**
     * The play position in ms, -1 when no prepared track.
     */
    public int getCurrentPosition() {
        return isPrepared() ? player.mediaPlayer.getCurrentPosition() : -1;
    }

    public String getNowPlayingText() {
        return isStopped() ? "" : getTrackTitle();
    }

    public String getTrackTitle() {
        // Titles come in order: the requested title, then the item's title, then the last segment
        // of its uri. Example: an untitled item with uri audio/b.mp3 gives b.mp3.
        if (requestedTitle != null && requestedTitle.length() > 0) {
            return requestedTitle;
        }
        if (currentItem == null) {
            return "";
        }
        if (currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        String segment = currentItem.uri != null ? Uri.parse(currentItem.uri).getLastPathSegment() : null;
        return segment != null ? segment : "";
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.Mode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.Mode.SEQUENTIAL;
    }

    public void setPlayWhenPrepared(boolean playWhenPrepared) {
        this.playWhenPrepared = playWhenPrepared;
    }

    public int getPlayerType() {
        return playerType;
    }

    private void resume() {
        // The state is set before the start, so STATE_CHANGED and the notification already say
        // Playing. A prepared player is required.
        setPlaybackState(PlaybackState.Playing);
        updateNotificationState(R.string.audio_notification_playing);
        startPlayer();
    }

    /**
     * Plays the playlist's track at index (when there is one) from its start.
     */
    private void playFromStart(int index, String title) {
        // An invalid index is ignored, and the current player and state stay as they are.
        if (playlist.isValidIndex(index)) {
            startPosition = 0;
            playWhenPrepared = true;
            playTrack(index, title);
        }
    }

    /**
     * Prepares the playlist's track at index in a new player; onPrepared starts it.
     */
    private void playTrack(int index, String title) {
        // The old player goes first, which also stops its position updates through onReleased.
        releasePlayer();
        trackIndex = index;
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        requestedTitle = title;
        MediaPlayer mediaPlayer = new MediaPlayer();
        // PlayerCommands is told whether the item's type is a live stream, and pause and seekTo
        // ask it which commands are available.
        player = new PlayerCommands(mediaPlayer, currentItem.type.isLiveStream(), this);
        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.setOnErrorListener(errorListener);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaPlayer.setAudioAttributes(getAudioAttributes());
        } else {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        // A partial wake lock lets playback go on with the screen off.
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        try {
            // Both setDataSource and prepareAsync can throw. A failure stops the service and
            // broadcasts ERROR, and the steps below do not run.
            setDataSource(mediaPlayer, currentItem);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            failTrack();
            return;
        }
        // Preparing is broadcast only after preparation has begun; onPrepared arrives later.
        setPlaybackState(PlaybackState.Preparing);
        onSourceChanged(currentItem.uri);
        updateNotificationState(R.string.audio_notification_preparing);
    }

    /**
     * Assets are read from the playlist's folder, resources by their raw name; a remote file is
     * played from the audio cache's file when that exists, otherwise streamed.
     */
    private void setDataSource(MediaPlayer mediaPlayer, AudioItem item) throws IOException {
        streaming = false;
        playingFromCache = false;
        if (item.isAsset()) {
            String folder = playlist.folder;
            // Example: folder audio and uri a.mp3 give audio/a.mp3; an empty or missing folder
            // gives a.mp3.
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            AssetFileDescriptor descriptor = getAssets().openFd(path);
            try {
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            } finally {
                // The descriptor is closed whether or not setDataSource succeeds.
                descriptor.close();
            }
        } else if (item.isResource()) {
            int resId = getResources().getIdentifier(item.uri, "raw", getPackageName());
            mediaPlayer.setDataSource(this, Uri.parse("android.resource://" + getPackageName() + "/" + resId));
        } else if (item.isLocalFile()) {
            // A file: uri is turned into its path, and anything else is passed as it is.
            mediaPlayer.setDataSource(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
        } else {
            // Items that are neither asset, resource, local file nor remote file are streamed from
            // their uri without a cache lookup.
            String cachedPath = item.isRemoteFile() ? findCachedFile(item.uri) : null;
            if (cachedPath != null) {
                playingFromCache = true;
                mediaPlayer.setDataSource(cachedPath);
            } else {
                streaming = true;
                mediaPlayer.setDataSource(item.uri);
            }
        }
    }

    /**
     * The downloaded file of uri, from the playlist screen's cache file or the shared one, when
     * the file is there.
     */
    private String findCachedFile(String uri) {
        // The screen's own cache is checked before the shared one. A cached entry whose file is
        // gone is skipped.
        String[] cacheNames = {
                playlist.activityName != null ? playlist.activityName + "_cache.dat" : null,
                "audio_cache.dat"};
        for (String name : cacheNames) {
            AudioCacheMap cache = AudioCacheService.findCache(name);
            if (cache != null && cache.isCached(uri)) {
                String path = cache.getFilePath(uri);
                if (path != null && new File(path).exists()) {
                    return path;
                }
            }
        }
        return null;
    }

    private void releasePlayer() {
        if (player != null) {
            player.mediaPlayer.release();
            player = null;
            onReleased();
        }
    }

    private void failTrack() {
        // The error names the track, and the service stops before the error goes out.
        String title = getTrackTitle();
        stop();
        broadcastError(getString(R.string.audio_error_playing, title));
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Receivers must list CATEGORY_DEFAULT in their filter, as waitForPlaylist does.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Keeps the PLAY request until its playlist arrives, and asks for the playlist with the
     * request's load intent. A loading error of the playlist manager drops the request.
     */
    private void waitForPlaylist(Intent intent) {
        // Only one request waits at a time, so a new one drops the earlier request and its
        // receiver.
        stopWaiting();
        waitingIntent = intent;
        String prefix = intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
        if (prefix != null) {
            loadErrorReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent message) {
                    // Other statuses on the manager's ERROR broadcast leave the request waiting.
                    String status = message.getStringExtra("com.elmezo.Baqarasudaysibedon.PlaylistManager.extra.STATUS");
                    if (PlaylistManagerStatus.ERROR_LOADING.name().equals(status)
                            || PlaylistManagerStatus.CANCELLED_LOADING.name().equals(status)) {
                        stopWaiting();
                        broadcastError(getString(R.string.audio_error_no_playlist));
                    }
                }
            };
            IntentFilter filter = new IntentFilter(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(loadErrorReceiver, filter);
        }
        // Without a load intent, the request still waits for a hand-over started elsewhere.
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                stopWaiting();
                broadcastError(getString(R.string.audio_error_no_playlist));
            }
        }
    }

    private void stopWaiting() {
        waitingIntent = null;
        if (loadErrorReceiver != null) {
            broadcastManager.unregisterReceiver(loadErrorReceiver);
            loadErrorReceiver = null;
        }
    }

    /**
     * A playlist handed over by the playlist manager: when a PLAY request waits for it, the
     * service takes it and plays the waiting track.
     */
    private void onPlaylistReady(Playlist loaded) {
        // The intent is kept in a local before stopWaiting clears the field. setPlaylist then
        // makes the ids match, so play goes past its waiting branch.
        if (waitingIntent != null && loaded.id != null
                && loaded.id.equals(waitingIntent.getStringExtra(EXTRA + "PLAYLIST_ID"))) {
            Intent intent = waitingIntent;
            stopWaiting();
            setPlaylist(loaded);
            play(intent);
        }
    }
}
