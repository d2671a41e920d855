/*
 * Maps currency balances to keys of the form "currency.<itemId>.balance" and announces changes as
 * CurrencyBalanceChangedEvent on the shared bus.
 */
package com.dralatec.store.data;

import com.dralatec.store.BusProvider;
import com.dralatec.store.domain.VirtualItem;
import com.dralatec.store.domain.virtualCurrencies.VirtualCurrency;
import com.dralatec.store.events.CurrencyBalanceChangedEvent;

public class VirtualCurrencyStorage extends VirtualItemStorage {

    @Override
    protected String keyBalance(String itemId) {
        return "currency." + itemId + ".balance";
    }

    @Override
    protected void postBalanceChangeEvent(VirtualItem item, int balance, int amountAdded) {
        // The cast runs only when notify is true; the item must then be a VirtualCurrency, or a
        // ClassCastException is thrown.
        BusProvider.getInstance().post(
                new CurrencyBalanceChangedEvent((VirtualCurrency) item, balance, amountAdded));
    }
}
