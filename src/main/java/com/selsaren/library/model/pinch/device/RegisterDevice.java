/*
 * Describes the app and device for a registration request. Some fields are filled at construction
 * from Android Build constants and helper utilities. The rest come through chained setters that
 * each assign one field and return this, so calls can be strung in any order before Gson
 * serializes the object. Boxed fields whose setter is never called stay null.
 */
package com.selsaren.library.model.pinch.device;

import android.os.Build;

import com.google.gson.annotations.SerializedName;
import com.selsaren.library.util.Devices;
import com.selsaren.library.util.PinchUtil;

public class RegisterDevice {

	@SerializedName("AuthorizationStatus")
	private Integer authorizationStatus;

	@SerializedName("LocationServicesEnabled")
	private Boolean locationServicesEnabled;

	@SerializedName("AppVersion")
	private String appVersion;

	@SerializedName("BuildNumber")
	private String buildNumber;

	@SerializedName("BundleID")
	private String appId;

	@SerializedName("PinchEnabled")
	private Boolean pinchEnabled;

	@SerializedName("HandlesLocationRequest")
	private Boolean handlesLocation;

	@SerializedName("URLScheme")
	private String urlScheme;

	@SerializedName("IDFA")
	private String idfa;

	/**
	 * These initializers run on every construction, before the empty constructor body, so each
	 * instance reads the device values afresh; DeviceName and DeviceModelName both carry
	 * Build.MODEL.
	 */
	@SerializedName("DeviceModel")
	private String devModel = PinchUtil.getDeviceModel();

	@SerializedName("DeviceSystemVersion")
	private String version = Build.VERSION.RELEASE;

	@SerializedName("DeviceName")
	private String name = Build.MODEL;

	@SerializedName("DeviceModelName")
	private String devModelName = Build.MODEL;

	@SerializedName("Model")
	private String model;

	/**
	 * Fixed value for DeviceNameGender; no setter changes it or the library version below.
	 */
	@SerializedName("DeviceNameGender")
	private String gender = "1";

	@SerializedName("PinchLibraryVersion")
	private String libVersion = "1.9.8 - a7c2840";

	@SerializedName("DeviceModelIdentifier")
	private String devModelId = Devices.getDeviceName();

	@SerializedName("CarrierName")
	private String carrierName;

	@SerializedName("MobileCountryCode")
	private String mobCountryCode;

	@SerializedName("MobileNetworkCode")
	private String mobNetworkCode;

	@SerializedName("DevicePlatform")
	private String platform;

	/**
	 * Primitive, unlike the other flags, so it defaults to false rather than null when bt is never
	 * called.
	 */
	@SerializedName("BluetoothEnabled")
	private boolean bluetoothEnabled;

	/**
	 * No setter assigns openId, so through this API it stays null.
	 */
	@SerializedName("OpenID")
	private String openId;


	public RegisterDevice() {}

	public RegisterDevice authorizationStatus(Integer authorizationStatus) {
		this.authorizationStatus = authorizationStatus;
		return this;
	}

	public RegisterDevice locationServicesEnabled(Boolean locationServicesEnabled) {
		this.locationServicesEnabled = locationServicesEnabled;
		return this;
	}

	public RegisterDevice appVersion(String appVersion) {
		this.appVersion = appVersion;
		return this;
	}

	public RegisterDevice buildNumber(String buildNumber) {
		this.buildNumber = buildNumber;
		return this;
	}

	public RegisterDevice appId(String appId) {
		this.appId = appId;
		return this;
	}

	/**
	 * Sets the field serialized as PinchEnabled, not a field named enabled.
	 */
	public RegisterDevice enabled(Boolean enabled) {
		this.pinchEnabled = enabled;
		return this;
	}

	public RegisterDevice handlesLocation(Boolean handlesLocation) {
		this.handlesLocation = handlesLocation;
		return this;
	}

	public RegisterDevice urlScheme(String urlScheme) {
		this.urlScheme = urlScheme;
		return this;
	}

	public RegisterDevice idfa(String idfa) {
		this.idfa = idfa;
		return this;
	}

	public RegisterDevice model(String model) {
		this.model = model;
		return this;
	}

	public RegisterDevice carrier(String carrier) {
		this.carrierName = carrier;
		return this;
	}

	/**
	 * mcc and mnc are taken as strings, so codes with leading zeros keep them.
	 */
	public RegisterDevice mcc(String mcc) {
		this.mobCountryCode = mcc;
		return this;
	}

	public RegisterDevice mnc(String mnc) {
		this.mobNetworkCode = mnc;
		return this;
	}

	public RegisterDevice platform(String platform) {
		this.platform = platform;
		return this;
	}

	public RegisterDevice bt(boolean bt) {
		this.bluetoothEnabled = bt;
		return this;
	}
}
