package com.obrovio.pbike.manager;

import android.content.Context;
import android.text.TextUtils;

import com.obrovio.pbike.global.Global;
import com.obrovio.pbike.helper.UIHelper;
import com.google.gson.annotations.SerializedName;

/**
 * Hands the commands that arrive by push to the screens. A command is an alarm: it is shown as the
 * alarm notification, whose extras open the alarm dialog of its type.
 */
public class PushCommandManager {

    /**
     * Shows the alarm notification of the command. While the app has not been started in this
     * process (Global not initialised, as RevertDeviceModeService also checks), the notification
     * opens the app through IntroActivity, so that it logs in before it handles the alarm;
     * otherwise it opens HomeActivity. A push without a command shows nothing.
     *
     * @param context Contexto de ejecución.
     * @param command Comando recibido.
     */
    public static void dispatchCommand(Context context, PushCommand command) {
        if (command == null) {
            return;
        }

        if (TextUtils.isEmpty(Global._DeviceId)) {
            UIHelper.showAlarmReceivedNotificationClosedApp(context, command.getAlarmTypeId(), command.getTitle(),
                    command.getUserPBikeId(), command.getPbikeImei(), command.getNotificationId(), command.getCreationDate());
        } else {
            UIHelper.showAlarmReceivedNotification(context, command.getAlarmTypeId(), command.getTitle(),
                    command.getUserPBikeId(), command.getPbikeImei(), command.getNotificationId(), command.getCreationDate());
        }
    }

    /**
     * The "cmds" JSON of a push message, as mapped by Gson; a missing key leaves the Java default.
     * The fields are the values that the alarm notification takes.
     */
    public static class PushCommand {
        /**
         * Alarm type id, such as "01" (fall) or "06" (theft); see AlarmManager.
         */
        @SerializedName("AlarmTypeId")
        private String alarmTypeId;
        /**
         * Text of the notification; without it the notification shows pbikeImei.
         */
        @SerializedName("Title")
        private String title;
        @SerializedName("UserPBikeId")
        private int userPBikeId;
        /**
         * Handed on under the "userId" extra, as UIHelper does.
         */
        @SerializedName("PBikeImei")
        private String pbikeImei;
        @SerializedName("NotificationId")
        private int notificationId;
        @SerializedName("CreationDate")
        private String creationDate;

        public String getAlarmTypeId() {
            return this.alarmTypeId;
        }

        public String getTitle() {
            return this.title;
        }

        public int getUserPBikeId() {
            return this.userPBikeId;
        }

        public String getPbikeImei() {
            return this.pbikeImei;
        }

        public int getNotificationId() {
            return this.notificationId;
        }

        public String getCreationDate() {
            return this.creationDate;
        }
    }
}
