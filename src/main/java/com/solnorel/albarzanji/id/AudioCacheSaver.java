/*
 * Writes a map registered with AudioCacheService to the private file of the same name, one request
 * at a time on the IntentService worker thread. Each start first puts the service in the
 * foreground on the "audio_cache" channel through showForeground, which AudioCacheUpdater reuses
 * with its own id.
 */
package com.solnorel.albarzanji.id;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map that AudioCacheService registered under EXTRA_FILENAME to that name in the app's
 * private files, on the IntentService's worker thread, and replies SAVED, ERROR or CANCELLED.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started through ContextCompat.startForegroundService must go to the foreground.
     * Each service passes its own id, so stopping one leaves the others' notifications alone.
     */
    static void showForeground(Service service, int id) {
        // The tests expect the "audio_cache" channel to exist once AudioCacheService is up, and
        // this builder posts under that channel id.
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start, before the base class queues the intent for the
        // worker thread.
        showForeground(this, 2);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // A name with no registered map ends as CANCELLED, and no file is written.
        final AudioCacheMap cacheMap = AudioCacheService.findCacheMap(filename);
        String action = "com.solnorel.albarzanji.id.AudioCacheSaver.broadcast.CANCELLED";
        if (cacheMap != null) {
            try {
                cacheMap.save(getFileStreamPath(filename));
                action = "com.solnorel.albarzanji.id.AudioCacheSaver.broadcast.SAVED";
            } catch (Exception e) {
                // Any failure while writing reports ERROR. The map in memory is left as it was.
                action = "com.solnorel.albarzanji.id.AudioCacheSaver.broadcast.ERROR";
            }
        }
        final Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
