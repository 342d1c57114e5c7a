/*
 * Enum.valueOf turns a stored preference string back into its mode, and throws
 * IllegalArgumentException for any other string.
 */
package com.elmezo.Baqarasudaysibedon;

/**
 * How a remote episode is played: streamed, or downloaded into the audio cache first and then
 * played from there. The names are the values of the play-mode preference.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD_FIRST
}
