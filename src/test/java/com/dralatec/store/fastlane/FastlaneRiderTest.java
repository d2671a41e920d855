/*
 * Checks that FastlaneRider turns store bus events and custom events into POSTs to the server's
 * fastlane lane, each body holding eventName, extra and timeMillis. Each test makes the rider
 * before posting anything. awaitFastlane then polls the server and maps every event name to its
 * extra as a JSON string. The last test checks events made while the server is down: they are kept
 * in key-value storage, counted in store.prefs, and resent on a network-connected event.
 */
package com.dralatec.store.fastlane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dralatec.store.BusProvider;
import com.dralatec.store.HighwayTestCase;
import com.dralatec.store.data.StorageManager;
import com.dralatec.store.data.StoreInfo;
import com.dralatec.store.domain.NonConsumableItem;
import com.dralatec.store.domain.virtualCurrencies.VirtualCurrency;
import com.dralatec.store.domain.virtualGoods.EquippableVG;
import com.dralatec.store.domain.virtualGoods.UpgradeVG;
import com.dralatec.store.events.HighwayStatusNetworkConnectedEvent;
import com.dralatec.store.events.MarketPurchaseEvent;
import com.dralatec.store.events.StoreControllerInitializedEvent;
import com.dralatec.store.events.UnexpectedStoreErrorEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class FastlaneRiderTest extends HighwayTestCase {

    @Test
    public void storeEventsReachFastlaneWithTheirExtras() throws Exception {
        new FastlaneRider();
        storeEconomy(ECONOMY);
        VirtualCurrency coin = (VirtualCurrency) StoreInfo.getVirtualItem("coin");
        // Storage is fresh for each test, so the balance goes from 0 to 10, giving balance 10 and
        // amountAdded 10 in the extra.
        coin.resetBalance(10, true);
        // a balance change of 0 is not sent
        coin.resetBalance(10, true);
        ((EquippableVG) StoreInfo.getVirtualItem("shield")).equip(true);
        ((UpgradeVG) StoreInfo.getVirtualItem("sword_sharp")).give(1, true);
        BusProvider.getInstance().post(new MarketPurchaseEvent(StoreInfo.getVirtualItem("no_ads")));
        BusProvider.getInstance().post(new UnexpectedStoreErrorEvent());

        // Five distinct names are expected: the first coin change, the equip, the upgrade, the
        // purchase and the error.
        Map<String, String> extras = awaitFastlane(5);
        assertEquals(5, extras.size());
        assertEquals("{\"itemId\":\"coin\",\"balance\":10,\"amountAdded\":10}", extras.get("c_balance_changed"));
        assertEquals("{\"itemId\":\"shield\"}", extras.get("g_equipped"));
        // The upgrade event names the good being upgraded, sword, and gives the upgrade's id as
        // currentUpgradeItemId.
        assertEquals("{\"itemId\":\"sword\",\"currentUpgradeItemId\":\"sword_sharp\"}", extras.get("g_upgrade"));
        assertEquals("{\"itemId\":\"no_ads\"}", extras.get("market_purchase"));
        assertEquals("{}", extras.get("unexpected_err"));
        // timeMillis sits beside eventName and extra in the body, not inside the extra.
        assertTrue(server.received("fastlane").get(0).has("timeMillis"));
    }

    @Test
    public void storeInitializationSendsTheStoredItems() throws Exception {
        new FastlaneRider();
        storeEconomy(ECONOMY);
        StoreInfo.getVirtualItem("coin").resetBalance(30, false);
        StoreInfo.getVirtualItem("sword").resetBalance(2, false);
        ((EquippableVG) StoreInfo.getVirtualItem("shield")).equip(false);
        ((UpgradeVG) StoreInfo.getVirtualItem("sword_sharp")).give(1, false);
        ((NonConsumableItem) StoreInfo.getVirtualItem("no_ads")).resetBalance(1, false);

        // The init event carries every stored item in one extra: balances, the sword's current
        // upgrade, the shield's equipped flag, and no_ads as owned instead of a balance.
        BusProvider.getInstance().post(new StoreControllerInitializedEvent());

        assertEquals("{\"items\":{\"coin\":{\"balance\":30},"
                + "\"sword\":{\"balance\":2,\"currentUpgrade\":\"sword_sharp\"},"
                + "\"sword_sharp\":{\"balance\":0},"
                + "\"shield\":{\"balance\":0,\"equipped\":true},"
                + "\"no_ads\":{\"owned\":true}}}", awaitFastlane(1).get("sc_init"));
    }

    @Test
    public void customEventIsSent() throws Exception {
        new FastlaneRider().sendCustomEvent("level_finished", new JSONObject().put("level", 3));

        assertEquals("{\"level\":3}", awaitFastlane(1).get("level_finished"));
    }

    @Test
    public void eventsCachedWhileOfflineAreResentWhenConnected() throws Exception {
        FastlaneRider rider = new FastlaneRider();
        server.stop();
        try {
            // With the server stopped the POST fails, so the event is stored instead, and
            // EVENT_CNT in store.prefs counts the stored events.
            rider.sendCustomEvent("offline_1", null);
            await("the first cached event", () -> storePrefs().getInt("EVENT_CNT", 0) == 1);
            Thread.sleep(5);
            rider.sendCustomEvent("offline_2", null);
            await("the second cached event", () -> storePrefs().getInt("EVENT_CNT", 0) == 2);
            assertEquals(2, cachedEvents().size());

            // a resend while the server is still down keeps the cached events
            BusProvider.getInstance().post(new HighwayStatusNetworkConnectedEvent());
            assertEquals(2, cachedEvents().size());
        } finally {
            // Restarted in finally, on its old port, so later tests still reach it even if an
            // assertion above fails.
            server.start();
        }

        BusProvider.getInstance().post(new HighwayStatusNetworkConnectedEvent());

        // There is no await before these checks: the cache and its count are already empty when
        // the post returns. Only the two POSTs are awaited, below.
        assertEquals(0, cachedEvents().size());
        assertEquals(0, storePrefs().getInt("EVENT_CNT", -1));
        Map<String, String> extras = awaitFastlane(2);
        assertTrue(extras.containsKey("offline_1") && extras.containsKey("offline_2"));
    }

    /**
     * Waits until the stand-in got the given number of events.
     * @return each event name the stand-in got, mapped to its extra.
     */
    private static Map<String, String> awaitFastlane(int count) throws Exception {
        // At least count, so events beyond it do not fail the wait.
        await(count + " Fastlane events", () -> server.received("fastlane").size() >= count);
        Map<String, String> extras = new HashMap<String, String>();
        // Keyed by event name, so two events with one name keep only the last extra.
        for (JSONObject event : server.received("fastlane")) {
            extras.put(event.getString("eventName"), event.getJSONObject("extra").toString());
        }
        return extras;
    }

    private static Map<String, String> cachedEvents() {
        // keyEvent("*") gives a pattern that matches the key of every cached event.
        return StorageManager.getKeyValueStorage().getNonEncryptedQueryValues(FastlaneConfig.keyEvent("*"));
    }
}
