/*
 * Immutable bus event that VirtualGoodsStorage posts after a good's balance has been written,
 * carrying the new balance and its difference from the old one.
 */
package com.dralatec.store.events;

import com.dralatec.store.domain.virtualGoods.VirtualGood;

public class GoodBalanceChangedEvent {

    public GoodBalanceChangedEvent(VirtualGood good, int balance, int amountAdded) {
        mGood = good;
        mBalance = balance;
        mAmountAdded = amountAdded;
    }

    public VirtualGood getGood() {
        return mGood;
    }

    public int getBalance() {
        return mBalance;
    }

    public int getAmountAdded() {
        return mAmountAdded;
    }

    private final VirtualGood mGood;
    private final int mBalance;
    private final int mAmountAdded;
}
