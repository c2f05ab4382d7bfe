/*
 * Shows a yes/no confirmation with the recording-abort message and runs a caller-supplied Runnable
 * only when the positive button is pressed. The caller sets the action through setPositivAction
 * before showing the dialog; the negative button only closes it.
 */
package de.eltetia.myedrive.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import de.eltetia.myedrive.R;

public class AbortRecordingDialog extends DialogFragment {


    /**
     * Held only in the fragment instance, so a dialog recreated by the system after a
     * configuration change has no action and its positive button does nothing.
     */
    private Runnable mPositivAction;


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.record_abort_dialog)
                .setPositiveButton(R.string.base_ja, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (mPositivAction != null)
                            mPositivAction.run();
                    }
                })
                .setNegativeButton(R.string.base_nein, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) { }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    public void setPositivAction(Runnable positivAction) {
        mPositivAction = positivAction;
    }

}
