/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * field and in private shared preferences, so the static getStatus helpers let other components
 * read progress without a reference to the service. A loaded or expanded playlist is kept in the
 * static lastPlaylist, which later expand and save requests take as input. Cancel requests are
 * acted on in onStartCommand on the main thread, setting volatile flags that the worker checks
 * after each load or expand step.
 */
package com.fennorex.koffee.music;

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
 * Service for loading, saving, and expanding playlists.
 * This is implemented as an IntentService so that playlists are processed
 * on a background thread rather than on the UI thread.
 */
public class PlaylistManager extends IntentService {
    private static final String PREFNAMESPACE = "com.fennorex.koffee.music.Audioplayer_1577641125_38a638fd9a.PlaylistManager";
    private static final String ACTIONPREFIX = PREFNAMESPACE + ".";
    private static final String EXTRAPREFIX = "com.fennorex.koffee.music.PlaylistManager.extra.";

    public static final String ACTION_LOAD = ACTIONPREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTIONPREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTIONPREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTIONPREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTIONPREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTIONPREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTIONPREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTIONPREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTIONPREFIX + "broadcast.ERROR";

    static final String EXTRA_FILENAME                 = EXTRAPREFIX + "FILENAME";
    static final String EXTRA_PLAYLIST_ID              = EXTRAPREFIX + "PLAYLIST_ID";
    static final String EXTRA_STATUS                   = EXTRAPREFIX + "STATUS";
    static final String EXTRA_SAVE_AFTER_EXPANDING     = EXTRAPREFIX + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS        = EXTRAPREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID             = EXTRAPREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID            = EXTRAPREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID      = EXTRAPREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID       = EXTRAPREFIX + "TRACK_TYPES_RES_ID";

    static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives any one service instance; replaced after a successful load or expand,
     * and read by expand and save requests.
     */
    private static Playlist lastPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy cancel these from the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.Serializer loader;
    private volatile Playlist.Expander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a playlist of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.Serializer();

        try {
            // Taken before the file is read, so the age is measured from the start of the load
            // rather than its end.
            long timeNow = System.currentTimeMillis();
            loader.load(this, filename);

            // When the load was cancelled, no status is set and null is returned, leaving LOADING
            // in place for the caller's cancel check.
            if (!loader.isCancelled()) {
                if (loader.state != Playlist.Serializer.State.FAILED) {
                    long playlistAge = timeNow - loader.timestamp;
                    // A negative age, meaning a saved timestamp in the future, also counts as
                    // stale. Example: with a one-day limit of 86,400,000 ms, a playlist saved two
                    // days earlier has age 172,800,000 and is reported STALE with no playlist
                    // returned.
                    if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        } catch (FileNotFoundException fnf) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it reflects whatever any service instance wrote last; returns
     * UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(PREFNAMESPACE, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTIONPREFIX;
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        // A null playlist or a null or empty file name skips the file entirely and falls through
        // to the error path below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.Serializer(playlist);

            try {
                loader.save(this, filename);
                saved = true;
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the persisted copy in step; broadcastError reads the field, so the
     * status must be set before an error is broadcast.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null) intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PREFNAMESPACE, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor settingsEditor = settings.edit();
            if (settingsEditor != null) {
                settingsEditor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before the request continues.
                settingsEditor.commit();
            }
        }
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Skips marking the loader while a save is in progress, so only loads are cut short when
        // the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null &&
            (loader.state == Playlist.Serializer.State.PENDING || loader.state == Playlist.Serializer.State.RUNNING)) {

            loader.state = Playlist.Serializer.State.CANCELLED;
        }
        if (expander != null && (expander.state == Playlist.Expander.State.PENDING || expander.state == Playlist.Expander.State.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        Playlist playlist = null;

        if (ACTION_LOAD.equals(action)) {
            // LOADING is recorded before the file name is checked, so isLoadingOrExpanding reports
            // true for the whole request.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, a one-day limit applies (1000 * 60 * 60 * 24 = 86,400,000 ms);
            // createLoadIntent always sends 0 instead.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            playlist = loadPlaylist(filename, maxAgeMillis);
            // Any cancellation flag ends the request here, including one left on an expander from
            // an earlier expand request, and a playlist that did load is discarded without
            // becoming lastPlaylist.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                Intent playlistIntent = new Intent();
                playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);

                lastPlaylist = playlist;
                playlistIntent.putExtra(EXTRA_FILENAME, filename);
                playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(playlistIntent);
            } else {
                // The NOT_LOADED broadcast carries the status loadPlaylist set, which tells STALE,
                // NOT_FOUND and ERROR_LOADING apart.
                Intent failIntent = new Intent();
                failIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                failIntent.addCategory(Intent.CATEGORY_DEFAULT);
                failIntent.putExtra(EXTRA_STATUS, status.name());
                failIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(failIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion needs a playlist from an earlier load or expand; with none, the request
            // fails with ERROR_EXPANDING and an error broadcast that has no file name or id.
            Playlist oldPlaylist = lastPlaylist;

            if (oldPlaylist != null) {
                String oldPlaylistId = oldPlaylist.id;
                // Missing resource ids default to 0; each one is looked up with getStringArray
                // below.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // An empty file name turns saving off, but a null one does not, and savePlaylist
                // then reports ERROR_SAVING.
                boolean saveToFile = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else {
                    Resources res = getResources();
                    if (res != null) {
                        // Seeded with the old playlist's id and title, and below with its
                        // description, image, category and creation time, so the expanded playlist
                        // is built from the old one's identity and metadata.
                        expander = new Playlist.Expander(oldPlaylist.id, oldPlaylist.title);
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

                        expander.description = oldPlaylist.description;
                        expander.imageUrl = oldPlaylist.imageUrl;
                        expander.category = oldPlaylist.category;
                        expander.createdTime = oldPlaylist.createdTime;

                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
                // Checked after expand returns because onStartCommand or onDestroy can cancel the
                // expander from the main thread while it runs.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the old playlist before lastPlaylist is replaced
                    // by the expanded one.
                    AudioService.onPlaylistExpanded(oldPlaylist);

                    Intent playlistIntent = new Intent();
                    playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    lastPlaylist = playlist;
                    playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(playlistIntent);

                    // Saving happens only after the EXPANDED broadcast, so receivers learn of the
                    // new playlist even if the save then fails.
                    if (saveToFile) savePlaylist(playlist, filename);
                } else {
                    // A null result, including the case where getResources returned null, is
                    // reported as ERROR_EXPANDING.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again and ends in ERROR_SAVING when no playlist has been
            // loaded or expanded yet.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches a load or
        // expand the worker is already running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) loader.state = Playlist.Serializer.State.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        // The cancel intent is still handed to the superclass and queued, where onHandleIntent
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
