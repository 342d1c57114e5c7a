/*
 * Starts expanding the single feed in the background as soon as the screen is created. When that
 * finishes, it stores the resulting playlist in Podcast32566_PlaylistManager first and then lists
 * the same playlist's items, so a row's position indexes the playlist the manager holds. A tap
 * passes only that position to the episode screen. Destroying the screen stops the expansion. The
 * static createPlayPendingIntent builds the AudioService PLAY request for one track of a playlist.
 */
package com.elmezo.Baqarasudaysibedon;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Date;

/**
 * The podcast's episode list: expands the feed (the string resource Podcast32566_feed_url) into a
 * playlist, hands it to Podcast32566_PlaylistManager and opens the episode tapped in
 * Podcast32566_Episode.
 */
public class Podcast32566 extends AndromoActivity implements AdapterView.OnItemClickListener
{
    // The player type of the podcast screens with the AudioService
    private static final int PLAYER_TYPE_PODCAST = 2;

    // The playlist's id: the screen's name, then the playlist's
    private static final String PLAYLIST_ID = "Podcast32566/podcast";

    // Expands the feed off the main thread
    private ExpandTask expandTask;

    private ListView listView;
    private TextView statusView;

    /**
     * The PLAY intent of the AudioService for a track of the playlist, as a PendingIntent (the
     * audio cache sends it when a download to be played has finished).
     */
    public static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int track,
        String title, int requestCode)
    {
        // The action, a null data uri and the AudioService component are the parts PendingIntent
        // matching compares; the extras below are not compared.
        Intent intent = new Intent("com.elmezo.Baqarasudaysibedon.audio.action.PLAY", null,
            context.getApplicationContext(), AudioService.class);
        intent.putExtra("com.elmezo.Baqarasudaysibedon.extra.TRACK_INDEX", track);
        intent.putExtra("com.elmezo.Baqarasudaysibedon.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
        intent.putExtra("com.elmezo.Baqarasudaysibedon.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("com.elmezo.Baqarasudaysibedon.extra.TITLE", title);
        // Two calls with the same requestCode give the same PendingIntent, and FLAG_UPDATE_CURRENT
        // then overwrites its extras with these, so callers pass distinct codes (see
        // RequestCodeGenerator) to keep tracks apart.
        return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast32566_activity_title);

        statusView = (TextView) findViewById(R.id.podcast_status);
        listView = (ListView) findViewById(R.id.episode_list);
        listView.setOnItemClickListener(this);

        // A new task is created on every onCreate, so a recreated screen expands the feed again.
        expandTask = new ExpandTask(getString(R.string.Podcast32566_feed_url),
            getString(R.string.Podcast32566_activity_title));
        // The thread pool executor keeps this expansion from queueing behind other AsyncTasks,
        // which run one at a time on the default serial executor.
        expandTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // cancel(false) does not interrupt the worker thread, so the expander is told to stop as
        // well. Once cancelled, AsyncTask skips onPostExecute, so showEpisodes never touches a
        // destroyed screen.
        expandTask.expander.cancel();
        expandTask.cancel(false);
    }

    // Shows the playlist's episodes, or a message when the feed gave none
    private void showEpisodes(Playlist playlist)
    {
        // A null playlist means the expansion gave no result; in that case nothing is stored in
        // the playlist manager and the list keeps no adapter.
        if (playlist == null || playlist.size() == 0)
        {
            statusView.setText(R.string.podcast_no_episodes);
            statusView.setVisibility(View.VISIBLE);
            return;
        }
        statusView.setVisibility(View.GONE);
        listView.setAdapter(new ArrayAdapter<AudioItem>(this, R.layout.podcast_episode_row,
            R.id.episode_title, playlist.items)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                // The base adapter inflates or recycles the row and fills episode_title from
                // item.toString(); the next line replaces that text with the item's title.
                View row = super.getView(position, convertView, parent);
                AudioItem item = getItem(position);
                ((TextView) row.findViewById(R.id.episode_title)).setText(item.title);
                String date = item.pubDate != null ? item.pubDate : "";
                // A pubDate the parser cannot read is shown as the raw text; a missing one is
                // shown as an empty string.
                Date parsed = DateParser.parse(date);
                if (parsed != null)
                {
                    // Formats only the date, with abbreviated month and weekday names in the
                    // device's locale; the time of day is dropped.
                    date = DateUtils.formatDateTime(getContext(), parsed.getTime(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
                ((TextView) row.findViewById(R.id.episode_date)).setText(date);
                return row;
            }
        });
    }

    // Opens the episode tapped
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Only the position is sent, since the adapter and the manager hold the same playlist, so
        // position equals track index.
        Intent intent = new Intent(this, Podcast32566_Episode.class);
        intent.putExtra("TRACK_INDEX", position);
        startActivity(intent);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.podcast_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast32566_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return new AndromoActivity.NavigationHelper().isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Expands the feed entry into the playlist of its episodes and hands it to the playlist
     * manager.
     */
    private final class ExpandTask extends AsyncTask<Void, Void, Playlist>
    {
        /**
         * Package-visible so that onDestroy can cancel the expansion itself, not only the task.
         */
        final Playlist.Expander expander;
        private final String feedUrl;
        private final String title;

        ExpandTask(String feedUrl, String title)
        {
            this.feedUrl = feedUrl;
            this.title = title;
            expander = new Playlist.Expander(PLAYLIST_ID, title);
        }

        @Override
        protected Playlist doInBackground(Void... params)
        {
            // One feed, given as four parallel one-element arrays, one entry per source; build()
            // gives the playlist of the feed's episodes, or null.
            return expander.addTracks(new String[] {feedUrl}, new String[] {title},
                new String[] {""}, new String[] {"podcast"}).build();
        }

        @Override
        protected void onPostExecute(Playlist playlist)
        {
            if (playlist != null)
            {
                // Set before the hand-over, so every reader of the manager sees the class name
                // already filled in.
                playlist.activityClassName = Podcast32566.class.getName();
                Podcast32566_PlaylistManager.setPlaylist(playlist);
            }
            showEpisodes(playlist);
        }
    }
}
