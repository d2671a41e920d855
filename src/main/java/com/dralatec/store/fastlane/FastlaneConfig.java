/*
 * Derives the Fastlane endpoint and the storage keys of cached Fastlane events.
 */
package com.dralatec.store.fastlane;

import com.dralatec.store.HighwayConfig;

public class FastlaneConfig {
    /**
     * Fastlane URL
     */
    public static final String FASTLANE_URL = HighwayConfig.getHighwayUrl() + "fastlane";

    /**
     * @param suffix the event's time, or "*" for the pattern of all cached events.
     * @return the storage key of a cached event.
     */
    public static String keyEvent(String suffix) {
        // keyEvent("*") gives "fastlane.event.*", a GLOB pattern that getNonEncryptedQueryValues
        // turns into every cached event entry.
        return "fastlane.event." + suffix;
    }
}
