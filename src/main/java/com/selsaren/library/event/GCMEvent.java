/*
 * Carries one Campaign in a final public field, set at construction.
 */
package com.selsaren.library.event;

import com.selsaren.library.api.dto.beacon.Campaign;

public class GCMEvent {
    public final Campaign data;

    public GCMEvent(Campaign data) {
        this.data = data;
    }
}
