/*
 * Maps a notification record to and from JSON through Gson, keyed by each field's @SerializedName.
 * Beside plain reference ids for the user, the PBike and its alarm, it can hold the full User,
 * UserPBike and UserPBikeAlarm objects, which are filled only when the JSON nests them. All four
 * dates stay as unparsed strings, so callers must handle their format and any null.
 */
package com.obrovio.pbike.model.notification;

import com.obrovio.pbike.model.account.User;
import com.obrovio.pbike.model.alarm.UserPBikeAlarm;
import com.obrovio.pbike.model.pbike.UserPBike;
import com.google.gson.annotations.SerializedName;

public class UserNotification {
    @SerializedName("Id")
    private int id;
    @SerializedName("RefUserId")
    private String userId;
    @SerializedName("RefUserPBikeId")
    private int userPBikeId;
    /**
     * A missing key reads as 0 here, unlike UserPBikeAlarm, whose own id starts at -1.
     */
    @SerializedName("RefUserPBikeAlarmId")
    private int userPBikeAlarmId;
    @SerializedName("RefUserPBikeAlarmTypeId")
    private String userPBikeAlarmTypeId;
    @SerializedName("CreationDate")
    private String creationDate;
    @SerializedName("SentDate")
    private String sentDate;
    /**
     * The JSON key is ReadedDate while the field is readDate, and only the annotation has to match
     * the server's key.
     */
    @SerializedName("ReadedDate")
    private String readDate;
    /**
     * Bound to CancellationDate although the field is named cancelDate; it is null when the key is
     * absent or holds null.
     */
    @SerializedName("CancellationDate")
    private String cancelDate;
    @SerializedName("RefUser")
    private User user;
    @SerializedName("RefUserPBike")
    private UserPBike userPBike;
    @SerializedName("RefUserPBikeAlarm")
    private UserPBikeAlarm userPBikeAlarm;
    /**
     * A separate reference from userId above, read under its own key; the class does not relate
     * the two.
     */
    @SerializedName("RefNotificationUserId")
    private String notificationUserId;
    /**
     * Distinct from id, because it reads the RefUserNotificationId key, not Id.
     */
    @SerializedName("RefUserNotificationId")
    private int notificationId;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getUserPBikeId() {
        return userPBikeId;
    }

    public void setUserPBikeId(int userPBikeId) {
        this.userPBikeId = userPBikeId;
    }

    public int getUserPBikeAlarmId() {
        return userPBikeAlarmId;
    }

    public void setUserPBikeAlarmId(int userPBikeAlarmId) {
        this.userPBikeAlarmId = userPBikeAlarmId;
    }

    public String getUserPBikeAlarmTypeId() {
        return userPBikeAlarmTypeId;
    }

    public void setUserPBikeAlarmTypeId(String userPBikeAlarmTypeId) {
        this.userPBikeAlarmTypeId = userPBikeAlarmTypeId;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    public String getSentDate() {
        return sentDate;
    }

    public void setSentDate(String sentDate) {
        this.sentDate = sentDate;
    }

    public String getReadDate() {
        return readDate;
    }

    public void setReadDate(String readDate) {
        this.readDate = readDate;
    }

    public String getCancelDate() {
        return cancelDate;
    }

    public void setCancelDate(String cancelDate) {
        this.cancelDate = cancelDate;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public UserPBike getUserPBike() {
        return userPBike;
    }

    public void setUserPBike(UserPBike userPBike) {
        this.userPBike = userPBike;
    }

    /**
     * Null unless the JSON nested a RefUserPBikeAlarm object; userPBikeAlarmId can still be
     * non-zero in that case.
     */
    public UserPBikeAlarm getUserPBikeAlarm() {
        return userPBikeAlarm;
    }

    public void setUserPBikeAlarm(UserPBikeAlarm userPBikeAlarm) {
        this.userPBikeAlarm = userPBikeAlarm;
    }

    public String getNotificationUserId() {
        return notificationUserId;
    }

    public void setNotificationUserId(String notificationUserId) {
        this.notificationUserId = notificationUserId;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }
}
