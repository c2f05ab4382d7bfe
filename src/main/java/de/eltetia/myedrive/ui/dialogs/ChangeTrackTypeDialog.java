/*
 * Lets the user pick one stored track type from a spinner and reports it through
 * OnTagSelectedListener. The spinner lists names from TrackTypeAdapter; on OK the chosen name is
 * looked up again in the database and the resulting TrackType is passed on. setInitialSelection
 * and setPositivAction must be called before the dialog is shown for the preselection and the
 * callback to take effect.
 */
package de.eltetia.myedrive.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import de.eltetia.myedrive.R;
import de.eltetia.myedrive.db.DB;
import de.eltetia.myedrive.models.TrackType;
import de.eltetia.myedrive.ui.adapters.TrackTypeAdapter;

public class ChangeTrackTypeDialog extends DialogFragment {

    /**
     * Receives the TrackType resolved from the database; kept in memory only.
     */
    private OnTagSelectedListener mPositivAction;
    private TrackType mInitialSelection;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {


        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());


        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_change_track_type, null);
        Spinner spinner = view.findViewById(R.id.spinner);
        TrackTypeAdapter adapter = new TrackTypeAdapter(getContext(), R.layout.spinner_simple_list_item);
        spinner.setAdapter(adapter);
        // The preselection is matched by name. A dialog recreated by the system has lost it and
        // starts at the first entry.
        if (mInitialSelection != null) {
            int pos = adapter.getPosition(mInitialSelection.name);
            spinner.setSelection(pos);
        }
        builder
                .setView(view)
                .setTitle(R.string.base_fahrtzweck)
                .setPositiveButton(getString(R.string.base_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Without a listener nothing is looked up, so the button only closes the
                        // dialog.
                        if (mPositivAction == null) return;

                        int selectedItemPosition = spinner.getSelectedItemPosition();
                        // Only the name leaves the spinner; the full TrackType comes from
                        // findTrackType, which resolves it by that name.
                        String name = adapter.getItem(selectedItemPosition);

                        // Whatever findTrackType returns for the name, including for a name it
                        // cannot match, is passed to the listener unchanged.
                        TrackType trackType = DB.getInstance(getContext()).findTrackType(name);

                        mPositivAction.onTagSelected(trackType);
                    }
                })
                .setNegativeButton(R.string.addTrackTypeDialog_Abbrechen, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    public void setInitialSelection(TrackType initialSelection) {
        mInitialSelection = initialSelection;
    }

    public void setPositivAction(OnTagSelectedListener positivAction) {
        mPositivAction = positivAction;
    }

    public interface OnTagSelectedListener {
        void onTagSelected(TrackType trackType);
    }

}
