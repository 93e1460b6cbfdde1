/*
 * Keeps an in-memory audio cache map keyed by URL for one named cache file, and runs downloads,
 * loads, saves and cross-file updates by starting helper services and reacting to their local
 * broadcasts. Requests come in through the CacheBinding methods or onStartCommand actions.
 * download() starts a FileDownloader, counts the download in activeDownloads, records its URL in
 * pendingUrls and holds a foreground notification. The receivers below update status, release the
 * count and, when it reaches zero, save if changed and leave the foreground. Loader and saver
 * results are accepted only when their file name matches loadingFileName or savingFileName. Status
 * changes stamp lastChangeTime, which hasUnsavedChanges() compares against lastSaveTime.
 */
package com.dev.app.amal.mahire;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves bound clients through CacheBinding and started clients through onStartCommand. Both paths
 * act on the same cacheMap, while the static cacheMaps registry is shared by every instance in the
 * process.
 */
public class AudioCacheService extends Service implements CacheBinding {

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts when a finished
     * download belongs to a cache file other than the current one. On SAVED it always rebroadcasts
     * the download. On CANCELLED or ERROR it only releases the download's slot.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dev.app.amal.mahire.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.dev.app.amal.mahire.extra.KEY");
                final String path = intent.getStringExtra("com.dev.app.amal.mahire.extra.PATH");
                // A result without a key is ignored completely, including its autoplay request.
                if (key != null && key.length() > 0) {
                    final boolean autoplay = intent.getBooleanExtra(ARG_AUTOPLAY, false);
                    // The autoplay PendingIntent is fired before the bookkeeping. A cancelled
                    // PendingIntent is swallowed so the slot below is still released.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(ARG_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Only a pending key holds a slot in activeDownloads. Decrementing for a
                    // non-pending key could drop the count to zero while another download still
                    // runs, which would stop the foreground early.
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            // The set is reset to null once empty. isPending() treats null as
                            // empty, and addPending() creates it again.
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        // The count is clamped at zero so a duplicate result cannot push it
                        // negative. When the last download ends, pending changes are saved and
                        // stopForeground(true) also removes the progress notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.dev.app.amal.mahire.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.dev.app.amal.mahire.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.dev.app.amal.mahire.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.dev.app.amal.mahire.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles lifecycle broadcasts from FileDownloader. A broadcast is acted on only when its
     * AUDIO_CACHE_FILENAME extra equals the current file, or when the URL already has an entry in
     * the current map. The one exception is DOWNLOADED, which can also forward the result to the
     * file it was started for.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.dev.app.amal.mahire.extra.AUDIO_CACHE_FILENAME");
            // download() stamps currentFileName into this extra. So isCurrentFile is true when the
            // download was requested while the same cache file was current.
            final boolean isCurrentFile = filename != null && filename.equals(currentFileName);
            // Marks the item DOWNLOADING and adds it to the pending set, where a URL already added
            // by download() is kept only once. It then rebroadcasts under this service's own
            // action.
            if ("com.dev.app.amal.mahire.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra(ARG_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.hasEntry(fromUri))) {
                    final String toPath = intent.getStringExtra(ARG_TO_PATH);
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPending(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            // This is a separate if rather than an else-if, but an action string can match only
            // one of these names, so the branches stay exclusive.
            if ("com.dev.app.amal.mahire.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra(ARG_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.hasEntry(fromUri)) {
                        final String toPath = intent.getStringExtra(ARG_TO_PATH);
                        // The item is marked available before its status becomes DOWNLOADED.
                        cacheMap.setAvailable(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        final boolean autoplay = intent.getBooleanExtra(ARG_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(ARG_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // This must be read before the removal below, which would make isPending()
                        // false. A download for the current file counts as holding a slot even if
                        // its URL is no longer in the set.
                        boolean hadPending = isCurrentFile || isPending(fromUri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (hadPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download started under another cache file is handed to AudioCacheUpdater
                    // so that file records it. When the URL also has an entry here, both this
                    // branch and the one above run, so both files are updated.
                    if (!isCurrentFile) {
                        final String toPath = intent.getStringExtra(ARG_TO_PATH);
                        if (filename != null && filename.length() > 0 &&
                                fromUri != null && fromUri.length() > 0 &&
                                toPath != null && toPath.length() > 0) {
                            Intent startIntent = new Intent(
                                    "com.dev.app.amal.mahire.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class
                            );
                            if (intent != null) {
                                // All of the downloader's extras, such as autoplay, are copied
                                // first. The three explicit extras below then overwrite or add the
                                // filename, key and path that the updater's broadcasts carry back.
                                startIntent.putExtras(intent.getExtras());
                            }
                            startIntent.putExtra("com.dev.app.amal.mahire.extra.AUDIO_CACHE_FILENAME", filename);
                            startIntent.putExtra("com.dev.app.amal.mahire.extra.KEY", fromUri);
                            startIntent.putExtra("com.dev.app.amal.mahire.extra.PATH", toPath);
                            // On API 26 and later, ContextCompat uses startForegroundService;
                            // below that it uses startService.
                            ContextCompat.startForegroundService(AudioCacheService.this, startIntent);
                        }
                    }
                }
            } else if ("com.dev.app.amal.mahire.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra(ARG_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.hasEntry(fromUri))) {
                    final long progressBytes = intent.getLongExtra("com.dev.app.amal.mahire.extra.PROGRESS_BYTES", 0);
                    final long totalBytes = intent.getLongExtra("com.dev.app.amal.mahire.extra.TOTAL_BYTES", 0);
                    String filename_toGo = "";
                    final String toPath = intent.getStringExtra(ARG_TO_PATH);
                    if (toPath != null) {
                        // Keeps only the last path segment and tries '/' before '\\'. For example,
                        // "/data/audio/a.mp3" gives "a.mp3", a path with no separator is shown
                        // whole, and a null path leaves the text empty.
                        int last_slash = toPath.lastIndexOf('/');
                        if (last_slash < 0) {
                            last_slash = toPath.lastIndexOf('\\');
                        }
                        if (last_slash >= 0) {
                            filename_toGo = toPath.substring(last_slash + 1);
                        } else {
                            filename_toGo = toPath;
                        }
                    }
                    // The shared builder keeps this text afterwards, which is why download()
                    // resets it to "". The byte counts are passed to setProgress as max and
                    // current value, with indeterminate off.
                    Notification notification = getNotificationBuilder().setContentText(filename_toGo)
                                                                        .setProgress((int) totalBytes, (int) progressBytes, false)
                                                                        .build();
                    // Uses the same id as startForeground in download(), so the foreground
                    // notification is updated in place instead of a second one appearing.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.dev.app.amal.mahire.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra(ARG_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.hasEntry(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    if (isCurrentFile || isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.dev.app.amal.mahire.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra(ARG_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.hasEntry(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    final String errorMessage = intent.getStringExtra(ARG_ERROR_MESSAGE);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorFor(fromUri, errorMessage);
                    } else {
                        broadcastError();
                    }
                    if (isCurrentFile || isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Results for a file other than savingFileName are ignored.
     * Every accepted outcome clears savingFileName, so a later save of the same file is not
     * dropped as a duplicate, and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Only a successful save moves lastSaveTime. After a cancel or error,
            // hasUnsavedChanges() stays true and the next saveIfChanged() tries again.
            if ("com.dev.app.amal.mahire.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra(ARG_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    // Records when the save started, so a status change made while it ran still
                    // counts as unsaved.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFileName = "";
                    // nextFileName holds a load deferred until the running save finishes. It is
                    // cleared once that load has started.
                    if (nextFileName != null && nextFileName.length() > 0) {
                        startLoader(nextFileName);
                        nextFileName = "";
                    }
                }
            } else if ("com.dev.app.amal.mahire.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(ARG_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        startLoader(nextFileName);
                        nextFileName = "";
                    }
                }
            } else if ("com.dev.app.amal.mahire.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(ARG_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        startLoader(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results, both for plain loads started by startLoader() and for
     * merge loads started by mergeCache(). Merge loads carry ARG_MERGE_AND_DELETE and never touch
     * loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dev.app.amal.mahire.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra(ARG_FILENAME);
                if (filename != null && filename.length() > 0) {
                    // The merge path returns early and so never calls switchTo() or clears
                    // loadingFileName. mergeCache() never set that field.
                    final boolean mergeAndDelete = intent.getBooleanExtra(ARG_MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        boolean merged = false;
                        // Merging the current file into itself is skipped.
                        if (filename.length() > 0 && !filename.equals(currentFileName)) {
                            // The map to merge is looked up in the registry under the merged
                            // file's name. If none is registered there, nothing changes and no
                            // broadcast is sent.
                            final AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                map.deleteListener = deleteListener;
                                map.statusCallback = statusListener;
                                // The current entries are merged into the loaded map, and the
                                // loaded map then becomes current. The identity check keeps a map
                                // from being merged into itself.
                                if (map != cacheMap && cacheMap != null) {
                                    map.mergeMap(cacheMap);
                                }
                                cacheMap = map;
                                // Re-registering under the current name makes later
                                // getCacheMap(currentFileName) and switchTo() calls find the
                                // merged map.
                                registerCacheMap(currentFileName, cacheMap);
                                // Delete the file
                                final File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(deleted -> { });
                                    deleteTask.execute(path);
                                }
                                // The flag is read by mergeCache(), so a file already merged and
                                // deleted is not requested again.
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                merged = true;
                            }
                        }
                        // Stamping lastChangeTime marks the merged map as unsaved. The LOADED
                        // broadcast carries the merged file's name, not the current one.
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                        return;
                    }
                    // A plain load is applied only if its file is still current. A load for a file
                    // the service has switched away from is otherwise ignored.
                    if (filename.equals(currentFileName)) {
                        // By this point a map is registered under filename, so switchTo() takes
                        // its existing-map branch. If that registered map differs from cacheMap,
                        // the in-memory entries are merged into it before it becomes current.
                        switchTo(filename, true);
                        if (filename.equals(nextFileName)) {
                            nextFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    }
                }
            } else if ("com.dev.app.amal.mahire.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(ARG_FILENAME);
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.dev.app.amal.mahire.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra(ARG_FILENAME);
                final boolean mergeAndDelete = intent.getBooleanExtra(ARG_MERGE_AND_DELETE, false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.dev.app.amal.mahire.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(ARG_FILENAME);
                final boolean mergeAndDelete = intent.getBooleanExtra(ARG_MERGE_AND_DELETE, false);
                if (!mergeAndDelete && filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    private final static String ARG_FILENAME = "com.dev.app.amal.mahire.extra.FILENAME";

    /**
     * Maps each cache file name to its map. Because the field is static, it outlives any single
     * service instance in the process. It is created on first registration as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * A null map removes the entry for filename, and a null or empty name is ignored.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, for an unknown name, or before anything has been
     * registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * currentFileName is "" until a cache file is chosen. loadingFileName and savingFileName name
     * the load or save in flight and are "" when idle. nextFileName names a load deferred until
     * the running save finishes.
     */
    private String currentFileName = "",
                   loadingFileName,
                   savingFileName,
                   nextFileName = "";

    /**
     * Local broadcasts are delivered only within this app's process.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Counts downloads started by download() whose result has not yet arrived. It never goes below
     * zero, and when it returns to zero the service saves if changed and leaves the foreground.
     */
    private int activeDownloads;

    /**
     * Wall-clock times of the last status change, of the start of the last completed save and of
     * the start of the running save. See hasUnsavedChanges().
     */
    private long lastChangeTime,
                 lastSaveTime,
                 saveStartTime;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * URLs with a download in flight, or null when there are none. download() returns true at once
     * for a URL found here, so a repeated request starts no second download.
     */
    private Set<String> pendingUrls;

    /**
     * Notified after the status broadcast whenever it is set.
     */
    private CacheBinding.StatusCallback listener;

    /**
     * Handed to every map this service makes current. It reports a map's file deletions as
     * DELETED, or as an error carrying the localized message.
     */
    private AudioCacheMap.DeleteListener deleteListener = (url, filename, deleted) -> {
        if (deleted) {
            broadcastDeleted(url, filename);
        } else {
            broadcastErrorFor(url, getString(R.string.unable_to_delete_file, filename));
        }
    };

    /**
     * Created at field initialization, before onCreate, which attaches its statusCallback.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Each status change marks the cache unsaved, then broadcasts the change, then forwards it to
     * listener.
     */
    private CacheBinding.StatusCallback statusListener = (url, status) -> {
        lastChangeTime = System.currentTimeMillis();
        broadcastStatusChange(url, status);
        if (listener != null) {
            listener.onStatus(url, status);
        }
    };

    /**
     * Used wherever the last download ends and in onDestroy. With no change since the last
     * completed save, no saver is started.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Writes "notfound_" + filename into the private "AudioCacheService" preferences, which is the
     * key mergeCache() reads. apply() commits the write in the background.
     */
    @SuppressWarnings("SameParameterValue")
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Built lazily and shared by the foreground notification and by the progress updates.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Ignores a request for the file already being saved. The intent carries only the file name,
     * so the map is registered under that name first. saveStartTime is stamped when the request is
     * sent, not when the save ends.
     */
    private void startSaver(final String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null) {
            if (!filename.equals(savingFileName)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                registerCacheMap(filename, map);
                intent.putExtra(ARG_FILENAME, filename);
                savingFileName = filename;
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(AudioCacheService.this, intent);
            }
        }
    }

    /**
     * With no registered map for filename, a fresh empty map is installed and loaded from the
     * file. In both cases the old map is merged in only when loadFirst is true.
     */
    private void switchTo(String filename, boolean loadFirst) {
        // A registry hit means the file's map is already in memory, so no load is needed.
        AudioCacheMap newMap = getCacheMap(filename);
        final boolean newMapIsNew = (newMap == null);
        if (newMapIsNew) {
            final AudioCacheMap oldMap = cacheMap;
            // The fresh map gets statusListener here. Its deleteListener comes from the
            // constructor.
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusCallback = statusListener;
            if (loadFirst && oldMap != null) {
                cacheMap.mergeMap(oldMap);
            }
            // The map is registered before the loader starts so the file's name resolves to it
            // from then on.
            registerCacheMap(filename, cacheMap);
            startLoader(filename);
        } else {
            newMap.deleteListener = deleteListener;
            newMap.statusCallback = statusListener;
            // Merging is skipped when the registered map is already current, so a map is never
            // merged into itself.
            if (loadFirst && cacheMap != null && newMap != cacheMap) {
                newMap.mergeMap(cacheMap);
            }
            cacheMap = newMap;
        }
        // The current name is updated last, in both branches.
        currentFileName = filename;
    }

    /**
     * For example, with a change at 100, a save started at 200 and a further change at 250, a
     * SAVED result sets lastSaveTime to 200. Since 250 > 200, the method still reports unsaved
     * changes.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    private final static String CHANNEL_ID = "audio_cache";

    /**
     * The builder is created once. Callers set their own content text on it, and that text stays
     * until the next caller changes it.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                        .setContentTitle(getString(R.string.status_downloading))
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setTicker("")
                        .setOnlyAlertOnce(true)
                        .setOngoing(true)
                        .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Always saves from the current cacheMap, whatever filename is given.
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Backed by an ArraySet, so adding a URL that is already pending changes nothing.
     */
    private void addPending(String url) {
        if (pendingUrls == null) {
            pendingUrls = new android.support.v4.util.ArraySet<>();
        }
        pendingUrls.add(url);
    }

    public AudioCacheService() {
        super();
    }

	@Override
	public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate(){
		super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        // Initialized here so that it precedes the isNetworkAvailable() calls in download() and
        // deleteCache().
        NetworkUtils.init(this);
        final String CHANNEL_ID = "audio_cache";
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. This one is low importance, hidden on the
        // lock screen, and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String CHANNEL_NAME = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel =
                    new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,
                                            NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map, or the shared AudioCacheMap.EMPTY instance, with a fresh map
        // that this service owns.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        // Without this callback, status changes would not mark the cache unsaved and would not be
        // broadcast.
        cacheMap.statusCallback = statusListener;
        // Each receiver is registered at most once. The matching null assignments in onDestroy
        // allow a later registration.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dev.app.amal.mahire.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.dev.app.amal.mahire.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.dev.app.amal.mahire.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.dev.app.amal.mahire.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.dev.app.amal.mahire.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dev.app.amal.mahire.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.dev.app.amal.mahire.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.dev.app.amal.mahire.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // An empty name means no save is in flight, so the first startSaver() call is not
                // dropped as a duplicate.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dev.app.amal.mahire.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.dev.app.amal.mahire.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.dev.app.amal.mahire.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.dev.app.amal.mahire.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // An empty name means no load is in flight, so the first startLoader() call is not
                // dropped as a duplicate.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dev.app.amal.mahire.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.dev.app.amal.mahire.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.dev.app.amal.mahire.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
	}

	@Override
	public void onDestroy(){
        // Receivers are unregistered first so that no result handler runs on a service being torn
        // down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Starts a final save if there are unsaved changes. The saver reports back to receivers
        // that are already gone, so its result is not seen here.
        saveIfChanged();
        // The map may stay reachable through the static registry. Detaching both callbacks stops
        // it from calling back into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusCallback = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
		super.onDestroy();
	}

	public void onLowMemory(){
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action. Unknown actions do nothing.
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // Do nothing
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(ARG_FILENAME);
            // A missing or empty filename falls back to the current file. If there is no current
            // file either, startSaver() ignores the empty name.
            if ((filename == null || filename.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            final boolean only_if_changed = intent.getBooleanExtra(ARG_ONLY_IF_CHANGED, false);
            // With ARG_ONLY_IF_CHANGED set, the save runs only if something changed since the last
            // completed save. Without it, the save always runs.
            if (!only_if_changed || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(ARG_FILENAME);
            if ((filename == null || filename.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // Reloads the named file, or the current one when none is named. A load already in
            // flight for that name is not repeated.
            startLoader(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // Do nothing
        } else if (action.equals(ACTION_DOWNLOAD)) {
            final String url = intent.getStringExtra(ARG_FROM_URI);
            final boolean overwrite = intent.getBooleanExtra(ARG_OVERWRITE, false);
            final boolean autoplay = intent.getBooleanExtra(ARG_AUTOPLAY, false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra(ARG_AUTOPLAY_INTENT);
            // Has the same effect as a bound download() call, including the duplicate and
            // already-cached checks.
            download(url, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            final String url = intent.getStringExtra(ARG_FROM_URI);
            deleteCache(url);
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start intents arrive.
        return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent){
		super.onTaskRemoved(rootIntent);
    }

	@Override
	public boolean onUnbind(Intent intent){
		// Returning true makes the system call onRebind when clients bind again.
		return true;
	}

    /**
     * Public action and extra names used by clients to start this service and to read its
     * broadcasts.
     */
    public final static String
        ACTION_START = "com.dev.app.amal.mahire.AudioCache.action.START",
        ACTION_LOAD_CACHE = "com.dev.app.amal.mahire.AudioCache.action.LOAD_CACHE",
        ACTION_SAVE_CACHE = "com.dev.app.amal.mahire.AudioCache.action.SAVE_CACHE",
        ACTION_SET_ITEM = "com.dev.app.amal.mahire.AudioCache.action.SET_ITEM",
        ACTION_DOWNLOAD = "com.dev.app.amal.mahire.AudioCache.action.DOWNLOAD",
        ACTION_DELETE = "com.dev.app.amal.mahire.AudioCache.action.DELETE",

        ARG_FROM_URI = "com.dev.app.amal.mahire.extra.FROM_URI",
        ARG_MERGE_AND_DELETE = "com.dev.app.amal.mahire.extra.MERGE_AND_DELETE",
        ARG_ONLY_IF_CHANGED = "com.dev.app.amal.mahire.extra.ONLY_IF_CHANGED",
        ARG_OVERWRITE = "com.dev.app.amal.mahire.extra.OVERWRITE",

        ARG_AUTOPLAY_INTENT = "com.dev.app.amal.mahire.extra.AUTOPLAY_INTENT",
        ARG_AUTOPLAY = "com.dev.app.amal.mahire.extra.AUTOPLAY",

        BROADCAST_STATUS_CHANGE = "com.dev.app.amal.mahire.AudioCache.broadcast.STATUS_CHANGE",
        ARG_STATUS = "com.dev.app.amal.mahire.extra.STATUS",
        ARG_FILE = "com.dev.app.amal.mahire.extra.FILE";

    /**
     * The status travels as the enum constant's name, and ARG_FILE holds the URL.
     */
    private void broadcastStatusChange(String fromUri, CacheItem.CacheState status) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_STATUS_CHANGE);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(ARG_STATUS, status.name());
        broadcast.putExtra(ARG_FILE, fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Actions and extras for the broadcasts this service sends to its clients.
     */
    private final static String 
        BROADCAST_DOWNLOADING = "com.dev.app.amal.mahire.AudioCache.broadcast.DOWNLOADING",
        BROADCAST_DOWNLOADED = "com.dev.app.amal.mahire.AudioCache.broadcast.DOWNLOADED",

        BROADCAST_SAVED = "com.dev.app.amal.mahire.AudioCache.broadcast.SAVED",
        BROADCAST_ALREADY_IN_CACHE = "com.dev.app.amal.mahire.AudioCache.broadcast.ALREADY_IN_CACHE",
        BROADCAST_DELETED = "com.dev.app.amal.mahire.AudioCache.broadcast.DELETED",
        BROADCAST_LOADED = "com.dev.app.amal.mahire.AudioCache.broadcast.LOADED",
        BROADCAST_ERROR = "com.dev.app.amal.mahire.AudioCache.broadcast.ERROR",
        BROADCAST_CANCELLED = "com.dev.app.amal.mahire.AudioCache.broadcast.CANCELLED",
        ARG_ERROR_MESSAGE = "com.dev.app.amal.mahire.extra.ERROR_MESSAGE",
        ARG_TO_PATH = "com.dev.app.amal.mahire.extra.TO_PATH";

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADING);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(ARG_FROM_URI, fromUri);
        broadcast.putExtra(ARG_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(ARG_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(ARG_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(ARG_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Reports an error with an empty ARG_FILE, meaning no specific URL or file.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(ARG_FILE, "");
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastErrorFor(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(ARG_FILE, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Carries a human-readable message along with the URL or file it concerns.
     */
    final void broadcastErrorFor(String filename, String errorMessage) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(ARG_ERROR_MESSAGE, errorMessage);
        broadcast.putExtra(ARG_FILE, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(ARG_FROM_URI, fromUri);
        broadcast.putExtra(ARG_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DELETED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(ARG_FROM_URI, fromUri);
        broadcast.putExtra(ARG_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent by download() instead of starting a download when the file is already on disk.
     */
    private void broadcastAlreadyDownloaded(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ALREADY_IN_CACHE);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(ARG_FROM_URI, fromUri);
        broadcast.putExtra(ARG_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (!filename.equals(currentFileName)) {
                    if (currentFileName != null && currentFileName.length() > 0) {
                        registerCacheMap(currentFileName, cacheMap);
                        saveCache(currentFileName);
                    } else {
                        switchTo(filename, true);
                        return;
                    }
                } else {
                    return;
                }
            }
            switchTo(filename, false);
        }
    }

    /**
     * Ignores a request for the file already loading. The result arrives through
     * AudioCacheLoaderReceiver, which applies it only if the file is still current.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFileName)) {
                Intent load = new Intent(this, AudioCacheLoader.class);
                load.putExtra(ARG_FILENAME, filename);
                loadingFileName = filename;
                startService(load);
                if (filename.equals(nextFileName)) {
                    nextFileName = "";
                }
            }
        }
    }

    /**
     * Merges another cache file into the current one. Files flagged as not found, and the current
     * file itself, are skipped. The load carries ARG_MERGE_AND_DELETE and leaves loadingFileName
     * alone, so it can run beside a plain load.
     */
    @Override
    public final void mergeCache(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound) {
                if (!filename.equals(currentFileName)) {
                    Intent load = new Intent(this, AudioCacheLoader.class);
                    load.putExtra(ARG_FILENAME, filename);
                    load.putExtra(ARG_MERGE_AND_DELETE, true);
                    startService(load);
                }
            }
        }
    }

    @Override
    public final void setProgress2(String url, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress2(url, progress);
        }
    }

    @Override
    public final void setAvailable(String url, boolean available) {
        if (cacheMap != null) {
            cacheMap.setAvailable(url, available);
        }
    }

    @Override
    public final void setStatus(String url, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(url, status);
        }
    }

    /**
     * False for a null URL or when no download is pending.
     */
    final boolean isPending(String url) {
        return (pendingUrls != null && url != null && pendingUrls.contains(url));
    }

    @Override
    public final boolean enqueueDownload(String url) {
        // A plain download: an existing file is kept, there is no autoplay, and there is no intent
        // to fire.
        return download(url, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, when its file is already on disk (the status
     * is then reset to READY), or when a new request has been sent. Otherwise it returns false.
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(url)) {
            return true;
        }
        final Notification notification =
                getNotificationBuilder().setContentText("").build();
        // The count and the foreground notification are taken once a request is sent. The text is
        // reset to "" because the shared builder keeps the last progress text.
        if (cacheMap != null && url != null && url.length() > 0) {
            // overwrite only skips the on-disk check here. The downloader itself is always sent
            // ARG_OVERWRITE false.
            if (!overwrite) {
                if (cacheMap.isDownloaded(url)) {
                    final String filename = cacheMap.getPath(url);
                    final File f = new File(filename);
                    if (f.exists()) {
                        cacheMap.setStatus(url, CacheItem.CacheState.READY);
                        broadcastAlreadyDownloaded(url, filename);
                        return true;
                    }
                }
            }
            // When NetworkUtils.isNetworkAvailable() is false, nothing is queued and false is returned.
            if (NetworkUtils.isNetworkAvailable()) {
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                cacheMap.setStatus(url, CacheItem.CacheState.QUEUED);
                final File dir = new File(cacheMap.getAudioDir());
                // Makes sure the map's audio directory exists before the downloader writes into
                // it.
                dir.mkdirs();
                final String filename = cacheMap.getFilename(url);
                // The target path is derived from the URL and stored in the map, then read back
                // for the downloader.
                cacheMap.setPath(url, filename);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(ARG_FROM_URI, url);
                intent.putExtra(ARG_TO_PATH, cacheMap.getPath(url));
                intent.putExtra("com.dev.app.amal.mahire.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(ARG_AUTOPLAY, autoplay);
                // FileDownloaderReceiver compares this value with currentFileName to decide
                // whether the result belongs to the current file.
                intent.putExtra("com.dev.app.amal.mahire.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.dev.app.amal.mahire.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra(ARG_AUTOPLAY_INTENT, autoplayIntent);
                }
                intent.putExtra(ARG_OVERWRITE, false);
                // Tells the downloader to reject HTML responses. The accept header above asks for
                // audio.
                final ArrayList<String> bad_mime_types = new ArrayList<>();
                bad_mime_types.add("text/html");
                intent.putStringArrayListExtra("com.dev.app.amal.mahire.extra.UNACCEPTABLE_MIME_TYPES", bad_mime_types);
                startService(intent);
                // From here on, a repeated request for the URL returns true without starting
                // anything.
                addPending(url);
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean deleteCache(String url) {
        // Returns true when a downloaded entry exists, whether its file is deleted asynchronously,
        // was already gone, or has an empty path. Returns false otherwise, including when
        // NetworkUtils.isNetworkAvailable() is false.
        if (cacheMap != null && url != null && url.length() > 0) {
            if (NetworkUtils.isNetworkAvailable()) {
                if (cacheMap.isDownloaded(url)) {
                    final String filename = cacheMap.getPath(url);
                    if (filename != null && filename.length() > 0) {
                        final File f = new File(filename);
                        if (f.exists()) {
                            // On success the item is marked unavailable and READY before DELETED
                            // is sent. On failure only an error with the localized message is
                            // sent, and the entry is left as it was.
                            FileDeleteTask deleteTask = new FileDeleteTask(deleted -> {
                                if (deleted) {
                                    cacheMap.setAvailable(url, false);
                                    cacheMap.setStatus(url, CacheItem.CacheState.READY);
                                    broadcastDeleted(url, filename);
                                } else {
                                    broadcastErrorFor(url, getString(R.string.unable_to_delete_file, filename));
                                }
                            });
                            deleteTask.execute(filename);
                            return true;
                        }
                        // The file is already gone, so reflect this in the cache.
                        cacheMap.setAvailable(url, false);
                        cacheMap.setStatus(url, CacheItem.CacheState.READY);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final void cancelDownload(String url) {
        if (cacheMap != null && url != null && url.length() > 0) {
            // Only a queued or running download is cancelled. Status, slot and pending-set updates
            // arrive later through the downloader's CANCELLED broadcast.
            final CacheItem.CacheState status = cacheMap.getStatus(url);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.dev.app.amal.mahire.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(ARG_FROM_URI, url);
                intent.putExtra("com.dev.app.amal.mahire.extra.TIMESTAMP", System.currentTimeMillis());
                // Carries the current file name, as download() does.
                intent.putExtra("com.dev.app.amal.mahire.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * These lookups fall back to false, "" or CacheItem.empty() when there is no current map, such
     * as after onDestroy.
     */
    @Override
    public final boolean hasEntry(String url) {
        if (cacheMap != null) {
            return cacheMap.hasEntry(url);
        }
        return false;
    }

    @Override
    public final boolean isDownloaded(String url) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(url);
        }
        return false;
    }

    @Override
    public final String getPath(String url) {
        if (cacheMap != null) {
            return cacheMap.getPath(url);
        }
        return "";
    }

    @Override
    public final CacheItem getItem(String url) {
        if (cacheMap != null) {
            return cacheMap.getEntry(url);
        }
        return CacheItem.empty();
    }
}
