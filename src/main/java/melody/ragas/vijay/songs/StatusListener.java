/*
 * Called from AudioCacheMap.setState while the map's lock is held.
 */
package melody.ragas.vijay.songs;

import melody.ragas.vijay.songs.CacheItem.CacheState;

// Told when an item of an AudioCacheMap changes its state.
public interface StatusListener {

    void onStatusChanged(String key, CacheState state);
}
