/*
 * Campaign details that Gson fills from server JSON through the SerializedName keys; PinchApi's
 * registerBeacons returns one. It carries display flags, texts, URLs, an expiry in seconds and a
 * free-form jsonData map, and setters let local code build or adjust one. Serializable lets
 * instances go through Java serialization, which also needs every value held in jsonData to be
 * serializable. Two campaigns count as equal when their messageId matches.
 */
package com.selsaren.library.api.dto.beacon;

import com.google.gson.annotations.SerializedName;
import com.selsaren.library.api.dto.BaseDTO;

import java.io.Serializable;
import java.util.HashMap;

public class Campaign extends BaseDTO implements Serializable {

    /**
     * The only field equals compares; setMessageId lets local code assign it.
     */
    @SerializedName("MessageID")
    private String messageId;
    @SerializedName("ForwardPrivateUserData")
    private boolean forwardPrivateUserData;
    @SerializedName("ForwardPrivateUserName")
    private boolean forwardPrivateUserName;
    @SerializedName("ForwardPrivateUrl")
    private String forwardPrivateUrl;
    @SerializedName("BubbleTitle_NO")
    private String bubbleTitle_NO;
    @SerializedName("BubbleTitle_EN")
    private String bubbleTitle_EN;
    /**
     * Boxed, unlike the primitive flags, so a missing key leaves it null rather than 0;
     * getViewType reads a missing one as 0.
     */
    @SerializedName("CampaignViewType")
    private Integer viewType;
    @SerializedName("ShowEventBubble")
    private boolean showEventBubble;
    @SerializedName("ShowLocalNotification")
    private boolean showLocalNotification;
    @SerializedName("ShowCampaignOnApplicationLaunch")
    private boolean showCampOnAppLaunch;
    @SerializedName("ShowCampaignOnReceivedNotification")
    private boolean showCampOnReceiveNotification;
    @SerializedName("ShowCampaignOnApplicationForeground")
    private boolean showCampOnAppForeground;
    /**
     * A double, so a fractional number of seconds in the JSON is kept.
     */
    @SerializedName("MessageExpireSeconds")
    private double messageExpireSeconds;
    @SerializedName("CampaignWebUrl")
    private String campaignWebUrl;
    @SerializedName("NotificationText")
    private String notificationText;
    @SerializedName("EventBubbleImageName")
    private String bubbleImage;

    /**
     * Has no SerializedName, so Gson fills it only from a key spelled exactly messageExpireDate;
     * otherwise it stays 0 until setMessageExpireDate is called.
     */
    private long messageExpireDate;

    /**
     * Gson turns each JSON value here into a plain Java value: numbers arrive as Double, nested
     * objects as maps and arrays as lists.
     */
    @SerializedName("JsonData")
    private HashMap<String, Object> jsonData;

    public String getMessageId() {
        return messageId;
    }

    public boolean getShowLocalNotification() {
        return showLocalNotification;
    }

    public String getNotificationText() {
        return notificationText;
    }

    public boolean getForwardPrivateUserName() {
        return forwardPrivateUserName;
    }

    public boolean getForwardPrivateUserData() {
        return forwardPrivateUserData;
    }

    public String getForwardPrivateUrl() {
        return forwardPrivateUrl;
    }

    public String getBubbleTitle_NO() {
        return bubbleTitle_NO;
    }

    public String getBubbleTitle_EN() {
        return bubbleTitle_EN;
    }

    /**
     * Returns the stored map itself, so changes a caller makes to it change this campaign.
     */
    public HashMap<String, Object> getJsonData() {
        return jsonData;
    }

    public int getViewType() {
        return viewType == null ? 0 : viewType;
    }

    public boolean getShowEventBubble() {
        return showEventBubble;
    }

    public boolean getShowCampOnAppLaunch() {
        return showCampOnAppLaunch;
    }

    public boolean getShowCampOnReceiveNotification() {
        return showCampOnReceiveNotification;
    }

    public boolean getShowCampOnAppForeground() {
        return showCampOnAppForeground;
    }

    public double getMessageExpireSeconds() {
        return messageExpireSeconds;
    }

    public String getCampaignWebUrl() {
        return campaignWebUrl;
    }

    public long getMessageExpireDate() {
        return messageExpireDate;
    }

    public void setMessageExpireDate(long messageExpireDate) {
        this.messageExpireDate = messageExpireDate;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    /**
     * Like the other Show setters, takes a boxed Boolean and unboxes it into a primitive field, so
     * passing null throws NullPointerException.
     */
    public void setShowLocalNotification(Boolean showLocalNotification) {
        this.showLocalNotification = showLocalNotification;
    }

    /**
     * After this call getViewType returns the given value rather than the 0 used for a missing
     * key.
     */
    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public void setShowEventBubble(Boolean showEventBubble) {
        this.showEventBubble = showEventBubble;
    }

    public void setShowCampOnAppLaunch(Boolean showCampOnAppLaunch) {
        this.showCampOnAppLaunch = showCampOnAppLaunch;
    }

    public void setBubbleTitle_NO(String bubbleTitle_NO) {
        this.bubbleTitle_NO = bubbleTitle_NO;
    }

    public void setBubbleTitle_EN(String bubbleTitle_EN) {
        this.bubbleTitle_EN = bubbleTitle_EN;
    }

    /**
     * Stores the reference without copying it.
     */
    public void setJsonData(HashMap<String, Object> jsonData) {
        this.jsonData = jsonData;
    }

    public void setShowCampOnReceiveNotification(Boolean showCampOnReceiveNotification) {
        this.showCampOnReceiveNotification = showCampOnReceiveNotification;
    }

    public void setShowCampOnAppForeground(Boolean showCampOnAppForeground) {
        this.showCampOnAppForeground = showCampOnAppForeground;
    }

    public void setMessageExpireSeconds(double messageExpireSeconds) {
        this.messageExpireSeconds = messageExpireSeconds;
    }

    public void setCampaignWebUrl(String campaignWebUrl) {
        this.campaignWebUrl = campaignWebUrl;
    }

    public void setNotificationText(String notificationText) {
        this.notificationText = notificationText;
    }

    /**
     * Equality depends on messageId alone, so campaigns sharing an ID compare equal whatever their
     * other fields. A null argument or one of another type returns false.
     */
    @Override
    public boolean equals(Object comparisonObject) {
        if(!(comparisonObject instanceof Campaign)) return false;

        Campaign beaconObj = (Campaign)comparisonObject;
        // Two campaigns whose IDs are both null also compare equal.
        return this.messageId == null ? beaconObj.getMessageId() == null : this.messageId.equals(beaconObj.getMessageId());
    }

    public String getBubbleImage() {
        return bubbleImage;
    }

    public void setBubbleImage(String bubbleImage) {
        this.bubbleImage = bubbleImage;
    }

    @Override
    public String toString() {
        // Prints only messageId, under the label BeaconData rather than the class name.
        return "BeaconData{" +
                "messageId='" + messageId + '\'' +
                '}';
    }
}
