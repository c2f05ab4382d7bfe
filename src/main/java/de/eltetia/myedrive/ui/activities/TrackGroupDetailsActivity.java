/*
 * Shows one TrackGroup from the launching intent as a map of polylines above a list with a header
 * row and one row per track. The map loads asynchronously; once ready it draws the whole group,
 * and tapping the header or a track redraws it through a background task that reads waypoints from
 * DB. Long-pressing a track opens a confirm dialog or a details dialog, depending on a preference,
 * and deleting either removes the track from DB or saves it marked DELETED. The activity closes
 * when no undeleted track is left, and sync-done events reload the list while the activity is
 * started.
 */
package de.eltetia.myedrive.ui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import de.eltetia.myedrive.Helper;
import de.eltetia.myedrive.R;
import de.eltetia.myedrive.db.DB;
import de.eltetia.myedrive.events.NetworkSyncDoneEvent;
import de.eltetia.myedrive.models.Track;
import de.eltetia.myedrive.models.TrackGroup;
import de.eltetia.myedrive.models.WayPoint;
import de.eltetia.myedrive.ui.adapters.TrackListAdapter;
import de.eltetia.myedrive.ui.dialogs.TrackDetailsDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TrackGroupDetailsActivity extends BaseActivity implements OnMapReadyCallback {

    /**
     * Intent keys: the group must be a serialized TrackGroup, and the group type an int where 0
     * and 1 pick the header style.
     */
    public final static String EXTRAS_GROUP = "group";
    public final static String EXTRAS_GROUP_TYPE = "group_type";
    private TrackGroup mGroup;

    private DB mDB;
    private GoogleMap mMap;

    private ProgressBar mProgressSpinner;
    private View mNoWaypointsOverlay;
    private TrackListAdapter mTrackListAdapter;

    @Override
    public View createAndAddContent(ViewGroup parentLayout, Bundle savedInstanceState) {
        mDB = DB.getInstance(this);

        Intent intent = getIntent();
        mGroup = (TrackGroup) intent.getSerializableExtra(EXTRAS_GROUP);
        // A missing type defaults to 0, the date-style header.
        int groupType = intent.getIntExtra(EXTRAS_GROUP_TYPE, 0);

        View v = getLayoutInflater().inflate(R.layout.activity_track_group_details, parentLayout);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // mMap stays null until onMapReady runs, so list taps made before that do not draw
        // anything.
        mapFragment.getMapAsync(TrackGroupDetailsActivity.this);

        mTrackListAdapter = new TrackListAdapter(mGroup.getTracks(), this);
        ListView lvTracks = v.findViewById(R.id.track_list);
        // The header is added before the adapter is set, and the list counts it as position 0;
        // track rows therefore map to adapter index position - 1, so position 3 is the third
        // track.
        lvTracks.addHeaderView(createHeaderView(groupType));
        lvTracks.setAdapter(mTrackListAdapter);
        lvTracks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the header redraws all tracks of the group; tapping a row draws only
                // that track.
                if (position == 0) {
                    if (mMap != null)
                        new DrawPolylineAndZoom().execute(mGroup);
                }
                else {
                    Track track = (Track) mTrackListAdapter.getItem(position - 1);

                    if (mMap != null)
                        new DrawPolylineAndZoom().execute(track);
                }
            }
        });
        lvTracks.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning false for the header leaves its long press unhandled.
                if (position == 0)
                    return false;

                final Track track = (Track) mTrackListAdapter.getItem(position - 1);

                SharedPreferences prefs = Helper.getSharedPreferences(TrackGroupDetailsActivity.this.getBaseContext());
                // The default, true, gives a plain yes/no delete prompt; false opens
                // TrackDetailsDialog, whose non-delete finish refreshes the list to show edits
                // made in it.
                boolean tracksOnly = prefs.getBoolean("mode_tracks_only", true);
                if (tracksOnly) {
                    // The message is the date pattern from the string resource applied to the
                    // track's start time.
                    new AlertDialog.Builder(TrackGroupDetailsActivity.this)
                            .setMessage(new SimpleDateFormat(getString(R.string.track_group_delete_trip)).format(track.startTime))
                            .setPositiveButton(R.string.trackGroupDetails_ja, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    deleteTrack(track);
                                }
                            })
                            .setNegativeButton(R.string.trackGroupDetails_nein, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setTitle(R.string.trackGroupDetails_Löschen)
                            .show();
                } else {
                    TrackDetailsDialog dialog = TrackDetailsDialog.newInstance(track);
                    dialog.setListener(new TrackDetailsDialog.DetailsListener() {
                        @Override
                        public void onFinish(boolean delete) {
                            if (delete)
                                deleteTrack(track);
                            else
                                mTrackListAdapter.notifyDataSetChanged();
                        }
                    });
                    // This dialog is shown through the platform fragment manager, not the support
                    // one.
                    dialog.show(getFragmentManager(), TrackGroupDetailsActivity.class.getSimpleName());
                }

                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });

        mProgressSpinner = v.findViewById(R.id.progress_spinner);
        mNoWaypointsOverlay = v.findViewById(R.id.no_waypoints_overlay);

        return v;
    }

	/**
	 * Tracks not yet synced are removed from DB outright; synced ones are saved with state
	 * DELETED, so their row stays in DB.
	 */
	private void deleteTrack(Track track) {
		// if not yet synced, just delete from database
		if (track.state != Track.State.SYNCED) {
			mDB.deleteTrack(track);
            // The in-memory state is set in both branches because the count below reads it from
            // the adapter's objects.
            track.state = Track.State.DELETED;
		} else {
            track.state = Track.State.DELETED;
            mDB.saveTrack(track);
        }

		// The deleted track stays in the adapter's list and is skipped only by its state. Example:
		// 3 tracks with one deleted gives 2 left, so the list is refreshed; deleting the last one
		// gives 0 and closes the activity.
		int tracksLeft = 0;
		for (Track currTrack : mTrackListAdapter.getTracks())
			if (currTrack.state != Track.State.DELETED)
				tracksLeft++;

		// if last track deleted, close this activity
		if (tracksLeft < 1)
			finish();
		// else just refresh list
		else
			mTrackListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registration is bounded by onStart and onStop, and the subscriber below is called on the
		// main thread.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(NetworkSyncDoneEvent event) {
		// update list when changes are made
		mTrackListAdapter.refreshFromDB();
	}

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // read configuration mode
        int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (currentNightMode == Configuration.UI_MODE_NIGHT_YES) {
            // You are in night mode

            try {
                // Customise the styling of the base map using a JSON object defined
                // in a raw resource file.
                boolean success = mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.night_map_style));

                // setMapStyle returns false when the style could not be parsed; the map then keeps
                // its default look.
                if (!success)
                    Log.e("TrackGroup", "Style parsing failed.");
            } catch (Resources.NotFoundException e) {
                Log.e("TrackGroup", "Can't find style. Error: ", e);
            }
        }

        // The first drawing always shows the whole group.
        new DrawPolylineAndZoom().execute(mGroup);
    }

    /**
     * Takes one Track or one TrackGroup. A Track yields one waypoint list, a group one list per
     * track, and any other argument an empty result, which shows the no-waypoints overlay.
     */
    private class DrawPolylineAndZoom extends AsyncTask<Object, Void, List<List<WayPoint>>> {

        @Override
        protected List<List<WayPoint>> doInBackground(Object... params) {
            List<List<WayPoint>> allTrackWayPoints = new ArrayList<>();
            // create polyline for track
            if (params[0] instanceof Track) {
                Track track = (Track) params[0];
                List<WayPoint> wayPoints = mDB.findWayPoints(track, false);

                allTrackWayPoints.add(wayPoints);
            }
            // create polyline for group
            else if (params[0]instanceof TrackGroup) {
                TrackGroup group = (TrackGroup) params[0];

                for (Track track : group.getTracks()) {
                    List<WayPoint> wayPoints = mDB.findWayPoints(track, false);
                    allTrackWayPoints.add(wayPoints);
                }
            }

            return allTrackWayPoints;
        }

        @Override
        protected void onPreExecute() {
            mProgressSpinner.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(List<List<WayPoint>> allTrackWayPoints) {
            // Earlier polylines are cleared and both overlays reset before the new result is
            // judged.
            mMap.clear();
            mProgressSpinner.setVisibility(View.GONE);
            mNoWaypointsOverlay.setVisibility(View.GONE);

            // The outer list is empty only for an argument of another type or a group without
            // tracks.
            if (allTrackWayPoints.isEmpty()) {
                mNoWaypointsOverlay.setVisibility(View.VISIBLE);
                return;
            }

            // Stays true only if every track's list is empty; one non-empty track is enough to
            // draw.
            boolean isEmpty = true;
            for (List<WayPoint> trackWayPoints : allTrackWayPoints) {
                if (!trackWayPoints.isEmpty())
                    isEmpty = false;
            }

            if (isEmpty) {
                mNoWaypointsOverlay.setVisibility(View.VISIBLE);
                return;
            }

            // One bounds builder spans all tracks, so the camera fits every drawn line. At least
            // one point is known to exist here, which LatLngBounds.Builder.build needs.
            LatLngBounds.Builder b = new LatLngBounds.Builder();
            for (List<WayPoint> trackWayPoints : allTrackWayPoints) {
                PolylineOptions polylineOptions = new PolylineOptions();
                for (WayPoint wayPoint : trackWayPoints) {
                    LatLng latlng = new LatLng(wayPoint.latitude, wayPoint.longitude);
                    polylineOptions.add(latlng);
                    b.include(latlng);
                }

                mMap.addPolyline(polylineOptions);
            }

            LatLngBounds bounds = b.build();
            // 20 is the padding in pixels between the fitted bounds and the map edge.
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 20);
            mMap.animateCamera(cu);

        }
    }

    private View createHeaderView(int groupType) {
        // Inflated without a parent because ListView.addHeaderView attaches it itself.
        View header = getLayoutInflater().inflate(R.layout.list_header_track, null);

        TextView tvHeading = header.findViewById(R.id.heading);
        TextView tvLabel = header.findViewById(R.id.label);

        String headingText;
        String labelText;
        // 0: tracks bundled by day, 1: tracks merged by type
        if (groupType == 0) {
            SimpleDateFormat formatter = new SimpleDateFormat("EEEE, dd.MM.yyyy", Locale.getDefault());
            headingText = formatter.format(mGroup.getDate());
            // The distance is divided by 1000 before formatting, so 12345 is shown as 12.345 in
            // the string's format.
            labelText = String.format(Locale.getDefault(), getString(R.string.trackGroupDetails_tagesfahrleistung_format), mGroup.getDistance() / 1000f);
        } else if (groupType == 1) {
            headingText = mGroup.getType().name;
            labelText = String.format(Locale.getDefault(), getString(R.string.trackGroupDetails_durchschnitt_strecklaenge), calculateAverageDistance(mGroup) / 1000f);
        } else {
            headingText = getString(R.string.base_platzhalter);
            labelText = getString(R.string.base_platzhalter);
        }

        tvHeading.setText(headingText);
        tvLabel.setText(labelText);

        return header;
    }

    /**
     * Sums track distances as floats and rounds the mean to an int: 1000 and 2500 give 1750. A
     * group with no tracks divides 0 by 0, giving NaN, which Math.round turns into 0.
     */
    private int calculateAverageDistance(TrackGroup group) {
        float totalDistance = 0f;
        for (Track t : group.getTracks())
            totalDistance += t.getDistance();
        return Math.round(totalDistance / group.getTracks().size());
    }
}
