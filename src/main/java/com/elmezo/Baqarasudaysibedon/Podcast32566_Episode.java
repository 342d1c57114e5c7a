/*
 * Shows one podcast episode from a shared playlist and drives its playback and download through
 * two bound services: AudioService plays audio, and AudioCacheService handles downloads, cache
 * status and stored playback positions. onStart loads the playlist, shows the track, binds both
 * services and registers three local broadcast receivers. onStop saves the cache, unbinds and
 * unregisters them, so every method that touches a service checks for a null reference first.
 * Service connections, broadcasts and user taps all end in a few view helpers (showTrack,
 * refreshPlaybackUi, showCacheStatus, updateMenuItems), which read trackIndex and the playlist to
 * decide what to display.
 */
package com.elmezo.Baqarasudaysibedon;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Activity that displays the information of a podcast episode and the media controls
 * for playing, downloading and deleting it.
 */
public class Podcast32566_Episode extends AndromoActivity
{
    /*
     * Variables
     */

    // Context menu item ids
    private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
    /**
     * The ids 11 to 19 are matched in onContextItemSelected, and any id not listed there goes to
     * super. They must stay distinct from each other and from ids that super handles.
     */
    private static final int CONTEXT_DOWNLOAD = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_STREAM = 14;
    private static final int CONTEXT_PLAY = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_REWIND = 18;
    private static final int CONTEXT_DELETE = 19;

    // The player type this activity uses with the AudioService
    private static final int PLAYER_TYPE_PODCAST = 2;

    // Specifies whether download items are offered in the menus
    private static boolean downloadsEnabled = true;

    /**
     * Static, so one helper is shared by every instance of this activity. isParentReachable asks
     * it about this activity with the "material" argument.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    // This variable specifies whether this activity should show a share item in its options menu
    private boolean shareEnabled = false;

    // local broadcast manager
    private LocalBroadcastManager localBroadcastManager;

    // The current playlist
    private Playlist playlist;

    // The index of the track (episode) to show
    private int trackIndex = -1;

    // Index of this activity's class in the parent class names array
    int parentIndex = -1;

    // True after we've requested binding to the AudioService
    private boolean audioBindRequested;

    // True while we're bound to the AudioService
    private boolean audioBound;

    // The interface to the AudioService
    private AudioService audioService;

    // The connection to the AudioService
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // Called when the connection to the AudioService is established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is cast to ServiceBinderWrapper and the service is read from its
            // reference. If that read gives null, the method returns before audioBound is set, so
            // nothing below runs against a missing service.
            audioService = (AudioService) ((ServiceBinderWrapper) service).serviceReference.get();
            if (audioService == null)
            {
                return;
            }

            // Set only after the null check. startAndBindService then skips a second bind only
            // once a usable service exists.
            audioBound = true;

            // Display the playback controls
            refreshPlaybackUi();

            // There are two cases. If this activity already has a playlist (from the intent or
            // Podcast32566_PlaylistManager), it is reconciled with the service's playlist. If it
            // has none, it may adopt the service's playlist.
            if (playlist != null)
            {
                Playlist currentPlaylist = audioService.getPlaylist();
                // A null or empty service playlist means nothing is loaded, so this activity's
                // playlist is handed over together with the podcast player type.
                if (currentPlaylist == null || currentPlaylist.size() == 0)
                {
                    // We're not playing anything now, so load this playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_PODCAST;
                }
                else
                {
                    // Service is currently holding a playlist.
                    if (playlist.isSameAs(currentPlaylist))
                    {
                        // Same playlist as the audio service's, so use the audio service's one
                        playlist = currentPlaylist;
                    }
                    else
                    {
                        // Replace what the audio service holds with our playlist,
                        // unless it's currently preparing, playing or paused
                        if (currentPlaylist.playerState != AudioService.PlaybackState.Preparing &&
                            currentPlaylist.playerState != AudioService.PlaybackState.Playing &&
                            currentPlaylist.playerState != AudioService.PlaybackState.Paused)
                        {
                            // A different playlist replaces the service's playlist only while that
                            // playlist is not preparing, playing or paused. Audio the user started
                            // elsewhere therefore keeps running, and this activity keeps its own
                            // playlist object.
                            audioService.setPlaylist(playlist);
                            audioService.playerType = PLAYER_TYPE_PODCAST;
                        }
                    }
                }

                // Rebuilding the options menu makes onPrepareOptionsMenu run again now that
                // audioService is known, so the go-to-track item can become visible.
                supportInvalidateOptionsMenu();

                if (audioService != null)
                {
                    // If we are on the track that is paused, start blinking the current time
                    if (playlist.getCurrentIndex() == trackIndex &&
                        audioService.playbackState == AudioService.PlaybackState.Paused)
                    {
                        // Blinking marks a paused track. It starts only when the playlist's
                        // current item is the same item the service holds, so a different paused
                        // episode never makes this view blink.
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                        {
                            if (currentItem.isSameAs(audioService.getCurrentItem()))
                            {
                                startBlinking();
                            }
                        }
                    }
                }
            }
            else
            {
                // Without its own playlist, the activity borrows the service's playlist only if it
                // is non-empty, was loaded by the podcast player type (2), and records this
                // activity as its owner.
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() > 0)
                {
                    if (audioService.getPlayerType() == PLAYER_TYPE_PODCAST)
                    {
                        String packageAndClassName = getClass().getName();
                        // The owner matches in either of two ways. Either activityClassName equals
                        // the full class name returned by getClass().getName(), or that full name
                        // contains activityName as a substring.
                        if (packageAndClassName.equals(currentPlaylist.activityClassName) ||
                            packageAndClassName.contains(currentPlaylist.activityName))
                        {
                            // The audio service's playlist belongs to this activity, so use it
                            playlist = currentPlaylist;
                            // showTrack also sets trackIndex, so the screen jumps to whatever
                            // episode the service is on.
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // Called when the connection to the AudioService is unexpectedly lost
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the service state is cleared. audioBindRequested stays true, so onStop still
            // unbinds the connection and onStart does not bind a second one before then.
            audioBound = false;
            audioService = null;
        }
    };

    // True if we've requested binding to the AudioCacheService
    private boolean cacheBindRequested;

    // Boolean for keeping track of whether the service has been bound
    private boolean cacheBound;

    // Interface to the AudioCacheService
    private AudioCacheService audioCacheService;

    // The connection to the AudioCacheService
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Called when the connection is made
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The service is read from the wrapper's reference, in the same way as for the audio
            // connection.
            audioCacheService = (AudioCacheService) ((ServiceBinderWrapper) service).serviceReference.get();
            // cacheBound is set before the null check. A connection that yields no service still
            // counts as bound, but audioCacheService stays null, so the cache branches in onStart
            // and elsewhere are skipped.
            cacheBound = true;

            if (audioCacheService == null)
            {
                return;
            }

            // Load the item cache and the playlist cache data
            audioCacheService.loadAndMerge("audio_cache.dat");
            // These are the same two calls as the already-bound branch of onStart. The shared
            // cache file is merged first, then the podcast's own cache file becomes current. The
            // LOADED broadcast for either name makes AudioCacheServiceReceiver refresh the menus.
            audioCacheService.changeCurrentFile("Podcast32566_cache.dat");

            // Nothing is refreshed without a playlist. updateMenuItems would hide everything in
            // that case anyway.
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null)
                {
                    // Refresh the status text
                    refreshCacheStatus(item.uri);
                    // When the service holds this exact track, refreshPlaybackUi has already drawn
                    // the live position. The empty branch keeps restoreCachedProgress from
                    // overwriting it with an older stored value.
                    if (audioService != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        audioService.trackIndex == trackIndex)
                    {
                        // The track is loaded in the audio service, so refreshPlaybackUi()
                        // displays the seekbar and time information
                    }
                    else
                    {
                        // Show the cached seekbar position and current time
                        restoreCachedProgress(item.uri);
                    }
                }

                // The download, cancel and delete items depend on the cache, which is only
                // readable from this point on.
                updateMenuItems();
            }
        }

        // Called when the connection to the service is unexpectedly lost
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // As with the audio connection, cacheBindRequested stays set so onStop still unbinds.
            cacheBound = false;
            audioCacheService = null;
        }
    };

    // The current color of the toolbar if the user has set a custom background color
    private int toolbarColor;

    // The current color that the play and pause buttons and the texts will be tinted
    private int tintColor = 0xdfffffff;
    /**
     * The play and pause buttons and their overlay are looked up once and then kept.
     * updateControlButtons shows exactly one of the two buttons at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    // The player mode for the currently selected media
    private PlayMode playerMode = PlayMode.STREAM;
    /**
     * Looked up lazily by showCacheStatus and showStatusText. onStop sets it to null, so the next
     * use looks it up again.
     */
    private TextView statusView;
    /**
     * These four menu items are assigned in onCreateOptionsMenu and stay null until the menu is
     * first built. Until then updateMenuItems and updateGoToTrackItem change nothing.
     */
    private MenuItem goToTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * The time views and the download bar are looked up lazily on first use by their show and hide
     * helpers.
     */
    private TextView totalTimeView;
    private ProgressBar downloadProgressBar;
    /**
     * Shared by getSeekBar, refreshPlaybackUi and the receivers. refreshPlaybackUi looks it up
     * again on every call, and onStop sets it to null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Created on the thread that builds the activity. It runs the delayed status restore after a
     * cached file is deleted.
     */
    private final Handler handler = new Handler();
    /**
     * One listener instance of each kind, so updateControlButtons can switch the overlay between
     * them and each tap toggles play and pause.
     */
    private PlayClickListener playListener = new PlayClickListener();
    private PauseClickListener pauseListener = new PauseClickListener();

