/*
 * Checks the playlist service's expand, save, load and cancel paths through the status it persists
 * and the local broadcasts it sends. setUp resets the static playlists, creates the service and
 * registers a receiver that records broadcast actions. run calls onHandleIntent directly on the
 * test thread, idles the main looper so queued broadcasts arrive, and then reads the stored
 * status. The last test writes raw status strings into the service's preferences to test the
 * status readers without running any work.
 */
package com.elrizo.DarshanRavalSongs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.elrizo.DarshanRavalSongs.Audioplayer_1580768425_91b124273d_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private Audioplayer_1580768425_91b124273d_PlaylistManager s;
	private final List<String> received = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the action is kept, which is all the assertions compare.
			PlaylistManagerTest.this.received.add(intent.getAction());
		}
	};

	@Before
	public void setUp() {
		// The current playlist and AudioService.playlist are static and would otherwise carry over
		// from an earlier test.
		setCurrentPlaylist(null);
		AudioService.playlist = null;
		this.s = Robolectric.buildService(Audioplayer_1580768425_91b124273d_PlaylistManager.class).create().get();

		final IntentFilter filter = new IntentFilter();
		for (String action : new String[] {BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
				BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR}) {
			filter.addAction(action);
		}
		// Lets broadcasts that carry CATEGORY_DEFAULT match this filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this.s).registerReceiver(this.receiver, filter);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(this.s).unregisterReceiver(this.receiver);
		// The service was only created, never destroyed by a controller, so onDestroy is called
		// here.
		this.s.onDestroy();
	}

	// handles the intent, delivers the broadcasts it sent and returns the persisted status
	private PlaylistStatus run(Intent intent) {
		// Clearing first leaves only the broadcasts from this one intent.
		this.received.clear();
		this.s.onHandleIntent(intent);
		// Broadcasts go through the main looper, so they arrive only when it is idled.
		shadowOf(Looper.getMainLooper()).idle();
		return readStatus(this.s);
	}

	private static Intent expandIntent(String filename) {
		// The resource ids name string arrays that are expanded into songs; the save flag makes a
		// successful expand also save to the file.
		return new Intent(EXPAND)
			.putExtra(EXTRA_FILES_RES_ID, R.array.song_files)
			.putExtra(EXTRA_TITLES_RES_ID, R.array.song_titles)
			.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.song_descriptions)
			.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.song_track_types)
			.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true)
			.putExtra(EXTRA_FILENAME, filename);
	}

	private static Playlist mine() {
		// A playlist with id "p1" and no songs until it is expanded.
		return new Playlist.PlaylistExpander("p1", "Mine").toPlaylist();
	}

	@Test
	public void expandSaveThenLoad() {
		setCurrentPlaylist(mine());
		// The song arrays expand into three songs, and SAVED is reported because the save flag was
		// set.
		assertEquals(PlaylistStatus.SAVED, run(expandIntent("list.json")));
		assertEquals(Arrays.asList(BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED), this.received);
		final Playlist expanded = getCurrentPlaylist();
		assertEquals(3, expanded.songs.size());

		setCurrentPlaylist(null);
		// A file saved moments ago counts as FRESH.
		assertEquals(PlaylistStatus.FRESH, run(createLoadIntent(this.s, "list.json")));
		assertEquals(Collections.singletonList(BROADCAST_PLAYLIST_LOADED), this.received);
		final Playlist loaded = getCurrentPlaylist();
		assertEquals("p1", loaded.id);
		assertEquals(3, loaded.songs.size());
		for (int i = 0; i < 3; i++) {
			assertEquals(expanded.songs.get(i).file, loaded.songs.get(i).file);
			assertEquals(expanded.songs.get(i).title, loaded.songs.get(i).title);
		}
		// Loading also installs the same Playlist object as AudioService.playlist.
		assertSame(loaded, AudioService.playlist);
	}

	@Test
	public void loadFailures() throws Exception {
		setCurrentPlaylist(mine());
		assertEquals(PlaylistStatus.SAVED, run(new Intent(SAVE).putExtra(EXTRA_FILENAME, "old.json")));
		// Sleeping 5 ms makes the file older than the 1 ms maximum age given below, so the load
		// reports STALE.
		Thread.sleep(5);
		assertEquals(PlaylistStatus.STALE,
				run(new Intent(LOAD).putExtra(EXTRA_FILENAME, "old.json").putExtra(EXTRA_MAX_AGE_MILLISECS, 1L)));
		assertEquals(Collections.singletonList(BROADCAST_PLAYLIST_NOT_LOADED), this.received);

		assertEquals(PlaylistStatus.NOT_FOUND, run(createLoadIntent(this.s, "missing.json")));
		assertEquals(Collections.singletonList(BROADCAST_PLAYLIST_NOT_LOADED), this.received);

		// A null filename reports BROADCAST_ERROR, while the unparseable file below has the same
		// status but broadcasts NOT_LOADED.
		assertEquals(PlaylistStatus.ERROR_LOADING, run(createLoadIntent(this.s, null)));
		assertEquals(Collections.singletonList(BROADCAST_ERROR), this.received);

		final FileOutputStream out = this.s.openFileOutput("broken.json", Context.MODE_PRIVATE);
		out.write("not json".getBytes());
		out.close();
		assertEquals(PlaylistStatus.ERROR_LOADING, run(createLoadIntent(this.s, "broken.json")));
		assertEquals(Collections.singletonList(BROADCAST_PLAYLIST_NOT_LOADED), this.received);
	}

	@Test
	public void errorsCancelAndStatusReaders() {
		// setUp left no current playlist, so both expanding and saving fail.
		assertEquals(PlaylistStatus.ERROR_EXPANDING, run(expandIntent("x.json")));
		assertEquals(Collections.singletonList(BROADCAST_ERROR), this.received);
		assertEquals(PlaylistStatus.ERROR_SAVING, run(new Intent(SAVE).putExtra(EXTRA_FILENAME, "x.json")));
		assertEquals(Collections.singletonList(BROADCAST_ERROR), this.received);

		final Playlist playlist = mine();
		setCurrentPlaylist(playlist);
		// CANCEL arrives through onStartCommand before the intent is handled, so the next expand
		// is cancelled and leaves the current playlist as the same object.
		this.s.onStartCommand(new Intent(CANCEL), 0, 1);
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, run(expandIntent("x.json")));
		assertTrue(this.received.contains(BROADCAST_ERROR) && !this.received.contains(BROADCAST_PLAYLIST_EXPANDED));
		assertSame(playlist, getCurrentPlaylist());

		// EXPANDING counts for all three readers, SAVING only for the saving one and LOADING only
		// for the loading one.
		writeStatus("EXPANDING");
		assertTrue(isExpanding(this.s));
		assertTrue(isLoadingOrExpanding(this.s));
		assertTrue(isSavingOrExpanding(this.s));
		writeStatus("SAVING");
		assertFalse(isExpanding(this.s));
		assertFalse(isLoadingOrExpanding(this.s));
		assertTrue(isSavingOrExpanding(this.s));
		writeStatus("LOADING");
		assertFalse(isExpanding(this.s));
		assertTrue(isLoadingOrExpanding(this.s));
		assertFalse(isSavingOrExpanding(this.s));
	}

	private void writeStatus(String status) {
		// commit writes synchronously, so the readers see the new status at once.
		this.s.getSharedPreferences(DATA_STORE, Context.MODE_PRIVATE).edit().putString(DATA_STATUS, status).commit();
	}
}
