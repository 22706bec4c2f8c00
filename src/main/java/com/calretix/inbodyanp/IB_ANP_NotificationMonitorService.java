/*
 * Keeps the notification listener alive: when created, it looks for IB_ANP_Notification among
 * running services in this process and, if it is absent, disables and re-enables the listener
 * component. onStartCommand only asks to be restarted, and binding is refused.
 */
package com.calretix.inbodyanp;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.util.Log;

import java.util.List;

public class IB_ANP_NotificationMonitorService extends Service {

    private void ensureCollectorRunning() {
        Log.i("IB_ANP", "EnsureCollectorRunning Called");

        ComponentName collectorComponent = new ComponentName(this, IB_ANP_Notification.class);
        boolean collectorRunning = false;
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // If the activity manager or its service list is unavailable, the check stops without
        // toggling anything.
        if (manager == null) return;

        List<ActivityManager.RunningServiceInfo> runningServiceInfos = manager.getRunningServices(Integer.MAX_VALUE);
        if (runningServiceInfos == null) return;

        // A match counts only when it runs in this app's own process; the same component under
        // another pid is ignored.
        for (ActivityManager.RunningServiceInfo service : runningServiceInfos) {
            if (service.service.equals(collectorComponent)) {
                if (service.pid == android.os.Process.myPid()) {
                    collectorRunning = true;
                }
            }
        }
        if (collectorRunning) {
            return;
        }

        toggleNotificationListenerService();
    }

    private void toggleNotificationListenerService() {
        Log.i("IB_ANP", "ToggleNotificationListenerService Called");
        ComponentName thisComponent = new ComponentName(this, IB_ANP_Notification.class);

        PackageManager pm = getPackageManager();
        // Disable then enable, in that order, so the component always ends enabled; DONT_KILL_APP
        // keeps this process running while its state changes.
        pm.setComponentEnabledSetting(thisComponent, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(thisComponent, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("IB_ANP", "NotificationMonitorService Create");
        ensureCollectorRunning();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.w("IB_ANP", "OnStartCommand Called");
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate and the check again.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes this a started-only service that clients cannot bind to.
        return null;
    }
}
