/*
 * Keeps local item balances in line with the server: start() refuses to run without a network or
 * while a sync is already running, then hands the work to a background task. The task posts a
 * balances action and applies the returned quantities, equipped items and upgrades. startIfTime()
 * adds a time gate that compares whole hours since the stored last-sync timestamp with an interval
 * read from obscured preferences. The mSyncingBalances flag is shared between the caller's thread
 * and the task: start() sets it and every exit path of the task clears it. Progress goes out on
 * the event bus as started, updated and finished events.
 */
package com.dralatec.store.hotlanes;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.dralatec.store.BusProvider;
import com.dralatec.store.HighwayUtils;
import com.dralatec.store.DralatecApp;
import com.dralatec.store.StoreUtils;
import com.dralatec.store.data.KeyValueStorage;
import com.dralatec.store.data.ObscuredSharedPreferences;
import com.dralatec.store.data.StorageManager;
import com.dralatec.store.data.StoreInfo;
import com.dralatec.store.domain.VirtualItem;
import com.dralatec.store.domain.virtualGoods.EquippableVG;
import com.dralatec.store.domain.virtualGoods.UpgradeVG;
import com.dralatec.store.events.HighwayBalanceSyncFinishedEvent;
import com.dralatec.store.events.HighwayBalanceSyncStartedEvent;
import com.dralatec.store.events.HighwayBalancesUpdatedEvent;
import com.dralatec.store.events.HighwayStatusNetworkConnectedEvent;
import com.dralatec.store.events.HighwayStatusNetworkDisconnectedEvent;
import com.dralatec.store.exceptions.VirtualItemNotFoundException;
import com.dralatec.store.net.NetUtils;
import com.dralatec.store.net.NetworkStateReceiver;
import com.squareup.otto.Subscribe;

import java.util.Calendar;
import java.util.Iterator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Balance Syncer asynchronously syncs the balances with the server on a scheduled basis.
 */
public class AsyncBalanceSyncer {

    /**
     * The checks and the flag write all run under the instance lock, so two callers at once cannot
     * both launch a task. Returns true only when a task was passed to
     * HighwayUtils.asyncTaskExecute.
     */
    public synchronized boolean start() {

        if (!NetworkStateReceiver.isNetworkAvailable(false)) {
            StoreUtils.LogDebug(TAG, "start() - balances - was called before network was available.");
            return false;
        }

        if (mSyncingBalances) {
            StoreUtils.LogDebug(TAG, "Balance sync is in progress. Can't sync balances.");
            return false;
        }

        // Set before launching, so every later start() is refused until the background task clears
        // the flag.
        mSyncingBalances = true;

        StoreUtils.LogDebug(TAG, "Starting Balance Sync ...");
        BusProvider.getInstance().post(new HighwayBalanceSyncStartedEvent());

        HighwayUtils.asyncTaskExecute(new PrivAsyncBalanceSyncer());
        return true;
    }

    /**
     * With no stored last-sync time it syncs at once. Otherwise elapsed time is truncated to whole
     * hours: a sync 90 minutes ago gives 5,400,000 / 3,600,000 = 1, so an interval of 2 returns
     * false. With the constructor's default of 0, any non-negative difference passes on to
     * start().
     */
    public synchronized boolean startIfTime() {
        // check if time's up
        KeyValueStorage keyValueStorage = StorageManager.getKeyValueStorage();
        String strLastBalanceSync = keyValueStorage.getValue(KEY_BALANCE_LAST_SYNC);
        if (!TextUtils.isEmpty(strLastBalanceSync)) {
            long lastBalanceSync = Long.parseLong(strLastBalanceSync);
            long currentTime = Calendar.getInstance().getTimeInMillis();
            long hourDiffFromMilli = (currentTime - lastBalanceSync) / 1000 / 60 / 60;
            ObscuredSharedPreferences prefs = new ObscuredSharedPreferences(DralatecApp.getAppContext()
                    .getSharedPreferences("store.prefs", Context.MODE_PRIVATE));
            // Read on every call rather than cached, so a changed interval applies at the next
            // check.
            int hoursToSync = prefs.getInt(PREFS_HOURDIFF_BALANCE, -1);

            if (hourDiffFromMilli < hoursToSync) {
                return false;
            }
        }

        return start();
    }

