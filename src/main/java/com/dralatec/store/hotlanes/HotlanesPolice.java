/*
 * Entry point that asks both the balance syncer and the assets-and-metadata syncer to start if
 * their intervals have passed.
 */
package com.dralatec.store.hotlanes;

public class HotlanesPolice {

    /**
     * Both startIfTime() calls run before the && is evaluated, so the second syncer is tried even
     * when the first declines.
     */
    public synchronized boolean sync() {
        boolean balancesStarted = AsyncBalanceSyncer.getInstance().startIfTime();
        boolean assetsStarted = AsyncAssetsAndMetadataSyncer.getInstance().startIfTime();
        return  balancesStarted && assetsStarted;
    }

    public static HotlanesPolice getInstance() {
        if (mInstance == null) {
            mInstance = new HotlanesPolice();
        }

        return mInstance;
    }

    private HotlanesPolice() {
    }

    private static HotlanesPolice mInstance = null;

    private static final String TAG = "DRALATEC HotlanesPolice";
}
