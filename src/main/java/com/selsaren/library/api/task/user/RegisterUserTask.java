/*
 * Sends user data as a JsonObject and skips the request when an identical payload for the same
 * ModelName has already succeeded. run builds a fingerprint from the Gson JSON plus "3" and keys
 * it by ModelName, so each model keeps its own saved fingerprint. The Response-only onSuccess
 * saves the fingerprint and the typed onSuccess only logs. HASH_KEY and jsonRequest are set in run
 * and read in onSuccess.
 */
package com.selsaren.library.api.task.user;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.selsaren.library.api.dto.user.RegisterUserDTO;
import com.selsaren.library.api.request.PinchApi;
import com.selsaren.library.api.task.ApiTask;
import com.selsaren.library.manager.PinchManager;
import com.selsaren.library.util.Timber;

import retrofit.client.Response;

public class RegisterUserTask extends ApiTask<PinchApi, RegisterUserDTO> {

    /**
     * Assigned in run from ModelName; it stays null when the request has no ModelName.
     */
    private String HASH_KEY;
    //region Local Vars
    private JsonObject request;
    private String jsonRequest;
    //endregion

    //region Constructor
    public RegisterUserTask(PinchApi api, JsonObject request) {
        super(api, null);
        this.request = request;
    }//end constructor
    //endregion

    @Override
    public void onSuccess(RegisterUserDTO userResp, Response response) {
        Timber.d("Register user response ~ " + userResp.getResponse());
    }//done onSuccess

    @Override
    public void run() {
        // Deduplication applies only when the request has a ModelName. Without one, the request is
        // always sent.
        if (request != null && request.get("ModelName") != null) {
            jsonRequest = new Gson().toJson(request);
            // A ModelName of "Profile" gives the key HashedUserData_Profile.
            HASH_KEY = "HashedUserData_" + request.get("ModelName").getAsString();
            String savedJson = PinchManager.getInstance().spManager.getString(HASH_KEY);
            // The fingerprint compared is the JSON with "3" appended.
            jsonRequest = jsonRequest + Integer.toString(3);
            if (jsonRequest.equals(savedJson)) {
                Timber.d("UserData not changed. Do not send request " + jsonRequest);
                return;
            }
        }else{
            Timber.d("UserData ModelName was null");
        }
        // Reached when there is no ModelName or when the fingerprint has changed. A null request
        // is still sent.
        api.registerUser(request, this);
    }//end run

    @Override
    public void onSuccess(Response response) {
        // jsonRequest is null whenever no ModelName was present, so nothing is ever saved under a
        // null key.
        if (jsonRequest != null) {
            PinchManager.getInstance().spManager.saveString(HASH_KEY, jsonRequest);
            Timber.d("OnSuccess from UserData with json request " + jsonRequest);
        }
    }//end onSuccess

}//end RegisterUserTask
