package com.obrovio.pbike.host;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Robolectric leaves to the caller: Android starts a bound service when an
 * app binds it, Robolectric answers bindService with a null binder unless it is given the
 * service. This hands it every service of the manifest that returns a binder, as Android would,
 * and, as Android does, unbinding calls no onServiceDisconnected (that is for a service that dies).
 */
public final class AndroidHost {

    public static void bindServices() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        ServiceInfo[] services = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
        for (ServiceInfo info : services) {
            Class<? extends android.app.Service> type = Class.forName(info.name).asSubclass(android.app.Service.class);
            Intent intent = new Intent(context, type);
            IBinder binder = Robolectric.buildService(type, intent).create().get().onBind(intent);
            if (binder != null) {
                shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(context, type), binder);
            }
        }
    }
}
