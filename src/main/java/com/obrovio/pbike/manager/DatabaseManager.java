package com.obrovio.pbike.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obrovio.pbike.model.account.Credentials;
import com.obrovio.pbike.model.activity.PBikeActivity;
import com.obrovio.pbike.model.alarm.UserPBikeAlarm;
import com.obrovio.pbike.model.alarm.UserPBikeAlarmContact;
import com.obrovio.pbike.model.bike.UserBike;
import com.obrovio.pbike.model.notification.UserNotification;
import com.obrovio.pbike.model.pbike.PBike;
import com.obrovio.pbike.model.pbike.UserPBike;
import com.obrovio.pbike.model.pbike.UserPBikePosition;
import com.obrovio.pbike.model.subscription.PBikeSubscriptionData;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Local SQLite database of the app: one table per model, keyed by the id the server gives it.
 * Inserting a row whose key already exists replaces it, since the app downloads and stores the same
 * records again. The credentials table keeps only the last login. Nested objects (the UserPBike of
 * a bike, the PBike and position of a UserPBike) are stored in their own tables and are not filled
 * in when a row is read; BikeManager joins them. Lists come back as empty arrays, single rows as
 * null when there is none.
 */
public class DatabaseManager {

    private static final String DB_NAME = "pbike.db";
    private static final int DB_VERSION = 1;

    private static final String T_CREDENTIALS = "credentials";
    private static final String T_USER_BIKE = "user_bike";
    private static final String T_USER_PBIKE = "user_pbike";
    private static final String T_PBIKE = "pbike";
    private static final String T_POSITION = "user_pbike_position";
    private static final String T_ALARM = "user_pbike_alarm";
    private static final String T_ALARM_CONTACT = "user_pbike_alarm_contact";
    private static final String T_NOTIFICATION = "user_notification";
    private static final String T_ACTIVITY = "pbike_activity";
    private static final String T_SUBSCRIPTION = "pbike_subscription";

    private static final String[] CREATE_TABLES = {
            "CREATE TABLE " + T_CREDENTIALS + " (login TEXT, password TEXT)",
            "CREATE TABLE " + T_USER_BIKE + " (id INTEGER PRIMARY KEY, name TEXT, model TEXT, wheel_diameter TEXT,"
                    + " user_pbike_id INTEGER, photo_path TEXT)",
            "CREATE TABLE " + T_USER_PBIKE + " (id INTEGER PRIMARY KEY, ccid TEXT, user_id TEXT)",
            "CREATE TABLE " + T_PBIKE + " (ccid TEXT PRIMARY KEY, sw_version TEXT, hw_version TEXT,"
                    + " bt_stack_version TEXT, bt_stack_sub_version TEXT, battery_level INTEGER, address TEXT,"
                    + " mode_id TEXT, status_id TEXT, type_id TEXT, flag_id TEXT)",
            "CREATE TABLE " + T_POSITION + " (id INTEGER PRIMARY KEY, user_pbike_id INTEGER, latitude REAL,"
                    + " longitude REAL, altitude REAL, horizontal_error REAL, vertical_error REAL, source TEXT,"
                    + " creation_date TEXT)",
            "CREATE TABLE " + T_ALARM + " (id INTEGER PRIMARY KEY, user_pbike_id INTEGER, alarm_type_id TEXT,"
                    + " sensitivity INTEGER, warning_time INTEGER, creation_date TEXT, active INTEGER)",
            "CREATE TABLE " + T_ALARM_CONTACT + " (id INTEGER PRIMARY KEY, alarm_id INTEGER, user_id TEXT)",
            "CREATE TABLE " + T_NOTIFICATION + " (id INTEGER PRIMARY KEY, user_id TEXT, user_pbike_id INTEGER,"
                    + " alarm_id INTEGER, alarm_type_id TEXT, creation_date TEXT, sent_date TEXT, read_date TEXT,"
                    + " cancel_date TEXT, notification_user_id TEXT, notification_id INTEGER)",
            // The id of an activity is the route number on the device, so it is unique per bike only.
            "CREATE TABLE " + T_ACTIVITY + " (id INTEGER, bike_id INTEGER, activity_id INTEGER,"
                    + " creation_date INTEGER, distance REAL, duration INTEGER, file_path TEXT, PRIMARY KEY (bike_id, id))",
            "CREATE TABLE " + T_SUBSCRIPTION + " (id INTEGER PRIMARY KEY, ccid TEXT, start_date TEXT, end_date TEXT)"
    };

