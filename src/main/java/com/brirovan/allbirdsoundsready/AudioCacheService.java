/*
 * An Android Service that holds an in-memory audio cache map and exposes it through CacheStore,
 * passing each query and setter on to the held map with a guard for a null cache. Commands arrive
 * as intents in onStartCommand and become work for three other services (a file downloader, a
 * cache saver and a cache loader), started with startService. Their replies come back as
 * broadcasts to three inner receivers registered in onCreate; these update the map and
 * re-broadcast results to activities. Saving and loading each track one in-flight file name, and a
 * load waiting in pendingFileName is started once a save reply for the current file arrives.
 * onDestroy unregisters the receivers, asks for a save of the last loaded file, and then drops the
 * map so the accessors return defaults.
 */
package com.brirovan.allbirdsoundsready;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheStore by delegation: callers that bind through LocalBinder query and update the
 * same map that the broadcast receivers below modify.
 */
public class AudioCacheService extends Service implements CacheStore {

    private final Handler handler = new Handler();
    /**
     * Optional outside listener; the map's own listener forwards every status change here after
     * broadcasting it, so null means status changes are only broadcast.
     */
    private CacheListener listener;

    // service replies
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * A non-null receiver field means that receiver is currently registered; onCreate and
     * onDestroy test these fields so that each receiver is registered and unregistered once.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    // service commands
    private boolean saving;
    /**
     * Name of the file whose save is in flight, or empty when idle; save replies naming any other
     * file are ignored, and a repeat request for this name is dropped.
     */
    private String savingFileName;
    private boolean loading;
    /**
     * Same role as savingFileName but for the loader: only a reply whose FILENAME equals this
     * value is acted on.
     */
    private String loadingFileName;
    /**
     * Set only when a matching LOADED reply arrives; onDestroy saves to this name, so while it is
     * empty no save happens on destroy.
     */
    String loadedFileName = "";     // loaded cache filename
    /**
     * A load to start once the current save reply comes in; each of the three saver reply branches
     * starts it and then empties it.
     */
    String pendingFileName = "";    // pending cache to load once saving has finished
    /**
     * Starts as a fresh map, is replaced by the map delivered in a LOADED reply, and is set to
     * null in onDestroy, after which the null guards in the accessors apply.
     */
    CacheStore cache = new AudioCacheMap();


    public AudioCacheService() {
    }

    @Override
    public void onCreate() {
        // if currently there is no AudioCache initialized, or the initialization was a
        // placeholder empty AudioCache, create a real AudioCache
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Every map that becomes the cache needs this forwarding listener; the loader receiver
        // attaches an identical one when it swaps in a loaded map, or status changes would go
        // unreported.
        cache.setListener(new CacheListener() {
            @Override
            public void onStatusChanged(String fromUri, CacheItem.CacheStatus status) {
                broadcastStatus(fromUri, status);

                if (listener != null) {
                    listener.onStatusChanged(fromUri, status);
                }
            }
        });

        // register FileDownloader replies receiver so we can handle the reply when the
        // FileDownloader service has completed the file download.
        if (downloaderReceiver == null) {

            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.brirovan.allbirdsoundsready.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.brirovan.allbirdsoundsready.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.brirovan.allbirdsoundsready.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.brirovan.allbirdsoundsready.FileDownloader.broadcast.ERROR");
            // The outgoing broadcasts in this class all add CATEGORY_DEFAULT, and adding it here
            // lets replies that carry that category match this filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }

        // register AudioCacheSaver replies receiver so we can handle the reply when the
        // AudioCacheSaver service has completed saving the cache.
        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.brirovan.allbirdsoundsready.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.brirovan.allbirdsoundsready.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.brirovan.allbirdsoundsready.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // The saving state is reset only when the receiver is newly registered, so a
                // repeated onCreate with the receiver already present leaves an in-flight save
                // untouched.
                saving = false;
                savingFileName = "";
            }
        }

