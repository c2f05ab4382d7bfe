package de.eltetia.myedrive.ui.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import de.eltetia.myedrive.R;
import de.eltetia.myedrive.models.CarType;
import de.eltetia.myedrive.models.FuelType;
import de.eltetia.myedrive.ui.OnFragmentInteractionListener;
import de.eltetia.myedrive.ui.adapters.CarListAdapter;
import de.eltetia.myedrive.ui.adapters.CarTypeAdapter;
import de.eltetia.myedrive.ui.adapters.FuelTypeAdapter;

/**
 * Second quick-check screen: the car list, filtered by class and drive. A tap on a car asks the
 * host to show its summary.
 */
public class QuickCheck2Fragment extends Fragment {
    /**
     * Set in onAttach and cleared in onDetach; the row click uses it unchecked.
     */
    private OnFragmentInteractionListener mListener;

    public QuickCheck2Fragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_quick_check_2, container, false);

        // A new adapter per view, so it reads the distance and consumption just set on page 1.
        final CarListAdapter carListAdapter = new CarListAdapter(getContext());
        ListView carList = v.findViewById(R.id.car_list);
        carList.setAdapter(carListAdapter);
        // The list has no headers, so the clicked position is the adapter position passed to
        // getUuid.
        carList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The car is passed as a query parameter, so the next page gets it from the URI
                // alone.
                Uri uri = new Uri.Builder()
                        .scheme("action")
                        .authority("show")
                        .appendPath("QuickCheck3")
                        .appendQueryParameter("uuid", carListAdapter.getUuid(position))
                        .build();

                mListener.onFragmentInteraction(uri);
            }
        });

        Spinner carTypeFilter = v.findViewById(R.id.car_type_filter);
        carTypeFilter.setAdapter(new CarTypeAdapter(getContext()));
        // A Spinner also reports its initial selection through this listener, so the adapter
        // receives the first entry as filter without a user action.
        carTypeFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The cast relies on CarTypeAdapter holding CarType items.
                carListAdapter.setFilter((CarType) parent.getItemAtPosition(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // nothing to do here
            }
        });

        Spinner fuelTypeFilter = v.findViewById(R.id.fuel_type_filter);
        fuelTypeFilter.setAdapter(new FuelTypeAdapter(getContext()));
        fuelTypeFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The cast relies on FuelTypeAdapter holding FuelType items.
                carListAdapter.setFilter((FuelType) parent.getItemAtPosition(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // nothing to do here
            }
        });

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host contract is enforced here; the row click relies on it.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
}
