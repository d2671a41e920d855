/*
 * Saves the application context in a static field during onCreate so static code without a Context
 * can reach it; getAppContext returns null until onCreate has run.
 */
package com.dralatec.store;

import android.app.Application;
import android.content.Context;

/**
 * The application that the manifest names: it keeps the application context for the whole library.
 */
public class DralatecApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return mContext;
    }

    private static Context mContext;
}
