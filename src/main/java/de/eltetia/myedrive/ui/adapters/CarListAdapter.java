package de.eltetia.myedrive.ui.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.eltetia.myedrive.CarDb;
import de.eltetia.myedrive.Helper;
import de.eltetia.myedrive.QuickCheckHelper;
import de.eltetia.myedrive.R;
import de.eltetia.myedrive.models.Car;
import de.eltetia.myedrive.models.CarType;
import de.eltetia.myedrive.models.FuelType;

import java.util.ArrayList;
import java.util.List;

/**
 * Listenadapter für Fahrzeugliste. Zeigt Marke, Modell, Energieträger und Klimavorteil abhängig
 * von der aktuellen Konfiguration für Kilometer und Benzinverbrauch an.
 */
public class CarListAdapter extends BaseAdapter {
  private final String TAG = getClass().getSimpleName();

  /**
   * Interner Context
   */
  private Context mContext;

  /**
   * Die aktuell per Filter gefilterte Liste
   */
  private List<Car> mFilteredCars;

  /**
   * Komplette Liste
   */
  private List<Car> mCars = new ArrayList<>();

  /**
   * Fahrzeugtyp, nach dem gefiltert wird
   */
  private CarType mCarType = CarType.ALL;

  /**
   * Energietyp, nach dem gefiltert wird
   */
  private FuelType mFuelType = FuelType.ALL;

  /**
   * Aktuelles Fahrzeug-UUID
   */
  private String mCurrentCarUUID;

  /**
   * Aktuelle Kilometer-Einstellung
   */
  private int mCurrentDistance;

  /**
   * Aktueller Benzinverbrauch
   */
  private float mCurrentConsumption;

  /**
   * Aktueller Energieträger
   */
  private FuelType mCurrentFuelType;

  /**
   * Reads the selected car and the distance, consumption and fuel settings once. Later changes to
   * the preferences show only in a newly created adapter.
   */
  public CarListAdapter(Context context) {
    mContext = context;
    CarDb db = CarDb.getInstance(context);
    mCars = db.getCars();
    // Until a filter is set, the filtered list is the same list object as the full list. setFilter
    // replaces it with a new list.
    mFilteredCars = mCars;

    // Hole Konfiguration zur Kilometer-Anzahl und Verbrauch
    SharedPreferences preferences = Helper.getSharedPreferences(context);
    // The defaults apply when a key was never stored: 30000 distance, 5.0 consumption and the fuel
    // string "Benzin".
    int distance = preferences.getInt("distance", 30000);
    float consumption = preferences.getFloat("consumption2", 5.0f);
    String fuelTypeString = preferences.getString("fuel_type2", "Benzin");
    String currentCarUuid = preferences.getString("selected_car", null);

    mCurrentCarUUID = currentCarUuid;
    mCurrentDistance = distance;
    mCurrentConsumption = consumption;
    mCurrentFuelType = FuelType.fromString(fuelTypeString);
  }

  @Override
  public int getCount() {
    return mFilteredCars.size();
  }

  @Override
  public Object getItem(int position) {
    return mFilteredCars.get(position);
  }

  @Override
  public long getItemId(int position) {
    // The id is the position in the filtered list, so it changes whenever a filter changes.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = convertView;
    if (view == null) {
      LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      view = inflater.inflate(R.layout.list_item_car, null);
    }
    TextView name = view.findViewById(R.id.name);
    TextView subName = view.findViewById(R.id.sub_name);
    TextView type = view.findViewById(R.id.type);
    TextView savings = view.findViewById(R.id.savings);
    Car car = mFilteredCars.get(position);

    // Unterscheide eventuelles markiertes Fahrzeug von nicht-markierten Fahrzeugen
    if (mCurrentCarUUID != null && mCurrentCarUUID.equals(car.uuid)) {
      // Both branches set the color because a recycled row may still carry the highlight. A null
      // selected UUID highlights no row.
      view.setBackgroundColor(parent.getResources().getColor(R.color.listItemSelectedBg));
    } else {
      view.setBackgroundColor(parent.getResources().getColor(R.color.listItemDefaultBg));
    }

    name.setText(car.name);
    // Visibility is set in both branches for the same recycling reason. car.subName must not be
    // null.
    if (car.subName.isEmpty()) {
      subName.setVisibility(View.GONE);
    } else {
      subName.setVisibility(View.VISIBLE);
      subName.setText(car.subName);
    }
    subName.setText(car.subName);
    type.setText(car.engineType.translateFuelTyp(mContext));
    // Berechnet die Klimadifferenz zwischen gegebenem Fahrzeug und aktueller Konfiguration
    savings.setText(mContext.getString(R.string.quick_car_klimavorteil) + " "
        + QuickCheckHelper.calculateSavingsAsString(car, mCurrentDistance, mCurrentConsumption,
        mCurrentFuelType));
    return view;
  }

  /**
   * Gibt die UUID zur gegeben Position zurück
   * @param index Index
   * @return uuid
   */
  public String getUuid(int index) {
    // index counts in the filtered list, not the full list.
    Car car = mFilteredCars.get(index);
    return car.uuid;
  }

  /**
   * Setzt den übergebenen Filter
   * @param carType Fahrzeugtyp
   */
  public void setFilter(CarType carType) {
    mCarType = carType;
    updateFilteredList();
  } 

  /**
   * Setzt den übergebenen Filter
   * @param fuelType Energietyp
   */
  public void setFilter(FuelType fuelType) {
    mFuelType = fuelType;
    updateFilteredList();
  }

  /**
   * Erzeugt eine neue gefilterte Liste nach aktuellen Filtereinstellungen
   */
  private void updateFilteredList() {
    // Rebuilds from the full list, so a new filter never narrows an earlier result. Type and fuel
    // filters must both match, and ALL lets every car pass that criterion.
    mFilteredCars = new ArrayList<>();
    for (Car car : mCars) {
      if (mCarType.equals(CarType.ALL) || mCarType.equals(car.classification)) {
        if (mFuelType.equals(FuelType.ALL) || mFuelType.equals(car.engineType)) {
          mFilteredCars.add(car);
        }
      }
    }
    notifyDataSetChanged();
  }
}
