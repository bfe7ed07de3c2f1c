package com.selsaren.library.eventbus;

/**
 * The library's bus: greenrobot's EventBus, which delivers each posted event to the public
 * onEvent(EventType) methods of the registered objects, on the posting thread.
 */
public class EventBus extends de.greenrobot.event.EventBus {

    private static final EventBus DEFAULT = new EventBus();

    public static EventBus getDefault() {
        return DEFAULT;
    }
}
