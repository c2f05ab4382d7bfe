/*
 * Offers five localized period labels in a fixed order, from trackType_pro_jahr at position 0 to
 * tracktype_pro_tag at position 4; code reading the selection depends on that order.
 */
package de.eltetia.myedrive.ui.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import de.eltetia.myedrive.R;

public class TrackTypeMultiplierAdapter extends ArrayAdapter<String> {

  public TrackTypeMultiplierAdapter(Context context, int textViewResourceId) {
    super(context, textViewResourceId);
    add(context.getString(R.string.trackType_pro_jahr));
    add(context.getString(R.string.trackType_pro_Monat));
    add(context.getString(R.string.trackType_pro_woche));
    add(context.getString(R.string.trackType_pro_arbeitstag));
    add(context.getString(R.string.tracktype_pro_tag));
  }

}
