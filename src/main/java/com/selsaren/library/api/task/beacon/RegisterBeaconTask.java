/*
 * Registers a beacon with the API and hands the Campaign it returns to a listener supplied by the
 * caller. run starts the call and passes the task itself as the receiver of the result. The typed
 * onSuccess forwards the campaign to the listener, and the overload that takes only a Response
 * does nothing.
 */
package com.selsaren.library.api.task.beacon;

import android.util.Log;

import com.selsaren.library.api.dto.beacon.Campaign;
import com.selsaren.library.api.request.PinchApi;
import com.selsaren.library.api.task.ApiTask;
import com.selsaren.library.model.pinch.beacon.RegisterBeacon;

import retrofit.client.Response;

public class RegisterBeaconTask extends ApiTask<PinchApi, Campaign> {

    //region Local Vars
    private IBeaconData callback;
    private RegisterBeacon beaconData;
    //endregion

    //region Constructor
    public RegisterBeaconTask(PinchApi api, RegisterBeacon beaconData, IBeaconData callback) {
        super(api);
        this.beaconData = beaconData;
        this.callback = callback;
    }//end constructor
    //endregion

    //region Interfaces
    public interface IBeaconData {
        public void onData(Campaign data);
    }//end interface
    //endregion

    @Override
    public void run() {
        try {
            // The call runs through the API with this task as its handler, so any result arrives
            // at one of the onSuccess overloads below.
            api.registerBeacons(beaconData, this);
        } catch (Exception e) {
            // An exception thrown while starting the call is swallowed with an empty debug
            // message, and the listener is then never called.
            Log.d("registerBeacons", "");
        }
    }//end run

    @Override
    public void onSuccess(Campaign campaign, Response response) {
        // The listener is called without a null check, so the constructor needs a non-null
        // callback.
        callback.onData(campaign);
    }//end onSuccess

    @Override
    public void onSuccess(Response response) {

    }//end onSuccess

}//end RegisterBeaconTask
