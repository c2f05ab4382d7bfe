/*
 * Asks the user to confirm deleting the account, with a message about usage data, and runs the
 * Runnable set through setPositivAction only when the delete button is pressed. The cancel button
 * and dismissing the dialog do nothing beyond closing it.
 */
package de.eltetia.myedrive.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import de.eltetia.myedrive.R;

public class DeleteAccountDialog extends DialogFragment {


    /**
     * Kept only in memory, so a dialog recreated by the system runs no action when confirmed.
     */
    private Runnable mPositivAction;


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.DeleteAccDialog_Nutzungsdaten_meldung)
                .setPositiveButton(R.string.trackGroupDetails_Löschen, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (mPositivAction != null)
                            mPositivAction.run();
                    }
                })
                .setNegativeButton(R.string.addTrackTypeDialog_Abbrechen, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    public void setPositivAction(Runnable positivAction) {
        mPositivAction = positivAction;
    }

}
