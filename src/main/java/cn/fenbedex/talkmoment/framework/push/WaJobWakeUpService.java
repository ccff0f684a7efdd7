package cn.fenbedex.talkmoment.framework.push;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PersistableBundle;

import java.util.List;

import cn.fenbedex.corelib.core.Logger2;

@TargetApi(21)
public class WaJobWakeUpService extends JobService {

    private int jobId = 2;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger2.log("test", "jordan job onStartCommand ");

        JobInfo.Builder builder = new JobInfo.Builder(jobId, new ComponentName(WaJobWakeUpService.this, WaJobWakeUpService.class));

        int time = 1 * 1000;
        builder.setPeriodic(time);

        JobScheduler jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(builder.build());


        PushServiceHelper.startForegroundWithService(this, PushServiceHelper.JOB_ID, WaJobWakeUpInnerService.class);

        return START_STICKY;
    }

    @Override
    public boolean onStartJob(JobParameters params) {

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Logger2.log("JobSchedulerService", "jordan  7.0 handleMessage task running");
                String serviceName = params.getExtras().getString("servicename");
                Class<?> service = getClassLoader().loadClass(serviceName);
                if (service != null) {
                    Logger2.log("jordan", "jordan 7.0 handleMessage task running ~~2~~" + service.hashCode());
                    // if service is running in the recent recentTaskInfoList ,
                    // that mean there has a service in the memory, don't start it
                    if (!isServiceRunning(service.getName())) {
                        //本service，启动指定的service使之运行；  startService的target一定要是本应用内的服务；
                        Intent myService = new Intent(getApplicationContext(), service);
                        startService(myService);
                    }
                }
                scheduleServiceCheck(serviceName);
                jobFinished(params, false);
                Logger2.log("jordan", "7.0 jordan handleMessage task end~~" + System.currentTimeMillis());

                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        boolean serviceRunning = isServiceRunning(WaPushService.class.getName());
        if (!serviceRunning) {
            Intent intent = new Intent(this, WaPushService.class);
            startService(intent);
        }


        boolean guardServiceRunning = isServiceRunning(WaGuardService.class.getName());
        if (!guardServiceRunning) {
            Intent intent = new Intent(this, WaGuardService.class);
            startService(intent);
        }

        return false;
    }


    private boolean isServiceRunning(String serviceName) {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> recentTaskInfoList = am.getRunningServices(100);
        if (recentTaskInfoList.size() <= 0)
            return false;

        for (int i = 0; i < recentTaskInfoList.size(); i++) {
            String mName = recentTaskInfoList.get(i).service
                    .getClassName().toString();
            if (mName.equals(serviceName))
                return true;
            else
                continue;
        }
        return false;
    }

    private void scheduleServiceCheck(String serviceName) {
        JobScheduler jobScheduler = (JobScheduler) getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo.Builder builder = new JobInfo.Builder(0, new ComponentName(getPackageName(), WaJobWakeUpService.class.getName()));
        int time = 2 * 60 * 1000;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setMinimumLatency(time).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            PersistableBundle bundle = new PersistableBundle();
            bundle.putString("servicename", serviceName);
            builder.setExtras(bundle);
        }
        if (jobScheduler != null && jobScheduler.schedule(builder.build()) <= 0) {
            Logger2.log("JobSchedulerService", "7.0 Unable to schedule the service FAILURE!");
        } else {
            Logger2.log("JobSchedulerService", "7.0 schedule the service SUCCESS!");
        }
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
