/*
 * Loads one cache file per request and answers by local broadcast. Requests run one at a time on
 * the IntentService worker thread, and the map reaches AudioCacheService only through
 * registerCacheMap, after a read that ended without error.
 */
package com.solnorel.albarzanji.id;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Reads the cache file EXTRA_FILENAME from the app's private files into a new AudioCacheMap on the
 * IntentService's worker thread, registers it with AudioCacheService and replies LOADED,
 * FILE_NOT_FOUND or ERROR, each with the filename and MERGE_AND_DELETE as they came.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        final File file = getFileStreamPath(filename);
        // FILE_NOT_FOUND is the default, so a missing file skips the map entirely and nothing is
        // registered.
        String action = "com.solnorel.albarzanji.id.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        if (file.exists()) {
            // A fresh map with no delete listener. It is registered only after load returns, so a
            // file that fails part way is never handed to the service.
            final AudioCacheMap cacheMap = new AudioCacheMap(null);
            try {
                cacheMap.load(file);
                AudioCacheService.registerCacheMap(filename, cacheMap);
                action = "com.solnorel.albarzanji.id.AudioCacheLoader.broadcast.LOADED";
            } catch (Exception e) {
                // Any exception ends as ERROR and the half-filled map is dropped, whether it is an
                // IOException, a JSONException or an unknown status name in the file.
                action = "com.solnorel.albarzanji.id.AudioCacheLoader.broadcast.ERROR";
            }
        }
        final Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // Passed back unchanged, so the receiver of the reply still knows what the request asked
        // for.
        broadcast.putExtra("com.solnorel.albarzanji.id.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.solnorel.albarzanji.id.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
