/*
 * Dashboard screen showing the selected car, the track totals, a recording-quality gauge, distance
 * against the yearly target, and the battery charge. Values come from DB, CarDb and shared
 * preferences. onResume refreshes everything through updateAll, and EventBus events refresh only
 * the parts they affect. The charge is not measured: updateCharge simulates it from stored
 * preferences, writes the result back, and reschedules itself every 10 s on mChargeHandler while
 * charging. Buttons either start activities directly or pass an action Uri to the host activity,
 * which is held in mListener from onAttach to onDetach.
 */
package de.eltetia.myedrive.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.percentlayout.widget.PercentRelativeLayout;

import de.eltetia.myedrive.CarDb;
import de.eltetia.myedrive.Constants;
import de.eltetia.myedrive.Helper;
import de.eltetia.myedrive.R;
import de.eltetia.myedrive.db.DB;
import de.eltetia.myedrive.events.BatteryLevelChanged;
import de.eltetia.myedrive.events.ChargingStateChanged;
import de.eltetia.myedrive.events.LoginChangedEvent;
import de.eltetia.myedrive.events.NetworkSyncDoneEvent;
import de.eltetia.myedrive.events.SelectedCarChangedEvent;
import de.eltetia.myedrive.events.UserSettingsChangedEvent;
import de.eltetia.myedrive.models.Car;
import de.eltetia.myedrive.models.TrackType;
import de.eltetia.myedrive.ui.OnFragmentInteractionListener;
import de.eltetia.myedrive.ui.activities.ChangeCarActivity;
import de.eltetia.myedrive.ui.activities.LoginActivity;
import de.eltetia.myedrive.ui.activities.QuickCheckActivity;
import de.eltetia.myedrive.ui.dialogs.StatsDialog;
import de.eltetia.myedrive.ui.views.ArcProgress;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Dashboard mit Fahrzeug, Strecken, Erfassungsqualität und Ladezustand
 */
public class DashboardFragment extends Fragment {

    private final String TAG = this.getClass().getSimpleName();
    private final int REQUEST_RECORD_TRACK = 0;

