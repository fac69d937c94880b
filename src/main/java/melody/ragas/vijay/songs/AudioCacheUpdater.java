/*
 * Lets a finished download be recorded even when its cache is no longer the registered one. The
 * map comes from AudioCacheService.getCache or, failing that, from the file, and either way the
 * file is rewritten. A map read here is only written back, never registered.
 */
package melody.ragas.vijay.songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import melody.ragas.vijay.songs.CacheItem.CacheState;

// SET_DOWNLOADED: records PATH, the downloaded flag and state DOWNLOADED for KEY in the cache named
// AUDIO_CACHE_FILENAME (the registered map, else the one in its file) and writes that file. Then
// SAVED, or ERROR when it fails, each carrying the start intent's extras back.
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Shares the saver's foreground notification and channel.
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("melody.ragas.vijay.songs.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("melody.ragas.vijay.songs.extra.KEY");
        String action = "melody.ragas.vijay.songs.AudioCacheUpdater.broadcast.ERROR";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                // Has no listeners, so items it drops while reading have their files deleted
                // without any report.
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                // If there is no file either, openFileInput throws FileNotFoundException, an
                // IOException, and the result is ERROR.
                try (InputStream in = openFileInput(filename)) {
                    cache.read(in);
                }
            }
            // Path and flag are set first because setState may call the map's statusListener,
            // which then sees the finished item.
            cache.setPath(key, intent.getStringExtra("melody.ragas.vijay.songs.extra.PATH"));
            cache.setFlag(key, true);
            cache.setState(key, CacheState.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                cache.write(out);
            }
            // Reached only if both the read, when needed, and the write succeed.
            action = "melody.ragas.vijay.songs.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException | JSONException ignored) {
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies KEY, PATH, AUDIO_CACHE_FILENAME and every other start extra, so receivers can
        // tell which download this was.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
