/*
 * Turns the Highway URL setting into a base that callers extend by appending a path directly.
 */
package com.dralatec.store;

public class HighwayConfig {
    /**
     * The setting (a system property) that holds the base URL of the Highway server.
     */
    public static final String KEY_HIGHWAY_URL = "dralatec.highway.url";

    /**
     * @return the Highway base URL from its setting, ending in "/" (empty when it isn't set).
     */
    public static String getHighwayUrl() {
        String url = System.getProperty(KEY_HIGHWAY_URL, "");
        // Appends a slash only when one is missing, so "a/b" and "a/b/" both give "a/b/"; an unset
        // setting is returned as is.
        return url.isEmpty() || url.endsWith("/") ? url : url + "/";
    }
}
