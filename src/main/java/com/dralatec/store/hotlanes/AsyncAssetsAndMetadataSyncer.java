/*
 * Keeps locally stored assets and metadata in step with a remote server, with at most one sync
 * running at a time. A sync begins through start() or startIfTime(), which set the in-progress
 * flag, post a started event and launch a background task from the main thread; the task posts the
 * device's asset list and update stamps to the server and processes the reply. Files listed for
 * download are fetched by parallel threads into a staging folder "dralatec_sync", and a
 * CyclicBarrier runs AfterDownloads once every one of them has finished, which applies deletions
 * and metadata, copies staging into the root folder and records timestamps. Every path ends by
 * clearing the flag and posting a finished event.
 */
package com.dralatec.store.hotlanes;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dralatec.store.BusProvider;
import com.dralatec.store.HighwayUtils;
import com.dralatec.store.DralatecApp;
import com.dralatec.store.StoreUtils;
import com.dralatec.store.data.KeyValDatabase;
import com.dralatec.store.data.KeyValueStorage;
import com.dralatec.store.data.ObscuredSharedPreferences;
import com.dralatec.store.data.StorageManager;
import com.dralatec.store.data.StoreInfo;
import com.dralatec.store.events.HighwayAssetsSyncFinishedEvent;
import com.dralatec.store.events.HighwayAssetsSyncStartedEvent;
import com.dralatec.store.events.HighwayMetadataChangedEvent;
import com.dralatec.store.events.HighwayStatusNetworkConnectedEvent;
import com.dralatec.store.events.HighwayStatusNetworkDisconnectedEvent;
import com.dralatec.store.hooks.HooksController;
import com.dralatec.store.net.NetUtils;
import com.dralatec.store.net.NetworkStateReceiver;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncAssetsAndMetadataSyncer {
    /**
     * Single shared instance, created lazily by getInstance(); creating it also seeds defaults and
     * subscribes it to the event bus.
     */
    private static AsyncAssetsAndMetadataSyncer mInstance = null;
    public static AsyncAssetsAndMetadataSyncer getInstance() {
        if (mInstance == null) {
            mInstance = new AsyncAssetsAndMetadataSyncer();
        }
        return mInstance;
    }
    private AsyncAssetsAndMetadataSyncer() {
        ObscuredSharedPreferences preferences = new ObscuredSharedPreferences(
                DralatecApp.getAppContext().getSharedPreferences("store.prefs", Context.MODE_PRIVATE));
        // -1 means the interval was never stored; 12 is then written as the default number of
        // hours between syncs that startIfTime compares against.
        int hoursToSync = preferences.getInt(PREFS_HOURDIFF_META, -1);
        if (hoursToSync == -1) {
            ObscuredSharedPreferences.Editor edit = preferences.edit();
            edit.putInt(PREFS_HOURDIFF_META, 12);
            edit.commit();
        }
        KeyValueStorage keyValueStorage = StorageManager.getKeyValueStorage();
        // Both update stamps are seeded with "0" so that Long.parseLong in generateDralatecInfo
        // always has a number to parse.
        if (keyValueStorage.getValue(HotlanesConfig.KEY_ASSETS_UPDATE) == null) {
            keyValueStorage.setValue(HotlanesConfig.KEY_ASSETS_UPDATE, "0");
        }
        if (keyValueStorage.getValue(HotlanesConfig.KEY_METADATA_UPDATE) == null) {
            keyValueStorage.setValue(HotlanesConfig.KEY_METADATA_UPDATE, "0");
        }
        // the app's bundled assets are the starting content of the local folder.
        HotlanesUtils.copyFileOrDirFromAssetsToLocalFS(HotlanesConfig.ROOT_FOLDER_NAME, false);

        // Registration comes after the defaults are stored, because the network-connected handler
        // may call start(), which relies on them.
        BusProvider.getInstance().register(this);
    }

    /**
     * True from a successful start() until the sync ends. It is cleared by whichever path finishes
     * the sync: an early failure in doInBackground, processResponse when no downloads are pending,
     * or AfterDownloads on the last downloader's thread. It is volatile because those threads
     * write it while start() reads it.
     */
    private volatile boolean mSyncingAssetMeta = false;

    /**
     * Returns false without syncing when there is no network or a sync is running; otherwise
     * returns true at once, before any network work. synchronized so two callers cannot both pass
     * the flag check and start two syncs.
     */
    public synchronized boolean start() {
        if (!NetworkStateReceiver.isNetworkAvailable(false)) {
            StoreUtils.LogDebug(TAG, "start() - assets - was called before there was no network.");
            return false;
        }

        // We don't want to sync another time while in the middle of a syncing process
        if (mSyncingAssetMeta) {
            StoreUtils.LogDebug(TAG, "Assets and Metadata sync is in progress. Can't sync assets" +
                    " and metadata.");
            return false;
        }
        mSyncingAssetMeta = true;

        StoreUtils.LogDebug(TAG, "Starting Assets & Metadata Sync ...");

        BusProvider.getInstance().post(new HighwayAssetsSyncStartedEvent());

        // AsyncTask is meant to be executed from the main thread, so the task is launched directly
        // when already there and otherwise posted through a Handler bound to the main Looper.
        if(Looper.getMainLooper().getThread() == Thread.currentThread()) {
            startSyncer();
        } else {
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                public void run() {
                    startSyncer();
                }
            }
            );
        }

        return true;
    }

    private void startSyncer() {
        // A fresh task object each time, since an AsyncTask instance can run only once.
        HighwayUtils.asyncTaskExecute(new PrivAsyncAssetsAndMetadataSyncer());
    }

    /**
     * Starts a sync only when the configured interval has passed since the last successful sync.
     * With no stored last-sync time, as before the first success, it goes straight to start();
     * start() still applies its own network and in-progress checks.
     */
    public synchronized boolean startIfTime() {
        KeyValueStorage keyValueStorage = StorageManager.getKeyValueStorage();
        String lastSyncStr = keyValueStorage.getValue(KEY_META_LAST_SYNC);
        if (!TextUtils.isEmpty(lastSyncStr)) {
            long lastSync = Long.parseLong(lastSyncStr);
            long now = Calendar.getInstance().getTimeInMillis();

            // elapsed milliseconds -> hours
            long hours = (now - lastSync) / 1000 / 60 / 60;
            ObscuredSharedPreferences preferences = new ObscuredSharedPreferences(
                    DralatecApp.getAppContext().getSharedPreferences("store.prefs", Context.MODE_PRIVATE));
            int hoursToSync = preferences.getInt(PREFS_HOURDIFF_META, -1);
            if (hours < hoursToSync) {
                return false;
            }
        }

        return start();
    }

    @Subscribe
    public void onHighwayStatusNetworkConnectedEvent(HighwayStatusNetworkConnectedEvent event) {
        // Each reconnect is a chance to sync, subject to the time gate in startIfTime.
        startIfTime();
    }

    @Subscribe
    public void onHighwayStatusNetworkDisconnectedEvent(HighwayStatusNetworkDisconnectedEvent event) {
        // do nothing
    }

    private static final String TAG = "DRALATEC AsyncAssetsAndMetadataSyncer";
    /**
     * Preference key holding the hours between syncs, as an int.
     */
    private static final String PREFS_HOURDIFF_META = "KL#G87";
    /**
     * Key for the wall-clock time in milliseconds of the last successful sync, written only after
     * metadata was applied.
     */
    private static final String KEY_META_LAST_SYNC = "META_LAST_SYNC";

    /** Private Classes **/

    private static final ReentrantLock sLock = new ReentrantLock();
    /**
     * Runs the whole request and reply handling in doInBackground on a worker thread; no result is
     * delivered to the main thread, and completion is reported only through bus events.
     */
    private class PrivAsyncAssetsAndMetadataSyncer extends AsyncTask<Object, Object, Object> {

        /**
         * Builds the request with action "assets" and the local state from generateDralatecInfo,
         * posts it to HOTLANES_URL and hands the reply to processResponse. Any exception here ends
         * the sync with the same cleanup as other failures, so start() can run again; the returned
         * value is always null.
         */
        @Override
        protected String doInBackground(Object... strings) {

            StoreUtils.LogDebug(TAG, "Trying to sync assets/metadata with server");

            HttpResponse resp = null;
            try {
                /* JSON structure to send to server */

                JSONObject dralatecInfoJSON = generateDralatecInfo();

                JSONObject postData = HighwayUtils.generateDefaultHighwayJSON();
                // Without the default request body nothing can be sent, so the sync is ended here
                // with the usual flag reset and finished event.
                if (postData == null) {
                    StoreUtils.LogError(TAG, "Couldn't sync assets/metadata because couldn't generate postData.");
                    mSyncingAssetMeta = false;
                    BusProvider.getInstance().post(new HighwayAssetsSyncFinishedEvent());
                    return null;
                }
                postData.put("action", "assets");
                postData.put("dralatecInfo", dralatecInfoJSON);

                resp = NetUtils.post(postData, HotlanesConfig.HOTLANES_URL);
                processResponse(resp);
            } catch (Exception ex) {
                StoreUtils.LogError(TAG, ex.toString());
                mSyncingAssetMeta = false;
                BusProvider.getInstance().post(new HighwayAssetsSyncFinishedEvent());
            }
            return null;
        }

        /**
         * Deletes each path listed in "delete". A missing key does nothing, an unreadable array
         * aborts all deletions, and a bad single entry is logged and skipped so the remaining
         * files are still deleted.
         */
        private void syncDelete(JSONObject modelAndAssets) {
            // Now let's delete whatever we should delete
            if (modelAndAssets.has("delete")) {
                JSONArray deleteArr = null;
                try {
                    deleteArr = modelAndAssets.getJSONArray("delete");
                } catch (JSONException error) {
                    StoreUtils.LogError(TAG, "There was an error while trying to delete on sync. error: " + error.getMessage());
                    return;
                }

                if (deleteArr != null) {
                    for (int i=0; i<deleteArr.length(); i++) {
                        try {
                            String url = deleteArr.getString(i);
                            HotlanesUtils.deleteFileFromFS(url);
                        } catch (JSONException error) {
                            StoreUtils.LogError(TAG, "There was an error while trying to delete one file. error: " + error.getMessage());
                        }
                    }
                }
            }
        }

        /**
         * Applies metadata only when both "metadata" and "metadataLastUpdate" are present;
         * otherwise nothing changes and no exception is raised. The economy is applied first, then
         * hook configs, then every remaining key is stored as a plain value, and the update stamp
         * is written last. Any exception is logged and rethrown so the caller reports failure.
         */
        private void syncMetadata(JSONObject modelAndAssets, boolean eventOnChange) throws Exception {
            try {
                if (modelAndAssets.has("metadata") && modelAndAssets.has("metadataLastUpdate")) {
                    long metadataLastUpdate = modelAndAssets.getLong("metadataLastUpdate");
                    JSONObject metadata = modelAndAssets.getJSONObject("metadata");
                    KeyValueStorage keyValueStorage = StorageManager.getKeyValueStorage();

                    // The previous economy is kept so it can be restored if StoreInfo cannot
                    // initialize from the new one.
                    String oldEconomy = keyValueStorage.getValue(KeyValDatabase.keyMetaStoreInfo());
                    if (metadata.has("economy")) {
                        JSONObject economy = metadata.getJSONObject("economy");
                        keyValueStorage.setValue(KeyValDatabase.keyMetaStoreInfo(), economy.toString());
                        if (!StoreInfo.initializeFromDB()) {
                            StoreUtils.LogError(TAG, "(AsyncAssetsAndMetadataSyncer) well that's weird, can't initialize from DB after metadata-economy sync. reverting !");
                            keyValueStorage.setValue(KeyValDatabase.keyMetaStoreInfo(), oldEconomy);
                            if (!StoreInfo.initializeFromDB()) {
                                StoreUtils.LogError(TAG, "(AsyncAssetsAndMetadataSyncer) couldn't revert metadata-economy. ERROR!");
                            }
                            // Thrown after the revert so the caller treats the whole metadata sync
                            // as failed and does not record a new sync time.
                            throw new Exception();
                        }
                        // Removed so the loop below does not store it a second time under the key
                        // "economy".
                        metadata.remove("economy");
                    }

                    if (metadata.has("hooksConfigs")) {
                        JSONArray hooksConfigs = metadata.getJSONArray("hooksConfigs");
                        // Every provider named in the configs is struck from this list; those left
                        // over are removed from the database. Example: installed providers [a, b]
                        // and configs for [a] restart a and remove b. An empty "hooksConfigs"
                        // array therefore removes every installed provider.
                        List<String> providers = HooksController.hooksProvidersNames();
                        if (hooksConfigs != null && hooksConfigs.length() > 0) {
                            for (int i = 0; i < hooksConfigs.length(); i++) {
                                HooksController.addAndRestartStoreHook(
                                        HighwayUtils.JSONObjectToHashMap(hooksConfigs.getJSONObject(i)));

                                String providerStr = hooksConfigs.getJSONObject(i).getString("provider");
                                if (providers != null && providers.contains(providerStr)) {
                                    providers.remove(providerStr);
                                }
                            }
                        }
                        if (providers != null) {
                            for (String provider : providers) {
                                HooksController.removeHookFromDB(provider);
                            }
                        }
                        // Removed for the same reason as "economy", so it is not stored as a plain
                        // value.
                        metadata.remove("hooksConfigs");
                    }

                    // Whatever keys remain are stored one by one under their own names, as the
                    // string from getString.
                    Iterator<String> keys = metadata.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String val = metadata.getString(key);
                        keyValueStorage.setValue(key, val);
                    }

                    // The stamp is stored only after all keys succeed and is sent back as
                    // "metadataLastUpdate" in the next request.
                    keyValueStorage.setValue(HotlanesConfig.KEY_METADATA_UPDATE, String.valueOf(metadataLastUpdate));

                    // AfterDownloads passes false because it posts its own change event after the
                    // downloaded files are copied into place.
                    if (eventOnChange) {
                        BusProvider.getInstance().post(new HighwayMetadataChangedEvent());
                    }
                }
            } catch (Exception metaex) {
                StoreUtils.LogError(TAG, "Failed when trying to parse metadata. " + metaex.getMessage());
                throw metaex;
            }
        }

        /**
         * Metadata is applied before deletions; if metadata throws, no files are deleted and false
         * is returned.
         */
        private boolean syncDeleteAndMetadata(JSONObject modelAndAssets, boolean eventOnChange) {
            try {
                syncMetadata(modelAndAssets, eventOnChange);

                syncDelete(modelAndAssets);

                return true;
            } catch (Exception ex) {
                StoreUtils.LogError(TAG, "Failed to delete files or to sync metadata.");
            }

            return false;
        }

        /**
         * Barrier action shared by all downloaders of one sync; CyclicBarrier runs it once, on the
         * thread of the last downloader to await. It finishes the sync whether the downloads
         * succeeded or not.
         */
        private class AfterDownloads implements Runnable {
            private String TAG = "DRALATEC AfterDownloads";
            /**
             * Starts true and is set false by any downloader through iFailed(); each write happens
             * before that thread's await, so the barrier action sees it.
             */
            private boolean mSuccessAssets = true;
            private long mAssetsLastUpdate;
            private JSONObject mModelAndAssets;

            public AfterDownloads(long assetsLastUpdate, JSONObject modelAndAssets) {
                mAssetsLastUpdate = assetsLastUpdate;
                mModelAndAssets = modelAndAssets;
            }

            @Override
            public void run() {
                if (mSuccessAssets) {
                    StoreUtils.LogDebug(TAG, "Successfully downloaded assets. syncing delete & metadata.");
                    if (syncDeleteAndMetadata(mModelAndAssets, false)) {
                        StoreUtils.LogDebug(TAG, "Sync of metadata/delete completed (after download)." +
                                " Updating last update time.");
                        KeyValueStorage keyValueStorage = StorageManager.getKeyValueStorage();
                        // The assets stamp advances only once metadata was applied, so a failed
                        // sync asks for the same files again next time.
                        keyValueStorage.setValue(HotlanesConfig.KEY_ASSETS_UPDATE, "" + mAssetsLastUpdate);
                        keyValueStorage.setValue(KEY_META_LAST_SYNC, String.valueOf(Calendar.getInstance().getTimeInMillis()));

                        // Staged files replace the live folder only after metadata and deletions
                        // succeeded.
                        HotlanesUtils.copyOnFS("dralatec_sync", HotlanesConfig.ROOT_FOLDER_NAME, true);

                        BusProvider.getInstance().post(new HighwayMetadataChangedEvent());
                    } else {
                        StoreUtils.LogError(TAG, "Failed to sync delete/metadata. Leaving last update time as is.");
                    }
                } else {
                    StoreUtils.LogDebug(TAG, "Not all downloads finished. Leaving last update time as is.");
                }

                // The staging folder is removed on every outcome, so a failed sync leaves the root
                // folder untouched and the next sync starts with an empty staging area.
                HotlanesUtils.deleteRecursiveFromFS("dralatec_sync");
                mSyncingAssetMeta = false;

                BusProvider.getInstance().post(new HighwayAssetsSyncFinishedEvent());
            }

            public void iFailed() {
                mSuccessAssets = false;
            }
        }

        /**
         * Returns true when at least one download thread was started; the sync is then finished by
         * AfterDownloads instead of processResponse. An empty array returns false without creating
         * a barrier, whose party count must be positive.
         */
        private boolean syncAssets(JSONObject modelAndAssets, JSONArray downloadArr) throws Exception {

            boolean bPendingDownloads = false;

            try {
                if (downloadArr.length() > 0) {
                    bPendingDownloads = true;

                    // Read before any thread starts, so a missing "assetsLastUpdate" fails the
                    // sync without downloading anything.
                    long assetsLastUpdate = modelAndAssets.getLong("assetsLastUpdate");
                    // Let's register a barrier for downloading files
                    AfterDownloads afterDownloads = new AfterDownloads(assetsLastUpdate, modelAndAssets);
                    // The party count equals the number of downloads, and each downloader awaits
                    // in its finally block, so AfterDownloads runs only once all have ended.
                    // Example: three entries mean the third await triggers it.
                    CyclicBarrier cb = new CyclicBarrier(downloadArr.length(), afterDownloads);

                    // Now let's download all files needed
                    for (int i=0; i<downloadArr.length(); i++) {
                        Thread thread = new Thread(new AsyncFileDownloader(cb, downloadArr.getJSONObject(i), afterDownloads),
                                "Downloader "+i);
                        thread.start();
                    }
                }
            } catch (Exception ex) {
                StoreUtils.LogError(TAG, "An error occurred while trying to prepare sync of assets (after response). error: " + ex.getMessage());
                throw ex;
            }

            return bPendingDownloads;
        }

        /**
         * Parses only a 200 reply. If downloads were started it returns with the flag still set
         * and leaves the rest to AfterDownloads; otherwise it applies deletions and metadata now,
         * posting a change event, stores the sync time, and ends the sync. KEY_ASSETS_UPDATE is
         * not changed on this path.
         */
        private void processResponse(HttpResponse response) {
            boolean bPendingDownloads = false;

            if(response != null && response.getStatusLine().getStatusCode() == 200) {

                try {
                    HttpEntity entity = response.getEntity();
                    String result = EntityUtils.toString(entity);

                    StoreUtils.LogDebug(TAG, "(AsyncAssetsAndMetadataSyncer) Got a success response from server with data: " + result);

                    JSONObject resultJSON = new JSONObject(result);
                    JSONObject modelAndAssets = resultJSON.getJSONObject("modelAndAssets");

                    // A reply without "download" is handled like an empty list: metadata and
                    // deletions are applied immediately.
                    if (modelAndAssets.has("download")) {
                        JSONArray downloadArr = modelAndAssets.getJSONArray("download");
                        try {
                            bPendingDownloads = syncAssets(modelAndAssets, downloadArr);
                        } catch (Exception exx) {
                            // The sync is ended here because no barrier exists to end it later.
                            StoreUtils.LogError(TAG, "So... assets sync had an error. Stopping here.");
                            mSyncingAssetMeta = false;
                            BusProvider.getInstance().post(new HighwayAssetsSyncFinishedEvent());
                            return;
                        }
                    }

                    if(!bPendingDownloads) {
                        if (syncDeleteAndMetadata(modelAndAssets, true)) {
                            StoreUtils.LogDebug(TAG, "Sync of metadata/delete completed (without waiting for downloads). Updating last update time");
                            KeyValueStorage keyValueStorage = StorageManager.getKeyValueStorage();
                            keyValueStorage.setValue(KEY_META_LAST_SYNC, String.valueOf(Calendar.getInstance().getTimeInMillis()));
                        } else {
                            StoreUtils.LogError(TAG, "Failed to sync delete/metadata. Leaving last update time as is.");
                        }
                    }
                } catch (Exception ex) {
                    StoreUtils.LogError(TAG, "General failure when syncing assets & metadata. " + ex.toString());
                }
            } else {
                // -1 is logged when no response object came back at all.
                int status = (response != null ? response.getStatusLine().getStatusCode() : -1);
                StoreUtils.LogError(TAG, "Got a server error or status code different than 200 or no response: " + status);
            }

            // Skipped while downloads are pending, since clearing the flag here would let start()
            // begin a second sync while files are still arriving.
            if (!bPendingDownloads) {
                mSyncingAssetMeta = false;
                BusProvider.getInstance().post(new HighwayAssetsSyncFinishedEvent());
            }
        }

        /**
         * Downloads one "download" entry on its own thread into the staging folder. It always
         * reports to the barrier, marking failure first, so the barrier's count is reached even
         * when a download fails.
         */
        private class AsyncFileDownloader implements Runnable {
            private static final String TAG = "DRALATEC AsyncFilesDownloader";
            private CyclicBarrier mBarrier;
            private JSONObject mUrlObject;
            private AfterDownloads mAfterDownloads;

            public AsyncFileDownloader(CyclicBarrier barrier, JSONObject urlObject, AfterDownloads afterDownloads) {
                mBarrier = barrier;
                mUrlObject = urlObject;
                mAfterDownloads = afterDownloads;
            }

            @Override
            public void run() {
                boolean success = false;
                try {
                    String downloadUrl = mUrlObject.getString("downloadUrl");
                    String localUrl = mUrlObject.getString("localUrl");

                    // The first occurrence of the root folder name is replaced by "dralatec_sync",
                    // so "<root>/img/a.png" becomes "dralatec_sync/img/a.png".
                    localUrl = localUrl.replaceFirst(HotlanesConfig.ROOT_FOLDER_NAME, "dralatec_sync");
                    File rootPath = DralatecApp.getAppContext().getFilesDir();
                    File file = new File(rootPath, localUrl);
                    String rootCanonical = rootPath.getCanonicalPath();
                    // The canonical target must lie beneath the app's files directory, otherwise
                    // the entry counts as failed. Appending the separator stops a sibling
                    // directory whose name merely begins with the same text from matching the
                    // prefix.
                    if (!file.getCanonicalPath().startsWith(rootCanonical + File.separator)) {
                        throw new IOException("Local path is outside the files directory: " + localUrl);
                    }
                    StoreUtils.LogDebug(TAG, "Downloading "+localUrl+" ...");
                    HttpClient httpclient = new DefaultHttpClient();
                    HttpGet getRequest = new HttpGet(downloadUrl);
                    HttpResponse response = httpclient.execute(getRequest);
                    // Any status other than 200 counts as a failed download and nothing is
                    // written.
                    if (response.getStatusLine().getStatusCode() != 200) {
                        throw new IOException("Got status " + response.getStatusLine().getStatusCode() + " for " + downloadUrl);
                    }
                    InputStream inStream = response.getEntity().getContent();
                    // Parent directories are created first; if that fails, opening the output
                    // stream raises FileNotFoundException, which counts as a failure.
                    String dirPath = file.getAbsolutePath().substring(0, file.getAbsolutePath().lastIndexOf(File.separator));
                    new File(dirPath).mkdirs();
                    // Both streams are closed when the copy ends or throws.
                    try (inStream; FileOutputStream ofile = new FileOutputStream(file)) {
                        int len = 0;
                        byte[] buffer = new byte[1024];
                        // read returns -1 at end of stream, which ends the loop.
                        while ((len = inStream.read(buffer)) > 0) {
                            ofile.write(buffer, 0, len);
                        }
                    }

                    StoreUtils.LogDebug(TAG, "Finished downloading "+localUrl);

                    success = true;
                } catch (FileNotFoundException fe) {
                    StoreUtils.LogError(TAG, fe.toString());
                } catch (ClientProtocolException ce) {
                    StoreUtils.LogError(TAG, ce.toString());
                } catch (IOException ioe) {
                    StoreUtils.LogError(TAG, ioe.toString());
                } catch (JSONException jsone) {
                    StoreUtils.LogError(TAG, jsone.toString());
                } finally {
                    try {
                        // iFailed is called before await so the failure is recorded before the
                        // barrier action can read it.
                        if (!success) {
                            mAfterDownloads.iFailed();
                        }
                        mBarrier.await();
                    } catch (InterruptedException e) {
                        StoreUtils.LogError(TAG, e.toString());
                    } catch (BrokenBarrierException e) {
                        StoreUtils.LogError(TAG, e.toString());
                    }
                }

            }
        }

        /**
         * Reports the local state to the server: every path under the root folder plus the stored
         * assets and metadata stamps. A JSONException is logged and the partly filled object is
         * still returned. The stamps are parsed with Long.parseLong, which relies on the values
         * seeded by the constructor; a NumberFormatException is not caught here and reaches the
         * handler in doInBackground, ending the sync.
         */
        private JSONObject generateDralatecInfo() {
            KeyValueStorage keyValueStorage = StorageManager.getKeyValueStorage();

            JSONObject dralatecInfoJSON = new JSONObject();
            try {
                List<String> assetsList = HotlanesUtils.getListPathsInLocalFS(HotlanesConfig.ROOT_FOLDER_NAME);
                JSONArray assetsListJSON = new JSONArray();
                for (String asset : assetsList) {
                    assetsListJSON.put(asset);
                }
                dralatecInfoJSON.put("assets", assetsListJSON);

                long assetsLastUpdate = Long.parseLong(keyValueStorage.getValue(HotlanesConfig.KEY_ASSETS_UPDATE));
                dralatecInfoJSON.put("assetsLastUpdate", assetsLastUpdate);

                long metadataLastUpdate = Long.parseLong(keyValueStorage.getValue(HotlanesConfig.KEY_METADATA_UPDATE));
                dralatecInfoJSON.put("metadataLastUpdate", metadataLastUpdate);
            } catch (JSONException e) {
                StoreUtils.LogError(TAG, e.toString());
            }

            return dralatecInfoJSON;
        }

    }
}
