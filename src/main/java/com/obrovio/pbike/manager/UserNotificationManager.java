package com.obrovio.pbike.manager;

import android.content.Context;

import com.obrovio.pbike.apirest.RestException;
import com.obrovio.pbike.global.Global;
import com.obrovio.pbike.helper.DateHelper;
import com.obrovio.pbike.model.bike.UserBike;
import com.obrovio.pbike.model.notification.UserNotification;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Combines the REST notification service and the local database: the alarm notifications sent by
 * the user's bikes and to the user as a contact.
 */
public class UserNotificationManager {

    private Context mContext;

    /**
     * Obtiene una instancia de la clase.
     *
     * @param context Contexto de ejecución.
     * @return Nueva instancia del UserNotificationManager.
     */
    public static UserNotificationManager getInstance(Context context) {
        return new UserNotificationManager(context);
    }

    private UserNotificationManager(Context context) {
        mContext = context;
    }

    /**
     * Descarga todas las notificaciones del usuario, página a página, y las guarda en BD. Also
     * downloads and stores the alarms of the linked bikes, which the notifications refer to.
     *
     * @throws IOException
     * @throws RestException
     */
    public void downloadAndStoreNotifications() throws IOException, RestException {
        String nowDate = DateHelper.getISO8601StringNowUtc();
        ServiceManager srvMgr = Global.getServiceManager();
        List<UserNotification> dataList = new ArrayList<>();
        int pageIndex = 0;
        int pageSize = 50;

        // Pages of pageSize (take) from index 0 (page); an empty page ends the loop.
        while (true) {
            UserNotification[] pageData = srvMgr.getUserNotifications("1970-01-01T00:00:00", nowDate, pageSize, pageIndex);
            if (pageData == null || pageData.length == 0) {
                break;
            }
            dataList.addAll(Arrays.asList(pageData));
            pageIndex++;
        }
        Global.getDatabaseManager(mContext).insertUserNotifications(dataList.toArray(new UserNotification[dataList.size()]));

        AlarmManager alarmManager = AlarmManager.getInstance(mContext);
        for (UserBike bike : Global.getDatabaseManager(mContext).getUserBikes()) {
            // -1 means the bike has no linked UserPBike, so it has no alarms.
            if (bike.getUserPBikeId() != -1) {
                alarmManager.downloadAndStoreAlarms(bike.getUserPBikeId());
            }
        }
    }

    /**
     * @param notificationId Identificador de la notificación.
     * @return La notificación guardada en BD, o null.
     */
    public UserNotification getNotification(int notificationId) {
        return Global.getDatabaseManager(mContext).getUserNotification(notificationId);
    }

    /**
     * Envía a los contactos de la alarma la notificación de un UserPBike y la guarda en BD.
     *
     * @param userPBikeId Identificador del UserPBike.
     * @param alarmId     Identificador de la alarma (UserPBikeAlarm).
     * @return La notificación creada por el servicio.
     * @throws IOException
     * @throws RestException
     */
    public UserNotification sendNotification(int userPBikeId, int alarmId) throws IOException, RestException {
        UserNotification notification = Global.getServiceManager().sendUserNotification(userPBikeId, alarmId);
        Global.getDatabaseManager(mContext).insertUserNotifications(new UserNotification[]{notification});
        return notification;
    }

    /**
     * Cancela la notificación en el servicio con la fecha actual, y guarda esa fecha en BD.
     *
     * @param notificationId Identificador de la notificación.
     * @throws IOException
     * @throws RestException
     */
    public void cancelNotification(int notificationId) throws IOException, RestException {
        String cancelDate = DateHelper.getISO8601StringNow();
        Global.getServiceManager().setUserNotificationCancel(notificationId, cancelDate);

        DatabaseManager databaseManager = Global.getDatabaseManager(mContext);
        UserNotification notification = databaseManager.getUserNotification(notificationId);
        if (notification != null) {
            notification.setCancelDate(cancelDate);
            databaseManager.insertUserNotifications(new UserNotification[]{notification});
        }
    }

    /**
     * Borra la notificación del servicio y de la BD.
     *
     * @param notificationId Identificador de la notificación.
     * @throws IOException
     * @throws RestException
     */
    public void deleteNotification(int notificationId) throws IOException, RestException {
        Global.getServiceManager().deleteUserNotification(notificationId);
        Global.getDatabaseManager(mContext).deleteUserNotification(notificationId);
    }
}
