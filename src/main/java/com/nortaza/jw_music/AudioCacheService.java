/*
 * Runs as an Android service that holds an in-memory audio cache map, forwards item queries and
 * updates to it, and drives three helper services by intent: a file downloader, a cache saver and
 * a cache loader. Their replies come back as broadcasts to three nested receivers registered in
 * onCreate, which update item status or the cache-file fields and re-broadcast app events limited
 * to this package. The fields loadedFile, loadingFile, savingFile and pendingFile are shared by
 * the service and its receivers. A load asked for while another file is loaded waits in
 * pendingFile until saving the current file ends. onStartCommand maps action intents to save,
 * load, download and delete, and onDestroy unregisters receivers, starts a last save and drops the
 * cache.
 */
package com.nortaza.jw_music;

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
 * Every AudioCache method here forwards to the inner cache object, so the service can be handed
 * out as an AudioCache through its binder.
 */
public class AudioCacheService extends Service implements AudioCache {
    /**
     * Name of the cache file whose contents are in cache; empty means nothing has been loaded,
     * which loadOrQueue takes as leave to load at once.
     */
    String loadedFile = "";
    /**
     * savingFile and loadingFile name the file a saver or loader run is in flight for, and the
     * receivers ignore replies naming any other file; both start null and become empty in
     * onCreate, while pendingFile holds a load waiting for a save to end.
     */
    String savingFile, loadingFile, pendingFile = "";
    /**
     * Set true when a saver or loader run is started and cleared on its reply or in onDestroy.
     */
    boolean saving, loading;

    CacheListener listener;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;

    private final Handler handler = new Handler();

    /**
     * Replaced by the map the loader sends back on LOADED and set to null in onDestroy, which is
     * why each forwarding method checks it for null.
     */
    AudioCache cache = new AudioCacheMap();

    /**
     * From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED so broadcasts from other
     * apps do not reach it; older versions use the overload without flags.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    /**
     * Starts the saver with a copy of the whole map; a second request for the file already being
     * saved is skipped until a saver reply clears savingFile, and null or empty names do nothing.
     */
    private void saveCache(String filename){
        if (filename != null && filename.length() > 0) {
            if (cache != null && !filename.equals(savingFile)) {
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                // The cast makes the Parcelable overload of putExtra carry the map, so cache must
                // be an AudioCacheMap here.
                saveIntent.putExtra("com.nortaza.jw_music.extra.AUDIO_CACHE", (AudioCacheMap)cache);
                saveIntent.putExtra("com.nortaza.jw_music.extra.FILENAME", filename);
                saving = true;
                savingFile = filename;
                startService(saveIntent);
            }
        }
    }

    @Override
    public final CacheItem getItem(String id){
        // Like the other forwarding methods, this falls back to an empty or neutral value once
        // onDestroy has set cache to null.
        return cache != null ? cache.getItem(id) : CacheItem.empty();
    }

    @Override
    public final String getCachePath(){
        return cache != null ? cache.getCachePath() : "";
    }

    @Override
    public final void setListener(CacheListener listener){
        this.listener = listener;
    }

    @Override
    public final void setProgress(String id, int progress){
        if (cache != null)
            cache.setProgress(id, progress);
    }

    @Override
    public final void setItemState(String id, int progress, CacheState state){
        if (cache != null)
            cache.setItemState(id, progress, state);
    }

    @Override
    public final void setStatus(String id, CacheState status){
        if (cache != null)
            cache.setStatus(id, status);
    }

    @Override
    public final void setFilePath(String id, String filePath){
        if (cache != null)
            cache.setFilePath(id, filePath);
    }

