package com.selsaren.library.model.pinch.event;

/**
 * An error the host reports, named and described as a BeaconEvent is.
 */
public class ErrorEvent extends BeaconEvent {
}
