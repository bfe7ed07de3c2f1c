/*
 * An api reply whose one field comes from the JSON "Response" property and stays null when that
 * property is absent.
 */
package com.selsaren.library.api.dto.user;

import com.google.gson.annotations.SerializedName;
import com.selsaren.library.api.dto.BaseDTO;

public class RegisterUserDTO extends BaseDTO {

    @SerializedName("Response")
    private String response;

    public String getResponse() {
        return response;
    }
}
