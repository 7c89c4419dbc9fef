/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts and a status string persisted in private
 * SharedPreferences. A LOAD reads a playlist file and rejects it as stale when it is older than
 * the allowed age; on success it becomes the static current playlist. An EXPAND rebuilds that
 * current playlist from four string-array resources and replaces it, and a SAVE writes the current
 * playlist to a file. Every step goes through setStatus, so the in-memory status, the stored
 * status read by the static helpers and the status carried in broadcasts stay in step. A CANCEL
 * intent is acted on in onStartCommand on the main thread: it flags the service and cancels any
 * live loader or expander before queued work checks them.
 */
package com.elrizo.DarshanRavalSongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1580768425_91b124273d_PlaylistManager extends IntentService {
	/**
	 * Intent actions; each one except CANCEL selects a branch of onHandleIntent.
	 */
	public static final String LOAD			= "com.elrizo.DarshanRavalSongs.Audioplayer_1580768425_91b124273d.PlaylistManager.action.LOAD";
	public static final String EXPAND		= "com.elrizo.DarshanRavalSongs.Audioplayer_1580768425_91b124273d.PlaylistManager.action.EXPAND";
	public static final String SAVE			= "com.elrizo.DarshanRavalSongs.Audioplayer_1580768425_91b124273d.PlaylistManager.action.SAVE";
	public static final String CANCEL		= "com.elrizo.DarshanRavalSongs.Audioplayer_1580768425_91b124273d.PlaylistManager.action.CANCEL";
	/**
	 * Staleness limit used when a LOAD intent has no max-age extra: 24 × 60 × 60 × 1000 =
	 * 86,400,000 ms, one day. The int product fits in an int before it is widened to long.
	 */
	public static final long   DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	public static final String EXTRA_PREFIX					= "com.elrizo.DarshanRavalSongs.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME				= EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID			= EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID			= EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID		= EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID	= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID	= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS	= EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING	= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * Status name sent with NOT_LOADED and ERROR broadcasts, taken from the status field at the
	 * moment of sending.
	 */
	public static final String EXTRA_STATUS				= EXTRA_PREFIX + "STATUS";

	public static final String BROADCAST_PLAYLIST_LOADED		= "com.elrizo.DarshanRavalSongs.Audioplayer_1580768425_91b124273d." +
	                                                     "PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED	= "com.elrizo.DarshanRavalSongs.Audioplayer_1580768425_91b124273d." +
	                                                     "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED	= "com.elrizo.DarshanRavalSongs.Audioplayer_1580768425_91b124273d." +
	                                                     "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED		= "com.elrizo.DarshanRavalSongs.Audioplayer_1580768425_91b124273d." +
	                                                     "PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR				= "com.elrizo.DarshanRavalSongs.Audioplayer_1580768425_91b124273d." +
	                                                     "PlaylistManager.broadcast.ERROR";

	/**
	 * Name of the private SharedPreferences file that holds the last status under the key
	 * DATA_STATUS.
	 */
	public static final String DATA_STORE				= "com.elrizo.DarshanRavalSongs.Audioplayer_1580768425_91b124273d.PlaylistManager";
	public static final String DATA_STATUS				= "STATUS";

	private static final String PACKAGE_PREFIX = "com.elrizo.DarshanRavalSongs.Audioplayer_1580768425_91b124273d.PlaylistManager.";

	private LocalBroadcastManager broadcastManager;

	// the most recently loaded or expanded Playlist
	private static Playlist currentPlaylist = null;

	// the loading and expanding are done in the Service's worker thread;
	// these are kept so that we can cancel them when the Service is cancelled or destroyed
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	// the loading and expanding could be cancelled even before they are in progress
	private volatile boolean cancelled = false;
	/**
	 * Written only by setStatus; volatile because onDestroy reads it on the main thread while the
	 * worker thread changes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public static String getPackagePrefix() {
		return Audioplayer_1580768425_91b124273d_PlaylistManager.PACKAGE_PREFIX;
	}

	public Audioplayer_1580768425_91b124273d_PlaylistManager() {
		super("Audioplayer_1580768425_91b124273d_PlaylistManager");
	}

	/**
	 * Builds a LOAD intent with a max age of 0, which turns off the staleness check in
	 * loadPlaylist so a file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent loadIntent = new Intent(LOAD, null, context, Audioplayer_1580768425_91b124273d_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Reads the status last persisted by setStatus, possibly by another component, and returns
	 * UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		final SharedPreferences sharedPref =
			contextWrapper.getSharedPreferences(Audioplayer_1580768425_91b124273d_PlaylistManager.DATA_STORE, ContextWrapper.MODE_PRIVATE);

		if (sharedPref != null) {
			if (sharedPref.contains(DATA_STATUS)) {
				result = PlaylistStatus.valueOf(sharedPref.getString(Audioplayer_1580768425_91b124273d_PlaylistManager.DATA_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}

	/**
	 * These helpers let callers outside the service test its progress from the persisted status
	 * rather than from a service instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = Audioplayer_1580768425_91b124273d_PlaylistManager.readStatus(contextWrapper);

		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = Audioplayer_1580768425_91b124273d_PlaylistManager.readStatus(contextWrapper);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = Audioplayer_1580768425_91b124273d_PlaylistManager.readStatus(contextWrapper);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Created once per service instance; every broadcast here stays within the app process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// interrupt any loading still in progress, unless a save is running
		if (status != PlaylistStatus.SAVING && loader != null && (loader.state == Playlist.PlaylistLoader.LoadState.STARTED || loader.state == Playlist.PlaylistLoader.LoadState.IN_PROGRESS)) {
			// Skipped while SAVING because savePlaylist stores its save loader in this same field.
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if (expander != null && (expander.state == Playlist.PlaylistExpander.ExpandState.STARTED || expander.state == Playlist.PlaylistExpander.ExpandState.IN_PROGRESS)) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService delivers intents one at a time in arrival order, so an EXPAND queued after
		// a LOAD sees the playlist that LOAD made current.
		if (intent != null) {
			final String action = intent.getAction();

			if (LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				// A null or empty filename fails at once; broadcastError leaves out the filename
				// extra when it is null.
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
				else {
					final Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation is tested before the null check because a cancelled load also
					// returns null, and this order reports it as CANCELLED_LOADING rather than
					// NOT_LOADED.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else if (playlist == null) {
						// The status sent is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						final Intent nullIntent = new Intent();
						nullIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						nullIntent.addCategory(Intent.CATEGORY_DEFAULT);
						nullIntent.putExtra(EXTRA_STATUS, status.name());
						nullIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(nullIntent);
					}
					else {
						// the static Playlist is set, along with a broadcast
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audioplayer_1580768425_91b124273d_PlaylistManager.currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// Works on a snapshot of the static current playlist, so a later
				// setCurrentPlaylist does not change the playlist being expanded.
				final Playlist origPlaylist = currentPlaylist;

				// EXPAND needs a playlist from an earlier LOAD or setCurrentPlaylist; without one
				// it reports ERROR_EXPANDING with neither filename nor id.
				if (origPlaylist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
				else {
					final String playlistId = origPlaylist.id;

					// Missing resource-id extras default to 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs the boolean extra. An empty filename disables
					// it, but a null filename still passes this test, and savePlaylist then
					// reports ERROR_SAVING.
					final boolean saveAfterExpanding =
						(!"".equals(saveToFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// The cancel flag is checked before the expander is built, so a CANCEL that
					// arrived while this intent was queued skips the expansion.
					if (cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, origPlaylist.id);
					}
					else {
						final Resources resources = this.getResources();
						if (resources != null) {
							// Stored in the field before expanding so that onStartCommand or
							// onDestroy can cancel it part-way.
							this.expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.name);

							final String[] files = resources.getStringArray(filesResId);

							final String[] titles = resources.getStringArray(titlesResId);

							final String[] descriptions = resources.getStringArray(descriptionsResId);

							final String[] trackTypes = resources.getStringArray(trackTypesResId);

							// Playlist-level metadata is copied from the original; the expanded
							// tracks come only from the four arrays.
							expander.source = origPlaylist.source;
							expander.artist = origPlaylist.artist;
							expander.genre = origPlaylist.genre;
							expander.artwork = origPlaylist.artwork;

							playlist = this.expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
						}
					}

					if (cancelled || (expander != null && expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else if (playlist == null) {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else {
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the expansion with the original playlist,
						// before currentPlaylist is replaced by the expanded one.
						AudioService.onPlaylistExpanded(origPlaylist);

						// the static Playlist is set, along with a broadcast
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audioplayer_1580768425_91b124273d_PlaylistManager.currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);

						// The save runs on this same worker thread after the EXPANDED broadcast,
						// so listeners get EXPANDED before SAVED or the save error.
						if (saveAfterExpanding) {
							this.savePlaylist(playlist, saveToFilename);
						}
					}
				}
			}
			else if (SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);

				// SAVE writes whatever playlist LOAD, EXPAND or setCurrentPlaylist last stored;
				// when there is none, savePlaylist reports ERROR_SAVING.
				final Playlist playlist = Audioplayer_1580768425_91b124273d_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				this.savePlaylist(playlist, filename);
			}
			else if (CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, which
		// waits for earlier intents to finish; this lets cancellation reach work already in
		// progress.
		if (intent != null && CANCEL.equals(intent.getAction())) {

			// Nothing here resets this flag, so any later LOAD or EXPAND handled by this instance
			// also ends as cancelled.
			this.cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			this.stopSelf();
		}

		// The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Assigned to the field before loading so that a CANCEL can mark it mid-load.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		try {
			// The start time is taken before reading, so the file's age is measured against when
			// the load began.
			final long loadStartTime = System.currentTimeMillis();

			loader.load(this, filename);

			// Cancelled loads return null without changing the status; FAILED ones end in
			// ERROR_LOADING.
			if (!loader.isCancelled()) {
				if (loader.state != Playlist.PlaylistLoader.LoadState.FAILED) {
					// Example: with the default one-day limit, a file stamped 90,000,000 ms before
					// loadStartTime is 3,600,000 ms over and becomes STALE. A timestamp after
					// loadStartTime gives a negative age and is also STALE. A limit of 0 or less
					// skips both tests.
					final long ageMillisecs = loadStartTime - loader.timestamp;
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						this.setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = new Playlist(loader, this);

						this.setStatus(PlaylistStatus.FRESH);

						// AudioService hears of the new playlist before onHandleIntent makes it
						// current and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		}
		catch (FileNotFoundException e) {
			// FileNotFoundException is caught before its parent IOException, so a missing file
			// reports NOT_FOUND instead of ERROR_LOADING.
			this.setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Becomes true only when save returns without throwing. Every other path, including a null
		// playlist or a null or empty filename, ends in ERROR_SAVING with an error broadcast.
		boolean savedOK = false;

		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				// Set again here because EXPAND calls this while the status is EXPANDED; SAVING
				// keeps onDestroy from cancelling the loader used below.
				this.setStatus(PlaylistStatus.SAVING);
				// Wraps the playlist in a loader that performs the write.
				loader = new Playlist.PlaylistLoader(playlist);
				try {
					loader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					savedOK = true;
					this.broadcastPlaylistSaved(filename);
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (!savedOK) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Keeps the field and the persisted copy in step. broadcastError and the NOT_LOADED broadcast
	 * read the field, so the status has to be set before they are sent.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(DATA_STATUS, status);
	}

	private void saveStatus(String keyName, PlaylistStatus status) {
		final SharedPreferences sharedPref =
			this.getSharedPreferences(Audioplayer_1580768425_91b124273d_PlaylistManager.DATA_STORE, ContextWrapper.MODE_PRIVATE);

		if (sharedPref != null) {
			final SharedPreferences.Editor editor = sharedPref.edit();

			if (editor != null) {
				editor.putString(keyName, status.name());
				// commit writes synchronously, so the static readers see the new status once
				// setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Lets other code install a playlist that a later EXPAND or SAVE will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1580768425_91b124273d_PlaylistManager.currentPlaylist = playlist;
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends the current status with an optional filename and playlist id; callers pass null for
	 * whichever does not apply, and that extra is then left out.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
}
