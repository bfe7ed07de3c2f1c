/*
 * Sends a campaign status update through the API and ignores the result. run passes the task as
 * the handler. A typed success only writes a debug line, and the overload that takes only a
 * Response is empty, so callers get no notice of the outcome.
 */
package com.selsaren.library.api.task.campaign;

import com.selsaren.library.api.dto.campaign.CampaignStatusDTO;
import com.selsaren.library.api.request.PinchApi;
import com.selsaren.library.api.task.ApiTask;
import com.selsaren.library.model.pinch.campaign.CampaignStatus;
import com.selsaren.library.util.Timber;

import retrofit.client.Response;

public class CampaignStatusTask extends ApiTask<PinchApi, CampaignStatusDTO> {

    //region Local Vars
    private CampaignStatus status;
    //endregion

    //region Constructor
    public CampaignStatusTask(PinchApi api, CampaignStatus status) {
        super(api);
        this.status = status;
    }//end constructor
    //endregion

    @Override
    public void run() {
        // Any exception thrown while starting the request leaves run uncaught.
        api.registerCampaignStatus(status, this);
    }//end run

    @Override
    public void onSuccess(CampaignStatusDTO campaignStatusDTO, Response response) {
        Timber.d("Success, no callback used");
    }//end onSuccess

    @Override
    public void onSuccess(Response response) {

    }//end onSuccess

}//end CampaignStatusTask
