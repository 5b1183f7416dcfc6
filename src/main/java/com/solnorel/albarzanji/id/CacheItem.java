/*
 * A plain mutable record with no locking of its own. AudioCacheMap guards its own reads and writes
 * of these fields.
 */
package com.solnorel.albarzanji.id;

/**
 * The state an AudioCacheMap keeps for one uri. fileName is relative to the map's directory and
 * empty until a download is queued.
 */
public class CacheItem {
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public Status status = Status.READY;
    public boolean downloaded;
    public String fileName = "";
    public int value;

    /**
     * Returns a new object on each call, so changing one never affects another.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
