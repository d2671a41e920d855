/*
 * Records ownership of a non-consumable item as the presence of a row keyed
 * "nonconsumable.<itemId>.exists" in the shared key/value storage.
 */
package com.dralatec.store.data;

import com.dralatec.store.domain.NonConsumableItem;

public class NonConsumableItemsStorage {

    public boolean nonConsumableItemExists(NonConsumableItem item) {
        // The stored value is never read; any row under the key counts as owned.
        return StorageManager.getKeyValueStorage().getValue(keyExists(item.getItemId())) != null;
    }

    public void setNonConsumableItem(NonConsumableItem item, boolean exists) {
        if (exists) {
            StorageManager.getKeyValueStorage().setValue(keyExists(item.getItemId()), "");
        } else {
            // Deleting a key that isn't there changes nothing, so marking an unowned item unowned
            // again has no effect.
            StorageManager.getKeyValueStorage().deleteKeyValue(keyExists(item.getItemId()));
        }
    }

    private static String keyExists(String itemId) {
        return "nonconsumable." + itemId + ".exists";
    }
}
