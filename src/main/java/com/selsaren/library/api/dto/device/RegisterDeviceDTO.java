package com.selsaren.library.api.dto.device;

import com.google.gson.annotations.SerializedName;
import com.selsaren.library.api.dto.BaseDTO;

/**
 * Reply to a device registration: whether the user should be asked to turn Bluetooth on.
 */
public class RegisterDeviceDTO extends BaseDTO {

    @SerializedName("PromptBluetooth")
    private boolean promptBluetooth;

    public boolean isPromptBluetooth() {
        return promptBluetooth;
    }
}
