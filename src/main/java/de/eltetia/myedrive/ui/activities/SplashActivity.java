package de.eltetia.myedrive.ui.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import de.eltetia.myedrive.ui.dialogs.GoogleServicesErrorDialog;

/**
 * Launcher. Checks for Play services: with them the main screen starts, without them the error
 * dialog is shown, which finishes this activity when closed.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (code == ConnectionResult.SUCCESS) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else if (savedInstanceState == null) {
            // After recreation the fragment manager restores the dialog itself.
            GoogleServicesErrorDialog.newInstance(code)
                    .show(getSupportFragmentManager(), GoogleServicesErrorDialog.class.getSimpleName());
        }
    }
}
