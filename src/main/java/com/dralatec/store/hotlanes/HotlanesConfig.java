/*
 * Holds constants for the hotlanes feature. The server endpoint is made by appending "hotlanes" to
 * the highway base URL. The other constants are the folder name used for assets and two storage
 * keys for last update times.
 */
package com.dralatec.store.hotlanes;

import com.dralatec.store.HighwayConfig;

public class HotlanesConfig {
    /**
     * Hotlanes URL
     */
    public static final String HOTLANES_URL = HighwayConfig.getHighwayUrl() + "hotlanes";
    /**
     * The "root" folder denotes the folder in the assets directory and in the local filesystem in which all downloaded /
     * copied assets are saved.
     */
    public static final String ROOT_FOLDER_NAME = "dralatec";

    /**
     * Last update time of assets.
     */
    public static final String KEY_ASSETS_UPDATE = "assets_last_update";
    /**
     * Last update time of metadata.
     */
    public static final String KEY_METADATA_UPDATE = "metadata_last_update";
}
