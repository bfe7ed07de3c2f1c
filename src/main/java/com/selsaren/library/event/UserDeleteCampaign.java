/*
 * Has no fields, so its class alone tells it apart from the other events.
 */
package com.selsaren.library.event;

public class UserDeleteCampaign {
}
