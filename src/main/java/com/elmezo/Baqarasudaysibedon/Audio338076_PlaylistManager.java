package com.elmezo.Baqarasudaysibedon;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService to perform background tasks for the Playlist class: loading, saving and expanding playlists.
 *
 * <p>Maintains current status as a member variable status, and as a shared preference. The latter can then be accessed
 * statically (independent of an instance of the service).
 *
 * <p>Also holds static member variable currentPlaylist - the playlist most recently loaded or expanded by the service,
 * or set from outside.
 */
public class Audio338076_PlaylistManager extends IntentService {

    private static final String PLAYLIST_MANAGER_SERVICE_NAME = "Audio338076_PlaylistManager";

    private static final String PLAYLIST_MANAGER_INTENT_ACTION_PREFIX =
        "com.elmezo.Baqarasudaysibedon.Audio338076.PlaylistManager.";
    private static final String PLAYLIST_MANAGER_PREFERENCES =
        "com.elmezo.Baqarasudaysibedon.Audio338076.PlaylistManager";
    private static final String PLAYLIST_MANAGER_PREF_STATUS = "STATUS";
    /**
     * 86400000 ms is 24 hours. It applies only when the load intent carries no max-age extra.
     */
    private static final long MAX_AGE_MILLISECS_DEFAULT = 86400000L;

    private static final String AUDIO338076_PLAYLISTMANAGER_ACTION_LOAD =
        "com.elmezo.Baqarasudaysibedon.Audio338076.PlaylistManager.action.LOAD";
    private static final String AUDIO338076_PLAYLISTMANAGER_ACTION_EXPAND =
        "com.elmezo.Baqarasudaysibedon.Audio338076.PlaylistManager.action.EXPAND";
    private static final String AUDIO338076_PLAYLISTMANAGER_ACTION_SAVE =
        "com.elmezo.Baqarasudaysibedon.Audio338076.PlaylistManager.action.SAVE";
    private static final String AUDIO338076_PLAYLISTMANAGER_ACTION_CANCEL =
        "com.elmezo.Baqarasudaysibedon.Audio338076.PlaylistManager.action.CANCEL";

    private static final String AUDIO338076_PLAYLISTMANAGER_EXTRA_FILENAME =
        "com.elmezo.Baqarasudaysibedon.PlaylistManager.extra.FILENAME";
    private static final String AUDIO338076_PLAYLISTMANAGER_EXTRA_MAX_AGE_MILLISECS =
        "com.elmezo.Baqarasudaysibedon.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String AUDIO338076_PLAYLISTMANAGER_EXTRA_STATUS =
        "com.elmezo.Baqarasudaysibedon.PlaylistManager.extra.STATUS";
    private static final String AUDIO338076_PLAYLISTMANAGER_EXTRA_PLAYLIST_ID =
        "com.elmezo.Baqarasudaysibedon.PlaylistManager.extra.PLAYLIST_ID";
    private static final String AUDIO338076_PLAYLISTMANAGER_EXTRA_FILES_RES_ID =
        "com.elmezo.Baqarasudaysibedon.PlaylistManager.extra.FILES_RES_ID";
    private static final String AUDIO338076_PLAYLISTMANAGER_EXTRA_TITLES_RES_ID =
        "com.elmezo.Baqarasudaysibedon.PlaylistManager.extra.TITLES_RES_ID";
    private static final String AUDIO338076_PLAYLISTMANAGER_EXTRA_DESCRIPTIONS_RES_ID =
        "com.elmezo.Baqarasudaysibedon.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String AUDIO338076_PLAYLISTMANAGER_EXTRA_TRACK_TYPES_RES_ID =
        "com.elmezo.Baqarasudaysibedon.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String AUDIO338076_PLAYLISTMANAGER_EXTRA_SAVE_AFTER =
        "com.elmezo.Baqarasudaysibedon.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String AUDIO338076_PAYLISTMANAGER_BROADCAST_PLAYLIST_LOADED =
        "com.elmezo.Baqarasudaysibedon.Audio338076.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String AUDIO338076_PAYLISTMANAGER_BROADCAST_PLAYLIST_NOT_LOADED =
        "com.elmezo.Baqarasudaysibedon.Audio338076.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String AUDIO338076_PAYLISTMANAGER_BROADCAST_PLAYLIST_EXPANDED =
        "com.elmezo.Baqarasudaysibedon.Audio338076.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String AUDIO338076_PAYLISTMANAGER_BROADCAST_PLAYLIST_SAVED =
        "com.elmezo.Baqarasudaysibedon.Audio338076.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String AUDIO338076_PAYLISTMANAGER_BROADCAST_ERROR =
        "com.elmezo.Baqarasudaysibedon.Audio338076.PlaylistManager.broadcast.ERROR";

