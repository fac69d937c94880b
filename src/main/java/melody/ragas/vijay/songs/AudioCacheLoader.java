/*
 * Runs on IntentService's worker thread, one request at a time, so a load never blocks the caller.
 * The only result is a local broadcast: the action gives the outcome and FILENAME says which
 * cache. A map that fails to read is never registered, because putCache comes after read.
 */
package melody.ragas.vijay.songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;

// Reads the app's private file named FILENAME into a new map and registers it under that name,
// then broadcasts LOADED; FILE_NOT_FOUND when there is no such file, ERROR when it cannot be read.
// MERGE_AND_DELETE is given back as it came.
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("melody.ragas.vijay.songs.extra.FILENAME");
        // Stays FILE_NOT_FOUND unless the file exists; the try then replaces it with LOADED or
        // ERROR.
        String action = "melody.ragas.vijay.songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        if (getFileStreamPath(filename).exists()) {
            try (InputStream in = openFileInput(filename)) {
                AudioCacheMap cache =
                    new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                cache.read(in);
                AudioCacheService.putCache(filename, cache);
                action = "melody.ragas.vijay.songs.AudioCacheLoader.broadcast.LOADED";
            } catch (IOException | JSONException e) {
                action = "melody.ragas.vijay.songs.AudioCacheLoader.broadcast.ERROR";
            }
        }
        Intent broadcast = new Intent(action);
        // Receivers must list CATEGORY_DEFAULT in their filters to match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("melody.ragas.vijay.songs.extra.FILENAME", filename);
        broadcast.putExtra("melody.ragas.vijay.songs.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("melody.ragas.vijay.songs.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
