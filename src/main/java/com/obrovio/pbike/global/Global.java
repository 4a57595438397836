package com.obrovio.pbike.global;

import android.content.Context;

import com.obrovio.pbike.manager.DatabaseManager;
import com.obrovio.pbike.manager.ServiceManager;
import com.obrovio.pbike.util.DeviceUtil;

import java.lang.ref.WeakReference;

/**
 * Help class to manage deviceID, last notification and other global properties.
 * Gives access to the DatabaseManager and the ServiceManager.
 *
 */
public class Global {

    /**
     * Sender id used when asking InstanceID for the GCM token.
     */
    public static String SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * Empty until init runs, and it is sent with every login and relogin.
     */
    public static String _DeviceId = "";
    public static int _LastNotificationId = 0;

    private static ServiceManager mServiceMgr = null;
    private static WeakReference<DatabaseManager> mDbMgr;

    public static void init(Context context) {
        // Must run before any registration call, because relogin and login read _DeviceId.
        _DeviceId = DeviceUtil.getDeviceID(context);

        DatabaseManager.initDb(context);
    }

    /**
     * Gets the initialized DatabaseManager with current context.
     *
     * @param context   The current context
     * @return  The DatabaseManager
     */
    public static DatabaseManager getDatabaseManager(Context context) {
        // Only a weak reference is kept, so a new instance is fetched whenever the old one has
        // been collected.
        if (mDbMgr == null || mDbMgr.get() == null) {
            mDbMgr = new WeakReference<>(DatabaseManager.getInstance(context));
        }

        return mDbMgr.get();
    }

    /**
     * Gets the ServiceManager.
     *
     * @return  The ServiceManager initialized
     */
    public static ServiceManager getServiceManager() {
        // Created lazily on first use and then shared as a single instance.
        // The system property pbike.backend.url points it at another server (stubs/backend).
        if (mServiceMgr == null)
            mServiceMgr = ServiceManager.getInstance(System.getProperty("pbike.backend.url", "https://services.example/apps/pbike/"));

        return mServiceMgr;
    }

}
