/*
 * Shows one row per track group as loaded by findAndGroupTracksByDate, headed by the group's date,
 * with its track count, total distance, state of charge value and sync state. Groups whose type is
 * deleted or that hold no tracks get an empty null_item row instead.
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

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class TrackGroupListAdapterByDate extends TrackGroupListAdapter {

  /**
   * Weekday name followed by day.month.year, with names in the default locale that applies when
   * the adapter is built.
   */
  private DateFormat dateFormat = new SimpleDateFormat("EEEE, dd.MM.yyyy", Locale.getDefault());

  public TrackGroupListAdapterByDate(Context context) {
    super(context);
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup vg) {
    // Each call inflates a new row, so a recycled view from the other layout never needs checking.
    View view = null;
    final TrackGroup group = mTrackGroups.get(position);
    LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    if ((group.getType() != null && group.getType().state == TrackType.State.DELETED) || group.getTrackCount() < 1) {
      view = inflater.inflate(R.layout.null_item, null);
    } else {
      view = inflater.inflate(R.layout.list_item_track_group, null);

      TextView heading = view.findViewById(R.id.heading);
      TextView sub1 = view.findViewById(R.id.sub1);
      TextView sub2 = view.findViewById(R.id.sub2);
      TextView socEnd = view.findViewById(R.id.soc_end);
      ImageView syncState = view.findViewById(R.id.sync_state);
      ImageView batteryIcon = view.findViewById(R.id.battery_icon);

      String dateText = dateFormat.format(group.getDate());
      if (group.getTrackCount() == 1) {
        sub1.setText(group.getTrackCount() + " " + mContext.getString(R.string.trackGroupList_fahrt));
      } else {
        sub1.setText(group.getTrackCount() + " " + mContext.getString(R.string.trackGroupList_fahrten));
      }
      // Distance is in meters: 12345 becomes 12.3 km, with the decimal separator of the default
      // locale.
      sub2.setText(String.format(Locale.getDefault(), "%.1f km", group.getDistance() / 1000.0f));
      heading.setText(dateText);
      float totalSocEnd = group.getSocEndSum();
      // A negative value means no state of charge is known and shows --; 20 or less tints the
      // battery icon with the warning color.
      if (totalSocEnd >= 0) {
        socEnd.setText(Helper.formatSocEnd(totalSocEnd));
        if (totalSocEnd <= 20.0f) {
          Helper.colorize(mContext, batteryIcon.getDrawable(), R.color.batteryLowWarningFg);
        } else {
          Helper.colorize(mContext, batteryIcon.getDrawable(), R.color.batteryIndicatorFg);
        }
      } else {
        socEnd.setText("--");
      }

      // The cloud icon is on only for SYNCED; any other group state shows it off.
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
    this.mTrackGroups = mDb.findAndGroupTracksByDate(mContext);
    notifyDataSetChanged();
  }

}
