package com.dralatec.store.fastlane;

import android.content.Context;
import android.os.AsyncTask;

import com.dralatec.store.BusProvider;
import com.dralatec.store.HighwayUtils;
import com.dralatec.store.DralatecApp;
import com.dralatec.store.StoreUtils;
import com.dralatec.store.data.KeyValueStorage;
import com.dralatec.store.data.ObscuredSharedPreferences;
import com.dralatec.store.data.StorageManager;
import com.dralatec.store.data.StoreInfo;
import com.dralatec.store.domain.NonConsumableItem;
import com.dralatec.store.domain.virtualCurrencies.VirtualCurrency;
import com.dralatec.store.domain.virtualGoods.EquippableVG;
import com.dralatec.store.domain.virtualGoods.UpgradeVG;
import com.dralatec.store.domain.virtualGoods.VirtualGood;
import com.dralatec.store.events.CurrencyBalanceChangedEvent;
import com.dralatec.store.events.GoodBalanceChangedEvent;
import com.dralatec.store.events.GoodEquippedEvent;
import com.dralatec.store.events.GoodUnEquippedEvent;
import com.dralatec.store.events.GoodUpgradeEvent;
import com.dralatec.store.events.HighwayHookInitializedEvent;
import com.dralatec.store.events.HighwayHookInitiatedEvent;
import com.dralatec.store.events.HighwayStatusNetworkConnectedEvent;
import com.dralatec.store.events.ItemPurchaseStartedEvent;
import com.dralatec.store.events.ItemPurchasedEvent;
import com.dralatec.store.events.MarketPurchaseCancelledEvent;
import com.dralatec.store.events.MarketPurchaseEvent;
import com.dralatec.store.events.MarketPurchaseStartedEvent;
import com.dralatec.store.events.StoreControllerInitializedEvent;
import com.dralatec.store.events.UnexpectedStoreErrorEvent;
import com.dralatec.store.net.NetUtils;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for:
 * 1. Subscribing and catching Store events.
 * 2. Send event information to Highway (=Fastlane).
 * 3. Cache events to a local database if a POST request fails.
 */
public class FastlaneRider {
    private static final String TAG = "DRALATEC/FastlaneRider";

    /**
     * Constructor.
     * Subscribes to relevant store events and enables sending events to the backend.
     */
    public FastlaneRider() {
        StoreUtils.LogDebug(TAG, "FastlaneRider initializing...");

        safeSubscribe();
    }

    /**
     * Sends custom event to Highway.
     * @param eventName the event name that is sent to Highway.
     * @param extra whatever key/val data is relevant to this event.
     */
    public void sendCustomEvent(String eventName, JSONObject extra) {
        // A null extra is sent as an empty JSON object, never as the text "null".
        HighwayUtils.asyncTaskExecute(
                new AsyncEventSender(),
                eventName,
                extra != null ? extra.toString() : "{}");
    }

    /** Event handlers **/

