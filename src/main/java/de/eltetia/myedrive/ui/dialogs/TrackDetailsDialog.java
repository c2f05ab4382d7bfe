/*
 * Edits one track: the user can change its track type through a spinner or mark the track for
 * deletion. newInstance packs the track into the fragment arguments, and onCreateDialog reads it
 * back to build the view. On save, the track is written to the database, while a deletion is only
 * reported to the listener, which has to carry it out.
 */
package de.eltetia.myedrive.ui.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import de.eltetia.myedrive.R;
import de.eltetia.myedrive.db.DB;
import de.eltetia.myedrive.models.Track;
import de.eltetia.myedrive.models.TrackType;
import de.eltetia.myedrive.ui.adapters.TrackTypeAdapter;

import java.text.SimpleDateFormat;

public class TrackDetailsDialog extends DialogFragment {

    /**
     * Optional; when it is null, saving still works but nothing is told the result.
     */
    private DetailsListener listener;

    public void setListener(DetailsListener listener) {
        this.listener = listener;
    }

    public static TrackDetailsDialog newInstance(Track track) {
        TrackDetailsDialog fragment = new TrackDetailsDialog();
        Bundle args = new Bundle();
        // Track must be Serializable to go into the Bundle, and the arguments are kept when the
        // fragment is recreated.
        args.putSerializable("track", track);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View customView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_track_details, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(customView);

        final Track track = (Track) getArguments().getSerializable("track");

        final Spinner spinner = customView.findViewById(R.id.typeSpinner);
        final TrackTypeAdapter adapter = new TrackTypeAdapter(getActivity(), R.layout.spinner_simple_list_item);
        spinner.setAdapter(adapter);
        // The current type is preselected by matching its name in the adapter.
        spinner.setSelection(adapter.getPosition(track.type.name));

        final CheckBox delete = customView.findViewById(R.id.delete);
        // The string resource is a SimpleDateFormat pattern, applied to the track's start time to
        // build the checkbox label.
        delete.setText(new SimpleDateFormat(getString(R.string.track_group_delete_trip)).format(track.startTime));

        // While deletion is checked the type cannot be changed, because the type is not saved on
        // that path.
        delete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    spinner.setEnabled(false);
                } else {
                    spinner.setEnabled(true);
                }
            }
        });

        builder.setPositiveButton(getString(R.string.editCarPrice_Speichern), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Deletion does not touch the database here; the listener receives true and is
                // responsible for removing the track.
                if(delete.isChecked()) {
                    if(listener != null) {
                        listener.onFinish(true);
                    }
                } else {
                    DB db = DB.getInstance(getActivity());
                    int selectedPos = spinner.getSelectedItemPosition();
                    String selectedName = adapter.getItem(selectedPos);

                    // Only a real type change replaces the type, looked up by name, and marks the
                    // track FINISHED. The track is saved in both cases.
                    if (!selectedName.equals(track.type.name)) {
                        track.type = db.findTrackType(selectedName);
                        track.state = Track.State.FINISHED;
                    }

                    db.saveTrack(track);

                    if(listener != null) {
                        listener.onFinish(false);
                    }
                }
            }
        });

        // Cancel only closes the dialog: nothing is saved and the listener is not called.
        builder.setNegativeButton(getString(R.string.addTrackTypeDialog_Abbrechen), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // nothing
            }
        });

        return builder.create();
    }

    public interface DetailsListener {
        /**
         * trackDeleted is true when the user asked for deletion, and false after the track was
         * saved.
         */
        void onFinish(boolean trackDeleted);
    }
}
