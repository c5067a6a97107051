/*
 * Keeps a map of audio cache entries keyed by URI, and runs downloads, saves, loads and deletes of
 * that map and its files through other services and a task, reporting every outcome as a
 * broadcast. Three receivers registered in onCreate take the replies from the downloader, saver
 * and loader. The in-flight file names match each reply to its request, and pendingFileName chains
 * a load after a save when switchCache changes files. The CacheStore methods forward to the
 * current map. onDestroy unregisters the receivers, starts a last save of the current file, then
 * drops the map so later calls fall back to neutral values.
 */
package com.alnolor.abuchaarwitutnnet;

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
 * Implements CacheStore by delegating to the cache field. The map behind that field can be swapped
 * whole when a load finishes, or set to null in onDestroy.
 */
public class AudioCacheService extends Service implements CacheStore {
    /**
     * A receiver field that is null means that receiver is not registered: onCreate fills these
     * fields and onDestroy clears them.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Set to true when a save or load service is started, and back to false when its reply arrives
     * or the service is destroyed.
     */
    private boolean saving, loading;
    /**
     * Names of the save and load now in flight. A reply whose FILENAME differs is ignored, and a
     * second request for the same name while one is in flight is dropped.
     */
    private String savingFileName, loadingFileName;
    /**
     * Starts as a fresh map. A LOADED reply replaces it with the map that comes back from the
     * loader, and onDestroy sets it to null.
     */
    private CacheStore cache = new AudioCacheMap();
    private CacheStore.CacheListener listener;
    /**
     * File the current map belongs to. It stays empty until the first load completes, and
     * switchCache saves back into it.
     */
    private String currentFileName = "";
    /**
     * Target of a switchCache call that is waiting for the current map to be saved. An empty
     * string means nothing is waiting.
     */
    private String pendingFileName = "";
    private final Handler handler = new Handler();

    /**
     * Asks the AudioCacheLoader service to read the named file. Nothing happens for a null or
     * empty name, when there is no map (after onDestroy), or when that same name is already
     * loading.
     */
    final void loadCache(String fileName) {
        if ((fileName != null) &&
            (fileName.length() > 0) &&
            (this.cache != null) &&
            (fileName.equals(this.loadingFileName) == false)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.alnolor.abuchaarwitutnnet.extra.FILENAME", fileName);
            // The state is set before startService, so a repeat call made before the reply arrives
            // fails the loadingFileName check above.
            this.loading = true;
            this.loadingFileName = fileName;
            startService(intent);
            // Once this file is being loaded it is no longer pending, so a later saver reply will
            // not start the same load a second time.
            if (fileName.equals(this.pendingFileName)) {
                this.pendingFileName = "";
            }
        }
    }

    /**
     * Hands the whole map to the AudioCacheSaver service as a parcelable extra, under the same
     * guards as loadCache.
     */
    private void saveCache(String fileName) {
        if ((fileName != null) &&
            (fileName.length() > 0) &&
            (this.cache != null) &&
            (fileName.equals(this.savingFileName) == false)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The cast relies on every map stored in cache being an AudioCacheMap, as the field
            // initializer, onCreate and the loader reply all make sure.
            intent.putExtra("com.alnolor.abuchaarwitutnnet.extra.AUDIO_CACHE", (AudioCacheMap) this.cache);
            intent.putExtra("com.alnolor.abuchaarwitutnnet.extra.FILENAME", fileName);
            this.saving = true;
            this.savingFileName = fileName;
            startService(intent);
        }
    }

