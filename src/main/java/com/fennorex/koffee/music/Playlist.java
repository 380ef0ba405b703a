package com.fennorex.koffee.music;

import android.content.Context;
import android.support.v4.util.AtomicFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. A Serializer reads or writes it as a file of the app's files folder,
 * an Expander builds it from string-array resources.
 */
public class Playlist {
    String id;
    String title;
    String description;
    String imageUrl;
    String category;
    long createdTime;
    final List<Track> tracks = new ArrayList<>();

    static final class Track {
        final String file;
        final String title;
        final String description;
        final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    private Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * The playlist that the loader read.
     */
    Playlist(Serializer loader, Context context) {
        this(loader.playlist.id, loader.playlist.title);
        description = loader.playlist.description;
        imageUrl = loader.playlist.imageUrl;
        category = loader.playlist.category;
        createdTime = loader.playlist.createdTime;
        tracks.addAll(loader.playlist.tracks);
    }

    /**
     * A task that can be cancelled from another thread.
     */
    abstract static class Task {
        enum State { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        volatile State state = State.PENDING;

        final void cancel() {
            state = State.CANCELLED;
        }

        final boolean isCancelled() {
            return state == State.CANCELLED;
        }

        final void finish(State end) {
            if (!isCancelled()) {
                state = end;
            }
        }
    }

    /**
     * Reads a playlist, or writes the one it is made with, as JSON with the time it was saved.
     */
    static final class Serializer extends Task {
        private Playlist playlist;
        long timestamp;

        Serializer() {
        }

        Serializer(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Ends FAILED when the file holds no playlist.
         */
        void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            byte[] data = new AtomicFile(context.getFileStreamPath(filename)).readFully();
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(new String(data, "UTF-8"));
                Playlist read = new Playlist(json.getString("id"), json.getString("title"));
                read.description = json.optString("description", null);
                read.imageUrl = json.optString("imageUrl", null);
                read.category = json.optString("category", null);
                read.createdTime = json.getLong("createdTime");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    read.tracks.add(new Track(track.optString("file", null),
                            track.optString("title", null),
                            track.optString("description", null),
                            track.optString("trackType", null)));
                }
                timestamp = json.getLong("timestamp");
                playlist = read;
                finish(State.DONE);
            } catch (JSONException e) {
                finish(State.FAILED);
            }
        }

        void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            timestamp = System.currentTimeMillis();
            JSONObject json;
            try {
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject()
                            .put("file", track.file)
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("trackType", track.trackType));
                }
                json = new JSONObject()
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("description", playlist.description)
                        .put("imageUrl", playlist.imageUrl)
                        .put("category", playlist.category)
                        .put("createdTime", playlist.createdTime)
                        .put("tracks", tracks)
                        .put("timestamp", timestamp);
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
            AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
            FileOutputStream out = file.startWrite();
            out.write(json.toString().getBytes("UTF-8"));
            file.finishWrite(out);
            finish(State.DONE);
        }
    }

    /**
     * Builds a playlist with one track for each entry of the string arrays that expand is given.
     */
    static final class Expander extends Task {
        private final String id;
        private final String title;
        String description;
        String imageUrl;
        String category;
        long createdTime;
        private final List<Track> tracks = new ArrayList<>();

        Expander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        Expander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (isCancelled()) {
                return this;
            }
            state = State.RUNNING;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            finish(State.DONE);
            return this;
        }

        Playlist build() {
            Playlist playlist = new Playlist(id, title);
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.category = category;
            playlist.createdTime = createdTime;
            playlist.tracks.addAll(tracks);
            return playlist;
        }
    }
}
