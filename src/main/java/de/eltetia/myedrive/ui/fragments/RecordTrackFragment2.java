/*
 * Shows the choices at the end of a recording and reports them to the host as a Pair of action
 * name and TrackType. "abort" and "resume" carry a fresh TrackType built from the context, while
 * "save" carries the track type that matches the selected tag, or null. Tag selection is offered
 * only when the "mode_tracks_only" preference is false; it defaults to true, which hides the tag
 * group. Tags come from the DB track types, and new ones added through AddTrackTypeDialog are
 * saved before they are shown. The screen also displays the number of station UUIDs known to
 * TrackingService.
 */
package de.eltetia.myedrive.ui.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import de.eltetia.myedrive.Helper;
import de.eltetia.myedrive.R;
import de.eltetia.myedrive.db.DB;
import de.eltetia.myedrive.models.TrackType;
import de.eltetia.myedrive.services.TrackingService;
import de.eltetia.myedrive.ui.dialogs.AddTrackTypeDialog;
import de.eltetia.myedrive.ui.views.TagGroup;

public class RecordTrackFragment2 extends Fragment {
    private InteractionListener mListener;

    public RecordTrackFragment2() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_record_track_2, container, false); //Do not attach to container now.

        View abortButton = v.findViewById(R.id.abort_button);
        abortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TrackType emptyType = new TrackType(getContext());
                mListener.onFragmentInteraction(new Pair<>("abort", emptyType));
            }
        });

        SharedPreferences pref = Helper.getSharedPreferences(getContext());
        final TagGroup tagGroup = v.findViewById(R.id.tag_group);
        boolean trackingOnly = pref.getBoolean("mode_tracks_only", true);
        if (trackingOnly) {
            v.findViewById(R.id.tag_group_info).setVisibility(View.GONE);
            tagGroup.setVisibility(View.GONE);
        } else {
            initTagGroup(tagGroup);
        }

        View saveButton = v.findViewById(R.id.save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When no tag is selected, the pair carries null instead of a fresh TrackType,
                // unlike abort and resume; otherwise it carries whatever findTrackType returns for
                // the tag text.
                TrackType selectedType = null;
                if (tagGroup.getSelectedTag() != null) {
                    String tagText = tagGroup.getSelectedTag().getText();
                    DB db = DB.getInstance(getContext());
                    selectedType = db.findTrackType(tagText);
                }

                mListener.onFragmentInteraction(new Pair<>("save", selectedType));
            }
        });

        View resumeButton = v.findViewById(R.id.resume_button);
        resumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TrackType emptyType = new TrackType(getContext());
                mListener.onFragmentInteraction(new Pair<>("resume", emptyType));
            }
        });

        TextView chargeOutput = v.findViewById(R.id.charging_output);
        // The count is read once when the view is created and is not refreshed while the fragment
        // stays on screen.
        chargeOutput.setText(String.valueOf(TrackingService.mStationUUIDs.size()));

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement RecordTrackFragment2.InteractionListener to receive the abort,
        // save and resume pairs.
        if (context instanceof InteractionListener) {
            mListener = (InteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Fills the tag group with the stored track types, then lets the user add new ones through the
     * dialog.
     */
    private void initTagGroup(final TagGroup tagGroup) {
        // Restore existing tags
        final DB db = DB.getInstance(getContext());
        for (TrackType type : db.findTrackTypes(true)) {
            tagGroup.addTag(type.name);
        }

        // Add listener for adding more tags
        tagGroup.setOnNewTagClickedListener(new TagGroup.OnClickListener() {
            @Override
            public void onNewTagClicked() {
                // Show dialog
                final AddTrackTypeDialog dialog = new AddTrackTypeDialog();
                dialog.setPositivAction(new AddTrackTypeDialog.OnAddTagListener() {
                    @Override
                    public void onAddTag(TrackType trackType) {
                        // Save tag
                        db.saveTrackType(trackType);
                        tagGroup.addTag(trackType.name, true);
                    }
                });

                dialog.show(getFragmentManager(), dialog.getClass().getSimpleName());
            }

            @Override
            public void onEditTagClicked(String text) {

            }
        });
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface InteractionListener {
        void onFragmentInteraction(Pair<String, TrackType> action);
    }
}
