/*
 * Shows one row per track group from findAndGroupTracksByType, headed by the type name, with track
 * count, average distance, average state of charge and sync state. Deleted types and empty groups
 * render as null_item; other rows reuse a recycled view when it has the track group layout.
 */
package de.eltetia.myedrive.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.eltetia.myedrive.Helper;
import de.eltetia.myedrive.R;
import de.eltetia.myedrive.models.Track;
import de.eltetia.myedrive.models.TrackGroup;
import de.eltetia.myedrive.models.TrackType;

import java.util.Locale;

public class TrackGroupListAdapterByType extends TrackGroupListAdapter {

  public TrackGroupListAdapterByType(Context context) {
    super(context);
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup vg) {
    View view = null;
    final TrackGroup group = mTrackGroups.get(position);
    LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    if ((group.getType() != null && group.getType().state == TrackType.State.DELETED) || group.getTrackCount() < 1) {
      view = inflater.inflate(R.layout.null_item, null);
    } else {
      // A recycled null_item row has none of the views below, so it is not reused.
      if (convertView == null || convertView.findViewById(R.id.heading) == null) {
        convertView = inflater.inflate(R.layout.list_item_track_group, null);
      }
      view = convertView;

      TextView heading = view.findViewById(R.id.heading);
      TextView sub1 = view.findViewById(R.id.sub1);
      TextView sub2 = view.findViewById(R.id.sub2);
      TextView socEnd = view.findViewById(R.id.soc_end);
      ImageView syncState = view.findViewById(R.id.sync_state);
      ImageView batteryIcon = view.findViewById(R.id.battery_icon);

      if (group.getTrackCount() == 1) {
        sub1.setText(group.getTrackCount() + " " + mContext.getString(R.string.trackGroupList_fahrt));
      } else {
        sub1.setText(group.getTrackCount() + " " + mContext.getString(R.string.trackGroupList_fahrten));
      }
      // Average distance is in meters, so 8000 shows as Ø 8.0 km.
      sub2.setText(String.format(Locale.getDefault(), "\u00d8 %.1f km", group.getAverageDistance() / 1000.0f));
      // A group without a type shows NULL and a type without a name shows EMPTY, so the heading is
      // never set to null.
      heading.setText((group.getType() == null) ? "NULL" : (group.getType().name == null) ? "EMPTY" :
          group.getType().name);
      float averageSOC = group.getSocEndAvg();
      // Below zero means unknown and shows --; values up to 20 get the warning tint and values
      // above 20 the normal indicator color, so 20.0 still counts as a warning.
      if (averageSOC >= 0) {
        socEnd.setText(Helper.formatSocEnd(averageSOC));
        if (averageSOC <= 20.0f) {
          Helper.colorize(mContext, batteryIcon.getDrawable(), R.color.batteryLowWarningFg);
        } else {
          Helper.colorize(mContext, batteryIcon.getDrawable(), R.color.batteryIndicatorFg);
        }
      } else {
        socEnd.setText("--");
      }

      // Every row sets one of the two icons, so a reused row never keeps the previous group's
      // icon.
      if (group.getState().equals(Track.State.SYNCED)) {
        syncState.setImageResource(R.drawable.ic_cloud_on);
      } else {
        syncState.setImageResource(R.drawable.ic_cloud_off);
      }
    }
    return view;
  }

  @Override
  public void refreshFromDB() {
    this.mTrackGroups = mDb.findAndGroupTracksByType(mContext);
    notifyDataSetChanged();
  }

}
