/*
 * Holds track groups loaded through DB for a list; subclasses fill mTrackGroups in refreshFromDB
 * and draw the rows, while count, item and id come from here.
 */
package de.eltetia.myedrive.ui.adapters;

import android.content.Context;
import android.widget.BaseAdapter;

import de.eltetia.myedrive.db.DB;
import de.eltetia.myedrive.models.TrackGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class TrackGroupListAdapter extends BaseAdapter {

  protected List<TrackGroup> mTrackGroups = new ArrayList<>();
  protected Context mContext;
  protected DB mDb;

  public TrackGroupListAdapter(Context context) {
    mContext = context;
    mDb = DB.getInstance(context);
    // Runs during construction, before any subclass field initializers, so subclass
    // implementations must not depend on them.
    refreshFromDB();
  }

  @Override
  public int getCount() {
    return mTrackGroups.size();
  }

  @Override
  public Object getItem(int position) {
    return mTrackGroups.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  public abstract void refreshFromDB();

}
