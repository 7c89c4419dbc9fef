/*
 * Describes a playlist and its songs, and saves or restores it as JSON in a private app file.
 * PlaylistLoader reads the file into its json field, and the Playlist(PlaylistLoader, Context)
 * constructor then builds the object from it. With a playlist given, the loader writes one
 * instead. PlaylistExpander collects songs from parallel arrays and builds a Playlist through
 * toPlaylist. Both helpers keep a volatile state, so another thread can cancel them and watch
 * their progress.
 */
package com.elrizo.DarshanRavalSongs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Playlist {
	public String id;
	public String name;
	public String source;
	public String artist;
	public String genre;
	public String artwork;
	/**
	 * Final, but the list itself is mutable. toPlaylist adds to it.
	 */
	public final List<Song> songs = new ArrayList<>();

	public static final class Song {
		public final String file;
		public final String title;
		public final String description;
		public final String trackType;

		public Song(String file, String title, String description, String trackType) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.trackType = trackType;
		}
	}

	Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	// context is not used
	Playlist(PlaylistLoader loader, Context context) {
		// Requires a finished load: json is set only after a successful parse.
		final JSONObject json = loader.json;
		// save leaves out null values, so a missing key stays null here
		this.id = json.optString("id", null);
		this.name = json.optString("name", null);
		this.source = json.optString("source", null);
		this.artist = json.optString("artist", null);
		this.genre = json.optString("genre", null);
		this.artwork = json.optString("artwork", null);

		final JSONArray songs = json.optJSONArray("songs");
		if (songs != null) {
			for (int i = 0; i < songs.length(); i++) {
				final JSONObject song = songs.optJSONObject(i);
				// Each missing song field stays null, in the same way as the playlist fields
				// above.
				this.songs.add(new Song(song.optString("file", null), song.optString("title", null),
						song.optString("description", null), song.optString("trackType", null)));
			}
		}
	}

	public static final class PlaylistLoader {
		public enum LoadState { STARTED, IN_PROGRESS, DONE, CANCELLED, FAILED }

		/**
		 * volatile, because a canceller on another thread writes it and the reading thread checks
		 * it.
		 */
		public volatile LoadState state = LoadState.STARTED;
		// when the file was saved
		public long timestamp;
		/**
		 * Stays null after a cancelled or failed load.
		 */
		JSONObject json;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * A cancel from another thread is seen between chunks.
		 */
		void load(Context context, String filename) throws IOException {
			// This overwrites any earlier CANCELLED, so cancelling before load starts has no
			// effect.
			this.state = LoadState.IN_PROGRESS;

			final StringBuilder text = new StringBuilder();
			try (Reader reader = new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8)) {
				final char[] buffer = new char[4096];
				int count;
				while ((count = reader.read(buffer)) != -1) {
					// Returning here leaves state CANCELLED and json null. The reader is still
					// closed by the try block.
					if (this.state == LoadState.CANCELLED) {
						return;
					}
					text.append(buffer, 0, count);
				}
			}

			try {
				final JSONObject json = new JSONObject(text.toString());
				// A file without "timestamp" throws JSONException and ends as FAILED, just like
				// text that isn't JSON.
				this.timestamp = json.getLong("timestamp");
				this.json = json;
				// json is kept even when cancelled during parsing, but state stays CANCELLED.
				if (this.state != LoadState.CANCELLED) {
					this.state = LoadState.DONE;
				}
			}
			catch (JSONException e) {
				// An IOException from opening or reading the file is not caught here. It reaches
				// the caller with state still IN_PROGRESS.
				this.state = LoadState.FAILED;
			}
		}

		/**
		 * Needs the loader that was made with a playlist. The no-argument one has none to write.
		 */
		void save(Context context, String filename) throws IOException {
			final JSONObject json = new JSONObject();
			try {
				// The save time is written first, and load requires it to be there.
				json.put("timestamp", System.currentTimeMillis());
				json.put("id", this.playlist.id);
				json.put("name", this.playlist.name);
				json.put("source", this.playlist.source);
				json.put("artist", this.playlist.artist);
				json.put("genre", this.playlist.genre);
				json.put("artwork", this.playlist.artwork);

				final JSONArray songs = new JSONArray();
				for (Song song : this.playlist.songs) {
					final JSONObject songJson = new JSONObject();
					songJson.put("file", song.file);
					songJson.put("title", song.title);
					songJson.put("description", song.description);
					songJson.put("trackType", song.trackType);
					songs.put(songJson);
				}
				json.put("songs", songs);
			}
			catch (JSONException e) {
				throw new IOException(e);
			}

			// MODE_PRIVATE replaces any earlier file of that name.
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			}
			// Set even if a cancel came in during the save.
			this.state = LoadState.DONE;
		}

		boolean isCancelled() {
			return this.state == LoadState.CANCELLED;
		}
	}

	public static final class PlaylistExpander {
		public enum ExpandState { STARTED, IN_PROGRESS, DONE, CANCELLED }

		public volatile ExpandState state = ExpandState.STARTED;
		public String source;
		public String artist;
		public String genre;
		public String artwork;
		private final String id;
		private final String name;
		private final List<Song> songs = new ArrayList<>();

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * All four arrays must be at least files.length long. Each song takes the entry at the
		 * same index from every array.
		 */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			this.state = ExpandState.IN_PROGRESS;
			// The cancel flag is checked before each song, so songs added before a cancel stay in
			// the list.
			for (int i = 0; i < files.length && !this.isCancelled(); i++) {
				this.songs.add(new Song(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			if (!this.isCancelled()) {
				this.state = ExpandState.DONE;
			}
			return this;
		}

		/**
		 * The songs are copied into the new playlist's own list. Song is immutable, so sharing the
		 * elements is harmless.
		 */
		Playlist toPlaylist() {
			final Playlist playlist = new Playlist(this.id, this.name);
			playlist.source = this.source;
			playlist.artist = this.artist;
			playlist.genre = this.genre;
			playlist.artwork = this.artwork;
			playlist.songs.addAll(this.songs);
			return playlist;
		}

		void cancel() {
			this.state = ExpandState.CANCELLED;
		}

		boolean isCancelled() {
			return this.state == ExpandState.CANCELLED;
		}
	}
}
