/*
 * Marker event with no data; only its type carries meaning.
 */
package com.dralatec.store.events;

public class HighwayMetadataChangedEvent {
}