    /**
     * Turns FileDownloader broadcasts into item statuses and AudioCache broadcasts. It acts only
     * for URIs that the current map already holds, so a download for an entry of a map that has
     * since been switched out is ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            // The action matches at most one of these strings, so only one branch runs, even
            // though this first test is a separate if.
            if ("com.alnolor.abuchaarwitutnnet.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.alnolor.abuchaarwitutnnet.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (AudioCacheService.this.cache.hasItem(uri))) {
                    String path = intent.getStringExtra("com.alnolor.abuchaarwitutnnet.extra.TO_PATH");
                    AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
                    AudioCacheService.this.broadcastDownload(uri, path);
                }
            }
            if ("com.alnolor.abuchaarwitutnnet.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.alnolor.abuchaarwitutnnet.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (AudioCacheService.this.cache.hasItem(uri))) {
                    String path = intent.getStringExtra("com.alnolor.abuchaarwitutnnet.extra.TO_PATH");
                    // The item is marked finished before its status moves to DOWNLOADED.
                    AudioCacheService.this.cache.setFinished(uri, true);
                    AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                    // The autoplay flag was put on the download request by download() and is
                    // passed back here unchanged.
                    boolean autoplay = intent.getBooleanExtra("com.alnolor.abuchaarwitutnnet.extra.AUTOPLAY", false);
                    AudioCacheService.this.broadcastDownloaded(uri, path, autoplay);
                }
            } else if ("com.alnolor.abuchaarwitutnnet.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.alnolor.abuchaarwitutnnet.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (AudioCacheService.this.cache.hasItem(uri))) {
                    // A cancellation only updates the status. Any notice to other components comes
                    // from the status listener.
                    AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheStatus.CANCELLED);
                }
            } else if ("com.alnolor.abuchaarwitutnnet.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.alnolor.abuchaarwitutnnet.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (AudioCacheService.this.cache.hasItem(uri))) {
                    AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheStatus.ERROR);
                    // When the downloader gives a message, it is sent in the FILE extra of the
                    // ERROR broadcast. Without one, the generic error goes out with an empty FILE.
                    String message = intent.getStringExtra("com.alnolor.abuchaarwitutnnet.extra.ERROR_MESSAGE");
                    if ((message != null) && (message.length() > 0)) {
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction("com.alnolor.abuchaarwitutnnet.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.alnolor.abuchaarwitutnnet.extra.FILE", message);
                        AudioCacheService.this.sendBroadcast(errorIntent);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Handles replies from the saver. SAVED, CANCELLED and ERROR each clear the in-flight save and
     * then start any pending load, so a switch goes ahead even when the save did not succeed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.alnolor.abuchaarwitutnnet.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.alnolor.abuchaarwitutnnet.extra.FILENAME");
                // Only the reply for the save now in flight counts. A stale reply for an older
                // file name changes nothing.
                if ((fileName != null) && (fileName.equals(AudioCacheService.this.savingFileName))) {
                    AudioCacheService.this.broadcastSaved(fileName);
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFileName = "";
                    // This is where a switch completes. For example, with current "a",
                    // switchCache("b") sets pending to "b" and saves "a". SAVED "a" then arrives
                    // here and calls loadCache("b"), and LOADED "b" later makes "b" current.
                    if ((AudioCacheService.this.pendingFileName != null) && (AudioCacheService.this.pendingFileName.length() > 0)) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            } else  if ("com.alnolor.abuchaarwitutnnet.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.alnolor.abuchaarwitutnnet.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(AudioCacheService.this.savingFileName))) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFileName = "";
                    if ((AudioCacheService.this.pendingFileName != null) && (AudioCacheService.this.pendingFileName.length() > 0)) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            } else if ("com.alnolor.abuchaarwitutnnet.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.alnolor.abuchaarwitutnnet.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(AudioCacheService.this.savingFileName))) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFileName = "";
                    if ((AudioCacheService.this.pendingFileName != null) && (AudioCacheService.this.pendingFileName.length() > 0)) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from the loader. Only LOADED changes the map and currentFileName. CANCELLED
     * and ERROR just end the load, so the service keeps the previous map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.alnolor.abuchaarwitutnnet.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.alnolor.abuchaarwitutnnet.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(AudioCacheService.this.loadingFileName))) {
                    AudioCacheService.this.currentFileName = fileName;
                    // The whole map is replaced by the one parcelled back from the loader. That
                    // map arrives with no listener, so one is attached below, the same as in
                    // onCreate.
                    AudioCacheService.this.cache = (AudioCacheMap) intent.getParcelableExtra("com.alnolor.abuchaarwitutnnet.extra.AUDIO_CACHE");
                    if (fileName.equals(AudioCacheService.this.pendingFileName)) {
                        AudioCacheService.this.pendingFileName = "";
                    }
                    // Each status change of the new map is broadcast and then passed to the
                    // external listener, if one is set.
                    AudioCacheService.this.cache.setListener(new CacheStore.CacheListener() {
                        @Override
                        public final void onStatusChanged(final String fileName, final CacheItem.CacheStatus status) {
                            AudioCacheService.this.broadcastStatusChange(fileName, status);
                            if (AudioCacheService.this.listener != null) {
                                AudioCacheService.this.listener.onStatusChanged(fileName, status);
                            }
                        }
                    });
                    // The LOADED broadcast is sent after the new map and its listener are in
                    // place, so anyone who reacts to it sees the new map.
                    AudioCacheService.this.broadcastLoaded(fileName);
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.alnolor.abuchaarwitutnnet.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.alnolor.abuchaarwitutnnet.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(AudioCacheService.this.loadingFileName))) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.alnolor.abuchaarwitutnnet.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.alnolor.abuchaarwitutnnet.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(AudioCacheService.this.loadingFileName))) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFileName = "";
                }
            }
        }
    }

    /**
     * Like the forwarders below, this returns a neutral value (an empty string, false, NONE or
     * CacheItem.empty()) or does nothing when there is no map, which is the state after onDestroy.
     */
    @Override
    public final String getPath() {
        return (this.cache != null ? this.cache.getPath() : "");
    }

