/*
 * Sends the push notification token to the API and skips the request when an identical one has
 * already succeeded. run serialises the request with Gson and appends "3" to make a fingerprint,
 * then compares it with the value saved under HASH_KEY. Only the overload that takes just a
 * Response saves the fingerprint. The typed overload only logs the response field.
 */
package com.selsaren.library.api.task.gcm;

import com.google.gson.Gson;
import com.selsaren.library.api.dto.gcm.RegisterGcmDTO;
import com.selsaren.library.api.dto.gcm.RegisterGcmRequest;
import com.selsaren.library.api.request.PinchApi;
import com.selsaren.library.api.task.ApiTask;
import com.selsaren.library.manager.PinchManager;
import com.selsaren.library.util.Timber;

import retrofit.client.Response;

public class RegisterGCMTask extends ApiTask<PinchApi, RegisterGcmDTO> {

    /**
     * Preference key that holds the fingerprint of the last token request sent successfully.
     */
    private String HASH_KEY = "HashedPushNotificationToken";
    //region Local Vars
    private RegisterGcmRequest request;
    private String jsonRequest;
    //endregion

    //region Constructor
    public RegisterGCMTask(PinchApi api, RegisterGcmRequest request) {
        super(api, null);
        this.request = request;
    }//end constructor
    //endregion

    @Override
    public void onSuccess(RegisterGcmDTO registerGcmDTO, Response response) {
        // This overload only logs. The fingerprint is saved by the Response-only overload, so
        // whether it is stored depends on which overload the API calls.
        Timber.d("GCM Response ~ " + registerGcmDTO.getResponse());
    }//done onSuccess

    @Override
    public void run() {
        if (request != null) {
            jsonRequest = new Gson().toJson(request);
            String savedJson = PinchManager.getInstance().spManager.getString(HASH_KEY);
            // The suffix "3" is part of the fingerprint. A token {"t":"x"} is compared as
            // {"t":"x"}3.
            jsonRequest = jsonRequest + Integer.toString(3);
            if (jsonRequest.equals(savedJson)) {
                Timber.d("PushNotificationToken not changed. Do not send request " + jsonRequest);
                return;
            }
        }else{
            // With a null request no fingerprint is built, but the API call below still runs with
            // null, and the later success saves nothing.
            Timber.d("PushNotificationToken was null");
        }
        api.updateGcmToken(request, this);
    }//end run

    @Override
    public void onSuccess(Response response) {
        if (jsonRequest != null) {
            // Saving only on success means a failed update is retried on the next run.
            PinchManager.getInstance().spManager.saveString(HASH_KEY, jsonRequest);
            Timber.d("OnSuccess from RegisterGCMTask with json request " + jsonRequest);
        }
    }//end onSuccess

}//end RegisterGCMTask