    /** The playlist most recently loaded or expanded by the service, or set from outside. */
    private static Playlist currentPlaylist;

    /** LocalBroadcastManager used to send local broadcast intents from current context. */
    private LocalBroadcastManager broadcastManager;

    /** Status of an operation of this service - loading, saving, or expanding a playlist. */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

    /** To load a playlist from file or save one to file. */
    private volatile Playlist.FileHandler loader;

    /** To expand a previously loaded playlist. */
    private volatile Playlist.Expander expander;

    /** Set to true on a command to cancel the current operation. */
    private volatile boolean cancelled;

    /**
     * Returns an intent with which to start the service to load the playlist from a specified file, accepting saved
     * data of any age.
     *
     * @param context   the UI context.
     * @param filename  the filename that the playlist is to be read from.
     * @return          the composed intent.
     */
    static Intent loadIntent(Context context, String filename) {
        // The explicit component makes this intent start only this service.
        Intent intent = new Intent(AUDIO338076_PLAYLISTMANAGER_ACTION_LOAD, null, context, Audio338076_PlaylistManager.class);
        intent.putExtra(AUDIO338076_PLAYLISTMANAGER_EXTRA_FILENAME, filename);
        // Zero means any age is accepted. Without this extra, onHandleIntent would fall back to
        // the one-day default.
        intent.putExtra(AUDIO338076_PLAYLISTMANAGER_EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist from file with the specified filename.
     *
     * <p>If maxAgeMillisecs is positive and the saved data is older than that (or dated in the future), the status is
     * set to STALE and no playlist is returned.
     *
     * @param filename          the filename that the playlist is to be read from.
     * @param maxAgeMillisecs   the maximum age of saved data to be accepted, or 0 for any age.
     * @return                  the loaded playlist, if successfull, otherwise null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist playlist = null;

        loader = new Playlist.FileHandler();
        if (loader == null) {
            return playlist;
        }

        try {
            // The time is taken before reading, so the read time does not count towards the age.
            // For example, now = 100000 and saved = 40000 gives an age of 60000, which passes the
            // default limit of 86400000.
            long millis = System.currentTimeMillis();
            loader.readFile(this, filename);
            // If the handler reports cancelled without throwing, the playlist stays null and the
            // caller reports the cancel; a failure without throwing counts as ERROR_LOADING.
            if (!loader.isCancelled() && !loader.hasFailed()) { // normal, successfull operation
                long ageMillis = millis - loader.savedTimeMillis;
                // A limit of zero or less turns the check off. A negative age means the saved time
                // lies in the future, and that is also treated as STALE.
                if (maxAgeMillisecs > 0 && (ageMillis < 0 || ageMillis > maxAgeMillisecs)) {
                    setStatus(PlaylistManagerStatus.STALE);
                    return playlist;
                }
                playlist = loader.createPlaylist(this);
                setStatus(PlaylistManagerStatus.FRESH);
                // AudioService is notified before onHandleIntent sets the current playlist and
                // broadcasts.
                AudioService.onPlaylistLoaded(playlist);
            } else if (loader.hasFailed()) {
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistManagerStatus.NOT_FOUND);
            return playlist;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistManagerStatus.ERROR_LOADING);
            return playlist;
        }

        return playlist;
    }

