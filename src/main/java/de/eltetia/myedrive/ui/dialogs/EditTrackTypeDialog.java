/*
 * Edits or deletes an existing track type. The type is read from the fragment arguments under
 * ARG_TRACK_TYPE, and its name, multiplier, factor and back-and-forth flag prefill the same form
 * used for adding. The change button builds a new TrackType and passes it to onEditTag, the delete
 * button passes the original to onDeleteTag, and the neutral button only closes.
 */
package de.eltetia.myedrive.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import de.eltetia.myedrive.IssueManager;
import de.eltetia.myedrive.R;
import de.eltetia.myedrive.models.FrequencyMultiplier;
import de.eltetia.myedrive.models.TrackType;
import de.eltetia.myedrive.ui.adapters.TrackTypeFactorAdapter;
import de.eltetia.myedrive.ui.adapters.TrackTypeMultiplierAdapter;

import java.util.Date;

public class EditTrackTypeDialog extends DialogFragment {

    private final String TAG = getClass().getSimpleName();

    public static final String ARG_TRACK_TYPE = "track_type";

    private OnEditTagListener mPositivAction;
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

        RadioButton backAndForthYes = view.findViewById(R.id.back_and_forth_yes);
        RadioButton backAndForthNo = view.findViewById(R.id.back_and_forth_no);

        // The track type must be stored in the arguments as a Serializable before the dialog is
        // created; a missing one is reported to the IssueManager and replaced by a fresh TrackType
        // built from the context, so the form still opens.
        TrackType argTrackType = (TrackType) getArguments().getSerializable(ARG_TRACK_TYPE);
        if (argTrackType == null) {
            IssueManager.getInstance(getContext()).addIssue(TAG, "origTrackType null. That should not happen.");
            argTrackType = new TrackType(getContext());
        }
        // Copied into a final local so the button listeners can capture it, since argTrackType is
        // reassigned above.
        final TrackType origTrackType = argTrackType;


        mText.setText(origTrackType.name);
        int multiplierPos = origTrackType.frequencyMultiplier.ordinal();
        // The factor starts at one while spinner positions start at zero, so factor 5 selects
        // position 4.
        int factorPos = origTrackType.frequencyFactor - 1;

        // Ordinals above 4 fall back to position 1, and a factor above 60 (position above 59) is
        // capped at position 59, which reads back as factor 60 on save; lower values pass through
        // unchecked.
        if (multiplierPos > 4) {
            Log.w(TAG, "Multiplier is invalid. Set to 1. Was: " + multiplierPos);
            multiplierPos = 1;
        }
        if (factorPos > 59) {
            Log.w(TAG, "Factor is invalid. Set to 59. Was: " + factorPos);
            factorPos = 59;
        }
        frequencyMultiplier.setSelection(multiplierPos);
        frequencyFactor.setSelection(factorPos);
        // Both buttons are set explicitly so exactly one is checked for either value of the flag.
        backAndForthYes.setChecked(origTrackType.backAndForth);
        backAndForthNo.setChecked(!origTrackType.backAndForth);

        builder.setView(view)
                .setPositiveButton(R.string.editTrackType_Ändern, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String name = mText.getText().toString();
                        // As in the add form, the spinner position indexes
                        // FrequencyMultiplier.values(), so adapter order and enum order must
                        // agree.
                        FrequencyMultiplier multiplier = FrequencyMultiplier.values()[frequencyMultiplier.getSelectedItemPosition()];
                        int factor = frequencyFactor.getSelectedItemPosition() + 1;
                        boolean doBackAndForth = backAndForthYes.isChecked();

                        // Only name, multiplier, factor and flag come from the form; uuid and
                        // quality are carried over from the original, and the state is set to
                        // CHANGED with the current time.
                        TrackType trackType = new TrackType(origTrackType.uuid, name, multiplier, factor, doBackAndForth, TrackType.State.CHANGED, new Date(), origTrackType.quality);

                        // A dialog recreated by the system has lost its listener, so the edit is
                        // dropped.
                        if (mPositivAction != null)
                            mPositivAction.onEditTag(trackType);
                    }
                })
                .setNeutralButton(R.string.addTrackTypeDialog_Abbrechen, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setNegativeButton(R.string.trackGroupDetails_Löschen, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Deletion hands over the original as loaded from the arguments, ignoring
                        // any edits made in the form.
                        if (mPositivAction != null)
                            mPositivAction.onDeleteTag(origTrackType);
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    public void setPositivAction(OnEditTagListener positivAction) {
        mPositivAction = positivAction;
    }

    public interface OnEditTagListener {
        void onEditTag(TrackType trackType);

        void onDeleteTag(TrackType trackType);
    }

}
