/*
 * Runs as a foreground service on IntentService's worker thread, one save at a time, and reports
 * only by a local broadcast carrying FILENAME. The map is looked up again for each request, so the
 * file gets the map's contents as they are when the request runs, not when it was sent.
 */
package melody.ragas.vijay.songs;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

// Writes the map registered under FILENAME to the app's private file of that name, then
// broadcasts SAVED, or ERROR when no map is registered or the write fails.
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // Started with startForegroundService, so it must go to the foreground; the notification is on
    // AudioCacheService's channel. AudioCacheUpdater does the same.
    static void startForeground(Service service) {
        service.startForeground(R.id.audio_cache_notification,
            new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before super, so every start goes to the foreground on the main thread, even
        // while earlier intents are still queued.
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("melody.ragas.vijay.songs.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String action = "melody.ragas.vijay.songs.AudioCacheSaver.broadcast.ERROR";
        if (cache != null) {
            // MODE_PRIVATE replaces any earlier contents of the file.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                // write holds the map's lock, so setters wait until the whole map is written.
                cache.write(out);
                action = "melody.ragas.vijay.songs.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException | JSONException ignored) {
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("melody.ragas.vijay.songs.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
