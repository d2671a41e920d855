/*
 * Runs the Hotlanes syncers against the server's answers for the balances and assets actions,
 * taken from its data files or from setAnswer. It checks what they write into storage, the files
 * folder, StoreInfo and the hooks. Each test starts a sync, waits for its finished event, then
 * reads the results. The finished event is posted even when the sync fails, as the failure tests
 * show.
 */
package com.dralatec.store.hotlanes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dralatec.store.DralatecApp;
import com.dralatec.store.HighwayTestCase;
import com.dralatec.store.HighwayUtils;
import com.dralatec.store.data.KeyValDatabase;
import com.dralatec.store.data.KeyValueStorage;
import com.dralatec.store.data.StorageManager;
import com.dralatec.store.data.StoreInfo;
import com.dralatec.store.data.VirtualGoodsStorage;
import com.dralatec.store.domain.NonConsumableItem;
import com.dralatec.store.domain.virtualGoods.EquippableVG;
import com.dralatec.store.domain.virtualGoods.VirtualGood;
import com.dralatec.store.events.HighwayAssetsSyncFinishedEvent;
import com.dralatec.store.events.HighwayAssetsSyncStartedEvent;
import com.dralatec.store.events.HighwayBalanceSyncFinishedEvent;
import com.dralatec.store.events.HighwayBalancesUpdatedEvent;
import com.dralatec.store.events.HighwayMetadataChangedEvent;
import com.dralatec.store.hooks.ExampleHook;
import com.dralatec.store.hooks.HooksController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

public class HotlanesTest extends HighwayTestCase {

    @Test
    public void balanceSyncAppliesTheServersBalances() throws Exception {
        storeEconomy(ECONOMY);

        // true means the sync was started; its outcome arrives later as
        // HighwayBalanceSyncFinishedEvent.
        assertTrue(AsyncBalanceSyncer.getInstance().start());
        awaitEvent(HighwayBalanceSyncFinishedEvent.class);

        // The request body names its action, which is also what the server uses to pick its
        // answer.
        assertEquals("balances", server.received("hotlanes").get(0).getString("action"));
        // the answer's "retired_helmet" is not in the economy: it is skipped, the rest applies
        assertEquals(150, StorageManager.getVirtualCurrencyStorage().getBalance(StoreInfo.getVirtualItem("coin")));
        VirtualGoodsStorage goods = StorageManager.getVirtualGoodsStorage();
        VirtualGood sword = (VirtualGood) StoreInfo.getVirtualItem("sword");
        assertEquals(2, goods.getBalance(sword));
        assertEquals("sword_sharp", goods.getCurrentUpgrade(sword).getItemId());
        assertTrue(goods.isEquipped((EquippableVG) StoreInfo.getVirtualItem("shield")));
        assertTrue(StorageManager.getNonConsumableItemsStorage()
                .nonConsumableItemExists((NonConsumableItem) StoreInfo.getVirtualItem("no_ads")));
        assertEquals(1, count(HighwayBalancesUpdatedEvent.class));
        // The sync stores its time under BALANCE_LAST_SYNC; balanceSyncWaitsForItsHours sets this
        // 10 minutes back to make startIfTime decline.
        assertTrue(storage().getValue("BALANCE_LAST_SYNC") != null);
    }

    @Test
    public void assetsAndMetadataSyncFromAFreshInstall() throws Exception {
        // A hook stored before the sync. Afterwards only example is listed, so the answer's hooks
        // replace the stored ones; CALLS is cleared so that only the sync's restart is counted.
        HooksController.addAndRestartStoreHook(new ExampleHook("stale"));
        ExampleHook.CALLS.clear();

        assertTrue(AsyncAssetsAndMetadataSyncer.getInstance().start());
        awaitEvent(HighwayAssetsSyncFinishedEvent.class);

        // The request's dralatecInfo lists the asset paths present locally, which include the
        // bundled intro.txt, and both last update times, which are 0 on a fresh install.
        JSONObject request = server.received("hotlanes").get(0);
        assertEquals("assets", request.getString("action"));
        JSONObject info = request.getJSONObject("dralatecInfo");
        assertTrue(HighwayUtils.JSONArrayToStringList(info.getJSONArray("assets")).contains("dralatec/intro.txt"));
        assertEquals(0, info.getLong("assetsLastUpdate"));
        assertEquals(0, info.getLong("metadataLastUpdate"));

        assertEquals("{\"level\": 1, \"enemies\": 3}\n", read("dralatec/levels/level1.json"));
        assertEquals("Double coins this weekend.\n", read("dralatec/news.txt"));
        // Files the answer does not keep are deleted, and no dralatec_sync entry is left in the
        // files folder.
        assertFalse(file("dralatec/old.txt").exists());
        assertFalse(file("dralatec_sync").exists());
        assertTrue(StoreInfo.getVirtualItem("shield") instanceof EquippableVG);
        assertTrue(storage().getValue(KeyValDatabase.keyMetaStoreInfo()).contains("sword_flaming"));
        assertEquals(Arrays.asList("example"), HooksController.hooksProvidersNames());
        assertEquals(Arrays.asList("restart:example"), ExampleHook.CALLS);
        assertEquals("Welcome back!", storage().getValue("welcomeMessage"));
        // Both times come from the answer; the assets time stays "0" when a download fails, as the
        // tests below show.
        assertEquals("1765000000000", storage().getValue(HotlanesConfig.KEY_ASSETS_UPDATE));
        assertEquals("1765000000500", storage().getValue(HotlanesConfig.KEY_METADATA_UPDATE));
        assertEquals(1, count(HighwayAssetsSyncStartedEvent.class));
        assertEquals(1, count(HighwayMetadataChangedEvent.class));
    }

