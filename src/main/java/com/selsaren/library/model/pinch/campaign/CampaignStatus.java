/*
 * Request body that Gson writes as MessageID and Status; the constructor fixes both fields, and
 * neither has a getter.
 */
package com.selsaren.library.model.pinch.campaign;

import com.google.gson.annotations.SerializedName;

/**
 * A campaign's status, one of Const's STATUS_* values.
 */
public class CampaignStatus {

    @SerializedName("MessageID")
    private String messageId;

    @SerializedName("Status")
    private int status;

    public CampaignStatus(String messageId, int status) {
        this.messageId = messageId;
        this.status = status;
    }
}
