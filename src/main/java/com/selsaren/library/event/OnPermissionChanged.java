/*
 * Carries one boxed Boolean, fixed at construction; as a Boolean it may be null.
 */
package com.selsaren.library.event;

public class OnPermissionChanged {
    public final Boolean data;

    public OnPermissionChanged(Boolean data) {
        this.data = data;
    }
}
