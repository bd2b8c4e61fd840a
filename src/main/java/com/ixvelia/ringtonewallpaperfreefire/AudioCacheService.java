/*
 * Keeps a map from remote audio URIs to locally cached files, starts downloads through a separate
 * downloader service, and saves and reloads that map through separate saver and loader services
 * that are told only a cache-file name. Callers reach it through startService actions or a binder,
 * and results come back as local broadcasts handled by four inner receivers, which update the
 * current map, a static name-to-map registry and a count of active downloads. That count keeps the
 * service in the foreground; when it drops to zero the map is saved if it changed and the
 * foreground notification is removed. Timestamps of the last change and of the last completed save
 * decide whether a save is needed, while savingName and loadingName stop the same save or load
 * from being started twice. Status changes are rebroadcast locally and passed to an optional
 * listener.
 */
package com.ixvelia.ringtonewallpaperfreefire;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheInterface {
    /**
     * Static name-to-map registry that outlives any one service instance and that getMap reads; it
     * is created on the first putMap. A ConcurrentHashMap accepts no null keys or values, which is
     * why putMap removes the entry instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Name of the cache file the current map belongs to, "" until selectCache or a load sets it;
     * startDownload and cancelDownload send it with each request so downloader results can be
     * matched back through matchesCurrent.
     */
    private String currentName = "";
    /**
     * Name of the save in flight, or "" when none; startSave skips a second save of the same name,
     * and the saver receiver clears it only for a result carrying this exact name.
     */
    private String savingName;
    /**
     * Name of the load in flight, or "" when none; startLoad skips a repeat of the same name, and
     * the loader receiver clears it on a matching result.
     */
    private String loadingName;
    /**
     * A name whose load starts once the running save ends; the saver receiver starts it, and
     * startLoad and the loader receiver clear it when that name gets loaded.
     */
    private String queuedName = "";
    /**
     * Changes are tracked by time: statusForwarder and the loader receiver set lastChangedTime,
     * and a SAVED result copies saveStartedTime into lastSavedTime. Example: a save starts at
     * 1000, a status changes at 1200 and SAVED then arrives, so lastSavedTime becomes 1000, 1200 >
     * 1000, and hasPendingChanges stays true.
     */
    private long lastChangedTime;
    private long lastSavedTime;
    private long saveStartedTime;
    /**
     * Number of downloads started here that have not yet ended; startDownload adds one, and each
     * end event that passes the matchesCurrent or isPending check takes one off, clamped at zero,
     * after which the map is saved and the foreground is left.
     */
    private int activeDownloads;
    /**
     * URIs started through startDownload or seen downloading, and not yet finished; the set is set
     * to null whenever it empties, so null and empty mean the same to isPending.
     */
    private Set<String> pendingDownloads;

    /**
     * The four receivers are created and registered in onCreate and unregistered and set to null
     * in onDestroy; a null field means not registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Set in onCreate; every broadcast method uses it, so none of them may run before onCreate.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * The map every public query and update works on; the constructor creates it, switchCache and
     * merge-mode loads replace it, and onDestroy sets it to null, which turns the public methods
     * into no-ops or default answers.
     */
    AudioCacheMap cacheMap;

    private NotificationManager notificationManager;
    /**
     * Built once and reused, so each progress update reuses the same settings and, posted under
     * the same id, replaces the same notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Optional outside listener; statusForwarder passes each status change on to it after the
     * local broadcast.
     */
    private AudioCacheInterface.StatusListener statusListener;

    /**
     * Registers a map under a name, or removes the name's entry when map is null; a null or empty
     * name is ignored, so the registry never holds an empty key.
     */
    public static void putMap(String audioCacheName, AudioCacheMap map)
    {
        if (audioCacheName == null || audioCacheName.length() == 0)
            return;
        if (cacheRegistry == null)
            cacheRegistry = new ConcurrentHashMap<>();
        if (cacheRegistry == null)
            return;
        if (map != null)
            cacheRegistry.put(audioCacheName, map);
        else
            cacheRegistry.remove(audioCacheName);
    }

    /**
     * Returns null for a null or empty name, before any putMap, or when nothing is registered
     * under the name.
     */
    public static AudioCacheMap getMap(String audioCacheName)
    {
        if (audioCacheName == null || audioCacheName.length() == 0 || cacheRegistry == null)
            return null;
        return cacheRegistry.get(audioCacheName);
    }

    /**
     * Saves the current map under currentName only when something changed since the last completed
     * save; startSave in turn ignores an empty currentName, so an unnamed map is never saved.
     */
    private void saveIfChanged()
    {
        if (!hasPendingChanges())
            return;
        startSave(currentName, cacheMap);
    }

    /**
     * Makes the named map current and sets currentName. When the registry already holds that map,
     * this service's listeners are reattached to it and, with saveCurrent, the map being left is
     * merged into it; the map != cacheMap check keeps a map from merging into itself. When the
     * registry has nothing, the new empty map is registered before startLoad, so a later LOADED
     * for the same name calls back in here and finds whatever is registered then.
     */
    private void switchCache(String audioCacheName, boolean saveCurrent)
    {
        AudioCacheMap map = getMap(audioCacheName);
        if (map == null) {
            // Nothing registered under this name yet: start empty and load it from storage. With
            // saveCurrent, the previous map's entries are merged in.
            AudioCacheMap previous = cacheMap;
            cacheMap = new AudioCacheMap(mapListener);
            if (saveCurrent && previous != null)
                cacheMap.mergeFrom(previous);
            cacheMap.statusListener = statusForwarder;
            putMap(audioCacheName, cacheMap);
            startLoad(audioCacheName);
        } else {
            // Reattaching both listeners sends this map's delete results and status changes
            // through this service, whichever code built the map.
            map.deleteListener = mapListener;
            map.statusListener = statusForwarder;
            if (saveCurrent && cacheMap != null && map != cacheMap)
                map.mergeFrom(cacheMap);
            cacheMap = map;
        }
        currentName = audioCacheName;
    }

    // True when the map changed after the last completed save
    private boolean hasPendingChanges()
    {
        return (lastChangedTime > lastSavedTime);
    }

    /**
     * Creates the builder on first use on channel "audio_cache", which onCreate creates on Android
     * O and later. The notification is ongoing, shows no time and alerts only once, so repeated
     * progress posts under the same id update it silently.
     */
    private android.support.v4.app.NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            final Context ctx = getApplicationContext();
            notificationBuilder = new android.support.v4.app.NotificationCompat.Builder(ctx, "audio_cache")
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
     * Records in the private preferences file "AudioCacheService" that a name's file was not
     * found, under the key "notfound_" plus the name; requestMergeAndDelete reads the same key and
     * skips such names. apply writes in the background. The method is static and takes a Context
     * so that it depends on no instance state.
     */
    private static void markNotFound(Context context, String audioCacheName)
    {
        if (audioCacheName == null || audioCacheName.length() <= 0)
            return;
        android.content.SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", android.content.Context.MODE_PRIVATE);
        if (prefs == null)
            return;
        android.content.SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;
        editor.putBoolean("notfound_" + audioCacheName, true);
        editor.apply();
    }

    /**
     * Passes a progress value to the current map; does nothing once onDestroy has cleared the map.
     */
    public final void setProgress(String fromUrl, int progress)
    {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUrl, progress);
        }
    }

    /**
     * Passes a status to the current map; whether that reaches statusForwarder depends on the
     * map's own handling of statusListener.
     */
    public final void setStatus(String fromUrl, CacheItem.CacheStatus status)
    {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUrl, status);
        }
    }

    /**
     * Hands a save to the saver service, which is told only the name through the FILENAME extra;
     * the map is registered under that name first so it can be found in the shared registry.
     * saveStartedTime is taken here for the SAVED handler. ContextCompat.startForegroundService
     * uses startForegroundService on Android O and later and plain startService before.
     */
    private void startSave(String audioCacheName, AudioCacheMap map)
    {
        if (audioCacheName == null || audioCacheName.length() == 0 || map == null)
            return;
        // A save already running under this name is not doubled; a change made meanwhile stays
        // pending, because lastSavedTime will take the earlier start time.
        if (audioCacheName.equals(savingName))
            return;
        final Context context = this;
        final Intent intent = new Intent(context, AudioCacheSaver.class);
        putMap(audioCacheName, map);
        intent.putExtra("com.sampleapps.ringtonewallpaperfreefire.extra.FILENAME", audioCacheName);
        savingName = audioCacheName;
        saveStartedTime = System.currentTimeMillis();
        android.support.v4.content.ContextCompat.startForegroundService(context, intent);
    }

    /**
     * Saves the current map under the given name, which may differ from currentName, for example
     * when SAVE_CACHE names a file explicitly.
     */
    private void saveCache(String audioCacheName)
    {
        startSave(audioCacheName, cacheMap);
    }

    /**
     * The ArraySet is created on first use; adding a URI already present changes nothing, so a URI
     * counts once however many DOWNLOADING events arrive.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) pendingDownloads = new android.support.v4.util.ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    /**
     * Announces a finished download with the source URI and the local path it was written to.
     */
    final void broadcastDownloaded(String fromUri, String filePath) {
        final Intent intent = new Intent();
        intent.setAction("com.sampleapps.ringtonewallpaperfreefire.AudioCache.broadcast.DOWNLOADED");
        // An intent matches a filter only if the filter lists every category the intent carries;
        // the receivers here register CATEGORY_DEFAULT, and any other listener must too.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampleapps.ringtonewallpaperfreefire.extra.FROM_URI", fromUri);
        intent.putExtra("com.sampleapps.ringtonewallpaperfreefire.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String audioCacheName)
    {
        final Intent intent = new Intent();
        intent.setAction("com.sampleapps.ringtonewallpaperfreefire.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampleapps.ringtonewallpaperfreefire.extra.FILENAME", audioCacheName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the ERROR action with an empty FILE extra and no ERROR_MESSAGE, for failures with no
     * URI or message to report, such as a failed save or load.
     */
    final void broadcastError()
    {
        final Intent intent = new Intent();
        intent.setAction("com.sampleapps.ringtonewallpaperfreefire.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampleapps.ringtonewallpaperfreefire.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used both for a cancelled save and a cancelled load; the extra carries only the cache-file
     * name.
     */
    final void broadcastCancelled(String audioCacheName)
    {
        final Intent intent = new Intent();
        intent.setAction("com.sampleapps.ringtonewallpaperfreefire.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampleapps.ringtonewallpaperfreefire.extra.FILENAME", audioCacheName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Announces that a cached file was deleted, with its source URI and former path.
     */
    final void broadcastDeleted(String fromUri, String filePath) {
        final Intent intent = new Intent();
        intent.setAction("com.sampleapps.ringtonewallpaperfreefire.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampleapps.ringtonewallpaperfreefire.extra.FROM_URI", fromUri);
        intent.putExtra("com.sampleapps.ringtonewallpaperfreefire.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Same ERROR action as broadcastError, but carrying the URI in FILE and a readable message in
     * ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        final Intent intent = new Intent();
        intent.setAction("com.sampleapps.ringtonewallpaperfreefire.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampleapps.ringtonewallpaperfreefire.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.sampleapps.ringtonewallpaperfreefire.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Receives delete results from any map it is attached to; success becomes a DELETED broadcast,
     * failure an ERROR broadcast whose localized message names the path.
     */
    private final AudioCacheMap.MapDeleteListener mapListener = new AudioCacheMap.MapDeleteListener() {
        @Override
        public final void onDelete(String fromUri, String filePath, boolean result) {
            if (result)
                broadcastDeleted(fromUri, filePath);
            else {
                final String msg = getString(R.string.unable_to_delete_file, filePath);
                broadcastErrorMessage(fromUri, msg);
            }
        }
    };

    // Marks the map as changed, announces the new status and forwards it to the registered listener
    private AudioCacheInterface.StatusListener statusForwarder = new AudioCacheInterface.StatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.CacheStatus status) {
            // Moving lastChangedTime forward makes hasPendingChanges true, so the next
            // saveIfChanged writes the map.
            lastChangedTime = System.currentTimeMillis();
            final Intent intent = new Intent();
            intent.setAction("com.sampleapps.ringtonewallpaperfreefire.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The enum travels as its name string; a receiver can turn it back into the enum with
            // CacheStatus.valueOf.
            intent.putExtra("com.sampleapps.ringtonewallpaperfreefire.extra.STATUS", status.name());
            intent.putExtra("com.sampleapps.ringtonewallpaperfreefire.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * Handles the five downloader broadcasts. An event is used only when the download was tagged
     * with the current cache name or the current map tracks its URI. The actions are tested one
     * after another in separate ifs, and each early return leaves onReceive as a whole.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            final String action = intent.getAction();
            final String audioCacheName = intent.getStringExtra("com.sampleapps.ringtonewallpaperfreefire.extra.AUDIO_CACHE_FILENAME");
            // Example: a download starts while currentName is "a", then selectCache("b") runs;
            // DOWNLOADED arrives tagged "a", so matchesCurrent is false, the current map is
            // touched only if it tracks the URI, and the result is also forwarded to the updater
            // for "a".
            final boolean matchesCurrent = (audioCacheName != null) && audioCacheName.equals(currentName);
            if ("com.sampleapps.ringtonewallpaperfreefire.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.sampleapps.ringtonewallpaperfreefire.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (!matchesCurrent && !cacheMap.isTracked(fromUri)) return;
                final String toPath = intent.getStringExtra("com.sampleapps.ringtonewallpaperfreefire.extra.TO_PATH");
                // Marks the item DOWNLOADING and records it as pending, which covers downloads not
                // started by startDownload, then rebroadcasts the event under this service's own
                // action.
                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                addPendingDownload(fromUri);
                broadcastDownloading(fromUri, toPath);
            }
            if ("com.sampleapps.ringtonewallpaperfreefire.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.sampleapps.ringtonewallpaperfreefire.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (matchesCurrent || cacheMap.isTracked(fromUri)) {
                    final String toPath = intent.getStringExtra("com.sampleapps.ringtonewallpaperfreefire.extra.TO_PATH");
                    cacheMap.setCached(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                    // The PendingIntent given to startDownload travels through the downloader and
                    // is fired here once the file exists; a PendingIntent that was cancelled
                    // meanwhile is skipped.
                    if (intent.getBooleanExtra("com.sampleapps.ringtonewallpaperfreefire.extra.AUTOPLAY", false)) {
                        final PendingIntent pendingIntent = intent.getParcelableExtra("com.sampleapps.ringtonewallpaperfreefire.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Read before the URI is removed from pendingDownloads, because after the
                    // removal isPending would always answer false.
                    final boolean shouldRelease = matchesCurrent || isPending(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    broadcastDownloaded(fromUri, toPath);
                    // Example: two downloads running, count 2; the first DOWNLOADED leaves 1 and
                    // stays in the foreground, the second leaves 0, saves the map if changed and
                    // calls stopForeground(true), which also removes the notification.
                    if (shouldRelease) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                if (!matchesCurrent) {
                    // The download belongs to another cache file: let the updater record it there
                    final String toPath = intent.getStringExtra("com.sampleapps.ringtonewallpaperfreefire.extra.TO_PATH");
                    // All three values are needed to record the download in the other cache file,
                    // so the forward is skipped if any is missing.
                    if (audioCacheName != null && !audioCacheName.isEmpty() &&
                            fromUri != null && !fromUri.isEmpty() &&
                            toPath != null && !toPath.isEmpty()) {
                        final Intent updaterIntent = new Intent("com.sampleapps.ringtonewallpaperfreefire.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                        // All downloader extras, autoplay ones included, are copied first; the
                        // cache name, KEY and PATH are then written over them.
                        if (intent != null)
                            updaterIntent.putExtras(intent.getExtras());
                        updaterIntent.putExtra("com.sampleapps.ringtonewallpaperfreefire.extra.AUDIO_CACHE_FILENAME", audioCacheName);
                        updaterIntent.putExtra("com.sampleapps.ringtonewallpaperfreefire.extra.KEY", fromUri);
                        updaterIntent.putExtra("com.sampleapps.ringtonewallpaperfreefire.extra.PATH", toPath);
                        android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }
            // Shows progress in the foreground notification, whose text is the file name after the
            // last '/' or, failing that, the last '\'. Example: "/data/cache/song.mp3" gives
            // "song.mp3". The byte counts arrive as longs and are cast to int for setProgress.
            if ("com.sampleapps.ringtonewallpaperfreefire.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.sampleapps.ringtonewallpaperfreefire.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (!matchesCurrent && !cacheMap.isTracked(fromUri)) return;
                final long progress = intent.getLongExtra("com.sampleapps.ringtonewallpaperfreefire.extra.PROGRESS_BYTES", 0);
                final long max = intent.getLongExtra("com.sampleapps.ringtonewallpaperfreefire.extra.TOTAL_BYTES", 0);
                final String toPath = intent.getStringExtra("com.sampleapps.ringtonewallpaperfreefire.extra.TO_PATH");
                String text = "";
                if (toPath != null) {
                    int lastSlash = toPath.lastIndexOf('/');
                    if (lastSlash < 0)
                        lastSlash = toPath.lastIndexOf('\\');
                    if (lastSlash >= 0)
                        text = toPath.substring(lastSlash + 1);
                    else
                        text = toPath;
                }
                final Notification notification = getNotificationBuilder()
                        .setContentText(text)
                        .setProgress((int)max, (int)progress, false)
                        .build();
                // Posting under the id used by startForeground updates the foreground notification
                // in place.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }
            // The CANCELLED status is recorded whenever the URI belongs here, but the count falls
            // only for a download of the current cache or one still pending, so a stray event
            // cannot bring it down twice.
            if ("com.sampleapps.ringtonewallpaperfreefire.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.sampleapps.ringtonewallpaperfreefire.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (!matchesCurrent && !cacheMap.isTracked(fromUri)) return;
                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                if (!matchesCurrent && !isPending(fromUri)) return;
                if (pendingDownloads != null) {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty()) pendingDownloads = null;
                }
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
            // Like CANCELLED: the ERROR status is recorded and rebroadcast first, and then the
            // count falls only for a current or pending download.
            if ("com.sampleapps.ringtonewallpaperfreefire.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.sampleapps.ringtonewallpaperfreefire.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (!matchesCurrent && !cacheMap.isTracked(fromUri)) return;
                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                // The downloader's ERROR_MESSAGE is rebroadcast in the FILE extra. Without one,
                // broadcastError sends a generic error.
                final String errorMessage = intent.getStringExtra("com.sampleapps.ringtonewallpaperfreefire.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    final Intent errorIntent = new Intent();
                    errorIntent.setAction("com.sampleapps.ringtonewallpaperfreefire.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.sampleapps.ringtonewallpaperfreefire.extra.FILE", errorMessage);
                    broadcastManager.sendBroadcast(errorIntent);
                } else
                    broadcastError();
                // Example: an error for a URI the current map tracks, tagged with another cache
                // name and not pending, marks ERROR and broadcasts, but leaves activeDownloads and
                // the foreground alone.
                if (!matchesCurrent && !isPending(fromUri)) return;
                if (pendingDownloads != null) {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty()) pendingDownloads = null;
                }
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }

        /**
         * Rebroadcasts a download start under this service's own DOWNLOADING action with the URI
         * and target path.
         */
        private void broadcastDownloading(String fromUri, String filePath)
        {
            final Intent intent = new Intent();
            intent.setAction("com.sampleapps.ringtonewallpaperfreefire.AudioCache.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.sampleapps.ringtonewallpaperfreefire.extra.FROM_URI", fromUri);
            intent.putExtra("com.sampleapps.ringtonewallpaperfreefire.extra.TO_PATH", filePath);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Handles saver results. Each is ignored unless its name equals savingName, so a late result
     * from an older save cannot clear the flag of a newer one. All three outcomes clear savingName
     * and then start any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.sampleapps.ringtonewallpaperfreefire.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String audioCacheName = intent.getStringExtra("com.sampleapps.ringtonewallpaperfreefire.extra.FILENAME");
                if (audioCacheName != null && audioCacheName.equals(savingName)) {
                    // Only a successful save advances lastSavedTime, to when the save started: a
                    // change made while it ran is still pending. After CANCELLED or ERROR,
                    // hasPendingChanges stays true.
                    lastSavedTime = saveStartedTime;
                    broadcastSaved(audioCacheName);
                    savingName = "";
                    // A load waiting on this save starts only after savingName is cleared;
                    // startLoad itself clears queuedName when the name matches, and it is set
                    // empty here too.
                    if (queuedName != null && queuedName.length() > 0) {
                        startLoad(queuedName);
                        queuedName = "";
                    }
                }
            }
            if ("com.sampleapps.ringtonewallpaperfreefire.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String audioCacheName = intent.getStringExtra("com.sampleapps.ringtonewallpaperfreefire.extra.FILENAME");
                if (audioCacheName != null && audioCacheName.equals(savingName)) {
                    broadcastCancelled(audioCacheName);
                    savingName = "";
                    if (queuedName != null && queuedName.length() > 0) {
                        startLoad(queuedName);
                        queuedName = "";
                    }
                }
            }
            if ("com.sampleapps.ringtonewallpaperfreefire.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String audioCacheName = intent.getStringExtra("com.sampleapps.ringtonewallpaperfreefire.extra.FILENAME");
                if (audioCacheName != null && audioCacheName.equals(savingName)) {
                    broadcastError();
                    savingName = "";
                    if (queuedName != null && queuedName.length() > 0) {
                        startLoad(queuedName);
                        queuedName = "";
                    }
                }
            }
        }

        /**
         * Announces a completed save with the cache-file name.
         */
        private void broadcastSaved(String audioCacheName)
        {
            final Intent intent = new Intent();
            intent.setAction("com.sampleapps.ringtonewallpaperfreefire.AudioCache.broadcast.SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.sampleapps.ringtonewallpaperfreefire.extra.FILENAME", audioCacheName);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Starts the loader for a name unless that name is already loading. A queued entry for the
     * same name is consumed here.
     */
    final void startLoad(String audioCacheName)
    {
        if (audioCacheName == null || audioCacheName.length() <= 0)
            return;
        if (audioCacheName.equals(loadingName))
            return;
        final Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra("com.sampleapps.ringtonewallpaperfreefire.extra.FILENAME", audioCacheName);
        // loadingName is set before the loader starts, so a second request arriving meanwhile is
        // skipped.
        loadingName = audioCacheName;
        startService(loadIntent);
        if (audioCacheName.equals(queuedName))
            queuedName = "";
    }

    /**
     * Handles loader results in two modes chosen by MERGE_AND_DELETE. In normal mode a LOADED
     * result is applied only while its name still equals currentName. In merge mode a file
     * requested by requestMergeAndDelete is folded into the current cache and then removed.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.sampleapps.ringtonewallpaperfreefire.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String audioCacheName = intent.getStringExtra("com.sampleapps.ringtonewallpaperfreefire.extra.FILENAME");
                if (audioCacheName != null && audioCacheName.length() > 0) {
                    final boolean mergeAndDelete = intent.getBooleanExtra("com.sampleapps.ringtonewallpaperfreefire.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Adopt the loaded map under the current name, then drop its file and registry entry
                        if (audioCacheName.length() > 0 && !audioCacheName.equals(currentName)) {
                            final AudioCacheMap fileMap = getMap(audioCacheName);
                            if (fileMap != null) {
                                fileMap.deleteListener = mapListener;
                                fileMap.statusListener = statusForwarder;
                                // Example: currentName is "b" and "old" was loaded; b's entries
                                // are merged into old's map, which then becomes cacheMap and is
                                // registered as "b".
                                if (fileMap != cacheMap && cacheMap != null)
                                    fileMap.mergeFrom(cacheMap);
                                cacheMap = fileMap;
                                putMap(currentName, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the file is deleted in the background and the
                                // result is ignored.
                                final File cacheFile = getFileStreamPath(audioCacheName);
                                final String filesPath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean success) {
                                        }
                                    })).execute(filesPath);
                                }
                                // Marking the name not found and removing its registry entry keeps
                                // requestMergeAndDelete from loading it again.
                                AudioCacheService.markNotFound(AudioCacheService.this, audioCacheName);
                                if (cacheRegistry != null) {
                                    cacheRegistry.remove(audioCacheName);
                                }
                                // The timestamp makes the merged map count as changed, so the next
                                // saveIfChanged writes it under the current name.
                                lastChangedTime = System.currentTimeMillis();
                                broadcastLoaded(audioCacheName);
                                // Returning here skips the remaining action checks; when the
                                // loaded map is not in the registry, merge mode does nothing at
                                // all.
                                return;
                            }
                        }
                    } else {
                        if (audioCacheName.equals(currentName)) {
                            // saveCurrent true merges the entries held in memory into the map
                            // found under this name, so changes made while the load ran are kept.
                            switchCache(audioCacheName, true);
                            if (audioCacheName.equals(queuedName))
                                queuedName = "";
                            lastChangedTime = System.currentTimeMillis();
                            broadcastLoaded(audioCacheName);
                            loadingName = "";
                        }
                    }
                }
            }
            // A cancelled load is reported only if it is the load in flight, and then loadingName
            // is cleared.
            if ("com.sampleapps.ringtonewallpaperfreefire.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String audioCacheName = intent.getStringExtra("com.sampleapps.ringtonewallpaperfreefire.extra.FILENAME");
                if (audioCacheName != null && audioCacheName.equals(loadingName)) {
                    broadcastCancelled(audioCacheName);
                    loadingName = "";
                }
            }
            // In merge mode a missing file is only recorded so it is not requested again; in
            // normal mode it counts as an error for the load in flight.
            if ("com.sampleapps.ringtonewallpaperfreefire.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String audioCacheName = intent.getStringExtra("com.sampleapps.ringtonewallpaperfreefire.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.sampleapps.ringtonewallpaperfreefire.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, audioCacheName);
                    return;
                }
                if (audioCacheName != null && audioCacheName.equals(loadingName)) {
                    broadcastError();
                    loadingName = "";
                }
            }
            // Merge-mode load errors are dropped without a broadcast; normal-mode errors for the
            // load in flight send a generic ERROR.
            if ("com.sampleapps.ringtonewallpaperfreefire.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String audioCacheName = intent.getStringExtra("com.sampleapps.ringtonewallpaperfreefire.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.sampleapps.ringtonewallpaperfreefire.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete && audioCacheName != null && audioCacheName.equals(loadingName)) {
                    broadcastError();
                    loadingName = "";
                }
            }
        }
    }

    /**
     * Handles the updater's results for downloads that FileDownloaderReceiver forwarded to another
     * cache file. A URI still pending here ends its download the same way FileDownloaderReceiver
     * does; any other URI only gets its broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.sampleapps.ringtonewallpaperfreefire.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.sampleapps.ringtonewallpaperfreefire.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                final String filePath = intent.getStringExtra("com.sampleapps.ringtonewallpaperfreefire.extra.PATH");
                if (intent.getBooleanExtra("com.sampleapps.ringtonewallpaperfreefire.extra.AUTOPLAY", false)) {
                    final PendingIntent pendingIntent = intent.getParcelableExtra("com.sampleapps.ringtonewallpaperfreefire.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                }
                // Not pending here, so it was never counted; the download is announced without
                // touching activeDownloads.
                if (!isPending(fromUri)) {
                    broadcastDownloaded(fromUri, filePath);
                    return;
                }
                if (pendingDownloads != null) {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty()) pendingDownloads = null;
                }
                broadcastDownloaded(fromUri, filePath);
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
            // Cancelled and failed updates send no broadcast of their own; they only release a
            // pending download.
            if ("com.sampleapps.ringtonewallpaperfreefire.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.sampleapps.ringtonewallpaperfreefire.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                if (!isPending(fromUri))
                    return;
                if (pendingDownloads != null) {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty()) pendingDownloads = null;
                }
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
            if ("com.sampleapps.ringtonewallpaperfreefire.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.sampleapps.ringtonewallpaperfreefire.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                if (!isPending(fromUri))
                    return;
                if (pendingDownloads != null) {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty()) pendingDownloads = null;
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

    /**
     * Answers false when nothing is pending, which pendingDownloads marks by being null, or when
     * the URI is null.
     */
    final boolean isPending(String fromUri)
    {
        if (pendingDownloads == null)
            return false;
        if (fromUri == null)
            return false;
        return pendingDownloads.contains(fromUri);
    }

    /**
     * Field initializers such as mapListener run before this body, so the first map gets a
     * non-null delete listener; its status listener is attached in onCreate.
     */
    public AudioCacheService() {
        super();
        cacheMap = new AudioCacheMap(mapListener);
    }

    /**
     * Passes the cached flag to the current map; a no-op after onDestroy.
     */
    public final void setCached(String fromUrl, boolean cached) {
        if (cacheMap != null) {
            cacheMap.setCached(fromUrl, cached);
        }
    }

    /**
     * Returns true when the URI is already pending, when it is cached and its file still exists
     * (unless overwrite), or when a download was started; returns false for a null map, a null or
     * empty URI, or no network. A cached entry whose file is gone falls through and is downloaded
     * again.
     */
    public final boolean startDownload(String fromUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        if (isPending(fromUrl))
            return true;

        if (cacheMap == null || fromUrl == null || fromUrl.length() <= 0)
            return false;

        if (!overwrite && cacheMap.isCached(fromUrl)) {
            final String filePath = cacheMap.getFilePath(fromUrl);
            final File file = new File(filePath);
            if (file.exists()) {
                // The item is reported READY with an ALREADY_IN_CACHE broadcast and no download is
                // started or counted.
                cacheMap.setStatus(fromUrl, CacheItem.CacheStatus.READY);
                final Intent intent = new Intent();
                intent.setAction("com.sampleapps.ringtonewallpaperfreefire.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.sampleapps.ringtonewallpaperfreefire.extra.FROM_URI", fromUrl);
                intent.putExtra("com.sampleapps.ringtonewallpaperfreefire.extra.TO_PATH", filePath);
                broadcastManager.sendBroadcast(intent);
                return true;
            }
        }

        if (NetworkChecker.isNetworkAvailable()) {
            // Marked QUEUED before the downloader starts, so cancelDownload accepts it from this
            // point on.
            cacheMap.setStatus(fromUrl, CacheItem.CacheStatus.QUEUED);

            final File cacheDir = new File(cacheMap.getDirectory());
            // mkdirs returns false when the directory already exists, and that result is ignored.
            cacheDir.mkdirs();

            final String tempPath = cacheMap.makeTempPath(fromUrl);
            // TO_PATH below is read back from the map after setPath, so the downloader writes to
            // the temp path stored here.
            cacheMap.setPath(fromUrl, tempPath);

            final Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.sampleapps.ringtonewallpaperfreefire.extra.FROM_URI", fromUrl);
            intent.putExtra("com.sampleapps.ringtonewallpaperfreefire.extra.TO_PATH", cacheMap.getFilePath(fromUrl));
            intent.putExtra("com.sampleapps.ringtonewallpaperfreefire.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.sampleapps.ringtonewallpaperfreefire.extra.AUTOPLAY", autoplay);
            // The current cache name tags the download so FileDownloaderReceiver can tell, through
            // matchesCurrent, whether a result still belongs to the map in use.
            intent.putExtra("com.sampleapps.ringtonewallpaperfreefire.extra.AUDIO_CACHE_FILENAME", currentName);
            intent.putExtra("com.sampleapps.ringtonewallpaperfreefire.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null)
                intent.putExtra("com.sampleapps.ringtonewallpaperfreefire.extra.AUTOPLAY_INTENT", autoplayIntent);
            intent.putExtra("com.sampleapps.ringtonewallpaperfreefire.extra.OVERWRITE", false);
            final ArrayList<String> unacceptable = new ArrayList<>();
            unacceptable.add("text/html");
            intent.putStringArrayListExtra("com.sampleapps.ringtonewallpaperfreefire.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
            startService(intent);

            final Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            // Each queued download adds one count and enters the foreground.
            activeDownloads++;
            // startForeground runs for every queued download with the same id, so there is only
            // one notification however many downloads run.
            startForeground(R.id.audio_download_notification, notification);

            this.addPendingDownload(fromUrl);
            return true;
        }
        return false;
    }

    /**
     * Returns false with no map, a null or empty URI, no network, or an item not cached; otherwise
     * returns true even though the background delete may still fail, which is then reported by an
     * ERROR broadcast. An empty stored path returns true and changes nothing, and a missing file
     * only clears the cached flag.
     */
    public final boolean deleteCached(String fromUri) {
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0 ||
                !NetworkChecker.isNetworkAvailable() ||
                !cacheMap.isCached(fromUri)) {
            return false;
        }
        final String filePath = cacheMap.getFilePath(fromUri);
        if (filePath == null || filePath.length() <= 0) {
            return true;
        }
        File file = new File(filePath);
        if (!file.exists()) {
            cacheMap.setCached(fromUri, false);
            cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
            return true;
        }
        final String name = fromUri;
        // The map is kept here: onDestroy clears cacheMap before the delete may finish.
        final AudioCacheMap map = cacheMap;
        (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onDeleteResult(boolean success) {
                if (success) {
                    map.setCached(name, false);
                    map.setStatus(name, CacheItem.CacheStatus.READY);
                    broadcastDeleted(name, filePath);
                } else {
                    final String msg = getString(R.string.unable_to_delete_file, filePath);
                    broadcastErrorMessage(name, msg);
                }
            }
        })).execute(filePath);
        return true;
    }

    /**
     * Asks the loader to read another cache file in merge mode; the result is handled by the
     * MERGE_AND_DELETE branches of AudioCacheLoaderReceiver. Names recorded as not found and the
     * current name are skipped.
     */
    public final void requestMergeAndDelete(String audioCacheName) {
        if (audioCacheName.length() > 0) {
            boolean isNotFound = false;
            if (audioCacheName.length() > 0) {
                android.content.SharedPreferences prefs = getSharedPreferences("AudioCacheService", android.content.Context.MODE_PRIVATE);
                if (prefs != null) {
                    isNotFound = prefs.getBoolean("notfound_" + audioCacheName, false);
                }
            }

            if (!isNotFound && !audioCacheName.equals(currentName)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.sampleapps.ringtonewallpaperfreefire.extra.FILENAME", audioCacheName);
                intent.putExtra("com.sampleapps.ringtonewallpaperfreefire.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Sends a cancel to the downloader only for an item QUEUED or DOWNLOADING; the status, count
     * and foreground are updated later, when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0)
            return;
        final CacheItem.CacheStatus status = cacheMap.getStatus(fromUri);
        if (status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING)
            return;
        final Intent cancelIntent = new Intent("com.sampleapps.ringtonewallpaperfreefire.FileDownloader.action.CANCEL", null,
                getApplicationContext(), FileDownloader.class);
        cancelIntent.putExtra("com.sampleapps.ringtonewallpaperfreefire.extra.FROM_URI", fromUri);
        cancelIntent.putExtra("com.sampleapps.ringtonewallpaperfreefire.extra.TIMESTAMP", System.currentTimeMillis());
        cancelIntent.putExtra("com.sampleapps.ringtonewallpaperfreefire.extra.AUDIO_CACHE_FILENAME", currentName);
        startService(cancelIntent);
    }

    /**
     * Downloads without overwrite or autoplay; see startDownload for the return value.
     */
    public final boolean download(String fromUri)
    {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Switching away from a named cache registers and saves the current map, then switches without
     * merging. When currentName is empty, the unnamed map's entries are merged into the new cache
     * so nothing gathered before a name was chosen is lost. After onDestroy the map is null and
     * the switch never merges.
     */
    public final void selectCache(String audioCacheName) {
        if (audioCacheName.length() <= 0)
            return;
        if (cacheMap != null) {
            if (audioCacheName.equals(currentName))
                return;
            if (currentName != null && currentName.length() > 0) {
                putMap(currentName, cacheMap);
                saveCache(currentName);
                switchCache(audioCacheName, false);
            } else
                switchCache(audioCacheName, true);
        } else
            switchCache(audioCacheName, false);
    }

    /**
     * Returns CacheItem.empty() instead of null once the map is gone.
     */
    public final CacheItem getItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    /**
     * False once the map is gone.
     */
    public final boolean isTracked(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isTracked(fromUri);
        }
        return false;
    }

    /**
     * False once the map is gone, so startDownload-style callers treat the item as not cached.
     */
    public final boolean isCached(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromUri);
        }
        return false;
    }

    /**
     * The cache directory plus the file name a CacheItem holds. Returns "" when there is no map.
     */
    public final String getCachePath(String fileName) {
        if (cacheMap != null) {
            return new File(cacheMap.getDirectory(), fileName).getAbsolutePath();
        }
        return "";
    }

    /**
     * Returns "" once the map is gone.
     */
    public final String getFilePath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(fromUri);
        }
        return "";
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing beyond starting the service.
     * START_NOT_STICKY means the system does not recreate the service with a null intent after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        switch (action) {
            case "com.sampleapps.ringtonewallpaperfreefire.AudioCache.action.START":
                break;
            case "com.sampleapps.ringtonewallpaperfreefire.AudioCache.action.SAVE_CACHE": {
                String audioCacheName = intent.getStringExtra("com.sampleapps.ringtonewallpaperfreefire.extra.FILENAME");
                // An empty FILENAME extra falls back to currentName; if both are empty the save or
                // load below ignores the request.
                if ((audioCacheName == null || audioCacheName.length() == 0) &&
                        currentName != null && currentName.length() > 0)
                    audioCacheName = currentName;
                final boolean onlyIfChanged = intent.getBooleanExtra("com.sampleapps.ringtonewallpaperfreefire.extra.ONLY_IF_CHANGED", false);
                // ONLY_IF_CHANGED turns the save into a no-op when nothing changed since the last
                // completed save.
                if (!onlyIfChanged || hasPendingChanges()) {
                    saveCache(audioCacheName);
                }
                break;
            }
            case "com.sampleapps.ringtonewallpaperfreefire.AudioCache.action.LOAD_CACHE": {
                String audioCacheName = intent.getStringExtra("com.sampleapps.ringtonewallpaperfreefire.extra.FILENAME");
                if ((audioCacheName == null || audioCacheName.length() == 0) &&
                        currentName != null && currentName.length() > 0)
                    audioCacheName = currentName;
                startLoad(audioCacheName);
                break;

            }
            case "com.sampleapps.ringtonewallpaperfreefire.AudioCache.action.SET_ITEM":
                break;
            case "com.sampleapps.ringtonewallpaperfreefire.AudioCache.action.DOWNLOAD": {
                final String fromUri = intent.getStringExtra("com.sampleapps.ringtonewallpaperfreefire.extra.FROM_URI");
                final boolean overwrite = intent.getBooleanExtra("com.sampleapps.ringtonewallpaperfreefire.extra.OVERWRITE", false);
                final boolean autoplay = intent.getBooleanExtra("com.sampleapps.ringtonewallpaperfreefire.extra.AUTOPLAY", false);
                final PendingIntent autoplayIntent = intent.getParcelableExtra("com.sampleapps.ringtonewallpaperfreefire.extra.AUTOPLAY_INTENT");
                startDownload(fromUri, overwrite, autoplay, autoplayIntent);
                break;
            }
            case "com.sampleapps.ringtonewallpaperfreefire.AudioCache.action.DELETE": {
                final String fromUri = intent.getStringExtra("com.sampleapps.ringtonewallpaperfreefire.extra.FROM_URI");
                deleteCached(fromUri);
                break;
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Passes through to Service; no cache is released here.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returning true makes Android call onRebind, not onBind, when clients bind again after all
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The broadcast manager and notification manager are set up before any receiver is registered
     * or notification built. On Android O and later the "audio_cache" channel must exist before
     * the first startForeground; it is low importance, hidden on the lock screen, with no badge,
     * lights or vibration.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkChecker.init(getApplicationContext());
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replacing AudioCacheMap.EMPTY_MAP first means the status listener is never set on that
        // shared instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            this.cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = statusForwarder;

        // Each receiver is registered only if its field is null, so one instance never registers
        // the same receiver twice.
        if (downloaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.sampleapps.ringtonewallpaperfreefire.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.sampleapps.ringtonewallpaperfreefire.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.sampleapps.ringtonewallpaperfreefire.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.sampleapps.ringtonewallpaperfreefire.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.sampleapps.ringtonewallpaperfreefire.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.sampleapps.ringtonewallpaperfreefire.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.sampleapps.ringtonewallpaperfreefire.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.sampleapps.ringtonewallpaperfreefire.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // savingName and loadingName start as "" only once their receivers are listening,
                // so no result can find them null.
                this.savingName = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.sampleapps.ringtonewallpaperfreefire.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.sampleapps.ringtonewallpaperfreefire.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.sampleapps.ringtonewallpaperfreefire.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.sampleapps.ringtonewallpaperfreefire.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                this.loadingName = "";
            }
        }

        if (updaterReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.sampleapps.ringtonewallpaperfreefire.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.sampleapps.ringtonewallpaperfreefire.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.sampleapps.ringtonewallpaperfreefire.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }


    /**
     * Receivers are unregistered first so no result reaches this instance while it shuts down.
     * saveIfChanged then starts the saver, and startSave has placed the map in the static
     * registry, which outlives this instance. Finally both listeners are cleared so the map, still
     * registered, no longer calls into the destroyed service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            this.saverReceiver = null;
            this.savingName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            this.loaderReceiver = null;
            this.loadingName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            this.updaterReceiver = null;
        }

        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
