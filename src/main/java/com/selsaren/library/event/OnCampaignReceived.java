/*
 * Carries one Campaign in a final public field, set once at construction.
 */
package com.selsaren.library.event;

import com.selsaren.library.api.dto.beacon.Campaign;

public class OnCampaignReceived {
    public final Campaign data;

    public OnCampaignReceived(Campaign data) {
        this.data = data;
    }
}
