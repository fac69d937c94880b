/*
 * Every public method except getDirectory synchronizes on the map, and the listeners run while
 * that lock is held. The backing LinkedHashMap keeps access order, so any get through item or
 * getItem makes a key the most recently used; hasItem and iteration do not. Eviction happens
 * inside put, in removeEldestEntry. It hands the file's deletion to a FileDeleteTask, whose result
 * reaches deleteListener later. AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater use write
 * and read as inverses to move a map through an app-private file.
 */
package melody.ragas.vijay.songs;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import melody.ragas.vijay.songs.CacheItem.CacheState;

// The items of one cache, keyed by URL, at most size of them: a new item beyond that drops the
// least recently used one and deletes its file. Saved as a JSON array of the items, least
// recently used first, each with its key, path, value, state and flag.
public class AudioCacheMap {

    /**
     * Told after an evicted item's file delete finishes, with whether the file is gone.
     */
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * With size 0, each put evicts the item it just added, so EMPTY never holds anything and
     * setters on it change only a detached CacheItem.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Read when a delete completes rather than when it starts, so replacing it also redirects
     * deletes that are already running.
     */
    DeleteListener deleteListener;
    StatusListener statusListener;
    private final int size;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
        // The true argument selects access order, so the least recently used entry is always
        // first.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Checked after each insertion. With size 2 and keys b, a in that order, adding c
                // makes 3 entries and drops b.
                boolean full = size() > AudioCacheMap.this.size;
                if (full) {
                    // The file goes whenever any put adds an item past the size, including puts
                    // made by read and mergeFrom.
                    deleteFile(eldest.getKey(), eldest.getValue().path);
                }
                return full;
            }
        };
    }

    private void deleteFile(String key, String path) {
        // An item that never got a path, or whose file is already gone, causes no delete and no
        // listener call.
        if (!path.isEmpty() && new File(path).exists()) {
            new FileDeleteTask((boolean success) -> {
                if (deleteListener != null) {
                    deleteListener.onDeleted(key, path, success);
                }
            }).execute(path);
        }
    }

    // Creates the item when the key is new.
    private CacheItem item(String key) {
        // Uses get rather than containsKey, so even a setter marks the key as most recently used.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            // May evict another item, or with size 0 this very one.
            items.put(key, item);
        }
        return item;
    }

    public synchronized void setValue(String key, int value) {
        item(key).value = value;
    }

    // A new item counts as a change of state.
    public synchronized void setState(String key, CacheState state) {
        // Read before item(key) runs, because after that the key would always exist.
        CacheItem old = items.get(key);
        boolean changed = old == null || old.state != state;
        item(key).state = state;
        if (changed && statusListener != null) {
            // Runs under this map's lock, so a listener that blocks holds up every other caller of
            // the map.
            statusListener.onStatusChanged(key, state);
        }
    }

    public synchronized void setValueAndState(String key, int value, CacheState state) {
        // The lock is reentrant, so the nested calls pass. The value is set before setState
        // notifies, so the listener sees the new value.
        setValue(key, value);
        setState(key, state);
    }

    public synchronized void setFlag(String key, boolean flag) {
        item(key).flag = flag;
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        // A missing key reads as the empty item, whose flag is false.
        return getItem(key).flag;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An existing key gives the live item, so changes to it show in the map. A missing key
        // gives a fresh item that is not added.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getItemPath(String key) {
        return getItem(key).path;
    }

    public synchronized String getItemDirectory(String key) {
        // For "/music/song" this gives "/music". For the empty default path, getParent is null and
        // the result is "".
        String directory = new File(getItemPath(key)).getParent();
        return directory != null ? directory : "";
    }

    /**
     * Not synchronized, since it reads no map state; every map returns the same public Music
     * directory.
     */
    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
            .getAbsolutePath();
    }

    // Named after the URL's last path segment, with a number in front when another item holds
    // that path.
    public synchronized String allocatePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.isEmpty()) {
            name = "audio";
        }
        String path = new File(getDirectory(), name).getPath();
        // Tries song.mp3, then 1_song.mp3, 2_song.mp3 and so on until no other key holds the path.
        // Files already on disk are not checked.
        for (int i = 1; holdsPath(key, path); i++) {
            path = new File(getDirectory(), i + "_" + name).getPath();
        }
        return path;
    }

    /**
     * Skips key's own item, so calling again for the same key does not count its current path as
     * taken. Iterating does not change access order.
     */
    private boolean holdsPath(String key, String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && entry.getValue().path.equals(path)) {
                return true;
            }
        }
        return false;
    }

    // Takes in a copy of each item of other that this map lacks.
    public synchronized void mergeFrom(AudioCacheMap other) {
        // Locks this map, then other, so other's items cannot change during the copy.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    CacheItem from = entry.getValue();
                    // A copy, so the two maps never share an item.
                    CacheItem item = new CacheItem();
                    item.path = from.path;
                    item.value = from.value;
                    item.state = from.state;
                    item.flag = from.flag;
                    // New items join at the most recent end in other's order and can evict older
                    // items here. Keys this map already has keep their own values.
                    items.put(entry.getKey(), item);
                }
            }
        }
    }

    public synchronized void write(OutputStream out) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        // Iteration follows access order without reordering, so the array runs from least to most
        // recently used.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // The state is stored by its constant name, so read accepts only names of current
            // CacheState constants.
            array.put(new JSONObject().put("key", entry.getKey()).put("path", item.path)
                .put("value", item.value).put("state", item.state.name()).put("flag", item.flag));
        }
        // Written as UTF-8 to match read. The stream is not closed here; the caller owns it.
        out.write(array.toString().getBytes("UTF-8"));
    }

    // Adds the items written by write, in their order.
    public synchronized void read(InputStream in) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Collects the whole stream first, because JSONArray parses one complete string.
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        // A bad entry throws JSONException after the entries before it have already been added.
        JSONArray array = new JSONArray(bytes.toString("UTF-8"));
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.path = entry.getString("path");
            item.value = entry.getInt("value");
            item.state = CacheState.valueOf(entry.getString("state"));
            item.flag = entry.getBoolean("flag");
            // An existing key is replaced and moves to the most recent end. Past the size, the
            // earliest entries are dropped and their files deleted, so reading a longer file into
            // a small map keeps only its last size items.
            items.put(entry.getString("key"), item);
        }
    }
}
