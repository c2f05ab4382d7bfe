/*
 * Fills a string spinner with the names of the track types returned by findTrackTypes(true), so
 * position p is the name of the p-th returned type.
 */
package de.eltetia.myedrive.ui.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import de.eltetia.myedrive.db.DB;
import de.eltetia.myedrive.models.TrackType;

import java.util.List;

public class TrackTypeAdapter extends ArrayAdapter<String> {

  public TrackTypeAdapter(Context context, int textViewResourceId) {
    super(context, textViewResourceId);

    DB db = DB.getInstance(context);
    List<TrackType> types = db.findTrackTypes(true);

    for(TrackType type : types) {
      add(type.name);
    }
  }
}