    @Subscribe
    public void onHighwayStatusNetworkConnectedEvent(HighwayStatusNetworkConnectedEvent event) {
        // Reconnects pass through the time gate, so they can be ignored when the interval has not
        // elapsed.
        startIfTime();
    }

    @Subscribe
    public void onHighwayStatusNetworkDisconnectedEvent(HighwayStatusNetworkDisconnectedEvent event) {
        // no need to do anything ...
    }

    /**
     * All the work happens in doInBackground and onPostExecute is empty, so completion is
     * signalled only by bus events posted from the background thread.
     */
    private class PrivAsyncBalanceSyncer extends AsyncTask<Object, Object, Object> {
        @Override
        protected String doInBackground(Object... params) {
            StoreUtils.LogDebug(TAG, "Trying to sync balances with server");
            try {

                JSONObject postData = HighwayUtils.generateDefaultHighwayJSON();
                // This exit clears the flag and posts finished without storing a sync time, so the
                // next startIfTime() tries again immediately.
                if (postData == null) {
                    StoreUtils.LogError(TAG, "Couldn't sync balances because couldn't generate postData.");
                    mSyncingBalances = false;
                    BusProvider.getInstance().post(new HighwayBalanceSyncFinishedEvent());
                    return null;
                }

                postData.put("action", "balances");
                HttpResponse resp = NetUtils.post(postData, HotlanesConfig.HOTLANES_URL);
                processResponse(resp);
            } catch (Exception ex) {
                StoreUtils.LogError(TAG, ex.toString());
                mSyncingBalances = false;
                BusProvider.getInstance().post(new HighwayBalanceSyncFinishedEvent());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
        }

        /**
         * A null response, a non-200 status or an unparsable body all still fall through to the
         * code below. That code clears the flag, stamps the current time as the last sync and
         * posts finished, so failed attempts also restart the interval.
         */
        private void processResponse(HttpResponse response) {
            if (response != null) {
                try {
                    if (response.getStatusLine().getStatusCode() == 200) {
                        HttpEntity entity = response.getEntity();
                        String result = EntityUtils.toString(entity);

                        StoreUtils.LogDebug(TAG, "(AsyncBalanceSyncer) Got a success response from server with data: " + result);

                        try {
                            JSONObject resultObj = new JSONObject(result);

                            // All three sections are fetched before any item is touched, so a body
                            // missing any of them ends in the JSONException handler and changes
                            // nothing.
                            JSONObject balances = resultObj.getJSONObject("balances");

                            JSONObject quantity = balances.getJSONObject("quantity");
                            JSONObject equip = balances.getJSONObject("equip");
                            JSONObject upgrade = balances.getJSONObject("upgrade");

                            boolean needUpdate = false;
                            // Each server quantity goes to resetBalance. Unknown ids are logged
                            // and skipped, so one bad id does not stop the rest.
                            Iterator<String> keys = quantity.keys();
                            while (keys.hasNext()) {
                                String itemId = keys.next();
                                int balance = quantity.getInt(itemId);
                                try {
                                    VirtualItem item = StoreInfo.getVirtualItem(itemId);
                                    item.resetBalance(balance, false);

                                    needUpdate = true;
                                    StoreUtils.LogDebug(TAG, "finished quantity balance sync for itemId: " + itemId);
                                } catch (VirtualItemNotFoundException ex) {
                                    StoreUtils.LogError(TAG, "(quantity) The given itemId was not found. Can't force it.");
                                }
                            }

                            keys = equip.keys();
                            while (keys.hasNext()) {
                                String itemId = keys.next();
                                boolean equipped = equip.getBoolean(itemId);
                                // Only true entries are applied; a false value leaves the local
                                // equip state alone. An id for a non-equippable item fails the
                                // cast and is logged.
                                if (equipped) {
                                    try {
                                        EquippableVG item = (EquippableVG) StoreInfo.getVirtualItem(itemId);
                                        item.equip(false);
                                        needUpdate = true;
                                        StoreUtils.LogDebug(TAG, "finished equip balance sync for itemId: " + itemId);
                                    } catch (VirtualItemNotFoundException ex) {
                                        StoreUtils.LogError(TAG, "(equip) The given itemId was not found. Can't force it.");
                                    } catch (ClassCastException exx) {
                                        StoreUtils.LogError(TAG, "Caught ClassCastException when parsing equippables.");
                                    }
                                }
                            }

                            keys = upgrade.keys();
                            while (keys.hasNext()) {
                                String itemId = keys.next();
                                // The value, not the key, names the upgrade: the item found under
                                // currentUpgradeId is given one unit, and itemId appears only in
                                // the log. Empty values are skipped.
                                String currentUpgradeId = upgrade.getString(itemId);
                                if (!TextUtils.isEmpty(currentUpgradeId)) {
                                    try {
                                        UpgradeVG upgradeVG = (UpgradeVG) StoreInfo.getVirtualItem(currentUpgradeId);
                                        upgradeVG.give(1, false);
                                        needUpdate = true;
                                        StoreUtils.LogDebug(TAG, "finished upgrade balance sync for itemId: " + itemId);
                                    } catch (VirtualItemNotFoundException ex) {
                                        StoreUtils.LogError(TAG, "(upgrade) The given itemId was not found. Can't force it.");
                                    } catch (ClassCastException ex) {
                                        StoreUtils.LogError(TAG, "The given itemId was of a non UpgradeVG VirtualItem. Can't force it.");
                                    }
                                }
                            }

                            // Listeners are told only if at least one item in any section was
                            // applied.
                            if (needUpdate) {
                                BusProvider.getInstance().post(new HighwayBalancesUpdatedEvent());
                            }
                        } catch (JSONException ex) {
                            StoreUtils.LogDebug(TAG, "Couldn't get balance from response. probably no change in balance. " + ex.toString());
                        }
                    } else {
                        StoreUtils.LogError(TAG, "Got a server error or status code different than 200: " + response.getStatusLine().getStatusCode());
                    }
                } catch (Exception e) {
                    StoreUtils.LogError(TAG, e.toString());
                }
            }

            // Cleared before finished is posted, so a listener reacting to that event can start a
            // new sync.
            mSyncingBalances = false;

            KeyValueStorage keyValueStorage = StorageManager.getKeyValueStorage();
            keyValueStorage.setValue(KEY_BALANCE_LAST_SYNC, String.valueOf(Calendar.getInstance().getTimeInMillis()));

            BusProvider.getInstance().post(new HighwayBalanceSyncFinishedEvent());
        }
    }

