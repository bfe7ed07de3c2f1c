/*
 * Request body pairing an install id with a push token, written by Gson as PinchID and PushToken
 * and then encrypted by PinchApiConverter.
 */
package com.selsaren.library.api.dto.gcm;

import com.google.gson.annotations.SerializedName;

public class RegisterGcmRequest {

    @SerializedName("PinchID")
    private String pinchId;

    @SerializedName("PushToken")
    private String token;

    public RegisterGcmRequest(String pinchId, String token) {
        this.pinchId = pinchId;
        this.token = token;
    }
}