    /**
     * Each receiver is non-null exactly while it is registered. onStart creates and registers it
     * only when the field is null, and onStop unregisters it and sets it back to null, so no
     * receiver is registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;

    // True if the current time view is to be shown on the next blink
    private boolean blinkVisible;

    // Blinks the current time view
    private BlinkController blinkController = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each run shows or hides the time view according to the flag, then flips the flag, so
            // successive runs alternate between shown and hidden. Runs made while the view has not
            // been found change nothing.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(
                    blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Displays the current playback position once a second while playing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // Runs only while the service is playing or paused. It posts itself again only while
            // playing, so pausing or stopping ends the chain until refreshPlaybackUi posts it
            // again.
            if (seekBar != null && audioService != null &&
                (audioService.isPlaying() || audioService.isPaused()))
            {
                boolean samePlaylistAndAudioService = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                // sameFile needs the service to hold this playlist at this activity's track index.
                // For any other track the bar is left alone, but the loop keeps posting while the
                // service plays.
                boolean sameFile = samePlaylistAndAudioService && (audioService.trackIndex == trackIndex);

                if (sameFile)
                {
                    int currentPosition = audioService.getCurrentPosition();
                    // A position of zero or less is shown as 0:00 with an empty bar. For example,
                    // 65000 ms is passed to formatMillis and the bar is set to 65000.
                    if (currentPosition > 0)
                    {
                        seekBar.setProgress(currentPosition);
                        showCurrentTime(TextFormatter.formatMillis(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        showCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying())
                {
                    // Update the progress every second
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    // The seek bar
    private SeekBar getSeekBar()
    {
        // Looked up on first use, and again after onStop has cleared the field.
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Resolves the cache state to show, preferring the state stored by
     * {@link #audioCacheService} unless it is {@link CacheItem.CacheStatus#NONE}.
     *
     * @param fileUrl   the audio file URL being shown or played
     * @param nextState the state to show if no cache state is available
     * @return the cache state that should be displayed
     */
    private CacheItem.CacheStatus resolveCacheState(String fileUrl,
        CacheItem.CacheStatus nextState)
    {
        // Example: a caller passes PLAYING. If the cache reports DOWNLOADED, DOWNLOADED is shown.
        // If the cache reports NONE, or there is no cache service, PLAYING is shown.
        CacheItem.CacheStatus cacheState;
        if (audioCacheService != null)
        {
            cacheState = audioCacheService.getStatus(fileUrl);
        }
        else
        {
            cacheState = CacheItem.CacheStatus.NONE;
        }

        if (cacheState != CacheItem.CacheStatus.NONE)
        {
            return cacheState;
        }

        return nextState;
    }

    /**
     * Tints the player controls and texts with the color passed.
     *
     * @param color the tint to use. Use -1 to use the color of the toolbar theme.
     */
    private void applyTintColor(int color)
    {
        // -1 means the toolbar theme's primary color should be used. If the theme attribute
        // resolves to id 0, tintColor keeps its previous value, which starts as the field default.
        if (color == -1)
        {
            int themeId = ThemeHelper.getResourceIdAttr(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                color = ThemeHelper.getPrimaryColor(ThemeHelper.obtainTheme(this, themeId));
                tintColor = color;
            }
        }
        else
        {
            tintColor = color;
        }

        // SRC_IN keeps the icon's shape but fills it with the tint's color and alpha, so the play
        // and pause glyphs take exactly the tint color.
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null)
        {
            playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null)
        {
            pauseImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        // The same views are recolored on every call, because onToolbarSwatchReady can pass a new
        // text color after onCreate has applied the theme color.
        TextView timeText = (TextView)findViewById(R.id.time_current);
        if (timeText != null)
        {
            timeText.setTextColor(tintColor);
        }

        TextView statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null)
        {
            statusText.setTextColor(tintColor);
        }

        timeText = (TextView)findViewById(R.id.time_total);
        if (timeText != null)
        {
            timeText.setTextColor(tintColor);
        }

        TextView trackText = (TextView)findViewById(R.id.track_text);
        if (trackText != null)
        {
            trackText.setTextColor(tintColor);
        }