    /**
     * Saves the passed playlist to file with the specified filename, even if it is the playlist already loaded.
     *
     * <p>Broadcasts:
     * - <code>AUDIO338076_PAYLISTMANAGER_BROADCAST_PLAYLIST_SAVED</code> after the playlist has been saved to file
     *   (with intent {@link #AUDIO338076_PLAYLISTMANAGER_EXTRA_FILENAME} filename extra).
     * - <code>AUDIO338076_PAYLISTMANAGER_BROADCAST_ERROR</code> if the playlist or filename is missing or saving the
     *   playlist fails.
     *
     * @param playlist the playlist to save.
     * @param filename the filename to save the playlist to.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // An empty filename is rejected like a null one. The status is set first so that the error
        // broadcast carries ERROR_SAVING.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set before the handler is created so that onDestroy sees it and leaves a save
        // already under way to finish.
        setStatus(PlaylistManagerStatus.SAVING);
        loader = new Playlist.FileHandler(playlist);

        if (loader == null) {
            return;
        }

        try {
            loader.writeFile(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistManagerStatus.SAVED);
        broadcastPlaylistSaved(filename);
    }


    /** The status of the most recent operation of this service, as saved in the shared preferences. */
    static PlaylistManagerStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

        SharedPreferences preferences =
            contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
        if (preferences != null && preferences.contains(PLAYLIST_MANAGER_PREF_STATUS)) {
            // The status is stored by its enum name, so renaming a PlaylistManagerStatus constant
            // makes valueOf throw IllegalArgumentException for a value stored under the old name.
            status =
                PlaylistManagerStatus.valueOf(
                    preferences.getString(
                        PLAYLIST_MANAGER_PREF_STATUS, PlaylistManagerStatus.UNKNOWN.name()));
        }

