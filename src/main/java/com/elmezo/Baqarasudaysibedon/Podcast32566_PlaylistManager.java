/*
 * Keeps one process-wide static slot that setPlaylist replaces whole; getPlaylist gives null until
 * the first set and after a process restart, with no synchronization between threads.
 */
package com.elmezo.Baqarasudaysibedon;

/**
 * Holds the podcast's playlist, the episodes that Podcast32566 expanded from the feed, for the
 * episode screen.
 */
public final class Podcast32566_PlaylistManager
{
    private static Playlist playlist;

    public static Playlist getPlaylist()
    {
        return playlist;
    }

    public static void setPlaylist(Playlist newPlaylist)
    {
        playlist = newPlaylist;
    }
}
