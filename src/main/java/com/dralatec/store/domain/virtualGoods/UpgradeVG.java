/*
 * Keeps a reference to the good it upgrades; give records this upgrade's id as that good's current
 * upgrade, replacing any earlier one, and posts GoodUpgradeEvent when notify is true.
 */
package com.dralatec.store.domain.virtualGoods;

import com.dralatec.store.data.StorageManager;

/**
 * An upgrade of one good.
 */
public class UpgradeVG extends VirtualGood {

    public UpgradeVG(String itemId, VirtualGood good) {
        super(itemId);
        mGood = good;
    }

    /**
     * Makes this upgrade its good's current upgrade.
     */
    public void give(int amount, boolean notify) {
        StorageManager.getVirtualGoodsStorage().assignCurrentUpgrade(mGood, this, notify);
    }

    private final VirtualGood mGood;
}
