/*
 * Lets the user choose a charging power and stores it in the app's shared preferences. On creation
 * it reads "charge_rate" and checks the radio button for the band it falls in; on OK it maps the
 * checked button back to a rate, writes rate, active flag and timestamp, posts a
 * ChargingStateChanged event on the default EventBus and then notifies the OnClosedListener.
 * Cancelling leaves the preferences untouched but still notifies the listener.
 */
package de.eltetia.myedrive.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import de.eltetia.myedrive.Helper;
import de.eltetia.myedrive.R;
import de.eltetia.myedrive.events.ChargingStateChanged;

import org.greenrobot.eventbus.EventBus;

public class ChargeBatteryDialog extends DialogFragment {


    private OnClosedListener mOnClosedListener;


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_charge_battery, null);

        final RadioGroup radioGroup = view.findViewById(R.id.radio_group);

        final SharedPreferences prefs = Helper.getSharedPreferences(getContext());
        // A missing preference reads as 0, which selects the no-charging button.
        float rate = prefs.getFloat("charge_rate", 0);
        // Bands are tested in ascending order with inclusive upper limits, so a stored 5.0 lands
        // in the 7.4 band and anything above 22 selects the 50 button.
        if (rate == 0)
            radioGroup.check(R.id.charge_0);
        else if (rate <= 3.7f)
            radioGroup.check(R.id.charge_3_6);
        else if (rate <= 7.4f)
            radioGroup.check(R.id.charge_7_4);
        else if (rate <= 11)
            radioGroup.check(R.id.charge_11);
        else if (rate <= 22)
            radioGroup.check(R.id.charge_22);
        else
            radioGroup.check(R.id.charge_50);


        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view)
                .setPositiveButton(R.string.base_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        float rate;
                        boolean active;
                        // Each button stores a fixed rate; with no button checked the rate is 0
                        // but the charge is still marked active.
                        switch (radioGroup.getCheckedRadioButtonId()) {
                            case R.id.charge_0: rate = 0; active = false; break;
                            case R.id.charge_3_6: rate = 3.7f; active = true; break;
                            case R.id.charge_7_4: rate = 7.4f; active = true; break;
                            case R.id.charge_11: rate = 11; active = true; break;
                            case R.id.charge_22: rate = 22; active = true; break;
                            case R.id.charge_50: rate = 50; active = true; break;
                            default: rate = 0; active = true;
                        }

                        // All three values go into one editor and are applied together before the
                        // event is posted.
                        prefs.edit().putFloat("charge_rate", rate)
                                .putBoolean("charge_active", active)
                                .putLong("charge_last_update", Helper.getUnixTimestamp())
                                .apply();

                        EventBus.getDefault().post(new ChargingStateChanged(active));

                        if (mOnClosedListener != null)
                            mOnClosedListener.onClosed();
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    public void setOnClosedListener(OnClosedListener onClosedListener) {
        mOnClosedListener = onClosedListener;
    }

    /**
     * Runs when the dialog is closed by back press or an outside touch rather than by OK, so each
     * way of closing notifies the listener once.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mOnClosedListener != null)
            mOnClosedListener.onClosed();
    }

    public interface OnClosedListener {
        void onClosed();
    }
}