    /**
     * One open helper for the application, shared by every DatabaseManager instance.
     */
    private static DatabaseHelper sHelper;
    private static Context sContext;

    /**
     * Opens the database of the application, creating its tables on first use. A helper is made
     * again only for another application context.
     *
     * @param context Contexto de ejecución.
     */
    public static synchronized void initDb(Context context) {
        Context appContext = context.getApplicationContext();
        if (sHelper == null || sContext != appContext) {
            if (sHelper != null) {
                sHelper.close();
            }
            sContext = appContext;
            sHelper = new DatabaseHelper(appContext);
        }
        sHelper.getWritableDatabase();
    }

    /**
     * Obtiene una instancia de la clase. Every instance works on the application's database.
     *
     * @param context Contexto de ejecución.
     * @return Nueva instancia del DatabaseManager.
     */
    public static DatabaseManager getInstance(Context context) {
        initDb(context);
        return new DatabaseManager();
    }

    private DatabaseManager() {
    }

    private SQLiteDatabase getDb() {
        synchronized (DatabaseManager.class) {
            return sHelper.getWritableDatabase();
        }
    }

    // CREDENTIALS
    // -------------------------------------------------------------------

    /**
     * Keeps the given credentials as the only stored ones.
     */
    public void insertCredentials(Credentials credentials) {
        SQLiteDatabase db = getDb();
        db.beginTransaction();
        try {
            db.delete(T_CREDENTIALS, null, null);
            ContentValues values = new ContentValues();
            values.put("login", credentials.getLogin());
            values.put("password", credentials.getPassword());
            db.insert(T_CREDENTIALS, null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * @return Las credenciales del último login, o null si no hay ninguna.
     */
    public Credentials getCredentials() {
        Cursor cursor = getDb().query(T_CREDENTIALS, null, null, null, null, null, null, "1");
        try {
            if (cursor.moveToFirst()) {
                return new Credentials(getString(cursor, "login"), getString(cursor, "password"));
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    // USER BIKES
    // -------------------------------------------------------------------

    public void insertUserBikes(UserBike[] bikes) {
        if (bikes == null) {
            return;
        }
        SQLiteDatabase db = getDb();
        for (UserBike bike : bikes) {
            if (bike == null) {
                continue;
            }
            ContentValues values = new ContentValues();
            values.put("id", bike.getId());
            values.put("name", bike.getName());
            values.put("model", bike.getModel());
            values.put("wheel_diameter", bike.getWheelDiameter());
            values.put("user_pbike_id", bike.getUserPBikeId());
            values.put("photo_path", bike.getPhotoPath());
            db.insertWithOnConflict(T_USER_BIKE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * @return Todas las bikes, sin su UserPBike; arreglo vacío si no hay ninguna.
     */
    public UserBike[] getUserBikes() {
        List<UserBike> bikes = queryUserBikes(null, null);
        return bikes.toArray(new UserBike[bikes.size()]);
    }

    public UserBike getUserBike(int bikeId) {
        return first(queryUserBikes("id = ?", args(bikeId)));
    }

    /**
     * @return La bike vinculada al UserPBike dado, o null.
     */
    public UserBike getUserBikeByUserPBikeId(int userPBikeId) {
        return first(queryUserBikes("user_pbike_id = ?", args(userPBikeId)));
    }

    /**
     * @return La bike cuyo UserPBike tiene el CCID dado, o null.
     */
    public UserBike getUserBikeByUserPBikeCcid(String ccid) {
        if (ccid == null) {
            return null;
        }
        return first(queryUserBikes("user_pbike_id IN (SELECT id FROM " + T_USER_PBIKE + " WHERE ccid = ?)",
                new String[]{ccid}));
    }

    public void deleteUserBike(int bikeId) {
        getDb().delete(T_USER_BIKE, "id = ?", args(bikeId));
    }

    private List<UserBike> queryUserBikes(String selection, String[] selectionArgs) {
        List<UserBike> bikes = new ArrayList<>();
        Cursor cursor = getDb().query(T_USER_BIKE, null, selection, selectionArgs, null, null, "id");
        try {
            while (cursor.moveToNext()) {
                UserBike bike = new UserBike();
                bike.setId(getInt(cursor, "id"));
                bike.setName(getString(cursor, "name"));
                bike.setModel(getString(cursor, "model"));
                bike.setWheelDiameter(getString(cursor, "wheel_diameter"));
                bike.setUserPBikeId(getInt(cursor, "user_pbike_id"));
                bike.setPhotoPath(getString(cursor, "photo_path"));
                bikes.add(bike);
            }
        } finally {
            cursor.close();
        }
        return bikes;
    }

    // USER PBIKES
    // -------------------------------------------------------------------

    public void insertUserPBike(UserPBike userPBike) {
        if (userPBike == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("id", userPBike.getId());
        values.put("ccid", userPBike.getCcid());
        values.put("user_id", userPBike.getUserId());
        getDb().insertWithOnConflict(T_USER_PBIKE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * @return El UserPBike sin PBike ni posición, o null.
     */
    public UserPBike getUserPBike(int userPBikeId) {
        return queryUserPBike("id = ?", args(userPBikeId));
    }

    public UserPBike getUserPBikeByCcid(String ccid) {
        if (ccid == null) {
            return null;
        }
        return queryUserPBike("ccid = ?", new String[]{ccid});
    }

    public void deleteUserPBike(int userPBikeId) {
        getDb().delete(T_USER_PBIKE, "id = ?", args(userPBikeId));
    }

    private UserPBike queryUserPBike(String selection, String[] selectionArgs) {
        Cursor cursor = getDb().query(T_USER_PBIKE, null, selection, selectionArgs, null, null, "id");
        try {
            if (cursor.moveToFirst()) {
                UserPBike userPBike = new UserPBike();
                userPBike.setId(getInt(cursor, "id"));
                userPBike.setCcid(getString(cursor, "ccid"));
                userPBike.setUserId(getString(cursor, "user_id"));
                return userPBike;
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    // PBIKES
    // -------------------------------------------------------------------

    public void insertPBike(PBike pbike) {
        if (pbike == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("ccid", pbike.getId());
        values.put("sw_version", pbike.getSwVersion());
        values.put("hw_version", pbike.getHwVersion());
        values.put("bt_stack_version", pbike.getBtStackVersion());
        values.put("bt_stack_sub_version", pbike.getBtStackSubVersion());
        values.put("battery_level", pbike.getBatteryLevel());
        values.put("address", pbike.getAddress());
        values.put("mode_id", pbike.getModeId());
        values.put("status_id", pbike.getStatusId());
        values.put("type_id", pbike.getTypeId());
        values.put("flag_id", pbike.getFlagId());
        getDb().insertWithOnConflict(T_PBIKE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * @param ccid CCID del dispositivo (PBike.getId()).
     * @return El PBike sin su suscripción, o null.
     */
    public PBike getPBike(String ccid) {
        if (ccid == null) {
            return null;
        }
        Cursor cursor = getDb().query(T_PBIKE, null, "ccid = ?", new String[]{ccid}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                PBike pbike = new PBike();
                pbike.setId(getString(cursor, "ccid"));
                pbike.setSwVersion(getString(cursor, "sw_version"));
                pbike.setHwVersion(getString(cursor, "hw_version"));
                pbike.setBtStackVersion(getString(cursor, "bt_stack_version"));
                pbike.setBtStackSubVersion(getString(cursor, "bt_stack_sub_version"));
                pbike.setBatteryLevel(getInt(cursor, "battery_level"));
                pbike.setAddress(getString(cursor, "address"));
                pbike.setModeId(getString(cursor, "mode_id"));
                pbike.setStatusId(getString(cursor, "status_id"));
                pbike.setTypeId(getString(cursor, "type_id"));
                pbike.setFlagId(getString(cursor, "flag_id"));
                return pbike;
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Borra el PBike y sus suscripciones.
     */
    public void deletePBike(String ccid) {
        if (ccid == null) {
            return;
        }
        SQLiteDatabase db = getDb();
        db.delete(T_PBIKE, "ccid = ?", new String[]{ccid});
        db.delete(T_SUBSCRIPTION, "ccid = ?", new String[]{ccid});
    }

    public void insertSubscription(PBikeSubscriptionData subscription) {
        if (subscription == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("id", subscription.getId());
        values.put("ccid", subscription.getCcid());
        values.put("start_date", subscription.getStartDate());
        values.put("end_date", subscription.getEndDate());
        getDb().insertWithOnConflict(T_SUBSCRIPTION, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    // POSITIONS
    // -------------------------------------------------------------------

    public void insertUserPBikePosition(UserPBikePosition position) {
        if (position == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("id", position.getId());
        values.put("user_pbike_id", position.getUserPBikeId());
        values.put("latitude", position.getLatitude());
        values.put("longitude", position.getLongitude());
        values.put("altitude", position.getAltitude());
        values.put("horizontal_error", position.getHorizontalError());
        values.put("vertical_error", position.getVerticalError());
        values.put("source", position.getSource());
        values.put("creation_date", position.getCreationDate());
        getDb().insertWithOnConflict(T_POSITION, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * @return La posición con el mayor id del UserPBike, o null si no tiene ninguna.
     */
    public UserPBikePosition getLastUserPBikePositionByUserPBikeId(int userPBikeId) {
        Cursor cursor = getDb().query(T_POSITION, null, "user_pbike_id = ?", args(userPBikeId), null, null,
                "id DESC", "1");
        try {
            if (cursor.moveToFirst()) {
                UserPBikePosition position = new UserPBikePosition();
                position.setId(getInt(cursor, "id"));
                position.setUserPBikeId(getInt(cursor, "user_pbike_id"));
                position.setLatitude(getDouble(cursor, "latitude"));
                position.setLongitude(getDouble(cursor, "longitude"));
                position.setAltitude(getDouble(cursor, "altitude"));
                position.setHorizontalError(getDouble(cursor, "horizontal_error"));
                position.setVerticalError(getDouble(cursor, "vertical_error"));
                position.setSource(getString(cursor, "source"));
                position.setCreationDate(getString(cursor, "creation_date"));
                return position;
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    // ALARMS
    // -------------------------------------------------------------------

    public void insertUserPBikeAlarm(UserPBikeAlarm alarm) {
        if (alarm == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("id", alarm.getId());
        values.put("user_pbike_id", alarm.getUserPBikeId());
        values.put("alarm_type_id", alarm.getUserPBikeAlarmTypeId());
        values.put("sensitivity", alarm.getSensitivity());
        values.put("warning_time", alarm.getWarningTime());
        values.put("creation_date", alarm.getCreationDate());
        values.put("active", alarm.getActive());
        getDb().insertWithOnConflict(T_ALARM, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void insertUserPBikeAlarms(UserPBikeAlarm[] alarms) {
        if (alarms == null) {
            return;
        }
        for (UserPBikeAlarm alarm : alarms) {
            insertUserPBikeAlarm(alarm);
        }
    }

    public UserPBikeAlarm getUserPBikeAlarm(int alarmId) {
        return first(queryAlarms("id = ?", args(alarmId)));
    }

    public UserPBikeAlarm[] getUserPBikeAlarms() {
        List<UserPBikeAlarm> alarms = queryAlarms(null, null);
        return alarms.toArray(new UserPBikeAlarm[alarms.size()]);
    }

    public UserPBikeAlarm[] getUserPBikeAlarmsByUserPBikeId(int userPBikeId) {
        List<UserPBikeAlarm> alarms = queryAlarms("user_pbike_id = ?", args(userPBikeId));
        return alarms.toArray(new UserPBikeAlarm[alarms.size()]);
    }

    private List<UserPBikeAlarm> queryAlarms(String selection, String[] selectionArgs) {
        List<UserPBikeAlarm> alarms = new ArrayList<>();
        Cursor cursor = getDb().query(T_ALARM, null, selection, selectionArgs, null, null, "id");
        try {
            while (cursor.moveToNext()) {
                UserPBikeAlarm alarm = new UserPBikeAlarm();
                alarm.setId(getInt(cursor, "id"));
                alarm.setUserPBikeId(getInt(cursor, "user_pbike_id"));
                alarm.setUserPBikeAlarmTypeId(getString(cursor, "alarm_type_id"));
                alarm.setSensitivity(getInt(cursor, "sensitivity"));
                alarm.setWarningTime(getInt(cursor, "warning_time"));
                alarm.setCreationDate(getString(cursor, "creation_date"));
                alarm.setActive(getInt(cursor, "active"));
                alarms.add(alarm);
            }
        } finally {
            cursor.close();
        }
        return alarms;
    }

    public void insertAlarmContacts(UserPBikeAlarmContact[] contacts) {
        if (contacts == null) {
            return;
        }
        SQLiteDatabase db = getDb();
        for (UserPBikeAlarmContact contact : contacts) {
            if (contact == null) {
                continue;
            }
            ContentValues values = new ContentValues();
            values.put("id", contact.getId());
            values.put("alarm_id", contact.getUserPBikeAlarmId());
            values.put("user_id", contact.getUserId());
            db.insertWithOnConflict(T_ALARM_CONTACT, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    public UserPBikeAlarmContact[] getAlarmContactsByAlarmId(int alarmId) {
        List<UserPBikeAlarmContact> contacts = new ArrayList<>();
        Cursor cursor = getDb().query(T_ALARM_CONTACT, null, "alarm_id = ?", args(alarmId), null, null, "id");
        try {
            while (cursor.moveToNext()) {
                UserPBikeAlarmContact contact = new UserPBikeAlarmContact();
                contact.setId(getInt(cursor, "id"));
                contact.setUserPBikeAlarmId(getInt(cursor, "alarm_id"));
                contact.setUserId(getString(cursor, "user_id"));
                contacts.add(contact);
            }
        } finally {
            cursor.close();
        }
        return contacts.toArray(new UserPBikeAlarmContact[contacts.size()]);
    }

    public void deleteAlarmContactsByAlarmId(int alarmId) {
        getDb().delete(T_ALARM_CONTACT, "alarm_id = ?", args(alarmId));
    }

    // NOTIFICATIONS
    // -------------------------------------------------------------------

    public void insertUserNotifications(UserNotification[] notifications) {
        if (notifications == null) {
            return;
        }
        SQLiteDatabase db = getDb();
        for (UserNotification notification : notifications) {
            if (notification == null) {
                continue;
            }
            ContentValues values = new ContentValues();
            values.put("id", notification.getId());
            values.put("user_id", notification.getUserId());
            values.put("user_pbike_id", notification.getUserPBikeId());
            values.put("alarm_id", notification.getUserPBikeAlarmId());
            values.put("alarm_type_id", notification.getUserPBikeAlarmTypeId());
            values.put("creation_date", notification.getCreationDate());
            values.put("sent_date", notification.getSentDate());
            values.put("read_date", notification.getReadDate());
            values.put("cancel_date", notification.getCancelDate());
            values.put("notification_user_id", notification.getNotificationUserId());
            values.put("notification_id", notification.getNotificationId());
            db.insertWithOnConflict(T_NOTIFICATION, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Devuelve una página de las notificaciones guardadas, ordenadas por id.
     *
     * @param ascending true para el orden ascendente; false devuelve primero las más recientes.
     * @param pageIndex Índice de la página, empezando en 0.
     * @param pageSize  Cantidad de notificaciones por página.
     * @return Las notificaciones de la página; arreglo vacío si no hay ninguna.
     */
    public UserNotification[] getUserNotificationsOrderedById(boolean ascending, int pageIndex, int pageSize) {
        List<UserNotification> notifications = queryNotifications(
                "SELECT * FROM " + T_NOTIFICATION + " ORDER BY id " + (ascending ? "ASC" : "DESC") + " LIMIT ? OFFSET ?",
                args(pageSize, pageIndex * pageSize));
        return notifications.toArray(new UserNotification[notifications.size()]);
    }

    public UserNotification getUserNotification(int notificationId) {
        return first(queryNotifications("SELECT * FROM " + T_NOTIFICATION + " WHERE id = ?", args(notificationId)));
    }

    public void deleteUserNotification(int notificationId) {
        getDb().delete(T_NOTIFICATION, "id = ?", args(notificationId));
    }

    private List<UserNotification> queryNotifications(String sql, String[] selectionArgs) {
        List<UserNotification> notifications = new ArrayList<>();
        Cursor cursor = getDb().rawQuery(sql, selectionArgs);
        try {
            while (cursor.moveToNext()) {
                UserNotification notification = new UserNotification();
                notification.setId(getInt(cursor, "id"));
                notification.setUserId(getString(cursor, "user_id"));
                notification.setUserPBikeId(getInt(cursor, "user_pbike_id"));
                notification.setUserPBikeAlarmId(getInt(cursor, "alarm_id"));
                notification.setUserPBikeAlarmTypeId(getString(cursor, "alarm_type_id"));
                notification.setCreationDate(getString(cursor, "creation_date"));
                notification.setSentDate(getString(cursor, "sent_date"));
                notification.setReadDate(getString(cursor, "read_date"));
                notification.setCancelDate(getString(cursor, "cancel_date"));
                notification.setNotificationUserId(getString(cursor, "notification_user_id"));
                notification.setNotificationId(getInt(cursor, "notification_id"));
                notifications.add(notification);
            }
        } finally {
            cursor.close();
        }
        return notifications;
    }

    // ACTIVITIES
    // -------------------------------------------------------------------

    /**
     * Guarda una ruta transferida; reemplaza la de la misma bike con el mismo número de ruta.
     */
    public void insertActivity(PBikeActivity activity) {
        getDb().insertWithOnConflict(T_ACTIVITY, null, getActivityValues(activity), SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Guarda los cambios de una ruta ya guardada, por ejemplo el id de Strava tras enviarla.
     */
    public void updateActivity(PBikeActivity activity) {
        getDb().update(T_ACTIVITY, getActivityValues(activity), "bike_id = ? AND id = ?",
                args(activity.getBikeId(), activity.getId()));
    }

    /**
     * @return Las rutas guardadas de la bike, por número de ruta; arreglo vacío si no hay ninguna.
     */
    public PBikeActivity[] getActivitiesByBikeId(int bikeId) {
        List<PBikeActivity> activities = new ArrayList<>();
        Cursor cursor = getDb().query(T_ACTIVITY, null, "bike_id = ?", args(bikeId), null, null, "id");
        try {
            while (cursor.moveToNext()) {
                PBikeActivity activity = new PBikeActivity();
                activity.setId(getInt(cursor, "id"));
                activity.setBikeId(getInt(cursor, "bike_id"));
                int column = cursor.getColumnIndexOrThrow("activity_id");
                activity.setActivityId(cursor.isNull(column) ? null : cursor.getInt(column));
                column = cursor.getColumnIndexOrThrow("creation_date");
                activity.setCreationDate(cursor.isNull(column) ? null : new Date(cursor.getLong(column)));
                activity.setDistance(getDouble(cursor, "distance"));
                activity.setDuration(cursor.getLong(cursor.getColumnIndexOrThrow("duration")));
                activity.setFilePath(getString(cursor, "file_path"));
                activities.add(activity);
            }
        } finally {
            cursor.close();
        }
        return activities.toArray(new PBikeActivity[activities.size()]);
    }

    private ContentValues getActivityValues(PBikeActivity activity) {
        ContentValues values = new ContentValues();
        values.put("id", activity.getId());
        values.put("bike_id", activity.getBikeId());
        values.put("activity_id", activity.getActivityId());
        values.put("creation_date", activity.getCreationDate() != null ? activity.getCreationDate().getTime() : null);
        values.put("distance", activity.getDistance());
        values.put("duration", activity.getDuration());
        values.put("file_path", activity.getFilePath());
        return values;
    }

    // UTILITIES
    // -------------------------------------------------------------------

    private static String[] args(int... values) {
        String[] args = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            args[i] = String.valueOf(values[i]);
        }
        return args;
    }

    private static <T> T first(List<T> list) {
        return list.isEmpty() ? null : list.get(0);
    }

    private static String getString(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    private static int getInt(Cursor cursor, String column) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(column));
    }

    private static double getDouble(Cursor cursor, String column) {
        return cursor.getDouble(cursor.getColumnIndexOrThrow(column));
    }

    /**
     * Creates the tables on first open.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            for (String sql : CREATE_TABLES) {
                db.execSQL(sql);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // There is only the first version of the schema.
        }
    }
}