    /**
     * Relays a finished download to the app with the same id, path and autoplay flag the
     * downloader reported.
     */
    final void broadcastDownloaded(String id, String filePath, boolean autoplay){
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.nortaza.jw_music.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.nortaza.jw_music.extra.FROM_URI", id);
        downloadedIntent.putExtra("com.nortaza.jw_music.extra.TO_PATH", filePath);
        downloadedIntent.putExtra("com.nortaza.jw_music.extra.AUTOPLAY", autoplay);
        downloadedIntent.setPackage(getPackageName());
        sendBroadcast(downloadedIntent);
    }
    @Override
    public final void setComplete(String id, boolean complete){
        if (cache != null)
            cache.setComplete(id, complete);
    }
    /**
     * Returns true when the file is already on disk or a download was started, and false for a
     * null or empty id, a null cache, or no connection.
     */
    public final boolean download(String id, boolean overwrite, boolean autoplay){
        boolean result = false;

        if (cache != null && id != null && id.length() > 0){
            // A cache hit counts only if the stored path still exists on disk; a cached entry
            // whose file is gone falls through to a fresh download.
            if (!overwrite && cache.isFileCached(id)){
                String filePath = cache.getFilePath(id);
                File file = new File(filePath);
                result = file.exists();
                if (result){
                    cache.setStatus(id, CacheState.READY);
                    Intent readyIntent = new Intent();
                    readyIntent.setAction("com.nortaza.jw_music.AudioCache.broadcast.ALREADY_IN_CACHE");
                    readyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    readyIntent.putExtra("com.nortaza.jw_music.extra.FROM_URI", id);
                    readyIntent.putExtra("com.nortaza.jw_music.extra.TO_PATH", filePath);
                    readyIntent.putExtra("com.nortaza.jw_music.extra.AUTOPLAY", autoplay);
                    readyIntent.setPackage(getPackageName());
                    sendBroadcast(readyIntent);
                    // Returning here keeps an existing file from being fetched again.
                    return result;
                }
            }

            // Without a connection nothing changes and the method returns false, so the item keeps
            // its earlier status.
            if (ConnectivityChecker.isConnected()) {
                cache.setStatus(id, CacheState.QUEUED);
                File dir = new File(cache.getCachePath());
                // The mkdirs result is not checked; if the folder already exists it returns false
                // and the code goes on.
                dir.mkdirs();

                // The path is stored before the download starts, so getFilePath(id) already gives
                // the TO_PATH the downloader writes to.
                String filePath = cache.createFilePath(id);
                cache.setFilePath(id, filePath);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.nortaza.jw_music.extra.FROM_URI", id);
                downloadIntent.putExtra("com.nortaza.jw_music.extra.TO_PATH", cache.getFilePath(id));
                downloadIntent.putExtra("com.nortaza.jw_music.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.nortaza.jw_music.extra.AUTOPLAY", autoplay);
                // The downloader is always told not to overwrite; the overwrite argument here only
                // decides whether the cache check above is skipped.
                downloadIntent.putExtra("com.nortaza.jw_music.extra.OVERWRITE", false);
                ArrayList<String> mimeArray = new ArrayList<>();
                mimeArray.add("text/html");
                // Lists text/html as a response type the downloader should not accept as audio.
                downloadIntent.putStringArrayListExtra("com.nortaza.jw_music.extra.UNACCEPTABLE_MIME_TYPES", mimeArray);
                startService(downloadIntent);
                // True means the downloader was started, not that the file has arrived;
                // DOWNLOADING and DOWNLOADED follow as broadcasts.
                result = true;
            }
        }

        return result;
    }

    /**
     * Sends ERROR with an empty FILE extra, for failures not tied to one item such as a failed
     * cache load or save.
     */
    final void broadcastError(){
        Intent error = new Intent();
        error.setAction("com.nortaza.jw_music.AudioCache.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.nortaza.jw_music.extra.FILE", "");
        error.setPackage(getPackageName());
        sendBroadcast(error);
    }

    /**
     * Carries the status as its enum constant name, so receivers can turn it back with
     * CacheState.valueOf.
     */
    final void broadcastStatusChange(String id, CacheState status){
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.nortaza.jw_music.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.nortaza.jw_music.extra.STATUS", status.name());
        statusIntent.putExtra("com.nortaza.jw_music.extra.FILE", id);
        statusIntent.setPackage(getPackageName());
        sendBroadcast(statusIntent);
    }

    final void broadcastDownloading(String id, String filePath){
        Intent downloadingIntent = new Intent();
        downloadingIntent.setAction("com.nortaza.jw_music.AudioCache.broadcast.DOWNLOADING");
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadingIntent.putExtra("com.nortaza.jw_music.extra.FROM_URI", id);
        downloadingIntent.putExtra("com.nortaza.jw_music.extra.TO_PATH", filePath);
        downloadingIntent.setPackage(getPackageName());
        sendBroadcast(downloadingIntent);
    }

