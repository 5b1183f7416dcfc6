/*
 * Tests downloads against a local HTTP server whose responses stand in for audio files, error
 * pages and a body held back mid-transfer. Each test drives the service through Host by starting
 * intents or calling the bound api, then uses Host.waitFor to pump started services and the main
 * looper until a broadcast, status or notification shows up. The release latch is shared between
 * the server's handler threads and the tests: /held responses stop after four bytes until a test
 * counts it down. This lets a test inspect or cancel a download that is still in progress.
 */
package com.solnorel.albarzanji.id;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Download, cancel, and a download that ends for another cache file. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Ten bytes; progress maximum, saved file contents and the four-byte split below are all
     * checked against this length.
     */
    private static final byte[] BODY = "0123456789".getBytes();

    private final Host host = new Host();
    private final HttpServer server;
    private final String base;
    /** /held.mp3 sends four bytes, then the rest once this is counted down. */
    private final CountDownLatch release = new CountDownLatch(1);

    public DownloadTest() throws Exception {
        // Port 0 makes the system pick a free port, which base reads back once the server has
        // started.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            // Only paths ending in .html are labelled as a text/html page, which
            // serverErrorsAndPagesEndInError uses to get a page in place of audio.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Error responses still announce and send the ten-byte body, so only the status code
            // (404 for /missing) marks them as failed.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.startsWith("/held")) {
                    out.write(BODY, 0, 4);
                    // The flush pushes the first four bytes out before blocking, so the client can
                    // report progress 4 while the rest waits on the latch.
                    out.flush();
                    this.release.await();
                    out.write(BODY, 4, BODY.length - 4);
                } else {
                    out.write(BODY);
                }
            } catch (Exception e) {
            }
        });
        // Each exchange gets its own thread, so a /held response blocked on the latch does not
        // delay /quick or other requests.
        this.server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        this.server.start();
        this.base = "http://127.0.0.1:" + this.server.getAddress().getPort();
    }

    @After
    public void close() {
        // Counting down first frees any /held handler still blocked, whether or not the test
        // released it; otherwise that thread would stay parked after the server stops.
        this.release.countDown();
        this.host.close();
        this.server.stop(0);
    }

    private Notification downloadNotification() {
        // Reads the posted download notification by its id through the shadow notification
        // manager; null once it is cancelled.
        return shadowOf((NotificationManager) this.host.context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
    }

    private PendingIntent autoplay() {
        return PendingIntent.getBroadcast(this.host.context, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
    }

    private boolean autoplaySent() {
        // The autoplay PendingIntent is a global broadcast, so it shows up in the context's
        // broadcast list, not in the local broadcasts Host records.
        return shadowOf(this.host.context).getBroadcastIntents().stream().anyMatch(i -> "autoplay".equals(i.getAction()));
    }

    private boolean downloaded(String uri) {
        return this.host.broadcasts.stream().anyMatch(i -> AudioCacheService.BROADCAST_DOWNLOADED.equals(i.getAction())
                && uri.equals(i.getStringExtra(AudioCacheService.EXTRA_FROM_URI)));
    }

    @Test
    public void downloadsShowProgressAndSaveTheMapAfterTheLast() throws Exception {
        final String held = this.base + "/held.mp3";
        final String quick = this.base + "/quick.mp3";
        final List<String> heard = new ArrayList<>();
        this.host.api.setStatusListener((uri, status) -> heard.add(uri + " " + status));
        this.host.api.selectCache("downloads");
        this.host.start(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, held)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, true).putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplay()));
        // Progress 4 means the held download has read the flushed bytes and is now blocked waiting
        // for the rest.
        this.host.waitFor(() -> downloadNotification() != null
                && downloadNotification().extras.getInt(Notification.EXTRA_PROGRESS) == 4);
        assertEquals(new File(this.host.api.getPath(held)).getName(),
                downloadNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The maximum equals the ten-byte Content-Length the server sent.
        assertEquals(BODY.length, downloadNotification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(held, this.host.last(AudioCacheService.BROADCAST_DOWNLOADING).getStringExtra(AudioCacheService.EXTRA_FROM_URI));

        // One of two downloads ends: the notification stays and nothing is saved yet.
        assertTrue(this.host.api.download(quick));
        // The quick download finishes while the held one is still blocked, so there is a moment
        // when one of two downloads is done.
        this.host.waitFor(() -> downloaded(quick));
        assertNotNull(shadowOf(this.host.controller.get()).getLastForegroundNotification());
        assertNull(this.host.last(AudioCacheService.BROADCAST_SAVED));

        this.release.countDown();
        // The map is saved only after the held download, the last one running, completes.
        this.host.waitFor(() -> this.host.last(AudioCacheService.BROADCAST_SAVED) != null);
        assertTrue(downloaded(held));
        assertTrue(autoplaySent());
        assertNull(shadowOf(this.host.controller.get()).getLastForegroundNotification());
        assertNull(downloadNotification());
        // The listener also hears statuses for quick, so only entries for held are kept for the
        // exact-order check.
        heard.removeIf(heardOf -> !heardOf.startsWith(held));
        assertEquals(List.of(held + " QUEUED", held + " DOWNLOADING", held + " DOWNLOADED"), heard);
        assertArrayEquals(BODY, Files.readAllBytes(new File(this.host.api.getPath(held)).toPath()));
        // A separate map loaded from the saved file checks what was written to disk, independent
        // of the service's in-memory state.
        final AudioCacheMap saved = new AudioCacheMap(null);
        saved.load(this.host.context.getFileStreamPath("downloads"));
        assertTrue(saved.isDownloaded(held) && saved.isDownloaded(quick));

        // Again: already in cache, unless overwrite.
        final String first = this.host.api.getPath(quick);
        this.host.api.download(quick);
        this.host.waitFor(() -> this.host.last(AudioCacheService.BROADCAST_ALREADY_IN_CACHE) != null);
        assertEquals(quick, this.host.last(AudioCacheService.BROADCAST_ALREADY_IN_CACHE).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertNull(shadowOf(this.host.controller.get()).getLastForegroundNotification());
        this.host.start(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, quick)
                .putExtra(AudioCacheService.EXTRA_OVERWRITE, true));
        // Three DOWNLOADED broadcasts in total: held, quick, then quick again with overwrite.
        this.host.waitFor(() -> this.host.count(AudioCacheService.BROADCAST_DOWNLOADED) == 3);
        assertArrayEquals(BODY, Files.readAllBytes(new File(this.host.api.getPath(quick)).toPath()));
        // The overwrite stores the body at a new path and removes the file at the earlier one.
        assertFalse(new File(first).exists());
    }

    @Test
    public void serverErrorsAndPagesEndInError() throws Exception {
        for (String uri : new String[]{this.base + "/missing.mp3", this.base + "/page.html"}) {
            // Clearing the log means last(BROADCAST_ERROR) can only come from the current uri.
            this.host.broadcasts.clear();
            this.host.api.download(uri);
            this.host.waitFor(() -> this.host.last(AudioCacheService.BROADCAST_ERROR) != null);
            assertEquals(CacheItem.Status.ERROR, this.host.api.getItem(uri).status);
            assertFalse(new File(this.host.api.getPath(uri)).exists());
            // Neither the final file nor its .part file is left behind after the failure.
            assertFalse(new File(this.host.api.getPath(uri) + ".part").exists());
        }
        assertNull(shadowOf(this.host.controller.get()).getLastForegroundNotification());
    }

    @Test
    public void cancelStopsTheDownloadAndLeavesNoFile() throws Exception {
        final String held = this.base + "/held.mp3";
        this.host.api.download(held);
        // The server holds the rest of the body back, so the downloader waits in a read.
        this.host.waitFor(() -> downloadNotification() != null
                && downloadNotification().extras.getInt(Notification.EXTRA_PROGRESS) == 4);
        this.host.api.cancelDownload(held);
        // A condition that is already true runs exactly one pass: started services run and the
        // main looper idles, which delivers the cancel.
        this.host.waitFor(() -> true);
        // The cancel has reached the downloader: the rest of the body would complete the file.
        this.release.countDown();
        this.host.waitFor(() -> this.host.api.getItem(held).status == CacheItem.Status.CANCELLED);
        // Waits for every started service to stop, so the file checks see the final state.
        this.host.settle();
        assertFalse(new File(this.host.api.getPath(held)).exists());
        assertFalse(new File(this.host.api.getPath(held) + ".part").exists());
        assertNull(shadowOf(this.host.controller.get()).getLastForegroundNotification());
    }

    @Test
    public void aDownloadForAnEarlierCacheFileIsRecordedInIt() throws Exception {
        final String held = this.base + "/held.mp3";
        this.host.api.selectCache("earlier");
        this.host.start(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, held)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, true).putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplay()));
        final String path = this.host.api.getPath(held);
        // Selecting another cache while the download runs leaves the download tied to the
        // "earlier" file.
        this.host.api.selectCache("later");
        // SAVED arrives while held is still blocked, so it comes before that download has
        // finished.
        this.host.waitFor(() -> this.host.last(AudioCacheService.BROADCAST_SAVED) != null);
        this.release.countDown();
        this.host.waitFor(() -> downloaded(held));
        assertTrue(autoplaySent());
        final AudioCacheMap earlier = new AudioCacheMap(null);
        earlier.load(this.host.context.getFileStreamPath("earlier"));
        assertTrue(earlier.isDownloaded(held));
        // The path recorded in "earlier" is the one the api reported while "earlier" was selected.
        assertEquals(path, earlier.getPath(held));
        // The "later" cache, now selected, never recorded the download.
        assertFalse(this.host.api.contains(held));

        // Loading "earlier" through an intent, then selecting it, should show the download that
        // completed after the switch.
        this.host.start(new Intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "earlier"));
        this.host.settle();
        this.host.api.selectCache("earlier");
        assertTrue(this.host.api.isDownloaded(held));
        assertEquals(CacheItem.Status.DOWNLOADED, this.host.api.getItem(held).status);
    }
}
