package com.selsaren.library.listener;

/**
 * Set by the host app to hear the library's events, e.g. "PinchEventOnCampaignReceived" with the
 * campaign as JSON.
 */
public interface PinchEventListener {
    void onEvent(String event, String eventData);
}
