/*
 * Wraps the Google Play services error dialog for a given error code in a fragment. newInstance
 * stores the code in the arguments, onCreateDialog asks GoogleApiAvailability for the matching
 * dialog, and dismissing it finishes the hosting activity.
 */
package de.eltetia.myedrive.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.common.GoogleApiAvailability;

public class GoogleServicesErrorDialog extends DialogFragment {

    /**
     * Never assigned, so the request code passed on is the int default 0.
     */
    private static int REQUEST_RESOLVE_ERROR;
    private static String DIALOG_ERROR = "dialogError";


    /**
     * Storing the code in the arguments lets it survive the fragment being recreated, which a
     * constructor parameter would not.
     */
    public static GoogleServicesErrorDialog newInstance(int errorCode) {
        GoogleServicesErrorDialog dialogFragment = new GoogleServicesErrorDialog();

        Bundle args = new Bundle();
        args.putInt(DIALOG_ERROR, errorCode);
        dialogFragment.setArguments(args);

        return dialogFragment;
    }


    /* Creates a dialog for an error message */
    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Get the error code and retrieve the appropriate dialog

        int errorCode = getArguments().getInt(DIALOG_ERROR);
        return GoogleApiAvailability.getInstance().getErrorDialog(
                getActivity(),
                errorCode,
                REQUEST_RESOLVE_ERROR
        );
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        getActivity().finish();
    }
}
