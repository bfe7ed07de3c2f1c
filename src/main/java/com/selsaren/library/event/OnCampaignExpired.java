/*
 * Has no fields, so only its class tells it apart from the other events.
 */
package com.selsaren.library.event;

public class OnCampaignExpired {
}
