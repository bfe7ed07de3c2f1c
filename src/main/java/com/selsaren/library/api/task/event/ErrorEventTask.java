/*
 * Sends an error event to the API and ignores the reply. run passes the task as the result
 * handler. A typed success writes a debug line, and the Response-only overload is empty, so the
 * caller learns nothing of the outcome.
 */
package com.selsaren.library.api.task.event;

import com.selsaren.library.api.dto.event.ErrorEventDTO;
import com.selsaren.library.api.request.PinchApi;
import com.selsaren.library.api.task.ApiTask;
import com.selsaren.library.model.pinch.event.ErrorEvent;
import com.selsaren.library.util.Timber;

import retrofit.client.Response;

public class ErrorEventTask extends ApiTask<PinchApi, ErrorEventDTO> {

    //region Local Vars
    private ErrorEvent event;
    //endregion

    //region Constructor
    public ErrorEventTask(PinchApi api, ErrorEvent event) {
        super(api);
        this.event = event;
    }//end constructor
    //endregion

    @Override
    public void run() {
        // There is no exception handling here, so a failure to start the call leaves run.
        api.registerEventError(event, this);
    }//end run

    @Override
    public void onSuccess(ErrorEventDTO eventDTO, Response response) {
        Timber.d("Success, no callback used");
    }//end onSuccess

    @Override
    public void onSuccess(Response response) {

    }//end onSuccess

}//end ErrorEventTask
