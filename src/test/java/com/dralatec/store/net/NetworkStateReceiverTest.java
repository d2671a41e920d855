/*
 * Sends the connectivity broadcast through the app context and checks both branches of
 * NetworkStateReceiver. With connectivity it starts both syncs and the Fastlane resend; with
 * EXTRA_NO_CONNECTIVITY it posts the disconnected event instead. Without an active network,
 * isNetworkAvailable and both syncers' start report false.
 */
package com.dralatec.store.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.dralatec.store.DralatecApp;
import com.dralatec.store.HighwayTestCase;
import com.dralatec.store.data.StorageManager;
import com.dralatec.store.events.HighwayAssetsSyncFinishedEvent;
import com.dralatec.store.events.HighwayBalanceSyncFinishedEvent;
import com.dralatec.store.events.HighwayStatusNetworkDisconnectedEvent;
import com.dralatec.store.fastlane.FastlaneConfig;
import com.dralatec.store.fastlane.FastlaneRider;
import com.dralatec.store.hotlanes.AsyncAssetsAndMetadataSyncer;
import com.dralatec.store.hotlanes.AsyncBalanceSyncer;

import org.junit.Test;

public class NetworkStateReceiverTest extends HighwayTestCase {

    @Test
    public void aConnectivityChangeStartsTheSyncsAndTheResend() throws Exception {
        // Android creates the manifest's application and registers its receiver
        assertTrue(DralatecApp.getAppContext() instanceof DralatecApp);
        // The rider and both syncers exist before the broadcast, so the receiver has something to
        // start. The key-value entry is a cached Fastlane event in the shape the rider stores.
        new FastlaneRider();
        AsyncBalanceSyncer.getInstance();
        AsyncAssetsAndMetadataSyncer.getInstance();
        StorageManager.getKeyValueStorage().setNonEncryptedKeyValue(FastlaneConfig.keyEvent("1"),
                "{\"timeMillis\": 1, \"eventName\": \"cached\", \"extra\": {}}");

        DralatecApp.getAppContext().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        // Exactly two hotlanes requests, one for each sync.
        await("both syncs", () -> server.received("hotlanes").size() == 2);
        awaitEvent(HighwayBalanceSyncFinishedEvent.class);
        awaitEvent(HighwayAssetsSyncFinishedEvent.class);
        // the cached event is resent; the synced hook's event is sent too
        await("the Fastlane events", () -> server.received("fastlane").toString().contains("\"eventName\":\"cached\"")
                && server.received("fastlane").toString().contains("hook_initialized"));
    }

    @Test
    public void noConnectivityPostsDisconnectedAndNoNetworkStartsNoSync() {
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
        DralatecApp.getAppContext().sendBroadcast(intent);
        // Under Robolectric the broadcast is delivered through the main looper, so idling it runs
        // the receiver before the count.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, count(HighwayStatusNetworkDisconnectedEvent.class));

        shadowOf((ConnectivityManager) DralatecApp.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(NetworkStateReceiver.isNetworkAvailable(false));
        // With no active network both starts report false instead of syncing.
        assertFalse(AsyncBalanceSyncer.getInstance().start());
        assertFalse(AsyncAssetsAndMetadataSyncer.getInstance().start());
    }
}
