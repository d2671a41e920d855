/*
 * Immutable bus event that carries one equippable good for subscribers to read.
 */
package com.dralatec.store.events;

import com.dralatec.store.domain.virtualGoods.EquippableVG;

public class GoodUnEquippedEvent {

    public GoodUnEquippedEvent(EquippableVG good) {
        mGood = good;
    }

    public EquippableVG getGood() {
        return mGood;
    }

    private final EquippableVG mGood;
}