    @Override
    public final boolean hasEntry(String id){
        return cache != null ? cache.hasEntry(id) : false;
    }

    final void broadcastDeleted(String id, String filePath){
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.nortaza.jw_music.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.nortaza.jw_music.extra.FROM_URI", id);
        deletedIntent.putExtra("com.nortaza.jw_music.extra.TO_PATH", filePath);
        deletedIntent.setPackage(getPackageName());
        sendBroadcast(deletedIntent);
    }

    @Override
    public final boolean isFileCached(String id){
        return cache != null ? cache.isFileCached(id) : false;
    }

    @Override
    public final CacheState getStatus(String id){
        return cache != null ? cache.getStatus(id) : CacheState.NONE;
    }

    /**
     * Unlike broadcastError, this one names the item and adds a message under ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String id, String error){
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.nortaza.jw_music.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.nortaza.jw_music.extra.ERROR_MESSAGE", error);
        errorIntent.putExtra("com.nortaza.jw_music.extra.FILE", id);
        errorIntent.setPackage(getPackageName());
        sendBroadcast(errorIntent);
    }

    @Override
    public final String getFilePath(String id){
        return cache != null ? cache.getFilePath(id) : "";
    }

    @Override
    public final String getFileName(String id){
        return cache != null ? cache.getFileName(id) : "";
    }

    @Override
    public final String createFilePath(String id){
        return cache != null ? cache.createFilePath(id) : "";
    }

    /**
     * Starts the loader for the named file unless a load of that same file is in flight; the
     * loaded map arrives later through AudioCacheLoaderReceiver.
     */
    final void loadCache(String filename){
        if (filename != null && filename.length() > 0) {
            if (cache != null && !filename.equals(loadingFile)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.nortaza.jw_music.extra.FILENAME", filename);
                loading = true;
                loadingFile = filename;
                startService(loadIntent);

                // The pending load is now under way, so it is cleared to keep the saver receiver
                // from starting it a second time.
                if (filename.equals(pendingFile))
                    pendingFile = "";
            }
        }
    }

    // When another cache is loaded, it is saved first and the new file is loaded once saving ends.
    public final void loadOrQueue(String filename){
        // With loadedFile "a.dat", loadOrQueue("b.dat") sets pendingFile to "b.dat" and saves
        // "a.dat"; the saver reply then calls loadCache("b.dat"), and on LOADED loadedFile becomes
        // "b.dat"; asking again for "a.dat" only clears pendingFile.
        if (filename != null && filename.length() > 0) {

            if (loadedFile == null || loadedFile.length() == 0) {
                loadCache(filename);
            } else {
                if (!filename.equals(loadedFile)) {
                    pendingFile = filename;
                    saveCache(loadedFile);
                } else
                    pendingFile = "";
            }
        }
    }

    /**
     * Only an item in DOWNLOADING gets a cancel request; QUEUED and every other status are left as
     * they are.
     */
    public final void cancelDownload(String id){
        if (cache != null){
            if (id != null && id.length() > 0){
                CacheState status = cache.getStatus(id);
                if (status != CacheState.QUEUED && status == CacheState.DOWNLOADING){
                    // The cancel goes to the downloader as an explicit action intent carrying the
                    // item id, and the downloader answers with a CANCELLED broadcast.
                    Intent cancelIntent = new Intent("com.nortaza.jw_music.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    cancelIntent.putExtra("com.nortaza.jw_music.extra.FROM_URI", id);
                    startService(cancelIntent);
                }
            }
        }
    }

    /**
     * Needs a connection and a cached entry; returns true once those checks pass, even when the
     * stored path is empty and nothing is done.
     */
    public final boolean deleteFile(String file){
        boolean result = false;

        if (cache != null && file != null && file.length() > 0
                && ConnectivityChecker.isConnected() && cache.isFileCached(file)) {

            String filePath = cache.getFilePath(file);

            if (filePath != null && filePath.length() > 0) {
                File f = new File(filePath);
                if (f.exists()) {
                    DeleteCallback callback = new DeleteCallback(this, file, filePath);
                    // Deletion runs off the calling thread in FileDeleteTask, and DeleteCallback
                    // gets the id and path to act on when it ends.
                    new FileDeleteTask(callback).execute(filePath);
                } else {
                    // When the file is already gone from disk, the entry is marked incomplete and
                    // set to READY straight away, without a task.
                    cache.setComplete(file, false);
                    cache.setStatus(file, CacheState.READY);
                }
            }
            result = true;
        }

        return result;
    }

    final void broadcastSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.nortaza.jw_music.AudioCache.broadcast.SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.nortaza.jw_music.extra.FILENAME", filename);
        savedIntent.setPackage(getPackageName());
        sendBroadcast(savedIntent);
    }