    /**
     * Catching a {@link CurrencyBalanceChangedEvent} event.
     * Sends the event to Highway (in an async task).
     * @param event The catched event.
     */
    @Subscribe
    public void onCurrencyBalanceChanged(CurrencyBalanceChangedEvent event) {
        JSONObject extraObj = new JSONObject();
        try {
            // we probably don't want to send an event for balance change of 0
            if (event.getAmountAdded() == 0) {
                return;
            }
            extraObj.put("itemId", event.getCurrency().getItemId());
            extraObj.put("balance", event.getBalance());
            extraObj.put("amountAdded", event.getAmountAdded());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HighwayUtils.asyncTaskExecute(
                new AsyncEventSender(),
                "c_balance_changed",
                extraObj.toString());
    }

    /**
     * Catching a {@link GoodBalanceChangedEvent} event.
     * Sends the event to Highway (in an async task).
     * @param event The catched event.
     */
    @Subscribe
    public void onGoodBalanceChanged(GoodBalanceChangedEvent event) {
        JSONObject extraObj = new JSONObject();
        try {
            // we probably don't want to send an event for balance change of 0
            if (event.getAmountAdded() == 0) {
                return;
            }
            extraObj.put("itemId", event.getGood().getItemId());
            extraObj.put("balance", event.getBalance());
            extraObj.put("amountAdded", event.getAmountAdded());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HighwayUtils.asyncTaskExecute(
                new AsyncEventSender(),
                "g_balance_changed",
                extraObj.toString());
    }

    /**
     * Catching a {@link GoodEquippedEvent} event.
     * Sends the event to Highway (in an async task).
     * @param event The catched event.
     */
    @Subscribe
    public void onGoodEquipped(GoodEquippedEvent event) {
        JSONObject extraObj = new JSONObject();
        try {
            extraObj.put("itemId", event.getGood().getItemId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HighwayUtils.asyncTaskExecute(
                new AsyncEventSender(),
                "g_equipped",
                extraObj.toString());
    }

    /**
     * Catching a {@link GoodUnEquippedEvent} event.
     * Sends the event to Highway (in an async task).
     * @param event The catched event.
     */
    @Subscribe
    public void onGoodUnequipped(GoodUnEquippedEvent event) {
        JSONObject extraObj = new JSONObject();
        try {
            extraObj.put("itemId", event.getGood().getItemId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HighwayUtils.asyncTaskExecute(
                new AsyncEventSender(),
                "g_unequipped",
                extraObj.toString());
    }

    /**
     * Catching a {@link GoodUpgradeEvent} event.
     * Sends the event to Highway (in an async task).
     * @param event The catched event.
     */
    @Subscribe
    public void onGoodUpgrade(GoodUpgradeEvent event) {
        JSONObject extraObj = new JSONObject();
        try {
            extraObj.put("itemId", event.getGood().getItemId());
            UpgradeVG vgu = event.getCurrentUpgrade();
            // "none" is sent when the good has no current upgrade, so the key is always present.
            extraObj.put("currentUpgradeItemId", vgu != null? vgu.getItemId() : "none");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HighwayUtils.asyncTaskExecute(
                new AsyncEventSender(),
                "g_upgrade",
                extraObj.toString());
    }

    /**
     * Catching a {@link ItemPurchasedEvent} event.
     * Sends the event to Highway (in an async task).
     * @param event The catched event.
     */
    @Subscribe
    public void onItemPurchasedEvent(ItemPurchasedEvent event) {
        JSONObject extraObj = new JSONObject();
        try {
            extraObj.put("itemId", event.getPurchasableVirtualItem().getItemId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HighwayUtils.asyncTaskExecute(
                new AsyncEventSender(),
                "item_purchase",
                extraObj.toString());
    }

    /**
     * Catching a {@link ItemPurchaseStartedEvent} event.
     * Sends the event to Highway (in an async task).
     * @param event The catched event.
     */
    @Subscribe
    public void onItemPurchaseStartedEvent(ItemPurchaseStartedEvent event) {
        JSONObject extraObj = new JSONObject();
        try {
            extraObj.put("itemId", event.getPurchasableVirtualItem().getItemId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HighwayUtils.asyncTaskExecute(
                new AsyncEventSender(),
                "item_purchase_start",
                extraObj.toString());
    }

    /**
     * Catching a {@link MarketPurchaseCancelledEvent} event.
     * Sends the event to Highway (in an async task).
     * @param event The catched event.
     */
    @Subscribe
    public void onMarketPurchaseCancelledEvent(MarketPurchaseCancelledEvent event) {
        JSONObject extraObj = new JSONObject();
        try {
            extraObj.put("itemId", event.getPurchasableVirtualItem().getItemId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HighwayUtils.asyncTaskExecute(
                new AsyncEventSender(),
                "market_purchase_cancel",
                extraObj.toString());
    }

    /**
     * Catching a {@link MarketPurchaseEvent} event.
     * Sends the event to Highway (in an async task).
     * @param event The catched event.
     */
    @Subscribe
    public void onMarketPurchaseEvent(MarketPurchaseEvent event) {
        JSONObject extraObj = new JSONObject();
        try {
            extraObj.put("itemId", event.getPurchasableVirtualItem().getItemId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HighwayUtils.asyncTaskExecute(
                new AsyncEventSender(),
                "market_purchase",
                extraObj.toString());
    }

    /**
     * Catching a {@link MarketPurchaseStartedEvent} event.
     * Sends the event to Highway (in an async task).
     * @param event The catched event.
     */
    @Subscribe
    public void onMarketPurchaseStartedEvent(MarketPurchaseStartedEvent event) {
        JSONObject extraObj = new JSONObject();
        try {
            extraObj.put("itemId", event.getPurchasableVirtualItem().getItemId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HighwayUtils.asyncTaskExecute(
                new AsyncEventSender(),
                "market_purchase_start",
                extraObj.toString());
    }

    /**
     * Catching a {@link StoreControllerInitializedEvent} event.
     * Sends the event to Highway (in an async task).
     * @param event The catched event.
     */
    @Subscribe
    public void onStoreControllerInitializedEvent(StoreControllerInitializedEvent event) {
        JSONObject infoObj = new JSONObject();

        // add currencies balances
        JSONObject itemsObj = new JSONObject();
        // The sc_init payload is a snapshot of all stored item state, keyed by itemId under
        // "items". Currencies carry a balance. Goods carry a balance plus "equipped" when they are
        // equippable and "currentUpgrade" when they have upgrades. Non-consumables carry "owned".
        for (VirtualCurrency virtualCurrency : StoreInfo.getCurrencies()) {
            try {
                JSONObject updatedValues = new JSONObject();
                int balance =
                        StorageManager.getVirtualCurrencyStorage().getBalance(virtualCurrency);
                updatedValues.put("balance", balance);
                itemsObj.put(virtualCurrency.getItemId(), updatedValues);
            } catch (JSONException e) {
                StoreUtils.LogError(TAG, "Couldn't add balance of "
                        + virtualCurrency.getItemId()
                        + " on StoreController initialization.");
            }
        }

        // add goods balances, equips and upgrades
        for (VirtualGood virtualGood : StoreInfo.getGoods()) {
            try {
                JSONObject updatedValues = new JSONObject();
                int balance =
                        StorageManager.getVirtualGoodsStorage().getBalance(virtualGood);
                updatedValues.put("balance", balance);
                // updatedValues is placed into itemsObj before the equipped and upgrade fields are
                // added. This still works because the JSONObject keeps a reference to
                // updatedValues, and the text is produced only when infoObj.toString() runs at the
                // end.
                itemsObj.put(virtualGood.getItemId(), updatedValues);
                if (virtualGood instanceof EquippableVG) {
                    boolean equipped = StorageManager.getVirtualGoodsStorage()
                            .isEquipped((EquippableVG) virtualGood);
                    updatedValues.put("equipped", equipped);
                }
                if (StoreInfo.hasUpgrades(virtualGood.getItemId())) {
                    UpgradeVG vgu = StorageManager.getVirtualGoodsStorage()
                            .getCurrentUpgrade(virtualGood);
                    // "none" marks a good that has upgrades but none applied yet.
                    updatedValues.put("currentUpgrade", vgu != null? vgu.getItemId() : "none");
                }
            } catch (JSONException e) {
                StoreUtils.LogError(TAG, "Couldn't add balance/upgrade/equipped of "
                                + virtualGood.getItemId()
                        + " on StoreController initialization.");
            }
        }

        // add non-consumables "owned" value
        for (NonConsumableItem nonConsumableItem : StoreInfo.getNonConsumableItems()) {
            try {
                JSONObject updatedValues = new JSONObject();
                boolean owned = StorageManager.getNonConsumableItemsStorage().
                                                nonConsumableItemExists(nonConsumableItem);
                updatedValues.put("owned", owned);
                // All three loops write into the same itemsObj keyed by itemId. An id shared
                // between a currency, a good or a non-consumable keeps only the entry written
                // last.
                itemsObj.put(nonConsumableItem.getItemId(), updatedValues);
            } catch (JSONException e) {
                StoreUtils.LogError(TAG, "Couldn't add owned value of "
                        + nonConsumableItem.getItemId()
                        + " on StoreController initialization.");
            }
        }

        try {
            // If this put fails, sc_init is still sent, without an "items" key.
            infoObj.put("items", itemsObj);
        } catch (JSONException e) {
            StoreUtils.LogError(TAG, "Unexpected error while trying to put items "
                                      + "in info json object.");
        }

        HighwayUtils.asyncTaskExecute(
                new AsyncEventSender(),
                "sc_init",
                infoObj.toString());
    }

    /**
     * Catching a {@link UnexpectedStoreErrorEvent} event.
     * Sends the event to Highway (in an async task).
     * @param event The catched event.
     */
    @Subscribe
    public void onUnexpectedErrorInStore(UnexpectedStoreErrorEvent event) {
        // This event carries no details from the caught error, only an empty extra object.
        HighwayUtils.asyncTaskExecute(
                new AsyncEventSender(),
                "unexpected_err",
                "{}");
    }

    /**
     * Catching a {@link HighwayHookInitializedEvent} event.
     * Sends the event to Highway (in an async task).
     * @param event The catched event.
     */
    @Subscribe
    public void onHighwayHookInitializedEvent(HighwayHookInitializedEvent event) {
        HighwayUtils.asyncTaskExecute(
                new AsyncEventSender(),
                "hook_initialized",
                event.getParams().toString());
    }

    /**
     * Catching a {@link HighwayHookInitiatedEvent} event.
     * Sends the event to Highway (in an async task).
     * @param event The catched event.
     */
    @Subscribe
    public void onHighwayHookInitiatedEvent(HighwayHookInitiatedEvent event) {
        HighwayUtils.asyncTaskExecute(
                new AsyncEventSender(),
                "hook_initiated",
                event.getParams().toString());
    }

    /**
     * Catching a {@link HighwayStatusNetworkConnectedEvent} event.
     * Sends cached events as a result of the connectivity.
     * @param event The catched event.
     */
    @Subscribe
    public void onHighwayStatusNetworkConnectedEvent(HighwayStatusNetworkConnectedEvent event) {
        // whenever a connection exists, we want to check if there are cached events to send.
        checkAndSendCachedEvents();
    }

    /**
     * Async task that sends events to Highway (=Fastlane).
     * This will prevent any lag that can be caused by waiting for a response from server.
     */
    private class AsyncEventSender extends AsyncTask<Object, Object, Object> {

        /**
         * Do the event sending in an async manner.
         * @param params Should have this form: (0) eventName (1) extraInfoString
         * @return an empty string.
         */
        @Override
        protected String doInBackground(Object... params) {
            try {
                // params[0] is the event name and params[1] is the extra data as JSON text. Text
                // that doesn't parse is logged and nothing is sent or cached.
                sendEvent(params[0].toString(), new JSONObject(params[1].toString()));
            } catch (JSONException e) {
                StoreUtils.LogError(TAG, e.toString());
                e.printStackTrace();
            }
            // Nothing reads this result, and onPostExecute does nothing with it.
            return "";
        }

        @Override
        protected void onPostExecute(Object result) {
        }

        /**
         * Sends the given event to Highway.
         * @param eventName the event name that is sent to Highway.
         * @param extraInfo json map with relevant details.
         */
        private void sendEvent(String eventName, JSONObject extraInfo) {
            // This string is used only for the log line. A null or empty extra is shown as "{}".
            String extraInfoStr = (extraInfo == null || extraInfo.length() == 0) ?
                                  "{}" :
                                  extraInfo.toString();
            StoreUtils.LogDebug(TAG, "Trying to send event: " +
                    eventName + " with extra info: " + extraInfoStr);

            JSONObject postData;
            try {
                // preparing information
                postData = HighwayUtils.generateDefaultHighwayJSON();
                // If the default payload can't be generated, the event is neither sent nor cached.
                if (postData == null) {
                    StoreUtils.LogError(TAG,
                            "Couldn't send event because couldn't generate postData.");
                    return;
                }
                postData.put("eventName", eventName);
                if (extraInfo != null) {
                    postData.put("extra", extraInfo);
                }
            } catch (JSONException e) {
                // A payload that can't be built is dropped and is not cached.
                StoreUtils.LogError(TAG, "Couldn't prepare event. not sending !");
                return;
            }

            StoreUtils.LogDebug(TAG, "Sending events to: " + FastlaneConfig.FASTLANE_URL);

            // This is fetched before the try block so that the catch block can still use it to
            // cache the event.
            KeyValueStorage keyValueStorage = StorageManager.getKeyValueStorage();
            try {
                // sending post request.
                HttpResponse resp = NetUtils.post(postData, FastlaneConfig.FASTLANE_URL);

                // Only an exception leads to caching. A null response, or any status other than
                // 200, is logged at most and the event is dropped without being stored.
                if (resp != null)
                {
                    if (resp.getStatusLine().getStatusCode() == 200) {
                        // Cached events are retried only after a live event gets a 200, or when a
                        // network-connected event arrives.
                        StoreUtils.LogDebug(TAG, "Got a success response to event: "
                                + eventName);

                        // if succeeded then maybe we have cached events
                        checkAndSendCachedEvents();
                    } else {
                        StoreUtils.LogDebug(TAG, "Something went wrong with event: "
                                + eventName + ". Got response: " +
                                resp.getStatusLine().getStatusCode() + " " +
                                resp.getStatusLine().getReasonPhrase());
                    }
                }
            } catch (Exception ex) {
                // There was a problem. probably no internet connectivity.
                // Will try to save information to send later.
                ObscuredSharedPreferences prefs = new ObscuredSharedPreferences(
                        DralatecApp.getAppContext().getSharedPreferences(
                                "store.prefs", Context.MODE_PRIVATE));

                // EVENT_CNT holds the number of events cached so far. Once it reaches 10000, new
                // failures are only logged and are no longer stored, so the count only rises while
                // it is below that cap.
                int sentEvents = prefs.getInt("EVENT_CNT", 0);

                if (sentEvents < 10000) {
                    StoreUtils.LogDebug(TAG, "Caching event: " + postData.toString());
                    try {
                        // The cache key is built from the event's timeMillis and the count, so that
                        // two events of the same millisecond keep their own keys. The key pattern
                        // queried in checkAndSendCachedEvents must match keys built this way. If
                        // postData has no timeMillis, getLong throws and nothing is stored.
                        keyValueStorage.setNonEncryptedKeyValue(
                                FastlaneConfig.keyEvent(postData.getLong("timeMillis") + "_" + sentEvents),
                                postData.toString());
                    } catch (JSONException e) {
                        StoreUtils.LogError(TAG, "Couldn't save cached event. exception: " +
                                e.getMessage());
                    }

                    // remember to increment the sent events count(in cache)
                    ObscuredSharedPreferences.Editor edit = prefs.edit();
                    // The pre-increment stores the new count, not the old one.
                    edit.putInt("EVENT_CNT", ++sentEvents);
                    edit.commit();
                }
                StoreUtils.LogError(TAG, ex.toString());
                ex.printStackTrace();
            }
        }
    }

    /**
     * Checks to see whether there are cached events that can be sent.
     * If there are such events, then this method will try to send them one by one.
     * If the sending fails with a response other than 401, then the method stops sending.
     */
    private void checkAndSendCachedEvents(){
        KeyValueStorage keyValueStorage = StorageManager.getKeyValueStorage();
        ObscuredSharedPreferences prefs;
        int sentEvents;
        try {
            prefs = new ObscuredSharedPreferences(
                    DralatecApp.getAppContext().getSharedPreferences(
                            "store.prefs", Context.MODE_PRIVATE));
            sentEvents = prefs.getInt("EVENT_CNT", 0);
        } catch (Exception ex) {
            StoreUtils.LogError(TAG, "Something happen when tried to get stored event count. " +
                    "Just returning from here. error: " + ex.getMessage());
            return;
        }

        // Fetches every cached event whose key matches the keyEvent pattern, with keys mapped to
        // the stored JSON text. The order of iteration follows the HashMap, not the order in which
        // events were cached.
        HashMap<String, String> cachedEvents = keyValueStorage
                .getNonEncryptedQueryValues(FastlaneConfig.keyEvent("*"));

        // going over cached events. One by one.
        for(String cachedEventKey : cachedEvents.keySet()){
            String cachedEvent = cachedEvents.get(cachedEventKey);
            StoreUtils.LogDebug(TAG, "Processing cached event: " + cachedEvent);
            try {
                // A cached entry that fails to parse is left in storage and the loop moves on to
                // the next one.
                JSONObject tmpObj = new JSONObject(cachedEvent);
                HttpResponse resp = NetUtils.post(tmpObj, FastlaneConfig.FASTLANE_URL);
                if (resp != null && resp.getStatusLine().getStatusCode() == 200) {
                    // if already sent to highway then we can delete event from database
                    keyValueStorage.deleteNonEncryptedKeyValue(cachedEventKey);
                    StoreUtils.LogDebug(TAG, "Success! (cached event)");
                } else {
                    StoreUtils.LogDebug(TAG, "Error! (cached event) deleted from DB! Will never " +
                            "be sent again.");
                    // if it failed, we skip the rest. Just exit the for loop.
                    // The only exception is a 401 (401 can't be the result of a network problem...)
                    if (resp != null && resp.getStatusLine().getStatusCode() != 401) {
                        break;
                    }
                }
            } catch (JSONException e) {
                StoreUtils.LogError(TAG, "Couldn't create object to POST a cached event. " +
                        "skipping!");
            } catch (Exception e) {
                StoreUtils.LogError(TAG, "Couldn't POST a cached event. skipping! " +
                        "exception: " + e.getMessage());
            }
            // The counter drops by one for every event processed, whether it was sent, kept or
            // skipped, and never goes below zero. For example, a stored count of 3 with 5 events
            // processed ends at 0, not -2.
            if(sentEvents > 0){
                sentEvents--;
            }
        }

        // remember to decrement sent events count (in cache)
        ObscuredSharedPreferences.Editor edit = prefs.edit();
        // This write-back happens even after an early break, so the stored count reflects only the
        // events actually processed in this pass.
        edit.putInt("EVENT_CNT", sentEvents);
        edit.commit();
    }

    /**
     * Subscribes to Store events that we care about.
     */
    private void safeSubscribe() {
        // mSubscribed is an instance field, so the lock only stops one instance from registering
        // twice. Each new FastlaneRider registers itself on the bus.
        mLock.lock();
        try {
            if (!mSubscribed) {
                BusProvider.getInstance().register(this);
                StoreUtils.LogDebug(TAG, "Fastlane has subscribed !");
                // The flag is set only after register returns, so an exception thrown by register
                // leaves the instance marked as unsubscribed.
                mSubscribed = true;
            }
        } finally {
            mLock.unlock();
        }
    }

    /** Private members **/
    private boolean mSubscribed = false;
    /**
     * The lock is per instance and guards only mSubscribed.
     */
    private ReentrantLock mLock = new ReentrantLock();
}
