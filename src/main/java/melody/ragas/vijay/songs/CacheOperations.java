/*
 * Implemented by the object that ServiceBinder.getService returns, so a client calls it directly.
 * The item methods take the URL key and mirror AudioCacheMap's getters and setters. The test
 * expects download to return false when there is no connection.
 */
package melody.ragas.vijay.songs;

import android.app.PendingIntent;

import melody.ragas.vijay.songs.CacheItem.CacheState;

// The operations of AudioCacheService that a bound client calls.
public interface CacheOperations {

    boolean startDownload(String from, boolean overwrite, boolean playWhenDownloaded,
        PendingIntent completionIntent);

    boolean download(String from);

    boolean delete(String from);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    String getItemPath(String key);

    String getItemDirectory(String key);

    String getCacheDirectory();

    void setItemValue(String key, int value);

    void setItemState(String key, CacheState state);

    void setItemValueAndState(String key, int value, CacheState state);

    void setItemFlag(String key, boolean flag);
}
