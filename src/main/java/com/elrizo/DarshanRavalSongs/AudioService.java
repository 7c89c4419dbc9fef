/*
 * Keeps the most recent playlist handed over by either callback in one static field.
 */
package com.elrizo.DarshanRavalSongs;

/**
 * Stands in for the app's player service, which this project does not have. It only keeps the
 * playlist it is told of.
 */
class AudioService {
	/**
	 * volatile, since a loader or expander may call in from a worker thread while other threads
	 * read it.
	 */
	static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist playlist) {
		AudioService.playlist = playlist;
	}

	static void onPlaylistExpanded(Playlist playlist) {
		AudioService.playlist = playlist;
	}
}
