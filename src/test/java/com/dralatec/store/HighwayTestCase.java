/*
 * Gives each Highway test one HTTP server shared by the JVM, fresh bus subscribers, syncers and
 * storage, and a record of the Highway events posted on the bus. setUpHighway runs before every
 * test. It resets the server and drops every subscriber left by earlier tests, and only then
 * registers this test's EventRecorder, which fills events. Tests start work that finishes on other
 * threads and then poll with await, awaitEvent and count.
 */
package com.dralatec.store;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.dralatec.store.data.KeyValDatabase;
import com.dralatec.store.data.KeyValueStorage;
import com.dralatec.store.data.StorageManager;
import com.dralatec.store.data.StoreInfo;
import com.dralatec.store.events.HighwayAssetsSyncFinishedEvent;
import com.dralatec.store.events.HighwayAssetsSyncStartedEvent;
import com.dralatec.store.events.HighwayBalanceSyncFinishedEvent;
import com.dralatec.store.events.HighwayBalancesUpdatedEvent;
import com.dralatec.store.events.HighwayHookInitializedEvent;
import com.dralatec.store.events.HighwayHookInitiatedEvent;
import com.dralatec.store.events.HighwayMetadataChangedEvent;
import com.dralatec.store.events.HighwayStatusNetworkDisconnectedEvent;
import com.dralatec.store.hooks.ExampleHook;
import com.dralatec.store.hotlanes.AsyncAssetsAndMetadataSyncer;
import com.dralatec.store.hotlanes.AsyncBalanceSyncer;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import highway.HighwayStandIn;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs each test against the Highway stand-in, with the events posted on the bus written down.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HighwayTestCase {

    /**
     * The economy that storeEconomy loads: currency coin, goods sword with its upgrade sword_sharp
     * and the equippable shield, and the non-consumable no_ads.
     */
    protected static final String ECONOMY = "{\"currencies\": [\"coin\"], \"goods\": ["
            + "{\"itemId\": \"sword\", \"upgrades\": [\"sword_sharp\"]}, {\"itemId\": \"shield\", \"equippable\": true}],"
            + " \"nonConsumables\": [\"no_ads\"]}";

    /**
     * Static, so every test in the JVM shares one server; it is started once and reset before each
     * test.
     */
    protected static HighwayStandIn server;
    /**
     * Synchronized because events can be added from other threads; iterating it still needs the
     * list's lock, which count takes.
     */
    protected final List<Object> events = Collections.synchronizedList(new ArrayList<Object>());

    /**
     * Starts the stand-in and points the Highway URL and the JVM's HTTP proxy settings at it.
     */
    public static HighwayStandIn startStandIn() throws IOException {
        HighwayStandIn standIn = new HighwayStandIn(new File("stubs/data"));
        standIn.start();
        // The code under test reads its server address from this property. The proxy properties
        // send the JVM's plain HTTP proxying to the server's second port, which answers 200 to
        // anything.
        System.setProperty(HighwayConfig.KEY_HIGHWAY_URL, standIn.getBaseUrl());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(standIn.getProxyPort()));
        return standIn;
    }

    @Before
    public void setUpHighway() throws Exception {
        if (server == null) {
            server = startStandIn();
        }
        server.reset();
        ExampleHook.CALLS.clear();
        // Robolectric keeps static fields between tests: forget the earlier tests' subscribers,
        // syncers and storage (opened on their files).
        ((Map<?, ?>) field(Bus.class, "handlersByType").get(BusProvider.getInstance())).clear();
        field(AsyncBalanceSyncer.class, "mInstance").set(null, null);
        field(AsyncAssetsAndMetadataSyncer.class, "mInstance").set(null, null);
        Object storage = field(StorageManager.class, "mKeyValueStorage").get(null);
        if (storage != null) {
            // Follows StorageManager's KeyValueStorage to its KeyValDatabase and the
            // SQLiteDatabase inside it, and closes that before the storage is dropped, so no
            // earlier test's connection stays open.
            Object database = field(KeyValueStorage.class, "mDatabase").get(storage);
            ((SQLiteDatabase) field(KeyValDatabase.class, "mDatabase").get(database)).close();
            field(StorageManager.class, "mKeyValueStorage").set(null, null);
        }
        // Registered after the clear above, which would otherwise remove it too.
        BusProvider.getInstance().register(new EventRecorder());
    }

    protected static SharedPreferences storePrefs() {
        return DralatecApp.getAppContext().getSharedPreferences("store.prefs", Context.MODE_PRIVATE);
    }

    /**
     * StoreInfo is reloaded after the write, so getVirtualItem then finds this economy's items.
     */
    protected static void storeEconomy(String economy) {
        StorageManager.getKeyValueStorage().setValue(KeyValDatabase.keyMetaStoreInfo(), economy);
        StoreInfo.initializeFromDB();
    }

    /**
     * Waits up to 10 seconds for the condition, running what is posted to the main looper meanwhile.
     */
    protected static void await(String what, Callable<Boolean> condition) throws Exception {
        // 200 rounds of 50 ms make the 10 seconds. The main looper is idled before each check so
        // that work posted to it runs, and a condition that is already true returns without
        // sleeping.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("Timed out waiting for " + what);
    }

    protected void awaitEvent(final Class<?> type) throws Exception {
        await(type.getSimpleName(), () -> count(type) > 0);
    }

    protected int count(Class<?> type) {
        int count = 0;
        synchronized (events) {
            for (Object event : events) {
                if (type.isInstance(event)) {
                    count++;
                }
            }
        }
        return count;
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // Only fields declared on that exact class are found; setAccessible opens private ones,
        // and static ones are read and set with a null target.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    public class EventRecorder {
        @Subscribe public void on(HighwayHookInitializedEvent event) { events.add(event); }
        @Subscribe public void on(HighwayHookInitiatedEvent event) { events.add(event); }
        @Subscribe public void on(HighwayBalanceSyncFinishedEvent event) { events.add(event); }
        @Subscribe public void on(HighwayBalancesUpdatedEvent event) { events.add(event); }
        @Subscribe public void on(HighwayAssetsSyncStartedEvent event) { events.add(event); }
        @Subscribe public void on(HighwayAssetsSyncFinishedEvent event) { events.add(event); }
        @Subscribe public void on(HighwayMetadataChangedEvent event) { events.add(event); }
        @Subscribe public void on(HighwayStatusNetworkDisconnectedEvent event) { events.add(event); }
    }
}
