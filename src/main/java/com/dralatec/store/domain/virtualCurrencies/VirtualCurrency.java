/*
 * A currency whose resetBalance writes through VirtualCurrencyStorage and posts
 * CurrencyBalanceChangedEvent when notify is true.
 */
package com.dralatec.store.domain.virtualCurrencies;

import com.dralatec.store.data.StorageManager;
import com.dralatec.store.domain.VirtualItem;

public class VirtualCurrency extends VirtualItem {

    public VirtualCurrency(String itemId) {
        super(itemId);
    }

    @Override
    public int resetBalance(int balance, boolean notify) {
        return StorageManager.getVirtualCurrencyStorage().setBalance(this, balance, notify);
    }
}
