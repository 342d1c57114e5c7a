/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, next, previous, seek, shuffle and repeat requests to a bound
 * AudioService, partly as service intents and partly as direct calls. onStart binds AudioService
 * and AudioCacheService and registers three local broadcast receivers; onStop unbinds both
 * services, drops audioCacheService and unregisters the receivers. The service reports state,
 * position, now-playing text and errors through AudioServiceReceiver, which redraws the seek bar,
 * time labels, title and list, while PlaylistManagerReceiver swaps in playlists that the playlist
 * manager service has loaded or expanded. The playlist object can be shared with the service, so
 * each handoff goes through applyPlaylistToService or setPlaylist with startPosition reset to 0.
 */
package com.elmezo.Baqarasudaysibedon;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own adapter listener, so the adapter calls back into onItemClicked and
 * onItemContextMenu with list positions, and those positions are used directly as playlist
 * indexes.
 */
public class Audio338076 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener,
        AudioListAdapter.OnItemContextMenuListener, TrackInfoListeners.FileInfoListener,
        TrackInfoListeners.StreamInfoListener {
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playback broadcasts registered in onStart. Every broadcast is ignored unless the
     * service currently holds a playlist that isSameAs this screen's playlist, so playback started
     * from elsewhere never moves these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio338076.this.isPlayingThisPlaylist()) {
                if ("com.elmezo.Baqarasudaysibedon.broadcast.STATE_CHANGED".equals(action)) {
                    // The STATE extra must be an AudioService.PlaybackState name; a missing or unknown
                    // name makes valueOf throw.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.elmezo.Baqarasudaysibedon.extra.STATE"));
                    intent.getIntExtra("com.elmezo.Baqarasudaysibedon.extra.PLAYER_TYPE", 0);
                    switch (state) {
                        // Preparing a new track: the title is taken from the service, pause is
                        // shown, and the seek bar and elapsed time are reset to zero before any
                        // position broadcast arrives.
                        case Preparing:
                            if (Audio338076.this.audioService != null) {
                                Audio338076.this.setTrackTitle(Audio338076.this.audioService.getNowPlayingText());
                            }
                            Audio338076.this.updatePlayPauseButtons(true);
                            // stopTimeBlink stops the blinker and leaves the elapsed time
                            // visible.
                            Audio338076.this.stopTimeBlink();
                            if (Audio338076.this.seekBar != null) {
                                Audio338076.this.seekBar.setProgress(0);
                            }
                            Audio338076.this.setCurrentTime("0:00");
                            break;
                        // updateSeekBarAndControls reads the duration and position from the
                        // service and, while it plays, schedules progressUpdater to tick once a
                        // second.
                        case Playing:
                            Audio338076.this.updateSeekBarAndControls();
                            Audio338076.this.updatePlayPauseButtons(true);
                            Audio338076.this.stopTimeBlink();
                            break;
                        // Paused starts the blinker, which flips the elapsed time between visible
                        // and invisible until a later Preparing, Playing or Stopped state calls
                        // stopTimeBlink.
                        case Paused:
                            Audio338076.this.updatePlayPauseButtons(false);
                            if (Audio338076.this.timeBlinker != null) {
                                Audio338076.this.timeBlinker.start();
                            }
                            break;
                        case Stopped:
                            // onStop sets seekBar to null, so it is looked up again here before
                            // being reset.
                            if (Audio338076.this.seekBar == null) {
                                Audio338076.this.seekBar = (SeekBar) Audio338076.this.findViewById(R.id.seekbar);
                            }
                            if (Audio338076.this.seekBar != null) {
                                Audio338076.this.seekBar.setProgress(0);
                            }
                            Audio338076.this.setCurrentTime("0:00");
                            Audio338076.this.updatePlayPauseButtons(false);
                            Audio338076.this.stopTimeBlink();
                            // The title is blanked only when it is not already the no_track text,
                            // so the no_track placeholder set by updateSeekBarAndControls stays in
                            // place after a stop.
                            if (Audio338076.this.statusText != null && !Audio338076.this.statusText.equals(Audio338076.this.getString(R.string.no_track))) {
                                Audio338076.this.setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the list so that the row indicators match the new
                    // state; recyclerView is set in onCreate and is used here without a null
                    // check.
                    RecyclerView.Adapter adapter = Audio338076.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                }
                // SEEK_POSITION is in milliseconds, the same unit as the seek bar maximum taken
                // from getDuration. For example, a position of 75000 sets progress 75000 and shows
                // that value formatted by TextFormatter.formatMillis.
                if ("com.elmezo.Baqarasudaysibedon.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio338076.this.seekBar != null) {
                        int position = intent.getIntExtra("com.elmezo.Baqarasudaysibedon.extra.SEEK_POSITION", 0);
                        Audio338076.this.seekBar.setProgress(position);
                        Audio338076.this.setCurrentTime(TextFormatter.formatMillis(position));
                    }
                } else if ("com.elmezo.Baqarasudaysibedon.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.elmezo.Baqarasudaysibedon.extra.NOW_PLAYING_TEXT");
                    // A missing or empty text shows the no_track string. A non-empty text is
                    // blanked when the service is Stopped and the title is not already no_track,
                    // which matches the Stopped branch above.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Audio338076.this.getString(R.string.no_track);
                    } else if (Audio338076.this.audioService != null && Audio338076.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio338076.this.statusText != null && !Audio338076.this.statusText.equals(Audio338076.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    Audio338076.this.setTrackTitle(nowPlayingText);
                } else if (!"com.elmezo.Baqarasudaysibedon.broadcast.TRACK_CHANGED".equals(action)) {
                    if ("com.elmezo.Baqarasudaysibedon.broadcast.ERROR".equals(action)) {
                        String errorMessage = intent.getStringExtra("com.elmezo.Baqarasudaysibedon.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            Audio338076.this.setTrackTitle(errorMessage);
                        }
                    }
                }
            }
        }
    }

    /**
     * Background pass that compares the cache service's record for each playlist item with the
     * files on external storage and with the current playback state. The activity field has to be
     * set before execute. The Boolean result tells onPostExecute whether the list needs a redraw,
     * and cancelling ends the loop between items.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio338076 activity;

        CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Nothing is checked until both the playlist and the cache service exist; without them
            // changed stays false.
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                // Storage state is sampled once per pass, so a mount change during the loop only
                // shows up on the next pass.
                boolean readable = ExternalStorageChecker.isReadable();
                boolean writable = ExternalStorageChecker.isWritable();
                if (this.activity.audioService != null) {
                    // When the service holds another playlist, currentItem falls back to
                    // AudioItem.empty(); isCurrentItem is only acted on together with
                    // isCurrentPlaylist below.
                    boolean isCurrentPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    // isCancelled is checked before each item, so the cancel(true) in onStop ends
                    // the pass early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A record marked cached whose file is gone, or whose storage is
                                // unreadable, is marked unavailable.
                                if (cacheItem.cached) {
                                    if (!(readable && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (readable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setAvailable(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                // The status comes from the CacheItem fetched at the top of this
                                // item, which is the same object read above.
                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                // A queued download starts only when storage is writable and the
                                // item is cacheable and not a live stream. Starting it does not
                                // set changed.
                                if (writable && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri, false);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // For the current item the status follows the service: STREAMING or
                            // PLAYING while it plays, PAUSED when paused. When it is neither, the
                            // item is skipped without a write. This step also runs for items that
                            // have no cache entry.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheStatus currentStatus;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        currentStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        currentStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    currentStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                this.activity.audioCacheService.setStatus(uri, currentStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A cached record whose file is present needs no change; continue
                                // skips setting changed.
                                if (cacheItem.cached) {
                                    if (readable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setAvailable(uri, false);
                                } else {
                                    // Records that are neither cached nor DOWNLOADED need nothing
                                    // here.
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (readable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setAvailable(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                // Reached only after one of the updates above, because every
                                // unchanged case has already continued.
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService audioCacheService = this.activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Unboxing is safe because doInBackground always returns its changed flag.
            Boolean changed = (Boolean) result;
            // A cancelled task or a pass with no changes leaves the list alone.
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles results from the playlist manager service. LOADED and EXPANDED both replace the
     * playlist with the manager's current one while keeping the repeat and shuffle modes now in
     * effect. NOT_LOADED falls back to expanding the playlist from resources, and ERROR only hides
     * the spinner when expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean serviceTakesPlaylist;
            Playlist managerPlaylist;
            if ("com.elmezo.Baqarasudaysibedon.Audio338076.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the playlist to the service when it has none or already plays this one
                serviceTakesPlaylist = Audio338076.this.audioService != null
                        && (Audio338076.this.audioService.getPlaylist() == null || Audio338076.this.audioService.getPlaylist().isSameAs(Audio338076.this.playlist));
                // The modes are read before playlist is replaced, so the stored preference values,
                // or the old playlist's values, carry over to the loaded playlist.
                Playlist.RepeatMode repeatMode = Audio338076.this.getRepeatMode();
                Playlist.Mode shuffleMode = Audio338076.this.getShuffleMode();
                managerPlaylist = Audio338076_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    Audio338076.this.playlist = managerPlaylist;
                    Audio338076.this.playlist.repeatMode = repeatMode;
                    Audio338076.this.playlist.shuffleMode = shuffleMode;
                    // applyPlaylistToService hands the playlist over unless the service holds an
                    // unrelated one. The serviceTakesPlaylist check below uses the condition
                    // computed before the swap.
                    Audio338076.this.applyPlaylistToService(Audio338076.this.playlist);
                    Audio338076.this.refreshList();
                    Audio338076.this.updateShuffleIcon(Audio338076.this.getShuffleMode());
                    Audio338076.this.updateRepeatIcon(Audio338076.this.getRepeatMode());
                    // After a load the merged modes are written back through a SAVE request to the
                    // manager.
                    Audio338076.this.savePlaylist();
                    if (serviceTakesPlaylist) {
                        Audio338076.this.audioService.setPlaylist(Audio338076.this.playlist);
                        Audio338076.this.audioService.startPosition = 0;
                    }
                    Audio338076.this.updateSeekBarAndControls();
                    // The blink restarts only when the service exists, holds this playlist, is
                    // Paused, and the blinker exists; the negated OR chain is true only when all
                    // four hold.
                    if (!(Audio338076.this.audioService == null || !Audio338076.this.isPlayingThisPlaylist() || Audio338076.this.audioService.getState() != AudioService.PlaybackState.Paused || Audio338076.this.timeBlinker == null)) {
                        Audio338076.this.timeBlinker.start();
                    }
                }
            } else if ("com.elmezo.Baqarasudaysibedon.Audio338076.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager could not load a saved playlist, the playlist is rebuilt from
                // the resource arrays through expandPlaylist.
                Audio338076.this.expandPlaylist();
            } else if ("com.elmezo.Baqarasudaysibedon.Audio338076.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                serviceTakesPlaylist = Audio338076.this.audioService != null
                        && (Audio338076.this.audioService.getPlaylist() == null || Audio338076.this.audioService.getPlaylist().isSameAs(Audio338076.this.playlist));
                Playlist.RepeatMode repeatMode = Audio338076.this.getRepeatMode();
                Playlist.Mode shuffleMode = Audio338076.this.getShuffleMode();
                managerPlaylist = Audio338076_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    Audio338076.this.playlist = managerPlaylist;
                    Audio338076.this.playlist.repeatMode = repeatMode;
                    Audio338076.this.playlist.shuffleMode = shuffleMode;
                    Audio338076.this.applyPlaylistToService(Audio338076.this.playlist);
                    Audio338076.this.refreshList();
                    Audio338076.this.updateShuffleIcon(Audio338076.this.getShuffleMode());
                    Audio338076.this.updateRepeatIcon(Audio338076.this.getRepeatMode());
                    if (serviceTakesPlaylist) {
                        Audio338076.this.audioService.setPlaylist(Audio338076.this.playlist);
                        Audio338076.this.audioService.startPosition = 0;
                    }
                }
                Audio338076.this.hideRefreshSpinner();
            } else if (!"com.elmezo.Baqarasudaysibedon.Audio338076.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.elmezo.Baqarasudaysibedon.Audio338076.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.elmezo.Baqarasudaysibedon.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a status name that is not a PlaylistManagerStatus
                    // constant.
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio338076.this.hideRefreshSpinner();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.elmezo.Baqarasudaysibedon.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.elmezo.Baqarasudaysibedon.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private static boolean sVisible = true;
    /**
     * Shared by all instances; isParentReachable delegates to it.
     */
    private static AndromoActivity.NavigationHelper activityHelper = new AndromoActivity.NavigationHelper();
    /**
     * -1 means not yet resolved. onCreate then reads it from AppInfo, and it is passed to
     * AppInfo.getName when building share text.
     */
    int themeColor = -1;
    /**
     * The last color other than -1 received in onToolbarSwatchReady, used as the background of the
     * music controls.
     */
    private int toolbarColor;
    /**
     * Menu group 1, 2 or 3 of a sound request that is waiting for a permission answer, or -1 when
     * none is waiting. It is always set and cleared together with pendingTrackIndex.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Copy of the text last passed to setTrackTitle. It is compared with no_track to decide
     * whether new now-playing text may replace it, and it is saved across recreation.
     */
    private String statusText;
    /**
     * serviceBound becomes true once playbackConnection connects. bindRequested is set as soon as
     * bindService is called, so onStart does not bind twice and onStop knows it has to unbind.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * The visibility the blink runnable applies next; it flips on each tick.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 when no display was available.
     */
    private int displayRotation = -1;
    private LocalBroadcastManager broadcastManager;
    /**
     * Connection to AudioService. On connect it adopts the service's playlist or hands it this
     * one, then starts any track queued by autoPlayTrack or pendingRefresh. On disconnect only
     * serviceBound is cleared, and audioService keeps its last reference.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service publishes itself through serviceReference; later code checks audioService for
            // null before relying on it.
            ServiceBinderWrapper serviceBinder = (ServiceBinderWrapper) iBinder;
            Audio338076.this.audioService = (AudioService) serviceBinder.serviceReference.get();
            Audio338076.this.serviceBound = true;
            Audio338076.this.updateSeekBarAndControls();
            if (!(Audio338076.this.audioService == null || !Audio338076.this.isPlayingThisPlaylist() || Audio338076.this.audioService.getState() != AudioService.PlaybackState.Paused || Audio338076.this.timeBlinker == null)) {
                Audio338076.this.timeBlinker.start();
            }
            // A missing or empty service playlist takes this one. One that isSameAs this playlist
            // is adopted instead, so the screen shares the service's live object and its current
            // index. An unrelated service playlist is left playing.
            if (Audio338076.this.playlist != null && Audio338076.this.audioService != null) {
                Playlist servicePlaylist = Audio338076.this.audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio338076.this.audioService.setPlaylist(Audio338076.this.playlist);
                    Audio338076.this.audioService.startPosition = 0;
                    Audio338076.this.audioService.setAutoResume(false);
                } else if (Audio338076.this.playlist.isSameAs(servicePlaylist)) {
                    Audio338076.this.playlist = servicePlaylist;
                    Audio338076.this.audioService.startPosition = 0;
                    Audio338076.this.audioService.setAutoResume(false);
                    // The adapter is pointed at the adopted object so that the rows reflect the
                    // service's state.
                    AudioListAdapter adapter = (AudioListAdapter) Audio338076.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // autoPlayTrack comes from the AutoPlayTrack extra of the launching intent. It is
                // played once and reset, and pendingRefresh is cleared as well so that track 0
                // does not also start.
                if (Audio338076.this.autoPlayTrack >= 0) {
                    Audio338076.this.playTrackAt(Audio338076.this.autoPlayTrack);
                    Audio338076.this.autoPlayTrack = -1;
                    Audio338076.this.pendingRefresh = false;
                } else if (Audio338076.this.pendingRefresh) {
                    Audio338076.this.playTrackAt(0);
                    Audio338076.this.pendingRefresh = false;
                }
            }
            Audio338076.this.updateShuffleIcon(Audio338076.this.getShuffleMode());
            Audio338076.this.updateRepeatIcon(Audio338076.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio338076.this.serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. On connect it first merges the records from the shared
     * audio_cache.dat into the service, then points the service at this screen's own
     * Audio338076_cache.dat.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinderWrapper serviceBinder = (ServiceBinderWrapper) iBinder;
            Audio338076.this.audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            Audio338076.this.cacheBound = true;
            Audio338076.this.audioCacheService.loadAndMerge("audio_cache.dat");
            Audio338076.this.audioCacheService.changeCurrentFile("Audio338076_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // infoLoader is dropped together with the connection.
            Audio338076.this.cacheBound = false;
            Audio338076.this.infoLoader = null;
        }
    };
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog. It is saved in onSaveInstanceState and reapplied when the
     * dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * trackInfoTitle through trackInfoDescription hold the texts for the info dialog (id 2). Any
     * of them that is null or empty hides its heading, line and value in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info the progress dialog (id 3) is fetching. It is set before showDialog(3),
     * cleared when the fetch ends, and saved so that a recreated activity knows a fetch was under
     * way.
     */
    AudioItem pendingInfoItem;
    /**
     * The running metadata task; it is cancelled by the progress dialog's cancel and by onDestroy.
     */
    MetadataTask infoTask;
    /**
     * Read by isNewHtml and kept across recreation under the LastBad7Html key.
     */
    volatile String lastHtml;
    /**
     * True when the track resource arrays have to be expanded by the playlist manager instead of
     * being built here. It also decides whether onStop saves the playlist and whether onRestart
     * reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList or the service connection plays track 0 once both the playlist and
     * the service are ready, then clears the flag.
     */
    private boolean pendingRefresh;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configurationChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * A request to show the spinner as soon as refreshMenuItem exists; showRefreshSpinner clears
     * it once it can expand the item.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item.
     */
    private boolean needRefresh;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheStatusSource infoLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 when no track is waiting to be played automatically.
     */
    private int autoPlayTrack = -1;


    private static String getEventName() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Audio".toLowerCase());
        stringBuilder.append("_event");
        return stringBuilder.toString();
    }

    /**
     * Builds the share sentence for one item using the listening_to string. A titled item gives
     * its title, then artist, album and year in parentheses separated by commas, then its uri if
     * the item is online. An untitled item gives only its uri. A null item, or one with nothing
     * known, gives an empty description inside the sentence.
     */
    private String describeItem(AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String text = audioItem.title;
            if (text != null && text.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append(text);
                    stringBuilder.append(" (");
                    // Separators appear only between parts that are present: title T with artist A
                    // and album B gives T (A, B); album B and year Y give T (B, Y); year Y alone
                    // gives T (Y).
                    if (hasArtist) {
                        stringBuilder.append(artist);
                        if (hasAlbum) {
                            stringBuilder.append(", ");
                        }
                    }
                    if (hasAlbum) {
                        stringBuilder.append(album);
                    }
                    if (hasYear) {
                        if (hasArtist || hasAlbum) {
                            stringBuilder.append(", ");
                        }
                        stringBuilder.append(year);
                    }
                    stringBuilder.append(")");
                    text = stringBuilder.toString();
                }
                if (audioItem.isOnline()) {
                    StringBuilder textWithUri = new StringBuilder();
                    textWithUri.append(text);
                    // text here starts from the non-empty title, so the space always separates
                    // title and uri.
                    if (text.length() > 0) {
                        textWithUri.append(" ");
                    }
                    textWithUri.append(audioItem.uri);
                    description = textWithUri.toString();
                } else {
                    description = text;
                }
            } else {
                // Without a title only the uri is described; a null or empty uri leaves the
                // description empty.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }
        // The description is always wrapped in the listening_to format, even when it is empty, so
        // callers never receive an empty string.
        return getString(R.string.listening_to, new Object[]{description});
    }

    /**
     * group is the menu group (1 ringtone, 2 notification, 3 alarm) and also the permission
     * request code. trackIndex is the playlist index of the chosen track. Both are stored so the
     * rationale dialog and onRequestPermissionsResult can finish the request; -1 means nothing is
     * pending.
     */
    private void checkRingtonePermission(final int group, final int trackIndex) {
        this.pendingRequestCode = group;
        this.pendingTrackIndex = trackIndex;
        // Without storage write access the method asks for it and returns;
        // onRequestPermissionsResult completes the request.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the request is explained first and
            // sent only if the user confirms. The pending fields hold the group and track until
            // that later request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Any answer other than the positive or negative button drops the pending
                        // request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio338076.this.pendingRequestCode = -1;
                                Audio338076.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code sent is pendingRequestCode, which
                                // onRequestPermissionsResult turns back into a sound type.
                                ActivityCompat.requestPermissions(Audio338076.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio338076.this.pendingRequestCode);
                                return;
                            default:
                                Audio338076.this.pendingRequestCode = -1;
                                Audio338076.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio338076.this.pendingRequestCode = -1;
                        Audio338076.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // No rationale is needed, so the request goes out at once with the group as its
                // request code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, group);
            }
            return;
        }
        // With the permission already held, the sound is set now. Group 3 maps to TYPE_ALARM,
        // whose value is 4, so group numbers are not themselves sound types.
        switch (group) {
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared here because the request has been completed.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the manager to load the saved JSON playlist; maxAgeMillis is the maximum age in
     * milliseconds. The result comes back to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.elmezo.Baqarasudaysibedon.Audio338076.PlaylistManager.action.LOAD", null, this, Audio338076_PlaylistManager.class);
        intent.putExtra("com.elmezo.Baqarasudaysibedon.PlaylistManager.extra.FILENAME", "Audio338076_playlist.json");
        intent.putExtra("com.elmezo.Baqarasudaysibedon.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // startService delivers the LOAD action to the manager; the file name is the same one that
        // savePlaylist and expandPlaylist use.
        startService(intent);
    }

    /**
     * Called from the stream metadata task's postExecute. It clears the task markers, then posts
     * the dialog switch to the UI handler, which closes the progress dialog (id 3) and opens the
     * info dialog (id 2).
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        this.infoTask = null;
        this.pendingInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio338076.this.removeDialog(3);
                    String shoutcast;
                    // Missing or empty metadata shows only the item title. Otherwise the song
                    // title, when present, follows after a blank line, and a block of status,
                    // listener and bitrate lines fills the shoutcast section.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        Audio338076.this.trackInfoTitle = audioItem.title;
                        shoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        Audio338076.this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle() : audioItem.title;
                        StringBuilder stringBuilder = new StringBuilder();
                        // A status of 0 reads as offline, and any other value as online.
                        stringBuilder.append(Audio338076.this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        stringBuilder.append(lineSeparator);
                        stringBuilder.append(Audio338076.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)}));
                        stringBuilder.append(lineSeparator);
                        stringBuilder.append(Audio338076.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(metadata.peakListeners)}));
                        stringBuilder.append(lineSeparator);
                        stringBuilder.append(Audio338076.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(metadata.maxListeners)}));
                        stringBuilder.append(lineSeparator);
                        stringBuilder.append(Audio338076.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(metadata.bitrate)}));
                        shoutcast = stringBuilder.toString();
                    }
                    Audio338076.this.trackInfoShoutcast = shoutcast;
                    // Stream info has no artist, album or year, so those three sections are
                    // hidden.
                    Audio338076.this.trackInfoArtist = "";
                    Audio338076.this.trackInfoAlbum = "";
                    Audio338076.this.trackInfoYear = "";
                    Audio338076.this.trackInfoDescription = audioItem.description;
                    // A freshly opened info dialog starts scrolled to the top.
                    Audio338076.this.trackInfoScrollY = 0;
                    Audio338076.this.showingTrackInfo = true;
                    Audio338076.this.showDialog(2);
                    Audio338076.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with primaryColor. SEQUENTIAL and any other
     * mode reset the shuffle drawable and tint it with secondaryColor.
     */
    private void updateShuffleIcon(Playlist.Mode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;
                case SHUFFLE:
                    color = this.primaryColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on this playlist and on the service's, stores it, and shows message when it
     * is non-empty; menu callers pass null to stay silent.
     */
    private void applyShuffleMode(Playlist.Mode mode, String message) {
        boolean copied = false;
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            // Turning shuffle on reorders this playlist; turning it off leaves shuffleOrder as it
            // was.
            if (mode == Playlist.Mode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.Mode.SHUFFLE) {
                // Reuse this activity's shuffle order when it fits the service's playlist
                if (this.playlist != null && this.playlist != null && this.playlist.shuffleOrder != null && (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || this.playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    // Copying keeps both playlists in one order. For example, a service playlist
                    // of 10 items and a 10-entry order is copied, while 10 items and a 9-entry
                    // order fall back to the service's own shuffle.
                    servicePlaylist.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
                    copied = true;
                }
                if (!copied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        // Stored under PLAYLIST_MODE, which loadShuffleMode reads; getShuffleMode prefers that
        // stored value over the playlist's own.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                // commit writes to disk before returning.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in secondaryColor. ONE_TRACK shows the repeat-one icon, and
     * ALL_TRACKS the plain icon; both end tinted with primaryColor because the final
     * setColorFilter call is the one that applies.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color = this.primaryColor;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeHelper.getColorAttr(this, R.attr.colorPrimary));
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and this playlist, stores it and shows message when
     * non-empty.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            // Repeat mode reaches the service through its setRepeatMode, while shuffle above is
            // written directly on the service's playlist.
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // Stored under REPEAT_MODE, which getRepeatMode reads before any playlist value.
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. Back or a
     * touch outside the dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause: pause only when playing is true and the service holds
     * this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        if (playing && isPlayingThisPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }
        if (this.playButton == null) {
            // Both buttons are looked up lazily and cached; onStop does not clear these two.
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the path the service
     * resolves exists. Without the service every cached file reads as missing.
     */
    private boolean cachedFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null uri that differs from lastHtml; a null uri never counts as new.
     */
    private boolean isNewHtml(String uri) {
        return (uri == null || uri.equals(this.lastHtml)) ? false : true;
    }

    /**
     * Explains the need, then opens the system page where this package can be allowed to change
     * system settings. The group and track wait in the pending fields until onActivityResult
     * resumes at checkRingtonePermission.
     */
    private void requestWriteSettingsPermission(final int group, final int trackIndex) {
        this.pendingRequestCode = group;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio338076.this.pendingRequestCode = -1;
                        Audio338076.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.elmezo.Baqarasudaysibedon"));
                        // The result comes back in onActivityResult with request code 50
                        Audio338076.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio338076.this.pendingRequestCode = -1;
                        Audio338076.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio338076.this.pendingRequestCode = -1;
                Audio338076.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Gives playlist to the service and keeps the service's current track selected in it. If the
     * service already holds a playlist that neither matches this.playlist nor isSameAs the
     * argument, nothing changes at all. The service's playback state is copied onto the playlist
     * before the handoff.
     */
    private void applyPlaylistToService(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service playlist's index is kept only when it still points at the
                    // service's current item. Otherwise the item is searched for in the new
                    // playlist, first as an item and then by uri. For example, a stale index 3
                    // with the current item found at 5 makes 5 current.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playerState = this.audioService.getState();
            }
            // A service with no playlist simply takes this one, and startPosition is reset to 0 on
            // every handoff.
            this.audioService.setPlaylist(playlist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * One Toast is reused, so quick repeats replace its text instead of queueing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * color is the primary color, or -1 to take it from the toolbar theme; if neither gives one,
     * the current value stays. The secondary color is derived from the primary and tints only the
     * shuffle and repeat indicators.
     */
    private void applyThemeColors(int color) {
        if (color != -1) {
            this.primaryColor = color;
        } else {
            int toolbarTheme = ThemeHelper.getResourceIdAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.primaryColor = ThemeHelper.getPrimaryColor(ThemeHelper.obtainTheme(this, toolbarTheme));
            }
        }
        // secondaryColor stays equal to primaryColor when there is no toolbar theme to derive it
        // from.
        this.secondaryColor = this.primaryColor;
        int toolbarTheme = ThemeHelper.getResourceIdAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor = ThemeHelper.getSecondaryColor(ThemeHelper.obtainTheme(this, toolbarTheme), this.primaryColor);
        }
        // Play, pause, prev, next, the title and both time labels take primaryColor.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.primaryColor);
        }
    }

    /**
     * trackIndex is the playlist index and soundType the sound type (1 ringtone, 2 notification,
     * 4 alarm). Needs mounted external storage, a playlist and a valid index. Live streams are
     * refused, and a ringtone also needs telephony. SetRingtoneService does the actual work.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams are refused with a message that names the sound type.
                    // getSoundTypeName throws for any type other than 1, 2 or 4, so only those
                    // RingtoneManager constants are passed in.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The item, the playlist folder and the sound type travel to
                        // SetRingtoneService as extras.
                        intent.putExtra("com.elmezo.Baqarasudaysibedon.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.elmezo.Baqarasudaysibedon.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.elmezo.Baqarasudaysibedon.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
    }

    /**
     * time_total is looked up lazily; if the view is missing this does nothing.
     */
    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Makes index the current track, hands the playlist to the service and sends it a play request
     * for that index. Without an adapter item at index or a bound service nothing is sent, though
     * the current index has already moved.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        // The adapter has to be set. Its item at index, not the playlist's item, decides whether
        // the play request is sent.
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            // The action name and the service class both come from the bound service, and the
            // index travels as TRACK_INDEX.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.elmezo.Baqarasudaysibedon.extra.TRACK_INDEX", index);
            startService(intent);
            // titleView is dropped so that the next setTrackTitle looks the view up again.
            this.titleView = null;
            // If not bound yet, bind so the controls refresh when the connection arrives.
            if (this.serviceBound) {
                updateSeekBarAndControls();
            } else {
                this.bindRequested = true;
                bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Accepts only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM (1, 2 and 4); any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("Invalid type: ");
                stringBuilder.append(soundType);
                throw new IllegalArgumentException(stringBuilder.toString());
        }
        return getString(resId);
    }

    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so later no_track comparisons and the
     * saved state follow the requested title.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * Publishes a playlist with this screen's id, AUTOMATIC type and current modes as the
     * manager's current playlist. It then asks the manager to fill it from the four resource
     * arrays and save it to the JSON file. The result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.elmezo.Baqarasudaysibedon.Audio338076.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio338076_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio338076/playlist_0";
        builder.type = Playlist.Type.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio338076_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.elmezo.Baqarasudaysibedon.PlaylistManager.extra.FILES_RES_ID", R.array.Audio338076_track_files);
        intent.putExtra("com.elmezo.Baqarasudaysibedon.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio338076_track_titles);
        intent.putExtra("com.elmezo.Baqarasudaysibedon.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio338076_track_descriptions);
        intent.putExtra("com.elmezo.Baqarasudaysibedon.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio338076_track_types);
        intent.putExtra("com.elmezo.Baqarasudaysibedon.PlaylistManager.extra.FILENAME", "Audio338076_playlist.json");
        intent.putExtra("com.elmezo.Baqarasudaysibedon.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED arrives or an ERROR_EXPANDING status hides it.
        showRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and otherwise repoints it, then restores the saved scroll
     * position. With a playlist and a service it may start playback, either autoPlayTrack or,
     * failing that, track 0 when pendingRefresh is set. This happens only if the service is
     * stopped, or paused on another playlist. Both requests are consumed either way.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                // The activity serves as the adapter's click and context-menu listener.
                this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            restoreListPosition();
            if (this.playlist != null && this.audioService != null) {
                boolean isSame;
                if (this.autoPlayTrack >= 0) {
                    isSame = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSame)) {
                        playTrackAt(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (this.pendingRefresh) {
                    isSame = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSame)) {
                        playTrackAt(0);
                    }
                } else {
                    return;
                }
                this.pendingRefresh = false;
            }
        }
    }

    /**
     * A named preferences file, so every reader of this name shares the repeat and shuffle
     * settings; restoreListPosition uses the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.elmezo.Baqarasudaysibedon.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference comes first, then the playlist, then the service, then OFF.
     * loadRepeatMode returns null only when getPrefs does, so with preferences available the
     * stored value, or OFF by default, is what is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                return Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.Mode getShuffleMode() {
        Playlist.Mode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                return Playlist.Mode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // valueOf throws if the stored name is not a RepeatMode constant.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.Mode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // valueOf throws if the stored name is not a Mode constant; the default is SEQUENTIAL.
        return prefs != null ? Playlist.Mode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.Mode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the first fully visible row saved by saveListPosition, or to the top if nothing
     * was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible; position 0 is stored then.
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        // The player state and current index are stored with the scroll position;
                        // playerState has to be non-null for name() to work.
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Does not look at the playback state. It is true whenever the bound service holds a playlist
     * that isSameAs this one, including when playback is paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return (this.audioService == null || this.playlist == null || !this.playlist.isSameAs(this.audioService.getPlaylist())) ? false : true;
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 this permission is granted at install, so the method returns true
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony. Only a phone type of PHONE_TYPE_NONE reports
     * false.
     */
    private boolean hasTelephony() {
        boolean telephony = false;
        // "phone" is the telephony service name.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            telephony = true;
        }
        return telephony;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the MEDIA_MOUNTED state, meaning readable and writable storage.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private void showRefreshSpinner() {
        // Remember to show the spinner once the refresh action exists
        this.refreshSpinning = true;
        if (this.refreshMenuItem != null) {
            // Expanding the refresh item's action view shows the spinner, and the request is then
            // done.
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshSpinning = false;
        }
    }

    /**
     * Clears the flag even when there is no menu item, so a spin requested earlier does not start
     * later.
     */
    private void hideRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshSpinning = false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio338076_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Code 50 is the settings page opened by requestWriteSettingsPermission. If the permission is
     * now held and a request is pending, it continues with the storage check; otherwise the
     * pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    checkRingtonePermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Routes the control buttons. Play, pause and stop go to the service as intents. Prev and next
     * go to the service only when it holds this playlist; otherwise they just move this playlist's
     * current index and redraw the list, without a bound service they toast only when there is no
     * playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            Intent intent;
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play first hands this playlist to the service, so pressing play takes
                    // playback over from another playlist. The index defaults to 0 when there is
                    // no playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.elmezo.Baqarasudaysibedon.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.elmezo.Baqarasudaysibedon.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes based on the mode now in effect, and the
                // toast confirms the new one.
                if (getShuffleMode() == Playlist.Mode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.Mode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.Mode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                switch (getRepeatMode()) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the controls stub, wires the buttons and the list, and restores dialog and title
     * state from the bundle. It then gets a playlist either by building it directly from the
     * resource arrays or, for an expandable one, by asking the manager to load it; in that case
     * the playlist arrives later through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio338076_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps whatever id the inflated layout's root already has.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        // recyclerView is treated as present from here on; later code calls getAdapter on it
        // without a null check.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeColor == -1) {
            this.themeColor = AppInfo.getThemeColor(this);
        }
        boolean restoringTrackInfo = false;
        // restoringTrackInfo ends up true when the info dialog was showing or still being fetched;
        // in that case the playlist is loaded regardless of age.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = this.showingTrackInfo;
            this.lastHtml = bundle.getString("LastBad7Html");
            this.pendingInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingInfoItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            // A spin restored here is started once the options menu creates the refresh item.
            this.refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track. The track is played by refreshList or by the service connection,
            // whichever first has both a playlist and a service.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingRefresh = false;
        // A saved playlist up to a day old is loaded.
        long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
        // While the manager is already loading or expanding, no new request is sent. The
        // expandable flags are recomputed only on a fresh start, because the bundle restores them
        // otherwise, and the spinner returns if an expansion is running.
        if (Audio338076_PlaylistManager.isLoadingOrExpanding(this)) {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio338076_track_types, R.array.Audio338076_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            if (Audio338076_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio338076_track_types, R.array.Audio338076_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // A restored track info dialog loads the playlist regardless of its age
                if (this.showingTrackInfo || restoringTrackInfo) {
                    maxAgeMillis = 0L;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable tracks are built at once from the four resource arrays, so the
                // list is filled immediately.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio338076/playlist_0";
                Playlist.Builder resourceBuilder = builder.fromResources(this, R.array.Audio338076_track_files, R.array.Audio338076_track_titles, R.array.Audio338076_track_descriptions, R.array.Audio338076_track_types);
                resourceBuilder.type = Playlist.Type.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshList();
            }
        }
        // The volume keys control playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdBannerLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.Placement.CONTENT);
        // "window" is the WindowManager service name.
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColors take the primary color from the toolbar theme;
        // onToolbarSwatchReady may replace it later.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info view, filled in onPrepareDialog; both its OK button and its
     * cancel clear showingTrackInfo so the dialog is not restored. Dialog 3 is a progress dialog
     * whose cancel stops the running metadata task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio338076.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio338076.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // The task and the pending item are dropped so that a recreated activity
                        // does not start the fetch again.
                        if (Audio338076.this.infoTask != null) {
                            Audio338076.this.infoTask.cancel(true);
                            Audio338076.this.infoTask = null;
                            Audio338076.this.pendingInfoItem = null;
                            Audio338076.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is pinned to the toolbar or removed. The refresh item exists only when
     * needRefresh is true, and a spin requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                showRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBannerLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.Placement.CONTENT);
    }

    /**
     * Cancels the metadata task and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Items handled here return true. Shuffle items, repeat items with no playlist, and unknown
     * ids also reach the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        Playlist.RepeatMode repeatMode;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                // goto_current_track only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshList can restore it
                // when the new list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat items count as handled only when a playlist exists; otherwise the base
                // class sees them.
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    applyRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    applyRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    applyRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String described = "";
                // While the service is active, the share text is its now-playing text inside the
                // listening_to sentence, followed by the current item's uri if it is online.
                // Without an active service it describes this playlist's current item. If the
                // result is still empty, the app name is shared instead.
                if (this.audioService != null && this.audioService.isActive()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        described = getString(R.string.listening_to, new Object[]{nowPlaying});
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isOnline()) {
                        if (described.length() > 0) {
                            described = described + " ";
                        }
                        described = described + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    described = describeItem(this.playlist.getCurrentItem());
                }
                String shareText = described.length() == 0
                        ? getString(R.string.listening_to, new Object[]{AppInfo.getName(this, this.themeColor)}) : described;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // handled stays false, so the base class also handles shuffle items.
                applyShuffleMode(Playlist.Mode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.Mode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    // Stop is sent as an intent only when the service is bound, but the item
                    // counts as handled either way.
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (handled || super.onOptionsItemSelected(menuItem)) {
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause keeps listIndex current for restoreListPosition.
        saveListPosition();
        this.configurationChanging = false;
    }

    /**
     * Runs before each showing of a managed dialog. For dialog 2 it fills each section and hides
     * the empty ones. For dialog 3 it starts the metadata fetch for pendingInfoItem with a stream,
     * asset or remote task, and most paths end by posting a switch to dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            TextView textView;
            View divider;
            if (this.showingTrackInfo && this.trackInfoView != null) {
                textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows track_has_no_title instead of hiding the row.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(this.trackInfoTitle);
                    }
                }
                // Each section is a heading, a line and a value text; all three are hidden
                // together when the value is null or empty. The album, year, shoutcast and
                // description sections below repeat the same steps.
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                divider = this.trackInfoView.findViewById(R.id.artist_line);
                TextView valueText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(this.trackInfoArtist);
                        valueText.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                divider = this.trackInfoView.findViewById(R.id.album_line);
                valueText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(this.trackInfoAlbum);
                        valueText.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                divider = this.trackInfoView.findViewById(R.id.year_line);
                valueText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(this.trackInfoYear);
                        valueText.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = this.trackInfoView.findViewById(R.id.shoutcast_line);
                valueText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(this.trackInfoShoutcast);
                        valueText.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                divider = this.trackInfoView.findViewById(R.id.description_line);
                valueText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                // An empty description returns early, so the saved scroll offset is reapplied only
                // when a description is shown.
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (valueText != null) {
                    valueText.setText(this.trackInfoDescription);
                    valueText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so that it runs after the new text has been laid
                        // out.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio338076.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = this.pendingInfoItem;
            if (audioItem != null) {
                // Live streams fetch stream metadata only when isNewHtml reports a uri different
                // from lastHtml; otherwise the info dialog opens at once with empty metadata.
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        this.pendingInfoItem = audioItem;
                        TrackInfoListeners.StreamInfoListener streamListener = new TrackInfoListeners.StreamInfoListener() {
                            @Override
                            public final void preExecute() {
                            }

                            @Override
                            public final void postExecute(Object result) {
                                Audio338076.this.showTrackInfo(audioItem, (StreamMetadata) result);
                            }
                        };
                        StreamMetadataTask streamTask = new StreamMetadataTask(streamListener);
                        this.infoTask = streamTask;
                        // The task keeps running after this method returns, and its postExecute
                        // calls showTrackInfo.
                        streamTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, StreamMetadata.empty());
                    return;
                }
                this.pendingInfoItem = audioItem;
                // Runs after a file task finishes or is cancelled. Only the item's title and
                // description are shown, whatever the task returned.
                final Runnable showBasicInfo = new Runnable() {
                    @Override
                    public final void run() {
                        Audio338076.this.removeDialog(3);
                        Audio338076.this.trackInfoTitle = audioItem.title;
                        Audio338076.this.trackInfoShoutcast = "";
                        Audio338076.this.trackInfoDescription = audioItem.description;
                        Audio338076.this.trackInfoArtist = "";
                        Audio338076.this.trackInfoAlbum = "";
                        Audio338076.this.trackInfoYear = "";
                        Audio338076.this.trackInfoScrollY = 0;
                        Audio338076.this.showingTrackInfo = true;
                        Audio338076.this.showDialog(2);
                    }
                };
                TrackInfoListeners.FileInfoListener fileListener = new TrackInfoListeners.FileInfoListener() {
                    @Override
                    public final void doProgress(int progress) {
                    }

                    @Override
                    public final void preExecute() {
                    }

                    @Override
                    public final void postExecute(Object result) {
                        Audio338076.this.infoTask = null;
                        Audio338076.this.pendingInfoItem = null;
                        if (Audio338076.this.handler != null) {
                            Audio338076.this.handler.post(showBasicInfo);
                        }
                    }

                    @Override
                    public final void doCancel() {
                        Audio338076.this.infoTask = null;
                        Audio338076.this.pendingInfoItem = null;
                        if (Audio338076.this.handler != null) {
                            Audio338076.this.handler.post(showBasicInfo);
                        }
                    }
                };
                // Assets are opened by path under the playlist folder: folder audio and uri a.mp3
                // give audio/a.mp3, and no folder uses the uri alone.
                if (audioItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(fileListener);
                    this.infoTask = assetTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = this.playlist.folder;
                        String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio338076.this.removeDialog(3);
                                    Audio338076.this.trackInfoTitle = audioItem.title;
                                    Audio338076.this.trackInfoShoutcast = "";
                                    Audio338076.this.trackInfoDescription = audioItem.description;
                                    Audio338076.this.trackInfoArtist = "";
                                    Audio338076.this.trackInfoAlbum = "";
                                    Audio338076.this.trackInfoYear = "";
                                    Audio338076.this.trackInfoScrollY = 0;
                                    Audio338076.this.showingTrackInfo = true;
                                    Audio338076.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Anything that is neither a live stream nor an asset is read remotely from its
                // uri.
                RemoteMetadataTask remoteTask = new RemoteMetadataTask(fileListener);
                this.infoTask = remoteTask;
                remoteTask.execute(new String[]{audioItem.uri});
                return;
            }
            // Without a pending item the info fields are reset and showingTrackInfo is cleared; no
            // info dialog follows.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio338076.this.removeDialog(3);
                        Audio338076.this.trackInfoTitle = "";
                        Audio338076.this.trackInfoArtist = "";
                        Audio338076.this.trackInfoAlbum = "";
                        Audio338076.this.trackInfoYear = "";
                        Audio338076.this.trackInfoShoutcast = "";
                        Audio338076.this.trackInfoDescription = "";
                        Audio338076.this.trackInfoScrollY = 0;
                        Audio338076.this.showingTrackInfo = false;
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the effective shuffle and repeat modes each time the
     * menu opens; any repeat mode other than ONE_TRACK or ALL_TRACKS checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu subMenu;
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                shuffleItem = subMenu.findItem(getShuffleMode() == Playlist.Mode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                int checkedId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                subMenu = repeatSubMenu;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                repeatItem = subMenu.findItem(checkedId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 become sound types 1, 2 and 4, for the track at pendingTrackIndex.
     * The pending values are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Any other request code is left to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists the manager's last status picks the refresh: after EXPANDED the
     * resources are expanded again, after SAVED the saved file is loaded if it is under a day old,
     * and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdBannerLoader.restart();
            PlaylistManagerStatus status = Audio338076_PlaylistManager.readStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being torn down for a configuration change.
        this.configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and title state that onCreate reads back. When the info dialog is showing,
     * its current scroll offset is taken from its view.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The pending item is saved only while a fetch is under way; its presence makes onCreate
        // treat track info as being restored.
        if (this.pendingInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the playback service once per start, starts and binds the cache service, and registers
     * the three local receivers, each guarded so repeated calls add nothing. It then redraws the
     * controls from whatever service state is known.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayMode(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.elmezo.Baqarasudaysibedon.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.elmezo.Baqarasudaysibedon.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so it keeps running after onStop unbinds.
        if (!this.cacheBound) {
            Intent intent = new Intent("com.elmezo.Baqarasudaysibedon.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(intent);
            bindService(intent, this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elmezo.Baqarasudaysibedon.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.elmezo.Baqarasudaysibedon.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.elmezo.Baqarasudaysibedon.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.elmezo.Baqarasudaysibedon.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.elmezo.Baqarasudaysibedon.broadcast.ERROR");
            // Intents sent without categories still match a filter that lists DEFAULT.
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elmezo.Baqarasudaysibedon.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.elmezo.Baqarasudaysibedon.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elmezo.Baqarasudaysibedon.Audio338076.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.elmezo.Baqarasudaysibedon.Audio338076.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.elmezo.Baqarasudaysibedon.Audio338076.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.elmezo.Baqarasudaysibedon.Audio338076.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.elmezo.Baqarasudaysibedon.Audio338076.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        updateSeekBarAndControls();
    }

    /**
     * Saves an expandable playlist unless the manager is busy saving or expanding, then cancels
     * the cache task, unbinds both services and unregisters the receivers. seekBar and titleView
     * are dropped so they are looked up again after a restart.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio338076_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Both flags are reset so the next onStart binds again. A bind still waiting for its
        // connection is undone too.
        if (this.bindRequested) {
            unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        // onStart always binds the cache service, so it is unbound here even before its connection
        // arrives or after it was lost.
        unbindService(this.cacheConnection);
        this.cacheBound = false;
        this.audioCacheService = null;
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Both views are fetched again on the next use.
        this.titleView = null;
        this.seekBar = null;
        hideRefreshSpinner();
    }

    /**
     * A color of -1 keeps the controls' background. textColor goes to applyThemeColors, where -1
     * again means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The playlist reaches the manager through its static current-playlist slot rather than the
     * intent, so it is set before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.elmezo.Baqarasudaysibedon.Audio338076.PlaylistManager.action.SAVE", null, this, Audio338076_PlaylistManager.class);
        intent.putExtra("com.elmezo.Baqarasudaysibedon.PlaylistManager.extra.FILENAME", "Audio338076_playlist.json");
        Audio338076_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Rebuilds the controls from the service. Without a service that holds this playlist,
     * everything is reset to zero and no_track and the list is redrawn. Otherwise the seek bar
     * maximum is the duration in milliseconds, the position and total time come from the service
     * with -1 shown as 0:00, and progressUpdater is scheduled while playing.
     */
    private void updateSeekBarAndControls() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            this.seekBar.setEnabled(true);
            int position;
            int duration;
            if (this.audioService.isActive()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The service's now-playing text replaces the title only when the title is unset
                // or still no_track, so an error message shown earlier is kept.
                if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                position = this.audioService.getCurrentPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    setCurrentTime(TextFormatter.formatMillis(position));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                duration = this.audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TextFormatter.formatMillis(duration));
                } else {
                    setTotalTime("0:00");
                }
                if (this.audioService.isPlaying()) {
                    // Each call posts another one-second tick, and progressUpdater keeps
                    // rescheduling itself while playback continues.
                    this.seekBar.postDelayed(this.progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // A new listener replaces the old one on each call. A user drag seeks only when the
            // service holds this playlist, but the elapsed-time label follows the drag either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Audio338076.this.audioService != null) {
                        if (Audio338076.this.isPlayingThisPlaylist()) {
                            Audio338076.this.audioService.seekTo(progress);
                        }
                        Audio338076.this.setCurrentTime(TextFormatter.formatMillis(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Shows pause when the service is playing; updatePlayPauseButtons also checks that it
            // holds this playlist.
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Ticks once a second while the service plays, moving the seek bar and the elapsed time. It
     * stops rescheduling as soon as isPlaying is false, and it does nothing once seekBar is null
     * after onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio338076.this.audioService != null && Audio338076.this.seekBar != null) {
                int position = Audio338076.this.audioService.getCurrentPosition();
                if (position != -1) {
                    Audio338076.this.seekBar.setProgress(position);
                    Audio338076.this.setCurrentTime(TextFormatter.formatMillis(position));
                } else {
                    // A position of -1 is passed to setProgress, which clamps values below its
                    // minimum, so the bar shows 0.
                    Audio338076.this.seekBar.setProgress(position);
                    Audio338076.this.setCurrentTime("0:00");
                }
                if (Audio338076.this.audioService.isPlaying()) {
                    Audio338076.this.seekBar.postDelayed(Audio338076.this.progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            }
        }
    };
    /**
     * Each tick flips the elapsed-time view between VISIBLE and INVISIBLE. INVISIBLE keeps
     * its space, so the layout does not jump.
     */
    private BlinkController timeBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Nothing toggles until setCurrentTime or a blink stop has looked up currentTimeView.
            if (Audio338076.this.currentTimeView != null) {
                Audio338076.this.currentTimeView.setVisibility(Audio338076.this.timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio338076.this.timeBlinkVisible = !Audio338076.this.timeBlinkVisible;
            }
        }
    });

    /**
     * Stops only when the time view is known, and forces the view visible so a blink never ends
     * with the time hidden.
     */
    private void stopTimeBlink() {
        if (this.timeBlinker != null && this.currentTimeView != null) {
            this.timeBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions are ignored; any other position goes to playTrackAt as a playlist index.
     */
    @Override
    public final void onItemClicked(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's item id is the row position and its group selects the action: 6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share. The ringtone entry also needs telephony, and an
     * invalid position adds nothing at all.
     */
    @Override
    public final void onItemContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Takes the playlist index from the item id and the action from the group id, as set by
     * onItemContextMenu; groups 11 to 19 drive cache and playback actions. Items with id -1 and
     * unknown groups go to the base class. Every other group returns true even when nothing was
     * done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 1:
                if (this.ringtoneEnabled) {
                    // The sound groups first need permission to write system settings, possibly by
                    // a detour through the settings page, and then storage permission in
                    // checkRingtonePermission.
                    if (canWriteSettings()) {
                        checkRingtonePermission(1, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(1, itemId);
                    break;
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(2, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(2, itemId);
                    break;
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(3, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(3, itemId);
                    break;
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    String shareText;
                    Intent intent = null;
                    // Sharing with no playlist or a missing item shows the matching error as a
                    // toast instead.
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            shareText = describeItem(item);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, new Object[]{AppInfo.getName(this, this.themeColor)});
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            shareText = getString(R.string.error_could_not_get_selected_item);
                        }
                    } else {
                        shareText = getString(R.string.error_no_playlist);
                    }
                    if (intent != null) {
                        startActivity(intent);
                        break;
                    }
                    Toast.makeText(this, shareText, Toast.LENGTH_LONG).show();
                    break;
                }
                break;
            case 6:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        // onPrepareDialog for the progress dialog reads pendingInfoItem to start
                        // the fetch.
                        this.pendingInfoItem = item;
                        showDialog(3);
                        break;
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    // Downloads a cacheable, non-live track and plays it afterwards. The cache
                    // service gets a PendingIntent to a PLAY intent for this index and playlist,
                    // and that intent carries a second PendingIntent that reloads the saved
                    // playlist. Each one takes a fresh code from RequestCodeGenerator, so an
                    // earlier PendingIntent is not matched and reused.
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        int requestCode = RequestCodeGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.elmezo.Baqarasudaysibedon.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.elmezo.Baqarasudaysibedon.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.elmezo.Baqarasudaysibedon.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.elmezo.Baqarasudaysibedon.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.elmezo.Baqarasudaysibedon.extra.PLAYLIST_MANAGER_PREFIX", Audio338076_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.elmezo.Baqarasudaysibedon.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio338076_PlaylistManager.loadIntent(this, "Audio338076_playlist.json");
                        playIntent.putExtra("com.elmezo.Baqarasudaysibedon.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // With the cache service bound it is called directly; otherwise the
                            // same request goes out as a DOWNLOAD intent with the autoplay extras.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.elmezo.Baqarasudaysibedon.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.elmezo.Baqarasudaysibedon.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.elmezo.Baqarasudaysibedon.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.elmezo.Baqarasudaysibedon.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    // A plain download without autoplay, through the bound service or a DOWNLOAD
                    // intent; live streams are skipped.
                    if (item != null && item.isCacheable()) {
                        if (!item.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri, false);
                                break;
                            }
                            Intent downloadIntent = new Intent("com.elmezo.Baqarasudaysibedon.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.elmezo.Baqarasudaysibedon.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.elmezo.Baqarasudaysibedon.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            break;
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; without one nothing happens.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                        break;
                    }
                }
                break;
            case 14:
            case 15:
                // Both groups play the track at this index.
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                if (this.audioService != null && this.playlist != null) {
                    // Pause applies only when the row is the current track of the playlist the
                    // service holds.
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        break;
                    }
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null) {
                    // Stop has the same condition as pause: the row must be the current track of
                    // the service's playlist.
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        break;
                    }
                }
                break;
            case 18:
                if (!(this.audioService == null || this.playlist == null)) {
                    boolean changed = false;
                    // For the current track this seeks to 0 and stores progress 0 in the cache.
                    // For other rows only the stored progress is reset, which needs the cache
                    // service; the list is redrawn after either change.
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        // Deletes the cached file through the bound service, or otherwise through
                        // a DELETE intent.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCache(item.uri);
                            break;
                        }
                        Intent deleteIntent = new Intent("com.elmezo.Baqarasudaysibedon.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.elmezo.Baqarasudaysibedon.extra.FROM_URI", item.uri);
                        startService(deleteIntent);
                        break;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }
}
