/*
 * Bus event posted by VirtualGoodsStorage.assignCurrentUpgrade when notify is true, carrying the
 * good and the upgrade that is now current.
 */
package com.dralatec.store.events;

import com.dralatec.store.domain.virtualGoods.UpgradeVG;
import com.dralatec.store.domain.virtualGoods.VirtualGood;

public class GoodUpgradeEvent {

    public GoodUpgradeEvent(VirtualGood good, UpgradeVG currentUpgrade) {
        mGood = good;
        mCurrentUpgrade = currentUpgrade;
    }

    public VirtualGood getGood() {
        return mGood;
    }

    public UpgradeVG getCurrentUpgrade() {
        return mCurrentUpgrade;
    }

    private final VirtualGood mGood;
    private final UpgradeVG mCurrentUpgrade;
}