        TextView dateText = (TextView)findViewById(R.id.date_text);
        if (dateText != null)
        {
            dateText.setTextColor(tintColor);
        }
    }

    /**
     * Call startService and then bind to the service if not bound yet.
     */
    private void startAndBindService(Intent intent)
    {
        // The service is started before binding, so it keeps running after onStop unbinds. If
        // already bound, the controls are redrawn at once instead of waiting for
        // onServiceConnected.
        startService(intent);

        if (!audioBound)
        {
            // Marks the bind as requested so onStop undoes it, whether or not the connection ever
            // arrives.
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            refreshPlaybackUi();
        }
    }

    /**
     * Skips ids already present, so a menu that already holds an item never gets a duplicate. All
     * items use no group and no order (Menu.NONE).
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int titleRes)
    {
        // findItem is checked first, so an id that is already present is not added again with a
        // second entry.
        if (menu.findItem(itemId) == null)
        {
            menu.add(Menu.NONE, itemId, Menu.NONE, titleRes);
        }
    }

    private void showCacheStatus(CacheItem.CacheStatus state)
    {
        if (statusView == null)
        {
            statusView = (TextView)findViewById(R.id.status_text);
        }
        if (statusView != null)
        {
            // STOPPED and READY clear the status line. Every other status shows its own label, for
            // example PAUSED or DOWNLOADED.
            if (state != CacheItem.CacheStatus.STOPPED &&
                state != CacheItem.CacheStatus.READY)
            {
                statusView.setText(state.getLabel(this));
            }
            else
            {
                statusView.setText("");
            }
        }
    }

    /**
     * The units are whatever the caller passes; FileDownloaderReceiver passes kilobytes. The bar
     * shows while progress is below max and hides once they are equal, for example at 512 of 512.
     */
    private void showDownloadProgress(int progress, int max)
    {
        if (downloadProgressBar == null)
        {
            downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgressBar != null)
        {
            downloadProgressBar.setMax(max);
            downloadProgressBar.setProgress(progress);
            downloadProgressBar.setVisibility(
                (progress < max) ? View.VISIBLE : View.GONE);
        }
    }

    // Updates the controls and the status text for the playback state broadcast by the AudioService
    private void showPlaybackState(AudioService.PlaybackState audioState)
    {
        // Only the Playing state shows the pause button. Every other state, including Preparing,
        // shows the play button.
        updateControlButtons(audioState == AudioService.PlaybackState.Playing);
        CacheItem.CacheStatus status;
        // Playing redraws position and duration, stops any blinking, and shows the cache state
        // unless the cache has none, in which case it shows PLAYING.
        if (audioState == AudioService.PlaybackState.Playing)
        {
            refreshPlaybackUi();
            stopBlinking();
            status = resolveCacheState(getCurrentFileUrl(), CacheItem.CacheStatus.PLAYING);
        }
        else if (audioState == AudioService.PlaybackState.Paused)
        {
            startBlinking();
            status = CacheItem.CacheStatus.PAUSED;
        }
        else if (audioState == AudioService.PlaybackState.Stopped)
        {
            // Stopped puts the bar back to zero and 0:00, then shows the cache state, or STOPPED
            // (which clears the text) when the cache has no state.
            resetSeekBar();
            stopBlinking();
            status = resolveCacheState(getCurrentFileUrl(), CacheItem.CacheStatus.STOPPED);
        }
        else
        {
            // Preparing shows "buffering" only for a remote file that is not cached. Preparing and
            // every other state return without calling showCacheStatus, so the status line
            // otherwise keeps its earlier text.
            if (audioState == AudioService.PlaybackState.Preparing)
            {
                stopBlinking();
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemoteFile() &&
                        (audioCacheService == null ||
                        !audioCacheService.isCached(item.uri)))
                    {
                        showStatusText(getString(R.string.buffering));
                    }
                }
            }
            return;
        }
        showCacheStatus(status);
    }

    // Stores the cache status, together with the playback position if known
    private void saveCacheStatus(String fileUrl, CacheItem.CacheStatus status)
    {
        // All three references must be set. Without the audio service, or while it holds another
        // file, the position is taken as -1, and only the status is saved, so any stored position
        // is kept.
        if (fileUrl != null && audioCacheService != null && playlist != null)
        {
            // The live position is used only when the service's current item has the same uri as
            // fileUrl. That keeps another track's position from being stored against this file.
            int position;
            if (audioService != null && audioService.getCurrentItem() != null &&
                fileUrl.equals(audioService.getCurrentItem().uri))
            {
                position = audioService.getCurrentPosition();
            }
            else
            {
                position = -1;
            }
            if (position != -1)
            {
                audioCacheService.setProgress(fileUrl, position, status);
                return;
            }
            audioCacheService.setStatus(fileUrl, status);
        }
    }

    // Plays, streams or downloads the current track according to the mode passed
    private void playTrack(PlayMode mode)
    {
        // Nothing happens when there is no playlist or when isValidIndex rejects trackIndex.
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            if (audioService != null)
            {
                // The service gets this playlist before any PLAY intent, so the TRACK_INDEX extra
                // refers to an index in the same list, and the play-when-prepared flag is set.
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_PODCAST;
                audioService.setPlayWhenPrepared(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                // Local files and resources go to the final else and play straight away. Remote
                // items that are not live streams go through the cache checks. Any other item gets
                // no action.
                if (!item.isLocalFile() && !item.isResource())
                {
                    if (!item.type.isLiveStream() && item.isRemoteFile())
                    {
                        if (audioCacheService != null)
                        {
                            // A cached copy always wins over the requested mode. It plays from the
                            // position currently on the seek bar, and that position is also stored
                            // in the cache.
                            if (audioCacheService.isCached(item.uri))
                            {
                                // Play the downloaded file
                                Intent intent = new Intent("com.elmezo.Baqarasudaysibedon.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                                intent.putExtra("com.elmezo.Baqarasudaysibedon.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.elmezo.Baqarasudaysibedon.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
                                int seekPosition = getSeekPosition();
                                intent.putExtra("com.elmezo.Baqarasudaysibedon.extra.SEEK_TO", seekPosition);
                                audioCacheService.setProgress(item.uri, seekPosition);
                                // The status shows STREAMING only when the service already holds
                                // this file and reports streaming; otherwise it shows PLAYING.
                                showCacheStatus(audioService != null &&
                                    isCurrentFile(audioService.getCurrentItem().uri) &&
                                    audioService.isStreaming() ?
                                    CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                                startAndBindService(intent);
                                return;
                            }
                            // Stream mode plays the remote file directly. The status shows PLAYING
                            // if the service already holds this file from the cache, and STREAMING
                            // otherwise.
                            if (mode == PlayMode.STREAM)
                            {
                                // Stream the file
                                Intent intent = new Intent("com.elmezo.Baqarasudaysibedon.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                                intent.putExtra("com.elmezo.Baqarasudaysibedon.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.elmezo.Baqarasudaysibedon.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
                                int seekPosition = getSeekPosition();
                                intent.putExtra("com.elmezo.Baqarasudaysibedon.extra.SEEK_TO", seekPosition);
                                audioCacheService.setProgress(item.uri, seekPosition);
                                showCacheStatus(audioService != null &&
                                    isCurrentFile(audioService.getCurrentItem().uri) &&
                                    audioService.isPlayingFromCache() ?
                                    CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
                                startAndBindService(intent);
                                return;
                            }
                            // Any other mode means download first. If the file is already queued,
                            // downloading, downloaded or playing, isDownloadable is false and the
                            // tap does nothing.
                            if (isDownloadable(item.uri))
                            {
                                // Download the file and play it when done
                                String url = item.uri;
                                if (url != null && url.length() > 0)
                                {
                                    // The download needs mounted external storage. Without it the
                                    // user sees a toast and nothing is queued.
                                    if (ExternalStorageChecker.isMounted())
                                    {
                                        audioCacheService.setProgress(item.uri, getSeekPosition());
                                        // The pending intent lets the cache service start playback
                                        // of this track once the download finishes. A new request
                                        // code each time keeps separate pending intents from
                                        // replacing one another.
                                        PendingIntent playIntent = Podcast32566.createPlayPendingIntent(this, playlist,
                                            trackIndex, item.title, RequestCodeGenerator.next());
                                        // A false return from download means the request could not
                                        // start, and the user is told so.
                                        if (!audioCacheService.download(url, false, true, playIntent))
                                        {
                                            Toast.makeText(this,
                                                R.string.error_unable_to_start_download,
                                                Toast.LENGTH_LONG).show();
                                        }
                                        return;
                                    }
                                    Toast.makeText(this,
                                        R.string.error_external_storage_not_available,
                                        Toast.LENGTH_LONG).show();
                                }
                                return;
                            }
                        }
                        else
                        {
                            // A remote file with no bound cache service cannot be cached or
                            // checked, so only an error toast is shown.
                            Toast.makeText(this, R.string.error_unable_to_access_cache,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    // Play the local file
                    Intent intent = new Intent("com.elmezo.Baqarasudaysibedon.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                    intent.putExtra("com.elmezo.Baqarasudaysibedon.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.elmezo.Baqarasudaysibedon.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.elmezo.Baqarasudaysibedon.extra.SEEK_TO", seekPosition);
                    // A local file plays whether or not the cache service is bound. Only storing
                    // the start position needs it.
                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(item.uri, seekPosition);
                    }
                    showCacheStatus(CacheItem.CacheStatus.PLAYING);
                    startAndBindService(intent);
                }
            }
        }
    }

    /**
     * The overlay's click listener follows the button that is shown: while playing, a tap pauses,
     * otherwise a tap plays.
     */
    private void updateControlButtons(boolean playing)
    {
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null)
        {
            buttonsView.setOnClickListener(
                playing ? pauseListener : playListener);
        }
        if (playButton != null)
        {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    // Returns true if the file can be downloaded now
    private boolean isDownloadable(String url)
    {
        // Without the cache service nothing counts as downloadable.
        if (audioCacheService == null)
        {
            return false;
        }

        CacheItem.CacheStatus status =
            audioCacheService.getStatus(url);
        // Any status other than queued, downloading, downloaded or playing allows a download, for
        // example NONE, CANCELLED or ERROR.
        return status != CacheItem.CacheStatus.QUEUED &&
            status != CacheItem.CacheStatus.DOWNLOADING &&
            status != CacheItem.CacheStatus.DOWNLOADED &&
            status != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * If the playlist has no item at the given index, trackIndex and all views stay unchanged.
     */
    private void showTrack(int track)
    {
        if (playlist != null)
        {
            AudioItem audioItem =
                playlist.getItem(track);

            if (audioItem != null)
            {
                // Set first, because every helper called below reads the current file through
                // trackIndex and getCurrentFileUrl.
                trackIndex = track;
                String title = audioItem.title;
                String description = audioItem.description;
                String date = "";
                // The publish date is shown relative to now, at minute resolution, with
                // abbreviated units and month. A date that DateParser cannot read is shown as the
                // raw string.
                if (audioItem.pubDate != null && audioItem.pubDate.length() > 0)
                {
                    Date dateObject = DateParser.parse(audioItem.pubDate);
                    Date now = new Date();
                    if (dateObject != null)
                    {
                        date = DateUtils.getRelativeTimeSpanString(dateObject.getTime(),
                            now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                            DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else
                    {
                        date = audioItem.pubDate;
                    }
                }

                TextView titleTextView = (TextView)findViewById(R.id.title_text);
                if (titleTextView != null)
                {
                    titleTextView.setText(title);
                }

                TextView trackView = (TextView)findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null)
                {
                    // The position is one-based. Index 0 in a playlist of 12 items gives x_of_y
                    // the numbers 1 and 12.
                    String trackCount = getString(
                        R.string.x_of_y, Integer.valueOf(trackIndex + 1), Integer.valueOf(playlist.size()));
                    if (trackView != null)
                    {
                        trackView.setText(trackCount);
                        trackView.setVisibility(View.VISIBLE);
                    }
                }
                else if (trackView != null)
                {
                    trackView.setVisibility(View.GONE);
                }

                TextView dateTextView = (TextView)findViewById(R.id.date_text);
                if (date != null && date.length() > 0)
                {
                    if (dateTextView != null)
                    {
                        dateTextView.setText(date);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                }
                else if (dateTextView != null)
                {
                    dateTextView.setVisibility(View.GONE);
                }

                TextView descriptionView = (TextView)findViewById(R.id.description_text);
                if (descriptionView != null)
                {
                    // A null description is replaced by the no_description string. An empty
                    // description is shown as it is.
                    descriptionView.setText(description == null ? getString(R.string.no_description) : description);
                }

                String artist = "";
                TextView artistHeader = (TextView)findViewById(R.id.artist_heading);
                View lineView = findViewById(R.id.artist_line);
                TextView artistNameView = (TextView)findViewById(R.id.artist_text);
                if (artist.length() > 0)
                {
                    if (artistHeader != null)
                    {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (artistNameView != null)
                    {
                        artistNameView.setText(artist);
                        artistNameView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeader != null)
                    {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (artistNameView != null)
                    {
                        artistNameView.setVisibility(View.GONE);
                    }
                }

                // The cache status is drawn before the stored progress, so the status line and the
                // seek bar both reflect the new track.
                refreshCacheStatus(audioItem.uri);

                // Hide the download progress unless the track is downloading
                if (getCacheStatus(audioItem.uri) != CacheItem.CacheStatus.DOWNLOADING)
                {
                    hideDownloadProgress();
                }
                // Show any cached progress
                restoreCachedProgress(audioItem.uri);

                // The duration is in seconds, while the bar works in milliseconds. For example, 95
                // seconds gives a bar maximum of 95000, which matches the millisecond positions
                // shown by formatMillis.
                if (audioItem.duration > 0)
                {
                    showTotalTime(TextFormatter.formatSeconds(audioItem.duration));
                    if (getSeekBar() != null)
                    {
                        seekBar.setMax(audioItem.duration * 1000);
                    }
                }

                // The menus are updated after trackIndex changes, because the go-to-track,
                // download, cancel and delete items all depend on which track is shown.
                updateGoToTrackItem();
                updateMenuItems();

                // Bring the player into the appropriate state
                syncWithAudioService();
                getActivityTitleForAnalytics();
                String typePlayed = "Podcast (" +
                    ParentActivityNames.get(this, parentIndex) + ")";
            }
        }
    }

    /**
     * True whenever the service holds this playlist, whatever track it is on.
     */
    private boolean isPlaylistActive()
    {
        return audioService != null &&
            playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    // Returns true if the file is downloading
    private boolean isDownloading(String url)
    {
        if (audioCacheService == null)
        {
            return false;
        }

        return audioCacheService.getStatus(url) == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Compares the playlist's own current index with the shown track; it does not ask the service.
     */
    private boolean isCurrentTrack()
    {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    // Returns true if the file is queued or downloading
    private boolean isQueuedOrDownloading(String url)
    {
        if (audioCacheService == null)
        {
            return false;
        }

        CacheItem.CacheStatus status =
            audioCacheService.getStatus(url);
        return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Stricter than isPlaylistActive: the service must also be at this activity's track index.
     */
    private boolean isCurrentTrackPlaying()
    {
        return audioService != null &&
            playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
            audioService.trackIndex == trackIndex;
    }

    /**
     * A null or empty url never matches, so broadcasts without a file extra are ignored.
     */
    private boolean isCurrentFile(String fileUrl)
    {
        return fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl());
    }

    /**
     * NONE stands in when the cache service is unbound, which keeps callers free of null checks.
     */
    private CacheItem.CacheStatus getCacheStatus(String url)
    {
        if (audioCacheService != null)
        {
            return audioCacheService.getStatus(url);
        }
        return CacheItem.CacheStatus.NONE;
    }

    private void pausePlayback()
    {
        // If the audio service isn't playing the current track, don't pause it
        if (audioService != null &&
            playlist != null
            && (playlist.isSameAs(audioService.getPlaylist()) &&
            audioService.trackIndex == trackIndex))
        {
            // The status is stored as PAUSED before the intent is sent, so the cache shows the
            // pause even before the service's state broadcast arrives.
            if (audioCacheService != null)
            {
                // Update the cache item play state to paused
                audioCacheService.setStatus(getCurrentFileUrl(), CacheItem.CacheStatus.PAUSED);
            }

            // Only sent when the service holds this track, so pausing from this screen never
            // pauses a different episode.
            startService(new Intent("com.elmezo.Baqarasudaysibedon.audio.action.PAUSE", null,
                getApplicationContext(), AudioService.class));
        }
    }

    private int getSeekPosition()
    {
        // Returns the bar position in milliseconds, or 0 when no bar is found. playTrack passes it
        // as the SEEK_TO extra.
        if (getSeekBar() != null)
        {
            return seekBar.getProgress();
        }
        return 0;
    }

    private void showStatusText(String text)
    {
        if (statusView == null)
        {
            statusView = (TextView)findViewById(R.id.status_text);
        }
        if (statusView != null)
        {
            statusView.setText(text);
        }
    }

    private String getCurrentFileUrl()
    {
        // Used to identify the shown file in broadcasts and cache calls. With no playlist or no
        // item it returns an empty string, which isCurrentFile never matches.
        if (playlist != null)
        {
            AudioItem audioItem =
                playlist.getItem(trackIndex);
            if (audioItem != null)
            {
                return audioItem.uri;
            }
        }
        return "";
    }

    private void refreshCacheStatus(String url)
    {
        // Without the cache service the status line keeps its current text.
        if (audioCacheService != null)
        {
            showCacheStatus(audioCacheService.getStatus(url));
        }
    }

    private void hideDownloadProgress()
    {
        if (downloadProgressBar == null)
        {
            downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgressBar != null)
        {
            downloadProgressBar.setVisibility(View.GONE);
        }
    }

    private void restoreCachedProgress(String url)
    {
        // Only positive stored positions are applied. A stored 0 or -1 leaves the bar and the time
        // text as they are.
        if (audioCacheService != null)
        {
            int position = audioCacheService.getProgress(url);
            if (position > 0 && getSeekBar() != null)
            {
                seekBar.setProgress(position);
                showCurrentTime(TextFormatter.formatMillis(position));
            }
        }
    }

    private void updateGoToTrackItem()
    {
        if (goToTrackItem != null)
        {
            // The item is visible when the service holds this playlist, a track is shown, and the
            // playlist's current track is a different one. The menu is rebuilt only when
            // visibility actually changes.
            boolean visible = goToTrackItem.isVisible();
            boolean haveTrack = (audioService != null
                && trackIndex != -1 &&
                isPlaylistActive()
                && !isCurrentTrack());
            if (visible != haveTrack)
            {
                goToTrackItem.setVisible(haveTrack);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void showTotalTime(String timeText)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * The three cache items are compared with their wanted visibility, and the menu is invalidated
     * only on a change. This is called on every download progress broadcast.
     */
    private void updateMenuItems()
    {
        boolean invalidate = false;

        if (audioCacheService != null && playlist != null)
        {
            String url = getCurrentFileUrl();

            AudioItem audioItem =
                playlist.getItem(trackIndex);
            // Downloadable here means a remote file with no cached copy. Local files never offer
            // download, cancel or delete.
            boolean audioItemDownloadable = (audioItem != null && audioItem.isRemoteFile()
                && !audioCacheService.isCached(url));

            if (downloadItem != null)
            {
                boolean visible = downloadItem.isVisible();
                boolean isDownloadable = audioItemDownloadable && isDownloadable(url);
                if (visible != isDownloadable)
                {
                    downloadItem.setVisible(isDownloadable);
                    invalidate = true;
                }
            }

            if (cancelDownloadItem != null)
            {
                boolean visible = cancelDownloadItem.isVisible();
                // supportInvalidateOptionsMenu leads to onPrepareOptionsMenu, which recomputes
                // these three items with its own checks, including downloadsEnabled and the QUEUED
                // status.
                boolean isDownloading = audioItemDownloadable && isDownloading(url);
                if (visible != isDownloading)
                {
                    cancelDownloadItem.setVisible(isDownloading);
                    invalidate = true;
                }
            }

            if (deleteItem != null)
            {
                boolean visible = deleteItem.isVisible();
                boolean isCached = audioItem != null && audioItem.isRemoteFile() && audioCacheService.isCached(url);
                if (visible != isCached)
                {
                    deleteItem.setVisible(isCached);
                    invalidate = true;
                }
            }
        }
        else
        {
            // Without the cache service or a playlist, all three cache items are hidden.
            if (downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                invalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                invalidate = true;
            }
        }

        if (invalidate)
        {
            supportInvalidateOptionsMenu();
        }
    }

    private void showCurrentTime(String timeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    // Updates the controls and the status text for the AudioService's current state
    private void syncWithAudioService()
    {
        // Follows the same state rules as showPlaybackState, but reads the state from the bound
        // service instead of a broadcast.
        if (audioService != null)
        {
            // This choice uses isPlaying alone. In the Playing branch, refreshPlaybackUi then
            // redraws the buttons taking the shown track into account.
            updateControlButtons(audioService.isPlaying());
            AudioService.PlaybackState audioState = audioService.getState();
            CacheItem.CacheStatus status;
            if (audioState == AudioService.PlaybackState.Playing)
            {
                refreshPlaybackUi();
                stopBlinking();
                status = resolveCacheState(getCurrentFileUrl(), CacheItem.CacheStatus.PLAYING);
            }
            else if (audioState == AudioService.PlaybackState.Paused)
            {
                startBlinking();
                status = CacheItem.CacheStatus.PAUSED;
            }
            else if (audioState == AudioService.PlaybackState.Stopped)
            {
                resetSeekBar();
                stopBlinking();
                status = resolveCacheState(getCurrentFileUrl(), CacheItem.CacheStatus.STOPPED);
            }
            else
            {
                // As in showPlaybackState, Preparing shows "buffering" only for an uncached remote
                // file. Every state left in this branch returns without a status change.
                if (audioState == AudioService.PlaybackState.Preparing)
                {
                    stopBlinking();
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null && item.isRemoteFile() &&
                            (audioCacheService == null || !audioCacheService.isCached(item.uri)))
                        {
                            showStatusText(getString(R.string.buffering));
                        }
                    }
                }
                return;
            }
            showCacheStatus(status);
        }
    }

    private void resetSeekBar()
    {
        // Unlike refreshPlaybackUi, this keeps the bar's maximum and only zeroes the position and
        // the time text.
        SeekBar seekBar = getSeekBar();
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        showCurrentTime("0:00");
    }

    /**
     * This method sets the controls for playback according to the audio
     * service's current state
     */
    private void refreshPlaybackUi()
    {
        // Looked up again on every call, so the field is set again after onStop has cleared it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null)
        {
            boolean samePlaylistAndAudioService =
                playlist != null && playlist.isSameAs(audioService.getPlaylist());
            final boolean sameFile =
                samePlaylistAndAudioService && audioService.trackIndex == trackIndex;

            // Live values are used only when the service is prepared and holds this exact track.
            // The bar maximum then comes from the service's duration in milliseconds, replacing
            // the one derived in showTrack.
            if (audioService.isPrepared() && sameFile)
            {
                seekBar.setMax(audioService.getDuration());
                int currentPosition = audioService.getCurrentPosition();

                String currentTimeString;
                if (currentPosition > 0)
                {
                    seekBar.setProgress(currentPosition);
                    currentTimeString = TextFormatter.formatMillis(currentPosition);
                }
                else
                {
                    seekBar.setProgress(0);
                    currentTimeString = "0:00";
                }
                showCurrentTime(currentTimeString);

                // set the total time view
                int totalPosition = audioService.getDuration();
                // A duration of zero or less shows 0:00 as the total time.
                showTotalTime(totalPosition > 0 ?
                    TextFormatter.formatMillis(totalPosition) : "0:00");
                // Starts the one-second progress loop. progressUpdater posts itself again for as
                // long as playback continues.
                if (audioService.isPlaying())
                {
                    // Update progress once a second
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                // The service is not playing the current track, so use the cached position
                AudioItem item;
                // For any other track the stored position is shown instead. For example, a stored
                // 30000 sets the bar to 30000 and the time text from formatMillis(30000).
                if (playlist != null)
                {
                    item = playlist.getItem(trackIndex);
                }
                else
                {
                    item = null;
                }
                if (audioCacheService != null && item != null)
                {
                    int position = audioCacheService.getProgress(item.uri);
                    String timeText;

                    if (position > 0)
                    {
                        seekBar.setProgress(position);
                        timeText = TextFormatter.formatMillis(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    showCurrentTime(timeText);
                }
                else
                {
                    // Without the cache service or an item, only the bar is zeroed and the time
                    // text stays as it was.
                    seekBar.setProgress(0);
                }
            }
            // A new listener replaces the previous one on every call.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                // Triggered when the seek bar position changes
                @Override
                public final void onProgressChanged(
                    SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only drags by the user act. The service seeks only when it holds this track,
                    // but the position is always stored for the shown file, so a later play starts
                    // there through getSeekPosition.
                    if (fromUser && audioService != null)
                    {
                        boolean samePlaylistAndAudioService = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                        boolean sameFile = samePlaylistAndAudioService && audioService.trackIndex == trackIndex;
                        if (sameFile)
                        {
                            audioService.seekTo(progress);
                        }
                        showCurrentTime(TextFormatter.formatMillis(progress));

                        // Cache the seek position in the audio cache
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(getCurrentFileUrl(), progress);
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) { }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) { }
            });
            // Shows the pause button only when the service is playing this exact track.
            updateControlButtons(audioService.isPlaying() && sameFile);
        }
    }

    // Starts blinking the current time view
    private void startBlinking()
    {
        // Called for the paused state. The time view then alternates between shown and hidden.
        if (blinkController != null)
        {
            blinkController.start();
        }
    }

    // Stops blinking the current time view and leaves it visible
    private void stopBlinking()
    {
        // The view is forced visible after stopping, because the last blink may have left it
        // hidden.
        if (blinkController != null && currentTimeView != null)
        {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /*
     * Overridden methods
     */

    /**
     * Return the current title for analytics
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Takes its value from the activity title resource, the same one set on the toolbar in
        // onCreate.
        return getString(R.string.Podcast32566_activity_title);
    }

    /**
     * Return the current type for analytics
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Return the class names of the parent activities
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        // The same resource array that onCreate searches when it sets parentIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static helper, passing this activity and "material".
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    // Called when the user clicks the device's Back button
    @Override
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }

    /**
     * Handle the tapping of an item in the context menu
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;
        switch (item.getItemId())
        {
            // Download and play. With the cache service bound, the download is queued directly
            // together with the play intent. Otherwise a DOWNLOAD intent carries the autoplay flag
            // and the pending intent to the cache service.
            case CONTEXT_DOWNLOAD_AND_PLAY:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        int requestCode = RequestCodeGenerator.next();
                        PendingIntent playIntent = Podcast32566.createPlayPendingIntent(this, playlist,
                            trackIndex, audioItem.title, requestCode);
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(getCurrentFileUrl(), false, true, playIntent);
                            // The cases that break instead of returning continue below the switch
                            // and then return true.
                            break;
                        }
                        intent = new Intent("com.elmezo.Baqarasudaysibedon.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.elmezo.Baqarasudaysibedon.extra.FROM_URI", getCurrentFileUrl());
                        intent.putExtra("com.elmezo.Baqarasudaysibedon.extra.AUTOPLAY", true);
                        intent.putExtra("com.elmezo.Baqarasudaysibedon.extra.AUTOPLAY_INTENT", playIntent);
                        startService(intent);
                        break;
                    }
                }
                // Reached only when there is no playlist or no item at trackIndex, so nothing is
                // downloaded.
                return true;

            // Download only, with autoplay set to false, either through the bound service or
            // through a DOWNLOAD intent.
            case CONTEXT_DOWNLOAD:
                if (audioCacheService != null)
                {
                    audioCacheService.download(getCurrentFileUrl(), false);
                    return true;
                }
                intent = new Intent("com.elmezo.Baqarasudaysibedon.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.elmezo.Baqarasudaysibedon.extra.FROM_URI", getCurrentFileUrl());
                intent.putExtra("com.elmezo.Baqarasudaysibedon.extra.AUTOPLAY", false);
                startService(intent);
                return true;

            // Cancel needs the bound service and does nothing without it.
            case CONTEXT_CANCEL_DOWNLOAD:
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;

            // Stream ignores the preferred mode, so a remote file plays unless it is already
            // cached, in which case playTrack plays the cached copy.
            case CONTEXT_STREAM:
                playTrack(PlayMode.STREAM);
                break;

            // Play uses the mode read from PodcastPreferences in onStart.
            case CONTEXT_PLAY:
                playTrack(playerMode);
                break;

            case CONTEXT_PAUSE:
                if (isCurrentTrackPlaying())
                {
                    pausePlayback();
                }
                return true;

            // Stop is sent only when the service holds this playlist, so another activity's audio
            // is never stopped from here.
            case CONTEXT_STOP:
                if (isPlaylistActive())
                {
                    intent = new Intent("com.elmezo.Baqarasudaysibedon.audio.action.STOP", null,
                        getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case CONTEXT_REWIND:
                if (isPlaylistActive())
                {
                    // isPlaylistActive has already checked that audioService is non-null. The
                    // stored progress reset belongs to the playlist's current item, which the
                    // bound service shares.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                        {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    // The bar is zeroed only when the service's track is the shown track.
                    // Otherwise the bar still shows the shown track's own stored position.
                    if (getSeekBar() != null && isCurrentTrackPlaying())
                    {
                        seekBar.setProgress(0);
                        showCurrentTime("0:00");
                    }
                }
                return true;

            // Delete goes to the bound service, or as a DELETE intent when it is not bound. The
            // DELETED broadcast then updates the screen.
            case CONTEXT_DELETE:
                if (audioCacheService != null)
                {
                    audioCacheService.deleteCache(getCurrentFileUrl());
                    return true;
                }
                intent = new Intent("com.elmezo.Baqarasudaysibedon.AudioCache.action.DELETE", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.elmezo.Baqarasudaysibedon.extra.FROM_URI", getCurrentFileUrl());
                startService(intent);
                return true;

            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Sets up the media controls and shows the episode selected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // One local broadcast manager per process. It registers and unregisters all three
        // receivers in onStart and onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast32566_activity_title);

        // Inflate the media controller
        ViewStub playerViewStub = (ViewStub)findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub. View.NO_ID leaves the inflated root with
        // the id its own layout gives it.
        if (playerViewStub != null)
        {
            playerViewStub.setLayoutResource(R.layout.episode_controls);
            playerViewStub.setInflatedId(View.NO_ID);
            View controlsView = playerViewStub.inflate();
            if (controlsView == null)
            {
                playerViewStub.setVisibility(View.GONE);
            }
        }

        // Play
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(playListener);
            // Registering for a context menu makes a long press on the button open
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        // Pause
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }

        // Play/pause button overlay
        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null)
        {
            // The overlay covers both buttons. It gets the same long-press menu, and its tap
            // listener is switched by updateControlButtons.
            registerForContextMenu(buttonsView);
        }

        // Find the index of the parent activity in the parent class names
        if (parentIndex == -1)
        {
            // Finds where Podcast32566 sits in the parent class names by prefixing each entry with
            // the package name. For example, the entry "Podcast32566" matches only when the
            // package is com.elmezo.Baqarasudaysibedon. The index stays -1 when nothing matches.
            // The labelled break leaves both loops at the first match.
            int[] classArrays = {R.array.activity_000_classes};
            int foundIndex = -1;
            search:
            for (int arrayIndex = 0; arrayIndex < classArrays.length; arrayIndex++)
            {
                String[] classNames = getResources().getStringArray(classArrays[arrayIndex]);
                String packagePrefix = getPackageName() + ".";
                for (int classIndex = 0; classIndex < classNames.length; classIndex++)
                {
                    // The full class name compared is the parent list activity Podcast32566, not
                    // this episode activity.
                    if ("com.elmezo.Baqarasudaysibedon.Podcast32566".equals(packagePrefix + classNames[classIndex]))
                    {
                        foundIndex = classIndex;
                        break search;
                    }
                }
            }
            parentIndex = foundIndex;
        }

        // A recreated activity gets back the track index saved in onSaveInstanceState.
        if (savedInstanceState != null)
        {
            // This activity is being recreated
            trackIndex = savedInstanceState.getInt("Track");
            // The playlist has not been loaded yet at this point in onCreate, so onStart shows the
            // restored index instead.
            if (playlist != null && trackIndex != -1)
            {
                showTrack(trackIndex);
            }
        }

        // Get the current playlist
        if (playlist == null && trackIndex == -1)
        {
            // A fresh start takes TRACK_INDEX from the intent, defaulting to -1, and loads the
            // shared playlist from Podcast32566_PlaylistManager.
            Intent intent = getIntent();
            if (intent != null)
            {
                int playlistTrack = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast32566_PlaylistManager.getPlaylist();
                showTrack(playlistTrack);
            }
        }

        // onDelayedAdLoad loads the same placement again.
        AdBannerLoader.load(this,
            (LinearLayout)findViewById(R.id.contentAdLayout), AdSettings.Placement.CONTENT);

        // Use the music stream for volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Applies the theme color first. onToolbarSwatchReady can later replace it with a color
        // taken from the toolbar.
        applyTintColor(-1);
    }

    /**
     * The episode context menu
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
        ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu == null)
        {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without the cache service or a playlist, the menu gets only its header title.
        if (audioCacheService != null && playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            // This branch covers a remote file that is not cached. The local or cached case falls
            // to the branches below.
            if (item != null && item.isRemoteFile() &&
                !audioCacheService.isCached(getCurrentFileUrl()))
            {
                // A remote file that isn't cached yet
                if (downloadsEnabled && isDownloadable(getCurrentFileUrl()))
                {
                    // Download and download-and-play are offered only when downloads are enabled
                    // and no download of this file is queued, running or finished.
                    addMenuItemIfMissing(menu, CONTEXT_DOWNLOAD_AND_PLAY,
                        R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, CONTEXT_DOWNLOAD,
                        R.string.audio_context_menu_download);
                }

                // Cancel appears while the file is queued or downloading, for example QUEUED, so
                // the user can drop a pending download.
                if (isQueuedOrDownloading(getCurrentFileUrl()))
                {
                    addMenuItemIfMissing(menu, CONTEXT_CANCEL_DOWNLOAD,
                        R.string.audio_context_menu_cancel_download);
                }

                boolean showStreamItem = false;

                if (audioCacheService != null)
                {
                    CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(getCurrentFileUrl());
                    // Stream is offered unless the file is already streaming, downloading,
                    // downloaded, playing or paused. For example, NONE, QUEUED or ERROR all show
                    // it.
                    if (cacheStatus != CacheItem.CacheStatus.STREAMING &&
                        cacheStatus != CacheItem.CacheStatus.DOWNLOADING &&
                        cacheStatus != CacheItem.CacheStatus.DOWNLOADED &&
                        cacheStatus != CacheItem.CacheStatus.PLAYING &&
                        cacheStatus != CacheItem.CacheStatus.PAUSED)
                    {
                        showStreamItem = true;
                    }
                }

                if (showStreamItem)
                {
                    addMenuItemIfMissing(menu, CONTEXT_STREAM,
                        R.string.audio_context_menu_stream);
                }

                // Pause needs the service to be at this track and playing. Stop also accepts
                // paused.
                if (isCurrentTrackPlaying() && audioService.isPlaying())
                {
                    addMenuItemIfMissing(menu, CONTEXT_PAUSE,
                        R.string.audio_context_menu_pause);
                }

                if (isCurrentTrackPlaying() &&
                    (audioService.isPlaying() || audioService.isPaused()))
                {
                    addMenuItemIfMissing(menu, CONTEXT_STOP,
                        R.string.audio_context_menu_stop);
                }
            }
            else if (audioService == null)
            {
                // Without the audio service the only thing the user can do is play
                if (!(isCurrentTrackPlaying() && audioService.isPlaying()))
                {
                    addMenuItemIfMissing(menu, CONTEXT_PLAY,
                        R.string.audio_context_menu_play);
                }
            }
            else
            {
                // Cached or local files with a bound service: Play when this track is not playing,
                // Pause while it plays, Stop while it plays or is paused.
                if (!(isCurrentTrackPlaying() && audioService.isPlaying()))
                {
                    addMenuItemIfMissing(menu, CONTEXT_PLAY,
                        R.string.audio_context_menu_play);
                }

                if (isCurrentTrackPlaying() && audioService.isPlaying())
                {
                    addMenuItemIfMissing(menu, CONTEXT_PAUSE,
                        R.string.audio_context_menu_pause);
                }

                if (isCurrentTrackPlaying() &&
                    (audioService.isPlaying() || audioService.isPaused()))
                {
                    addMenuItemIfMissing(menu, CONTEXT_STOP,
                        R.string.audio_context_menu_stop);
                }
            }

            // Rewind is offered once the bar has moved past zero.
            if (seekBar != null && seekBar.getProgress() > 0)
            {
                addMenuItemIfMissing(menu, CONTEXT_REWIND,
                    R.string.audio_context_menu_rewind);
            }

            // Delete is offered for any file the cache holds. audioCacheService is known to be
            // non-null inside this block.
            if (audioCacheService.isCached(getCurrentFileUrl()))
            {
                addMenuItemIfMissing(menu, CONTEXT_DELETE,
                    R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Inflate the episode options menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Get the menu inflater
        MenuInflater inflater = getMenuInflater();
        // Inflate the menu
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // References are kept so updateMenuItems and updateGoToTrackItem can toggle these items
        // later without a menu argument.
        goToTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // shareEnabled is a field that starts as false and is never set to true here, so the share
        // item is removed from the menu.
        if (shareEnabled)
        {
            // Display the share item explicitly in the toolbar
            MenuItem item = menu.findItem(
                R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            // Remove the share item from the menu completely
            menu.removeItem(R.id.share);
        }
        // The super call receives the inflater and true; the handling of those arguments belongs
        // to AndromoActivity.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Loads the same content banner as onCreate once the delayed ad load fires.
        super.onDelayedAdLoad();
        AdBannerLoader.load(this,
            (LinearLayout)findViewById(R.id.contentAdLayout), AdSettings.Placement.CONTENT);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Shows the track passed in a new intent.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            // Stored so that getIntent in a later onStart reads the new TRACK_INDEX, not the one
            // from the launch intent.
            setIntent(intent);

            // A non-null saved playlist replaces the current one, because the new intent's index
            // refers to the playlist the manager holds now.
            Playlist savedPlaylist = Podcast32566_PlaylistManager.getPlaylist();
            if (savedPlaylist != null)
            {
                playlist = savedPlaylist;
            }
            int playlistTrack = intent.getIntExtra("TRACK_INDEX", -1);
            // An intent without TRACK_INDEX leaves the shown episode as it is.
            if (playlistTrack != -1)
            {
                showTrack(playlistTrack);
            }
        }
    }

    /**
     * Handle the tapping of an item in the options menu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        // Determine which options menu item the user tapped
        switch (item.getItemId())
        {
            // Unlike the context menu, cancel, delete and download here each check for the bound
            // service before acting.
            case R.id.cancel_download:
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;

            case R.id.delete:
                if (audioCacheService != null)
                {
                    audioCacheService.deleteCache(getCurrentFileUrl());
                }
                else
                {
                    intent = new Intent(
                        "com.elmezo.Baqarasudaysibedon.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.elmezo.Baqarasudaysibedon.extra.FROM_URI",
                        getCurrentFileUrl());
                    startService(intent);
                }
                return true;

            case R.id.download:
                if (audioCacheService != null)
                {
                    audioCacheService.download(getCurrentFileUrl(), false);
                }
                else
                {
                    intent = new Intent(
                        "com.elmezo.Baqarasudaysibedon.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.elmezo.Baqarasudaysibedon.extra.FROM_URI",
                        getCurrentFileUrl());
                    intent.putExtra(
                        "com.elmezo.Baqarasudaysibedon.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            // Jumps to the playlist's current index, which this item only offers while the service
            // holds this playlist. -1 means nothing is current.
            case R.id.goto_current_track:
                if (playlist != null)
                {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1)
                    {
                        showTrack(currentTrack);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            // The new play mode takes effect when onStart reads it again after the preferences
            // screen closes.
            case R.id.preferences:
            {
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            }

            // Same as the context menu's rewind: the service seeks to 0, the stored progress is
            // zeroed, and the bar resets only if the service is on this track.
            case R.id.rewind:
                if (isPlaylistActive())
                {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                        {
                            audioCacheService.setProgress(
                                audioItem.uri, 0);
                        }
                    }

                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null)
                    {
                        if (isCurrentTrackPlaying())
                        {
                            seekBar.setProgress(0);
                            showCurrentTime("0:00");
                        }
                    }
                }
                return true;

            // The share text starts as the activity title and becomes the episode title with
            // details, followed by its uri.
            case R.id.share:
            {
                String message = "";
                String shareText = getTitle().toString();
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        String title = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String datetime = audioItem.pubDate;

                        boolean artistFound = (artist != null && artist.length() > 0);
                        boolean albumFound = (album != null && album.length() > 0);
                        boolean dateFound = (datetime != null && datetime.length() > 0);

                        // Example: title T, artist A, album B and a parsable date give "T (A, B, "
                        // plus the formatted date, then ") " and the uri. With only artist A and
                        // an unparsable date the result is "T (A) " plus the uri.
                        if (artistFound || albumFound || dateFound)
                        {
                            title += " (";

                            if (artistFound)
                            {
                                title += artist;
                                if (albumFound)
                                {
                                    title += ", " + album;
                                }
                                if (dateFound)
                                {
                                    Date date = DateParser.parse(datetime);
                                    if (date != null)
                                    {
                                        title += ", " + DateUtils.formatDateTime(
                                            this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else
                            {
                                if (albumFound)
                                {
                                    title += album;
                                    if (dateFound)
                                    {
                                        Date date = DateParser.parse(datetime);
                                        if (date != null)
                                        {
                                            title += ", " + DateUtils.formatDateTime(
                                                this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE |
                                                DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                }
                            }

                            // Date-only items put the date right after the opening parenthesis,
                            // with no leading comma.
                            if (!artistFound && !albumFound && dateFound)
                            {
                                Date date = DateParser.parse(datetime);
                                if (date != null)
                                {
                                    title += DateUtils.formatDateTime(
                                        this, date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE |
                                        DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            title += ")";
                        }

                        title += " ";
                        message = title + audioItem.uri;
                    }
                    // When the playlist exists, the built message replaces the activity title even
                    // if no item was found at trackIndex.
                    shareText = message;
                }

                // Sent as plain text through the listening_to string, so the user picks the
                // receiving app.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(
                    R.string.listening_to, shareText));
                startActivity(intent);
                return true;
            }

            // Like the context menu's stop, it stops only the service that holds this playlist.
            case R.id.stop:
                if (isPlaylistActive())
                {
                    startService(new Intent(
                        "com.elmezo.Baqarasudaysibedon.audio.action.STOP",
                        null, getApplicationContext(), AudioService.class));
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Visible only when the service holds this playlist and the playlist's current track is
        // set and differs from the shown one, the same rule as updateGoToTrackItem.
        if (goToTrackItem != null)
        {
            if (playlist != null && audioService != null)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                goToTrackItem.setVisible(samePlaylist && currentTrack != -1 && currentTrack != trackIndex);
            }
            else
            {
                goToTrackItem.setVisible(false);
            }
        }

        // Here the items also depend on downloadsEnabled, a static flag that starts as true.
        if (downloadsEnabled && audioCacheService != null && playlist != null)
        {
            String url = getCurrentFileUrl();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean audioItemDownloadable = (audioItem != null && audioItem.isRemoteFile()
                && !audioCacheService.isCached(url));

            if (downloadItem != null)
            {
                downloadItem.setVisible(audioItemDownloadable && isDownloadable(url));
            }
            if (cancelDownloadItem != null)
            {
                // Cancel stays visible for a queued download too, not only for one that is
                // running.
                cancelDownloadItem.setVisible(audioItemDownloadable && isQueuedOrDownloading(url));
            }
            if (deleteItem != null)
            {
                deleteItem.setVisible(audioItem != null && audioItem.isRemoteFile() && audioCacheService.isCached(url));
            }
        }
        else
        {
            if (downloadItem != null)
            {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null)
            {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the current track index
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // onCreate reads this back under the same "Track" key.
        outState.putInt("Track", trackIndex);
    }

    /**
     * Shows the current track, binds to the services and registers the receivers
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Loaded from the manager only when no playlist is held yet, so one adopted from the
        // service in onServiceConnected is kept.
        if (playlist == null)
        {
            playlist = Podcast32566_PlaylistManager.getPlaylist();
        }
        if (playlist != null)
        {
            int playlistTrack;
            // An index already shown or restored takes priority over the intent's TRACK_INDEX, so
            // returning to the activity keeps the same episode.
            if (trackIndex != -1)
            {
                // Display the current episode
                playlistTrack = trackIndex;
                showTrack(playlistTrack);
            }
            else
            {
                Intent intent = getIntent();
                if (intent != null)
                {
                    // Display the episode passed in the intent
                    playlistTrack = intent.getIntExtra("TRACK_INDEX", -1);
                    if (playlistTrack != -1)
                    {
                        showTrack(playlistTrack);
                    }
                }
            }
        }

        // Get the player mode to use
        playerMode = PodcastPreferences.getPlayMode(this);

        // The audio service is bound but not started here; BIND_AUTO_CREATE creates it if needed.
        // It is started later by the intents that play, pause or stop.
        if (!audioBound && !audioBindRequested)
        {
            audioBindRequested = true;
            // Connect to the Audio Service
            Intent intent = new Intent("com.elmezo.Baqarasudaysibedon.audio.action.START",
                null, getApplicationContext(), AudioService.class);
            intent.putExtra(
                "com.elmezo.Baqarasudaysibedon.extra.PLAYER_TYPE",
                PLAYER_TYPE_PODCAST);
            bindService(intent, audioConnection,
                Context.BIND_AUTO_CREATE);
        }

        // The cache service is started and then bound, with BIND_IMPORTANT added to the flags.
        if (!cacheBound && !cacheBindRequested)
        {
            // Create and bind to the AudioCacheService
            cacheBindRequested = true;
            Intent intent = new Intent("com.elmezo.Baqarasudaysibedon.AudioCache.action.START",
                null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection,
                Context.BIND_AUTO_CREATE |
                Context.BIND_IMPORTANT);
        }
        else if (cacheBound && audioCacheService != null)
        {
            // Load the item cache and the playlist cache data
            audioCacheService.loadAndMerge("audio_cache.dat");
            // This reload runs only when the service is already bound. Otherwise the same calls
            // run in onServiceConnected.
            audioCacheService.changeCurrentFile("Podcast32566_cache.dat");
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                "com.elmezo.Baqarasudaysibedon.broadcast.STATE_CHANGED");
            intentFilter.addAction(
                "com.elmezo.Baqarasudaysibedon.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction(
                "com.elmezo.Baqarasudaysibedon.broadcast.POSITION_CHANGED");
            intentFilter.addAction(
                "com.elmezo.Baqarasudaysibedon.broadcast.TRACK_CHANGED");
            intentFilter.addAction(
                "com.elmezo.Baqarasudaysibedon.broadcast.ERROR");
            // Each filter also requires CATEGORY_DEFAULT. Local broadcasts reach only receivers
            // within this process.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                    intentFilter);
            }
        }

        if (fileDownloaderReceiver == null)
        {
            IntentFilter fileDownloaderFilter = new IntentFilter(
                "com.elmezo.Baqarasudaysibedon.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderFilter.addAction(
                "com.elmezo.Baqarasudaysibedon.FileDownloader.broadcast.PROGRESS");
            fileDownloaderFilter.addAction(
                "com.elmezo.Baqarasudaysibedon.FileDownloader.broadcast.CANCELLED");
            fileDownloaderFilter.addAction(
                "com.elmezo.Baqarasudaysibedon.FileDownloader.broadcast.ERROR");
            fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver,
                    fileDownloaderFilter);
            }
        }

        if (audioCacheReceiver == null)
        {
            IntentFilter audioCacheFilter = new IntentFilter(
                "com.elmezo.Baqarasudaysibedon.AudioCache.broadcast.DOWNLOADED");
            audioCacheFilter.addAction(
                "com.elmezo.Baqarasudaysibedon.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheFilter.addAction(
                "com.elmezo.Baqarasudaysibedon.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheFilter.addAction(
                "com.elmezo.Baqarasudaysibedon.AudioCache.broadcast.DELETED");
            audioCacheFilter.addAction(
                "com.elmezo.Baqarasudaysibedon.AudioCache.broadcast.CANCELLED");
            audioCacheFilter.addAction(
                "com.elmezo.Baqarasudaysibedon.AudioCache.broadcast.ERROR");
            audioCacheFilter.addAction(
                "com.elmezo.Baqarasudaysibedon.AudioCache.broadcast.LOADED");
            audioCacheFilter.addAction(
                "com.elmezo.Baqarasudaysibedon.AudioCache.broadcast.DOWNLOADING");
            audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioCacheReceiver,
                    audioCacheFilter);
            }
        }

        // Set up the media controller buttons
        refreshPlaybackUi();
    }

    /**
     * Unbinds from the services and unregisters the receivers
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Saving is requested while audioCacheService still holds the current reference, before
        // the unbind below sets it to null.
        AudioCacheService.requestSave(this, audioCacheService);

        // The flags are reset so the next onStart binds again. A bind still waiting for its
        // connection, or whose service reference was null, is undone too.
        if (audioBindRequested)
        {
            // Detach our existing connection.
            unbindService(audioConnection);
            // Both flags are reset so the next onStart binds again. A bind that was requested but
            // never connected is undone here as well.
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheBindRequested)
        {
            // Same reset for the cache connection, including one whose service reference was null.
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        // Unregistered here, so no broadcast reaches views while the activity is stopped.
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(
                audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(
                fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Forces fresh lookups of these views the next time the activity starts.
        statusView = null;
        seekBar = null;
    }

    /**
     * Called after the toolbar colors are set with the colors passed
     *
     * @param color the new background color
     * @param textColor the new title text color
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        // -1 means no custom toolbar color, so the backgrounds are left alone. The text color is
        // still passed on, and a -1 there makes applyTintColor fall back to the theme color.
        if (color != -1)
        {
            // Set the toolbar background color of the music controls
            toolbarColor = color;

            // The media bar
            LinearLayout musicBar = (LinearLayout)findViewById(R.id.music_controls);
            if (musicBar != null)
            {
                musicBar.setBackgroundColor(toolbarColor);
            }

            // The episode header bar
            LinearLayout episodeHeaderBar = (LinearLayout)findViewById(R.id.episode_header);
            if (episodeHeaderBar != null)
            {
                episodeHeaderBar.setBackgroundColor(toolbarColor);
            }
        }
        applyTintColor(textColor);
    }

    @Override
    protected void setContentView()
    {
        // Sets the main layout. It must contain the music_controls stub and the other views this
        // class looks up by id.
        setContentView(R.layout.audio_episode_main);
    }

    /*
     * Inner classes
     */

    /**
     * This class receives status updates and error messages from the AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Handles the five actions registered in onStart. Any other action leaves the screen
            // unchanged.
            String action = intent.getAction();
            if ("com.elmezo.Baqarasudaysibedon.broadcast.STATE_CHANGED".equals(action))
            {
                String audioStateString = intent.getStringExtra(
                    "com.elmezo.Baqarasudaysibedon.extra.STATE");
                int playerType = intent.getIntExtra(
                    "com.elmezo.Baqarasudaysibedon.extra.PLAYER_TYPE", 0);
                AudioItem extraItem = (AudioItem) intent.getParcelableExtra(
                    "com.elmezo.Baqarasudaysibedon.extra.CURRENT_ITEM");

                // A state change is applied only for the podcast player, when the shown track is
                // the playlist's current one and the broadcast item is that item. Otherwise the
                // controls are reset, so another episode starting shows play and 0:00 here.
                if (playerType == PLAYER_TYPE_PODCAST &&
                    playlist != null && extraItem != null &&
                    playlist.getCurrentIndex() == trackIndex &&
                    extraItem.isSameAs(playlist.getCurrentItem()))
                {
                    // The STATE extra must be the name of a PlaybackState constant, because
                    // Enum.valueOf throws for any other string or for null.
                    showPlaybackState(AudioService.PlaybackState.valueOf(audioStateString));
                    if (AudioService.PlaybackState.valueOf(audioStateString) ==
                        AudioService.PlaybackState.Playing)
                    {
                        // Once playback starts, the go-to-track item may need to change, for
                        // example hiding it now that this is the playing track.
                        updateGoToTrackItem();
                    }
                }
                else
                {
                    resetSeekBar();
                    updateControlButtons(false);
                    stopBlinking();
                }
            }
            else if ("com.elmezo.Baqarasudaysibedon.broadcast.POSITION_CHANGED".equals(action))
            {
                // Only positions for the shown file are applied. The position in milliseconds is
                // also stored in the cache, so it survives leaving the screen.
                String fileUrl = intent.getStringExtra(
                    "com.elmezo.Baqarasudaysibedon.extra.FILE");
                if (isCurrentFile(fileUrl))
                {
                    int position = intent.getIntExtra(
                        "com.elmezo.Baqarasudaysibedon.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(position);
                        showCurrentTime(TextFormatter.formatMillis(position));
                    }
                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(fileUrl, position);
                    }
                }
            }
            else if ("com.elmezo.Baqarasudaysibedon.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Nothing to update for the now playing text
            }
            else if ("com.elmezo.Baqarasudaysibedon.broadcast.TRACK_CHANGED".equals(action))
            {
                // A missing index gives -1, which showTrack cannot show unless the playlist
                // returns an item for it. An unchanged index is skipped.
                int track = intent.getIntExtra("com.elmezo.Baqarasudaysibedon.extra.TRACK_INDEX", -1);
                if (track != trackIndex)
                {
                    showTrack(track);
                }
            }
            else if ("com.elmezo.Baqarasudaysibedon.broadcast.ERROR".equals(action))
            {
                // The error is shown only while the audio service is bound.
                if (audioService != null)
                {
                    showCacheStatus(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    // On click, pause the audio
    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View v)
        {
            // pausePlayback pauses only when the service is playing this activity's track.
            pausePlayback();
        }
    }

    // On click, start playing the audio file
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View v)
        {
            // Plays in the preferred mode; playTrack decides between cached playback, streaming
            // and downloading.
            playTrack(playerMode);
            getActivityTitleForAnalytics();
        }
    }

    // This class receives status updates from the AudioCacheService
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Each action except LOADED is ignored unless its file matches the shown episode's
            // uri.
            String action = intent.getAction();

            if ("com.elmezo.Baqarasudaysibedon.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra(
                    "com.elmezo.Baqarasudaysibedon.extra.FILENAME");
                if (filename != null)
                {
                    // Only the two cache files this activity loads trigger a refresh. Other
                    // activities' cache files are ignored.
                    if (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast32566_cache.dat"))
                    {
                        updateMenuItems();
                    }
                }
            }
            else if ("com.elmezo.Baqarasudaysibedon.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                // The download of the shown file has started, so the menus switch, for example
                // from download to cancel.
                String fromUri = intent.getStringExtra(
                    "com.elmezo.Baqarasudaysibedon.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0)
                {
                    String currentFileUrl = getCurrentFileUrl();
                    if (fromUri.equals(currentFileUrl))
                    {
                        updateMenuItems();
                    }
                }
            }
            else if ("com.elmezo.Baqarasudaysibedon.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.elmezo.Baqarasudaysibedon.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra(
                    "com.elmezo.Baqarasudaysibedon.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0)
                {
                    String currentFileUrl = getCurrentFileUrl();
                    if (fromUri.equals(currentFileUrl))
                    {
                        // The bar is hidden and the status set to DOWNLOADED. saveCacheStatus also
                        // stores the playback position if the service holds this file.
                        hideDownloadProgress();

                        updateMenuItems();

                        // Show the downloaded status
                        showCacheStatus(
                            CacheItem.CacheStatus.DOWNLOADED);

                        saveCacheStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                    }
                }
            }
            else if ("com.elmezo.Baqarasudaysibedon.AudioCache.broadcast.DELETED".equals(action))
            {
                // The deleted message stays for 4.5 seconds, then the playback or cache status
                // returns.
                String fromUri = intent.getStringExtra(
                    "com.elmezo.Baqarasudaysibedon.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0)
                {
                    String currentFileUrl = getCurrentFileUrl();
                    if (fromUri.equals(currentFileUrl))
                    {
                        // Show the deleted status for a while, then show the
                        // playback or cache status again
                        showStatusText(
                            context.getString(R.string.status_deleted));

                        if (handler != null)
                        {
                            // The delayed runnable checks both services again when it runs,
                            // because onStop may have unbound them in the meantime.
                            handler.postDelayed(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    if (audioService != null)
                                    {
                                        // A playing or paused service shows PLAYING or PAUSED.
                                        // Otherwise the cache status is shown, which now reflects
                                        // the deletion.
                                        if (audioService.isPlaying())
                                        {
                                            showCacheStatus(CacheItem.CacheStatus.PLAYING);
                                        }
                                        else if (audioService.isPaused())
                                        {
                                            showCacheStatus(CacheItem.CacheStatus.PAUSED);
                                        }
                                        else if (audioCacheService != null)
                                        {
                                            showCacheStatus(
                                                audioCacheService.getStatus(getCurrentFileUrl()));
                                        }
                                    }
                                    else
                                    {
                                        if (audioCacheService != null)
                                        {
                                            showCacheStatus(
                                                audioCacheService.getStatus(getCurrentFileUrl()));
                                        }
                                    }

                                    updateMenuItems();
                                }
                            }, 4500L);
                        }

                        // The toast appears at once, alongside the temporary status text.
                        Toast.makeText(
                            Podcast32566_Episode.this,
                            context.getString(
                                R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.elmezo.Baqarasudaysibedon.AudioCache.broadcast.CANCELLED".equals(action))
            {
                // Shows CANCELLED and refreshes the menus; the progress bar is hidden by the
                // FileDownloader's own cancel broadcast.
                String fromUri = intent.getStringExtra(
                    "com.elmezo.Baqarasudaysibedon.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0)
                {
                    String currentFileUrl = getCurrentFileUrl();
                    if (fromUri.equals(currentFileUrl))
                    {
                        // Show the cancelled status
                        showCacheStatus(CacheItem.CacheStatus.CANCELLED);

                        updateMenuItems();
                    }
                }
            }
            else if ("com.elmezo.Baqarasudaysibedon.AudioCache.broadcast.ERROR".equals(action))
            {
                // A non-empty error message is shown through the error_message string. Otherwise
                // the generic ERROR label appears.
                String fromUri = intent.getStringExtra(
                    "com.elmezo.Baqarasudaysibedon.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0)
                {
                    String currentFileUrl = getCurrentFileUrl();
                    if (fromUri.equals(currentFileUrl))
                    {
                        // Show the error message
                        String errorMessage = intent.getStringExtra(
                            "com.elmezo.Baqarasudaysibedon.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            showStatusText(context.getString(R.string.error_message,
                                errorMessage));
                        }
                        else
                        {
                            showCacheStatus(CacheItem.CacheStatus.ERROR);
                        }

                        updateMenuItems();
                    }
                }
            }
            else if ("com.elmezo.Baqarasudaysibedon.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // The STATUS extra must name a CacheStatus constant, because valueOf throws for
                // any other string. A null status is skipped.
                String fileUrl = intent.getStringExtra("com.elmezo.Baqarasudaysibedon.extra.FILE");
                if (fileUrl != null && fileUrl.length() > 0)
                {
                    String currentFileUrl = getCurrentFileUrl();
                    if (fileUrl.equals(currentFileUrl))
                    {
                        String status = intent.getStringExtra("com.elmezo.Baqarasudaysibedon.extra.STATUS");
                        if (status != null)
                        {
                            CacheItem.CacheStatus statusEnum =
                                CacheItem.CacheStatus.valueOf(status);
                            showCacheStatus(statusEnum);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * This class receives download progress, cancellation and error messages
     * from the FileDownloader
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Progress is applied only for the shown file.
            if ("com.elmezo.Baqarasudaysibedon.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra(
                    "com.elmezo.Baqarasudaysibedon.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0)
                {
                    String currentFileUrl = getCurrentFileUrl();
                    if (fromUri.equals(currentFileUrl))
                    {
                        long progress = intent.getLongExtra(
                            "com.elmezo.Baqarasudaysibedon.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra(
                            "com.elmezo.Baqarasudaysibedon.extra.TOTAL_BYTES", 0L);

                        // With a known total, the text shows progress against the total and the
                        // bar uses kilobytes, since byte counts are long while the bar takes int
                        // values.
                        if (total > 0L)
                        {
                            showStatusText(TextFormatter.formatProgress(context,
                                progress, total,
                                context.getString(R.string.downloading_x_of_y_bytesize)));

                            showDownloadProgress(TextFormatter.toKilobytes(progress),
                                TextFormatter.toKilobytes(total));
                        }
                        else
                        {
                            // With an unknown total of 0, only the downloaded byte count is shown
                            // and the bar is left as it was.
                            showStatusText(TextFormatter.formatBytes(context,
                                progress,
                                context.getString(R.string.downloading_x_bytesize)));
                        }

                        // Refreshed on every progress broadcast. updateMenuItems rebuilds the menu
                        // only when an item's visibility changes.
                        updateMenuItems();
                    }
                }
            }
            else if ("com.elmezo.Baqarasudaysibedon.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                // Cancel shows CANCELLED, hides the bar and refreshes the menus so download is
                // offered again.
                String fromUri = intent.getStringExtra(
                    "com.elmezo.Baqarasudaysibedon.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0)
                {
                    String currentFileUrl = getCurrentFileUrl();
                    if (fromUri.equals(currentFileUrl))
                    {
                        showCacheStatus(CacheItem.CacheStatus.CANCELLED);

                        hideDownloadProgress();

                        updateMenuItems();
                    }
                }
            }
            else if ("com.elmezo.Baqarasudaysibedon.FileDownloader.broadcast.ERROR".equals(action))
            {
                // Like the cache error, this shows the message or the ERROR label, and also hides
                // the progress bar.
                String fromUri = intent.getStringExtra(
                    "com.elmezo.Baqarasudaysibedon.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0)
                {
                    String currentFileUrl = getCurrentFileUrl();
                    if (fromUri.equals(currentFileUrl))
                    {
                        // Show the error message
                        String errorMessage = intent.getStringExtra(
                            "com.elmezo.Baqarasudaysibedon.extra.ERROR_MESSAGE");
                        if (errorMessage != null &&
                            errorMessage.length() > 0)
                        {
                            showStatusText(
                                context.getString(
                                    R.string.error_message,
                                    errorMessage));
                        }
                        else
                        {
                            showCacheStatus(CacheItem.CacheStatus.ERROR);
                        }

                        hideDownloadProgress();

                        updateMenuItems();
                    }
                }
            }
        }
    }
}
