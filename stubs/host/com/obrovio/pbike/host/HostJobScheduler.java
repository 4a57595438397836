package com.obrovio.pbike.host;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.JobIntentService;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Method;

/**
 * The host's part of the job scheduler: Robolectric keeps an enqueued job but drops its work.
 * Android starts the job's service and a JobIntentService runs each work item in onHandleWork on
 * a worker thread; this does the same at once. Registered in robolectric.properties.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class HostJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    @Override
    @Implementation
    public int enqueue(JobInfo job, JobWorkItem work) {
        try {
            Class<? extends Service> type = Class.forName(job.getService().getClassName()).asSubclass(Service.class);
            final Service service = Robolectric.buildService(type).create().get();
            final Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
            onHandleWork.setAccessible(true);
            final Intent intent = work.getIntent();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                try {
                    onHandleWork.invoke(service, intent);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            });
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return JobScheduler.RESULT_SUCCESS;
    }
}
