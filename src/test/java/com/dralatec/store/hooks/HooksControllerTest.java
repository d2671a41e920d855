/*
 * Tests how HooksController stores hooks: the provider list lives in key-value storage under
 * dralatec.store.hooksProviders, and each config under dralatec.store.hooks.<provider>. Once that
 * list exists, even empty, initialize rebuilds the hooks from storage and ignores the hooks passed
 * in.
 */
package com.dralatec.store.hooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dralatec.store.HighwayTestCase;
import com.dralatec.store.data.StorageManager;
import com.dralatec.store.events.HighwayHookInitializedEvent;
import com.dralatec.store.events.HighwayHookInitiatedEvent;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.junit.Test;

public class HooksControllerTest extends HighwayTestCase {

    @Test
    public void hooksArePersistedRebuiltRunAndRemoved() throws Exception {
        HooksController.initialize(Arrays.<IStoreHook>asList(new ExampleHook("example")));

        assertEquals(Arrays.asList("example"), HooksController.hooksProvidersNames());

        // a later start rebuilds the stored hooks and ignores the given ones
        HooksController.initialize(Arrays.<IStoreHook>asList(new ExampleHook("other")));
        assertEquals(Arrays.asList("example"), HooksController.hooksProvidersNames());
        // The stored config carries the hook's class name beside ExampleHook's own keys, which
        // lets createHook rebuild the hook later.
        assertEquals("ExampleHook", HooksController.getAllHooks().get(0).persistentConfig().get("dralatecHookClassName"));

        HooksController.runHookAction("open", "example", new HashMap<String, Object>());
        // One restart comes from each initialize call, both on the stored example hook, and then
        // the action runs; the events match, with two initialized and one initiated.
        assertEquals(Arrays.asList("restart:example", "restart:example", "open:example"), ExampleHook.CALLS);
        assertEquals(2, count(HighwayHookInitializedEvent.class));
        assertEquals(1, count(HighwayHookInitiatedEvent.class));

        HooksController.removeHookFromDB("example");
        assertEquals(Collections.emptyList(), HooksController.getAllHooks());
        // No stored config is left after removal, so createHook gives null.
        assertNull(HooksController.createHook("example"));
    }

    @Test
    public void storedHookRules() {
        // a provider is not listed twice
        HooksController.addAndRestartStoreHook(new ExampleHook("example"));
        HooksController.addAndRestartStoreHook(new ExampleHook("example"));
        assertEquals(Arrays.asList("example"), HooksController.hooksProvidersNames());

        // a stored config whose class can't be found gives null and is skipped
        HashMap<String, Object> config = new HashMap<String, Object>();
        config.put("provider", "gone");
        config.put("dralatecHookClassName", "GoneHook");
        HooksController.addAndRestartStoreHook(config);
        assertEquals(Arrays.asList("example"), HooksController.hooksProvidersNames());
        // Written straight to storage to list a provider whose class is missing, since
        // addAndRestartStoreHook did not store it.
        StorageManager.getKeyValueStorage().setValue("dralatec.store.hooksProviders", "[\"example\",\"gone\"]");
        StorageManager.getKeyValueStorage().setValue("dralatec.store.hooks.gone",
                "{\"provider\":\"gone\",\"dralatecHookClassName\":\"GoneHook\"}");
        assertNull(HooksController.createHook("gone"));
        assertEquals(2, HooksController.getAllHooks().size());
        // getAllHooks keeps a null slot, in list order, for the hook that could not be built.
        assertNull(HooksController.getAllHooks().get(1));
        ExampleHook.CALLS.clear();
        HooksController.initialize(Collections.<IStoreHook>emptyList());
        // initialize restarts only the hook it could build.
        assertEquals(Arrays.asList("restart:example"), ExampleHook.CALLS);

        // an empty stored list still counts as stored: the given hooks are ignored
        HooksController.removeHookFromDB("example");
        HooksController.removeHookFromDB("gone");
        HooksController.initialize(Arrays.<IStoreHook>asList(new ExampleHook("other")));
        assertEquals(Collections.emptyList(), HooksController.hooksProvidersNames());
    }
}
