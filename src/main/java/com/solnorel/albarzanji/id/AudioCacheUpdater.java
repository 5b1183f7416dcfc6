/*
 * Writes a finished download into a cache file that may not be in memory. It uses the registered
 * map if there is one, otherwise loads the file into a fresh map, otherwise starts from an empty
 * map. All three extras must be non-empty, or nothing is touched and CANCELLED is sent. Like the
 * saver, each start first goes to the foreground, under notification id 3.
 */
package com.solnorel.albarzanji.id;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Records a download that ended after its cache file stopped being current: KEY is marked
 * downloaded at PATH in the map of AUDIO_CACHE_FILENAME, which is then written to its file. The
 * reply carries every extra it was started with.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.showForeground(this, 3);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.solnorel.albarzanji.id.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.solnorel.albarzanji.id.extra.KEY");
        final String path = intent.getStringExtra("com.solnorel.albarzanji.id.extra.PATH");
        String action = "com.solnorel.albarzanji.id.AudioCacheUpdater.broadcast.CANCELLED";
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0
                && path != null && path.length() > 0) {
            try {
                final File file = getFileStreamPath(filename);
                // A registered map is updated in place, so the service sees the change as well as
                // the file.
                AudioCacheMap cacheMap = AudioCacheService.findCacheMap(filename);
                if (cacheMap == null) {
                    cacheMap = new AudioCacheMap(null);
                    // A missing file is not an error: the new map holds only this download, and
                    // the save creates the file.
                    if (file.exists()) {
                        cacheMap.load(file);
                    }
                }
                // Only the last path segment is stored, because CacheItem names are relative to
                // the map's directory. Example: ".../audio/ff_1" stores "ff_1". If the item had a
                // different name whose file exists, setFileName deletes that file.
                cacheMap.setFileName(key, new File(path).getName());
                cacheMap.setDownloaded(key, true);
                // Set after the name and the flag, so a status listener on a registered map sees
                // the item already complete.
                cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                cacheMap.save(file);
                action = "com.solnorel.albarzanji.id.AudioCacheUpdater.broadcast.SAVED";
            } catch (Exception e) {
                action = "com.solnorel.albarzanji.id.AudioCacheUpdater.broadcast.ERROR";
            }
        }
        final Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so the receiver gets back the file name, key and path
        // it sent.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
