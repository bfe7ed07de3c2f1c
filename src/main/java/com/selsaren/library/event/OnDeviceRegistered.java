/*
 * Carries one RegisterDeviceDTO in a final public field, set once at construction.
 */
package com.selsaren.library.event;

import com.selsaren.library.api.dto.device.RegisterDeviceDTO;

public class OnDeviceRegistered {
    public final RegisterDeviceDTO data;

    public OnDeviceRegistered(RegisterDeviceDTO data) {
        this.data = data;
    }
}