    final void broadcastLoaded(String filename){
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.nortaza.jw_music.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.nortaza.jw_music.extra.FILENAME", filename);
        loadedIntent.setPackage(getPackageName());
        sendBroadcast(loadedIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.nortaza.jw_music.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.nortaza.jw_music.extra.FILENAME", filename);
        cancelledIntent.setPackage(getPackageName());
        sendBroadcast(cancelledIntent);
    }

    final void broadcastFileError(String file) {
        Intent error = new Intent();
        error.setAction("com.nortaza.jw_music.AudioCache.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.nortaza.jw_music.extra.FILE", file);
        error.setPackage(getPackageName());
        sendBroadcast(error);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A fresh ServiceBinder wrapping this service is returned on each bind.
        return new ServiceBinder(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }


    /**
     * Sets up the connectivity helper, makes sure a usable cache exists and registers the three
     * receivers, each only once thanks to the null checks.
     */
    @Override public void onCreate(){
        ConnectivityChecker.setContext(this);
        // AudioCacheMap.EMPTY is swapped for a fresh map so updates are never made on that shared
        // instance.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY)
            this.cache = new AudioCacheMap();

        // The listener is given this service so cache changes can be passed on by the service.
        this.cache.setListener(new ServiceCacheListener(this));

        if (downloaderReceiver == null){
            IntentFilter filterDownloaded = new IntentFilter("com.nortaza.jw_music.FileDownloader.broadcast.DOWNLOADED");
            filterDownloaded.addAction("com.nortaza.jw_music.FileDownloader.broadcast.DOWNLOADING");
            filterDownloaded.addAction("com.nortaza.jw_music.FileDownloader.broadcast.CANCELLED");
            filterDownloaded.addAction("com.nortaza.jw_music.FileDownloader.broadcast.ERROR");
            filterDownloaded.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver(this);
            if (downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver, filterDownloaded);
        }

        if (saverReceiver == null){
            IntentFilter filterSaved = new IntentFilter("com.nortaza.jw_music.AudioCacheSaver.broadcast.SAVED");
            filterSaved.addAction("com.nortaza.jw_music.AudioCacheSaver.broadcast.CANCELLED");
            filterSaved.addAction("com.nortaza.jw_music.AudioCacheSaver.broadcast.ERROR");
            filterSaved.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver(this);
            if (saverReceiver != null){
                registerAppReceiver(saverReceiver, filterSaved);
                // State from any earlier run is cleared so saveCache and loadCache are not blocked
                // by a stale file name.
                saving = false;
                savingFile = "";
            }
        }

        if (loaderReceiver == null){
            IntentFilter filterLoaded = new IntentFilter("com.nortaza.jw_music.AudioCacheLoader.broadcast.LOADED");
            filterLoaded.addAction("com.nortaza.jw_music.AudioCacheLoader.broadcast.CANCELLED");
            filterLoaded.addAction("com.nortaza.jw_music.AudioCacheLoader.broadcast.ERROR");
            filterLoaded.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null)
            {
                registerAppReceiver(loaderReceiver, filterLoaded);
                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * Receivers are unregistered before the last save, so that save's reply is not handled by this
     * service.
     */
    @Override public void onDestroy(){

        if (downloaderReceiver != null){
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null){
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            // Clearing savingFile here keeps saveCache(loadedFile) below from being skipped as a
            // duplicate.
            savingFile = "";
        }
        if (loaderReceiver != null){
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // Does nothing if no file was ever loaded, since saveCache ignores an empty name.
        saveCache(loadedFile);
        if (cache != null)
            cache.setListener(null);
        // From here on the forwarding methods return their fallback values instead of touching a
        // cache.
        cache = null;
    }

    /**
     * START and SET_ITEM do nothing, and unknown actions fall through to the return.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId){
        String action = intent.getAction();

        if (action.equals("com.nortaza.jw_music.AudioCache.action.START")){

        }else if (action.equals("com.nortaza.jw_music.AudioCache.action.SAVE_CACHE")){
            String filename = intent.getStringExtra("com.nortaza.jw_music.extra.FILENAME");
            // Saves and loads without a file name both use the same default cache file.
            if (filename == null || filename.length() == 0)
                filename = "com.nortaza.jw_music_cache.dat";
            saveCache(filename);
        }else if (action.equals("com.nortaza.jw_music.AudioCache.action.LOAD_CACHE")){
            String filename = intent.getStringExtra("com.nortaza.jw_music.extra.FILENAME");
            if (filename == null || filename.length() == 0)
                filename = "com.nortaza.jw_music_cache.dat";
            loadCache(filename);
        }else if (action.equals("com.nortaza.jw_music.AudioCache.action.SET_ITEM")){

        }else if (action.equals("com.nortaza.jw_music.AudioCache.action.DOWNLOAD")){
            String from = intent.getStringExtra("com.nortaza.jw_music.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.nortaza.jw_music.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.nortaza.jw_music.extra.AUTOPLAY", false);
            download(from, overwrite, autoplay);
        }else if (action.equals("com.nortaza.jw_music.AudioCache.action.DELETE")){
            String id = intent.getStringExtra("com.nortaza.jw_music.extra.FROM_URI");
            deleteFile(id);
        }
        // START_NOT_STICKY means the system does not restart the service by itself after killing
        // it.
        return START_NOT_STICKY;
    }

    /**
     * Takes the loader's replies and applies them to the service only when they name the file in
     * loadingFile.
     */
    public static class AudioCacheLoaderReceiver extends BroadcastReceiver {

        final AudioCacheService service;

        public AudioCacheLoaderReceiver(AudioCacheService service){
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.nortaza.jw_music.AudioCacheLoader.broadcast.LOADED".equals(action)){
                String filename = intent.getStringExtra("com.nortaza.jw_music.extra.FILENAME");
                // A reply for any other file, such as one from a load that was followed by a
                // different request, is ignored.
                if (filename != null && filename.equals(service.loadingFile)) {
                    service.loadedFile = filename;
                    // The whole in-memory cache is replaced by the map the loader parcelled, so it
                    // needs its own listener set again below.
                    service.cache = (AudioCacheMap) intent.getParcelableExtra("com.nortaza.jw_music.extra.AUDIO_CACHE");

                    if (filename.equals(service.pendingFile))
                        service.pendingFile = "";
                    // The listener is given this receiver, not the service.
                    service.cache.setListener(new LoadedCacheListener(this));
                    service.broadcastLoaded(filename);
                    service.loading = false;
                    service.loadingFile = "";
                }
            }else if ("com.nortaza.jw_music.AudioCacheLoader.broadcast.CANCELLED".equals(action)){
                String filename = intent.getStringExtra("com.nortaza.jw_music.extra.FILENAME");
                if (filename != null && filename.equals(service.loadingFile)) {

                    service.broadcastCancelled(filename);
                    service.loading = false;
                    service.loadingFile = "";
                }
            }else if ("com.nortaza.jw_music.AudioCacheLoader.broadcast.ERROR".equals(action)){
                String filename = intent.getStringExtra("com.nortaza.jw_music.extra.FILENAME");
                if (filename != null && filename.equals(service.loadingFile)) {

                    service.broadcastError();
                    service.loading = false;
                    service.loadingFile = "";
                }
            }
        }
    }

    /**
     * On SAVED, CANCELLED and ERROR alike, this clears the save state and then starts any load
     * waiting in pendingFile, so a queued load goes ahead even when the save failed.
     */
    public static class AudioCacheSaverReceiver extends BroadcastReceiver {

        final AudioCacheService service;

        public AudioCacheSaverReceiver(AudioCacheService service){
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.nortaza.jw_music.AudioCacheSaver.broadcast.SAVED".equals(action)){
                String filename = intent.getStringExtra("com.nortaza.jw_music.extra.FILENAME");
                if (filename != null && filename.equals(service.savingFile)) {
                    service.broadcastSaved(filename);
                    service.saving = false;
                    service.savingFile = "";

                    // loadCache already clears pendingFile; clearing it here again has the same
                    // result.
                    if (service.pendingFile != null && service.pendingFile.length() > 0){
                        service.loadCache(service.pendingFile);
                        service.pendingFile = "";
                    }
                }
            }else if ("com.nortaza.jw_music.AudioCacheSaver.broadcast.CANCELLED".equals(action)){
                String filename = intent.getStringExtra("com.nortaza.jw_music.extra.FILENAME");
                if (filename != null && filename.equals(service.savingFile)) {
                    service.broadcastCancelled(filename);
                    service.saving = false;
                    service.savingFile = "";

                    if (service.pendingFile != null && service.pendingFile.length() > 0){
                        service.loadCache(service.pendingFile);
                        service.pendingFile = "";
                    }
                }
            }else if ("com.nortaza.jw_music.AudioCacheSaver.broadcast.ERROR".equals(action)){
                String filename = intent.getStringExtra("com.nortaza.jw_music.extra.FILENAME");
                if (filename != null && filename.equals(service.savingFile)) {
                    service.broadcastError();
                    service.saving = false;
                    service.savingFile = "";

                    if (service.pendingFile != null && service.pendingFile.length() > 0){
                        service.loadCache(service.pendingFile);
                        service.pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Turns the downloader's reports into item status changes in the current cache and
     * re-broadcasts them to the app.
     */
    public static class FileDownloaderReceiver extends BroadcastReceiver {

        final AudioCacheService service;

        public FileDownloaderReceiver(final AudioCacheService service){
            this.service = service;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.nortaza.jw_music.FileDownloader.broadcast.DOWNLOADING".equals(action)){
                final String id = intent.getStringExtra("com.nortaza.jw_music.extra.FROM_URI");
                if (id != null && id.length() > 0){
                    // Reports for ids with no entry in the current cache are dropped with no
                    // status change and no broadcast.
                    if (service.cache.hasEntry(id)){
                        final String filePath = intent.getStringExtra("com.nortaza.jw_music.extra.TO_PATH");
                        service.cache.setStatus(id, CacheState.DOWNLOADING);
                        service.broadcastDownloading(id, filePath);
                    }
                }
            }

            if ("com.nortaza.jw_music.FileDownloader.broadcast.DOWNLOADED".equals(action)){
                final String id = intent.getStringExtra("com.nortaza.jw_music.extra.FROM_URI");
                if (id != null && id.length() > 0){
                    if (service.cache.hasEntry(id)){
                        final String filePath = intent.getStringExtra("com.nortaza.jw_music.extra.TO_PATH");
                        // The item is marked complete before its status becomes DOWNLOADED, so a
                        // status listener sees the finished state.
                        service.cache.setComplete(id, true);
                        service.cache.setStatus(id, CacheState.DOWNLOADED);
                        final boolean autoplay = intent.getBooleanExtra("com.nortaza.jw_music.extra.AUTOPLAY", false);
                        service.broadcastDownloaded(id, filePath, autoplay);
                    }
                }
            }else if ("com.nortaza.jw_music.FileDownloader.broadcast.CANCELLED".equals(action)){
                final String id = intent.getStringExtra("com.nortaza.jw_music.extra.FROM_URI");
                if (id != null && id.length() > 0) {
                    // A cancelled download only changes the item status; no app broadcast is sent
                    // from here.
                    if (service.cache.hasEntry(id))
                        service.cache.setStatus(id, CacheState.CANCELLED);
                }
            }else if ("com.nortaza.jw_music.FileDownloader.broadcast.ERROR".equals(action)){
                final String id = intent.getStringExtra("com.nortaza.jw_music.extra.FROM_URI");
                if (id != null && id.length() > 0) {
                    if (service.cache.hasEntry(id)) {
                        service.cache.setStatus(id, CacheState.ERROR);
                        final String errorMsg = intent.getStringExtra("com.nortaza.jw_music.extra.ERROR_MESSAGE");
                        // A non-empty error message is passed to broadcastFileError; otherwise the
                        // generic error broadcast is sent.
                        if (errorMsg != null && errorMsg.length() > 0)
                            service.broadcastFileError(errorMsg);
                        else
                            service.broadcastError();
                    }
                }
            }
        }
    }
}
