/*
 * Lists saved track groups in a ListView, grouped by date, or, when tracks-only mode is off, by
 * date or track type through two tabs. A tap opens TrackGroupDetailsActivity for the group; a long
 * press asks whether to delete it. The click handlers, the tab listener, onResume and the sync
 * event handler all read the mTrackGroupListAdapter field, so they use whichever adapter the
 * current tab installed. The selected tab is saved in onSaveInstanceState and reselected in
 * onActivityCreated, and the EventBus subscription lasts from onStart to onStop.
 */
package de.eltetia.myedrive.ui.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import de.eltetia.myedrive.Helper;
import de.eltetia.myedrive.R;
import de.eltetia.myedrive.db.DB;
import de.eltetia.myedrive.events.NetworkSyncDoneEvent;
import de.eltetia.myedrive.models.Track;
import de.eltetia.myedrive.models.TrackGroup;
import de.eltetia.myedrive.models.TrackType;
import de.eltetia.myedrive.ui.OnFragmentInteractionListener;
import de.eltetia.myedrive.ui.activities.TrackGroupDetailsActivity;
import de.eltetia.myedrive.ui.adapters.TrackGroupListAdapter;
import de.eltetia.myedrive.ui.adapters.TrackGroupListAdapterByDate;
import de.eltetia.myedrive.ui.adapters.TrackGroupListAdapterByType;

import java.text.SimpleDateFormat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TrackGroupListFragment extends Fragment {

    /**
     * Bundle key for the selected tab position.
     */
    private static final String STATE_TAB_INDEX = "tab_index";

    private OnFragmentInteractionListener mListener;

    private TrackGroupListAdapter mTrackGroupListAdapter;

    private TabLayout mTabLayout;

    private DB mDB;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDB = DB.getInstance(getContext());
        View view = inflater.inflate(R.layout.fragment_track_list, container, false);

        // The by-date adapter is the default and matches tab 0, which is also the only grouping in
        // tracks-only mode.
        mTrackGroupListAdapter = new TrackGroupListAdapterByDate(getContext());
        final ListView listView = view.findViewById(R.id.track_group_list_view);
        listView.setAdapter(mTrackGroupListAdapter);
        // The list shows empty_list_view whenever the adapter has no items.
        listView.setEmptyView(view.findViewById(R.id.empty_list_view));

        /* start intent on element click */
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView, View itemView, int position, long id) {
                TrackGroup trackGroup = (TrackGroup) mTrackGroupListAdapter.getItem(position);
                Intent intent = new Intent(getContext(), TrackGroupDetailsActivity.class);
                intent.putExtra(TrackGroupDetailsActivity.EXTRAS_GROUP, trackGroup);
                // Tells the details screen how the group was formed: 0 for the by-date adapter, 1
                // for any other adapter.
                intent.putExtra(TrackGroupDetailsActivity.EXTRAS_GROUP_TYPE, mTrackGroupListAdapter instanceof TrackGroupListAdapterByDate ? 0 : 1);
                startActivity(intent);
            }
        });

        // listener for handling long clicks on items
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View itemView, int position, long id) {
                final TrackGroup trackGroup = (TrackGroup) mTrackGroupListAdapter.getItem(position);

                final AlertDialog.Builder builder = new AlertDialog.Builder(getContext()).setPositiveButton(R.string.base_ja, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        for (Track track : trackGroup.getTracks()) {
                            // Tracks not yet SYNCED are removed from the DB; synced tracks are
                            // kept and saved with state DELETED. The state set after deleteTrack
                            // changes only the in-memory object.
                            if (track.state != Track.State.SYNCED) {
                                mDB.deleteTrack(track);
                                track.state = Track.State.DELETED;
                            } else {
                                track.state = Track.State.DELETED;
                                mDB.saveTrack(track);
                            }
                        }

                        // The group's track type is marked DELETED only while it is still NEW; a
                        // type in any other state is left as it is.
                        if (trackGroup.getType() != null && trackGroup.getType().state == TrackType.State.NEW) {
                            trackGroup.getType().state = TrackType.State.DELETED;
                            mDB.saveTrackType(trackGroup.getType());
                        }

                        // Reloads from the DB, so the deleted group leaves the list at once.
                        mTrackGroupListAdapter.refreshFromDB();
                    }
                }).setNegativeButton(R.string.base_nein, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        //nothing to do
                    }
                });

                builder.setTitle(R.string.trackGroupDetails_Löschen);

                // A group with a type names it in the question; a group without one shows its
                // date, formatted with the track_group_delete_trip resource as a SimpleDateFormat
                // pattern.
                if (trackGroup.getType() != null)    //by tracktype
                    builder.setMessage(getString(R.string.trackGroupList_möchten_sie_die_fahrt, trackGroup.getType().name));
                else    //by date
                    builder.setMessage(new SimpleDateFormat(getString(R.string.track_group_delete_trip)).format(trackGroup.getDate()));

                builder.show();

                // Returning true consumes the long press, so onItemClick does not also open the
                // details screen.
                return true;
            }
        });

        mTabLayout = view.findViewById(R.id.tabs);

        SharedPreferences prefs = Helper.getSharedPreferences(getContext());
        // In tracks-only mode no tabs are added and the layout is hidden, so the by-date adapter
        // stays in place and getSelectedTabPosition later returns -1.
        if (prefs.getBoolean("mode_tracks_only", true)) {
            mTabLayout.setVisibility(View.GONE);
        } else {
            // tab layout
            mTabLayout.addTab(mTabLayout.newTab().setText(R.string.tracks_tab_chronologisch));
            mTabLayout.addTab(mTabLayout.newTab().setText(R.string.tracks_tab_fahrtzweck));

            mTabLayout.setTabTextColors(ContextCompat.getColor(getContext(), R.color.defaultTextFg),
                    ContextCompat.getColor(getContext(), R.color.tabSelectedFg));
            // Switching tabs swaps in a new adapter of the matching type.
            mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // The field must be replaced, not just the list's adapter, because the click
                    // handlers and refreshes read mTrackGroupListAdapter.
                    if (tab.getPosition() == 0)
                        mTrackGroupListAdapter = new TrackGroupListAdapterByDate(getContext());
                    else
                        mTrackGroupListAdapter = new TrackGroupListAdapterByType(getContext());
                    listView.setAdapter(mTrackGroupListAdapter);
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });
        }

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            final int tabIndex = savedInstanceState.getInt(STATE_TAB_INDEX, 0);
            // The null check covers indexes with no tab: with no tabs the saved index is -1, and
            // getTabAt(-1) returns null, so nothing is selected.
            if (mTabLayout.getTabAt(tabIndex) != null)
                mTabLayout.getTabAt(tabIndex).select();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Needs mTabLayout, so onCreateView must have run before state is saved.
        outState.putInt(STATE_TAB_INDEX, mTabLayout.getSelectedTabPosition());
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on each resume, so changes made in the details screen appear on return.
        mTrackGroupListAdapter.refreshFromDB();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(NetworkSyncDoneEvent event) {
        // Delivered on the main thread; refreshes whichever adapter is current after a network
        // sync.
        mTrackGroupListAdapter.refreshFromDB();
    }
}
