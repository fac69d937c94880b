/*
 * Drives AudioCacheService through AndroidHost in a fixed order. The broadcast receiver is
 * registered before the start intent, so no broadcast sent during startup is missed. The service
 * is started and the host looped before binding. The bound service is used both through
 * CacheOperations and as AudioCacheService, for switchCache. The item is then polled until it
 * settles, and the host is stopped last.
 */
package melody.ragas.vijay.songs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

import melody.ragas.vijay.songs.CacheItem.CacheState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// A client of AudioCacheService, not run by the test command (see README.md):
//   mvn -B test -Dtest=ExampleClient -Durl=http://127.0.0.1:8000/song.mp3
// It starts and binds the service, opens a cache, downloads the URL and prints each AudioCache
// broadcast, then the item's state and path. AndroidHost plays Android's part.
@RunWith(RobolectricTestRunner.class)
public class ExampleClient {

    /**
     * Common prefix of every action listened for; onReceive strips its length, so only the suffix
     * such as DOWNLOADED is printed.
     */
    private static final String BROADCAST = "melody.ragas.vijay.songs.AudioCache.broadcast.";

    @Test
    public void run() throws Exception {
        AndroidHost host = new AndroidHost();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Nine names split on single spaces, each prefixed into a full action.
        for (String name : "STATUS_CHANGE ALREADY_IN_CACHE DOWNLOADING DOWNLOADED DELETED SAVED LOADED CANCELLED ERROR".split(" ")) {
            filter.addAction(BROADCAST + name);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println(intent.getAction().substring(BROADCAST.length()) + " "
                    + intent.getExtras());
            }
        }, filter);
        host.app.startService(new Intent("melody.ragas.vijay.songs.AudioCache.action.START")
            .setClass(host.app, AudioCacheService.class));
        host.loop();
        CacheOperations cache = (CacheOperations) ((ServiceBinder<?>) host.bind(
            new Intent(host.app, AudioCacheService.class))).getService();
        ((AudioCacheService) cache).switchCache("example", false);
        String url = System.getProperty("url");
        System.out.println("download " + url + ": " + cache.download(url));
        // The item is re-read on every check, and ERROR also ends the wait, so a failed download
        // ends the loop.
        host.runUntil(() -> cache.getItem(url).state == CacheState.DOWNLOADED
            || cache.getItem(url).state == CacheState.ERROR);
        host.loop();
        String path = cache.getItemPath(url);
        System.out.println("state " + cache.getItem(url).state + ", path " + path);
        // Robolectric deletes its files when it ends: compare this with sha256sum of the served file.
        if (new File(path).isFile()) {
            // BigInteger with signum 1 drops leading zero bytes, so %064x pads back to the 64 hex
            // digits sha256sum prints.
            System.out.printf("sha256 %064x%n", new BigInteger(1,
                MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(new File(path).toPath()))));
        }
        // Runs only after the file has been hashed.
        host.stop();
    }
}
