/*
 * Thrown by StoreInfo.getVirtualItem for an id not in the loaded economy; the message ends with
 * that id.
 */
package com.dralatec.store.exceptions;

public class VirtualItemNotFoundException extends Exception {

    public VirtualItemNotFoundException(String itemId) {
        super("Virtual item was not found: " + itemId);
    }
}
