/*
 * Shared helpers for Highway requests: they run AsyncTasks in parallel, build the JSON that every
 * request starts from, and turn org.json values into Java collections. The base JSON reads the
 * context that DralatecApp stores, so it can only be built after the application's onCreate.
 */
package com.dralatec.store;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HighwayUtils {

    /**
     * Runs the given task on the thread pool, so that tasks don't wait for each other.
     */
    public static void asyncTaskExecute(AsyncTask<Object, Object, Object> task, Object... params) {
        // THREAD_POOL_EXECUTOR lets tasks run side by side, whereas a plain execute() runs them
        // one after another on the serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    /**
     * @return the JSON that every request to Highway starts from, or null if it can't be built.
     */
    public static JSONObject generateDefaultHighwayJSON() {
        try {
            JSONObject json = new JSONObject();
            // getAppContext is null before DralatecApp.onCreate, and the NullPointerException that
            // follows is not caught by the JSONException handler below.
            json.put("packageName", DralatecApp.getAppContext().getPackageName());
            json.put("timeMillis", System.currentTimeMillis());
            return json;
        } catch (JSONException e) {
            StoreUtils.LogError(TAG, "Couldn't generate the default Highway JSON: " + e.getMessage());
            // Callers get null instead of an exception and must check for it before adding fields.
            return null;
        }
    }

    public static List<String> JSONArrayToStringList(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    public static HashMap<String, Object> JSONObjectToHashMap(JSONObject json) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // opt keeps each value as org.json stores it, so nested objects and arrays stay
            // JSONObject and JSONArray rather than becoming maps or lists.
            map.put(key, json.opt(key));
        }
        return map;
    }

    private static final String TAG = "DRALATEC HighwayUtils";
}
