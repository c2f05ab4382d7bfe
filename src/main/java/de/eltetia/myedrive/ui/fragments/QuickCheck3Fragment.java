package de.eltetia.myedrive.ui.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import de.eltetia.myedrive.CarDb;
import de.eltetia.myedrive.Helper;
import de.eltetia.myedrive.QuickCheckHelper;
import de.eltetia.myedrive.R;
import de.eltetia.myedrive.db.DB;
import de.eltetia.myedrive.events.SelectedCarChangedEvent;
import de.eltetia.myedrive.models.Car;
import de.eltetia.myedrive.models.FuelType;
import de.eltetia.myedrive.services.Synchronizer;
import de.eltetia.myedrive.ui.OnFragmentInteractionListener;
import de.eltetia.myedrive.ui.dialogs.EditCarPriceDialog;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class QuickCheck3Fragment extends Fragment {
    /**
     * Bundle key written by newInstance and read back in onCreate for the car UUID.
     */
    private final static String ARG_UUID = "uuid";
    private OnFragmentInteractionListener mListener;
    private String mUuid;
    private Car mCar;
    private int mCurrentDistance;
    private float mCurrentConsumption;
    private FuelType mCurrentFuelType;
    private TextView mPrice;

    public QuickCheck3Fragment() {
        // Required empty public constructor
    }

    /**
     * Puts the UUID in the fragment arguments so it survives recreation, which goes through the
     * empty constructor.
     */
    public static QuickCheck3Fragment newInstance(String uuid) {
        QuickCheck3Fragment fragment = new QuickCheck3Fragment();
        Bundle args = new Bundle();
        args.putString(ARG_UUID, uuid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mUuid stays null and is passed as is to CarDb.getCar in onCreateView.
        if (getArguments() != null) {
            mUuid = getArguments().getString(ARG_UUID);
        }

        // Falls back to 30000 for distance, 5.0 for consumption and the gasoline text for fuel
        // type when the keys are absent; these three values only feed the savings text.
        SharedPreferences pref = Helper.getSharedPreferences(getContext());
        int distance = pref.getInt("distance", 30000);
        float consumption = pref.getFloat("consumption2", 5.0f);
        String fuelType = pref.getString("fuel_type2", FuelType.GASOLINE.text());

        mCurrentDistance = distance;
        mCurrentConsumption = consumption;
        mCurrentFuelType = FuelType.fromString(fuelType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_quick_check_3, container, false);

        // Finish button
        Button finishButton = v.findViewById(R.id.finish_button);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The selection side effects run before the finish request, so the host already
                // sees the new selected_car value when it handles the URI.
                setSelectedCar(mUuid);

                // Finish activity
                Uri uri = new Uri.Builder()
                        .scheme("action")
                        .authority("finish")
                        .build();

                mListener.onFragmentInteraction(uri);
            }
        });

        // Get car info
        final CarDb carDb = CarDb.getInstance(getContext());
        // mCar is set here and read later by setPrice and the price dialog, so neither may run
        // before onCreateView.
        mCar = carDb.getCar(mUuid);

        // Summary
        // -------

        ImageView carImage = v.findViewById(R.id.car_image);
        TextView carName = v.findViewById(R.id.car_name);
        TextView carSubName = v.findViewById(R.id.car_sub_name);
        TextView range = v.findViewById(R.id.car_range);
        TextView capacity = v.findViewById(R.id.car_capacity);
        TextView power = v.findViewById(R.id.car_power);
        TextView emissions = v.findViewById(R.id.car_emissions);
        mPrice = v.findViewById(R.id.car_price);
        TextView savings = v.findViewById(R.id.car_savings);

        carImage.setImageDrawable(carDb.getImage(mCar));

        carName.setText(mCar.name);

        // An empty sub name removes the view with GONE instead of leaving an empty line.
        if (mCar.subName.isEmpty()) {
            carSubName.setVisibility(View.GONE);
        } else {
            carSubName.setVisibility(View.VISIBLE);
            carSubName.setText(mCar.subName);
        }

        // All formats use the default locale, so the decimal separator follows the device; for
        // example, a capacity of 42.2 shows as 42,2 kWh under a German locale.
        range.setText(String.format(Locale.getDefault(), "%d km", mCar.rangeElectric));
        capacity.setText(String.format(Locale.getDefault(), "%.1f kWh", mCar.capacity));
        power.setText(String.format(Locale.getDefault(), "%d kW", mCar.power));
        emissions.setText(String.format(Locale.getDefault(), "%.1f g/km", mCar.emissions));
        savings.setText(QuickCheckHelper.calculateSavingsAsString(mCar, mCurrentDistance, mCurrentConsumption, mCurrentFuelType));

        // Init price
        setPrice();

        // Enable price editing only when we are logged in
        SharedPreferences pref = Helper.getSharedPreferences(getContext());
        String loginToken = pref.getString("login_token", "");
        // Price editing is offered only when a non-empty login token is stored; otherwise any edit
        // icon and click listener on the price are cleared.
        if (!loginToken.isEmpty()) {
            // Add pencil icon to indicate manual price editing
            Drawable img = getResources().getDrawable(R.drawable.ic_edit_black);
            DrawableCompat.setTint(img, getResources().getColor(R.color.defaultTextFg));
            mPrice.setCompoundDrawablesWithIntrinsicBounds(null, null, img, null);

            mPrice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Show dialog
                    Bundle args = new Bundle();
                    // The dialog is seeded with the car's current purchase price, which may
                    // already be a custom one.
                    args.putInt("price", mCar.purchasePrice);

                    EditCarPriceDialog dialog = new EditCarPriceDialog();
                    dialog.setArguments(args);
                    dialog.setListener(new EditCarPriceDialog.PriceDialogListener() {
                        @Override
                        public void onEdit(boolean isDefault, int price) {
                            // isDefault true drops the custom price; otherwise the entered price is
                            // stored. The label is then redrawn from mCar either way.
                            if (isDefault) {
                                carDb.setDefaultPrice(mCar.uuid);
                            } else {
                                carDb.setCustomPrice(mCar.uuid, price);
                            }

                            setPrice();
                        }
                    });
                    dialog.show(getActivity().getFragmentManager(), EditCarPriceDialog.class.getSimpleName());
                }
            });
        } else {
            // Remove pencil icon to indicate that manual price editing is not supported
            mPrice.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            mPrice.setOnClickListener(null);
        }

        return v;
    }

    /**
     * Prints purchasePrice with grouping separators. The text is the same in both branches, and
     * only the colour marks a price that differs from purchaseListPrice; for example, 32990
     * against a list price of 34990 prints 32.990 € under a German locale in carPriceChangedFg.
     */
    private void setPrice() {
        if(mCar.purchasePrice != mCar.purchaseListPrice) {
            mPrice.setText(String.format(Locale.getDefault(), "%,d €", mCar.purchasePrice));
            mPrice.setTextColor(getResources().getColor(R.color.carPriceChangedFg));
        } else {
            mPrice.setText(String.format(Locale.getDefault(), "%,d €", mCar.purchasePrice));
            mPrice.setTextColor(getResources().getColor(R.color.defaultTextFg));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast when the host cannot receive the finish URI.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to the detached host.
        mListener = null;
    }

    /**
     * Runs the side effects of choosing a car in order: persist selected_car, clear the stored end
     * SoC values in DB, start a server sync only when a login token exists, and finally post
     * SelectedCarChangedEvent, so that subscribers react after the preference is already set.
     */
    private void setSelectedCar(String carUuid) {
        // Store in preferences
        SharedPreferences pref = Helper.getSharedPreferences(getContext());
        pref.edit().putString("selected_car", carUuid).apply();

        // Reset stored end SoC values
        DB.getInstance(getContext()).resetAllEndSoc();

        // Immediately sync with server
        String token = pref.getString("login_token", "");
        if (!token.isEmpty()) {
            Synchronizer.startFromSyncThread(getContext());
        }

        // Notify recipients of the selected car change
        EventBus.getDefault().post(new SelectedCarChangedEvent(carUuid));
    }

}
