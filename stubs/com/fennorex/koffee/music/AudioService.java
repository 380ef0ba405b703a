/*
 * Both callbacks just overwrite one volatile field.
 */
package com.fennorex.koffee.music;

/**
 * Stand-in for the app's player service, which is not part of this code: it keeps the playlist
 * that the playlist service hands it as the player's current one, and plays nothing.
 */
public class AudioService {
    private static volatile Playlist currentPlaylist;

    static void onPlaylistLoaded(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
