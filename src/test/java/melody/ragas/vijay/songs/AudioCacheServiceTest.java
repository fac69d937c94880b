/*
 * Drives AudioCacheService the way a client would, through the object its binder returns and
 * through start intents, and judges each step by the local broadcasts recorder collects. setUp
 * starts a loopback HTTP server whose reply depends on the requested path, runs START, binds, and
 * registers recorder. Tests wait with await or host.runUntil, which also run queued service starts
 * and due main-thread messages, so every asynchronous step happens inside those waits. tearDown
 * destroys the services before unregistering recorder and stopping the server.
 */
package melody.ragas.vijay.songs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import melody.ragas.vijay.songs.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// One test a job of AudioCacheService, run through AndroidHost, with downloads served on loopback.
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of every extra name the services read and write.
     */
    private static final String EXTRA = "melody.ragas.vijay.songs.extra.";
    /**
     * Prefix of the actions AudioCacheService broadcasts; events and await take the part after it.
     */
    private static final String BROADCAST = "melody.ragas.vijay.songs.AudioCache.broadcast.";
    /**
     * Full names, because AudioCacheSaver and AudioCacheLoader send these themselves.
     */
    private static final String SAVER_SAVED = "melody.ragas.vijay.songs.AudioCacheSaver.broadcast.SAVED";
    private static final String LOADER_LOADED = "melody.ragas.vijay.songs.AudioCacheLoader.broadcast.LOADED";

    private final AndroidHost host = new AndroidHost();
    private final LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(host.app);
    /**
     * Every broadcast recorder received, in order. Tests clear it when earlier events would
     * satisfy a later await.
     */
    private final List<Intent> events = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            events.add(intent);
        }
    };
    /**
     * Counts the requests the server answered, to tell a real fetch from a cache hit. It is atomic
     * because the handler runs on the server's own thread.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // The body depends only on the path, so a test can compute what the saved file must
            // contain.
            byte[] body = body(path);
            exchange.getResponseHeaders().set("Content-Type",
                path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Paths containing "missing" get 404, still with a body, to reach FileDownloader's
            // status check.
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // START runs through host.loop before the bind, so the service and its channel exist when
        // the tests begin.
        host.app.startService(action("START"));
        host.loop();
        // The bind reaches the instance that handled START, because AndroidHost keeps one per
        // class.
        service = (AudioCacheService) ((ServiceBinder<?>) host.bind(
            new Intent(host.app, AudioCacheService.class))).getService();
        IntentFilter filter = new IntentFilter(SAVER_SAVED);
        filter.addAction(LOADER_LOADED);
        // The helper services add CATEGORY_DEFAULT to every broadcast, so the filter must list it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // FileDownloader's own actions are left out, so DOWNLOADING and DOWNLOADED here are the
        // service's.
        for (String name : "STATUS_CHANGE ALREADY_IN_CACHE DOWNLOADING DOWNLOADED DELETED SAVED LOADED ERROR".split(" ")) {
            filter.addAction(BROADCAST + name);
        }
        broadcasts.registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // Services are stopped first, while recorder is still registered and the server still
        // answers.
        host.stop();
        broadcasts.unregisterReceiver(recorder);
        server.stop(0);
    }

    private static byte[] body(String path) {
        // Repeats "audio " + path 4000 times; for "/c.mp3" that is 12 characters × 4000 = 48000
        // bytes, several read buffers' worth.
        return ("audio " + path).repeat(4000).getBytes();
    }

    private String url(String path) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }

    /**
     * An explicit intent, because AndroidHost needs a component to find the service.
     */
    private Intent action(String name) {
        return new Intent("melody.ragas.vijay.songs.AudioCache.action." + name)
            .setClass(host.app, AudioCacheService.class);
    }

    private List<Intent> events(String name) {
        List<Intent> found = new ArrayList<>();
        for (Intent event : events) {
            // Matches either a short service action or a full action name, so events("SAVED") and
            // events(SAVER_SAVED) stay apart.
            if (event.getAction().equals(BROADCAST + name) || event.getAction().equals(name)) {
                found.add(event);
            }
        }
        return found;
    }

    /**
     * Returns the first match ever recorded, not the first new one, so tests clear events or count
     * matches when a name repeats.
     */
    private Intent await(String name) throws InterruptedException {
        host.runUntil(() -> !events(name).isEmpty());
        return events(name).get(0);
    }

    /**
     * Writes one item with value 7, state DOWNLOADED, flag true and path "/music/" + key, in the
     * format AudioCacheLoader reads.
     */
    private void writeCache(String filename, String key) throws Exception {
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setValueAndState(key, 7, CacheState.DOWNLOADED);
        cache.setFlag(key, true);
        cache.setPath(key, "/music/" + key);
        try (OutputStream out = host.app.openFileOutput(filename, Context.MODE_PRIVATE)) {
            cache.write(out);
        }
    }

    /**
     * A separate map, so it shows what the file holds regardless of what the service keeps in
     * memory.
     */
    private AudioCacheMap readCache(String filename) throws Exception {
        AudioCacheMap cache = new AudioCacheMap(10, null);
        try (InputStream in = host.app.openFileInput(filename)) {
            cache.read(in);
        }
        return cache;
    }

    /**
     * Looks at global broadcasts, the kind a broadcast PendingIntent sends, which recorder never
     * sees.
     */
    private boolean sent(String action) {
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The channel that the AudioCacheSaver and AudioCacheUpdater notifications name must exist
     * once START has run.
     */
    @Test
    public void startsWithItsChannelAndBindsAsCacheOperations() {
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel("audio_cache"));
        assertTrue(((ServiceBinder<?>) host.bind(new Intent(host.app, AudioCacheService.class)))
            .getService() instanceof CacheOperations);
    }

    @Test
    public void switchCacheLoadsItsFileKeepingEntriesMadeMeanwhileAndReusesARegisteredMap()
        throws Exception {
        writeCache("switched", "saved");
        service.switchCache("switched", false);
        // Set while the load of "switched" is still pending on a worker thread, to show that the
        // loaded items join it rather than replace it.
        service.setItemState("meanwhile", CacheState.QUEUED);
        assertEquals("switched", await("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached("saved"));
        assertTrue(service.hasItem("meanwhile"));
        service.switchCache("unsaved", false);
        service.setItemState("new", CacheState.QUEUED);
        // Switching back with true to a registered name keeps that map's items and brings in
        // "new", which was set under "unsaved".
        service.switchCache("switched", true);
        assertTrue(service.hasItem("saved"));
        assertTrue(service.hasItem("new"));
    }

    @Test
    public void downloadsIntoTheCacheShowingProgressAndSavesAfterTheLast() throws Exception {
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        List<CharSequence> shown = new ArrayList<>();
        IntentFilter progress = new IntentFilter("melody.ragas.vijay.songs.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the download notification's text at each PROGRESS, to learn what it showed while
        // downloading.
        broadcasts.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Notification shows = shadowOf(notifications)
                    .getNotification(R.id.audio_download_notification);
                shown.add(shows.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            }
        }, progress);
        service.switchCache("downloads", false);
        PendingIntent done = PendingIntent.getBroadcast(host.app, 0, new Intent("done"),
            PendingIntent.FLAG_IMMUTABLE);
        String first = url("/a/song.mp3");
        String second = url("/b/song.mp3");
        assertTrue(service.startDownload(first, false, true, done));
        assertTrue(service.download(second));
        // The service's SAVED is the sign that both downloads are over.
        assertEquals("downloads", await("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(2, events("DOWNLOADING").size());
        assertEquals(2, events("DOWNLOADED").size());
        // Both URLs end in song.mp3, so different paths mean the second one was numbered, as
        // allocatePath does for a taken path.
        assertNotEquals(service.getItemPath(first), service.getItemPath(second));
        for (String url : new String[] {first, second}) {
            assertTrue(service.isCached(url));
            assertEquals(CacheState.DOWNLOADED, service.getItem(url).state);
            assertEquals(service.getCacheDirectory(), service.getItemDirectory(url));
            assertArrayEquals(body(url.substring(url.indexOf("/", 7))),
                Files.readAllBytes(new File(service.getItemPath(url)).toPath()));
            assertTrue(shown.contains(new File(service.getItemPath(url)).getName()));
        }
        assertTrue(sent("done"));
        // The foreground ends once no download is left.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cachedUrlIsFetchedAgainOnlyWhenOverwrittenOrItsFileIsGone() throws Exception {
        String url = url("/c.mp3");
        service.download(url);
        await("DOWNLOADED");
        service.download(url);
        assertEquals(url, await("ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(CacheState.READY, service.getItem(url).state);
        // ALREADY_IN_CACHE needed no request, so hits stays at the one from the first download,
        // and the state goes back to READY.
        assertEquals(1, hits.get());
        assertTrue(shadowOf(service).isForegroundStopped());
        // overwrite true fetches again, giving the second hit.
        service.startDownload(url, true, false, null);
        host.runUntil(() -> events("DOWNLOADED").size() == 2);
        // Once the file is gone, the cached flag no longer prevents a fetch, and a third request
        // follows.
        new File(service.getItemPath(url)).delete();
        service.download(url);
        host.runUntil(() -> events("DOWNLOADED").size() == 3);
        assertEquals(3, hits.get());
    }

    @Test
    public void failedDownloadsGiveErrorWithTheirMessage() throws Exception {
        String missing = url("/missing.mp3");
        service.download(missing);
        Intent error = await("ERROR");
        assertEquals(missing, error.getStringExtra(EXTRA + "FILE"));
        // FileDownloader's status check puts "HTTP 404" in the message.
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertEquals(CacheState.ERROR, service.getItem(missing).state);
        events.clear();
        String page = url("/page.html");
        service.download(page);
        // The charset is split off before comparing, so text/html is refused and named in the
        // message.
        assertTrue(await("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheState.ERROR, service.getItem(page).state);
        // No active network makes ConnectivityChecker.isConnected false, and download refuses at
        // once.
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(service.download(url("/offline.mp3")));
    }

    @Test
    public void deleteRemovesTheFileOrReportsThatItCannot() throws Exception {
        String url = url("/e.mp3");
        service.download(url);
        await("DOWNLOADED");
        String path = service.getItemPath(url);
        // DELETED carries the deleted path as TO_PATH; the file goes on a worker thread.
        assertTrue(service.delete(url));
        assertEquals(path, await("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url));
        assertEquals(CacheState.READY, service.getItem(url).state);
        // A directory that is not empty cannot be deleted as a file.
        assertTrue(new File(path, "inside").mkdirs());
        // The flag is set again so the DELETE start has a cached item to remove.
        service.setItemFlag(url, true);
        host.app.startService(action("DELETE").putExtra(EXTRA + "FROM_URI", url));
        // The message names the path FileDeleteTask failed on.
        assertEquals("Unable to delete file " + path,
            await("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void saveCacheSavesOneAtATimeThenRunsTheQueuedLoad() throws Exception {
        service.switchCache("saved", false);
        // No file named "saved" exists yet, so the switch ends in ERROR, awaited here so later
        // waits start after it.
        await("ERROR");
        service.setItemState("k", CacheState.QUEUED);
        // Called directly rather than through host, so none of the three starts runs in between
        // and the saver's start stays queued.
        service.onStartCommand(action("SAVE_CACHE"), 0, 1);
        service.onStartCommand(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved"), 0, 2);
        service.onStartCommand(action("LOAD_CACHE"), 0, 3);
        // One saver start, and the load waits for it.
        assertEquals(1, shadowOf(host.app).getAllStartedServices().size());
        assertEquals(AudioCacheSaver.class.getName(),
            shadowOf(host.app).peekNextStartedService().getComponent().getClassName());
        await("LOADED");
        assertEquals(1, events("SAVED").size());
        // The save ran after "k" was set, so the file has it.
        assertTrue(readCache("saved").hasItem("k"));
        // A name other than the current one writes the current map to that file.
        host.app.startService(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "copy"));
        host.runUntil(() -> events("SAVED").size() == 2);
        assertTrue(readCache("copy").hasItem("k"));
    }

    @Test
    public void loadCacheReadsTheFileBackOrReportsItMissing() throws Exception {
        service.switchCache("loaded", false);
        await("ERROR");
        writeCache("loaded", "song");
        // Without FILENAME, the current cache's file is loaded; it was written after the switch
        // found none.
        host.app.startService(action("LOAD_CACHE"));
        assertEquals("loaded", await("LOADED").getStringExtra(EXTRA + "FILENAME"));
        CacheItem item = service.getItem("song");
        assertEquals("/music/song", item.path);
        // All four fields that writeCache set come back.
        assertEquals(7, item.value);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(item.flag);
        // A load of another name only registers its map, and a later request for it loads again.
        writeCache("another", "theirs");
        Intent another = action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "another");
        events.clear();
        host.app.startService(another);
        await(LOADER_LOADED);
        // Called directly and not looped, so the queued start shows that a second request for
        // "another" starts a new load.
        service.onStartCommand(another, 0, 1);
        assertNotNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void mergeAndDeleteTakesAnotherCacheInAndDeletesItsFile() throws Exception {
        service.switchCache("main", false);
        await("ERROR");
        events.clear();
        service.setItemState("mine", CacheState.QUEUED);
        writeCache("other", "theirs");
        // The loader is started directly, with MERGE_AND_DELETE, once for a name with no file and
        // once for a name with a file.
        for (String filename : new String[] {"absent", "other"}) {
            host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        }
        assertEquals("other", await("LOADED").getStringExtra(EXTRA + "FILENAME"));
        // The merge ends with the file of "other" being deleted, which this waits for.
        host.runUntil(() -> !host.app.getFileStreamPath("other").exists());
        assertTrue(service.hasItem("mine"));
        assertTrue(service.hasItem("theirs"));
        // The missing "absent" is not reported as an error.
        assertTrue(events("ERROR").isEmpty());
        // The service's preferences end with a notfound_ flag set for both names.
        android.content.SharedPreferences flags =
            host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        assertTrue(flags.getBoolean("notfound_other", false));
        assertTrue(flags.getBoolean("notfound_absent", false));
    }

    @Test
    public void downloadForACacheSwitchedAwayIsRecordedInItsFile() throws Exception {
        service.switchCache("before", false);
        PendingIntent done = PendingIntent.getBroadcast(host.app, 0, new Intent("done"),
            PendingIntent.FLAG_IMMUTABLE);
        String url = url("/f.mp3");
        // The download starts for the current cache "before", which is switched away before the
        // download ends.
        service.startDownload(url, false, true, done);
        service.switchCache("after", false);
        String path = await("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        // The file of "before" holds the path that DOWNLOADED carried as TO_PATH, plus the flag
        // and state, while the current map has no item for the URL.
        AudioCacheMap before = readCache("before");
        assertTrue(before.isCached(url));
        assertEquals(path, before.getItemPath(url));
        assertEquals(CacheState.DOWNLOADED, before.getItem(url).state);
        assertFalse(service.hasItem(url));
        // done is still sent although the cache changed.
        assertTrue(sent("done"));
    }

    @Test
    public void itemsAreSetAndEachStateChangeIsBroadcastAndSaved() throws Exception {
        service.switchCache("items", false);
        await("ERROR");
        Intent save = action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        // Nothing has changed since the switch, so ONLY_IF_CHANGED starts no saver.
        service.onStartCommand(save, 0, 1);
        assertNull(shadowOf(host.app).peekNextStartedService());
        // STATUS is given as a CacheState constant name.
        host.app.startService(action("SET_ITEM").putExtra(EXTRA + "FROM_URI", "k")
            .putExtra(EXTRA + "STATUS", "QUEUED").putExtra(EXTRA + "VALUE", 3)
            .putExtra(EXTRA + "FLAG", true));
        Intent change = await("STATUS_CHANGE");
        assertEquals("k", change.getStringExtra(EXTRA + "FILE"));
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals(3, service.getItem("k").value);
        assertTrue(service.isCached("k"));
        // A new key counts as a state change, giving the second STATUS_CHANGE.
        service.setItemValueAndState("n", 5, CacheState.CANCELLED);
        host.runUntil(() -> events("STATUS_CHANGE").size() == 2);
        // The map has now changed, so the same request saves it.
        service.onStartCommand(save, 0, 2);
        assertEquals("items", await("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(5, readCache("items").getItem("n").value);
    }

    @Test
    public void aFullMapDropsItsLeastRecentlyUsedItemAndDeletesItsFile() throws Exception {
        // Size 2 with the service's delete listener, placed straight into currentCache so that
        // evictions report through the service.
        AudioCacheMap cache = new AudioCacheMap(2, service.currentCache.deleteListener);
        service.currentCache = cache;
        File directory = new File(cache.getDirectory());
        directory.mkdirs();
        // After this loop the order is a, b, with a least recently used.
        for (String key : new String[] {"a", "b"}) {
            File file = new File(directory, key);
            assertTrue(file.createNewFile());
            cache.setPath(key, file.getPath());
        }
        // getItem makes "a" most recent, so the order becomes b, a and adding "c" evicts "b".
        service.getItem("a");
        service.setItemState("c", CacheState.QUEUED);
        Intent deleted = await("DELETED");
        // FROM_URI carries the evicted key.
        assertEquals("b", deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(new File(directory, "b").exists());
        assertFalse(service.hasItem("b"));
        assertTrue(service.hasItem("a"));
        // Next "a" goes, and its path is a directory that is not empty.
        File a = new File(directory, "a");
        assertTrue(a.delete() && new File(a, "inside").mkdirs());
        // hasItem did not reorder, so the order is a, c and adding d evicts a.
        service.setItemState("d", CacheState.QUEUED);
        assertEquals("Unable to delete file " + a, await("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void stoppingSavesAChangedCache() throws Exception {
        service.switchCache("stopped", false);
        service.setItemState("k", CacheState.QUEUED);
        // Destroying the service starts AudioCacheSaver for the changed cache. The host has no
        // controllers left, so loop creates the saver fresh.
        host.stop();
        // Uses the full name, because the saver's own SAVED shows the write happened.
        await(SAVER_SAVED);
        assertTrue(readCache("stopped").hasItem("k"));
    }
}
