/*
 * A started service that runs each download on its own Download thread, keyed by source uri in
 * downloads, and never starts a uri that is already running. onStartCommand and the
 * end-of-download bookkeeping both run on the main thread, so the map needs no lock, and the
 * service stops itself once the last download ends. Cancelling sets a flag that the thread checks
 * after connecting, in the read loop and after it, and closes the connection to unblock a read.
 */
package com.solnorel.albarzanji.id;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Fetches EXTRA_FROM_URI into EXTRA_TO_PATH, one thread per download, and replies DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR, each with the uri and AUDIO_CACHE_FILENAME as they came.
 * The body goes to a ".part" file first, so a cancelled or failed download leaves no partial file.
 * ACTION_CANCEL stops the running download of EXTRA_FROM_URI.
 */
public class FileDownloader extends Service {

    /**
     * Sent as the intent action, with EXTRA_FROM_URI naming the download to stop.
     */
    static final String ACTION_CANCEL = "com.solnorel.albarzanji.id.FileDownloader.action.CANCEL";

    private class Download extends Thread {
        final Intent intent;
        /**
         * Written by cancel on the main thread and read by the download thread, hence volatile.
         */
        volatile boolean cancelled;
        /**
         * Set by the download thread once the connection is opened and read by cancel on the main
         * thread. While it is still null, cancel only sets the flag.
         */
        volatile HttpURLConnection connection;

        Download(Intent intent) {
            this.intent = intent;
        }

        /**
         * Closing the connection ends a read that is waiting for the server. disconnect() may
         * itself wait for that read, so it runs on a thread of its own, not the main thread.
         */
        void cancel() {
            // Set before the connection is read, so a download that has not connected yet sees the
            // flag at its next check.
            this.cancelled = true;
            final HttpURLConnection connection = this.connection;
            if (connection != null) {
                new Thread() {
                    @Override
                    public void run() {
                        connection.disconnect();
                    }
                }.start();
            }
        }

