package com.dralatec.store.hooks;

import java.util.HashMap;

/**
 * Implementations are created by reflection through a public no-arg constructor, so they must have
 * one.
 */
public interface IStoreHook {

    /**
     * Initializes hook instance with starting configuration
     * @param hookConfig is the hook config HashMap
     */
    public void initWithConfig(HashMap<String, Object> hookConfig);

    /**
     * The hook can decide if start anything if needed
     */
    public void restart();

    /**
     * Tells the hook to run the given action with the given params.
     * @param action - Hook action string (<action, params>)
     * @param params - The method params (<action, params>)
     */
    public void runHookAction(String action, HashMap<String, Object> params);

    /**
     *
     * @return The provider name of the store hook
     */
    public String getProvider();

    /**
     *
     * @return The persistent config includes the information the hook needs in order to restart.
     */
    public HashMap<String, String> persistentConfig();

    /**
     *
     * @return Current state of the store hook
     */
    public HashMap<String, String> state();
}
