/*
 * Asks the user whether to record tracks only and stores the answer as the boolean
 * "mode_tracks_only" in shared preferences. OK stores whether the tracks-only button is checked,
 * while cancelling stores true. Both paths then notify the listener set through setOnClosed.
 */
package de.eltetia.myedrive.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import de.eltetia.myedrive.Helper;
import de.eltetia.myedrive.R;

public class ModeSelectionDialog extends DialogFragment {


    private OnClosedListener mListener;


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_mode_selection, null);

        // Only this button is read, so any other selection stores false.
        final RadioButton onlyTracksButton = view.findViewById(R.id.mode_without_track_types);

        builder.setView(view)
                .setPositiveButton(R.string.base_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Helper.getSharedPreferences(getContext()).edit()
                                .putBoolean("mode_tracks_only", onlyTracksButton.isChecked())
                                .apply();

                        if (mListener != null)
                            mListener.onClosed();
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The preference is written before the listener runs, so the listener can already read the
        // stored mode.
        Helper.getSharedPreferences(getContext()).edit().putBoolean("mode_tracks_only", true).apply();

        super.onCancel(dialog);
        if (mListener != null)
            mListener.onClosed();
    }

    public void setOnClosed(OnClosedListener listener) {
        mListener = listener;
    }


    public interface OnClosedListener {
        void onClosed();
    }

}
