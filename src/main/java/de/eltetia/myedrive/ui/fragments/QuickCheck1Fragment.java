package de.eltetia.myedrive.ui.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.eltetia.myedrive.Helper;
import de.eltetia.myedrive.R;
import de.eltetia.myedrive.models.FuelType;
import de.eltetia.myedrive.ui.OnFragmentInteractionListener;
import de.eltetia.myedrive.ui.OnSeekBarChangeAdapter;

import java.util.Locale;

/**
 * First quick-check screen: yearly distance, fuel type and consumption of the current car. Every
 * change is stored at once under "distance" (int), "fuel_type2" (FuelType text) and
 * "consumption2" (float, 3 + steps / 10 l/100 km).
 */
public class QuickCheck1Fragment extends Fragment {
    /**
     * Argument key for the showNext flag set by newInstance.
     */
    private final static String ARG_SHOW_NEXT = "show_next";

    /**
     * Highest consumption step: 3 + 170 / 10 = 20 l/100 km.
     */
    private final static int MAX_CONSUMPTION_STEPS = 170;

    /**
     * Set in onAttach and cleared in onDetach; only the next button uses it.
     */
    private OnFragmentInteractionListener mListener;
    private boolean mShowNext;
    /**
     * Kilometre values from resources; the distance bar's progress is an index into this array, so
     * save only ever writes one of its entries.
     */
    private int[] mDistances;
    private SeekBar mDistanceBar;
    private SeekBar mConsumptionBar;
    private RadioGroup mFuelGroup;
    private TextView mDistanceText;
    private TextView mConsumptionText;

    public QuickCheck1Fragment() {
        // Required empty public constructor
    }

    /**
     * @param showNext true inside the quick-check flow, where the next button leads to the car
     *                 list; false shows the settings alone.
     */
    public static QuickCheck1Fragment newInstance(boolean showNext) {
        QuickCheck1Fragment fragment = new QuickCheck1Fragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_SHOW_NEXT, showNext);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mShowNext stays false and the next button is hidden.
        if (getArguments() != null) {
            mShowNext = getArguments().getBoolean(ARG_SHOW_NEXT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_quick_check_1, container, false);

        mDistanceBar = v.findViewById(R.id.distance_bar);
        mConsumptionBar = v.findViewById(R.id.consumption_bar);
        mFuelGroup = v.findViewById(R.id.fuel_type);
        mDistanceText = v.findViewById(R.id.distance_value);
        mConsumptionText = v.findViewById(R.id.consumption_value);

        // Same keys and defaults as the rest of the quick check.
        SharedPreferences pref = Helper.getSharedPreferences(getContext());
        int distance = pref.getInt("distance", 30000);
        float consumption = pref.getFloat("consumption2", 5.0f);
        FuelType fuelType = FuelType.fromString(pref.getString("fuel_type2", FuelType.GASOLINE.text()));

        // The bar runs over the entries of distance_data; a stored value between entries shows
        // the nearest one.
        mDistances = getResources().getIntArray(R.array.distance_data);
        // Nearest entry by absolute difference. Example with entries 5000, 10000, 20000 and a
        // stored 12000: differences 7000, 2000, 8000 give index 1. On a tie the strict comparison
        // keeps the earlier index.
        int nearest = 0;
        for (int i = 1; i < mDistances.length; i++) {
            if (Math.abs(mDistances[i] - distance) < Math.abs(mDistances[nearest] - distance))
                nearest = i;
        }
        // Max is the last index, so every progress value is a valid array position.
        mDistanceBar.setMax(mDistances.length - 1);
        mDistanceBar.setProgress(nearest);

        mConsumptionBar.setMax(MAX_CONSUMPTION_STEPS);
        // Inverse of getConsumption, clamped to the bar. Example: 5.0 gives (5.0 - 3) * 10 = 20;
        // 25.0 gives 220 and is cut to 170; 2.5 gives -5 and is raised to 0.
        mConsumptionBar.setProgress(Math.max(0, Math.min(MAX_CONSUMPTION_STEPS, Math.round((consumption - 3) * 10))));

        // Any fuel type other than DIESEL shows as gasoline.
        mFuelGroup.check(fuelType == FuelType.DIESEL ? R.id.fuel_diesel : R.id.fuel_gasoline);

        updateTexts();

        // Listeners come after the initial values, so showing the page stores nothing.
        OnSeekBarChangeAdapter seekBarListener = new OnSeekBarChangeAdapter() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is not checked, so programmatic changes after this point are saved as
                // well.
                updateTexts();
                save();
            }
        };
        mDistanceBar.setOnSeekBarChangeListener(seekBarListener);
        mConsumptionBar.setOnSeekBarChangeListener(seekBarListener);
        mFuelGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // No text shows the fuel type, so only storage is needed.
                save();
            }
        });

        View nextButton = v.findViewById(R.id.next_button);
        nextButton.setVisibility(mShowNext ? View.VISIBLE : View.GONE);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stored here too, so the shown defaults count when nothing was changed.
                save();

                Uri uri = new Uri.Builder()
                        .scheme("action")
                        .authority("show")
                        .appendPath("QuickCheck2")
                        .build();

                mListener.onFragmentInteraction(uri);
            }
        });

        return v;
    }

    private float getConsumption() {
        // Dividing by 10f keeps the tenth: progress 25 gives 3 + 2.5 = 5.5, where integer division
        // would give 5.0.
        return 3 + mConsumptionBar.getProgress() / 10f;
    }

    private void updateTexts() {
        // "%,d" groups thousands by the default locale, so 30000 reads "30,000 km" in English and
        // "30.000 km" in German.
        mDistanceText.setText(String.format(Locale.getDefault(), "%,d km", mDistances[mDistanceBar.getProgress()]));
        mConsumptionText.setText(String.format(Locale.getDefault(), "%.1f l/100 km", getConsumption()));
    }

    private void save() {
        // The checked button decides; anything but the diesel button is stored as gasoline.
        FuelType fuelType = mFuelGroup.getCheckedRadioButtonId() == R.id.fuel_diesel ? FuelType.DIESEL : FuelType.GASOLINE;
        // Writes all three values together from the widgets, never just the changed one; apply
        // stores them asynchronously.
        Helper.getSharedPreferences(getContext()).edit()
                .putInt("distance", mDistances[mDistanceBar.getProgress()])
                .putString("fuel_type2", fuelType.text())
                .putFloat("consumption2", getConsumption())
                .apply();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host contract is enforced here; the next button relies on it.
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
