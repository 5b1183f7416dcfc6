/*
 * Robolectric tests that drive AudioCacheService through a Host. Host's api is the bound
 * AudioCacheApi, and its last and count read the broadcasts seen so far. Each test calls the api
 * or starts intents, then waits with settle or waitFor before checking broadcasts, the map in
 * memory and the files. The tests cover start, bind and save on destroy, per-item state and status
 * reports, and deleting downloads while NetworkUtils reports offline.
 */
package com.solnorel.albarzanji.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Start and bind, item state, delete a download. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * A new Host per test instance, closed after each test.
     */
    private final Host host = new Host();

    @After
    public void close() {
        this.host.close();
    }

    @Test
    public void startsBindsAndSavesAChangedMapOnDestroy() throws Exception {
        // The binder hands out the service object itself, so the api is the very instance the
        // controller built.
        assertSame(this.host.controller.get(), this.host.api);
        final NotificationManager notificationManager = (NotificationManager) this.host.context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notificationManager.getNotificationChannel("audio_cache"));

        // The status change makes the "bound" map differ from disk, so destroying the service is
        // expected to write it. A fresh map then reads the value back.
        this.host.api.selectCache("bound");
        this.host.api.setStatus("u", CacheItem.Status.QUEUED);
        // Lets the selection and the status change finish before the destroy.
        this.host.settle();
        this.host.controller.destroy();
        this.host.settle();
        final AudioCacheMap saved = new AudioCacheMap(null);
        saved.load(this.host.context.getFileStreamPath("bound"));
        assertEquals(CacheItem.Status.QUEUED, saved.getStatus("u"));
        // The receivers are gone: the saver's reply is not acknowledged.
        assertNull(this.host.last(AudioCacheService.BROADCAST_SAVED));
    }

    @Test
    public void keepsItemStateAndReportsStatusChanges() throws Exception {
        final List<String> heard = new ArrayList<>();
        this.host.api.setStatusListener((uri, status) -> heard.add(uri + " " + status));
        this.host.api.setItemValue("u", 7);
        this.host.api.setDownloaded("u", true);
        // Setting the value and the downloaded flag changes no status, so QUEUED is the only
        // change expected.
        this.host.api.setStatus("u", CacheItem.Status.QUEUED);
        this.host.api.setStatus("u", CacheItem.Status.QUEUED);
        this.host.waitFor(() -> true);

        final Intent change = this.host.last(AudioCacheService.BROADCAST_STATUS_CHANGE);
        assertEquals("QUEUED", change.getStringExtra(AudioCacheService.EXTRA_STATUS));
        assertEquals("u", change.getStringExtra(AudioCacheService.EXTRA_FILE));
        // Setting the same status again is no change.
        assertEquals(1, this.host.count(AudioCacheService.BROADCAST_STATUS_CHANGE));
        // The listener hears the same single change as the broadcast.
        assertEquals(List.of("u QUEUED"), heard);
        final CacheItem item = this.host.api.getItem("u");
        assertEquals(7, item.value);
        assertEquals(CacheItem.Status.QUEUED, item.status);
        assertTrue(this.host.api.contains("u"));
        assertTrue(this.host.api.isDownloaded("u"));
        // The item exists and is downloaded but has no file name, so its path is empty.
        assertEquals("", this.host.api.getPath("u"));
        assertFalse(this.host.api.contains("other"));
        // An unknown uri reads as a default READY item.
        assertEquals(CacheItem.Status.READY, this.host.api.getItem("other").status);
    }

    /** The device is offline: deleting a local file needs no network. */
    @Implements(NetworkUtils.class)
    public static class Offline {
        @Implementation
        public static boolean isAvailable() {
            return false;
        }
    }

    @Test
    @Config(shadows = Offline.class)
    public void deletesDownloadsOfflineAndReportsFilesThatStay() throws Exception {
        // A cache file from an earlier run: three downloaded uris.
        final AudioCacheMap earlier = new AudioCacheMap(null);
        for (String uri : new String[]{"one", "two", "stuck"}) {
            earlier.setDownloaded(uri, true);
            earlier.setStatus(uri, CacheItem.Status.DOWNLOADED);
            // On a fresh map there is no earlier name, so setFileName deletes nothing here.
            earlier.setFileName(uri, uri + ".mp3");
        }
        earlier.save(this.host.context.getFileStreamPath("deletes"));
        // stuck.mp3 is created as a folder holding "inside", while one.mp3 and two.mp3 are
        // ordinary empty files.
        new File(earlier.getDirectory(), "stuck.mp3/inside").mkdirs();
        new File(earlier.getDirectory(), "one.mp3").createNewFile();
        new File(earlier.getDirectory(), "two.mp3").createNewFile();
        this.host.api.selectCache("deletes");
        // Selecting a file that is not in memory loads it in the background, so the test waits
        // until the loaded state shows.
        this.host.waitFor(() -> this.host.api.isDownloaded("one"));

        // Read before the delete, because the item's path is compared with the broadcast after the
        // item is reset.
        final String path = this.host.api.getPath("one");
        // deleteDownload is expected to return true when the delete starts. The result arrives
        // later as BROADCAST_DELETED.
        assertTrue(this.host.api.deleteDownload("one"));
        this.host.waitFor(() -> this.host.last(AudioCacheService.BROADCAST_DELETED) != null);
        final Intent deleted = this.host.last(AudioCacheService.BROADCAST_DELETED);
        assertEquals("one", deleted.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals(path, deleted.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(this.host.api.isDownloaded("one"));
        // After a delete the item is expected back at READY and no longer downloaded.
        assertEquals(CacheItem.Status.READY, this.host.api.getItem("one").status);

        // The same delete sent as an ACTION_DELETE start intent, expected to give the second
        // BROADCAST_DELETED.
        this.host.start(new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, "two"));
        this.host.waitFor(() -> this.host.count(AudioCacheService.BROADCAST_DELETED) == 2);
        assertFalse(new File(earlier.getDirectory(), "two.mp3").exists());
        assertFalse(this.host.api.isDownloaded("two"));

        // A non-empty folder at the path can't be deleted.
        final String stuck = this.host.api.getPath("stuck");
        this.host.api.deleteDownload("stuck");
        this.host.waitFor(() -> this.host.last(AudioCacheService.BROADCAST_ERROR) != null);
        // The message is unable_to_delete_file formatted with the full path, and the item stays
        // downloaded.
        assertEquals(this.host.context.getString(R.string.unable_to_delete_file, stuck),
                this.host.last(AudioCacheService.BROADCAST_ERROR).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
        assertTrue(this.host.api.isDownloaded("stuck"));
    }
}
