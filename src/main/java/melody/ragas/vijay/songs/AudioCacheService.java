/*
 * Keeps one in-memory audio cache map for the current cache file, and hands downloading, saving,
 * loading and updating of other cache files to separate services: FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater. Their local broadcasts come back through four inner
 * receivers, which update item states, maintain the pending URL set and re-announce events under
 * this service's own actions. Maps are shared with those services through a static registry keyed
 * by cache file name. The timestamps lastChangeTime and lastSaveTime decide whether a save is due.
 * savingFilename, loadingFilename and pendingLoadFilename stop overlapping saves and loads of one
 * name. onCreate must register the receivers before any result arrives, and each download's
 * foreground start is balanced by onDownloadFinished, which saves and leaves the foreground once
 * the count reaches zero.
 */
package melody.ragas.vijay.songs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import melody.ragas.vijay.songs.CacheItem.CacheState;

/**
 * Item methods from CacheOperations delegate to currentCache, and each returns a neutral value
 * (false, empty string, empty item) or does nothing when no map is held, as after onDestroy.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class AudioCacheService extends Service implements CacheOperations {

    // Name of the cache file that currentCache belongs to, empty until switchCache sets it.
    // Receivers compare a result's AUDIO_CACHE_FILENAME against it to decide whether the result
    // updates the current map.
    String currentFilename = "";
    AudioCacheMap currentCache;
    LocalBroadcastManager broadcastManager;
    private StatusListener listener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    // Number of foreground starts not yet matched by onDownloadFinished, never left below zero.
    private int activeDownloads;
    // URLs with a download in flight. It is set to null whenever it becomes empty, so every reader
    // checks for null first and addPendingUrl recreates it.
    private Set<String> pendingUrls;
    // Name a save is running for, or empty when none. A second save of that name is not started,
    // and a load of it is deferred until the saver reports back.
    private String savingFilename;
    // Name a load is running for, or empty. loadCache ignores a further request for the same name
    // until a loader result clears it.
    private String loadingFilename;
    // A load deferred because its file was being saved. The saver receiver starts it after SAVED,
    // CANCELLED or ERROR.
    private String pendingLoadFilename = "";
    // Millisecond stamps, with changes unsaved while lastChangeTime is later than lastSaveTime.
    // lastSaveTime moves only on a SAVED result for the name being saved.
    private long lastChangeTime;
    private long lastSaveTime;
    // The four receivers are registered once in onCreate and unregistered in onDestroy. The null
    // checks make both steps idempotent.
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    public AudioCacheService() {
        // On success the listener broadcasts DELETED with the name and path. On failure it
        // broadcasts ERROR with a localized message naming the path.
        cacheDeleteListener = (filename, path, success) -> {
            if (success) {
                broadcastDeleted(filename, path);
            } else {
                broadcastErrorMessage(filename,
                    getString(R.string.unable_to_delete_file, path));
            }
        };
        // The map gets only the delete listener here. onCreate attaches the status listener before
        // the service handles work.
        currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
        // Each status change stamps lastChangeTime, so hasUnsavedChanges turns true and the next
        // saveIfChanged starts a save. The STATUS extra carries the enum constant name, which the
        // SET_ITEM handler turns back with CacheState.valueOf.
        cacheStatusListener = (filename, status) -> {
            //--- Note the cache as changed ---
            lastChangeTime = System.currentTimeMillis();
            //--- Broadcast an event for any status change ---
            Intent broadcast = new Intent();
            broadcast.setAction("melody.ragas.vijay.songs.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("melody.ragas.vijay.songs.extra.STATUS", status.name());
            broadcast.putExtra("melody.ragas.vijay.songs.extra.FILE", filename);
            broadcastManager.sendBroadcast(broadcast);
            //--- Also call the interface status change handler ---
            if (listener != null) {
                listener.onStatusChanged(filename, status);
            }
        };
    }

    //=== Private Data ===

    private AudioCacheMap.DeleteListener cacheDeleteListener;
    private StatusListener cacheStatusListener;

    // Capacity used for every AudioCacheMap built in this class: in the constructor, in
    // switchCache and in onCreate.
    static int getDefaultCacheSize() {
        return 1024;
    }

    // The count goes up before startForeground. Every call uses the same notification id, so
    // concurrent downloads share one notification, and only the final onDownloadFinished removes
    // it.
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    // Process-wide registry, so a map put here outlives the service instance that put it.
    // ConcurrentHashMap rejects null keys and values, which is why putCache never passes either.
    private static Map<String, AudioCacheMap> caches = null;

    // A null or empty name is ignored. A null map removes the entry instead of storing null, so
    // putCache("a", null) unregisters "a".
    public static void putCache(String filename, AudioCacheMap map){
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (map != null) {
                caches.put(filename,map);
            } else {
                caches.remove(filename);
            }
        }
    }

    // Sends a download that finished for a cache file other than the current one to
    // AudioCacheUpdater. The source extras are copied first, so the name, key and path put after
    // them override any same-named extras. Nothing is sent unless all three strings are non-empty.
    private void startCacheUpdate(String filename, String url, String path, Intent fromIntent) {
        if (filename != null && !filename.isEmpty()
            && url != null && !url.isEmpty() && path != null && !path.isEmpty()) {
            Intent intent = new Intent("melody.ragas.vijay.songs.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                getApplicationContext(), AudioCacheUpdater.class);
            if (fromIntent != null) {
                intent.putExtras(fromIntent.getExtras());
            }
            intent.putExtra("melody.ragas.vijay.songs.extra.AUDIO_CACHE_FILENAME", filename);
            intent.putExtra("melody.ragas.vijay.songs.extra.KEY", url);
            intent.putExtra("melody.ragas.vijay.songs.extra.PATH", path);
            ContextCompat.startForegroundService(this, intent);
        }
    }

    // Stores the boolean "notfound_" + filename in private preferences named "AudioCacheService".
    // apply writes it in the background. A null or empty name writes nothing.
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences pref = context.
                getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    // The saver intent carries only the file name, so the map is registered under that name just
    // before the saver starts. savingFilename is set before the start so that a repeat request for
    // the same name is refused until a saver result clears it.
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0
            && cache != null && !filename.equals(savingFilename)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            putCache(filename,cache);
            saverIntent.putExtra("melody.ragas.vijay.songs.extra.FILENAME",filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    // Returns null for a null or empty name, or before anything has been registered.
    public static AudioCacheMap getCache(String filename){
        AudioCacheMap ret = null;
        if (filename != null && filename.length() > 0) {
            if (caches != null) {
                ret = caches.get(filename);
            }
        }
        return ret;
    }

    // Handles a loader result flagged MERGE_AND_DELETE. The map loaded under a name other than
    // currentFilename absorbs the current map's entries and becomes the current map, registered
    // under currentFilename. Its source file is deleted in the background, the name is marked not
    // found, and its own registry entry is dropped. Returns false, so that no LOADED broadcast is
    // sent, when the name equals currentFilename or no map is registered for it.
    private boolean mergeAndDelete(String filename){
        boolean result = false;
        if (filename != null && filename.length() > 0
            && !filename.equals(currentFilename)) {
            AudioCacheMap loadedCache = getCache(filename);
            if (loadedCache != null) {
                result = true;
                // The listeners are reattached so that deletions and status changes in the adopted
                // map reach this service.
                loadedCache.deleteListener = cacheDeleteListener;
                loadedCache.statusListener = cacheStatusListener;
                if (loadedCache != currentCache && currentCache != null) {
                    // Merge direction: entries flow from the old current map into loadedCache,
                    // and loadedCache becomes the current map.
                    loadedCache.mergeFrom(currentCache);
                }
                currentCache = loadedCache;
                // Registers the merged map under the current name, so later
                // getCache(currentFilename) calls, and saves that look it up, see the merged
                // entries.
                putCache(currentFilename, currentCache);
                // getFileStreamPath resolves the name inside the app's private files directory.
                File cacheFile = getFileStreamPath(filename);
                final String path = cacheFile.getAbsolutePath();
                if (cacheFile.exists()) {
                    FileDeleteTask deleteTask =
                        new FileDeleteTask((boolean  success) -> {
                    });
                    deleteTask.execute(path);
                }
                markNotFound(this,filename);
                // caches cannot be null here, because loadedCache was just read from it.
                caches.remove(filename);
            }
        }
        return result;
    }

    // Saves the current map under currentFilename only when changes are newer than the last
    // completed save. An empty currentFilename makes startSaving do nothing.
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, currentCache);
        }
    }

    private void broadcastAlreadyInCache(String from, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("melody.ragas.vijay.songs.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("melody.ragas.vijay.songs.extra.FROM_URI", from);
        broadcast.putExtra("melody.ragas.vijay.songs.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    // For example, a change at 1000 and a save at 900 give true. A SAVED result at 1200 makes it
    // false until the next change.
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    //=== Private Methods ===

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so setters on it persist between notifications. startDownload
        // resets only the content text, not the progress set by a PROGRESS broadcast. The channel
        // id "audio_cache" matches the channel onCreate creates on Android O and later.
        if (notificationBuilder == null) {
            final String title = getString(R.string.status_downloading);
            notificationBuilder = new NotificationCompat.Builder
                (getApplicationContext(),"audio_cache")
                .setContentTitle(title)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // Drops the set once empty, so isPending returns false quickly and addPendingUrl starts a
    // fresh set.
    private void removePendingUrl(String url) {
        if (pendingUrls != null) {
            pendingUrls.remove(url);
            if (pendingUrls.isEmpty()) {
                pendingUrls = null;
            }
        }
    }

    // With two downloads the count goes from 2 to 1 with no effect, then from 1 to 0, which saves
    // if changed and calls stopForeground(true) to remove the notification. A count already at or
    // below zero is reset to 0 and still triggers the save and stop.
    private void onDownloadFinished() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    // Takes the text after the last '/', or after the last '\' only when there is no '/'. For
    // example "music/a/b.mp3" gives "b.mp3", "b.mp3" stays unchanged, "dir/" gives "" and null
    // gives "".
    private static String fileNameOf(String path) {
        String filename;
        if (path == null) {
            filename = "";
        } else {
            int slash = path.lastIndexOf('/');
            if (slash < 0) {
                slash = path.lastIndexOf('\\');
            }
            if (slash >= 0) {
                filename = path.substring(slash + 1);
            } else {
                filename = path;
            }
        }
        return filename;
    }

    // ArraySet ignores duplicates, so the DOWNLOADING receiver can add a URL that startDownload
    // already added.
    private void addPendingUrl(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    //=== AudioCache Methods ===

    final void saveCache(String filename) {
        startSaving(filename, currentCache);
    }

    public final void setItemValue(String key, int value) {
        if (currentCache != null) {
            currentCache.setValue(key, value);
        }
    }

    public final void setItemValueAndState(String key, int value, CacheState state) {
        if (currentCache != null) {
            currentCache.setValueAndState(key, value, state);
        }
    }

    final void broadcastDownloaded(String from, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("melody.ragas.vijay.songs.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("melody.ragas.vijay.songs.extra.FROM_URI", from);
        broadcast.putExtra("melody.ragas.vijay.songs.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    public final void setItemState(String key, CacheState state) {
        if (currentCache != null) {
            currentCache.setState(key, state);
        }
    }

    // When no map is registered for the name, a fresh empty map becomes current and is registered,
    // and a load is started to fill it. The old map's entries are not merged in that case. When a
    // map is registered, its listeners are reattached and, if merge is set and it is another
    // object, it absorbs the old current map's entries. currentFilename is assigned last, after
    // loadCache.
    final void switchCache(String filename, boolean merge) {
        AudioCacheMap registeredCache = getCache(filename);
        if (registeredCache == null) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
            currentCache.statusListener = cacheStatusListener;
            putCache(filename, currentCache);
            loadCache(filename);
        } else {
            registeredCache.deleteListener = cacheDeleteListener;
            registeredCache.statusListener = cacheStatusListener;
            if (merge) {
                if (registeredCache != currentCache && currentCache != null) {
                    registeredCache.mergeFrom(currentCache);
                }
            }
            currentCache = registeredCache;
        }
        currentFilename = filename;
    }

    //--- Public API For Downloading ---

    public final boolean startDownload(
        String from,
        boolean overwrite,
        boolean playWhenDownloaded,
        PendingIntent completionIntent) {
        // A URL already in flight returns true without a second start. The method returns true
        // when a download is pending, already cached or started. It returns false when there is no
        // map, the URL is empty, or there is no connectivity.
        if (isPending(from)) {
            return true;
        }
        if (currentCache == null) {
            return false;
        } else if (from == null || from.length() <= 0) {
            return false;
        } else {
            // overwrite skips the cache check entirely. A cached entry counts only while its file
            // still exists on disk.
            boolean alreadyCached = !overwrite && currentCache.isCached(from);
            String path = null;
            if (alreadyCached) {
                path = currentCache.getItemPath(from);
                File file = new File(path);
                alreadyCached = file.exists();
            }
            if (alreadyCached) {
                // Reports an existing file with READY and ALREADY_IN_CACHE instead of downloading
                // it again.
                currentCache.setState(from, CacheState.READY);
                broadcastAlreadyInCache(from, path);
                return true;
            } else {
                if (ConnectivityChecker.isConnected()) {
                    // Foreground starts only when a download is started, so each start is matched
                    // by the onDownloadFinished of its result.
                    startForegroundNotification(getNotificationBuilder()
                            .setContentText("")
                            .build());
                    // QUEUED is set before FileDownloader starts. Its status change stamps
                    // lastChangeTime, so the allocated path below is later saved.
                    currentCache.setState(from, CacheState.QUEUED);
                    File file = new File(currentCache.getDirectory());
                    // Ensures the cache directory exists before a path in it is handed to the
                    // downloader. The boolean result is ignored, so an existing directory is fine.
                    file.mkdirs();
                    // The allocated path is stored in the map, and TO_PATH is read back from the
                    // map, so the downloader and later receivers use the same path.
                    path = currentCache.allocatePath(from);
                    currentCache.setPath(from, path);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("melody.ragas.vijay.songs.extra.FROM_URI", from);
                    intent.putExtra("melody.ragas.vijay.songs.extra.TO_PATH", currentCache.getItemPath(from));
                    intent.putExtra("melody.ragas.vijay.songs.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("melody.ragas.vijay.songs.extra.AUTOPLAY", playWhenDownloaded);
                    // Tags the download with the cache file current at start. If the current file
                    // has changed by the time the result arrives, the receiver sends it to
                    // AudioCacheUpdater instead.
                    intent.putExtra("melody.ragas.vijay.songs.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    intent.putExtra("melody.ragas.vijay.songs.extra.TIMESTAMP", System.currentTimeMillis());
                    if (completionIntent != null) {
                        intent.putExtra("melody.ragas.vijay.songs.extra.AUTOPLAY_INTENT", completionIntent);
                    }
                    intent.putExtra("melody.ragas.vijay.songs.extra.OVERWRITE", false); // overwrite parameter is not passed on
                    ArrayList<String> unacceptables = new ArrayList<>();
                    unacceptables.add("text/html");
                    intent.putStringArrayListExtra(
                            "melody.ragas.vijay.songs.extra.UNACCEPTABLE_MIME_TYPES",
                            unacceptables);
                    startService(intent);
                    // Marked pending only after startService, so a repeat call for this URL
                    // returns true at the top.
                    addPendingUrl(from);
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        } else {
            return "";
        }
    }

    // A null or empty name does nothing. A name that is already loading is ignored. Any other name
    // not being saved starts AudioCacheLoader, records loadingFilename and clears a matching
    // deferred load.
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && filename.equals(savingFilename)) {
            // A load of the file being saved is queued; the saver receiver runs it afterwards.
            pendingLoadFilename = filename;
        } else if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("melody.ragas.vijay.songs.extra.FILENAME",filename);
            loadingFilename = filename;
            startService(loaderIntent);
            if (filename.equals(pendingLoadFilename)) {
                pendingLoadFilename = "";
            }
        }
    }

    final void broadcastDeleted(String from, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("melody.ragas.vijay.songs.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("melody.ragas.vijay.songs.extra.FROM_URI", from);
        broadcast.putExtra("melody.ragas.vijay.songs.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    public final void setItemFlag(String key, boolean flag) {
        if (currentCache != null) {
            currentCache.setFlag(key, flag);
        }
    }

    // Carries an empty FILE and no ERROR_MESSAGE, unlike broadcastErrorMessage.
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("melody.ragas.vijay.songs.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("melody.ragas.vijay.songs.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastErrorMessage(String filename, String error) {
        Intent broadcast = new Intent();
        broadcast.setAction("melody.ragas.vijay.songs.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("melody.ragas.vijay.songs.extra.ERROR_MESSAGE", error);
        broadcast.putExtra("melody.ragas.vijay.songs.extra.FILE", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    final boolean isPending(String url) {
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    // Downloads with no overwrite, no autoplay and no completion intent.
    public final boolean download(String from) {
        return startDownload(from, false, false, null);
    }

    // Returns true whenever there is a map, a non-empty key, connectivity and a cached entry, even
    // if the path is empty and nothing changes. Deletion failures are reported later by broadcast.
    // Every other case returns false, including when offline.
    public final boolean delete(String from) {
        if (currentCache != null) {
            if (from != null && from.length() > 0) {
                if (ConnectivityChecker.isConnected()) {
                    if (currentCache.isCached(from)) {
                        final String path = currentCache.getItemPath(from);
                        if (path != null && path.length() > 0) {
                            File file = new File(path);
                            if (file.exists()) {
                                // The delete runs in the background. Only on success is the entry
                                // unflagged, set READY and announced as DELETED. A failure leaves
                                // the entry as it was and broadcasts an error message.
                                FileDeleteTask deleteTask =
                                    new FileDeleteTask((boolean  success) -> {
                                    if (success) {
                                        currentCache.setFlag(from, false);
                                        currentCache.setState(from, CacheState.READY);
                                        broadcastDeleted(from, path);
                                    } else {
                                        broadcastErrorMessage(from,
                                            getString(R.string.unable_to_delete_file, path));
                                    }
                                });
                                deleteTask.execute(path);
                            } else {
                                // The file is already gone, so the entry is reset directly without
                                // a DELETED broadcast.
                                currentCache.setFlag(from, false);
                                currentCache.setState(from, CacheState.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // Returns CacheItem.empty() rather than null when no map is held.
    public final CacheItem getItem(String key) {
        if (currentCache != null) {
            return currentCache.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean hasItem(String key) {
        if (currentCache != null) {
            return currentCache.hasItem(key);
        } else {
            return false;
        }
    }

    public final boolean isCached(String key) {
        if (currentCache != null) {
            return currentCache.isCached(key);
        } else {
            return false;
        }
    }

    public final String getItemPath(String key) {
        if (currentCache != null) {
            return currentCache.getItemPath(key);
        } else {
            return "";
        }
    }

    public final String getItemDirectory(String key) {
        if (currentCache != null) {
            return currentCache.getItemDirectory(key);
        } else {
            return "";
        }
    }

    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("melody.ragas.vijay.songs.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("melody.ragas.vijay.songs.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    // Used for cancelled saves and cancelled loads alike, so listeners see only the file name.
    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("melody.ragas.vijay.songs.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("melody.ragas.vijay.songs.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    //=== Service Methods ===

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // broadcastManager must be set here before anything broadcasts, since every broadcast
        // helper and the status listener send through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityChecker.setContext(getApplicationContext());
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. This channel is low importance, hidden
        // on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            final int importance = NotificationManager.IMPORTANCE_LOW;
            final String channelName = getString(R.string.audio_manager_notification_channel);
            final NotificationChannel channel = new NotificationChannel(
                "audio_cache",channelName, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or the shared EMPTY map with a fresh one so item calls have a map
        // to write to.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
        }
        currentCache.statusListener = cacheStatusListener;
        // Each filter includes CATEGORY_DEFAULT, which the cooperating services' broadcasts are
        // expected to carry, as this service's own broadcasts do.
        if (downloaderReceiver == null){
            IntentFilter filter = new IntentFilter("melody.ragas.vijay.songs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("melody.ragas.vijay.songs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("melody.ragas.vijay.songs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("melody.ragas.vijay.songs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("melody.ragas.vijay.songs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null){
            IntentFilter filter = new IntentFilter("melody.ragas.vijay.songs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("melody.ragas.vijay.songs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("melody.ragas.vijay.songs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            savingFilename = "";
        }
        if (loaderReceiver == null){
            IntentFilter filter = new IntentFilter("melody.ragas.vijay.songs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("melody.ragas.vijay.songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("melody.ragas.vijay.songs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("melody.ragas.vijay.songs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("melody.ragas.vijay.songs.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("melody.ragas.vijay.songs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("melody.ragas.vijay.songs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so that save's result is no longer
        // received here. savingFilename is cleared first, so startSaving does not refuse the final
        // save as a duplicate.
        if (downloaderReceiver != null){
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null){
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null){
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Starts a last save if changes are newer than the last completed save. The map stays in
        // the static registry even though currentCache is set to null below.
        saveIfChanged();
        if (currentCache != null) {
            // Detaching the listeners stops the map, which may still be reachable through the
            // registry, from calling back into a destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    // Dispatches on the intent action and ignores unknown actions. START_NOT_STICKY means the
    // system does not recreate the service after killing it just to redeliver nothing.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("melody.ragas.vijay.songs.AudioCache.action.START")) {
            // nothing to do on start
        } else if (action.equals("melody.ragas.vijay.songs.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("melody.ragas.vijay.songs.extra.FILENAME");
            // Without a FILENAME extra, the save targets currentFilename. If both are empty,
            // startSaving ignores the request.
            if ((filename == null || filename.length() == 0) &&
                currentFilename != null &&
                currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean doSave = true;
            // With ONLY_IF_CHANGED true, a change at 500 and a save at 700 skip the save. Without
            // the extra, a save is always requested.
            if (
                intent.getBooleanExtra("melody.ragas.vijay.songs.extra.ONLY_IF_CHANGED", false) &&
                    !hasUnsavedChanges()
                ) {
                doSave = false;
            }
            if (doSave) {
                saveCache(filename);
            }
        } else if (action.equals("melody.ragas.vijay.songs.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("melody.ragas.vijay.songs.extra.FILENAME");
            // Falls back to currentFilename in the same way as SAVE_CACHE.
            if ((filename == null || filename.length() == 0)
                && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadCache(filename);
        } else if (action.equals("melody.ragas.vijay.songs.AudioCache.action.SET_ITEM")) {
            // Sets the item named by FROM_URI from the extras it carries, each only when present.
            String key = intent.getStringExtra("melody.ragas.vijay.songs.extra.FROM_URI");
            if (intent.hasExtra("melody.ragas.vijay.songs.extra.VALUE")) {
                setItemValue(key, intent.getIntExtra("melody.ragas.vijay.songs.extra.VALUE", 0));
            }
            if (intent.hasExtra("melody.ragas.vijay.songs.extra.FLAG")) {
                setItemFlag(key, intent.getBooleanExtra("melody.ragas.vijay.songs.extra.FLAG", false));
            }
            if (intent.hasExtra("melody.ragas.vijay.songs.extra.STATUS")) {
                // A STATUS string that is not a CacheState constant name makes valueOf throw
                // IllegalArgumentException.
                setItemState(key, CacheState.valueOf(
                    intent.getStringExtra("melody.ragas.vijay.songs.extra.STATUS")));
            }
        } else if (action.equals("melody.ragas.vijay.songs.AudioCache.action.DOWNLOAD")) {
            // Missing booleans default to false, and a missing AUTOPLAY_INTENT is null, which
            // startDownload accepts.
            String uri = intent.getStringExtra("melody.ragas.vijay.songs.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("melody.ragas.vijay.songs.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("melody.ragas.vijay.songs.extra.AUTOPLAY",false);
            PendingIntent playIntent = intent.getParcelableExtra("melody.ragas.vijay.songs.extra.AUTOPLAY_INTENT");
            startDownload(uri,overwrite,autoplay,playIntent);
        } else if (action.equals("melody.ragas.vijay.songs.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("melody.ragas.vijay.songs.extra.FROM_URI");
            delete(uri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    //=== Broadcast Receiver Classes

    public class FileDownloaderReceiver  extends BroadcastReceiver {
        /**
         * Handles the five FileDownloader actions. A result is applied to currentCache when it is
         * tagged with the current file name, or when the current map already holds the URL under
         * another tag.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastAction = intent.getAction();
            String filename = intent.getStringExtra("melody.ragas.vijay.songs.extra.AUDIO_CACHE_FILENAME");
            // A null tag is never current, so such a result counts only if the current map holds
            // the URL.
            final boolean isCurrent = filename != null && filename.equals(currentFilename);
            if ("melody.ragas.vijay.songs.FileDownloader.broadcast.DOWNLOADING".equals(broadcastAction)) {
                String uri = intent.getStringExtra("melody.ragas.vijay.songs.extra.FROM_URI");
                if (uri != null && uri.length() > 0
                    && (isCurrent || currentCache.hasItem(uri))) {
                    String path = intent.getStringExtra("melody.ragas.vijay.songs.extra.TO_PATH");
                    currentCache.setState(uri, CacheState.DOWNLOADING);
                    // Re-adding the URL is harmless, because ArraySet keeps one copy.
                    addPendingUrl(uri);
                    //--- Send our own broadcast ---
                    Intent broadcast = new Intent();
                    broadcast.setAction("melody.ragas.vijay.songs.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("melody.ragas.vijay.songs.extra.FROM_URI", uri);
                    broadcast.putExtra("melody.ragas.vijay.songs.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            if ("melody.ragas.vijay.songs.FileDownloader.broadcast.DOWNLOADED".equals(broadcastAction)) {
                String uri = intent.getStringExtra("melody.ragas.vijay.songs.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || currentCache.hasItem(uri)) {
                        String path = intent.getStringExtra("melody.ragas.vijay.songs.extra.TO_PATH");
                        // Flags the item as present on disk and moves it to DOWNLOADED. Both calls
                        // fire status listeners that stamp lastChangeTime.
                        currentCache.setFlag(uri, true);
                        currentCache.setState(uri, CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("melody.ragas.vijay.songs.extra.AUTOPLAY",false)) {
                            PendingIntent playIntent =
                                intent.getParcelableExtra("melody.ragas.vijay.songs.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    // A CanceledException means the requester already cancelled
                                    // the PendingIntent, so autoplay is silently skipped.
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Pending status is read before removePendingUrl clears it, so
                        // onDownloadFinished runs only for a download this service counted as
                        // current or pending.
                        boolean isPending = isCurrent || isPending(uri);
                        removePendingUrl(uri);
                        //--- Send our own broadcast ---
                        broadcastDownloaded(uri, path);
                        if (isPending) {
                            onDownloadFinished();
                        }
                    }
                    // A result for another cache file is handed to AudioCacheUpdater. When the
                    // current map also holds the key, both this branch and the one above run, and
                    // as the play intent was sent above, AUTOPLAY is passed on as false. Otherwise
                    // the original extras are copied so the AUTOPLAY values reach the updater's
                    // SAVED broadcast.
                    if (!isCurrent) {
                        String path = intent.getStringExtra("melody.ragas.vijay.songs.extra.TO_PATH");
                        startCacheUpdate(filename, uri, path, currentCache.hasItem(uri)
                            ? new Intent(intent).putExtra("melody.ragas.vijay.songs.extra.AUTOPLAY", false)
                            : intent);
                    }
                }
            }
            if ("melody.ragas.vijay.songs.FileDownloader.broadcast.PROGRESS".equals(broadcastAction)) {
                String uri = intent.getStringExtra("melody.ragas.vijay.songs.extra.FROM_URI");
                if (uri != null && uri.length() > 0
                    && (isCurrent || currentCache.hasItem(uri))) {
                    // Missing byte counts default to 0. The counts are narrowed to int for
                    // setProgress, which keeps them exact only up to Integer.MAX_VALUE.
                    long progress = intent.getLongExtra("melody.ragas.vijay.songs.extra.PROGRESS_BYTES", 0);
                    long length = intent.getLongExtra("melody.ragas.vijay.songs.extra.TOTAL_BYTES", 0);
                    final String title;
                    String path = intent.getStringExtra("melody.ragas.vijay.songs.extra.TO_PATH");
                    // The notification shows the last segment of the target path, for example
                    // "b.mp3" for "music/a/b.mp3", or nothing when there is no path.
                    if (path != null) {
                        title = fileNameOf(path);
                    } else {
                        title = "";
                    }
                    NotificationCompat.Builder builder = getNotificationBuilder()
                        .setContentText(title)
                        .setProgress((int) length, (int) progress, false);
                    Notification notification = builder.build();
                    // Uses the same id as startForeground, so the running foreground notification
                    // is updated in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("melody.ragas.vijay.songs.FileDownloader.broadcast.CANCELLED".equals(broadcastAction)) {
                String uri = intent.getStringExtra("melody.ragas.vijay.songs.extra.FROM_URI");
                if (uri != null && uri.length() > 0
                    && (isCurrent || currentCache.hasItem(uri))) {
                    // The state changes whenever the result matches. The foreground count drops
                    // only for a download that is current or still pending.
                    currentCache.setState(uri, CacheState.CANCELLED);
                    if (isCurrent || isPending(uri)) {
                        removePendingUrl(uri);
                        onDownloadFinished();
                    }
                }
            }
            if ("melody.ragas.vijay.songs.FileDownloader.broadcast.ERROR".equals(broadcastAction)) {
                String uri = intent.getStringExtra("melody.ragas.vijay.songs.extra.FROM_URI");
                if (uri != null && uri.length() > 0
                    && (isCurrent || currentCache.hasItem(uri))) {
                    // The ERROR state stamps lastChangeTime, so the failure is kept by the next
                    // save.
                    currentCache.setState(uri, CacheState.ERROR);
                    String message = intent.getStringExtra("melody.ragas.vijay.songs.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        // The message travels in ERROR_MESSAGE, with FILE the item's key.
                        broadcastErrorMessage(uri, message);
                    } else {
                        // With no message, the broadcast carries only an empty FILE extra.
                        broadcastError();
                    }
                    if (isCurrent || isPending(uri)) {
                        removePendingUrl(uri);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver  extends BroadcastReceiver {
        /**
         * Acts only on results for the name currently being saved, so results for other names are
         * ignored. Every outcome clears savingFilename and then starts any load that was deferred
         * behind the save.
         */
        @SuppressWarnings("Duplicates")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("melody.ragas.vijay.songs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("melody.ragas.vijay.songs.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Stamping lastSaveTime makes hasUnsavedChanges false until the next status
                    // change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcast = new Intent();
                    broadcast.setAction("melody.ragas.vijay.songs.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("melody.ragas.vijay.songs.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        // savingFilename is already empty, so loadCache starts the loader now. The
                        // deferred name is cleared afterwards even if loadCache ignored it because
                        // a load of that name was running.
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("melody.ragas.vijay.songs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("melody.ragas.vijay.songs.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("melody.ragas.vijay.songs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("melody.ragas.vijay.songs.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver  extends BroadcastReceiver {
        /**
         * MERGE_AND_DELETE results merge a loaded file into the current map and are never treated
         * as an ordinary load. The other results are matched against loadingFilename or
         * currentFilename.
         */
        @SuppressWarnings("Duplicates")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("melody.ragas.vijay.songs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("melody.ragas.vijay.songs.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("melody.ragas.vijay.songs.extra.MERGE_AND_DELETE",false)) {
                        if (mergeAndDelete(filename)) {
                            // The merged map is newer than any saved copy, so the change stamp
                            // makes the next saveIfChanged write it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // The loaded map, if it is another object, absorbs whatever was set on the
                        // placeholder map while loading, and then becomes the current map.
                        switchCache(filename, true);
                        if (filename.equals(pendingLoadFilename)) {
                            pendingLoadFilename = "";
                        }
                        // Stamped so the merged result is saved even if no item changes
                        // afterwards.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename)) {
                        // A load of another name only registers its map; the next load may start.
                        loadingFilename = "";
                    }
                }
            } else if ("melody.ragas.vijay.songs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("melody.ragas.vijay.songs.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("melody.ragas.vijay.songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("melody.ragas.vijay.songs.extra.FILENAME");
                // For a merge, a missing file is only recorded as not found and no error is
                // broadcast. For an ordinary load, ERROR is broadcast only when the name matches
                // the running load.
                if (intent.getBooleanExtra("melody.ragas.vijay.songs.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("melody.ragas.vijay.songs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("melody.ragas.vijay.songs.extra.FILENAME");
                // Loader errors during a merge are dropped without clearing loadingFilename.
                if (!intent.getBooleanExtra("melody.ragas.vijay.songs.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver  extends BroadcastReceiver {
        /**
         * Handles AudioCacheUpdater results for downloads tagged with a non-current cache file.
         * The extras arrive as startCacheUpdate forwarded them, including the AUTOPLAY values.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("melody.ragas.vijay.songs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("melody.ragas.vijay.songs.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("melody.ragas.vijay.songs.extra.PATH");
                    // AUTOPLAY was forced to false when the downloader receiver had already sent
                    // the play intent, so the intent is not sent twice.
                    if (intent.getBooleanExtra("melody.ragas.vijay.songs.extra.AUTOPLAY",false)) {
                        PendingIntent playIntent =
                            intent.getParcelableExtra("melody.ragas.vijay.songs.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // DOWNLOADED is broadcast in both branches. Only a URL this service still
                    // counts as pending also ends its foreground share.
                    if (isPending(key)) {
                        removePendingUrl(key);
                        //--- Send our own broadcast ---
                        broadcastDownloaded(key, path);
                        onDownloadFinished();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("melody.ragas.vijay.songs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update sends no broadcast of its own. It only releases a pending URL
                // and its foreground count.
                String key = intent.getStringExtra("melody.ragas.vijay.songs.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePendingUrl(key);
                        onDownloadFinished();
                    }
                }
            } else if ("melody.ragas.vijay.songs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // An update error is handled like a cancellation: no broadcast, only pending
                // cleanup.
                String key = intent.getStringExtra("melody.ragas.vijay.songs.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePendingUrl(key);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

}
