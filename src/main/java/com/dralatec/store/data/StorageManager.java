/*
 * The one place that hands out the store's storage objects. The key/value storage is built lazily
 * on first use from DralatecApp's context. The three item storages are built when the class loads,
 * hold no state of their own, and reach the data through getKeyValueStorage on every call.
 */
package com.dralatec.store.data;

import com.dralatec.store.DralatecApp;

public class StorageManager {

    public static synchronized KeyValueStorage getKeyValueStorage() {
        // Synchronized so that two threads asking at once don't each open a database; needs
        // DralatecApp.onCreate to have stored the context first.
        if (mKeyValueStorage == null) {
            mKeyValueStorage = new KeyValueStorage(new KeyValDatabase(DralatecApp.getAppContext()));
        }
        return mKeyValueStorage;
    }

    public static VirtualCurrencyStorage getVirtualCurrencyStorage() {
        return mVirtualCurrencyStorage;
    }

    public static VirtualGoodsStorage getVirtualGoodsStorage() {
        return mVirtualGoodsStorage;
    }

    public static NonConsumableItemsStorage getNonConsumableItemsStorage() {
        return mNonConsumableItemsStorage;
    }

    private static KeyValueStorage mKeyValueStorage;
    private static final VirtualCurrencyStorage mVirtualCurrencyStorage = new VirtualCurrencyStorage();
    private static final VirtualGoodsStorage mVirtualGoodsStorage = new VirtualGoodsStorage();
    private static final NonConsumableItemsStorage mNonConsumableItemsStorage =
            new NonConsumableItemsStorage();
}
