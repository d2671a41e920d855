/*
 * Keeps per-good state in the key/value storage under "good.<itemId>." keys: the balance (through
 * VirtualItemStorage), an equipped flag and the id of the current upgrade. Upgrades are stored by
 * id and turned back into objects through StoreInfo, so reading one depends on the economy loaded
 * at the time. Each write posts a bus event when notify is true, and always after the value is
 * stored.
 */
package com.dralatec.store.data;

import com.dralatec.store.BusProvider;
import com.dralatec.store.domain.VirtualItem;
import com.dralatec.store.domain.virtualGoods.EquippableVG;
import com.dralatec.store.domain.virtualGoods.UpgradeVG;
import com.dralatec.store.domain.virtualGoods.VirtualGood;
import com.dralatec.store.events.GoodBalanceChangedEvent;
import com.dralatec.store.events.GoodEquippedEvent;
import com.dralatec.store.events.GoodUpgradeEvent;
import com.dralatec.store.exceptions.VirtualItemNotFoundException;

public class VirtualGoodsStorage extends VirtualItemStorage {

    public boolean isEquipped(EquippableVG good) {
        // A good that was never equipped has no row, and Boolean.parseBoolean(null) is false, so
        // it reads as not equipped.
        return Boolean.parseBoolean(
                StorageManager.getKeyValueStorage().getValue(keyEquipped(good.getItemId())));
    }

    public void equip(EquippableVG good, boolean notify) {
        // This is the only value written under the equipped key.
        StorageManager.getKeyValueStorage().setValue(keyEquipped(good.getItemId()), "true");
        if (notify) {
            BusProvider.getInstance().post(new GoodEquippedEvent(good));
        }
    }

    /**
     * @return the good's current upgrade, or null if it has none.
     */
    public UpgradeVG getCurrentUpgrade(VirtualGood good) {
        String upgradeItemId = StorageManager.getKeyValueStorage().getValue(keyCurrentUpgrade(good.getItemId()));
        if (upgradeItemId == null) {
            return null;
        }
        try {
            // A stored id that is no longer in the economy gives null; an id that names something
            // other than an UpgradeVG makes the cast throw ClassCastException.
            return (UpgradeVG) StoreInfo.getVirtualItem(upgradeItemId);
        } catch (VirtualItemNotFoundException e) {
            return null;
        }
    }

    public void assignCurrentUpgrade(VirtualGood good, UpgradeVG upgrade, boolean notify) {
        // Overwrites any earlier upgrade of the same good, so one current upgrade is kept per
        // good.
        StorageManager.getKeyValueStorage().setValue(keyCurrentUpgrade(good.getItemId()), upgrade.getItemId());
        if (notify) {
            BusProvider.getInstance().post(new GoodUpgradeEvent(good, upgrade));
        }
    }

    @Override
    protected String keyBalance(String itemId) {
        return "good." + itemId + ".balance";
    }

    @Override
    protected void postBalanceChangeEvent(VirtualItem item, int balance, int amountAdded) {
        BusProvider.getInstance().post(
                new GoodBalanceChangedEvent((VirtualGood) item, balance, amountAdded));
    }

    /**
     * For a good "shield" this gives "good.shield.equipped", alongside "good.shield.balance" and
     * "good.shield.currentUpgrade".
     */
    private static String keyEquipped(String itemId) {
        return "good." + itemId + ".equipped";
    }

    private static String keyCurrentUpgrade(String itemId) {
        return "good." + itemId + ".currentUpgrade";
    }
}
