/*
 * Tests AudioCacheMap on its own, with no service: naming of files in the public music folder,
 * merging of two maps, and saving then loading while keeping the least-recently-used order.
 */
package com.fennorex.koffee.music;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    /**
     * A null listener means status changes notify no one here.
     */
    private final AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);

    @Test
    public void generatedPathsAreUnique() throws Exception {
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        // The query string is dropped, and the file name from the URI path is used in the music
        // folder.
        assertEquals(new File(music, "song.mp3").getPath(), map.generateItemPath("http://a/song.mp3?x=1"));

        map.setItemPath("http://a/song.mp3", new File(music, "song.mp3").getPath());
        // A key gets its own recorded path back, even though that path is taken.
        assertEquals(new File(music, "song.mp3").getPath(), map.generateItemPath("http://a/song.mp3"));
        // A different key with the same file name gets a numbered name, because the plain one is
        // already recorded for another key.
        assertEquals(new File(music, "song-1.mp3").getPath(), map.generateItemPath("http://b/song.mp3"));

        assertTrue(music.mkdirs() || music.isDirectory());
        assertTrue(new File(music, "song-1.mp3").createNewFile());
        // A file already on disk is skipped as well, so the count moves on to 2 even though no key
        // records song-1.mp3.
        assertEquals(new File(music, "song-2.mp3").getPath(), map.generateItemPath("http://b/song.mp3"));
    }

    @Test
    public void mergeReplacesItemsWithTheSameKey() {
        map.setItemSizeAndStatus("http://a/1.mp3", 1, CacheItem.Status.READY);
        map.setItemSizeAndStatus("http://a/2.mp3", 2, CacheItem.Status.READY);
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        other.setItemSizeAndStatus("http://a/2.mp3", 20, CacheItem.Status.DOWNLOADED);
        other.setItemSizeAndStatus("http://a/3.mp3", 30, CacheItem.Status.ERROR);

        // Keys found in both maps take the other map's item, keys found only in this map stay, and
        // keys found only in the other map are added.
        map.mergeFrom(other);
        assertEquals(1, map.getItem("http://a/1.mp3").size);
        assertEquals(20, map.getItem("http://a/2.mp3").size);
        assertEquals(CacheItem.Status.ERROR, map.getItem("http://a/3.mp3").status);
    }

    @Test
    public void savedMapReadsBackWithEveryFieldInOrderOfUse() throws Exception {
        // A capacity of 2 makes the third item force one out, which shows whether the use order
        // survived the save.
        AudioCacheMap small = new AudioCacheMap(2, null);
        small.setItemPath("http://a/1.mp3", "/music/1.mp3");
        small.setItemFlag("http://a/1.mp3", true);
        small.setItemSizeAndStatus("http://a/1.mp3", 11, CacheItem.Status.DOWNLOADED);
        small.setItemStatus("http://a/2.mp3", CacheItem.Status.QUEUED);
        // Reading item 1 makes it the most recently used, so the saved order puts 2 first to
        // leave.
        small.getItem("http://a/1.mp3");
        small.save(RuntimeEnvironment.getApplication(), "map.json");

        AudioCacheMap read = new AudioCacheMap(2, null);
        read.load(RuntimeEnvironment.getApplication(), "map.json");
        // 1 was used last, so 2 is the one to leave
        read.setItemStatus("http://a/3.mp3", CacheItem.Status.READY);
        // Adding 3 to a loaded map at capacity drops 2 and keeps 1.
        assertTrue(read.hasItem("http://a/1.mp3") && !read.hasItem("http://a/2.mp3"));
        CacheItem item = read.getItem("http://a/1.mp3");
        assertEquals("/music/1.mp3", item.path);
        assertEquals(11, item.size);
        assertTrue(item.inCache);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
    }
}
