/*
 * Keeps its config as strings in mConfig, which initWithConfig replaces and which persistentConfig
 * and state hand out as copies. The provider read from it names the hook in every CALLS entry.
 * CALLS is static and shared by all instances, so tests clear it themselves.
 */
package com.dralatec.store.hooks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * An example store hook, handed in as the library's caller would. It writes down what it is told
 * to do in CALLS, as "restart:<provider>" and "<action>:<provider>".
 */
public class ExampleHook implements IStoreHook {

    public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());

    public ExampleHook() {
    }

    public ExampleHook(String provider) {
        mConfig.put("provider", provider);
    }

    @Override
    public void initWithConfig(HashMap<String, Object> hookConfig) {
        // Replaces rather than merges: keys missing from hookConfig are dropped, and each value
        // passes through String.valueOf, so null becomes "null".
        mConfig.clear();
        for (String key : hookConfig.keySet()) {
            mConfig.put(key, String.valueOf(hookConfig.get(key)));
        }
    }

    @Override
    public void restart() {
        CALLS.add("restart:" + getProvider());
    }

    @Override
    public void runHookAction(String action, HashMap<String, Object> params) {
        CALLS.add(action + ":" + getProvider());
    }

    @Override
    public String getProvider() {
        return mConfig.get("provider");
    }

    @Override
    public HashMap<String, String> persistentConfig() {
        return new HashMap<String, String>(mConfig);
    }

    @Override
    public HashMap<String, String> state() {
        return persistentConfig();
    }

    private final HashMap<String, String> mConfig = new HashMap<String, String>();
}
