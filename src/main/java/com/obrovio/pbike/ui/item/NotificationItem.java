/*
 * Pairs a user notification with the bike it refers to, so both travel as one row value. With the
 * empty constructor, both fields stay null until their setters are called.
 */
package com.obrovio.pbike.ui.item;

import com.obrovio.pbike.model.bike.UserBike;
import com.obrovio.pbike.model.notification.UserNotification;

public class NotificationItem {

    private UserNotification notification;

    private UserBike bike;


    public NotificationItem() {
    }

    public NotificationItem(UserNotification notification, UserBike bike) {
        this.notification = notification;
        this.bike = bike;
    }

    public UserNotification getNotification() {
        return notification;
    }

    public void setNotification(UserNotification notification) {
        this.notification = notification;
    }

    public UserBike getBike() {
        return bike;
    }

    public void setBike(UserBike bike) {
        this.bike = bike;
    }
}