    @Test
    public void policeStartsBothSyncsWhenTheirTimeHasCome() throws Exception {
        // On a fresh install both syncs are due, so both start and two hotlanes requests follow.
        assertTrue(HotlanesPolice.getInstance().sync());
        awaitEvent(HighwayBalanceSyncFinishedEvent.class);
        awaitEvent(HighwayAssetsSyncFinishedEvent.class);

        assertEquals(2, server.received("hotlanes").size());
        // the assets and metadata wait 12 hours before they sync again
        assertFalse(AsyncAssetsAndMetadataSyncer.getInstance().startIfTime());
    }

    @Test
    public void aFailedDownloadLeavesTheLastUpdateAsItWas() throws Exception {
        // a local path outside the files folder is refused, which fails the download
        server.setAnswer("assets", "{\"modelAndAssets\": {\"download\": [{\"downloadUrl\": \"{base}files/dralatec/news.txt\","
                + " \"localUrl\": \"dralatec/../../escaped.txt\"}], \"assetsLastUpdate\": 5,"
                + " \"metadataLastUpdate\": 5, \"metadata\": {\"welcomeMessage\": \"Hi\"}}}");

        AsyncAssetsAndMetadataSyncer.getInstance().start();
        awaitEvent(HighwayAssetsSyncFinishedEvent.class);

        // Nothing is written outside the files folder, and neither the update time nor the
        // metadata is stored: one failed download drops the whole answer.
        assertFalse(new File(file(""), "../escaped.txt").exists());
        assertEquals("0", storage().getValue(HotlanesConfig.KEY_ASSETS_UPDATE));
        assertNull(storage().getValue("welcomeMessage"));
    }

    @Test
    public void aDownloadTheServerDoesNotHaveIsNotSaved() throws Exception {
        server.setAnswer("assets", "{\"modelAndAssets\": {\"download\": [{\"downloadUrl\": \"{base}files/dralatec/gone.txt\","
                + " \"localUrl\": \"dralatec/gone.txt\"}], \"assetsLastUpdate\": 5}}");

        AsyncAssetsAndMetadataSyncer.getInstance().start();
        awaitEvent(HighwayAssetsSyncFinishedEvent.class);

        // A 404 from the server counts as a failed download: no file is written and the assets
        // time stays "0".
        assertFalse(file("dralatec/gone.txt").exists());
        assertEquals("0", storage().getValue(HotlanesConfig.KEY_ASSETS_UPDATE));
    }

    @Test
    public void balanceSyncWaitsForItsHours() throws Exception {
        AsyncBalanceSyncer syncer = AsyncBalanceSyncer.getInstance();
        // With this store.prefs entry set and a last sync 10 minutes ago, startIfTime declines to
        // start.
        storePrefs().edit().putInt("KL#G78", 1).commit();
        storage().setValue("BALANCE_LAST_SYNC", String.valueOf(System.currentTimeMillis() - 10 * 60 * 1000));

        assertFalse(syncer.startIfTime());
    }

    @Test
    public void aBadEconomyIsReverted() throws Exception {
        storeEconomy(ECONOMY);
        // The economy's currencies here is a string instead of a list; the stored economy and
        // StoreInfo keep the earlier one, and the metadata time stays "0".
        server.setAnswer("assets", "{\"modelAndAssets\": {\"metadataLastUpdate\": 5,"
                + " \"metadata\": {\"economy\": {\"currencies\": \"coin\"}}}}");

        AsyncAssetsAndMetadataSyncer.getInstance().start();
        awaitEvent(HighwayAssetsSyncFinishedEvent.class);

        assertEquals(ECONOMY, storage().getValue(KeyValDatabase.keyMetaStoreInfo()));
        assertTrue(StoreInfo.getVirtualItem("shield") instanceof EquippableVG);
        assertEquals("0", storage().getValue(HotlanesConfig.KEY_METADATA_UPDATE));
    }

    @Test
    public void bundledAssetsAreCopiedWithoutOverwriting() throws Exception {
        file("dralatec").mkdirs();
        Files.write(file("dralatec/intro.txt").toPath(), "local".getBytes());

        // Getting the syncer copies the bundled assets into the files folder: the existing
        // intro.txt keeps its local text, while the missing old.txt is copied.
        AsyncAssetsAndMetadataSyncer.getInstance();

        assertEquals("local", read("dralatec/intro.txt"));
        assertEquals("Bundled text that a sync deletes.\n", read("dralatec/old.txt"));
    }

    private static KeyValueStorage storage() {
        return StorageManager.getKeyValueStorage();
    }

    /**
     * Paths are relative to the app's files folder, where the syncer writes its assets.
     */
    private static File file(String path) {
        return new File(DralatecApp.getAppContext().getFilesDir(), path);
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(file(path).toPath()));
    }
}
