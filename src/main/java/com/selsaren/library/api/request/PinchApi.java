/*
 * Retrofit 1 interface in which each method POSTs its @Body object, converted to JSON, to a path
 * from ApiSettings, resolved against the endpoint the RestAdapter is built with. Every method
 * returns void and takes a Callback, so each call is asynchronous and its parsed reply or error
 * arrives through that callback instead of a return value. Reply types are DTOs, with Campaign
 * returned for beacon registration.
 */
package com.selsaren.library.api.request;

import com.google.gson.JsonObject;
import com.selsaren.library.api.ApiSettings;
import com.selsaren.library.api.dto.CommonDTO;
import com.selsaren.library.api.dto.beacon.Campaign;
import com.selsaren.library.api.dto.beacon.RegisterRegionDTO;
import com.selsaren.library.api.dto.campaign.CampaignStatusDTO;
import com.selsaren.library.api.dto.device.RegisterDeviceDTO;
import com.selsaren.library.api.dto.event.BeaconEventDTO;
import com.selsaren.library.api.dto.event.ErrorEventDTO;
import com.selsaren.library.api.dto.gcm.RegisterGcmDTO;
import com.selsaren.library.api.dto.gcm.RegisterGcmRequest;
import com.selsaren.library.api.dto.user.RegisterUserDTO;
import com.selsaren.library.model.pinch.beacon.RegisterBeacon;
import com.selsaren.library.model.pinch.beacon.RegisterRegion;
import com.selsaren.library.model.pinch.campaign.CampaignStatus;
import com.selsaren.library.model.pinch.device.RegisterDevice;
import com.selsaren.library.model.pinch.event.BeaconEvent;
import com.selsaren.library.model.pinch.event.ErrorEvent;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;

public interface PinchApi {

    /**
     * The device, token and campaign calls send typed model objects, so their JSON keys come from
     * those classes.
     */
    @POST(ApiSettings.REGISTER_DEVICE)
    void registerDevice(@Body RegisterDevice data, Callback<RegisterDeviceDTO> callback);

    @POST(ApiSettings.GCM_UPDATE_TOKEN)
    void updateGcmToken(@Body RegisterGcmRequest data, Callback<RegisterGcmDTO> callback);

    @POST(ApiSettings.REGISTER_CAMPAIGN_STATUS)
    void registerCampaignStatus(@Body CampaignStatus campaignData, Callback<CampaignStatusDTO> callback);

    /**
     * Takes a raw JsonObject, so the caller builds every field of the body by hand; registerUser
     * does the same.
     */
    @POST(ApiSettings.CLEAR_CLOUD_USER_DATA)
    void clearCloudUserData(@Body JsonObject postUserData, Callback<CommonDTO> callback);

    @POST(ApiSettings.REGISTER_USER_DATA)
    void registerUser(@Body JsonObject postUserData, Callback<RegisterUserDTO> callback);

    /**
     * The reply is read straight into a Campaign through its SerializedName keys.
     */
    @POST(ApiSettings.REGISTER_BEACONS)
    void registerBeacons(@Body RegisterBeacon registerBeaconDTO, Callback<Campaign> beaconDTOCallback);

    @POST(ApiSettings.REGISTER_BEACON_REGION)
    void registerBeaconRegion(@Body RegisterRegion region, Callback<RegisterRegionDTO> responseCallback);

    @POST(ApiSettings.REGISTER_EVENT)
    void registerEvent(@Body BeaconEvent eventDTO, Callback<BeaconEventDTO> callback);

    /**
     * Errors go to their own path, separate from the ordinary event path used above.
     */
    @POST(ApiSettings.REGISTER_EVENT_ERROR)
    void registerEventError(@Body ErrorEvent errorEvent, Callback<ErrorEventDTO> callback);

}
