/*
 * Robolectric tests drive PlaylistManager by starting it with intents through an AndroidRunner and
 * waiting for the broadcasts it sends back. They check the playlist left in the slot that
 * setLastPlaylist fills and getLastPlaylist reads, the status stored for getStatus, and the
 * EXTRA_STATUS carried by failure broadcasts. Counts passed to send are running totals per
 * broadcast action within one test, so a test's second BROADCAST_ERROR is awaited with count 2.
 */
package com.fennorex.koffee.music;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static com.fennorex.koffee.music.PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private AndroidRunner runner;

    @Before
    public void setUp() throws Exception {
        // A new runner is built before every test and listens for these five actions, which are
        // all that send can wait for.
        runner = new AndroidRunner(BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
                BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR);
    }

    private static Playlist playlist(String... files) {
        Playlist.Expander expander = new Playlist.Expander("mix", "Morning mix");
        expander.description = "Songs to wake to";
        expander.createdTime = 1234L;
        // The same array is passed four times, so every field of a track equals its file name;
        // that is why trackType is asserted to be "b.mp3". With no arguments this gives an empty
        // playlist that still has id "mix" and a title.
        return expander.expand(files, files, files, files).build();
    }

    /**
     * Returns the count-th broadcast of answer received so far in this test, not the count-th
     * since this call.
     */
    private Intent send(Intent intent, String answer, int count) throws Exception {
        runner.start(PlaylistManager.class, intent);
        runner.untilReceived(answer, count);
        return runner.received(answer).get(count - 1);
    }

    private Intent intent(String action, String filename) {
        return new Intent(action).putExtra(EXTRA_FILENAME, filename);
    }

    @Test
    public void savedPlaylistLoadsBack() throws Exception {
        setLastPlaylist(playlist("a.mp3", "b.mp3"));
        send(intent(ACTION_SAVE, "mix.json"), BROADCAST_PLAYLIST_SAVED, 1);
        // Clearing the slot means every field asserted after the load must have come from
        // mix.json.
        setLastPlaylist(null);

        Intent loaded = send(createLoadIntent(runner.app, "mix.json"), BROADCAST_PLAYLIST_LOADED, 1);
        assertEquals("mix", loaded.getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist playlist = getLastPlaylist();
        assertEquals("Morning mix", playlist.title);
        assertEquals("Songs to wake to", playlist.description);
        assertEquals(1234L, playlist.createdTime);
        assertEquals(2, playlist.tracks.size());
        assertEquals("b.mp3", playlist.tracks.get(1).file);
        assertEquals("b.mp3", playlist.tracks.get(1).trackType);
        // A successful load leaves FRESH as the stored status.
        assertEquals(PlaylistStatus.FRESH, getStatus(runner.app));
    }

    @Test
    public void expandsFromArrayResourcesAndSaves() throws Exception {
        // Expanding starts from this empty playlist, so all tracks come from the platform string
        // arrays. The files array is reused for titles and the other array for descriptions and
        // track types.
        setLastPlaylist(playlist());
        Intent expanded = send(intent(ACTION_EXPAND, "expanded.json")
                .putExtra(EXTRA_FILES_RES_ID, android.R.array.emailAddressTypes)
                .putExtra(EXTRA_TITLES_RES_ID, android.R.array.emailAddressTypes)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, android.R.array.postalAddressTypes)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, android.R.array.postalAddressTypes)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true), BROADCAST_PLAYLIST_EXPANDED, 1);
        assertEquals("mix", expanded.getStringExtra(EXTRA_PLAYLIST_ID));
        String[] files = runner.app.getResources().getStringArray(android.R.array.emailAddressTypes);
        assertEquals(files.length, getLastPlaylist().tracks.size());
        assertEquals(files[0], getLastPlaylist().tracks.get(0).file);

        // No SAVED broadcast is awaited, so this load relies on EXTRA_SAVE_AFTER_EXPANDING having
        // written expanded.json by the time EXPANDED arrives.
        send(createLoadIntent(runner.app, "expanded.json"), BROADCAST_PLAYLIST_LOADED, 1);
        assertEquals(files.length, getLastPlaylist().tracks.size());
    }

    @Test
    public void cancelEndsTheNextLoadAndExpand() throws Exception {
        setLastPlaylist(playlist("a.mp3"));
        send(intent(ACTION_SAVE, "cancel.json"), BROADCAST_PLAYLIST_SAVED, 1);
        // Cancel is started without waiting for any broadcast; its effect shows in the requests
        // that follow.
        runner.start(PlaylistManager.class, new Intent(ACTION_CANCEL));

        Intent load = send(createLoadIntent(runner.app, "cancel.json"), BROADCAST_ERROR, 1);
        assertEquals(PlaylistStatus.CANCELLED_LOADING.name(), load.getStringExtra(EXTRA_STATUS));
        // An expand with no extras still fails with CANCELLED_EXPANDING rather than another error,
        // as the second error of this test.
        Intent expand = send(new Intent(ACTION_EXPAND), BROADCAST_ERROR, 2);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), expand.getStringExtra(EXTRA_STATUS));
        send(intent(ACTION_SAVE, "cancel.json"), BROADCAST_PLAYLIST_SAVED, 2);
        // Exactly two errors, so the second save went through.
        assertEquals(2, runner.received(BROADCAST_ERROR).size());
        assertTrue(runner.received(BROADCAST_PLAYLIST_LOADED).isEmpty());
    }

    @Test
    public void failedRequestsReportTheirStatus() throws Exception {
        Intent missing = send(createLoadIntent(runner.app, "missing.json"), BROADCAST_PLAYLIST_NOT_LOADED, 1);
        assertEquals(PlaylistStatus.NOT_FOUND.name(), missing.getStringExtra(EXTRA_STATUS));

        setLastPlaylist(playlist("a.mp3"));
        send(intent(ACTION_SAVE, "old.json"), BROADCAST_PLAYLIST_SAVED, 1);
        // Sleeping 5 ms makes the file older than the 1 ms maximum age, so the load reports STALE.
        Thread.sleep(5);
        Intent stale = send(intent(ACTION_LOAD, "old.json").putExtra(EXTRA_MAX_AGE_MILLISECS, 1L),
                BROADCAST_PLAYLIST_NOT_LOADED, 2);
        assertEquals(PlaylistStatus.STALE.name(), stale.getStringExtra(EXTRA_STATUS));

        // getFileStreamPath points at the app's files directory, where the service finds
        // text.json; the file exists but does not parse, giving ERROR_LOADING.
        Files.write(runner.app.getFileStreamPath("text.json").toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
        Intent notPlaylist = send(createLoadIntent(runner.app, "text.json"), BROADCAST_PLAYLIST_NOT_LOADED, 3);
        assertEquals(PlaylistStatus.ERROR_LOADING.name(), notPlaylist.getStringExtra(EXTRA_STATUS));
        assertFalse(isLoadingOrExpanding(runner.app));

        // An empty filename fails as BROADCAST_ERROR rather than NOT_LOADED, so this is the first
        // count for that action.
        Intent noLoadName = send(createLoadIntent(runner.app, ""), BROADCAST_ERROR, 1);
        assertEquals(PlaylistStatus.ERROR_LOADING.name(), noLoadName.getStringExtra(EXTRA_STATUS));
        Intent noSaveName = send(intent(ACTION_SAVE, ""), BROADCAST_ERROR, 2);
        assertEquals(PlaylistStatus.ERROR_SAVING.name(), noSaveName.getStringExtra(EXTRA_STATUS));
        setLastPlaylist(null);
        // Expanding with no playlist in the slot gives ERROR_EXPANDING.
        Intent noPlaylist = send(new Intent(ACTION_EXPAND), BROADCAST_ERROR, 3);
        assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), noPlaylist.getStringExtra(EXTRA_STATUS));
        assertTrue(runner.received(BROADCAST_PLAYLIST_LOADED).isEmpty());
    }

    @Test
    public void statusIsReadFromWhatTheServiceStored() throws Exception {
        // Before any request has run, the status is UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, getStatus(runner.app));
        setLastPlaylist(playlist("a.mp3"));
        send(intent(ACTION_SAVE, "status.json"), BROADCAST_PLAYLIST_SAVED, 1);
        // Waiting on the condition keeps the test from depending on the status being stored before
        // the SAVED broadcast arrives.
        runner.until(() -> getStatus(runner.app) == PlaylistStatus.SAVED);
        assertFalse(isSavingOrExpanding(runner.app));

        // Writing EXPANDING straight into this preferences file with commit(), and sending no
        // request, makes all three checks true. This shows that they read the value stored under
        // PREF_STATUS.
        runner.app.getSharedPreferences("com.fennorex.koffee.music.Audioplayer_1577641125_38a638fd9a.PlaylistManager",
                Context.MODE_PRIVATE).edit().putString(PREF_STATUS, "EXPANDING").commit();
        assertTrue(isExpanding(runner.app));
        assertTrue(isLoadingOrExpanding(runner.app));
        assertTrue(isSavingOrExpanding(runner.app));
    }
}
