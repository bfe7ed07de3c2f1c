/*
 * An api reply whose one field is read from the JSON "Response" property and stays null when the
 * reply lacks it.
 */
package com.selsaren.library.api.dto.gcm;

import com.google.gson.annotations.SerializedName;
import com.selsaren.library.api.dto.BaseDTO;

public class RegisterGcmDTO extends BaseDTO {

    @SerializedName("Response")
    private String response;

    public String getResponse() {
        return response;
    }
}