    @Override
    public final void setListener(CacheStore.CacheListener listener) {
        // Holds the external listener apart from the map, so it survives the map being replaced by
        // a load. The map's own listener forwards to it.
        this.listener = listener;
    }

    // Saves the current cache first; the requested one is loaded once saving has finished.
    public final void switchCache(String fileName) {
       // fileName must not be null. With no current file it loads directly. With a different file
       // it saves first and records the name as pending. With the same file it drops any pending
       // switch.
       if (fileName.length() > 0) {
           if ((this.currentFileName == null) || (this.currentFileName.length() == 0)) {
               this.loadCache(fileName);
           } else {
               if (fileName.equals(this.currentFileName) == false) {
                   this.pendingFileName = fileName;
                   this.saveCache(this.currentFileName);
               } else {
                   // For example, with current "a" and a pending "b", calling switchCache("a")
                   // clears the pending name. When SAVED "a" arrives, nothing more is loaded and
                   // "a" stays current.
                   this.pendingFileName = "";
               }
           }
       }
    }

    @Override
    public final boolean hasItem(String uri) {
        return (this.cache != null ? this.cache.hasItem(uri) : false);
    }

    @Override
    public final boolean isCached(String uri) {
        return (this.cache != null ? this.cache.isCached(uri) : false);
    }

    @Override
    public final CacheItem.CacheStatus getStatus(String uri) {
        return (this.cache != null ? this.cache.getStatus(uri) : CacheItem.CacheStatus.NONE);
    }

    @Override
    public final void setIndex(String uri, int index) {
        if (this.cache != null) {
            this.cache.setIndex(uri, index);
        }
    }

    @Override
    public final void setStatus(String uri, CacheItem.CacheStatus status) {
        if (this.cache != null) {
            this.cache.setStatus(uri, status);
        }
    }

    @Override
    public final void setIndexStatus(String uri, int index, CacheItem.CacheStatus status) {
        if (this.cache != null) {
            this.cache.setIndexStatus(uri, index, status);
        }
    }

    @Override
    public final void setFilePath(String uri, String path) {
        if (this.cache != null) {
            this.cache.setFilePath(uri, path);
        }
    }

    @Override
    public final void setFinished(String uri, boolean finished) {
        if (this.cache != null) {
            this.cache.setFinished(uri, finished);
        }
    }

    @Override
    public final CacheItem getItem(String uri) {
        return (this.cache != null ? this.cache.getItem(uri) : CacheItem.empty());
    }

    @Override
    public final String getFilePath(String uri) {
        return (this.cache != null ? this.cache.getFilePath(uri) : "");
    }

    @Override
    public final String getFileName(String uri) {
        return (this.cache != null ? this.cache.getFileName(uri) : "");
    }

    @Override
    public final String createFilePath(String uri) {
        return (this.cache != null ? this.cache.createFilePath(uri) : "");
    }

