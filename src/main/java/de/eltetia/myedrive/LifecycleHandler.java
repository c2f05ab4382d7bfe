package de.eltetia.myedrive;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import de.eltetia.myedrive.services.SyncService;
import de.eltetia.myedrive.services.TrackingService;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The counters are static and sum over all activities. The app is visible while starts exceed
 * stops and in the foreground while resumes exceed pauses.
 */
public class LifecycleHandler implements android.app.Application.ActivityLifecycleCallbacks {
    private static int resumed;
    private static int paused;
    private static int started;
    private static int stopped;
    private boolean active = false;
    private long lastUpdate = 0;
    private Application application;
    private final Timer timer = new Timer();

    public LifecycleHandler(Application app) {
        this.application = app;
    }

    public static boolean isApplicationVisible() {
        return started > stopped;
    }

    public static boolean isApplicationInForeground() {
        return resumed > paused;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstance) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityStarted(Activity activity) {
        ++started;
        changedValues();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ++resumed;
        changedValues();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ++paused;
        changedValues();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        ++stopped;
        changedValues();
    }

    /**
     * Each callback schedules a check on the one Timer. The service is only touched when the state
     * seen now matches the state after the delay and differs from the last state acted on. This way
     * a quick pause and resume while switching activities does nothing.
     */
    private void changedValues() {
        final boolean scheduledActive = isApplicationInForeground() && isApplicationVisible();
        // Only react once the state has stayed the same for two seconds
        timer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        boolean currentlyActive = isApplicationInForeground() && isApplicationVisible();
                        if (scheduledActive == currentlyActive && scheduledActive != active) {
                            active = currentlyActive;

                            Intent serviceIntent = new Intent(application, SyncService.class);
                            // SyncService is started only while TrackingService is not running,
                            // but it is stopped whenever the app becomes inactive.
                            if (active) {
                                if (!TrackingService.isRunning) {
                                    application.startService(serviceIntent);
                                }
                            } else {
                                application.stopService(serviceIntent);
                            }
                        }
                    }
                }, 2000);
    }
}
