/*
 * Thin wrappers over android.util.Log that write debug and error lines under the caller's tag.
 */
package com.dralatec.store;

import android.util.Log;

public class StoreUtils {

    public static void LogDebug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void LogError(String tag, String msg) {
        Log.e(tag, msg);
    }
}
