/*
 * Reads and writes integer balances as decimal strings; each subclass chooses the key layout and
 * the type of event a change posts.
 */
package com.dralatec.store.data;

import com.dralatec.store.domain.VirtualItem;

/**
 * Keeps the balances of one kind of virtual items in the key/value storage.
 */
public abstract class VirtualItemStorage {

    public int getBalance(VirtualItem item) {
        String balance = StorageManager.getKeyValueStorage().getValue(keyBalance(item.getItemId()));
        // A missing key reads as 0; a stored value that isn't a decimal int throws
        // NumberFormatException.
        return balance == null ? 0 : Integer.parseInt(balance);
    }

    /**
     * @param notify whether to post the balance-changed event.
     * @return the new balance.
     */
    public int setBalance(VirtualItem item, int balance, boolean notify) {
        // The old balance is read before the write so that amountAdded is the real change: old 50
        // and new 200 give 150, whereas reading after the write would always give 0.
        int oldBalance = getBalance(item);
        StorageManager.getKeyValueStorage().setValue(keyBalance(item.getItemId()), String.valueOf(balance));
        if (notify) {
            postBalanceChangeEvent(item, balance, balance - oldBalance);
        }
        return balance;
    }

    protected abstract String keyBalance(String itemId);

    protected abstract void postBalanceChangeEvent(VirtualItem item, int balance, int amountAdded);
}
