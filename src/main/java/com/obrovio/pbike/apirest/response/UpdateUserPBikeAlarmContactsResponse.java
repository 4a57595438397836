/*
 * Response type inheriting UserPBikeAlarmContact unchanged, with no added members.
 */
package com.obrovio.pbike.apirest.response;

import com.obrovio.pbike.model.alarm.UserPBikeAlarmContact;

public class UpdateUserPBikeAlarmContactsResponse extends UserPBikeAlarmContact {
}
