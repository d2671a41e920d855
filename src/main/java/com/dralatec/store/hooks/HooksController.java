/*
 * Keeps a registry of store hooks in key-value storage: a JSON array of provider names, plus one
 * JSON config per provider that also records the hook's simple class name. Startup first tries to
 * rebuild and restart hooks from that storage, and registers the hooks it was given only when no
 * provider list is stored. Registering stores the name and the config, restarts the hook and posts
 * an initialized event on the bus. Each lookup builds a new hook instance from stored config by
 * reflection, so callers don't get back the instances they registered.
 */
package com.dralatec.store.hooks;

import android.text.TextUtils;

import com.dralatec.store.BusProvider;
import com.dralatec.store.HighwayUtils;
import com.dralatec.store.StoreUtils;
import com.dralatec.store.data.StorageManager;
import com.dralatec.store.events.HighwayHookInitializedEvent;
import com.dralatec.store.events.HighwayHookInitiatedEvent;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persists each hook's provider in a JSON array under "dralatec.store.hooksProviders" and its config
 * under "dralatec.store.hooks.<provider>". Hooks are rebuilt from storage by reflection.
 */
public class HooksController {

    /**
     * A stored empty array "[]" still counts as data in storage, so the given hooks are ignored
     * whenever any provider list is stored, even one whose hooks can't be built.
     */
    public static void initialize(List<IStoreHook> storeHooks) {
        if (!initializeFromDB()) {
            StoreUtils.LogDebug(TAG, "Initializing HooksController with a given store hooks.");
            for (IStoreHook storeHook : storeHooks) {
                addAndRestartStoreHook(storeHook);
            }
        }
    }

    public static List<IStoreHook> getAllHooks() {
        List<String> providers = hooksProvidersNames();
        if (providers == null) {
            return new ArrayList<IStoreHook>();
        }

        List<IStoreHook> hooks = new ArrayList<IStoreHook>();
        for (String provider : providers) {
            // createHook returns null when a provider's config is missing or its class can't be
            // built, and that null is added to the result as it is.
            IStoreHook hook = createHook(provider);
            hooks.add(hook);
        }

        return hooks;
    }

    public static List<String> hooksProvidersNames() {
        String providersStr = StorageManager.getKeyValueStorage().getValue(keyHooksProviders());
        // Missing or empty storage yields null rather than an empty list, and every caller here
        // checks for that null.
        if (TextUtils.isEmpty(providersStr)) {
            return null;
        }

        try {
            return HighwayUtils.JSONArrayToStringList(new JSONArray(providersStr));
        } catch (JSONException e) {
            StoreUtils.LogError(TAG, "Couldn't create JSONArray from string list of providers: " + providersStr);
            return null;
        }
    }

    public static void runHookAction(String action, String provider, HashMap<String, Object> params) {
        // The action runs on a fresh instance rebuilt from stored config, not on a hook restarted
        // earlier, and no event is posted if the hook can't be built.
        IStoreHook storeHook = createHook(provider);
        if (storeHook != null) {
            storeHook.runHookAction(action, params);
            BusProvider.getInstance().post(new HighwayHookInitiatedEvent(new JSONObject(params)));
        }
    }

    public static void addAndRestartStoreHook(IStoreHook storeHook) {
        HashMap<String, String> hookConfig = storeHook.persistentConfig();
        String className = storeHook.getClass().getSimpleName();
        // Only the simple name is stored, so a stored hook can be rebuilt only if its class is in
        // com.dralatec.store.hooks.
        hookConfig.put("dralatecHookClassName", className);

        // The provider name is added only if absent, but the config write below always runs, so
        // re-adding a provider replaces its stored config.
        addProviderToDB(storeHook.getProvider());

        StorageManager.getKeyValueStorage().setValue(keyHookConfig(storeHook.getProvider()), new JSONObject(hookConfig).toString());

        storeHook.restart();
        BusProvider.getInstance().post(new HighwayHookInitializedEvent(new JSONObject(hookConfig)));
    }

    /**
     * The hook is built from this map, which must hold the class name entry, but what gets stored
     * afterwards is the hook's own persistentConfig, not this map.
     */
    public static void addAndRestartStoreHook(HashMap<String, Object> hookConfig) {
        IStoreHook storeHook = createHook(hookConfig);
        if (storeHook != null) {
            addAndRestartStoreHook(storeHook);
        }
    }

    /**
     * Only storage is changed: no hook instance is told about the removal.
     */
    public static void removeHookFromDB(String provider) {
        removeProviderFromDB(provider);
        StorageManager.getKeyValueStorage().deleteKeyValue(keyHookConfig(provider));
    }


