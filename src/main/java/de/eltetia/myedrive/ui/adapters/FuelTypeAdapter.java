/*
 * Builds spinner entries from every FuelType constant except DIESEL, GASOLINE and HYBRID, keeping
 * declaration order, and renders each with translateFuelTyp into a spinner_list_item row.
 */
package de.eltetia.myedrive.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.eltetia.myedrive.R;
import de.eltetia.myedrive.models.FuelType;

import java.util.ArrayList;

public class FuelTypeAdapter extends BaseAdapter {
  private final String TAG = getClass().getSimpleName();

  private Context mContext;

  private ArrayList<FuelType> mTypes = new ArrayList<>();

  public FuelTypeAdapter(Context context) {
    mContext = context;
    FuelType[] types = FuelType.values();

    for (FuelType type : types) {
      // Three constants are dropped, so a spinner position does not match the constant's ordinal;
      // the selected type should be read through getItem rather than FuelType.values().
      if (!(type.equals(FuelType.DIESEL) || type.equals(FuelType.GASOLINE)
          || type.equals(FuelType.HYBRID))) {
        mTypes.add(type);
      }
    }
  }

  @Override
  public int getCount() {
    return mTypes.size();
  }

  @Override
  public Object getItem(int position) {
    return mTypes.get(position);
  }

  @Override
  public long  getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = convertView;
    // A recycled row is taken as is and only its text is overwritten.
    if (view == null) {
      LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      view = inflater.inflate(R.layout.spinner_list_item, null);
    }
    TextView type = view.findViewById(R.id.text);
    type.setText(mTypes.get(position).translateFuelTyp(mContext));
    return view;
  }

}
