/*
 * Lists individual tracks given by the caller, each row showing relative start time, duration with
 * average speed, distance, final state of charge and whether the route was recorded by GPS. Before
 * drawing, each track passes through sanitizeTrack, which fills missing start and end times with
 * the zero epoch date that getView then shows as --. Tracks whose type or own state is deleted
 * render as null_item. refreshFromDB reloads every held track from DB by uuid.
 */
package de.eltetia.myedrive.ui.adapters;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.eltetia.myedrive.Helper;
import de.eltetia.myedrive.R;
import de.eltetia.myedrive.db.DB;
import de.eltetia.myedrive.models.Track;
import de.eltetia.myedrive.models.TrackType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TrackListAdapter extends BaseAdapter {
  private final String TAG = getClass().getSimpleName();

  /**
   * Context
   */
  private Context mContext;

  /**
   * Track-Liste
   */
  private List<Track> mTracks;

  /**
   * Datenbank
   */
  private DB mDb;

  /**
   * Holds the passed list reference, so later changes the caller makes to that list appear on the
   * next redraw.
   */
  public TrackListAdapter(List<Track> tracks, Context context) {
    mContext = context;
    mDb = DB.getInstance(context);

    mTracks = tracks;
  }

  /**
   * Returns the held list itself, so changes to it affect the adapter until refreshFromDB swaps in
   * a new list.
   */
  public List<Track> getTracks() {
    return mTracks;
  }

  @Override
  public int getCount() {
    return mTracks.size();
  }

  @Override
  public Object getItem(int index) {
    return mTracks.get(index);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    View view = null;
    final Track track = mTracks.get(position);

    // Track auf Bereinigungen untersuchen.
    sanitizeTrack(track);

    LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Either a deleted type or a deleted track yields the empty null_item row; only tracks passing
    // both checks get the full layout.
    if ((track.type != null && track.type.state == TrackType.State.DELETED) ||
        track.state == Track.State.DELETED) {
      view = inflater.inflate(R.layout.null_item, null);
    } else {
      // A recycled null_item row has none of the views below, so it is not reused.
      if (convertView == null || convertView.findViewById(R.id.start_time) == null) {
        view = inflater.inflate(R.layout.list_item_track, null);
      } else {
        view = convertView;
      }

      TextView startTime = view.findViewById(R.id.start_time);
      TextView duration = view.findViewById(R.id.duration);
      TextView distance = view.findViewById(R.id.distance);
      TextView socEnd = view.findViewById(R.id.soc_end);
      ImageView batteryIcon = view.findViewById(R.id.battery_icon);

      ImageView routeIndicator = view.findViewById(R.id.route);

      if (!track.route.isGPS()) {
        // Nicht per GPS aufgezeichneter Track wird durch Symbol markiert
        routeIndicator.setVisibility(View.VISIBLE);
      } else {
        // GPS-Track hat keine Markierung
        routeIndicator.setVisibility(View.GONE);
      }

      // Zero means the time was missing and replaced in sanitizeTrack; otherwise the text is
      // relative with minute resolution, and times older than a week switch to an absolute date
      // and time.
      CharSequence startTimeStr = track.startTime.getTime() == 0 ? "--" : DateUtils.getRelativeDateTimeString(mContext,
          track.startTime.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0);
      String durationStr;
      if (track.startTime.getTime() == 0 || track.endTime.getTime() == 0) {
        durationStr = "--";
      } else {
        long trackDuration = track.endTime.getTime() - track.startTime.getTime();
        int avgSpeed = Math.round(track.getAverageSpeed());
        durationStr = getTimeSpanString(trackDuration) + ", \u00f8 " + avgSpeed + " km/h";
      }
      String distanceStr = String.format(Locale.getDefault(), "%.1f km", track.getDistance() / 1000.0f);

      startTime.setText(startTimeStr);
      duration.setText(durationStr);
      distance.setText(distanceStr);
      // Negative means unknown and shows --; 20 or less is tinted as a battery warning.
      if (track.socEnd >= 0) {
        socEnd.setText(Helper.formatSocEnd(track.socEnd));
        if (track.socEnd <= 20.0f) {
          Helper.colorize(mContext, batteryIcon.getDrawable(), R.color.batteryLowWarningFg);
        } else {
          Helper.colorize(mContext, batteryIcon.getDrawable(), R.color.batteryIndicatorFg);
        }
      } else {
        socEnd.setText("--");
      }
    }
    return view;
  }

  /**
   * Bereinigung am Track durchführen und ggf. Warnung ausgeben.
   */
  private void sanitizeTrack(Track track){
    // RECORDING is only logged; the track stays in the list and is drawn like a finished one.
    if(track.state == Track.State.RECORDING){
      Log.w(TAG,"Track has invalid state. Track: "+track.uuid);
    }
    if(track.startTime == null){
      Log.w(TAG,"Track has no start time. Track: "+track.uuid);
      // Epoch zero is the marker getView checks to print -- instead of a time; it is written into
      // the shared Track object, so it stays for later redraws and for other holders of the same
      // track.
      track.startTime = new Date(0L);
    }
    if(track.endTime == null) {
      Log.w(TAG, "Track has no end time. Track: " + track.uuid);
      track.endTime = new Date(0L);
    }
  }

  private String getTimeSpanString(long duration) {
    // Fractions of a minute are cut off: 5400000 ms gives 90 minutes, shown as 1 hour and 30
    // minutes; 59 minutes or less use the minutes-only string.
    int minutes = (int) (duration / 60000);
    String result;
    if (minutes < 60) {
      result = mContext.getString(R.string.tracks_track_duration_minutes, minutes);
    } else {
      int hours = minutes / 60;
      minutes = (minutes % 60);
      result = mContext.getString(R.string.tracks_track_duration_hours, hours, minutes);
    }
    return result;
  }

  /**
   * Führt einen Datenbank-Refresh durch, um Änderungen auf die verwalteten Tracks anzuwenden
   */
  public void refreshFromDB() {
    // Reloads each track by uuid, keeping order, then replaces the list. Tracks no longer in the
    // database are left out. A list obtained earlier via getTracks keeps the old objects.
    List<Track> tracks = new ArrayList<>();
    for (Track workingTrack : mTracks) {
      // One database lookup per held track, so the cost grows with the list length.
      Track track = mDb.findTrackById(workingTrack.uuid, mContext);
      if (track != null)
        tracks.add(track);
    }
    mTracks = tracks;
    notifyDataSetChanged();
  }
}
