/*
 * Collects a new track type from a form: a name, a frequency multiplier and a factor chosen in two
 * spinners, and a back-and-forth flag. On the positive button the selections are turned into a
 * TrackType and handed to the OnAddTagListener set through setPositivAction, which must be set
 * before the button is pressed. Cancel discards the input.
 */
package de.eltetia.myedrive.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import de.eltetia.myedrive.R;
import de.eltetia.myedrive.models.FrequencyMultiplier;
import de.eltetia.myedrive.models.TrackType;
import de.eltetia.myedrive.ui.adapters.TrackTypeFactorAdapter;
import de.eltetia.myedrive.ui.adapters.TrackTypeMultiplierAdapter;

public class AddTrackTypeDialog extends DialogFragment {


    /**
     * Receives the built TrackType; kept only in memory, not in the fragment arguments.
     */
    private OnAddTagListener mPositivAction;
    private TextView mText;


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_track_type_management, null);

        mText = view.findViewById(R.id.name);

        Spinner frequencyMultiplier = view.findViewById(R.id.frequency_multiplier);
        frequencyMultiplier.setAdapter(new TrackTypeMultiplierAdapter(getContext(), R.layout.spinner_simple_list_item));

        Spinner frequencyFactor = view.findViewById(R.id.frequency_factor);
        frequencyFactor.setAdapter(new TrackTypeFactorAdapter(getContext(), R.layout.spinner_simple_list_item));

        RadioButton backAndForth = view.findViewById(R.id.back_and_forth_yes);

        builder.setView(view)
                .setPositiveButton(R.string.addTrackDialog_Hinzufügen, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String name = mText.getText().toString();
                        // An empty name field is replaced by the placeholder string rather than
                        // stored as an empty name.
                        if (name.isEmpty()) {
                            name = getString(R.string.base_platzhalter);
                        }

                        // The spinner position indexes FrequencyMultiplier.values() directly, so
                        // the multiplier adapter's item order must match the enum's declaration
                        // order.
                        FrequencyMultiplier multiplier = FrequencyMultiplier.values()[frequencyMultiplier.getSelectedItemPosition()];
                        // Spinner positions start at zero while the factor starts at one: position
                        // 0 yields factor 1, position 2 yields factor 3.
                        int factor = frequencyFactor.getSelectedItemPosition() + 1;
                        // Only the "yes" button is read; any other state of the radio group counts
                        // as false.
                        boolean doBackAndForth = backAndForth.isChecked();

                        TrackType trackType = new TrackType(name, multiplier, factor, doBackAndForth);

                        mPositivAction.onAddTag(trackType);
                    }
                })
                .setNegativeButton(R.string.addTrackTypeDialog_Abbrechen, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    public void setPositivAction(OnAddTagListener positivAction) {
        mPositivAction = positivAction;
    }

    public interface OnAddTagListener {
        void onAddTag(TrackType trackType);
    }

}