    private DB mDb;
    private TextView mTotalDistanceView;
    private TextView mTotalTrackCountView;
    private TextView mCarNameView;
    private TextView mCarSubNameView;
    private ImageView mCarImageView;
    private Car mCurrentCar;
    private final Handler mChargeHandler = new Handler();
    /**
     * Runs updateCharge again. updateCharge posts this runnable back while charging, which makes a
     * 10 s loop that only onDestroy or the end of charging stops.
     */
    private final Runnable mChargeUpdater = new Runnable() {
        @Override
        public void run() {
            updateCharge();
        }
    };
    private View mRootView;
    private OnFragmentInteractionListener mListener;
    /**
     * Taken from the login token in onCreateView, then from LoginChangedEvent; updateLoginState
     * shows the matching block.
     */
    private boolean mLoggedIn;
    private SharedPreferences mPrefs;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // mDb and mPrefs are set here and used by onResume and all event handlers.
        mDb = DB.getInstance(getContext());
        mPrefs = Helper.getSharedPreferences(getContext());

        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_dash_board, container, false);

        TextView batteryText = mRootView.findViewById(R.id.battery_level);
        // The host gets a Uri with scheme "action", part "show" and a fragment naming the screen
        // to open.
        batteryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Aufladen
                mListener.onFragmentInteraction(Uri.fromParts("action","show", "ChargingDialog"));
            }
        });

        // Index 0 of getCompoundDrawables is the left drawable, the battery icon set in the
        // layout.
        Helper.colorize(getContext(), batteryText.getCompoundDrawables()[0], R.color.batteryIndicatorFg);

        mRootView.findViewById(R.id.record_track_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onFragmentInteraction(Uri.fromParts("action","show", "RecordTrackActivity"));
            }
        });

        mRootView.findViewById(R.id.record_track_button_manuel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onFragmentInteraction(Uri.fromParts("action","show", "InputDriveActivity"));
            }
        });

        mRootView.findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), LoginActivity.class);
                // take only one
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        mRootView.findViewById(R.id.quickcheck_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), QuickCheckActivity.class);
                startActivity(intent);
            }
        });

        mTotalDistanceView = mRootView.findViewById(R.id.total_distance);
        mTotalTrackCountView = mRootView.findViewById(R.id.total_track_count);
        mCarNameView = mRootView.findViewById(R.id.car_name);
        mCarSubNameView = mRootView.findViewById(R.id.car_sub_name);
        mCarImageView = mRootView.findViewById(R.id.car_image);


        mCarImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), ChangeCarActivity.class);
                startActivity(intent);
            }
        });

        SharedPreferences prefs = Helper.getSharedPreferences(getActivity());

        View statsButton = mRootView.findViewById(R.id.stats_button);
        // The stats button is hidden when there is no login token. It then gets no listener, and a
        // later login does not show it until the view is created again.
        if(prefs.getString("login_token","").isEmpty())
            statsButton.setVisibility(View.INVISIBLE);
        else {
            statsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Statistikdialog anzeigen
                    new StatsDialog().show(getActivity().getFragmentManager(), StatsDialog.class.getName());
                }
            });
        }

        // An empty default is used when no car is selected. If no car is found, the layout's
        // default car views stay in place.
        String carUuid = mPrefs.getString("selected_car", "");

        CarDb carDb = CarDb.getInstance(getContext());
        mCurrentCar = carDb.getCar(carUuid);

        if (mCurrentCar != null) {
            mCarImageView.setImageDrawable(carDb.getImage(mCurrentCar));
            mCarNameView.setText(mCurrentCar.name);
            // An empty sub name hides the second line entirely instead of leaving a blank gap.
            if (mCurrentCar.subName.isEmpty()) {
                mCarSubNameView.setVisibility(View.GONE);
            } else {
                mCarSubNameView.setVisibility(View.VISIBLE);
                mCarSubNameView.setText(mCurrentCar.subName);
            }
        }

        mLoggedIn = !mPrefs.getString("login_token", "").isEmpty();

        return mRootView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Events are received from onCreate until onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Removes any pending charge update so the 10 s loop cannot call into a destroyed
        // fragment.
        mChargeHandler.removeCallbacks(mChargeUpdater);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag must be written before updateAll, because updateChargeUI reads it and shows
        // "---" instead of a percentage while too many unsynced waypoints exist.
        boolean hasManyPoints = mDb.findDirtyWayPointCount() > Constants.WAYPOINT_THRESHOLD;
        mPrefs.edit().putBoolean("dirty_charge", hasManyPoints).apply();
        updateAll();
    }

    public void updateAll() {
        // The total is read once and passed to both updates that need it. Both divide it by 1000
        // for kilometres.
        long distance = mDb.findTotalDistance();
        updateLoginState();
        updateDistanceAndCount(distance);
        updateTracksOnlyMode();
        updateQualityIndicator();
        updateActualDistanceVsYearlyDistance(distance);
        updateCharge();
    }

    private void updateDistanceAndCount(long distance) {
        long trackCnt = mDb.findTrackCount();
        mTotalTrackCountView.setText(String.valueOf(trackCnt));
        // Integer division truncates, so 12,999 shows as 12.
        mTotalDistanceView.setText(String.valueOf(distance / 1000));
    }

    private void updateQualityIndicator() {
        int percent = calculateQuality();
        ((TextView) mRootView.findViewById(R.id.quali_percent)).setText(getString(R.string.DashboardFragm_Erfassungsqualität) + percent + " %");
        ImageView tacho = mRootView.findViewById(R.id.quali_tacho);
        // Six images in 16-point bands; for example, 50 falls in the 49–64 band and gets meter_4.
        // Values above 100 leave the image unchanged.
        if (percent <= 16) {
            tacho.setImageResource(R.drawable.meter_1);
        } else if (percent <= 32) {
            tacho.setImageResource(R.drawable.meter_2);
        } else if (percent <= 48) {
            tacho.setImageResource(R.drawable.meter_3);
        } else if (percent <= 64) {
            tacho.setImageResource(R.drawable.meter_4);
        } else if (percent <= 80) {
            tacho.setImageResource(R.drawable.meter_5);
        } else if (percent <= 100) {
            tacho.setImageResource(R.drawable.meter_6);
        }

        // Null means no active track type with a stored quality has been driven. Below 75 % the
        // hint names the weakest type, and the string is read as HTML.
        TrackType min = findLowestQualityTrackType();
        TextView hint = mRootView.findViewById(R.id.quali_text);
        if (min == null) {
            hint.setText(R.string.dash_quali_hint_keine_strecken);
        } else {
            if (percent < 75) {
                hint.setText(Html.fromHtml(getString(R.string.dash_quali_hint_schlecht, min.name)));
            } else {
                hint.setText(R.string.dash_quali_hint_gut);
            }
        }
    }

    private void updateActualDistanceVsYearlyDistance(long distance) {
        int yearlyDistance = mPrefs.getInt("distance", 0);
        // Whole kilometres, for example 15,600 m gives 15.
        int actualDistance = Math.round(distance) / 1000;
        // Without a yearly distance the bar stays empty.
        double percent = yearlyDistance == 0 ? 0 : actualDistance / (double) yearlyDistance;
        TextView actualDistanceView = mRootView.findViewById(R.id.actual_distance);
        actualDistanceView.setText(String.format(Locale.getDefault(), "%,d km", actualDistance));
        TextView yearlyDistanceView = mRootView.findViewById(R.id.yearly_distance);
        yearlyDistanceView.setText(getString(R.string.dash_jahresfahrleistung, yearlyDistance));
        View progressBar = mRootView.findViewById(R.id.indicator);
        PercentRelativeLayout.LayoutParams params = (PercentRelativeLayout.LayoutParams) progressBar.getLayoutParams();
        // widthPercent takes a fraction of the parent width, so 6,000 of 12,000 km gives 0.5, or
        // half the width. Driving more than the target gives a value above 1.
        params.getPercentLayoutInfo().widthPercent = (float) percent;
    }

    private void updateLoginState() {
        View loggedInBlock = mRootView.findViewById(R.id.block_logged_in);
        View loggedOutBlock = mRootView.findViewById(R.id.block_logged_out);
        if (mLoggedIn) {
            loggedOutBlock.setVisibility(View.GONE);
            loggedInBlock.setVisibility(View.VISIBLE);
        } else {
            loggedInBlock.setVisibility(View.GONE);
            loggedOutBlock.setVisibility(View.VISIBLE);
        }
    }

    private void updateTracksOnlyMode() {
        View gauge = mRootView.findViewById(R.id.quali_indicator_gauge);
        View bar = mRootView.findViewById(R.id.quali_indicator_bar);
        View statusBarMid = mRootView.findViewById(R.id.status_bar_mid);
        // Tracks-only is the default when the preference is missing. It shows the bar and hides
        // the gauge and the middle status area.
        if (mPrefs.getBoolean("mode_tracks_only", true)) {
            gauge.setVisibility(View.GONE);
            bar.setVisibility(View.VISIBLE);
            statusBarMid.setVisibility(View.GONE);
        } else {
            gauge.setVisibility(View.VISIBLE);
            bar.setVisibility(View.GONE);
            statusBarMid.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns a weighted mean of the quality of the driven active track types, times 100 and
     * rounded. Each weight is average track length × frequencyFactor × multiplier value, doubled
     * for back-and-forth types. Example: type A averages 10,000 with quality 0.9; type B averages
     * 5,000, runs back and forth (weight 10,000) and has quality 0.5. The result is 0.9×0.5 +
     * 0.5×0.5 = 0.7, so 70. With no driven types the map is empty and the result is 0.
     */
    private int calculateQuality() {
        // Alle aktiven Strecken holen
        List<TrackType> trackTypes = mDb.findTrackTypes(true);

        HashMap<TrackType, Integer> trackTypeCountMap = new HashMap<>();

        int totalCount = 0;
        int count;
        for (TrackType trackType : trackTypes) {
            // Nur Strecken beachten, die gefahren wurden
            int total = mDb.findTotalDistance(trackType);
            if (total > 0) {
                int trackCount = mDb.findTrackCount(trackType);

                // Durchschnittliche Streckenlänge, gewichtet mit der Fahrhäufigkeit
                count = total / trackCount;
                count *= trackType.frequencyFactor;
                count *= trackType.frequencyMultiplier.getValue();
                if (trackType.backAndForth) {
                    count *= 2;
                }
                totalCount += count;
                trackTypeCountMap.put(trackType, count);
            }
        }

        float quality = 0f;
        float percent;
        for (TrackType trackType : trackTypeCountMap.keySet()) {
            count = trackTypeCountMap.get(trackType);
            percent = count / (float) totalCount;
            quality += trackType.quality * percent;
        }
        // Negative qualities can pull the sum below zero. The details are logged and the result is
        // clamped to 0.
        if (quality < 0) {
            Log.w(TAG, "Quality is negative: " + quality);
            for (TrackType trackType : trackTypeCountMap.keySet()) {
                Log.w(TAG, "  Quality: " + quality + " TrackType: " + trackType.uuid);
            }
            quality = 0f;
        }

        return Math.round(quality * 100f);
    }

    /**
     * Liefert den {@link TrackType}, zu dem die geringste Qualität für aktive {@link TrackType}n vorliegt
     *
     * @return Den {@link TrackType} mit der geringsten Qualität, der min. ein mal befahren wurde. Gibt null zurück, falls keine {@link TrackType}n existieren!
     */
    private TrackType findLowestQualityTrackType() {
        // Alle aktiven Strecken holen
        List<TrackType> trackTypes = mDb.findTrackTypes(true);
        // Only types with quality ≥ 0 and at least one track can become min. On a tie the first
        // type found stays.
        TrackType min = null;
        for (TrackType trackType : trackTypes) {
            // Gibt es eine hinterlegte Qualität
            if (trackType.quality >= 0) {
                // Min schon gesetzt?
                if (min == null
                        // Aktuell minimal?
                        || trackType.quality < min.quality) {
                    // Hat die Strecke schon gefahrene Strecken?
                    if (mDb.findTrackCount(trackType) > 0) {
                        min = trackType;
                    }
                }
            }
        }

        return min;
    }

    private void updateCharge() {
        Log.d(TAG, "updateCharge() called");
        // Without a current car there is no capacity to simulate with, so neither the charge event
        // nor the UI update happens.
        if (mCurrentCar == null) {
            Log.w(TAG, "mCurrentCar is null. This should normally not happen.");
            return;
        }

        boolean isCharging = mPrefs.getBoolean("charge_active", false);

        // A missing state of charge counts as full.
        float percent = mPrefs.getFloat("charge_soc", 1.0f);

        if (isCharging) {
            long currentTime = Helper.getUnixTimestamp();
            // Seconds since the last simulated step; for example, 10 after one timer tick.
            int seconds = (int) (currentTime - mPrefs.getLong("charge_last_update", 0));

            float capacity = mCurrentCar.capacity;
            float chargeRate = mPrefs.getFloat("charge_rate", 0);
            if (chargeRate == 0) {
                Log.w(TAG, "Charge rate is 0. That should not happen");
            }
            percent = simulateCharge(percent, capacity, seconds, chargeRate);
            // Charging ends once simulateCharge reaches its cap of 1.
            isCharging = percent < 1;

            // The new level and time are stored, so the next call only simulates the interval
            // since now.
            mPrefs.edit()
                    .putFloat("charge_soc", percent)
                    .putLong("charge_last_update", currentTime)
                    .putBoolean("charge_active", isCharging)
                    .apply();

            // Im Abstand von 10 Sekunden neu berechnen
            // A pending run is replaced, so only one loop runs however often this is called.
            mChargeHandler.removeCallbacks(mChargeUpdater);
            mChargeHandler.postDelayed(mChargeUpdater, 10000);
        }
        // Posted even when not charging, so subscribers always get the current level. The UI below
        // updates only while resumed.
        EventBus.getDefault().post(new BatteryLevelChanged(percent));
        updateChargeUI(isCharging, percent);
    }

    private void updateChargeUI(boolean isCharging, float percent) {
        // Fragment muss sichtbar sein
        if (!isResumed()) {
            Log.d(TAG, "Fragment is not active. Do not update UI");
            return;
        }

        // Converts the fraction to a percentage, for example 0.734 to 73.
        int actPercent = Math.round(percent * 100f);
        TextView batteryText = mRootView.findViewById(R.id.battery_level);
        ArcProgress batteryMeter = mRootView.findViewById(R.id.battery_meter);
        if (isCharging) {
            batteryText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_battery_charging, 0, 0, 0);
        } else {
            batteryText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_battery, 0, 0, 0);
        }
        Helper.colorize(getContext(), batteryText.getCompoundDrawables()[0], R.color.batteryIndicatorFg);

        // Reads the flag that onResume stored.
        boolean hasManyPoints = Helper.getSharedPreferences(getContext()).getBoolean("dirty_charge", false);
        if (hasManyPoints) {
            batteryText.setText("---");
            batteryMeter.setProgress(0);
        } else {
            // Text und Fortschritt aktualisieren
            batteryText.setText(actPercent + " %");
            batteryMeter.setAnimatedProgress(actPercent, false);
        }
    }

    /**
     * Returns the new state of charge as a fraction, capped at 1. Time is used up in steps of at
     * most 60, and each step adds watt * pLeft to the stored energy. Power is the lower of
     * chargeRate in kW and a rate that falls as the battery fills. Example: 40 kWh gives
     * 144,000,000 J. At 50 % chargedShare is 2.45, which allows 102,000 W, so an 11 kW rate limits
     * power to 11,000 W and adds 660,000 J per full step. A zero rate or non-positive time leaves
     * percent unchanged.
     */
    private float simulateCharge(float percent, float capacity, int seconds, float chargeRate) {
        int pLeft = 60; // Zeitschritt von höchstens 60 Sekunden
        // kWh to joules: kWh × 3,600 s × 1,000 W.
        double joule = capacity * 60 * 60 * 1000;
        double chargedShare;
        double chargedEnergy;
        double watt;

        // Aktuell geladene Energie in Joule
        chargedEnergy = percent * joule;
        // So lange Laden simulieren, wie Zeit vergeht
        while (seconds > 0 && chargedEnergy < joule) {
            // The last step is shortened to the remaining time, so 130 s runs as 60, 60 and 10.
            if (pLeft > seconds) {
                pLeft = seconds;
            }

            // Anteil der bereits geladenen Energie
            chargedShare = chargedEnergy / joule;

            // Scaling 0..1 to 0..4.9 keeps 5 - chargedShare at or above 0.1, so the rate never
            // reaches zero before the battery is full.
            chargedShare *= 4.9f;

            // Ladeleistung sinkt mit steigendem Ladezustand von 5/3600 auf 0,1/3600 der Kapazität pro Sekunde
            double ratePerSecond = (5.0f - chargedShare) * (1f / 3600f);

            // Effektive Ladeleistung, begrenzt durch die Laderate
            watt = Math.min(chargeRate * 1000f, ratePerSecond * joule);

            // Pro Zeitschritt Energie hinzufügen
            chargedEnergy += watt * pLeft;
            seconds -= pLeft;
        }

        // The last step can overshoot the capacity, so the result is capped at 1.
        return (float) Math.min(1, chargedEnergy / joule);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Host activities must implement the listener. Otherwise attaching fails at once, before
        // any click can reach mListener.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    private void updateCar(String uuid) {
        // A null uuid keeps the current car unchanged.
        if (uuid == null) {
            return;
        }
        CarDb db = CarDb.getInstance(getContext());
        Car car = db.getCar(uuid);
        // An unknown uuid leaves mCurrentCar null. updateCharge then does nothing until a known
        // car is selected.
        mCurrentCar = car;
        // A car missing from the car data is not shown, as in onCreateView.
        if (car == null) {
            return;
        }
        mCarImageView.setImageDrawable(db.getImage(car));
        mCarNameView.setText(car.name);
        if (car.subName.isEmpty()) {
            mCarSubNameView.setVisibility(View.GONE);
        } else {
            mCarSubNameView.setVisibility(View.VISIBLE);
            mCarSubNameView.setText(car.subName);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SelectedCarChangedEvent event) {
        updateCar(event.uuid);
    }

    /**
     * After a sync only the track-based views are refreshed. Login state and charge are left as
     * they are.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(NetworkSyncDoneEvent event) {
        // Nach dem Sync Strecken und Qualität neu anzeigen
        long distance = mDb.findTotalDistance();
        updateDistanceAndCount(distance);
        updateQualityIndicator();
        updateActualDistanceVsYearlyDistance(distance);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LoginChangedEvent event) {
        mLoggedIn = event.loggedIn;
        updateLoginState();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(UserSettingsChangedEvent event) {
        // With no selected car the null default makes updateCar return without changing anything.
        updateCar(mPrefs.getString("selected_car", null));
        updateTracksOnlyMode();
        updateActualDistanceVsYearlyDistance(mDb.findTotalDistance());
        updateCharge();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ChargingStateChanged event) {
        // Restarts the simulation from the stored charge values. If charging, this also replaces
        // the pending 10 s update.
        updateCharge();
    }
}
