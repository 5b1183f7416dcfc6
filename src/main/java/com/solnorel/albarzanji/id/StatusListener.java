/*
 * Callback that AudioCacheMap calls outside its lock, only when an item's status actually changes.
 */
package com.solnorel.albarzanji.id;

public interface StatusListener {
    void onStatusChanged(String uri, CacheItem.Status status);
}
