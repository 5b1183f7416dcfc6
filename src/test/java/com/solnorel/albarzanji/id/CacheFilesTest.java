/*
 * Robolectric tests of how AudioCacheService handles cache files. Selecting swaps maps and saves
 * the old one, loading folds a file into what is in memory, saving can write under another name or
 * skip an unchanged map, and merging folds a file in and deletes it. Each test uses its own prefix
 * for file names, so no test reads another's files. State changes go through the bound api or
 * start intents, and the tests wait on broadcasts or file changes.
 */
package com.solnorel.albarzanji.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** Select, load, save and merge a cache file. */
@RunWith(RobolectricTestRunner.class)
public class CacheFilesTest {
    private final Host host = new Host();

    @After
    public void close() {
        this.host.close();
    }

    private File file(String name) {
        // The app's private files, where the loader and saver read and write by name.
        return this.host.context.getFileStreamPath(name);
    }

    /** A cache file as an earlier run left it: "old" downloaded as old.mp3, with value 5. */
    private void writeEarlierFile(String name) throws Exception {
        final AudioCacheMap earlier = new AudioCacheMap(null);
        earlier.setItemValue("old", 5);
        earlier.setDownloaded("old", true);
        earlier.setFileName("old", "old.mp3");
        // Saved directly from an AudioCacheMap, with no service involved, as the file that later
        // loads read.
        earlier.save(file(name));
    }

    @Test
    public void selectSavesTheCurrentFileAndLoadsTheChosenOne() throws Exception {
        this.host.api.selectCache("sel-a");
        // Lets the selection of "sel-a" settle before values are written to its map.
        this.host.settle();
        this.host.api.setItemValue("one", 1);
        this.host.api.setDownloaded("two", true);
        // Switching away is expected to write sel-a's map to its file. The new current map must
        // not hold "one".
        this.host.api.selectCache("sel-b");
        this.host.waitFor(() -> this.host.last(AudioCacheService.BROADCAST_SAVED) != null);
        assertEquals("sel-a", this.host.last(AudioCacheService.BROADCAST_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        final AudioCacheMap saved = new AudioCacheMap(null);
        saved.load(file("sel-a"));
        assertEquals(1, saved.getItem("one").value);
        assertTrue(saved.isDownloaded("two"));
        assertFalse(this.host.api.contains("one"));

        // sel-a is expected to be usable at once, with no wait, since its map is still held in
        // memory.
        this.host.api.selectCache("sel-a");
        assertEquals(1, this.host.api.getItem("one").value);

        // A file not in memory is loaded.
        Files.copy(file("sel-a").toPath(), file("sel-c").toPath());
        this.host.api.selectCache("sel-c");
        this.host.waitFor(() -> this.host.last(AudioCacheService.BROADCAST_LOADED) != null);
        assertEquals("sel-c", this.host.last(AudioCacheService.BROADCAST_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(this.host.api.isDownloaded("two"));
        assertEquals(1, this.host.api.getItem("one").value);
    }

    @Test
    public void loadKeepsChangesMadeSinceAndReportsMissingOrBrokenFiles() throws Exception {
        writeEarlierFile("load-x");
        this.host.api.selectCache("load-x");
        this.host.waitFor(() -> this.host.api.contains("old"));
        this.host.api.setItemValue("new", 9);
        // With no file name, ACTION_LOAD_CACHE reloads the current file. "new" was set after the
        // first load and must survive, while "old" keeps its stored values.
        this.host.start(new Intent(AudioCacheService.ACTION_LOAD_CACHE));
        this.host.waitFor(() -> this.host.count(AudioCacheService.BROADCAST_LOADED) == 2);
        assertEquals(5, this.host.api.getItem("old").value);
        assertTrue(this.host.api.isDownloaded("old"));
        assertTrue(this.host.api.getPath("old").endsWith("/old.mp3"));
        assertEquals(9, this.host.api.getItem("new").value);

        // Not valid JSON, so load throws JSONException.
        try (FileOutputStream out = new FileOutputStream(file("load-broken"))) {
            out.write("{broken".getBytes("UTF-8"));
        }
        for (String name : new String[]{"load-none", "load-broken"}) {
            // Cleared so that last finds this round's error, not the previous one.
            this.host.broadcasts.clear();
            this.host.start(new Intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, name));
            this.host.waitFor(() -> this.host.last(AudioCacheService.BROADCAST_ERROR) != null);
            // A missing file and an unreadable file are both expected to give ERROR with an empty
            // EXTRA_FILE.
            assertEquals("", this.host.last(AudioCacheService.BROADCAST_ERROR).getStringExtra(AudioCacheService.EXTRA_FILE));
        }
    }

    @Test
    public void saveWritesTheMapOnlyIfChangedWhenAsked() throws Exception {
        this.host.api.selectCache("save-s");
        this.host.api.setStatus("u", CacheItem.Status.QUEUED);
        // A save under another name writes the current map to save-t and leaves save-s untouched.
        this.host.start(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "save-t"));
        this.host.waitFor(() -> this.host.last(AudioCacheService.BROADCAST_SAVED) != null);
        assertEquals("save-t", this.host.last(AudioCacheService.BROADCAST_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        final AudioCacheMap saved = new AudioCacheMap(null);
        saved.load(file("save-t"));
        assertEquals(CacheItem.Status.QUEUED, saved.getStatus("u"));

        final Intent onlyIfChanged = new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
        this.host.start(onlyIfChanged);
        this.host.settle();
        // Nothing changed since the save to save-t, so an only-if-changed save writes nothing and
        // save-s is still absent.
        assertFalse(file("save-s").exists());

        // A status change marks the map changed; the same millisecond as the save counts as saved.
        Thread.sleep(5);
        // The pause puts this change past the millisecond of the earlier save.
        this.host.api.setStatus("u", CacheItem.Status.READY);
        this.host.start(onlyIfChanged);
        this.host.waitFor(() -> this.host.count(AudioCacheService.BROADCAST_SAVED) == 2);
        saved.load(file("save-s"));
        assertEquals(CacheItem.Status.READY, saved.getStatus("u"));
    }

    @Test
    public void mergeFoldsAFileInAndDeletesItOrOnlyFlagsAMissingOne() throws Exception {
        writeEarlierFile("merge-old");
        this.host.api.selectCache("merge-cur");
        this.host.settle();
        // Errors from selecting merge-cur are counted first, so the last check sees only errors
        // from the merges.
        final int errors = this.host.count(AudioCacheService.BROADCAST_ERROR);
        this.host.api.setItemValue("new", 9);
        this.host.api.mergeCache("merge-old");
        // The merge loads the file, folds it in and deletes it, so waiting for the file to vanish
        // waits for the whole merge.
        this.host.waitFor(() -> !file("merge-old").exists());
        assertEquals("merge-old", this.host.last(AudioCacheService.BROADCAST_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(this.host.api.isDownloaded("old"));
        assertEquals(5, this.host.api.getItem("old").value);
        // Both the merged entry and the one set before the merge are kept.
        assertEquals(9, this.host.api.getItem("new").value);

        // A file that does not exist is merged too, with no error expected.
        this.host.api.mergeCache("merge-none");
        this.host.settle();
        for (String name : new String[]{"merge-old", "merge-none"}) {
            // Both names are expected as notfound_ flags in the "AudioCacheService" preferences:
            // the file deleted by the merge as well as the one that never existed.
            assertTrue(this.host.context.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_" + name, false));
        }
        // No ERROR broadcast is expected from either merge.
        assertEquals(errors, this.host.count(AudioCacheService.BROADCAST_ERROR));
    }
}
