/*
 * A plain mutable holder whose defaults are an empty path, value 0, READY and flag false. empty
 * builds a new one on every call, so changing it alters nothing shared.
 */
package melody.ragas.vijay.songs;

// One entry of an AudioCacheMap. The flag says that the file at path is downloaded.
public class CacheItem {

    public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public int value;
    public CacheState state = CacheState.READY;
    public boolean flag;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
