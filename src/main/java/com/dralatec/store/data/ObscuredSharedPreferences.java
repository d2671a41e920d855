/*
 * Wraps a SharedPreferences and its Editor and passes int reads and writes through unchanged;
 * edits take effect only once commit is called on the Editor that edit() returns.
 */
package com.dralatec.store.data;

import android.content.SharedPreferences;

/**
 * Wraps the store's SharedPreferences. Values are kept as given.
 */
public class ObscuredSharedPreferences {

    public ObscuredSharedPreferences(SharedPreferences delegate) {
        mDelegate = delegate;
    }

    public int getInt(String key, int defValue) {
        return mDelegate.getInt(key, defValue);
    }

    public Editor edit() {
        return new Editor(mDelegate.edit());
    }

    public class Editor {
        private Editor(SharedPreferences.Editor delegate) {
            mEditor = delegate;
        }

        /**
         * Returns the same Editor so that puts can be chained before commit.
         */
        public Editor putInt(String key, int value) {
            mEditor.putInt(key, value);
            return this;
        }

        public boolean commit() {
            // Returns the delegate's result, which is true only if the new values were written.
            return mEditor.commit();
        }

        private final SharedPreferences.Editor mEditor;
    }

    private final SharedPreferences mDelegate;
}
