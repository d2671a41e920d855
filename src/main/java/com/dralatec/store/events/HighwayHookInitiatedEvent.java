/*
 * Bus event that hands subscribers the JSONObject of parameters given to its constructor.
 */
package com.dralatec.store.events;

import org.json.JSONObject;

public class HighwayHookInitiatedEvent {

    public HighwayHookInitiatedEvent(JSONObject params) {
        mParams = params;
    }

    public JSONObject getParams() {
        return mParams;
    }

    private final JSONObject mParams;
}
