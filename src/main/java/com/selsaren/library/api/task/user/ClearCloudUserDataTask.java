/*
 * Asks the API to clear the user's cloud data and relays the raw response text to an optional
 * IPinchResponseCallback. Both success overloads read the body through getResponseBody and pass it
 * on. onFailure reads the body of the error's response and reports it as a failure. With a null
 * callback, results are only logged.
 */
package com.selsaren.library.api.task.user;

import com.google.gson.JsonObject;
import com.selsaren.library.api.dto.CommonDTO;
import com.selsaren.library.api.request.IPinchResponseCallback;
import com.selsaren.library.api.request.PinchApi;
import com.selsaren.library.api.task.ApiTask;
import com.selsaren.library.util.Timber;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class ClearCloudUserDataTask extends ApiTask<PinchApi, CommonDTO> {

    //region Local Vars
    private IPinchResponseCallback callback;
    //endregion

    //region Local Methods
    private String getResponseBody(Response response) {
        // The text stays empty unless the body is a TypedByteArray. Any other body type, or an
        // exception, returns "".
        String bodyResponse = "";
        try {
            // A null response throws here and the catch below turns it into an empty string.
            if (response.getBody() instanceof TypedByteArray) {
                TypedByteArray responseBody = (TypedByteArray) response.getBody();
                // The bytes are decoded with the platform's default charset.
                bodyResponse = new String(responseBody.getBytes());
            }
        } catch (Exception ex) {
            Timber.e("Error in getResponseBody", ex);
        }
        return bodyResponse;
    }
    //endregion

    //region Constructor
    public ClearCloudUserDataTask(PinchApi api, IPinchResponseCallback callback) {
        super(api);
        this.callback = callback;
    }
    //endregion

    @Override
    public void run() {
        // The request body is an empty JSON object.
        api.clearCloudUserData(new JsonObject(), this);
    }

    @Override
    public void onSuccess(CommonDTO commonDTO, Response response) {
        Timber.d("Success, no callback used");
        if (callback != null) {
            // The callback receives the body text, which may be empty, not the parsed CommonDTO.
            callback.onSuccess(getResponseBody(response));
        }
    }//end onSuccess

    @Override
    public void onSuccess(Response response) {
        if (callback != null) {
            // Both success overloads report the same way, so callers get the raw text whichever
            // one the API calls.
            callback.onSuccess(getResponseBody(response));
        }
    }

    @Override
    public void onFailure(RetrofitError error) {
        String bodyResponse = "";
        try {
            // When the error has no response, getResponseBody catches the null itself and returns
            // "".
            bodyResponse = getResponseBody(error.getResponse());
        } catch (Exception ex) {
            Timber.e("Error in onFailure", ex);
        }
        if (callback != null) {
            // The failure is reported with whatever body text was recovered, possibly an empty
            // string.
            callback.onFailure(bodyResponse);
        }
    }
}//end ClearCloudUserDataTask
