/*
 * UserNotification exposed unchanged as a response type with no members.
 */
package com.obrovio.pbike.apirest.response;

import com.obrovio.pbike.model.notification.UserNotification;

public class UserNotificationResponse extends UserNotification {
}
