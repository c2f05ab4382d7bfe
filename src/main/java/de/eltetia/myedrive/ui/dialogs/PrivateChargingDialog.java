/*
 * Lets the user pick a home and a work charging location, each switched on by a checkbox. onCreate
 * loads both stations from shared preferences, and onCreateDialog shows their addresses and wires
 * up the fields. Tapping a field starts a place search with a request code for that field, and a
 * picked place comes back through setHome or setWork. save keeps the stations whose box is still
 * checked and whose field has text, writes them to preferences and reports them to the listener,
 * both on OK and on dismissal.
 */
package de.eltetia.myedrive.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import de.eltetia.myedrive.Helper;
import de.eltetia.myedrive.PrivateStationManager;
import de.eltetia.myedrive.R;
import de.eltetia.myedrive.models.ChargingStation;

public class PrivateChargingDialog extends DialogFragment {
    /**
     * Separate request codes let a place-search result be matched to the home or the work field.
     */
    public static final int PLACE_AUTOCOMPLETE_REQUEST_CODE_HOME = 247;
    public static final int PLACE_AUTOCOMPLETE_REQUEST_CODE_WORK = 248;

    /**
     * Optional; when it is null, save still persists the stations but notifies nobody.
     */
    private HomeChargingListener mListener;

    private EditText mHomeEdit;
    private EditText mWorkEdit;
    private CheckBox homeCheckBox;
    private CheckBox workCheckBox;

    /**
     * The stations currently shown, with null meaning that slot is unset. They change only through
     * setHome, setWork or save, and are never parsed from the edit text.
     */
    private ChargingStation mHomeStation;
    private ChargingStation mWorkStation;

    public void setListener(HomeChargingListener listener) {
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loaded here, before onCreateDialog runs, so the fields can be filled when the view is
        // built.
        SharedPreferences prefs = Helper.getSharedPreferences(getActivity());
        mHomeStation = PrivateStationManager.getHomeStation(prefs);
        mWorkStation = PrivateStationManager.getWorkStation(prefs);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View customView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_home_charging, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(customView);

        builder.setTitle(R.string.home_charging_title);

        mHomeEdit = customView.findViewById(R.id.homeEdit);
        mWorkEdit = customView.findViewById(R.id.workEdit);

        homeCheckBox = customView.findViewById(R.id.homeCheckBox);
        workCheckBox = customView.findViewById(R.id.workCheckBox);

        // A tap on the field starts the place search for the home slot.
        mHomeEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Helper.startPlaceAPI(getActivity(), PLACE_AUTOCOMPLETE_REQUEST_CODE_HOME);
            }
        });

        mWorkEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Helper.startPlaceAPI(getActivity(), PLACE_AUTOCOMPLETE_REQUEST_CODE_WORK);
            }
        });

        // The checkbox listeners are attached further down, so setChecked here does not fire them;
        // the field is therefore enabled by hand.
        if (mHomeStation != null) {
            mHomeEdit.setText(mHomeStation.getAddress());
            mHomeEdit.setEnabled(true);
            homeCheckBox.setChecked(true);
        }

        if (mWorkStation != null) {
            mWorkEdit.setText(mWorkStation.getAddress());
            mWorkEdit.setEnabled(true);
            workCheckBox.setChecked(true);
        }

        // Unchecking only disables the field and keeps its text; save then drops the station
        // because the box is unchecked.
        homeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                mHomeEdit.setEnabled(b);
            }
        });

        workCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                mWorkEdit.setEnabled(b);
            }
        });

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                save();
            }
        });

        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Saving here also covers closing by back press or an outside tap, which skip the positive
        // button.
        save();
        super.onDismiss(dialog);
    }

    private void save() {
        // A slot survives only if its box is checked and its field has text. For example, a
        // checked home box with an empty field stores null for home.
        if (!homeCheckBox.isChecked() || mHomeEdit.getText().toString().isEmpty()) {
            mHomeStation = null;
        }

        if (!workCheckBox.isChecked() || mWorkEdit.getText().toString().isEmpty()) {
            mWorkStation = null;
        }

        // Both slots are written in one call, including any that were set to null just above.
        PrivateStationManager.savePrivateStationsIntoLocalStorage(mHomeStation, mWorkStation, Helper.getSharedPreferences(getActivity()));

        if (mListener != null) {
            // The first argument is always true, whether or not anything changed.
            mListener.onFinish(true, mHomeStation, mWorkStation);
        }
    }

    /**
     * Called with a picked place. onCreateDialog must already have run so that mHomeEdit exists,
     * and home must be non-null because its address is read.
     */
    public void setHome(ChargingStation home) {
        mHomeStation = home;
        mHomeEdit.setText(home.getAddress());
    }

    /**
     * Same as setHome, for the work slot and with the same preconditions.
     */
    public void setWork(ChargingStation work) {
        mWorkStation = work;
        mWorkEdit.setText(work.getAddress());
    }

    interface HomeChargingListener {
        void onFinish(boolean homeChargingChanged, ChargingStation home, ChargingStation work);
    }
}
