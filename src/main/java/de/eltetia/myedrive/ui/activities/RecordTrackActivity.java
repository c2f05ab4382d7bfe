/*
 * Runs one track-recording session. On a fresh start it shows the first recording screen, and
 * stacks the second screen on top when TrackingService reports it is paused. It then checks the
 * device location settings and, when they are met, sends a "start" action to the service, asking
 * for fine-location permission first if needed. Fragment callbacks turn pause, resume, abort and
 * save into further "action" intents for the service; pause pushes the second screen onto the back
 * stack and resume pops it. Save and abort both end in openChargingDialog, and every close goes
 * through finishActivity, which starts SyncService first.
 */
package de.eltetia.myedrive.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import de.eltetia.myedrive.Helper;
import de.eltetia.myedrive.R;
import de.eltetia.myedrive.models.TrackType;
import de.eltetia.myedrive.services.SyncService;
import de.eltetia.myedrive.services.TrackingService;
import de.eltetia.myedrive.ui.dialogs.AbortRecordingDialog;
import de.eltetia.myedrive.ui.dialogs.ChargeBatteryDialog;
import de.eltetia.myedrive.ui.fragments.RecordTrackFragment1;
import de.eltetia.myedrive.ui.fragments.RecordTrackFragment2;

import org.greenrobot.eventbus.EventBus;

public class RecordTrackActivity extends BaseActivity implements RecordTrackFragment1.InteractionListener, RecordTrackFragment2.InteractionListener {

    /**
     * One request code serves two flows: the location-settings resolution, answered in
     * onActivityResult, and the runtime permission request, answered in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_FINE_LOCATION = 0;

    private FragmentManager m_fragmentManager;

    /**
     * The manager is fetched once here and reused for every transaction and every dialog lookup in
     * this class.
     */
    public RecordTrackActivity() {
        m_fragmentManager = getSupportFragmentManager();
    }