    /**
     * Returns true when the file is served from the cache or a download service is started. It
     * returns false when there is no map, the URI is empty, or storage cannot be written.
     */
    public final boolean download(String uri, boolean overWrite, boolean autoPlay) {
        if ((this.cache != null) && (uri != null) && (uri.length() > 0)) {
            // The cache shortcut needs three things: overWrite false, the map calling the entry
            // cached, and the file still on disk. If the map says cached but the file is gone, the
            // method falls through and downloads it again.
            if ((overWrite == false) && this.cache.isCached(uri)) {
                String path = this.cache.getFilePath(uri);
                if ((new File(path)).exists()) {
                    this.cache.setStatus(uri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(uri, path, autoPlay);
                    return true;
                }
            }
            // The status is set to QUEUED before the service starts. The downloader's later
            // broadcasts move it on to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
            if (CachePolicy.isStorageWritable()) {
                this.cache.setStatus(uri, CacheItem.CacheStatus.QUEUED);
                (new File(this.cache.getPath())).mkdirs();
                // The new path is stored in the map first, and TO_PATH is read back from the map,
                // so the request and the map hold the same path.
                String path = this.cache.createFilePath(uri);
                this.cache.setFilePath(uri, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.alnolor.abuchaarwitutnnet.extra.FROM_URI", uri);
                intent.putExtra("com.alnolor.abuchaarwitutnnet.extra.TO_PATH", this.cache.getFilePath(uri));
                // Only audio content is asked for, and text/html is named as unacceptable in the
                // list passed below.
                intent.putExtra("com.alnolor.abuchaarwitutnnet.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.alnolor.abuchaarwitutnnet.extra.AUTOPLAY", autoPlay);
                // The overWrite argument only decides whether the cache shortcut above is skipped.
                // This extra is a fixed false.
                intent.putExtra("com.alnolor.abuchaarwitutnnet.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.alnolor.abuchaarwitutnnet.extra.UNACCEPTABLE_MIME_TYPES",
                                               unacceptableMimeTypes);
                startService(intent);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true as soon as a delete is accepted, which needs a map, a non-empty URI, writable
     * storage and a cached entry. The file itself is removed later by FileDeleteTask, whose result
     * comes out as DELETED or ERROR. If the file is already missing, the entry is reset at once
     * without a DELETED broadcast.
     */
    public final boolean deleteItem(String uri) {
        boolean success = false;
        if ((this.cache != null) && (uri != null) && (uri.length() > 0) && CachePolicy.isStorageWritable() &&
            this.cache.isCached(uri)) {
            success = true;
            String path = this.cache.getFilePath(uri);
            if ((path != null) && (path.length() > 0)) {
                File file = new File(path);
                if (file.exists()) {
                    // The callback runs once the task reports back. On success the entry returns
                    // to not finished and READY. On failure the error text is built from a string
                    // resource that includes the path.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onResult(final boolean success) {
                            // After onDestroy there is no cache left to update.
                            if (AudioCacheService.this.cache == null) {
                                return;
                            }
                            if (success == true) {
                                AudioCacheService.this.cache.setFinished(uri, false);
                                AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheStatus.READY);
                                AudioCacheService.this.broadcastDeleted(uri, path);
                            } else {
                                String errorMessage = getString(R.string.unable_to_delete_file, path);
                                AudioCacheService.this.broadcastError(uri, errorMessage);
                            }
                        }
                    });
                    task.execute(path);
                } else {
                    // The file is already gone, so the entry is reset the same way the success
                    // path does it.
                    this.cache.setFinished(uri, false);
                    this.cache.setStatus(uri, CacheItem.CacheStatus.READY);
                }
            }
        }
        return success;
    }

    /**
     * A cancel request goes to the downloader only when the item's status is DOWNLOADING. The
     * status becomes CANCELLED when the downloader's CANCELLED broadcast comes back.
     */
    public final void cancelDownload(String uri) {
        if ((this.cache != null) && (uri != null) && (uri.length() > 0)) {
            CacheItem.CacheStatus status = this.cache.getStatus(uri);
            if ((status != CacheItem.CacheStatus.QUEUED) &&
                (status == CacheItem.CacheStatus.DOWNLOADING)) {
                Intent intent = new Intent("com.alnolor.abuchaarwitutnnet.FileDownloader.action.CANCEL", null,
                                           getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.alnolor.abuchaarwitutnnet.extra.FROM_URI", uri);
                startService(intent);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get this instance through ServiceBinder and call its public methods
        // directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // The field initializer already made a map. This step also replaces a null map or the
        // AudioCacheMap.EMPTY one with a fresh map.
        if ((this.cache == null) || (this.cache == AudioCacheMap.EMPTY)){
            this.cache = new AudioCacheMap();
        }
        this.cache.setListener(new CacheStore.CacheListener() {
            @Override
            public final void onStatusChanged(final String fileName, final CacheItem.CacheStatus status) {
                AudioCacheService.this.broadcastStatusChange(fileName, status);
                if (AudioCacheService.this.listener != null) {
                    AudioCacheService.this.listener.onStatusChanged(fileName, status);
                }
            }
        });
        // Each receiver is created and registered only when its field is null, so it is never
        // registered twice while the field holds it.
        if (this.downloaderReceiver == null) {
            IntentFilter downloaderFilter =
                new IntentFilter("com.alnolor.abuchaarwitutnnet.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.alnolor.abuchaarwitutnnet.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.alnolor.abuchaarwitutnnet.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.alnolor.abuchaarwitutnnet.FileDownloader.broadcast.ERROR");
            // An intent matches a filter only if the filter lists all of the intent's categories.
            // The broadcasts this class sends all carry CATEGORY_DEFAULT.
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                registerAppReceiver(this, this.downloaderReceiver, downloaderFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter saverFilter =
                new IntentFilter("com.alnolor.abuchaarwitutnnet.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.alnolor.abuchaarwitutnnet.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.alnolor.abuchaarwitutnnet.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                registerAppReceiver(this, this.saverReceiver, saverFilter);
                // A newly registered saver receiver starts with no save in flight.
                this.saving = false;
                this.savingFileName = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter loaderFilter =
                new IntentFilter("com.alnolor.abuchaarwitutnnet.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.alnolor.abuchaarwitutnnet.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.alnolor.abuchaarwitutnnet.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                registerAppReceiver(this, this.loaderReceiver, loaderFilter);
                this.loading = false;
                this.loadingFileName = "";
            }
        }
    }

    static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // The overload that takes an export flag exists from API 33. Not exported means only
        // broadcasts from this app reach these receivers; the screens register theirs here too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so no reply to the final save below is handled
        // here. Clearing savingFileName also keeps that save from being dropped as a repeat.
        if (this.downloaderReceiver != null) {
            unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.saving = false;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loading = false;
            this.loadingFileName = "";
        }
        // This must run before the map is set to null, because saveCache does nothing without a
        // map and parcels the map itself. An empty currentFileName saves nothing.
        saveCache(this.currentFileName);
        if (this.cache != null) {
            // Once the listener is detached and the map is null, the forwarders return defaults
            // and a delete callback that arrives late returns early.
            this.cache.setListener((CacheStore.CacheListener) null);
        }
        this.cache = null;
    }

    /**
     * Each outgoing broadcast uses an AudioCache action plus CATEGORY_DEFAULT, matching the
     * filters used to receive it. This one relays a finished download, with its path and autoplay
     * flag.
     */
    private void broadcastDownloaded(final String uri, final String path,
                                     final boolean autoPlay) {
        final Intent intent = new Intent();
        intent.setAction("com.alnolor.abuchaarwitutnnet.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alnolor.abuchaarwitutnnet.extra.FROM_URI", uri);
        intent.putExtra("com.alnolor.abuchaarwitutnnet.extra.TO_PATH", path);
        intent.putExtra("com.alnolor.abuchaarwitutnnet.extra.AUTOPLAY", autoPlay);
        sendBroadcast(intent);        
    }

    /**
     * Relays a download the FileDownloader reported as DOWNLOADING, with its URI and target path.
     */
    private void broadcastDownload(final String uri, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.alnolor.abuchaarwitutnnet.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alnolor.abuchaarwitutnnet.extra.FROM_URI", uri);
        intent.putExtra("com.alnolor.abuchaarwitutnnet.extra.TO_PATH", path);
        sendBroadcast(intent);                
    }

    /**
     * The status goes out as its enum name, for example "DOWNLOADED", and the URI goes in the FILE
     * extra, not FROM_URI.
     */
    final void broadcastStatusChange(final String uri,
                                     final CacheItem.CacheStatus status) {
        final Intent intent = new Intent();
        intent.setAction("com.alnolor.abuchaarwitutnnet.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alnolor.abuchaarwitutnnet.extra.STATUS", status.name());
        intent.putExtra("com.alnolor.abuchaarwitutnnet.extra.FILE", uri);
        sendBroadcast(intent);        
    }

    /**
     * An error about one item: the URI goes in FILE and the text in ERROR_MESSAGE.
     */
    private void broadcastError(final String uri, final String message) {
        final Intent intent = new Intent();
        intent.setAction("com.alnolor.abuchaarwitutnnet.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alnolor.abuchaarwitutnnet.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.alnolor.abuchaarwitutnnet.extra.FILE", uri);
        sendBroadcast(intent);        
    }

    /**
     * An error with no details: FILE is empty and there is no ERROR_MESSAGE extra.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.alnolor.abuchaarwitutnnet.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alnolor.abuchaarwitutnnet.extra.FILE", "");
        sendBroadcast(intent);        
    }

    /**
     * Sent instead of a download when the file is already on disk, with the same fields as the
     * DOWNLOADED broadcast.
     */
    private void broadcastAlreadyInCache(final String uri, final String path,
                                         final boolean autoPlay) {
        final Intent intent = new Intent();
        intent.setAction("com.alnolor.abuchaarwitutnnet.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alnolor.abuchaarwitutnnet.extra.FROM_URI", uri);
        intent.putExtra("com.alnolor.abuchaarwitutnnet.extra.TO_PATH", path);
        intent.putExtra("com.alnolor.abuchaarwitutnnet.extra.AUTOPLAY", autoPlay);
        sendBroadcast(intent);
    }

    private void broadcastSaved(String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.alnolor.abuchaarwitutnnet.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alnolor.abuchaarwitutnnet.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    private void broadcastLoaded(String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.alnolor.abuchaarwitutnnet.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alnolor.abuchaarwitutnnet.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /**
     * Used for both saver and loader cancellations. The action alone does not show which of the
     * two it was.
     */
    final void broadcastCancelled(String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.alnolor.abuchaarwitutnnet.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alnolor.abuchaarwitutnnet.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /**
     * Reports a file that FileDeleteTask removed, with the URI and the path it had.
     */
    private void broadcastDeleted(final String uri, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.alnolor.abuchaarwitutnnet.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alnolor.abuchaarwitutnnet.extra.FROM_URI", uri);
        intent.putExtra("com.alnolor.abuchaarwitutnnet.extra.TO_PATH", path);
        sendBroadcast(intent);
    }

    /**
     * Sends each started command to the matching method. START and SET_ITEM do nothing beyond
     * starting the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.alnolor.abuchaarwitutnnet.AudioCache.action.START")) {
        } else if (action.equals("com.alnolor.abuchaarwitutnnet.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.alnolor.abuchaarwitutnnet.extra.FILENAME");
            if ((fileName == null) || (fileName.length() == 0)) {
                // With no FILENAME extra, a SAVE_CACHE or LOAD_CACHE command uses this fixed
                // default file name.
                fileName = "com.alnolor.abuchaarwitutnnet_cache.dat";
            }
            this.saveCache(fileName);
        } else if (action.equals("com.alnolor.abuchaarwitutnnet.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.alnolor.abuchaarwitutnnet.extra.FILENAME");
            if ((fileName == null) || (fileName.length() == 0)) {
                fileName = "com.alnolor.abuchaarwitutnnet_cache.dat";
            }
            this.loadCache(fileName);
        } else if (action.equals("com.alnolor.abuchaarwitutnnet.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.alnolor.abuchaarwitutnnet.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.alnolor.abuchaarwitutnnet.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.alnolor.abuchaarwitutnnet.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.alnolor.abuchaarwitutnnet.extra.AUTOPLAY", false);
            // Whether the download started or was served from the cache is reported only through
            // broadcasts. The boolean result is not used here.
            this.download(uri, overwrite, autoplay);
        } else if (action.equals("com.alnolor.abuchaarwitutnnet.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.alnolor.abuchaarwitutnnet.extra.FROM_URI");
            this.deleteItem(uri);
        }
        // START_NOT_STICKY means the system does not restart the service for these commands if it
        // kills the process.
        return START_NOT_STICKY;
    }
}