        // register AudioCacheLoader replies receiver so we can handle the reply when the
        // AudioCacheLoader service has completed loading the cache.
        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.brirovan.allbirdsoundsready.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.brirovan.allbirdsoundsready.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.brirovan.allbirdsoundsready.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                // Same reset as for saving: loading state starts idle alongside the loader
                // receiver registration.
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * On API level 33 (TIRAMISU) and above, the receiver is registered with RECEIVER_NOT_EXPORTED
     * so it only gets broadcasts from this app; older levels have no such flag and use the
     * two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Dispatches on the intent action; with START_NOT_STICKY the system does not restart the
     * service with a null intent, so the intent here comes from an actual start request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // process intent actions
        String action = intent.getAction();

        if (action.equals("com.brirovan.allbirdsoundsready.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.brirovan.allbirdsoundsready.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                // A missing or empty FILENAME extra falls back to the shared default cache file
                // name, which LOAD_CACHE below uses too, so save and load refer to the same file
                // by default.
                fileName = "com.brirovan.allbirdsoundsready_cache.dat";
            }
            saveCache(fileName);
        }
        else if (action.equals("com.brirovan.allbirdsoundsready.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.brirovan.allbirdsoundsready.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.brirovan.allbirdsoundsready_cache.dat";
            }
            loadCache(fileName);
        }
        else if (action.equals("com.brirovan.allbirdsoundsready.AudioCache.action.SET_ITEM")) {
            // not implemented
        }
        else if (action.equals("com.brirovan.allbirdsoundsready.AudioCache.action.DOWNLOAD")) {
            // params: FROM_URI, OVERWRITE, AUTOPLAY
            String fromUri = intent.getStringExtra("com.brirovan.allbirdsoundsready.extra.FROM_URI");
            // Missing OVERWRITE or AUTOPLAY extras read as false; the return value of download is
            // not used here, so a refused download gives no reply to the sender.
            boolean overwrite = intent.getBooleanExtra("com.brirovan.allbirdsoundsready.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.brirovan.allbirdsoundsready.extra.AUTOPLAY", false);

            download(fromUri, overwrite, autoplay);
        }
        else if (action.equals("com.brirovan.allbirdsoundsready.AudioCache.action.DELETE")) {
            // A null FROM_URI is passed through; deleteCachedFile rejects it and returns false.
            String fromUri = intent.getStringExtra("com.brirovan.allbirdsoundsready.extra.FROM_URI");

            // delete the file that is in the audiocache for this fromUri
            deleteCachedFile(fromUri);
        }

