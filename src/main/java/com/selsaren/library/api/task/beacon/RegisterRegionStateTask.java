/*
 * Sends a region-state request through the API with the task as the result handler. Both success
 * paths end inside the task: the typed one only writes a debug line and the Response-only one is
 * empty. Nothing is passed back to the caller.
 */
package com.selsaren.library.api.task.beacon;

import com.selsaren.library.api.dto.beacon.RegisterRegionDTO;
import com.selsaren.library.api.request.PinchApi;
import com.selsaren.library.api.task.ApiTask;
import com.selsaren.library.model.pinch.beacon.RegisterRegion;
import com.selsaren.library.util.Timber;

import retrofit.client.Response;

public class RegisterRegionStateTask extends ApiTask<PinchApi, RegisterRegionDTO> {

    //region Local Vars
    private RegisterRegion request;
    //endregion

    //region Constructor
    public RegisterRegionStateTask(PinchApi api, RegisterRegion request) {
        super(api);
        this.request = request;
    }
    //endregion

    @Override
    public void run() {
        // There is no try/catch here, so an exception thrown while starting the call leaves run to
        // its caller.
        api.registerBeaconRegion(request, this);
    }//end run

    @Override
    public void onSuccess(RegisterRegionDTO registerRegionDTO, Response response) {
        Timber.d("Success, no callback used");
    }//end onSuccess

    @Override
    public void onSuccess(Response response) {

    }//end onSuccess

}//end RegisterRegionStateTask
