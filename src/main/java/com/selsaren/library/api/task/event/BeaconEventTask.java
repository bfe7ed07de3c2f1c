/*
 * Reports a beacon event to the API and ignores the response. run hands the event to the API with
 * the task as handler. A typed success only writes a debug line, and the overload that takes only
 * a Response does nothing.
 */
package com.selsaren.library.api.task.event;

import com.selsaren.library.api.dto.event.BeaconEventDTO;
import com.selsaren.library.api.request.PinchApi;
import com.selsaren.library.api.task.ApiTask;
import com.selsaren.library.model.pinch.event.BeaconEvent;
import com.selsaren.library.util.Timber;

import retrofit.client.Response;

public class BeaconEventTask extends ApiTask<PinchApi, BeaconEventDTO> {

    //region Local Vars
    private BeaconEvent event;
    //endregion

    //region Constructor
    public BeaconEventTask(PinchApi api, BeaconEvent event) {
        super(api, null);
        this.event = event;
    }//end constructor
    //endregion

    @Override
    public void run() {
        // Exceptions thrown while starting the call leave run uncaught.
        api.registerEvent(event, this);
    }//end run

    @Override
    public void onSuccess(BeaconEventDTO beaconEventDTO, Response response) {
        Timber.d("Success, no callback used");
    }//end onSuccess

    @Override
    public void onSuccess(Response response) {

    }//end onSuccess

}//end BeaconEventTask