        @Override
        public void run() {
            final String fromUri = this.intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            final String toPath = this.intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
            final File file = new File(toPath);
            final File part = new File(toPath + ".part");
            try {
                // An existing target file is kept unless overwrite is asked for. In that case the
                // fetch is skipped and DOWNLOADED is sent at once.
                if (this.intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false) || !file.exists()) {
                    // Sent before connecting, so the receiver hears of the download even if the
                    // connection then fails.
                    reply("com.solnorel.albarzanji.id.FileDownloader.broadcast.DOWNLOADING", null);
                    this.connection = (HttpURLConnection) new URL(fromUri).openConnection();
                    this.connection.setRequestProperty("Accept",
                            this.intent.getStringExtra("com.solnorel.albarzanji.id.extra.ACCEPT_HEADER"));
                    // getResponseCode connects and waits for the headers, so a slow server first
                    // blocks here.
                    final int code = this.connection.getResponseCode();
                    // Connected now, so a later cancel() closes the connection under the read.
                    if (this.cancelled) {
                        throw new InterruptedException();
                    }
                    // Any code other than 200, including 206 or a redirect not followed, ends as
                    // ERROR. Example message: "HTTP 404 Not Found".
                    if (code != HttpURLConnection.HTTP_OK) {
                        throw new Exception("HTTP " + code + " " + this.connection.getResponseMessage());
                    }
                    final String type = this.connection.getContentType();
                    final ArrayList<String> unacceptable = this.intent.getStringArrayListExtra(
                            "com.solnorel.albarzanji.id.extra.UNACCEPTABLE_MIME_TYPES");
                    // Compares the bare media type, so "text/html; charset=utf-8" is checked as
                    // "text/html". A missing header or a missing list lets any type through.
                    if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                        throw new Exception("Unacceptable content type " + type);
                    }
                    // -1 when the server sends no length. It is passed on unchanged in every
                    // progress reply.
                    final long totalBytes = this.connection.getContentLengthLong();
                    long progressBytes = 0;
                    // Zero makes the first chunk always send a progress reply, since the clock is
                    // far past it.
                    long lastProgress = 0;
                    try (InputStream in = this.connection.getInputStream();
                         OutputStream out = new FileOutputStream(part)) {
                        final byte[] buffer = new byte[8192];
                        // The loop ends when the body is fully read or the flag is set. A read on
                        // a connection that cancel has closed throws instead.
                        for (int n; (n = in.read(buffer)) > 0 && !this.cancelled; ) {
                            out.write(buffer, 0, n);
                            progressBytes += n;
                            // At most five progress replies a second, so the notification keeps up.
                            if (System.currentTimeMillis() - lastProgress >= 200) {
                                lastProgress = System.currentTimeMillis();
                                final Intent progress = new Intent();
                                progress.putExtra("com.solnorel.albarzanji.id.extra.PROGRESS_BYTES", progressBytes);
                                progress.putExtra("com.solnorel.albarzanji.id.extra.TOTAL_BYTES", totalBytes);
                                reply("com.solnorel.albarzanji.id.FileDownloader.broadcast.PROGRESS", progress);
                            }
                        }
                    }
                    // A cancel that ended the loop early leaves a partial .part file. Throwing
                    // sends it to the cleanup in the catch rather than to the rename.
                    if (this.cancelled) {
                        throw new InterruptedException();
                    }
                    // toPath only receives the file through this rename, after the whole body has
                    // been written.
                    if (!part.renameTo(file)) {
                        throw new Exception("Unable to write " + toPath);
                    }
                }
                final Intent downloaded = new Intent();
                // The autoplay flag and pending intent are passed through only on DOWNLOADED, both
                // after a fetch and when the file was already there.
                downloaded.putExtra(AudioCacheService.EXTRA_AUTOPLAY,
                        this.intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
                downloaded.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT,
                        (PendingIntent) this.intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT));
                reply("com.solnorel.albarzanji.id.FileDownloader.broadcast.DOWNLOADED", downloaded);
            } catch (Exception e) {
                // Runs on every failure, including one before the .part file was created, where
                // there is nothing to delete.
                part.delete();
                // The flag decides the reply, not the exception type, so an IOException from a
                // read closed by cancel is reported as CANCELLED.
                if (this.cancelled) {
                    reply("com.solnorel.albarzanji.id.FileDownloader.broadcast.CANCELLED", null);
                } else {
                    final Intent error = new Intent();
                    // Falls back to toString when the exception has no message, so the extra is
                    // never null.
                    error.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage() != null ? e.getMessage() : e.toString());
                    reply("com.solnorel.albarzanji.id.FileDownloader.broadcast.ERROR", error);
                }
            } finally {
                // Runs on every outcome, including a skipped fetch where connection is still null.
                if (this.connection != null) {
                    this.connection.disconnect();
                }
                // The bookkeeping runs on the main thread, in turn with onStartCommand.
                FileDownloader.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Removed by uri, so a new request for the same uri is accepted once this
                        // has run, not before.
                        FileDownloader.this.downloads.remove(fromUri);
                        if (FileDownloader.this.downloads.isEmpty()) {
                            // Stops only when no download is left, so a download started in the
                            // meantime keeps the service running.
                            stopSelf();
                        }
                    }
                });
            }
        }

        private void reply(String action, Intent broadcast) {
            // Callers pass null when the reply carries no extras of its own.
            if (broadcast == null) {
                broadcast = new Intent();
            }
            broadcast.setAction(action);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI,
                    this.intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
            broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH,
                    this.intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
            broadcast.putExtra("com.solnorel.albarzanji.id.extra.AUDIO_CACHE_FILENAME",
                    this.intent.getStringExtra("com.solnorel.albarzanji.id.extra.AUDIO_CACHE_FILENAME"));
            LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(broadcast);
        }
    }

    /** The running downloads by uri, used on the main thread only. */
    private final Map<String, Download> downloads = new HashMap<String, Download>();
    /**
     * Bound to the main looper, so posted bookkeeping runs on the same thread as onStartCommand.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public IBinder onBind(Intent intent) {
        // Null: the service is driven by start intents only.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        // A null uri never matches a running download.
        final Download running = fromUri != null ? this.downloads.get(fromUri) : null;
        if (ACTION_CANCEL.equals(intent.getAction())) {
            if (running != null) {
                running.cancel();
            } else if (this.downloads.isEmpty()) {
                stopSelf();
            }
        } else if (fromUri != null && running == null) {
            final Download download = new Download(intent);
            this.downloads.put(fromUri, download);
            download.start();
        }
        // After the process is killed the service is not restarted and pending intents are not
        // redelivered.
        return Service.START_NOT_STICKY;
    }
}
