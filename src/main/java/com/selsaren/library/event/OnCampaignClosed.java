/*
 * Carries one boxed Boolean, fixed at construction, which may therefore be null.
 */
package com.selsaren.library.event;

public class OnCampaignClosed {
    public final Boolean data;

    public OnCampaignClosed(Boolean data) {
        this.data = data;
    }
}
