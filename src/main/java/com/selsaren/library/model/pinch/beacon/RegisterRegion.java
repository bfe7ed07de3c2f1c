package com.selsaren.library.model.pinch.beacon;

import com.google.gson.annotations.SerializedName;

/**
 * Fluent builder for the region state body: whether the device is inside the region, and when.
 */
public class RegisterRegion {

    @SerializedName("OpenID")
    private String openId;

    @SerializedName("UUID")
    private String uuid;

    @SerializedName("Inside")
    private boolean inside;

    @SerializedName("Date")
    private String date;

    public RegisterRegion openId(String openId) {
        this.openId = openId;
        return this;
    }

    public RegisterRegion uuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public RegisterRegion inside(boolean inside) {
        this.inside = inside;
        return this;
    }

    public RegisterRegion date(String date) {
        this.date = date;
        return this;
    }
}
