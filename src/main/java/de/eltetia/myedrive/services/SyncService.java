/*
 * Runs Synchronizer.sync repeatedly in the background while the service is started. Each sync runs
 * on an AsyncTask, and when it finishes a delayed runnable either starts the next task or ends the
 * loop. mSyncTask and mPause are static, so each service instance shares one loop. onStartCommand
 * starts the loop only if none is running and always clears the pause. onDestroy sets the pause,
 * which stops the loop at the next scheduled step.
 */
package de.eltetia.myedrive.services;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import de.eltetia.myedrive.Constants;
import de.eltetia.myedrive.Helper;

/**
 * Keeps calling {@link Synchronizer#sync(Context, boolean)} within a predefined time interval.
 *
 */
public class SyncService extends Service {
    private final String TAG = getClass().getSimpleName();
    private static SyncTask mSyncTask;
    private static boolean mPause;


    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Helper.isRunningTest()) {
            Log.w(TAG, "##### SYNC SERVICE IS DISABLED WHILE RUNNING TESTS. THIS IS INTENTIONAL. ####");
            return START_NOT_STICKY;
        }

        if (intent == null) {
            return START_NOT_STICKY;
        }

        // A non-null task means a loop is already running or waiting, so repeated start commands
        // don't create parallel loops.
        if (mSyncTask == null) {
            Log.i(TAG, "Periodic sync has been started");
            mSyncTask = new SyncTask();
            mSyncTask.execute();
        }

        // Clearing the pause here also revives a loop that was paused but whose delayed step has
        // not yet run.
        mPause = false;

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "SyncService has been destroyed. Next sync won't get executed.");
        // The sync in progress still finishes. Only after its delay does the runnable see the
        // pause and set mSyncTask to null, letting a later start begin a new loop.
        mPause = true;
        super.onDestroy();
    }


    private class SyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            return Synchronizer.sync(getApplicationContext(), false);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The Handler is created in onPostExecute, so the delayed step runs on the main
            // thread, the same thread that reads and writes mSyncTask in onStartCommand.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mPause) {
                        mSyncTask = null;
                    } else {
                        mSyncTask = new SyncTask();
                        mSyncTask.execute();
                    }
                }
            }, Constants.TIMER_NETWORK_SYNC_INTERVALL);
        }
    }
}
