/*
 * Declares what a client bound in the same process may do with the audio cache: read and set one
 * uri's state, status and file path, choose or merge a cache file, and start, cancel or delete
 * downloads.
 */
package com.solnorel.albarzanji.id;

/**
 * What a bound client may call on AudioCacheService, handed out through ServiceBinder.
 */
public interface AudioCacheApi {
    void setItemValue(String uri, int value);

    void setStatus(String uri, CacheItem.Status status);

    void setDownloaded(String uri, boolean downloaded);

    boolean deleteDownload(String uri);

    CacheItem getItem(String uri);

    boolean contains(String uri);

    boolean isDownloaded(String uri);

    String getPath(String uri);

    void mergeCache(String filename);

    void selectCache(String cacheFilename);

    boolean download(String fromUri);

    void cancelDownload(String fromUri);

    /**
     * The listener is told of every status change of the current map, after the broadcast.
     */
    void setStatusListener(StatusListener listener);
}
