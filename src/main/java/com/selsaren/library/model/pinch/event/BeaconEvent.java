/*
 * Chained builder of a named event that Gson writes as EventName and EventData; each setter
 * returns BeaconEvent, so a subclass such as ErrorEvent needs a cast after chaining.
 */
package com.selsaren.library.model.pinch.event;

import com.google.gson.annotations.SerializedName;

public class BeaconEvent {

    @SerializedName("EventName")
    private String eventName;

    @SerializedName("EventData")
    private String eventData;

    public BeaconEvent eventName(String eventName) {
        this.eventName = eventName;
        return this;
    }

    public BeaconEvent eventData(String eventData) {
        this.eventData = eventData;
        return this;
    }
}