        // If the process is killed, the service is not recreated until a new start command
        // arrives.
        return START_NOT_STICKY;
    }

    /**
     * Receivers are unregistered first, so replies arriving after this point, including the reply
     * to the save requested below, are not handled by this instance.
     */
    @Override
    public void onDestroy() {
        // unregister service reply receivers
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            // Resetting savingFileName here also keeps the duplicate check in saveCache from
            // swallowing the save of loadedFileName below when that same file was already being
            // saved.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // save the cache
        saveCache(loadedFileName);

        if (cache != null) {
            // Detaching the listener stops the map from calling back into this destroyed service.
            cache.setListener(null);
        }
        cache = null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // return true here so that when an activity binds again via a LocalBinder, onRebind will be called.
        return true;
    }

    /**
     * The accessors from here through getCacheFolder all delegate to cache and, once cache is null
     * after onDestroy, return false, NONE, an empty string or an empty item instead.
     */
    @Override
    public final boolean contains(final String fromUri) {
        return cache == null ? false : cache.contains(fromUri);
    }

    @Override
    public final boolean isCached(final String fromUri) {
        return cache == null ? false : cache.isCached(fromUri);
    }

    @Override
    public final CacheItem.CacheStatus getStatus(final String fromUri) {
        return cache == null ? CacheItem.CacheStatus.NONE : cache.getStatus(fromUri);
    }

    @Override
    public final String getPath(final String fromUri) {
        return cache == null ? "" : cache.getPath(fromUri);
    }

    @Override
    public final String getFileName(final String fromUri) {
        return cache == null ? "" : cache.getFileName(fromUri);
    }

    @Override
    public final String createPath(final String fromUri) {
        return cache == null ? "" : cache.createPath(fromUri);
    }

    /**
     * Gets the item associated with the fromUri, or a default CacheItem when there is no cache.
     * @param fromUri The key to an item in the cache.
     * @return An item in the cache.
     */
    @Override
    public final CacheItem getItem(final String fromUri) {
        return cache == null ? CacheItem.createEmpty() : cache.getItem(fromUri);
    }

    @Override
    public final String getCacheFolder() {
        return cache == null ? "" : cache.getCacheFolder();
    }

    @Override
    public final void setListener(final CacheListener listener) {
        // Only stores the outside listener; the map's listener reads this field on each change, so
        // replacing it takes effect without reattaching anything to the map.
        this.listener = listener;
    }

    @Override
    public final void setProgress(final String fromUri, final int progress) {
        // Like the other setters below, this does nothing once cache is null.
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    @Override
    public final void setProgressAndStatus(
            final String fromUri,
            final int progress,
            final CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setProgressAndStatus(fromUri, progress, status);
        }
    }

    @Override
    public final void setStatus(final String fromUri, final CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setPath(final String fromUri, final String path) {
        if (cache != null) {
            cache.setPath(fromUri, path);
        }
    }

    @Override
    public final void setAvailable(final String fromUri, final boolean available) {
        if (cache != null) {
            cache.setAvailable(fromUri, available);
        }
    }

    /**
     * Returns true when the file is already on disk (an ALREADY_IN_CACHE broadcast is sent) or
     * when a download was handed to FileDownloader; returns false for a null cache, a null or
     * empty uri, or when NetworkChecker.isAvailable() reports false.
     */
    public final boolean download(final String fromUri, final boolean overwrite, final boolean autoplay) {
        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        // check to see if the file is already downloaded
        // cached file path
        if (!overwrite && cache.isCached(fromUri)) {

            // A cached entry whose file no longer exists is not trusted: for example overwrite
            // false, isCached true but the file deleted, so the code falls through and downloads
            // it again.
            String cachedFilePath = cache.getPath(fromUri);
            if ((new File(cachedFilePath)).exists()) {

                // make sure the cache is updated to READY status
                cache.setStatus(fromUri, CacheItem.CacheStatus.READY);

                // raise a broadcast so the Activity knows the file is already in the cache
                Intent intent = new Intent();
                intent.setAction("com.brirovan.allbirdsoundsready.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.brirovan.allbirdsoundsready.extra.FROM_URI", fromUri);
                intent.putExtra("com.brirovan.allbirdsoundsready.extra.TO_PATH", cachedFilePath);
                intent.putExtra("com.brirovan.allbirdsoundsready.extra.AUTOPLAY", autoplay);
                sendBroadcast(intent);
                return true;
            }
        }

        if (NetworkChecker.isAvailable()) {

            // before starting, change the item into the queued status
            cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

            // download this using an intent
            File destinationDir = new File(cache.getCacheFolder());
            // The result of mkdirs is ignored; it is false both on failure and when the folder
            // already exists.
            destinationDir.mkdirs();

            // create a filename for the audiocacheitem
            String path = cache.createPath(fromUri);

            // set the downloading path
            cache.setPath(fromUri, path);

            // create a downloader intent
            Intent downloaderIntent = new Intent(this, FileDownloader.class);
            downloaderIntent.putExtra("com.brirovan.allbirdsoundsready.extra.FROM_URI", fromUri);
            downloaderIntent.putExtra("com.brirovan.allbirdsoundsready.extra.TO_PATH", cache.getPath(fromUri));
            downloaderIntent.putExtra("com.brirovan.allbirdsoundsready.extra.ACCEPT_HEADER", "audio/*");
            downloaderIntent.putExtra("com.brirovan.allbirdsoundsready.extra.AUTOPLAY", autoplay);
            // The downloader always receives OVERWRITE false; the overwrite argument of this
            // method only decides whether the already-cached shortcut above is skipped.
            downloaderIntent.putExtra("com.brirovan.allbirdsoundsready.extra.OVERWRITE", false);

            // mime types the downloader must reject
            ArrayList<String> unacceptableMime = new ArrayList<>();
            unacceptableMime.add("text/html");
            downloaderIntent.putStringArrayListExtra("com.brirovan.allbirdsoundsready.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMime);

            // start the service
            this.startService(downloaderIntent);
            return true;
        }

        return false;
    }

    /**
     * Returns true when the network is reported available and the uri is cached, even if the path
     * is empty or the asynchronous delete later fails; returns false otherwise, and then nothing
     * is changed.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        if (NetworkChecker.isAvailable() && cache.isCached(fromUri)) {
            final String path = cache.getPath(fromUri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // FileDeleter runs the delete through execute and reports through this
                    // callback, so the cache and broadcasts are updated only after the delete
                    // finishes.
                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean success) {
                            if (success) {
                                // After a successful delete the item stays in the map, marked
                                // unavailable with status READY, and a DELETED broadcast carries
                                // both the uri and the removed path.
                                cache.setAvailable(fromUri, false);
                                cache.setStatus(fromUri, CacheItem.CacheStatus.READY);

                                Intent intent = new Intent();
                                intent.setAction("com.brirovan.allbirdsoundsready.AudioCache.broadcast.DELETED");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra("com.brirovan.allbirdsoundsready.extra.FROM_URI", fromUri);
                                intent.putExtra("com.brirovan.allbirdsoundsready.extra.TO_PATH", path);
                                sendBroadcast(intent);
                            }
                            else {
                                // On failure the formatted message goes in ERROR_MESSAGE and the
                                // uri in FILE, unlike the download error path below, which puts
                                // the message in FILE.
                                String message = getString(R.string.unable_to_delete_file, path);
                                Intent intent = new Intent();
                                intent.setAction("com.brirovan.allbirdsoundsready.AudioCache.broadcast.ERROR");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra("com.brirovan.allbirdsoundsready.extra.ERROR_MESSAGE", message);
                                intent.putExtra("com.brirovan.allbirdsoundsready.extra.FILE", fromUri);
                                sendBroadcast(intent);
                            }
                        }
                    });
                    deleter.execute(path);
                }
                else {
                    // it was already deleted
                    cache.setAvailable(fromUri, false);
                    cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Generic error broadcast with an empty FILE extra and no message; used when a load or save
     * fails, or when a download error carries no message.
     */
    final void broadcastError() {
        // raise a broadcast so the Activity knows an error occurred
        Intent intent = new Intent();
        intent.setAction("com.brirovan.allbirdsoundsready.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brirovan.allbirdsoundsready.extra.FILE", "");
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        // raise a broadcast so the Activity knows the request was cancelled
        final Intent intent = new Intent();
        intent.setAction("com.brirovan.allbirdsoundsready.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brirovan.allbirdsoundsready.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /**
     * The status is sent as its enum constant name; this runs for every status change reported by
     * the map listener.
     */
    final void broadcastStatus(String fromUri, CacheItem.CacheStatus status) {
        // raise a broadcast so the Activity knows of a status change
        Intent intent = new Intent();
        intent.setAction("com.brirovan.allbirdsoundsready.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brirovan.allbirdsoundsready.extra.STATUS", status.name());
        intent.putExtra("com.brirovan.allbirdsoundsready.extra.FILE", fromUri);
        sendBroadcast(intent);
    }

    /**
     * Returns early for an empty name, a null cache, or a save of the same name already in flight;
     * a save of a different name replaces savingFileName, so if saving a is in flight and b is
     * requested, a later SAVED reply for a no longer matches and is ignored.
     */
    final void saveCache(final String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }

        if (cache == null) {
            return;
        }

        // if we're already saving this cache then we don't need another save request
        if (fileName.equals(this.savingFileName)) {
            return;
        }

        // save the cache
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The map travels to the saver as a parcelable extra, and the cast requires the current
        // cache to be an AudioCacheMap.
        intent.putExtra("com.brirovan.allbirdsoundsready.extra.AUDIO_CACHE", (AudioCacheMap) cache);
        intent.putExtra("com.brirovan.allbirdsoundsready.extra.FILENAME", fileName);
        // The in-flight state is recorded before the service starts, so a second identical request
        // made before the reply is dropped.
        this.saving = true;
        this.savingFileName = fileName;
        startService(intent);

    }

    /**
     * Follows the same pattern as saveCache: guard, drop a duplicate of the in-flight name, record
     * it, start the loader; a newer name replaces an older in-flight one.
     */
    final void loadCache(String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }

        if (cache == null) {
            return;
        }

        // if we're already loading this cache then we don't need to keep trying
        if (fileName.equals(this.loadingFileName)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.brirovan.allbirdsoundsready.extra.FILENAME", fileName);
        this.loading = true;
        this.loadingFileName = fileName;
        startService(intent);

        // Clearing the pending name here covers a pending load that is started directly rather
        // than through a saver reply.
        if (fileName.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get this service itself through LocalBinder, so they call the CacheStore
        // methods above directly.
        return new LocalBinder<>(this);
    }

    /**
     * Handles AudioCacheLoader replies; each branch acts only when the reply FILENAME equals
     * loadingFileName, and afterwards it returns the loader to idle.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // we're receiving information that the loading of the AudioCacheMap
            // has completed.
            if ("com.brirovan.allbirdsoundsready.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // set the Cache
                String fileName = intent.getStringExtra("com.brirovan.allbirdsoundsready.extra.FILENAME");

                if (fileName != null && fileName.equals(loadingFileName)) {
                    loadedFileName = fileName;
                    // The loaded map replaces the current one outright, so entries changed in the
                    // old map since its last save are dropped.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.brirovan.allbirdsoundsready.extra.AUDIO_CACHE");

                    if (fileName.equals(pendingFileName)) {
                        pendingFileName = "";
                    }

                    // The freshly loaded map gets the same forwarding listener as in onCreate, so
                    // later status changes keep being broadcast and passed on.
                    cache.setListener(new CacheListener() {
                        @Override
                        public void onStatusChanged(String fromUri, CacheItem.CacheStatus status) {
                            broadcastStatus(fromUri, status);

                            if (listener != null) {
                                listener.onStatusChanged(fromUri, status);
                            }
                        }
                    });

                    // broadcast that we are done loading!
                    final Intent completedIntent = new Intent();
                    completedIntent.setAction("com.brirovan.allbirdsoundsready.AudioCache.broadcast.LOADED");
                    completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    completedIntent.putExtra("com.brirovan.allbirdsoundsready.extra.FILENAME", fileName);
                    sendBroadcast(completedIntent);

                    // Loading is marked idle only after LOADED has been broadcast with the file
                    // name.
                    loading = false;
                    loadingFileName = "";
                }
            }

            // the loading of the AudioCacheMap was cancelled
            else if ("com.brirovan.allbirdsoundsready.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.brirovan.allbirdsoundsready.extra.FILENAME");

                if (fileName != null && fileName.equals(loadingFileName)) {

                    // broadcast that loading was cancelled
                    broadcastCancelled(fileName);

                    // A cancelled load leaves the current map and loadedFileName unchanged.
                    loading = false;
                    loadingFileName = "";
                }
            }

            // the loading of the AudioCacheMap failed
            else if ("com.brirovan.allbirdsoundsready.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.brirovan.allbirdsoundsready.extra.FILENAME");

                if (fileName != null && fileName.equals(loadingFileName)) {

                    // broadcast that we are done loading with an error!
                    broadcastError();

                    // A failed load also leaves the current map unchanged; only a generic error is
                    // broadcast.
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies; any of the three outcomes for the in-flight file ends the
     * save and then starts a waiting load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // we're receiving information that the saving of the AudioCacheMap
            // has completed.
            if ("com.brirovan.allbirdsoundsready.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.brirovan.allbirdsoundsready.extra.FILENAME");

                // A reply for a file that is no longer savingFileName, for example one superseded
                // by a later saveCache call, is ignored.
                if (fileName != null && fileName.equals(savingFileName)) {

                    // broadcast that we are done saving!
                    final Intent completedIntent = new Intent();
                    completedIntent.setAction("com.brirovan.allbirdsoundsready.AudioCache.broadcast.SAVED");
                    completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    completedIntent.putExtra("com.brirovan.allbirdsoundsready.extra.FILENAME", fileName);
                    sendBroadcast(completedIntent);

                    saving = false;
                    // savingFileName is cleared before loadCache runs, so the pending load is not
                    // affected by the save state.
                    savingFileName = "";

                    // Example: pendingFileName b and a matching SAVED reply for a; saving is
                    // cleared, loadCache(b) starts the loader, and the pending name is emptied.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }

            // the saving of the AudioCacheMap was cancelled
            else if ("com.brirovan.allbirdsoundsready.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.brirovan.allbirdsoundsready.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {

                    // broadcast that saving was cancelled
                    broadcastCancelled(fileName);

                    saving = false;
                    savingFileName = "";

                    // The pending load runs even though the save was cancelled.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }

            // the saving of the AudioCacheMap failed
            else if ("com.brirovan.allbirdsoundsready.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.brirovan.allbirdsoundsready.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {

                    // broadcast that we are done saving with an error!
                    broadcastError();

                    saving = false;
                    savingFileName = "";

                    // The pending load also runs after a failed save.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader replies, ignoring any uri that is empty or absent from the map;
     * onDestroy unregisters this receiver before it sets cache to null.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // we're receiving information that the downloading of the file to the path for
            // our local audio has commenced.
            if ("com.brirovan.allbirdsoundsready.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // from Downloader -> the uri
                final String fromUri = intent.getStringExtra("com.brirovan.allbirdsoundsready.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.contains(fromUri)) {

                        // toUri -> Updated with the intent bundle
                        // included in the broadcast from the Downloader service to this receiver.
                        final String toPath = intent.getStringExtra("com.brirovan.allbirdsoundsready.extra.TO_PATH");
                        // The status change fires the map listener, so a STATUS_CHANGE broadcast
                        // goes out along with the DOWNLOADING broadcast below.
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);

                        // broadcast the current status so the Activity knows when to update status.
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.brirovan.allbirdsoundsready.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.brirovan.allbirdsoundsready.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.brirovan.allbirdsoundsready.extra.TO_PATH", toPath);
                        sendBroadcast(downloadingIntent);
                    }
                }
            }

            // we're receiving information that the downloading of the file to the path for
            // our local audio has completed.
            if ("com.brirovan.allbirdsoundsready.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // from Downloader -> the uri
                final String fromUri = intent.getStringExtra("com.brirovan.allbirdsoundsready.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.contains(fromUri)) {

                        // toUri -> Updated with the intent bundle
                        // included in the broadcast from the Downloader service to this receiver.
                        final String toPath = intent.getStringExtra("com.brirovan.allbirdsoundsready.extra.TO_PATH");
                        // Availability is updated before the status, so both are in place when the
                        // DOWNLOADED status change is reported.
                        cache.setAvailable(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        // autoplay
                        boolean autoplay = intent.getBooleanExtra("com.brirovan.allbirdsoundsready.extra.AUTOPLAY", false);

                        // broadcast the current status so the Activity knows when to update status.
                        Intent downloadedIntent = new Intent();
                        downloadedIntent.setAction("com.brirovan.allbirdsoundsready.AudioCache.broadcast.DOWNLOADED");
                        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadedIntent.putExtra("com.brirovan.allbirdsoundsready.extra.FROM_URI", fromUri);
                        downloadedIntent.putExtra("com.brirovan.allbirdsoundsready.extra.TO_PATH", toPath);
                        downloadedIntent.putExtra("com.brirovan.allbirdsoundsready.extra.AUTOPLAY", autoplay);
                        sendBroadcast(downloadedIntent);
                    }
                }
            }
            // The downloading of the file to the path for our local audio has been cancelled
            else if ("com.brirovan.allbirdsoundsready.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.brirovan.allbirdsoundsready.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.contains(fromUri)) {
                        // A cancelled download only changes the status; the activity learns of it
                        // through the STATUS_CHANGE broadcast from the map listener.
                        cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    }
                }
            }

            // downloading of the file resulted in an error, handle this
            else if ("com.brirovan.allbirdsoundsready.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.brirovan.allbirdsoundsready.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.contains(fromUri)) {

                        // set the status to an error
                        cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

                        // broadcast that we are done downloading with an error!
                        final String errorMessage = intent.getStringExtra("com.brirovan.allbirdsoundsready.extra.ERROR_MESSAGE");
                        // Without a non-empty message the fallback is the generic error broadcast,
                        // whose FILE extra is empty.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // the error message is passed on in the file extra
                            Intent newIntent = new Intent();
                            newIntent.setAction("com.brirovan.allbirdsoundsready.AudioCache.broadcast.ERROR");
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            newIntent.putExtra("com.brirovan.allbirdsoundsready.extra.FILE", errorMessage);
                            sendBroadcast(newIntent);
                        }
                        else {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }
}
