/*
 * Runs a cache of downloaded audio files as an Android service that holds the current
 * AudioCacheMap and hands the real work to the FileDownloader, AudioCacheLoader, AudioCacheSaver
 * and AudioCacheUpdater services. It learns their outcomes through four local-broadcast receivers,
 * which are registered in onCreate and unregistered in onDestroy. Clients either bind to it or
 * send action intents, and it reports back through AudioCache.broadcast.* local broadcasts. Each
 * download handed to FileDownloader raises foregroundCount and keeps a shared ongoing notification
 * up. Completions, cancels and errors lower the count, and when it reaches zero the current map is
 * saved if it changed and the notification is removed. Maps are also held in a static registry
 * keyed by file name, which getCache and registerCache reach without a service instance.
 */
package com.mivorio.dev137436.app343890;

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

public class AudioCacheService extends Service implements AudioCacheCallback {

    /**
     * Name of the cache file that the current map belongs to, where "" means none. download() tags
     * each request with this name, and FileDownloaderReceiver compares the AUDIO_CACHE_FILENAME
     * extra against it to decide whether a broadcast concerns the current cache.
     */
    String currentFilename = "";
    /**
     * Holds the name of the load in flight, so that load() skips a second request for the same
     * name until a loader result for it clears this slot to "".
     */
    private String loadingFilename;
    /**
     * Holds the name of the save in flight, so that startSaving() skips a second request for the
     * same name until a SAVED, CANCELLED or ERROR broadcast for it clears this slot to "".
     */
    private String savingFilename;
    private String queuedFilename = "";
    /**
     * Millisecond wall-clock stamps that hasChangedSinceSave() compares. lastChangeTime is set on
     * every status change and after a load, and lastSaveTime is set when a matching SAVED
     * broadcast arrives.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    LocalBroadcastManager localBroadcastManager;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts the downloads started by download() whose foreground notification is still held. The
     * receivers decrement it and clamp it at zero.
     */
    private int foregroundCount;
    /**
     * URIs of downloads this service is waiting on. The field is set back to null rather than left
     * as an empty set, so every reader must check it for null first.
     */
    private Set<String> pendingKeys;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Each call adds one holder. startForeground with the same notification id replaces the
     * visible notification rather than adding a second one.
     */
    private void showForegroundNotification(final Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Static, so it is shared by every instance of the service and outlives onDestroy. It is
     * created lazily on the first registration and is a ConcurrentHashMap, so lookups from other
     * threads see consistent entries.
     */
    private static Map<String, AudioCacheMap> cachesByName;

    /**
     * A null cache removes the entry for the name, and a null or empty name is ignored. For
     * example, registerCache("a", null) drops "a" from the registry.
     */
    public static void registerCache(final String filename, final AudioCacheMap cache) {
        if(filename != null && filename.length() > 0) {
            if(cachesByName == null) {
                cachesByName = new ConcurrentHashMap<>();
            }
            if(cachesByName != null) {
                if(cache != null) {
                    cachesByName.put(filename, cache);
                } else {
                    cachesByName.remove(filename);
                }
            }
        }
    }

    // remembers that the given cache file is no longer present
    private static void markNotFound(final Context context, final String filename) {
        if(filename != null && filename.length() > 0) {
            final SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    // Stores the flag under "notfound_" followed by the file name in the private
                    // "AudioCacheService" preferences. apply() writes to disk asynchronously.
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the name first, so that getCache(filename) returns it once
     * AudioCacheSaver starts with only the FILENAME extra. savingFilename then blocks a repeat
     * save of the same name. The saver is started through startForegroundService, so on Android O
     * and later it must promote itself to the foreground soon after starting.
     */
    private void startSaving(final String filename, final AudioCacheMap cache) {
        if(filename != null && filename.length() > 0 && cache != null) {
            if(!filename.equals(savingFilename)) {
                final Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(filename, cache);
                intent.putExtra("com.mivorio.dev137436.app343890.extra.FILENAME", filename);
                savingFilename = filename;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when nothing
     * is registered under the name.
     */
    public static AudioCacheMap getCache(final String filename) {
        if(filename != null && filename.length() > 0 && cachesByName != null) {
            return cachesByName.get(filename);
        } else {
            return null;
        }
    }

    /**
     * Writes only when something changed since the last save. With currentFilename "" the save is
     * dropped by startSaving's empty-name guard.
     */
    private void saveCurrent() {
        if(hasChangedSinceSave()) {
            startSaving(currentFilename, cache);
        }
    }

    /**
     * Sent when download() finds the file already on disk, carrying the same FROM_URI and TO_PATH
     * extras that a finished download carries.
     */
    private void broadcastAlreadyInCache(final String fromUri, final String filePath) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app343890.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app343890.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app343890.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Compares with strict greater-than. For example, a change at 1000 and a save at 900 give
     * true, and a SAVED broadcast stamped 1200 then makes it false until the next status change.
     * Equal stamps count as saved.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so later setContentText and setProgress calls change this shared
     * builder. Its channel id "audio_cache" must match the channel that onCreate creates on
     * Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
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
     * The set is created on first use. Adding a URI that is already present leaves it unchanged.
     */
    private void addPendingKey(final String key) {
        if(pendingKeys == null) {
            pendingKeys = new ArraySet<>();
        }
        pendingKeys.add(key);
    }

    /**
     * Always writes the current map, whatever file name is passed. An empty name does nothing.
     */
    final void save(final String filename) {
        startSaving(filename, cache);
    }

    /**
     * These setters forward to the current map and do nothing when cache is null, which is the
     * state after onDestroy.
     */
    public final void setProgress(final String keyItem, final int progress) {
        if(cache != null) {
            cache.setProgress(keyItem, progress);
        }
    }

    public final void setProgressStatus(final String keyItem, final int progress, final CacheItem.Status status) {
        if(cache != null) {
            cache.setProgressStatus(keyItem, progress, status);
        }
    }

    public final void setStatus(final String keyItem, final CacheItem.Status status) {
        if(cache != null) {
            cache.setStatus(keyItem, status);
        }
    }

    /**
     * Sent after a download lands, either in the current map or through AudioCacheUpdater into
     * another cache file.
     */
    final void broadcastDownloaded(final String fromUri, final String filePath) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app343890.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app343890.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app343890.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The constant capacity passed to every AudioCacheMap built in this class.
     */
    static int getCacheCapacity() {
        return 1024;
    }

    /**
     * When a map is already registered under the name, it is reused and gets this service's
     * listeners. Otherwise a fresh empty map is registered and a load of the file starts. In both
     * branches the name becomes currentFilename.
     */
    final void switchCache(final String filename, final boolean mergeWithNew) {
        AudioCacheMap loadedCache = getCache(filename);
        if(loadedCache == null) {
            cache = new AudioCacheMap(getCacheCapacity(), cacheDeleteListener);
            cache.statusListener = cacheStatusListener;
            registerCache(filename, cache);
            load(filename);
        } else {
            loadedCache.deleteCallback = cacheDeleteListener;
            loadedCache.statusListener = cacheStatusListener;
            // With mergeWithNew set, the previous current map is merged into the registered one,
            // unless the two are the same object, so entries made before the load finished are
            // kept.
            if(mergeWithNew && cache != null && loadedCache != cache) {
                loadedCache.merge(cache);
            }
            cache = loadedCache;
        }
        currentFilename = filename;
    }

    /**
     * Stops using filename as the current cache file. Its map stays registered, so a pending save
     * can still read it.
     */
    final void closeCache(final String filename) {
        if(filename != null && filename.equals(currentFilename)) {
            currentFilename = "";
        }
    }

    /**
     * Receives the results of deletions that the map itself performs. It turns them into a DELETED
     * broadcast, or into an ERROR broadcast that carries the path in its message.
     */
    private AudioCacheMap.DeleteCallback cacheDeleteListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleted(final String fromUri, final String filePath, final boolean success) {
            if(success) {
                broadcastDeleted(fromUri, filePath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Field initializers run in textual order, so cacheDeleteListener is already set here.
     * cacheStatusListener is declared below and is still null at this point, which is why onCreate
     * attaches it to the map.
     */
    AudioCacheMap cache = new AudioCacheMap(getCacheCapacity(), cacheDeleteListener);

    /**
     * Every status change in the attached map goes through here, so this listener is the main
     * source of lastChangeTime.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public final void setStatus(final String keyItem, final CacheItem.Status status) {
            // Stamping the time here makes the next saveCurrent() write the map.
            lastChangeTime = System.currentTimeMillis();
            final Intent intent = new Intent();
            intent.setAction("com.mivorio.dev137436.app343890.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Listeners receive the enum constant's name as a string together with the item key.
            intent.putExtra("com.mivorio.dev137436.app343890.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev137436.app343890.extra.FILE", keyItem);
            localBroadcastManager.sendBroadcast(intent);
            // The optional listener is called after the broadcast has been sent.
            if(statusListener != null) {
                statusListener.setStatus(keyItem, status);
            }
        }
    };

    private StatusListener statusListener;

    /**
     * Returns true when the request is handled: it is already pending, already on disk, or handed
     * to FileDownloader. Returns false for an empty URI, a null cache, or when
     * ConnectivityUtil.isCacheAllowed() says no. Only a request handed to FileDownloader raises
     * foregroundCount and shows the shared notification, which that download's end releases.
     */
    public final boolean download(final String fromUri, final boolean overwrite, final boolean autoplay, PendingIntent autoplayIntent) {
        // A URI already waiting on the downloader counts as handled, so a repeated request starts
        // nothing and does not raise foregroundCount. isPending returns false for a null URI.
        if(isPending(fromUri)) {
            return true;
        }
        if(cache != null && fromUri != null && fromUri.length() > 0) {
            // The map's own record is checked against the file system. A cached entry whose file
            // has gone falls through and is downloaded again, and so does any request with
            // overwrite set.
            if(!overwrite && cache.isCached(fromUri)) {
                final String toPath = cache.getFilePath(fromUri);
                if(new File(toPath).exists()) {
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
            // When ConnectivityUtil refuses, nothing is queued and the method returns false.
            if(ConnectivityUtil.isCacheAllowed()) {
                // The notification is raised before the downloader starts, so the service is
                // already in the foreground while the download runs.
                showForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());
                cache.setStatus(fromUri, CacheItem.Status.QUEUED);
                // Creates the cache directory if needed. mkdirs() returns false when the directory
                // already exists, and that result is ignored.
                new File(cache.getDirectory()).mkdirs();
                // The target path is generated, stored in the map, and then read back from the map
                // for TO_PATH, so the downloader and the map agree on the path.
                final String toPath = cache.makeFileName(fromUri);
                cache.setFileName(fromUri, toPath);
                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev137436.app343890.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev137436.app343890.extra.TO_PATH", cache.getFilePath(fromUri));
                intent.putExtra("com.mivorio.dev137436.app343890.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev137436.app343890.extra.AUTOPLAY", autoplay);
                // The downloader echoes this name back, and FileDownloaderReceiver uses it to
                // route the result to the current map or to AudioCacheUpdater.
                intent.putExtra("com.mivorio.dev137436.app343890.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.mivorio.dev137436.app343890.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoplayIntent != null) {
                    intent.putExtra("com.mivorio.dev137436.app343890.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.mivorio.dev137436.app343890.extra.OVERWRITE", false);
                final ArrayList<String> badTypesList = new ArrayList<>();
                // Lists text/html as an unacceptable type, so a server answering with an HTML page
                // is not stored as audio.
                badTypesList.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev137436.app343890.extra.UNACCEPTABLE_MIME_TYPES", badTypesList);
                startService(intent);
                // The URI is marked pending only after the service start has been requested, and a
                // later call with it returns at the first check.
                addPendingKey(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns "" when no map is current.
     */
    public final String getCacheDirectory() {
        if(cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    /**
     * An empty name is ignored, and so is a name equal to loadingFilename. The loader is started
     * with a plain startService, unlike the saver.
     */
    final void load(final String filename) {
        if(filename != null && filename.length() > 0) {
            if(!filename.equals(loadingFilename)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev137436.app343890.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                // A queued load for this name is satisfied by this load, so it is dropped.
                if(filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * Used both by delete() and by the map's own delete callback, so listeners see a single
     * DELETED action either way.
     */
    final void broadcastDeleted(final String fromUri, final String filePath) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app343890.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app343890.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app343890.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    public final void setKeep(final String keyItem, final boolean keep) {
        if(cache != null) {
            cache.setKeep(keyItem, keep);
        }
    }

    /**
     * FILE is set to "" so that listeners always read a non-null key from this generic error.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app343890.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app343890.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Same action as broadcastError, but it names the item and carries a readable message.
     */
    final void broadcastErrorMessage(final String keyItem, final String message) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app343890.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app343890.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev137436.app343890.extra.FILE", keyItem);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Safe to call with a null URI or before any key has been added.
     */
    final boolean isPending(final String fromUri) {
        return pendingKeys != null && fromUri != null && pendingKeys.contains(fromUri);
    }

    /**
     * A plain queued download with no overwrite and no autoplay.
     */
    public final boolean enqueue(String keyItem) {
        return download(keyItem, false, false, null);
    }

    /**
     * Returns false when there is no map, the key is null or empty, ConnectivityUtil refuses, or
     * the key is not cached. Any cached key returns true, including one whose recorded path is
     * empty, in which case nothing is changed.
     */
    public final boolean delete(final String keyItem) {
        if(cache != null && keyItem != null && keyItem.length() > 0) {
            if(ConnectivityUtil.isCacheAllowed()) {
                if(cache.isCached(keyItem)) {
                    final String filePath = cache.getFilePath(keyItem);
                    if(filePath != null && filePath.length() > 0) {
                        final File file = new File(filePath);
                        // An existing file is removed in the background by FileDeleteTask, and the
                        // map is updated only from its callback. For example, a failed delete
                        // leaves keep and status as they were and sends an ERROR broadcast.
                        if(file.exists()) {
                            // The result is recorded in this map even if onDestroy has cleared
                            // cache by the time the deletion ends.
                            final AudioCacheMap itemCache = cache;
                            new FileDeleteTask(new FileDeleteTask.Callback() {
                                @Override
                                public final void onResult(final boolean success) {
                                    if(success) {
                                        itemCache.setKeep(keyItem, false);
                                        itemCache.setStatus(keyItem, CacheItem.Status.READY);
                                        broadcastDeleted(keyItem, filePath);
                                    } else {
                                        broadcastErrorMessage(keyItem, getString(R.string.unable_to_delete_file, filePath));
                                    }
                                }
                            }).execute(filePath);
                        } else {
                            // The file is already gone, so the entry is reset at once with no
                            // broadcast.
                            cache.setKeep(keyItem, false);
                            cache.setStatus(keyItem, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() rather than null when no map is current.
     */
    public final CacheItem getItem(final String keyItem) {
        if(cache != null) {
            return cache.getItem(keyItem);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean hasItem(final String keyItem) {
        if(cache != null) {
            return cache.hasItem(keyItem);
        } else {
            return false;
        }
    }

    public final boolean isCached(String keyItem) {
        if(cache != null) {
            return cache.isCached(keyItem);
        } else {
            return false;
        }
    }

    public final String getFilePath(String keyItem) {
        if(cache != null) {
            return cache.getFilePath(keyItem);
        } else {
            return "";
        }
    }

    public final String getTempPath(String keyItem) {
        if(cache != null) {
            return cache.getTempPath(keyItem);
        } else {
            return "";
        }
    }

    /**
     * Sent once a loaded or merged map has become current.
     */
    final void broadcastLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app343890.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app343890.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by save and load cancellations, which listeners tell apart only by FILENAME.
     */
    final void broadcastCancelled(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app343890.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app343890.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new AudioServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true makes the system call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on Android O and later. This one is low importance,
        // hidden on the lock screen, and has no badge, lights or vibration.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Replaces a missing map or the shared EMPTY map, so the service never writes into the
        // sentinel.
        if(cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getCacheCapacity(), cacheDeleteListener);
        }
        // Attached here because cacheStatusListener did not exist yet when the cache field was
        // initialized.
        cache.statusListener = cacheStatusListener;
        // Each receiver is registered once. The null checks keep a repeated onCreate from
        // registering the same receiver twice.
        if(downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app343890.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev137436.app343890.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev137436.app343890.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev137436.app343890.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app343890.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if(saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app343890.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev137436.app343890.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app343890.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Clearing the in-flight names here means a stale name cannot block the first save
                // or load of this instance.
                savingFilename = "";
            }
        }
        if(loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app343890.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev137436.app343890.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev137436.app343890.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app343890.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }
        if(updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app343890.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev137436.app343890.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app343890.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(final Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before cache is cleared, so no late broadcast reaches a
        // handler that reads the null map.
        if(downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if(loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if(updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs while cache is still set. The saver's reply is not heard, because its receiver is
        // already gone.
        saveCurrent();
        if(cache != null) {
            // The map stays in the static registry, so its listeners are detached to stop it
            // calling back into this destroyed service.
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Actions are compared on an intent that is assumed to be non-null and to carry an action.
        String action = intent.getAction();
        // START and SET_ITEM do no work here. Starting the service is their whole effect.
        if(action.equals("com.mivorio.dev137436.app343890.AudioCache.action.START")) {
        } else if(action.equals("com.mivorio.dev137436.app343890.AudioCache.action.SAVE_CACHE")) {
            String filenameExtra = intent.getStringExtra("com.mivorio.dev137436.app343890.extra.FILENAME");
            // Without a FILENAME extra the current file name is used. If both are empty, save()
            // does nothing.
            if(filenameExtra == null || filenameExtra.length() == 0) {
                if(currentFilename != null && currentFilename.length() > 0) {
                    filenameExtra = currentFilename;
                }
            }
            // With ONLY_IF_CHANGED set, the save happens only when hasChangedSinceSave() is true.
            // Without it, the save always happens.
            if(!intent.getBooleanExtra("com.mivorio.dev137436.app343890.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave()) {
                save(filenameExtra);
            }
        } else if(action.equals("com.mivorio.dev137436.app343890.AudioCache.action.LOAD_CACHE")) {
            // The same fallback to the current file name applies as for saving. load() then
            // ignores an empty name or one that is already loading.
            String filenameExtra = intent.getStringExtra("com.mivorio.dev137436.app343890.extra.FILENAME");
            if(filenameExtra == null || filenameExtra.length() == 0) {
                if(currentFilename != null && currentFilename.length() > 0) {
                    filenameExtra = currentFilename;
                }
            }
            load(filenameExtra);
        } else if(action.equals("com.mivorio.dev137436.app343890.AudioCache.action.SET_ITEM")) {
        } else if(action.equals("com.mivorio.dev137436.app343890.AudioCache.action.DOWNLOAD")) {
            // The extras map one-to-one onto download()'s parameters, and both booleans default to
            // false.
            download(intent.getStringExtra("com.mivorio.dev137436.app343890.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev137436.app343890.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev137436.app343890.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.mivorio.dev137436.app343890.extra.AUTOPLAY_INTENT"));
        } else if(action.equals("com.mivorio.dev137436.app343890.AudioCache.action.DELETE")) {
            delete(intent.getStringExtra("com.mivorio.dev137436.app343890.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    /**
     * Maps FileDownloader broadcasts onto the current map, the pending set and foregroundCount,
     * and re-broadcasts them under AudioCache actions.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String fileName = intent.getStringExtra("com.mivorio.dev137436.app343890.extra.AUDIO_CACHE_FILENAME");
            // A result counts for the current file only when the downloader echoed back the same
            // cache name that download() sent.
            final boolean currentFile = fileName != null && fileName.equals(currentFilename);
            if("com.mivorio.dev137436.app343890.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String keyItem = intent.getStringExtra("com.mivorio.dev137436.app343890.extra.FROM_URI");
                if(keyItem != null && keyItem.length() > 0) {
                    // Results for another cache file are still applied when the current map
                    // already knows the key.
                    if(currentFile || cache.hasItem(keyItem)) {
                        final String filePath = intent.getStringExtra("com.mivorio.dev137436.app343890.extra.TO_PATH");
                        cache.setStatus(keyItem, CacheItem.Status.DOWNLOADING);
                        // Adds the key again in case this download was not started by download().
                        // The set ignores a duplicate.
                        addPendingKey(keyItem);
                        final Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.mivorio.dev137436.app343890.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.mivorio.dev137436.app343890.extra.FROM_URI", keyItem);
                        downloadingIntent.putExtra("com.mivorio.dev137436.app343890.extra.TO_PATH", filePath);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if("com.mivorio.dev137436.app343890.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String keyItem = intent.getStringExtra("com.mivorio.dev137436.app343890.extra.FROM_URI");
                if(keyItem != null && keyItem.length() > 0) {
                    if(currentFile || cache.hasItem(keyItem)) {
                        final String filePath = intent.getStringExtra("com.mivorio.dev137436.app343890.extra.TO_PATH");
                        // Keep is set to true before the status change, so the status broadcast
                        // already reflects a kept item.
                        cache.setKeep(keyItem, true);
                        cache.setStatus(keyItem, CacheItem.Status.DOWNLOADED);
                        // The caller's PendingIntent is sent only when AUTOPLAY is set. A
                        // cancelled PendingIntent is ignored.
                        if(intent.getBooleanExtra("com.mivorio.dev137436.app343890.extra.AUTOPLAY", false)) {
                            final PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev137436.app343890.extra.AUTOPLAY_INTENT");
                            if(pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // The hold is judged before the key is removed, because isPending reads
                        // pendingKeys.
                        boolean removed = false;
                        if(currentFile || isPending(keyItem)) {
                            removed = true;
                        }
                        // Once the last key leaves, the set goes back to null, matching the state
                        // before any download.
                        if(pendingKeys != null) {
                            pendingKeys.remove(keyItem);
                            if(pendingKeys.isEmpty()) {
                                pendingKeys = null;
                            }
                        }
                        broadcastDownloaded(keyItem, filePath);
                        // With two downloads running, foregroundCount is 2. The first completion
                        // drops it to 1 and the notification stays. The second drops it to 0,
                        // which saves the current map if it changed and removes the notification.
                        if(removed) {
                            foregroundCount--;
                            if(foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even after the block above has run. If that block removed the key from
                    // pendingKeys, the updater's later SAVED broadcast finds it no longer pending
                    // and does not lower foregroundCount a second time.
                    if(!currentFile) {
                        // the file belongs to another cache; let the updater record it there
                        final String filePath = intent.getStringExtra("com.mivorio.dev137436.app343890.extra.TO_PATH");
                        if(fileName != null && !fileName.isEmpty() && keyItem != null &&
                                !keyItem.isEmpty() && filePath != null && !filePath.isEmpty()) {
                            final Intent setDownloadedIntent =
                                    new Intent("com.mivorio.dev137436.app343890.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                            getApplicationContext(), AudioCacheUpdater.class);
                            if(intent != null) {
                                // Copies all the downloader's extras, including AUTOPLAY and
                                // AUTOPLAY_INTENT, so that AudioCacheUpdaterReceiver can start
                                // playback after the record is written.
                                setDownloadedIntent.putExtras(intent.getExtras());
                            }
                            setDownloadedIntent.putExtra("com.mivorio.dev137436.app343890.extra.AUDIO_CACHE_FILENAME", fileName);
                            setDownloadedIntent.putExtra("com.mivorio.dev137436.app343890.extra.KEY", keyItem);
                            setDownloadedIntent.putExtra("com.mivorio.dev137436.app343890.extra.PATH", filePath);
                            // Started as a foreground service, so on Android O and later the
                            // updater must call startForeground soon after starting.
                            ContextCompat.startForegroundService(
                                    AudioCacheService.this, setDownloadedIntent);
                        }
                    }
                }
            } else if("com.mivorio.dev137436.app343890.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String keyItem = intent.getStringExtra("com.mivorio.dev137436.app343890.extra.FROM_URI");
                if(keyItem != null && keyItem.length() > 0) {
                    if(currentFile || cache.hasItem(keyItem)) {
                        final long progressBytes = intent.getLongExtra("com.mivorio.dev137436.app343890.extra.PROGRESS_BYTES", 0);
                        final long totalBytes = intent.getLongExtra("com.mivorio.dev137436.app343890.extra.TOTAL_BYTES", 0);
                        final String filePath = intent.getStringExtra("com.mivorio.dev137436.app343890.extra.TO_PATH");
                        // Shows the part of the path after the last '/', or after the last '\' if
                        // there is no '/'. For example, "/data/c/abc.mp3" gives "abc.mp3", and a
                        // path with neither separator is shown whole.
                        String displayName = "";
                        if(filePath != null) {
                            int lastSlash = filePath.lastIndexOf('/');
                            if(lastSlash < 0) {
                                lastSlash = filePath.lastIndexOf('\\');
                            }
                            if(lastSlash >= 0) {
                                displayName = filePath.substring(lastSlash + 1);
                            } else {
                                displayName = filePath;
                            }
                        }
                        // The same notification id as startForeground is used, so this updates the
                        // foreground notification in place. Byte counts are cast to int for
                        // setProgress.
                        final Notification notification = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if("com.mivorio.dev137436.app343890.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String keyItem = intent.getStringExtra("com.mivorio.dev137436.app343890.extra.FROM_URI");
                if(keyItem != null && keyItem.length() > 0) {
                    if(currentFile || cache.hasItem(keyItem)) {
                        // A cancelled download releases its hold just as a finished one does, but
                        // sends no broadcast of its own beyond the status change.
                        cache.setStatus(keyItem, CacheItem.Status.CANCELLED);
                        boolean removed = false;
                        if(currentFile || isPending(keyItem)) {
                            removed = true;
                        }
                        if(pendingKeys != null) {
                            pendingKeys.remove(keyItem);
                            if(pendingKeys.isEmpty()) {
                                pendingKeys = null;
                            }
                        }
                        if(removed) {
                            foregroundCount--;
                            if(foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if("com.mivorio.dev137436.app343890.FileDownloader.broadcast.ERROR".equals(action)) {
                final String keyItem = intent.getStringExtra("com.mivorio.dev137436.app343890.extra.FROM_URI");
                if(keyItem != null && keyItem.length() > 0) {
                    if(currentFile || cache.hasItem(keyItem)) {
                        cache.setStatus(keyItem, CacheItem.Status.ERROR);
                        // Forwards the downloader's message when it has one. Otherwise it sends
                        // the generic error with an empty FILE.
                        final String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app343890.extra.ERROR_MESSAGE");
                        if(errorMessage != null && errorMessage.length() > 0) {
                            final Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev137436.app343890.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.dev137436.app343890.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.mivorio.dev137436.app343890.extra.FILE", keyItem);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        boolean removed = false;
                        if(currentFile || isPending(keyItem)) {
                            removed = true;
                        }
                        if(pendingKeys != null) {
                            pendingKeys.remove(keyItem);
                            if(pendingKeys.isEmpty()) {
                                pendingKeys = null;
                            }
                        }
                        if(removed) {
                            foregroundCount--;
                            if(foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts only to the save that savingFilename names. On any outcome it frees the save slot and
     * starts a queued load if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if("com.mivorio.dev137436.app343890.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev137436.app343890.extra.FILENAME");
                // A result for any other name, such as one from an earlier instance, is ignored.
                if(filename != null && filename.equals(savingFilename)) {
                    // Stamped when the result arrives, which makes hasChangedSinceSave() false
                    // until the next status change.
                    lastSaveTime = System.currentTimeMillis();
                    final Intent savingIntent = new Intent();
                    savingIntent.setAction("com.mivorio.dev137436.app343890.AudioCache.broadcast.SAVED");
                    savingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savingIntent.putExtra("com.mivorio.dev137436.app343890.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savingIntent);
                    savingFilename = "";
                    // With the save finished, a load waiting in queuedFilename starts now, and the
                    // queue is then emptied.
                    if(queuedFilename != null && queuedFilename.length() > 0) {
                        load(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if("com.mivorio.dev137436.app343890.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev137436.app343890.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if(queuedFilename != null && queuedFilename.length() > 0) {
                        load(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if("com.mivorio.dev137436.app343890.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev137436.app343890.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if(queuedFilename != null && queuedFilename.length() > 0) {
                        load(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Completes load() requests. It also handles loads flagged MERGE_AND_DELETE, which fold
     * another cache file into the current map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if("com.mivorio.dev137436.app343890.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev137436.app343890.extra.FILENAME");
                if(filename != null && filename.length() > 0) {
                    // The merge path adopts the map registered under the loaded name as the
                    // current map. It then deletes that name's file and registry entry, so the
                    // data lives on only under currentFilename.
                    if(intent.getBooleanExtra("com.mivorio.dev137436.app343890.extra.MERGE_AND_DELETE", false)) {
                        // merge the loaded cache into the current one, then drop its file
                        boolean merged = false;
                        if(filename != null && filename.length() > 0) {
                            if(!filename.equals(currentFilename)) {
                                final AudioCacheMap newCache = getCache(filename);
                                if(newCache != null) {
                                    newCache.deleteCallback = cacheDeleteListener;
                                    newCache.statusListener = cacheStatusListener;
                                    // The previous current map is merged into the loaded one,
                                    // unless the two are the same object or there is no current
                                    // map.
                                    if(newCache != cache && cache != null) {
                                        newCache.merge(cache);
                                    }
                                    cache = newCache;
                                    merged = true;
                                    // The merged map replaces whatever was registered under the
                                    // current name, so the next save of that name writes the
                                    // merged data.
                                    registerCache(currentFilename, cache);
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory. The file is deleted in the background and
                                    // the result is ignored.
                                    final File file = getFileStreamPath(filename);
                                    final String path = file.getAbsolutePath();
                                    if(file.exists()) {
                                        new FileDeleteTask(new FileDeleteTask.Callback() {
                                            @Override
                                            public final void onResult(final boolean success) {
                                            }
                                        }).execute(path);
                                    }
                                    // Records in preferences that this file no longer exists, and
                                    // drops its registry entry so getCache stops returning the
                                    // merged-away map.
                                    markNotFound(AudioCacheService.this, filename);
                                    if(cachesByName != null) {
                                        cachesByName.remove(filename);
                                    }
                                }
                            }
                        }
                        // Stamping the change time makes the merged map count as unsaved. Nothing
                        // is broadcast when no map was registered under the name.
                        if(merged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if(filename.equals(currentFilename)) {
                        switchCache(filename, true);
                        if(filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if("com.mivorio.dev137436.app343890.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev137436.app343890.extra.FILENAME");
                if(filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if("com.mivorio.dev137436.app343890.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev137436.app343890.extra.FILENAME");
                // A missing file during a merge is only recorded in preferences. Outside a merge
                // it is reported as an error when it matches the load in flight.
                if(intent.getBooleanExtra("com.mivorio.dev137436.app343890.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if(filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if("com.mivorio.dev137436.app343890.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev137436.app343890.extra.FILENAME");
                // Errors from merge loads are dropped, and other errors are reported only for the
                // load in flight.
                if(!intent.getBooleanExtra("com.mivorio.dev137436.app343890.extra.MERGE_AND_DELETE", false)) {
                    if(filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the results of AudioCacheUpdater, which records downloads belonging to a cache file
     * other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.mivorio.dev137436.app343890.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String keyItem = intent.getStringExtra("com.mivorio.dev137436.app343890.extra.KEY");
                if(keyItem != null && keyItem.length() > 0) {
                    final String filePath = intent.getStringExtra("com.mivorio.dev137436.app343890.extra.PATH");
                    if(intent.getBooleanExtra("com.mivorio.dev137436.app343890.extra.AUTOPLAY", false)) {
                        final PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev137436.app343890.extra.AUTOPLAY_INTENT");
                        if(pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    boolean removed = false;
                    // The hold is released only when the key is still pending. This avoids a
                    // second decrement when FileDownloaderReceiver already removed the key because
                    // the current map knew it.
                    if(isPending(keyItem)) {
                        removed = true;
                    }
                    if(pendingKeys != null) {
                        pendingKeys.remove(keyItem);
                        if(pendingKeys.isEmpty()) {
                            pendingKeys = null;
                        }
                    }
                    // DOWNLOADED is broadcast on every SAVED result with a key, whether or not a
                    // hold was released.
                    broadcastDownloaded(keyItem, filePath);
                    if(removed) {
                        foregroundCount--;
                        if(foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            } else if("com.mivorio.dev137436.app343890.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String keyItem = intent.getStringExtra("com.mivorio.dev137436.app343890.extra.KEY");
                if(keyItem != null && keyItem.length() > 0) {
                    // Cancels and errors change nothing unless the key was pending, and in that
                    // case they only release its hold without telling listeners.
                    boolean removed = false;
                    if(isPending(keyItem)) {
                        removed = true;
                    }
                    if(removed) {
                        if(pendingKeys != null) {
                            pendingKeys.remove(keyItem);
                            if(pendingKeys.isEmpty()) {
                                pendingKeys = null;
                            }
                        }
                        foregroundCount--;
                        if(foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            } else if("com.mivorio.dev137436.app343890.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String keyItem = intent.getStringExtra("com.mivorio.dev137436.app343890.extra.KEY");
                if(keyItem != null && keyItem.length() > 0) {
                    boolean removed = false;
                    if(isPending(keyItem)) {
                        removed = true;
                    }
                    if(removed) {
                        if(pendingKeys != null) {
                            pendingKeys.remove(keyItem);
                            if(pendingKeys.isEmpty()) {
                                pendingKeys = null;
                            }
                        }
                        foregroundCount--;
                        if(foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
