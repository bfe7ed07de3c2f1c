/*
 * Carries one boxed Boolean, fixed at construction, which may therefore also be null.
 */
package com.selsaren.library.event;

public class OnCampaignDeleted {
    public final Boolean data;

    public OnCampaignDeleted(Boolean data) {
        this.data = data;
    }
}
