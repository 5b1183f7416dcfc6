/*
 * Keeps the download state of each uri for one cache file in memory and moves it to and from a
 * JSON file. Setters create an entry on first use through obtain, which runs only under the map's
 * lock. Getters return a fresh default item for an unknown uri without storing it. setStatus and
 * setFileName collect what they need under the lock, then call the status listener or start a
 * FileDeleteTask outside it. The task's callback reports on the main thread.
 */
package com.solnorel.albarzanji.id;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The CacheItem of each uri of one cache file. The loader, saver and updater read and write it off
 * the main thread, so every access to the items is synchronized. The listeners are called outside
 * the lock.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String uri, String path, boolean deleted);
    }

    /**
     * One shared instance with no delete listener, so every holder of EMPTY reads and writes the
     * same entries.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Read in the FileDeleteTask callback, on the main thread, once a replaced file has been
     * deleted.
     */
    DeleteListener deleteListener;
    /**
     * Package-private, so it can be attached after construction. Each caller copies it into a
     * local before use, so a concurrent change can't null it between the check and the call.
     */
    StatusListener statusListener;

    /**
     * Guarded by this map's monitor. merge also takes the other map's monitor while it reads that
     * map's items.
     */
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * A setter on a uri the map has never seen adds it.
     */
    private CacheItem obtain(String uri) {
        // Not synchronized itself. Every caller already holds the lock, so the get and the put
        // can't interleave with another thread's insert.
        CacheItem item = this.items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            this.items.put(uri, item);
        }
        return item;
    }

    public synchronized boolean contains(String uri) {
        return this.items.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri) {
        final CacheItem item = this.items.get(uri);
        // An unknown uri gets a new default item that is not stored, so reading never adds a key
        // and contains stays false.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String uri) {
        // Takes the lock through getItem, so an unknown uri reads as READY.
        return getItem(uri).status;
    }

    public void setStatus(String uri, CacheItem.Status status) {
        final boolean changed;
        synchronized (this) {
            final CacheItem item = obtain(uri);
            // Compared before the write, so setting the status an item already has reports
            // nothing. A new uri counts as changed unless the status is READY.
            changed = item.status != status;
            item.status = status;
        }
        // Copied into a local and called after leaving the synchronized block, so a listener that
        // calls back into this map does not run while holding the lock.
        final StatusListener listener = this.statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    public boolean isDownloaded(String uri) {
        return getItem(uri).downloaded;
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        // Only the flag changes: no listener is told and the file name stays.
        obtain(uri).downloaded = downloaded;
    }

    public synchronized void setItemValue(String uri, int value) {
        obtain(uri).value = value;
    }

    /**
     * The app's folder on external storage that holds the downloaded files.
     */
    public String getDirectory() {
        // Built afresh from the external storage root on each call. getPath and makeFileName both
        // go through it.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.solnorel.albarzanji.id/files/audio").getAbsolutePath();
    }

    /**
     * A name that no file in getDirectory() holds yet, so a new download never replaces a file.
     */
    public String makeFileName(String uri) {
        // Example: a uri whose hashCode is 255 gives "ff". If that file exists, the loop tries
        // "ff_1", then "ff_2", and so on. A negative hash gives eight hex digits, since
        // toHexString reads the int as unsigned.
        final String base = Integer.toHexString(uri.hashCode());
        String fileName = base;
        for (int i = 1; new File(getDirectory(), fileName).exists(); i++) {
            fileName = base + "_" + i;
        }
        return fileName;
    }

    /**
     * A file name that replaces another drops the old name's file, and deleteListener is told.
     */
    public void setFileName(final String uri, String fileName) {
        final String oldPath;
        synchronized (this) {
            // The old path is read under the same lock as the write, so it belongs to exactly the
            // name being replaced.
            oldPath = getPath(uri);
            obtain(uri).fileName = fileName;
        }
        // Deletes only when there was an old name, the full path really changes and the old file
        // is on disk. A first name, or setting the same name again, deletes nothing. This runs
        // after the lock is released.
        if (oldPath.length() > 0 && !oldPath.equals(getPath(uri)) && new File(oldPath).exists()) {
            // The delete runs in the background. Its result goes to deleteListener from the
            // callback, together with the uri and the path that was removed.
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onResult(boolean value) {
                    // Read when the callback fires, so a listener set after setFileName still
                    // hears the result.
                    final DeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null) {
                        listener.onDeleteResult(uri, oldPath, value);
                    }
                }
            }).execute(new String[]{oldPath});
        }
    }

    /**
     * "" where the uri has no file name.
     */
    public synchronized String getPath(String uri) {
        final CacheItem item = this.items.get(uri);
        // A missing item and an empty fileName both give "", which callers test by length.
        if (item == null || item.fileName.length() <= 0) {
            return "";
        }
        // Example: fileName "ff_1" gives getDirectory() + "/ff_1".
        return getDirectory() + "/" + item.fileName;
    }

    /**
     * The other map's entries win, but one with no file name keeps this map's download record.
     */
    public synchronized void merge(AudioCacheMap other) {
        // Both monitors are held, so neither map changes while entries are copied.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                final CacheItem from = entry.getValue();
                final CacheItem item = obtain(entry.getKey());
                // status and value always come from the other map. Example: this map has u
                // downloaded as a.mp3, and the other has u QUEUED with no name. u becomes QUEUED
                // but keeps a.mp3 and downloaded true.
                item.status = from.status;
                item.value = from.value;
                if (from.fileName.length() > 0) {
                    item.fileName = from.fileName;
                    item.downloaded = from.downloaded;
                }
            }
        }
    }

    /**
     * Reads a file written by save into this map, one JSON object keyed by uri.
     */
    public synchronized void load(File file) throws IOException, JSONException {
        final byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // readFully fills the whole array, or throws EOFException if the file ends first.
            in.readFully(data);
        }
        final JSONObject json = new JSONObject(new String(data, "UTF-8"));
        // Entries are folded into what the map already holds. Uris absent from the file keep their
        // state; uris in it are overwritten field by field.
        for (Iterator<String> uris = json.keys(); uris.hasNext(); ) {
            final String uri = uris.next();
            final JSONObject entry = json.getJSONObject(uri);
            final CacheItem item = obtain(uri);
            // valueOf throws IllegalArgumentException on a name that is not in the enum, and a
            // missing field throws JSONException. Entries read before the failure stay applied.
            item.status = CacheItem.Status.valueOf(entry.getString("status"));
            item.downloaded = entry.getBoolean("downloaded");
            item.fileName = entry.getString("fileName");
            item.value = entry.getInt("value");
        }
    }

    /**
     * Writes one JSON object keyed by uri, with the four fields load reads back. The lock is held
     * for the whole write, so setters wait until the file is written.
     */
    public synchronized void save(File file) throws IOException, JSONException {
        final JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            final CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject()
                    .put("status", item.status.name())
                    .put("downloaded", item.downloaded)
                    .put("fileName", item.fileName)
                    .put("value", item.value));
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }
}
