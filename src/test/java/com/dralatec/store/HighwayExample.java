/*
 * Exercises the library end to end from a JUnit test. It registers one ExampleHook, runs a
 * HotlanesPolice sync, sends a connectivity broadcast that leads to a second balance sync, writes
 * a coin balance and sends a custom Fastlane event. Each step waits for its event or for the
 * server to have received the posts, and the test ends by printing what came back.
 */
package com.dralatec.store;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.dralatec.store.data.KeyValDatabase;
import com.dralatec.store.data.StorageManager;
import com.dralatec.store.data.StoreInfo;
import com.dralatec.store.domain.NonConsumableItem;
import com.dralatec.store.domain.virtualGoods.EquippableVG;
import com.dralatec.store.domain.virtualGoods.VirtualGood;
import com.dralatec.store.events.HighwayAssetsSyncFinishedEvent;
import com.dralatec.store.events.HighwayBalanceSyncFinishedEvent;
import com.dralatec.store.fastlane.FastlaneRider;
import com.dralatec.store.hooks.ExampleHook;
import com.dralatec.store.hooks.HooksController;
import com.dralatec.store.hooks.IStoreHook;
import com.dralatec.store.hotlanes.HotlanesPolice;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The start: the library run as its caller runs it, against the Highway stand-in (stubs/), printing
 * what came back. Run it with: mvn -B -q test -Dtest=HighwayExample
 */
public class HighwayExample extends HighwayTestCase {

    @Test
    public void run() throws Exception {
        FastlaneRider fastlaneRider = new FastlaneRider();
        HooksController.initialize(Arrays.<IStoreHook>asList(new ExampleHook("example")));

        HotlanesPolice.getInstance().sync();
        // Every StoreInfo.getVirtualItem call below throws VirtualItemNotFoundException unless an
        // economy holding coin, sword, shield and no_ads has been read by then.
        awaitEvent(HighwayAssetsSyncFinishedEvent.class);
        awaitEvent(HighwayBalanceSyncFinishedEvent.class);

        // the network comes back: the balances sync again, now that the economy is known
        DralatecApp.getAppContext().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // One count comes from the sync started above, the other from the broadcast.
        await("the second balance sync", () -> count(HighwayBalanceSyncFinishedEvent.class) == 2);

        // Goes through VirtualCurrencyStorage.setBalance, which posts CurrencyBalanceChangedEvent
        // with amountAdded equal to 200 minus the previous coin balance.
        StoreInfo.getVirtualItem("coin").resetBalance(200, true);
        fastlaneRider.sendCustomEvent("example_finished", new JSONObject().put("steps", 6));
        // Matches the names anywhere in the text of the received events, so both must have arrived
        // before the loop below prints them.
        await("both events", () -> server.received("fastlane").toString().contains("example_finished")
                && server.received("fastlane").toString().contains("c_balance_changed"));

        System.out.println("\n== Events the Highway stand-in got");
        for (JSONObject event : server.received("fastlane")) {
            System.out.println(event.getString("eventName") + " " + event.getJSONObject("extra"));
        }
        System.out.println("\n== Balances");
        System.out.println("coin: " + StorageManager.getVirtualCurrencyStorage().getBalance(StoreInfo.getVirtualItem("coin")));
        VirtualGood sword = (VirtualGood) StoreInfo.getVirtualItem("sword");
        // Needs sword to have a stored current upgrade that is in the economy; otherwise
        // getCurrentUpgrade returns null and getItemId throws NullPointerException.
        System.out.println("sword: " + StorageManager.getVirtualGoodsStorage().getBalance(sword)
                + ", upgrade " + StorageManager.getVirtualGoodsStorage().getCurrentUpgrade(sword).getItemId());
        System.out.println("shield equipped: " + StorageManager.getVirtualGoodsStorage()
                .isEquipped((EquippableVG) StoreInfo.getVirtualItem("shield")));
        System.out.println("no_ads owned: " + StorageManager.getNonConsumableItemsStorage()
                .nonConsumableItemExists((NonConsumableItem) StoreInfo.getVirtualItem("no_ads")));
        System.out.println("\n== Synced files");
        printFiles(new File(DralatecApp.getAppContext().getFilesDir(), "dralatec"));
        System.out.println("\n== Stored metadata and hooks");
        System.out.println("economy: " + StorageManager.getKeyValueStorage().getValue(KeyValDatabase.keyMetaStoreInfo()));
        System.out.println("welcomeMessage: " + StorageManager.getKeyValueStorage().getValue("welcomeMessage"));
        System.out.println("hooks: " + HooksController.hooksProvidersNames());
    }

    /**
     * Prints each regular file with its size; the greedy pattern trims through the last "/files/",
     * so ".../files/dralatec/img/a.png" prints as "dralatec/img/a.png".
     */
    private static void printFiles(File file) {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                printFiles(child);
            }
        } else {
            System.out.println(file.getPath().replaceFirst(".*/files/", "") + " (" + file.length() + " bytes)");
        }
    }
}
