/*
 * Keeps one in-memory AudioCacheMap for the selected cache file and drives helper services that
 * load, save, download and update cache entries, turning their local broadcasts into this
 * service's own LOADED, SAVED, DOWNLOADED, ERROR and other broadcasts. Clients reach it through
 * the binder as an AudioCacheApi or through start intents handled by onStartCommand. A
 * process-wide static registry maps cache filenames to maps; the loader and saver are started with
 * only a filename, and loaded maps are picked up here from that registry. Four inner receivers,
 * registered in onCreate and removed in onDestroy, share the fields that track the current,
 * loading and saving file, the queued uris and the count of active downloads. Each download
 * started by download raises that count and holds the service in the foreground; when terminal
 * results bring it back to zero, the map is saved if it changed since the last confirmed save and
 * the foreground notification is removed.
 */
package com.solnorel.albarzanji.id;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients call the AudioCacheApi methods directly on this instance, and the same load, save,
 * download and delete operations can also be requested by start intents. Instance state is changed
 * both from these calls and from the receivers' onReceive callbacks.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Handles outcomes of a save started by startSaver. A result is acted on only when its
     * filename equals savingFile, so a late result from a save that was superseded by a save of
     * another file is ignored. Each accepted outcome clears savingFile and then starts any load
     * left in pendingLoadFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.solnorel.albarzanji.id.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String path = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (path != null && path.equals(AudioCacheService.this.savingFile)) {
                    // lastSaveTime moves only on a confirmed save, so hasChangedSinceSave stays
                    // true after a cancelled or failed save. It takes the time the save started,
                    // so changes made while it ran are still saved later.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.savingTime;
                    // Relays the confirmed save to app listeners under this service's own SAVED
                    // action, carrying the same filename.
                    Intent broadcast = new Intent();
                    broadcast.setAction(AudioCacheService.BROADCAST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, path);
                    broadcastManager.sendBroadcast(broadcast);
                    // Clearing savingFile lets startSaver accept this filename again, because
                    // startSaver returns early while a save of the same name is marked as running.
                    AudioCacheService.this.savingFile = "";

                    // If a file is pending load, start loading it now after saving completes
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadFile(pendingLoadFile);
                        // Reset here as well because loadFile clears pendingLoadFile only when it
                        // actually starts a load; if that file is already loading, the call does
                        // nothing and the name would otherwise stay pending.
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.solnorel.albarzanji.id.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String path = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (path != null && path.equals(AudioCacheService.this.savingFile)) {
                    // A cancelled save leaves lastSaveTime as it was, so the next saveIfChanged
                    // tries again.
                    broadcastCancelled(path);
                    AudioCacheService.this.savingFile = "";

                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.solnorel.albarzanji.id.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String path = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (path != null && path.equals(AudioCacheService.this.savingFile)) {
                    // The generic error carries an empty EXTRA_FILE, so listeners are not told
                    // which cache file failed to save.
                    broadcastGenericError();
                    AudioCacheService.this.savingFile = "";

                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results of AudioCacheLoader. The MERGE_AND_DELETE extra splits them into plain
     * loads, started by loadFile for the current file, and merges, started by mergeCache, where
     * another cache file's entries are folded into the current map and that file is then deleted.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.solnorel.albarzanji.id.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String path = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (path != null && path.length() > 0) {
                    // A missing extra means a plain load.
                    final boolean mergeAndDelete = intent.getBooleanExtra("com.solnorel.albarzanji.id.extra.MERGE_AND_DELETE", false);
                    boolean isDone = false;

                    // A plain result, handled in the else-if below, is applied only when its path
                    // is currentFile, so a file that finishes loading after the cache was switched
                    // is ignored.
                    if (mergeAndDelete) {
                        // Merge mode: old cacheMap entries go into the newly loaded one
                        if (path.length() > 0 && !path.equals(AudioCacheService.this.currentFile)) {
                            // The loaded map is looked up in the static registry under its
                            // filename; when none is registered, isDone stays false and no LOADED
                            // broadcast is sent.
                            final AudioCacheMap newCache = findCacheMap(path);
                            if (newCache != null) {
                                // Moving the listeners onto the new map makes its status changes
                                // update lastChangeTime and reach app listeners, and makes its
                                // deletions report through this service.
                                newCache.deleteListener = AudioCacheService.this.deleteListener;
                                newCache.statusListener = AudioCacheService.this.statusListener;

                                // Entries of the map in use so far are merged into the loaded one;
                                // skipping when both are the same object avoids merging a map into
                                // itself.
                                if (newCache != cacheMap && cacheMap != null) {
                                    // Merge old map entries into the newly loaded one
                                    newCache.merge(cacheMap);
                                }

                                // From here on the merged map is the current map.
                                cacheMap = newCache;
                                // Register the merged map under the current filename
                                registerCacheMap(AudioCacheService.this.currentFile, cacheMap);

                                // getFileStreamPath resolves the name in the app's private files
                                // directory. The merged source file is deleted in the background
                                // because its entries now live in the current map.
                                final File file = getFileStreamPath(path);
                                final String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean value) {
                                            // Result ignored in merge mode
                                        }
                                    }).execute(new String[]{filePath});
                                }

                                // The file is flagged as not found so later mergeCache calls for
                                // it are skipped; the flag is written as soon as deletion is
                                // started, not when it finishes.
                                markNotFound(AudioCacheService.this, path);
                                if (sCacheMaps != null) {
                                    // Dropping the registry entry for the merged file leaves the
                                    // merged map registered only under currentFile.
                                    sCacheMaps.remove(path);
                                }
                                isDone = true;
                            }
                        }

                        if (isDone) {
                            // Bumping lastChangeTime makes hasChangedSinceSave true, so the merged
                            // entries are written under currentFile by the next saveIfChanged.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(path);
                        }
                    } else if (path.equals(AudioCacheService.this.currentFile)) {
                        // merge=true merges the in-memory entries collected during the load into
                        // the loaded map, so changes made while loading are kept.
                        setCurrentFile(path, true);
                        // The loaded file is no longer waiting, so it is taken off
                        // pendingLoadFile.
                        if (path.equals(AudioCacheService.this.pendingLoadFile)) {
                            AudioCacheService.this.pendingLoadFile = "";
                        }

                        // Marks the map as changed so entries merged in from the in-memory map are
                        // saved later.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(path);
                        // Clearing loadingFile lets loadFile start another load of the same file.
                        AudioCacheService.this.loadingFile = "";
                    }
                }
            } else if ("com.solnorel.albarzanji.id.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String path = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                // Matched against loadingFile rather than currentFile, so only the load this
                // service last started is reported as cancelled.
                if (path != null && path.equals(AudioCacheService.this.loadingFile)) {
                    broadcastCancelled(path);
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("com.solnorel.albarzanji.id.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String path = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

                // A merge source that does not exist is flagged in preferences so mergeCache skips
                // it from then on, and no broadcast is sent. For a plain load, the current file
                // keeps the empty map that setCurrentFile put in place.
                if (intent.getBooleanExtra("com.solnorel.albarzanji.id.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, path);
                } else {
                    if (path != null && path.equals(AudioCacheService.this.loadingFile)) {
                        broadcastGenericError();
                        AudioCacheService.this.loadingFile = "";
                    }
                }
            } else if ("com.solnorel.albarzanji.id.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String path = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

                // Loader errors during a merge are dropped without a broadcast and without
                // flagging the file, so a later mergeCache may try that file again.
                if (!intent.getBooleanExtra("com.solnorel.albarzanji.id.extra.MERGE_AND_DELETE", false)) {
                    if (path != null && path.equals(AudioCacheService.this.loadingFile)) {
                        broadcastGenericError();
                        AudioCacheService.this.loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results of AudioCacheUpdater, which FileDownloaderReceiver starts to record a
     * finished download in a cache file that is not current. Results carry the uri under KEY and
     * the local file under PATH, and only uris still in queuedUris lower activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.solnorel.albarzanji.id.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String uri = intent.getStringExtra("com.solnorel.albarzanji.id.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    final String path = intent.getStringExtra("com.solnorel.albarzanji.id.extra.PATH");

                    // The autoplay flag and its PendingIntent are read from the updater's result
                    // intent.
                    final boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        final PendingIntent pendingIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            try {
                                // A cancelled PendingIntent is ignored; the download still counts
                                // as finished.
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {}
                        }
                    }

                    // A uri is still queued here when the DOWNLOADED handler skipped it because
                    // the current map did not hold it; the download is then reported and counted
                    // down here instead, once.
                    if (AudioCacheService.this.isQueued(uri)) {
                        AudioCacheService.this.queuedUris.remove(uri);
                        if (AudioCacheService.this.queuedUris.isEmpty()) {
                            // queuedUris goes back to null when empty; isQueued and addQueued both
                            // handle null.
                            AudioCacheService.this.queuedUris = null;
                        }

                        AudioCacheService.this.broadcastDownloaded(uri, path);
                        --AudioCacheService.this.activeDownloads;
                        // The clamp keeps the count at zero or above if more results arrive than
                        // downloads were counted. At zero, pending changes are saved and
                        // stopForeground(true) also removes the download notification.
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        // An unqueued uri still reports DOWNLOADED but leaves the counter alone.
                        AudioCacheService.this.broadcastDownloaded(uri, path);
                    }
                }
            } else if ("com.solnorel.albarzanji.id.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.solnorel.albarzanji.id.extra.KEY");
                // Only queued uris are counted down; a cancel result for any other uri is ignored
                // without a broadcast.
                if (uri != null && uri.length() > 0 && AudioCacheService.this.isQueued(uri)) {
                    if (AudioCacheService.this.queuedUris != null) {
                        AudioCacheService.this.queuedUris.remove(uri);
                        if (AudioCacheService.this.queuedUris.isEmpty()) {
                            AudioCacheService.this.queuedUris = null;
                        }
                    }

                    --AudioCacheService.this.activeDownloads;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.solnorel.albarzanji.id.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.solnorel.albarzanji.id.extra.KEY");
                if (uri != null && uri.length() > 0 && AudioCacheService.this.isQueued(uri)) {
                    if (AudioCacheService.this.queuedUris != null) {
                        AudioCacheService.this.queuedUris.remove(uri);
                        if (AudioCacheService.this.queuedUris.isEmpty()) {
                            AudioCacheService.this.queuedUris = null;
                        }
                    }

                    --AudioCacheService.this.activeDownloads;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader events. An event is applied to the current map when its cache
     * filename matches currentFile or the current map already holds the uri. A finished download
     * for any other cache file is also forwarded to AudioCacheUpdater so that file's own record is
     * updated.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Determine if this download is for the currently loaded cache
            final String cacheFilename = intent.getStringExtra("com.solnorel.albarzanji.id.extra.AUDIO_CACHE_FILENAME");
            // download stamps the cache filename when it starts, so a cache switched before the
            // event arrives makes this false. Example: a download starts with currentFile a, b is
            // then selected, and DOWNLOADED arrives: isCurrentCache is false and the event touches
            // the current map only if b also holds the uri.
            final boolean isCurrentCache = (cacheFilename != null && cacheFilename.equals(AudioCacheService.this.currentFile));

            if ("com.solnorel.albarzanji.id.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // Events for uris that fit neither case are dropped here.
                    if (isCurrentCache || AudioCacheService.this.cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // A uri not queued by download becomes queued here without activeDownloads
                        // being raised; adding an already queued uri does nothing.
                        AudioCacheService.this.addQueued(fromUri);

                        Intent broadcast = new Intent();
                        broadcast.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
                        broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }

            if ("com.solnorel.albarzanji.id.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // For current cache: update immediately
                    // For background cache: defer persistence to AudioCacheUpdater
                    if (isCurrentCache || AudioCacheService.this.cacheMap.contains(fromUri)) {
                        final String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                        // The map records both the downloaded flag and the DOWNLOADED status;
                        // writing them to disk waits until the counter reaches zero.
                        AudioCacheService.this.cacheMap.setDownloaded(fromUri, true);
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        final boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            final PendingIntent pendingIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // update is computed before the uri is removed from queuedUris, because
                        // after removal isQueued would return false and the counter would not be
                        // lowered.
                        boolean update = (isCurrentCache || AudioCacheService.this.isQueued(fromUri));
                        if (AudioCacheService.this.queuedUris != null) {
                            AudioCacheService.this.queuedUris.remove(fromUri);
                            if (AudioCacheService.this.queuedUris.isEmpty()) {
                                AudioCacheService.this.queuedUris = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        // Only downloads for the current cache or queued uris lower the counter,
                        // matching the increment made when download started them.
                        if (update) {
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    // Background cache: delegate persistence to AudioCacheUpdater
                    if (!isCurrentCache) {
                        // Runs for every DOWNLOADED event whose cache filename differs from
                        // currentFile, even when the block above already updated the current map,
                        // because that other cache file still needs its own record. A missing
                        // cache filename, uri or path skips the forward.
                        final String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                        if (cacheFilename != null && cacheFilename.length() > 0
                                && fromUri != null && fromUri.length() > 0
                                && toPath != null && toPath.length() > 0) {
                            Intent updaterIntent = new Intent(
                                    "com.solnorel.albarzanji.id.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class);

                            // Forward original download extras
                            if (intent != null) {
                                // All download extras, including the autoplay flag and
                                // PendingIntent, are copied first; the filename, KEY and PATH are
                                // then put explicitly.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.solnorel.albarzanji.id.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updaterIntent.putExtra("com.solnorel.albarzanji.id.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.solnorel.albarzanji.id.extra.PATH", toPath);
                            // ContextCompat.startForegroundService calls startForegroundService on
                            // Android 8.0 and later and startService before it.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.solnorel.albarzanji.id.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || AudioCacheService.this.cacheMap.contains(fromUri)) {
                        final long progressBytes = intent.getLongExtra("com.solnorel.albarzanji.id.extra.PROGRESS_BYTES", 0);
                        final long totalBytes = intent.getLongExtra("com.solnorel.albarzanji.id.extra.TOTAL_BYTES", 0);
                        final String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);

                        // Shows only the last path segment. Example: toPath "/files/audio/a1.mp3"
                        // gives "a1.mp3"; a path with only backslashes is split on the last
                        // backslash, one with no separator is shown whole, and a null path shows
                        // an empty text.
                        String fileName = toPath != null ? toPath : "";
                        if (toPath != null) {
                            int slash = toPath.lastIndexOf('/');
                            if (slash < 0) {
                                slash = toPath.lastIndexOf('\\');
                            }
                            if (slash >= 0) {
                                fileName = toPath.substring(slash + 1);
                            }
                        }

                        // The one shared builder is changed in place, so its text and progress
                        // carry over to the next notification built from it. setProgress takes int
                        // values, so the long byte counts are narrowed by the casts.
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();

                        // Posting under the same id passed to startForeground replaces the
                        // foreground notification in place rather than adding a second one.
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.solnorel.albarzanji.id.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || AudioCacheService.this.cacheMap.contains(fromUri)) {
                        // The status is set even when the counter is not touched; queue and
                        // counter change only for current-cache or queued uris, as in DOWNLOADED.
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        if (isCurrentCache || AudioCacheService.this.isQueued(fromUri)) {
                            if (AudioCacheService.this.queuedUris != null) {
                                AudioCacheService.this.queuedUris.remove(fromUri);
                                if (AudioCacheService.this.queuedUris.isEmpty()) {
                                    AudioCacheService.this.queuedUris = null;
                                }
                            }

                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.solnorel.albarzanji.id.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || AudioCacheService.this.cacheMap.contains(fromUri)) {
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                        // The message is sent under EXTRA_FILE, not EXTRA_ERROR_MESSAGE, so
                        // listeners of BROADCAST_ERROR find the text there for download failures.
                        final String errorMessage = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(AudioCacheService.BROADCAST_ERROR);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(AudioCacheService.EXTRA_FILE, errorMessage);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            broadcastGenericError();
                        }

                        // The same count-down as for cancellation, so a failed download ends the
                        // foreground state just as a finished one does.
                        if (isCurrentCache || AudioCacheService.this.isQueued(fromUri)) {
                            if (AudioCacheService.this.queuedUris != null) {
                                AudioCacheService.this.queuedUris.remove(fromUri);
                                if (AudioCacheService.this.queuedUris.isEmpty()) {
                                    AudioCacheService.this.queuedUris = null;
                                }
                            }

                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    // Public constants
    public static final String EXTRA_ERROR_MESSAGE      = "com.solnorel.albarzanji.id.extra.ERROR_MESSAGE";
    /**
     * Carries a uri in status broadcasts, a filename or uri in broadcastError, an error text in
     * download error broadcasts and an empty string in the generic error.
     */
    public static final String EXTRA_FILE               = "com.solnorel.albarzanji.id.extra.FILE";
    public static final String EXTRA_FILENAME           = "com.solnorel.albarzanji.id.extra.FILENAME";
    public static final String EXTRA_FROM_URI           = "com.solnorel.albarzanji.id.extra.FROM_URI";
    public static final String EXTRA_TO_PATH            = "com.solnorel.albarzanji.id.extra.TO_PATH";
    public static final String EXTRA_STATUS             = "com.solnorel.albarzanji.id.extra.STATUS";

    /**
     * With ACTION_SAVE_CACHE, a true value skips the save unless the map changed since the last
     * confirmed save.
     */
    public static final String EXTRA_ONLY_IF_CHANGED    = "com.solnorel.albarzanji.id.extra.ONLY_IF_CHANGED";

    /**
     * Actions accepted by onStartCommand; ACTION_START and ACTION_SET_ITEM do nothing there beyond
     * having the service started.
     */
    static final String ACTION_START            = "com.solnorel.albarzanji.id.AudioCache.action.START";
    static final String ACTION_SAVE_CACHE       = "com.solnorel.albarzanji.id.AudioCache.action.SAVE_CACHE";
    static final String ACTION_LOAD_CACHE       = "com.solnorel.albarzanji.id.AudioCache.action.LOAD_CACHE";
    static final String ACTION_SET_ITEM         = "com.solnorel.albarzanji.id.AudioCache.action.SET_ITEM";
    static final String ACTION_DOWNLOAD         = "com.solnorel.albarzanji.id.AudioCache.action.DOWNLOAD";
    static final String ACTION_DELETE           = "com.solnorel.albarzanji.id.AudioCache.action.DELETE";

    /**
     * Read from ACTION_DOWNLOAD intents and passed to download as its overwrite argument.
     */
    static final String EXTRA_OVERWRITE         = "com.solnorel.albarzanji.id.extra.OVERWRITE";
    static final String EXTRA_AUTOPLAY          = "com.solnorel.albarzanji.id.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT   = "com.solnorel.albarzanji.id.extra.AUTOPLAY_INTENT";

    /**
     * Every broadcast this service sends goes through LocalBroadcastManager with CATEGORY_DEFAULT,
     * so a receiver's IntentFilter must include that category to match.
     */
    public static final String BROADCAST_ERROR               = "com.solnorel.albarzanji.id.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_STATUS_CHANGE       = "com.solnorel.albarzanji.id.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_LOADED              = "com.solnorel.albarzanji.id.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED               = "com.solnorel.albarzanji.id.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_ALREADY_IN_CACHE    = "com.solnorel.albarzanji.id.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DOWNLOADING         = "com.solnorel.albarzanji.id.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED          = "com.solnorel.albarzanji.id.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED             = "com.solnorel.albarzanji.id.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_CANCELLED           = "com.solnorel.albarzanji.id.AudioCache.broadcast.CANCELLED";

    /**
     * Process-wide and shared by every instance; created lazily by registerCacheMap and not
     * cleared by onDestroy, so registered maps outlive the service.
     */
    private static Map<String, AudioCacheMap> sCacheMaps;
    /**
     * A null map removes the entry, since ConcurrentHashMap does not accept null values; a null or
     * empty filename is ignored. Registering a name again replaces its map.
     */
    public static void registerCacheMap(final String filename, final AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (sCacheMaps == null) {
                sCacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (sCacheMaps != null) {
                if (cache != null) {
                    sCacheMaps.put(filename, cache);
                } else {
                    sCacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything was registered, or when no map is
     * registered under the name.
     */
    public static AudioCacheMap findCacheMap(final String filename) {
        if (filename != null && filename.length() > 0 && sCacheMaps != null) {
            return sCacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Saves the current map under currentFile only when it changed after the last confirmed save.
     * Example: a status change at time 1000 and a save started at 1200 that later succeeds set
     * lastSaveTime to 1200, so no save follows until the next change, say at 1300.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(this.currentFile, this.cacheMap);
        }
    }

    /**
     * Writes the flag "notfound_" plus the filename into the private preferences file that
     * mergeCache reads; apply writes to disk asynchronously.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Only one save per filename runs at a time; a repeat request for the file being saved is
     * dropped, not queued. Starting a save of another file replaces savingFile, so the earlier
     * result no longer matches: save a, then save b, then a's SAVED arrives and is ignored,
     * leaving lastSaveTime unchanged.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0 || cacheMap == null || filename.equals(this.savingFile)) {
            return;
        }
        final Intent intent = new Intent(this, AudioCacheSaver.class);
        // The intent carries only the filename; the map is published in the static registry under
        // that name before the saver starts.
        AudioCacheService.registerCacheMap(filename, cacheMap);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        this.savingFile = filename;
        // Recorded here for the SAVED handler, which copies it into lastSaveTime.
        this.savingTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * When no map is registered for the file, a fresh empty map takes its place and a load starts;
     * entries added before the load finishes are merged in by the LOADED handler. With merge=true,
     * the previous in-memory entries are merged into an already registered map.
     */
    private void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap cacheMap = findCacheMap(filename);
        if (cacheMap == null) {
            this.cacheMap = new AudioCacheMap(this.deleteListener);
            this.cacheMap.statusListener = this.statusListener;
            registerCacheMap(filename, this.cacheMap);

            // loadFile skips a file already being loaded, so repeated switches to the same
            // unloaded file start only one load.
            loadFile(filename);
        } else {
            cacheMap.deleteListener = this.deleteListener;
            cacheMap.statusListener = this.statusListener;

            // selectCache passes merge=false for an ordinary switch, so the entries of the
            // previous file are not copied into the next one.
            if (merge && this.cacheMap != null) {
                if (cacheMap != this.cacheMap) {
                    cacheMap.merge(this.cacheMap);
                }
            }

            this.cacheMap = cacheMap;
        }

        // The LOADED handler accepts a plain load only for currentFile, which is set here after
        // the load was requested; the result arrives later as a broadcast.
        this.currentFile = filename;
    }

    /**
     * Strictly greater, so equal times count as saved; both start at 0, so a new service reports
     * no change until a status change, load or merge bumps lastChangeTime.
     */
    private boolean hasChangedSinceSave() {
        return (this.lastChangeTime > this.lastSaveTime);
    }

    /**
     * Created once and reused for the foreground notification and each progress update; it uses
     * the "audio_cache" channel that onCreate creates on Android 8.0 and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Saves the current in-memory map under the given name, which from onStartCommand may differ
     * from currentFile.
     */
    private void saveCache(String filename) {
        this.startSaver(filename, this.cacheMap);
    }

    /**
     * queuedUris is created on first use; a uri already present is not added twice.
     */
    private void addQueued(String uri) {
        if (this.queuedUris == null) {
            this.queuedUris = new ArraySet<String>();
        }
        this.queuedUris.add(uri);
    }

    /**
     * An error broadcast with an empty EXTRA_FILE and no message, used where no detail is at hand.
     */
    final void broadcastGenericError() {
        final Intent broadcast = new Intent();
        broadcast.setAction(AudioCacheService.BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILE, "");
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Starts AudioCacheLoader for the file unless it is the one already loading. Only one
     * loadingFile is tracked: requesting another file replaces it, after which cancel and error
     * results of the first load no longer match and are ignored.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(AudioCacheService.this.loadingFile)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
            AudioCacheService.this.loadingFile = filename;
            // The loader is started with plain startService, while the saver and updater are
            // started with startForegroundService.
            startService(intent);
            if (filename.equals(AudioCacheService.this.pendingLoadFile)) {
                AudioCacheService.this.pendingLoadFile = "";
            }
        }
    }

    /**
     * Like the other API delegates below, does nothing when cacheMap is null, as it is after
     * onDestroy.
     */
    @Override
    public final void setItemValue(String uri, int value) {
        if (this.cacheMap != null) {
            this.cacheMap.setItemValue(uri, value);
        }
    }

    @Override
    public final void setStatus(String uri, CacheItem.Status status) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(uri, status);
        }
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        final Intent broadcast = new Intent();
        broadcast.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public final void setDownloaded(String uri, boolean downloaded) {
        if (this.cacheMap != null) {
            this.cacheMap.setDownloaded(uri, downloaded);
        }
    }

    /**
     * Returns true when the uri is already queued, already cached on disk, or a download was
     * started. It returns false with no map, an empty uri or no network. The counter and
     * foreground notification are raised only where the downloader is started.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A uri already queued returns true at once, so a repeated request does not start a second
        // download or raise the counter again.
        if (this.isQueued(fromUri)) {
            return true;
        }

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // Unless overwrite is set, a download recorded in the map is reused, but only if its
            // file still exists; if the file is gone, the code falls through and downloads again.
            if (!overwrite && this.cacheMap.isDownloaded(fromUri)) {
                String path = this.cacheMap.getPath(fromUri);
                if (new File(path).exists()) {
                    // The item is marked READY and listeners get ALREADY_IN_CACHE with the local
                    // path instead of a DOWNLOADED broadcast.
                    this.cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    Intent broadcast = new Intent();
                    broadcast.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
                    broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
                    broadcastManager.sendBroadcast(broadcast);
                    return true;
                }
            }
            // Without a network, nothing changes and false is returned.
            if (NetworkUtils.isAvailable()) {
                this.cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                // mkdirs makes the directory if it is missing; its result is not checked.
                new File(this.cacheMap.getDirectory()).mkdirs();
                // The file name is recorded in the map before the target path is read from it
                // below.
                String fileName = this.cacheMap.makeFileName(fromUri);
                this.cacheMap.setFileName(fromUri, fileName);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
                intent.putExtra(AudioCacheService.EXTRA_TO_PATH, this.cacheMap.getPath(fromUri));
                intent.putExtra("com.solnorel.albarzanji.id.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
                // The cache filename lets FileDownloaderReceiver tell later whether the cache was
                // switched while this download ran.
                intent.putExtra("com.solnorel.albarzanji.id.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                intent.putExtra("com.solnorel.albarzanji.id.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                intent.putExtra(AudioCacheService.EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                // Responses with type text/html are listed as unacceptable to the downloader.
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.solnorel.albarzanji.id.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                // Start foreground notification while downloading
                final Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Raised once per started download; each terminal result for a counted uri lowers
                // it, and reaching zero ends the foreground state.
                this.activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                // Queued after the downloader is started; the DOWNLOADING event adds the uri
                // again, which has no effect.
                this.addQueued(fromUri);
                return true;
            }
        }

        return false;
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        final Intent broadcast = new Intent();
        broadcast.setAction(AudioCacheService.BROADCAST_DELETED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Asks AudioCacheLoader to load another cache file in merge mode; the loader receiver then
     * merges its entries into the current map and deletes that file. Files flagged as not found
     * and the current file are skipped, and loadingFile is not set, so a merge does not block
     * loadFile.
     */
    @Override
    public final void mergeCache(String filename) {
        if (filename.length() > 0) {
            boolean skip = false;
            if (filename.length() > 0) {
                final SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (preferences != null) {
                    skip = preferences.getBoolean("notfound_" + filename, false);
                }
            }
            if (!skip && !filename.equals(this.currentFile)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
                intent.putExtra("com.solnorel.albarzanji.id.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    final void broadcastError(String filename, String message) {
        final Intent broadcast = new Intent();
        broadcast.setAction(AudioCacheService.BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        broadcast.putExtra(AudioCacheService.EXTRA_FILE, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Switches the current cache. Example: with currentFile "" and cacheFilename "b", b is adopted
     * with merge=true so entries gathered before any cache was selected join b's map; with
     * currentFile "a", a's map is re-registered and saved under a, then b becomes current with
     * merge=false. Selecting the current file again does nothing.
     */
    @Override
    public final void selectCache(String cacheFilename) {
        if (cacheFilename.length() > 0) {
            if (this.cacheMap != null) {
                if (cacheFilename.equals(this.currentFile)) {
                    return;
                }
                if (this.currentFile == null || this.currentFile.length() <= 0) {
                    setCurrentFile(cacheFilename, true);
                    return;
                }
                registerCacheMap(this.currentFile, this.cacheMap);
                saveCache(this.currentFile);
            }
            // Also reached when cacheMap is null, which skips saving the old file.
            setCurrentFile(cacheFilename, false);
        }
    }

    /**
     * Returns false when nothing is queued or the uri is null.
     */
    final boolean isQueued(String uri) {
        return (this.queuedUris != null && uri != null && this.queuedUris.contains(uri));
    }

    @Override
    public final boolean download(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Only sends a cancel request to FileDownloader for QUEUED or DOWNLOADING items; queue and
     * counter are updated later when the CANCELLED event arrives.
     */
    @Override
    public final void cancelDownload(String fromUri) {
        if (this.cacheMap != null && fromUri != null && fromUri.length() > 0) {
            final CacheItem.Status status = this.cacheMap.getStatus(fromUri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                final Intent intent = new Intent("com.solnorel.albarzanji.id.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
                intent.putExtra("com.solnorel.albarzanji.id.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.solnorel.albarzanji.id.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the map records the uri as downloaded, even before the background
     * delete finishes and when the path is empty; the delete's outcome arrives as DELETED or
     * ERROR. If the file is already gone, the item is reset to not downloaded and READY at once
     * with no broadcast. Returns false when nothing is recorded as downloaded.
     */
    @Override
    public final boolean deleteDownload(final String uri) {
        if (this.cacheMap != null && uri != null && uri.length() > 0) {
            if (this.cacheMap.isDownloaded(uri)) {
                final String path = this.cacheMap.getPath(uri);
                if (path != null && path.length() > 0) {
                    final File file = new File(path);
                    if (file.exists()) {
                        final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    // On success the item is reset as in the missing-file case
                                    // below, and DELETED is broadcast with the removed path.
                                    AudioCacheService.this.cacheMap.setDownloaded(uri, false);
                                    AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.Status.READY);
                                    AudioCacheService.this.broadcastDeleted(uri, path);
                                } else {
                                    // The error broadcast puts the uri under EXTRA_FILE and a
                                    // message naming the path.
                                    AudioCacheService.this.broadcastError(uri,
                                            AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(new String[]{path});
                        return true;
                    }
                    this.cacheMap.setDownloaded(uri, false);
                    this.cacheMap.setStatus(uri, CacheItem.Status.READY);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() rather than null when no map is present.
     */
    @Override
    public final CacheItem getItem(String uri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean contains(String uri) {
        if (this.cacheMap != null) {
            return this.cacheMap.contains(uri);
        }
        return false;
    }

    @Override
    public final boolean isDownloaded(String uri) {
        if (this.cacheMap != null) {
            return this.cacheMap.isDownloaded(uri);
        }
        return false;
    }

    @Override
    public final String getPath(String uri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getPath(uri);
        }
        // An empty path rather than null when no map is present.
        return "";
    }

    /**
     * Announces that a cache file was loaded, or merged into the current map.
     */
    final void broadcastLoaded(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(AudioCacheService.BROADCAST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Used for both cancelled saves and cancelled loads; the broadcast does not say which.
     */
    final void broadcastCancelled(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(AudioCacheService.BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    // Instance variables
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Set by statusListener on each status change and by each applied load or merge; compared with
     * lastSaveTime to decide whether a save is due.
     */
    private long lastChangeTime;
    /**
     * Set only when a save of savingFile is confirmed, to the time that save started.
     */
    private long lastSaveTime;
    /**
     * Uris with a download in flight; null rather than empty when there are none.
     */
    private Set<String> queuedUris;

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in flight, or empty when none; at most one is tracked.
     */
    private String savingFile;
    private long savingTime;

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the plain load in flight, or empty; merge loads are not tracked here.
     */
    private String loadingFile;

    private AudioCacheUpdaterReceiver updaterReceiver;

    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Empty until a cache is selected; selectCache treats empty as no cache yet.
     */
    private String currentFile = "";
    /**
     * A load waiting for the running save; the saver receiver starts it on any save outcome.
     */
    private String pendingLoadFile = "";
    /**
     * Number of downloads counted by download and not yet finished; kept at zero or above.
     */
    private int activeDownloads;

    /**
     * Turns a map's delete results into DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(final String uri, final String path, final boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(uri, path);
            } else {
                AudioCacheService.this.broadcastError(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initialisers run in order, so deleteListener is already set here while statusListener,
     * declared below, is still null; onCreate attaches it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(this.deleteListener);

    /**
     * Each status change marks the cache as changed, broadcasts STATUS_CHANGE with the status name
     * and the uri under EXTRA_FILE, then notifies the external listener if one is set.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(final String uri, final CacheItem.Status status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent broadcast = new Intent();
            broadcast.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
            broadcast.putExtra(AudioCacheService.EXTRA_FILE, uri);
            AudioCacheService.this.broadcastManager.sendBroadcast(broadcast);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * One external listener; setStatusListener replaces it, and null removes it.
     */
    private StatusListener listener;

    @Override
    public final void setStatusListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all had
        // unbound.
        return true;
    }

    /**
     * Sets up notifications and registers the four receivers; each null check keeps a receiver
     * from being registered twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android 8.0; this one is low importance, hidden on
        // the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // The field initialiser already made a map; it is replaced only if missing or the shared
        // EMPTY map, then given the status listener.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(this.deleteListener);
        }
        this.cacheMap.statusListener = this.statusListener;

        if (this.downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.solnorel.albarzanji.id.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.solnorel.albarzanji.id.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.solnorel.albarzanji.id.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.solnorel.albarzanji.id.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.solnorel.albarzanji.id.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }

        if (this.saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.solnorel.albarzanji.id.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.solnorel.albarzanji.id.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.solnorel.albarzanji.id.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, filter);
                // No save is running at startup.
                this.savingFile = "";
            }
        }

        if (this.loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.solnorel.albarzanji.id.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.solnorel.albarzanji.id.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.solnorel.albarzanji.id.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.solnorel.albarzanji.id.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
                this.loadingFile = "";
            }
        }

        if (this.updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.solnorel.albarzanji.id.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.solnorel.albarzanji.id.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.solnorel.albarzanji.id.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are removed first so no result reaches a service being torn down. The final
     * saveIfChanged still starts the saver, but its result is no longer received here.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFile = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        this.saveIfChanged();

        if (this.cacheMap != null) {
            // The map may stay reachable through the static registry, so its listeners are
            // detached from this service.
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }
        // With cacheMap null, the API delegates do nothing and getItem returns the empty item.
        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Each start intent is expected to carry an action; an unknown action is ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // Starting the service is the whole effect.
            ;
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String path = intent.getStringExtra(EXTRA_FILENAME);
            // An empty or missing filename falls back to currentFile; if both are empty,
            // startSaver returns without saving.
            if ((path == null || path.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                path = this.currentFile;
            }
            // Without ONLY_IF_CHANGED the save always starts, subject to startSaver's own checks.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || this.hasChangedSinceSave()) {
                this.saveCache(path);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String path = intent.getStringExtra(EXTRA_FILENAME);
            if ((path == null || path.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                path = this.currentFile;
            }
            // loadFile ignores an empty name and a file already loading.
            this.loadFile(path);
        } else if (action.equals(ACTION_SET_ITEM)) {
            ;
        } else if (action.equals(ACTION_DOWNLOAD)) {
            final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            // The boolean result is not reported for start intents; outcomes arrive as broadcasts.
            this.download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            this.deleteDownload(fromUri);
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until it is started again.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
