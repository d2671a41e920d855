/*
 * Creates one Bus when the class loads and returns that same instance from getInstance, so every
 * poster and subscriber in the store shares it.
 */
package com.dralatec.store;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The one event bus of the store. Events are posted from background threads too (receivers,
 * async tasks, downloaders), so the bus accepts posts from any thread.
 */
public class BusProvider {

    public static Bus getInstance() {
        return mBus;
    }

    private static final Bus mBus = new Bus(ThreadEnforcer.ANY);
}