    @Override
    public View createAndAddContent(ViewGroup parentLayout, Bundle savedInstanceState) {
        View v = getLayoutInflater().inflate(R.layout.activity_record_track, parentLayout);

        // use savedInstanceState to preserve fragment states after device rotation etc
        if (savedInstanceState == null) {
            RecordTrackFragment1 fragment = new RecordTrackFragment1();
            m_fragmentManager.beginTransaction()
                    .replace(R.id.content_container, fragment)
                    .commit();

            // Pushing the second screen with a back-stack entry means up or back later pops to the
            // first screen and sends "resume" through onUpButtonPressed.
            if (TrackingService.isPaused) {
                RecordTrackFragment2 fragment2 = new RecordTrackFragment2();
                m_fragmentManager.beginTransaction()
                        .replace(R.id.content_container, fragment2)
                        .addToBackStack("RecordTrackFragment2")
                        .commit();
            }
        }

        // Ensure locations services are enabled
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(TrackingService.getLocationRequest());

        // The check runs asynchronously, so tracking starts only from this listener, or later from
        // onActivityResult or onRequestPermissionsResult.
        SettingsClient settingsClient = LocationServices.getSettingsClient(RecordTrackActivity.this);
        settingsClient.checkLocationSettings(builder.build())
            .addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
                @Override
                public void onComplete(Task<LocationSettingsResponse> task) {
                    try {
                        // if tracking is paused we don't want to start tracking again
                        task.getResult(ApiException.class);
                        if (!TrackingService.isPaused)
                            startTracking();
                    } catch (ApiException exception) {
                        // Only these two status codes are acted on; any other code leaves the
                        // screen open without sending a start action.
                        switch (exception.getStatusCode()) {
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                // Location settings are not satisfied. However we have no way
                                // to fix the settings so we won't show the dialog.
                                finishActivity();
                                break;

                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                // Location settings are not satisfied, but this can be fixed
                                // by showing the user a dialog.
                                try {
                                    // Cast to a resolvable exception.
                                    ResolvableApiException resolvable = (ResolvableApiException) exception;
                                    // Show the dialog by calling startResolutionForResult(),
                                    // and check the result in onActivityResult().
                                    resolvable.startResolutionForResult(RecordTrackActivity.this, PERMISSIONS_REQUEST_FINE_LOCATION);
                                } catch (IntentSender.SendIntentException e) {
                                    // If the resolution dialog cannot be launched, the session
                                    // ends as if the user had refused the settings change.
                                    finishActivity();
                                } catch (ClassCastException e) {
                                    // Ignore, should be an impossible error.
                                }
                                break;
                        }
                    }
                }
            });

        // reset the charge_active flag
        SharedPreferences prefs = Helper.getSharedPreferences(this);
        prefs.edit().putBoolean("charge_active", false).apply();

        // A dialog restored by the fragment manager after recreation is a new instance without its
        // callback, so the abort action is attached again to keep the confirm button working.
        AbortRecordingDialog abortRecordingDialog = (AbortRecordingDialog) m_fragmentManager.findFragmentByTag(AbortRecordingDialog.class.getSimpleName());
        if (abortRecordingDialog != null) {
            abortRecordingDialog.setPositivAction(new Runnable() {
                @Override
                public void run() {
                    abortRecordingAndClose();
                }
            });
        }

        // Same for a restored charge dialog: closing it must still end the activity.
        ChargeBatteryDialog chargeBatteryDialog = (ChargeBatteryDialog) m_fragmentManager.findFragmentByTag(ChargeBatteryDialog.class.getSimpleName());
        if (chargeBatteryDialog != null) {
            chargeBatteryDialog.setOnClosedListener(new ChargeBatteryDialog.OnClosedListener() {
                @Override
                public void onClosed() {
                    finishActivity();
                }
            });
        }

        return v;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK from the settings dialog leads to startTracking, which may still open the
        // permission prompt; any other result ends the session.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_FINE_LOCATION:
                if (resultCode == Activity.RESULT_OK) {
                    startTracking();
                } else {
                    finishActivity();
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_FINE_LOCATION:
                // A cancelled request delivers empty arrays, so the length check sends that case
                // to finishActivity as well.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startTracking();
                } else {
                    finishActivity();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The registration lasts only while the activity is resumed and is undone in onPause.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    private void startTracking() {
        // Without the permission only the request is made; its result comes back through
        // onRequestPermissionsResult and calls this method again, so "start" is sent only once
        // access is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSIONS_REQUEST_FINE_LOCATION);
        } else {
            Intent serviceIntent = new Intent(RecordTrackActivity.this, TrackingService.class);
            serviceIntent.putExtra("action", "start");
            startService(serviceIntent);
        }
    }

    /**
     * The TrackType chosen on the save screen goes to the service with the stop action under
     * "track_type".
     */
    private void stopTracking(TrackType type) {
        Intent serviceIntent = new Intent(RecordTrackActivity.this, TrackingService.class);
        serviceIntent.putExtra("action", "stop");
        serviceIntent.putExtra("track_type", type);
        startService(serviceIntent);
    }

    private void abortTracking() {
        Intent serviceIntent = new Intent(RecordTrackActivity.this, TrackingService.class);
        serviceIntent.putExtra("action", "abort");
        startService(serviceIntent);
    }

    /**
     * Pause and resume carry no extras; the service tells them apart only by the "action" string.
     */
    private void pauseTracking() {
        Intent serviceIntent = new Intent(RecordTrackActivity.this, TrackingService.class);
        serviceIntent.putExtra("action", "pause");
        startService(serviceIntent);
    }

    private void resumeTracking() {
        Intent serviceIntent = new Intent(RecordTrackActivity.this, TrackingService.class);
        serviceIntent.putExtra("action", "resume");
        startService(serviceIntent);
    }

    @Override
    protected void onUpButtonPressed() {
        // A back-stack entry means the pause screen is on top, so leaving it returns to the
        // recording screen and resumes tracking; with no entry, leaving means aborting, which must
        // be confirmed.
        if (m_fragmentManager.getBackStackEntryCount() > 0) {
            m_fragmentManager.popBackStack();
            resumeTracking();
        } else {
            showAbortRecordingDialog();
        }
    }

    @Override
    public void onBackPressed() {
        // Hardware back behaves exactly like the up button.
        onUpButtonPressed();
    }

    @Override
    public void onFragmentInteraction(String value) {
        // The string value is ignored; this callback always acts as a pause request.
        onFragmentInteraction(new Pair<>("pause", null));
    }

    @Override
    public void onFragmentInteraction(Pair<String, TrackType> result) {
        // Keys other than these four are ignored.
        switch(result.first) {
            case "pause":
                pauseTracking();
                // The four animations cover enter and exit when pushing, and enter and exit again
                // when the entry is popped.
                RecordTrackFragment2 fragment2 = new RecordTrackFragment2();
                m_fragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                        .replace(R.id.content_container, fragment2)
                        .addToBackStack("RecordTrack1")
                        .commit();
                break;
            case "resume":
                resumeTracking();
                m_fragmentManager.popBackStack();
                break;
            case "abort":
                showAbortRecordingDialog();
                break;
            case "save":
                // The OK result is set before the stop intent and the charge dialog, so the caller
                // receives it whenever the activity finally closes.
                setResult(RESULT_OK);
                stopTracking(result.second);
                openChargingDialog();
                break;
        }
    }

    private void showAbortRecordingDialog() {
        AbortRecordingDialog dialog = new AbortRecordingDialog();
        dialog.setPositivAction(new Runnable() {
            @Override
            public void run() {
                abortRecordingAndClose();
            }
        });
        dialog.show(m_fragmentManager, AbortRecordingDialog.class.getSimpleName());
    }

    private void abortRecordingAndClose() {
        // The caller receives RESULT_CANCELED, marking the recording as discarded rather than
        // saved.
        setResult(RESULT_CANCELED);
        abortTracking();
        openChargingDialog();
    }

    private void openChargingDialog() {
        SharedPreferences prefs = Helper.getSharedPreferences(this);
        // Missing preferences read as not dirty and a state of charge of 1, so the dialog is
        // skipped and the activity finishes. With a stored 0.85 and no dirty flag the dialog
        // opens; with 0.995 the activity finishes at once.
        boolean dirtyCharge = prefs.getBoolean("dirty_charge", false);
        float currentSoc = prefs.getFloat("charge_soc", 1f);
        // show charging dialog if SOC is below 99% and the charge is not dirty
        if (currentSoc < 0.99 && !dirtyCharge) {
            String tag = ChargeBatteryDialog.class.getSimpleName();
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment existingDialog = fragmentManager.findFragmentByTag(tag);
            // If a dialog with this tag already exists, none is added and nothing finishes here;
            // the activity stays open until that dialog's own close listener runs.
            if (existingDialog == null) {
                ChargeBatteryDialog chargeBatteryDialog = new ChargeBatteryDialog();
                chargeBatteryDialog.setOnClosedListener(new ChargeBatteryDialog.OnClosedListener() {
                    @Override
                    public void onClosed() {
                        finishActivity();
                    }
                });
                chargeBatteryDialog.show(fragmentManager, tag);
            }
        } else {
            finishActivity();
        }
    }

    private void finishActivity() {
        // SyncService is started on every exit path before the activity finishes with its exit
        // transition.
        startService(new Intent(this, SyncService.class));
        supportFinishAfterTransition();
    }
}
