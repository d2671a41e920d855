/*
 * Passes every call straight through to one KeyValDatabase. The non-encrypted variants just call
 * the plain ones, and getNonEncryptedQueryValues is the only way to read many keys at once.
 */
package com.dralatec.store.data;

import java.util.HashMap;

/**
 * Reads and writes the store's key/value table. Values are kept as given, so the encrypted and
 * the non-encrypted calls reach the same entries.
 */
public class KeyValueStorage {

    public KeyValueStorage(KeyValDatabase database) {
        mDatabase = database;
    }

    /**
     * @return the stored value, or null when the key is absent.
     */
    public String getValue(String key) {
        return mDatabase.getKeyVal(key);
    }

    public void setValue(String key, String val) {
        mDatabase.setKeyVal(key, val);
    }

    public void deleteKeyValue(String key) {
        mDatabase.deleteKeyVal(key);
    }

    public void setNonEncryptedKeyValue(String key, String val) {
        setValue(key, val);
    }

    /**
     * @param pattern a key in which "*" matches any run of characters.
     */
    public HashMap<String, String> getNonEncryptedQueryValues(String pattern) {
        // For example, "good.*.balance" returns every good's balance entry, keyed by the full
        // stored key such as "good.sword.balance".
        return mDatabase.getQueryVals(pattern);
    }

    public void deleteNonEncryptedKeyValue(String key) {
        deleteKeyValue(key);
    }

    private final KeyValDatabase mDatabase;
}