    /** Private Methods **/

    private static boolean initializeFromDB() {
        List<String> providers = hooksProvidersNames();
        if (providers != null) {
            IStoreHook storeHook;
            for (String provider : providers) {
                storeHook = createHook(provider);
                if (storeHook != null) {
                    storeHook.restart();
                    BusProvider.getInstance().post(new HighwayHookInitializedEvent(new JSONObject(storeHook.persistentConfig())));
                }
            }
            // True as soon as a provider list exists, even if no hook in it could be built.
            return true;
        }

        StoreUtils.LogDebug(TAG, "hooks are not in DB yet.");
        return false;
    }

    private static void removeProviderFromDB(String provider) {
        if (providerExists(provider)) {
            List<String> providersList = hooksProvidersNames();
            // The existence check above guarantees this list is non-null, and remove deletes the
            // first matching name.
            providersList.remove(provider);
            JSONArray providers = new JSONArray(providersList);
            StorageManager.getKeyValueStorage().setValue(keyHooksProviders(), providers.toString());
        }
    }

    private static void addProviderToDB(String provider) {

        if (!providerExists(provider)) {
            List<String> providersList = hooksProvidersNames();
            if (providersList == null) {
                providersList = new ArrayList<String>();
            }

            // Appends to the stored order, so stored ["a"] plus provider "b" is saved as
            // ["a","b"].
            JSONArray providers = new JSONArray(providersList);
            providers.put(provider);

            StorageManager.getKeyValueStorage().setValue(keyHooksProviders(), providers.toString());
        }
    }

    /**
     * Each check re-reads and re-parses the whole list from storage, and a null provider never
     * matches.
     */
    private static boolean providerExists(String provider) {
        List<String> providers = hooksProvidersNames();

        if (providers == null) return false;

        for (String p : providers) {
            if (p.equals(provider)) return true;
        }

        return false;
    }

    public static IStoreHook createHook(String provider) {
        JSONObject hookConfigJSON = paramsForProvider(provider);
        if (hookConfigJSON == null) {
            StoreUtils.LogError(TAG, "(createHook) Couldn't get hook config for provider: " + provider);
            return null;
        }

        // The stored JSON is turned back into a map, including the class name entry that the
        // reflective builder needs.
        HashMap<String, Object> hookConfig = HighwayUtils.JSONObjectToHashMap(hookConfigJSON);
        if (hookConfig != null) {
            return createHook(hookConfig);
        }

        return null;
    }

    private static IStoreHook createHook(HashMap<String, Object> hookConfig) {
        try {
            // For example, the stored name "X" resolves to com.dralatec.store.hooks.X. The class
            // needs a public no-arg constructor. A missing name key throws here and is caught
            // below, returning null.
            String className = "com.dralatec.store.hooks." + hookConfig.get("dralatecHookClassName").toString();
            Class<?> clazz = Class.forName(className);
            Constructor<?> ctor = clazz.getConstructor();
            IStoreHook storeHook = (IStoreHook) ctor.newInstance();
            // The config passed in still contains the dralatecHookClassName entry.
            storeHook.initWithConfig(hookConfig);
            return storeHook;
        } catch (ClassNotFoundException e) {
            StoreUtils.LogError(TAG, "Couldn't create Class object for provider: " + e.getMessage());
        } catch (NoSuchMethodException e) {
            StoreUtils.LogError(TAG, "Couldn't get Class Constructor for provider: " + e.getMessage());
        } catch (Exception e) {
            StoreUtils.LogError(TAG, "An error occurred while trying to run Class Constructor for provider: " + e.getMessage());
        }

        return null;
    }

    private static String keyHookConfig(String provider) {
        return "dralatec.store.hooks."+provider;
    }

    private static String keyHooksProviders() {
        return "dralatec.store.hooksProviders";
    }

    private static JSONObject paramsForProvider(String provider) {
        // Returns null when the key is missing, holds an empty string, or holds text that isn't a
        // JSON object.
        String hookParamsStr = StorageManager.getKeyValueStorage().getValue(keyHookConfig(provider));
        if (!TextUtils.isEmpty(hookParamsStr)) {
            try {
                return new JSONObject(hookParamsStr);
            } catch (JSONException e) {
                StoreUtils.LogError(TAG, "Couldn't parse fetched hook config for provider: " + provider);
            }
        }

        return null;
    }

    /**
     * Tag passed to every debug and error log call in this class.
     */
    private static String TAG = "DRALATEC HooksController"; //used for Log messages

}
