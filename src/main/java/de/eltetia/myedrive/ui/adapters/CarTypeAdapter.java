/*
 * Supplies spinner rows for every CarType constant except MEDIUM, in declaration order, each row
 * showing the text from translateCarType.
 */
package de.eltetia.myedrive.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.eltetia.myedrive.R;
import de.eltetia.myedrive.models.CarType;

public class CarTypeAdapter extends BaseAdapter {
  private final String TAG = getClass().getSimpleName();

  private Context mContext;

  private CarType[] mTypes;

  public CarTypeAdapter(Context context) {
    mContext = context;
    CarType[] types = CarType.values();
    // Sized one less than the number of constants, so the loop below fills it exactly only when
    // MEDIUM occurs once among the values.
    mTypes = new CarType[types.length - 1];

    int i = 0;
    for (CarType type : types) {
      // Skipped constants do not advance i, so the kept ones are packed from index 0 without gaps
      // and spinner position p is mTypes[p].
      if (!type.equals(CarType.MEDIUM)) {
        mTypes[i] = type;
        i++;
      }
    }
  }

  @Override
  public int getCount() {
    return mTypes.length;
  }

  @Override
  public Object getItem(int position) {
    return mTypes[position];
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = convertView;
    if (view == null) {
      LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      view = inflater.inflate(R.layout.spinner_list_item, null);
    }
    TextView type = view.findViewById(R.id.text);
    type.setText(mTypes[position].translateCarType(mContext));
    return view;
  }

}