        return status;
    }

    /** True if the saved status is that of loading or expanding a playlist. */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        // This reads the persisted status. It reflects the last status written, whether or not the
        // service is still running.
        PlaylistManagerStatus status = readStatus(contextWrapper);
        return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
    }

    /** True if the saved status is that of saving or expanding a playlist. */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = readStatus(contextWrapper);
        return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
    }

    /** True if the saved status is that of expanding a playlist. */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistManagerStatus.EXPANDING;
    }

    /** Standard name string prefix for action, broadcast, and other constants for this service. */
    public static String getActionPrefix() {
        return PLAYLIST_MANAGER_INTENT_ACTION_PREFIX;
    }

    /** The playlist most recently loaded or expanded by the service, or set from outside. */
    static Playlist getCurrentPlaylist () {
        return currentPlaylist;
    }

    /** Sets the current playlist, e. g. before starting the service to expand it. */
    static void setCurrentPlaylist (Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Default constructor, naming the worker thread of the service.
     */
    public Audio338076_PlaylistManager () {
        // The name is given to the worker thread that runs onHandleIntent.
        super(PLAYLIST_MANAGER_SERVICE_NAME);
    }


    @Override
    public void onCreate () {
        super.onCreate();
        // The manager is obtained here, before any intent is handled, because every broadcast
        // method uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /** Additionally cancels the background tasks of any ongoing operation, except a save in progress. */
    @Override
    public void onDestroy () {
        // A save in progress is not cancelled when the service is destroyed. An expansion is
        // always cancelled.
        if (status != PlaylistManagerStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.FileHandler.State.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles an intent to perform an action (all extras are extracted in the most relevant context).
     * Currently supported actions include AUDIO338076_PLAYLISTMANAGER_ACTION_LOAD,
     * AUDIO338076_PLAYLISTMANAGER_ACTION_EXPAND and AUDIO338076_PLAYLISTMANAGER_ACTION_SAVE.
     *
     * @param intent    the intent to perform an action.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        String action = intent.getAction();

        if (AUDIO338076_PLAYLISTMANAGER_ACTION_LOAD.equals(action)) {

            String filename = null;

            setStatus(PlaylistManagerStatus.LOADING);

            filename = intent.getStringExtra(AUDIO338076_PLAYLISTMANAGER_EXTRA_FILENAME);
            long maxAgeMillisecs =
                intent.getLongExtra(AUDIO338076_PLAYLISTMANAGER_EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // A cancel command sets cancelled and marks the loader as cancelled, so a load
            // interrupted this way is reported as CANCELLED_LOADING rather than NOT_LOADED, even
            // if loadPlaylist returned a playlist.
            if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) { // interrupted
                setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist == null) {
                Intent message = new Intent();
                message.setAction(AUDIO338076_PAYLISTMANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
                message.addCategory(Intent.CATEGORY_DEFAULT);
                // The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
                message.putExtra(AUDIO338076_PLAYLISTMANAGER_EXTRA_STATUS, status.name());
                message.putExtra(AUDIO338076_PLAYLISTMANAGER_EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(message);
            } else {
                // Notify listeners that the playlist has been loaded.
                if (playlist != null) {
                    Intent message = new Intent();
                    message.setAction(AUDIO338076_PAYLISTMANAGER_BROADCAST_PLAYLIST_LOADED);
                    message.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist is assigned before sending, so receivers of PLAYLIST_LOADED can
                    // fetch it with getCurrentPlaylist.
                    currentPlaylist = playlist;
                    message.putExtra(AUDIO338076_PLAYLISTMANAGER_EXTRA_FILENAME, filename);
                    message.putExtra(AUDIO338076_PLAYLISTMANAGER_EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(message);
                }
            }
        } else if (AUDIO338076_PLAYLISTMANAGER_ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistManagerStatus.EXPANDING);
            // Expanding works on the static current playlist, so setCurrentPlaylist must be called
            // before starting the service with the expand action.
            Playlist inputPlaylist = currentPlaylist;
            Playlist outputPlaylist = null;
            String inputID = null;
            int filesResourceID = 0;
            int titlesResourceID = 0;
            int descriptionsResourceID = 0;
            int trackTypesResourceID = 0;
            String outputFilename = "";
            boolean saveFile = false;

            // prepare the expansion and (if requested) the saving
            if (inputPlaylist == null) {
                setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            inputID = inputPlaylist.id;
            // Each missing ID stays 0, which is not a valid resource ID, and getStringArray then
            // throws Resources.NotFoundException. All four must be supplied.
            filesResourceID = intent.getIntExtra(AUDIO338076_PLAYLISTMANAGER_EXTRA_FILES_RES_ID, 0);
            titlesResourceID = intent.getIntExtra(AUDIO338076_PLAYLISTMANAGER_EXTRA_TITLES_RES_ID, 0);
            descriptionsResourceID = intent.getIntExtra(AUDIO338076_PLAYLISTMANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
            trackTypesResourceID = intent.getIntExtra(AUDIO338076_PLAYLISTMANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
            outputFilename = intent.getStringExtra(AUDIO338076_PLAYLISTMANAGER_EXTRA_FILENAME);
            // A missing filename extra gives null here, and "".equals(null) is false, so saveFile
            // is still read. savePlaylist then rejects the null name with ERROR_SAVING.
            if (!("").equals(outputFilename)) {
                saveFile = intent.getBooleanExtra(AUDIO338076_PLAYLISTMANAGER_EXTRA_SAVE_AFTER, false);
            }

            if (cancelled) { // interrupted
                setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                // In this case no expander is created, and nothing more is reported.
                broadcastError(null, inputPlaylist.id);
                return;
            } else if (inputPlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.Expander(inputPlaylist.id, inputPlaylist.name);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResourceID);
                        String[] titles = resources.getStringArray(titlesResourceID);
                        String[] descriptions = resources.getStringArray(descriptionsResourceID);
                        String[] trackTypes = resources.getStringArray(trackTypesResourceID);

                        expander.description = inputPlaylist.description;
                        expander.language = inputPlaylist.language;
                        expander.author = inputPlaylist.author;
                        expander.version = inputPlaylist.version;
                        outputPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A null expander counts as not cancelled. Only a cancelled expander leads to
            // CANCELLED_EXPANDING here.
            if (expander == null || !expander.isCancelled()) {

                if (outputPlaylist != null) {
                    setStatus(PlaylistManagerStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(outputPlaylist);

                    // Notify listeners that the playlist has been expanded.
                    if (outputPlaylist != null) {
                        Intent message = new Intent();
                        message.setAction(AUDIO338076_PAYLISTMANAGER_BROADCAST_PLAYLIST_EXPANDED);
                        message.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the broadcast, so receivers
                        // calling getCurrentPlaylist see the expanded playlist, and a later SAVE
                        // writes it.
                        currentPlaylist = outputPlaylist;
                        message.putExtra(AUDIO338076_PLAYLISTMANAGER_EXTRA_PLAYLIST_ID, outputPlaylist.id);
                        broadcastManager.sendBroadcast(message);
                    }

                    // The save runs after the EXPANDED broadcast, so the status then moves on to
                    // SAVING and then SAVED or ERROR_SAVING.
                    if (saveFile) {
                        savePlaylist(outputPlaylist, outputFilename);
                    }
                } else {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, inputID);
                }
            } else {
                setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                broadcastError(null, inputID);
            }

        } else if (AUDIO338076_PLAYLISTMANAGER_ACTION_SAVE.equals(action)) {
            setStatus(PlaylistManagerStatus.SAVING);
            // SAVE always writes the static current playlist, not one carried in the intent.
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(AUDIO338076_PLAYLISTMANAGER_EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (AUDIO338076_PLAYLISTMANAGER_ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand().
        }
    }

    /**
     * Handles an intent to cancel the current operation as soon as it is delivered, before any queued intents.
     * Currently supported actions include AUDIO338076_PLAYLISTMANAGER_ACTION_CANCEL.
     *
     * @param intent    the intent to perform an action.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startID) {

        // onStartCommand runs on the main thread as soon as an intent is delivered, while
        // onHandleIntent handles queued intents one at a time on the worker thread. That is why
        // cancelling is done here, and why the shared fields are volatile.
        if (intent != null) {
            String action = intent.getAction();
            if (AUDIO338076_PLAYLISTMANAGER_ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Attempt to cancel the operations, as if the service had been destroyed.
                if (loader != null) {
                    // Unlike onDestroy, this marks the handler as cancelled even while a save is
                    // running.
                    loader.state = Playlist.FileHandler.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service, so intents still queued are not handled.
                stopSelf();
            }
        }

        // The super call queues the intent for onHandleIntent. A cancel intent also passes through
        // there, where it does nothing.
        return super.onStartCommand(intent, flags, startID);
    }


    /** Saves the status to both the status member variable and the shared preference for later reference. */
    private void setStatus(PlaylistManagerStatus status) {
        // The field is volatile so that onDestroy and onStartCommand on the main thread see the
        // value written on the worker thread.
        this.status = status;
        writeStatus(PLAYLIST_MANAGER_PREF_STATUS, status);
    }

    /** Writes the status to shared preference for access by future invocations of the service. */
    private void writeStatus(String prefName, PlaylistManagerStatus status) {

        SharedPreferences preferences = this.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
        if (preferences == null) {
            return;
        }

        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) {
            return;
        }

        editor.putString(prefName, status.name());
        // commit writes synchronously, so a readStatus call made right afterwards sees the new
        // value. This blocks the worker thread, not the UI.
        editor.commit();
    }


    /**
     * Send a <code>AUDIO338076_PAYLISTMANAGER_BROADCAST_PLAYLIST_SAVED</code> broadcast. The broadcast intent also
     * contains the filename of the saved file as an intent <code>AUDIO338076_PLAYLISTMANAGER_EXTRA_FILENAME</code>
     * extra.
     *
     * @param filename the filename of the saved playlist, as passed to the intent calling the service in the first
     *                 place.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent message = new Intent();
        message.setAction(AUDIO338076_PAYLISTMANAGER_BROADCAST_PLAYLIST_SAVED);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra(AUDIO338076_PLAYLISTMANAGER_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(message);
    }

    /**
     * Sends an <code>AUDIO338076_PAYLISTMANAGER_BROADCAST_ERROR</code> broadcast.
     *
     * The broadcast intent sent as a result also contains filename and playlist ID extras, if not null. The
     * status extra is retrieved by name from the status variable.
     *
     * @param filename the filename of the playlist concerned, if any (may be null).
     * @param playlistID the ID of the playlist concerned, if any (may be null).
     */
    private void broadcastError(String filename, String playlistID) {

        Intent message = new Intent();
        message.setAction(AUDIO338076_PAYLISTMANAGER_BROADCAST_ERROR);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read from the field, so setStatus must be called before this method for
        // the extra to describe the failure.
        message.putExtra(AUDIO338076_PLAYLISTMANAGER_EXTRA_STATUS, status.name());

        if (filename != null) {
            message.putExtra(AUDIO338076_PLAYLISTMANAGER_EXTRA_FILENAME, filename);
        }

        if (playlistID != null) {
            message.putExtra(AUDIO338076_PLAYLISTMANAGER_EXTRA_PLAYLIST_ID, playlistID);
        }

        broadcastManager.sendBroadcast(message);
    }


}