    /**
     * Writes an interval of 0 on first run, which makes startIfTime() sync on every call until a
     * larger value is stored. Registering here is what delivers network-connected events to this
     * instance.
     */
    private AsyncBalanceSyncer() {
        ObscuredSharedPreferences prefs = new ObscuredSharedPreferences(DralatecApp.getAppContext()
                .getSharedPreferences("store.prefs", Context.MODE_PRIVATE));
        int hoursToSync = prefs.getInt(PREFS_HOURDIFF_BALANCE, -1);

        if (hoursToSync == -1) {
            ObscuredSharedPreferences.Editor edit = prefs.edit();
            edit.putInt(PREFS_HOURDIFF_BALANCE, 0);
            edit.commit();
        }

        BusProvider.getInstance().register(this);
    }

    private static AsyncBalanceSyncer mInstance = null;
    public static AsyncBalanceSyncer getInstance() {
        if (mInstance == null) {
            mInstance = new AsyncBalanceSyncer();
        }

        return mInstance;
    }

    /**
     * volatile because the background task writes it and start() reads it on another thread.
     */
    private volatile boolean    mSyncingBalances = false;

    private static final String PREFS_HOURDIFF_BALANCE = "KL#G78";
    private static final String KEY_BALANCE_LAST_SYNC = "BALANCE_LAST_SYNC";
    private static final String TAG = "DRALATEC AsyncBalanceSyncer";
}
