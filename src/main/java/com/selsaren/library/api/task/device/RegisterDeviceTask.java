/*
 * Registers device data with the API but skips the request when the same payload has already been
 * sent successfully. run stamps the advertising id into the request and builds a fingerprint from
 * the Gson JSON. It compares that fingerprint with the one saved under HASH_KEY in the preference
 * manager. On a typed success the task saves the new fingerprint and posts an OnDeviceRegistered
 * event. The field jsonRequest carries the fingerprint from run to onSuccess, so run must come
 * first.
 */
package com.selsaren.library.api.task.device;

import android.content.Context;

import com.google.gson.Gson;
import com.selsaren.library.api.dto.device.RegisterDeviceDTO;
import com.selsaren.library.api.request.PinchApi;
import com.selsaren.library.api.task.ApiTask;
import com.selsaren.library.event.OnDeviceRegistered;
import com.selsaren.library.eventbus.EventBus;
import com.selsaren.library.manager.PinchManager;
import com.selsaren.library.model.pinch.device.RegisterDevice;
import com.selsaren.library.util.PinchUtil;
import com.selsaren.library.util.Timber;

import retrofit.client.Response;

public class RegisterDeviceTask extends ApiTask<PinchApi, RegisterDeviceDTO> {

    /**
     * Preference key that holds the fingerprint of the last device payload sent successfully.
     */
    private String HASH_KEY = "HashedDeviceData";

    //region Local Vars
    private RegisterDevice request;
    private Context mContext;
    private String jsonRequest;
    //endregion

    //region Constructor
    public RegisterDeviceTask(Context context, PinchApi api, RegisterDevice request) {
        super(api, null);
        mContext = context;
        this.request = request;
    }//end constructor
    //endregion

    @Override
    public void run() {
        String advertisingId = PinchUtil.getAdvertisingId(mContext);
        // The advertising id goes into the request before serialising, so a changed id gives a new
        // fingerprint and forces a resend.
        request.idfa(advertisingId);
        if (request != null) {
            jsonRequest = new Gson().toJson(request);
            String savedJson = PinchManager.getInstance().spManager.getString(HASH_KEY);
            // The fingerprint is the JSON plus the suffix "3". For example {"a":1} becomes
            // {"a":1}3, and a saved value without that exact suffix never matches.
            jsonRequest = jsonRequest + Integer.toString(3);
            // On a match, run returns before the API call, so onSuccess never runs and nothing is
            // saved or posted.
            if (jsonRequest.equals(savedJson)) {
                Timber.d("DeviceData not changed. Do not send request " + jsonRequest);
                return;
            }
        }
        api.registerDevice(request, this);
    }//end run

    @Override
    public void onSuccess(RegisterDeviceDTO registerDeviceDto, Response response) {
        if (jsonRequest != null) {
            // The fingerprint is saved only after a success, so a failed request keeps the old
            // value and the next run sends again.
            PinchManager.getInstance().spManager.saveString(HASH_KEY, jsonRequest);
            Timber.d("OnSuccess from RegisterDevice " + jsonRequest);
        }
        // The event is posted on every typed success and carries the response DTO, even when no
        // fingerprint was built.
        EventBus.getDefault().postSticky(new OnDeviceRegistered(registerDeviceDto));
    }//end onSuccess

    @Override
    public void onSuccess(Response response) {

    }//end onSuccess

}//end RegisterDeviceTask
