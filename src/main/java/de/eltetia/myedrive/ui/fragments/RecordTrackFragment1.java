/*
 * Live recording screen that shows speed, distance, remaining charge and range from EventBus
 * events, plus a child CarFragment for the speed sign. A one-shot GpsTimerTask is rescheduled on
 * every location event. If no event arrives within Constants.TIMER_GPS_LOST_TIMEOUT, the task
 * switches the view to the waiting-for-GPS state on the UI thread. The charging button appears
 * only when TrackingService lists current stations and the last known charge is 20 or below.
 * Displayed texts, visibilities, colour and remainingCharge are saved in onSaveInstanceState and
 * restored in onCreateView, and pausing is reported to the host through InteractionListener.
 */
package de.eltetia.myedrive.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.eltetia.myedrive.CarDb;
import de.eltetia.myedrive.Constants;
import de.eltetia.myedrive.Helper;
import de.eltetia.myedrive.R;
import de.eltetia.myedrive.events.LocationChangedEvent;
import de.eltetia.myedrive.events.RealtimeDataChangedEvent;
import de.eltetia.myedrive.models.Car;
import de.eltetia.myedrive.services.TrackingService;
import de.eltetia.myedrive.ui.activities.ChargingPoisActivity;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RecordTrackFragment1 extends Fragment {
    private final String TAG = getClass().getSimpleName();
    private TextView mCurrentSpeedView;
    private TextView mCurrentDistanceView;
    private TextView mRemainingChargeView;
    private TextView mRemainingRangeView;
    private View mCurrentSpeedAndDistance;
    private View mWaitingForGps;
    private InteractionListener mListener;
    private Car mCar;
    /**
     * Each fragment instance has one Timer, which onDestroy cancels; a cancelled Timer cannot
     * schedule again, so resetGpsLostTimer must not run after onDestroy.
     */
    private Timer mGpsLostTimer = new Timer();
    /**
     * Holds the pending one-shot task, which is replaced on every reset; onStop cancels it, so
     * onStart must have created it first.
     */
    private TimerTask mGpsLostTask;
    private CarFragment mCarFragment;
    private Button mChargingButton;
    private View mRemainingChargeBox;
    private View mRemainingRangeBox;
    private View mTrackingInfo;
    /**
     * Last known charge percentage used by updateChargingButton; it starts at 50, so the button
     * stays hidden until a realtime event reports 20 or less.
     */
    private int remainingCharge=50;
    private SharedPreferences mPref;

    public RecordTrackFragment1() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_record_track_1, container, false); //Do not attach to container now.

        mCurrentSpeedView = v.findViewById(R.id.current_speed);
        mCurrentDistanceView = v.findViewById(R.id.current_distance);
        mRemainingChargeView = v.findViewById(R.id.remaining_charge);
        mRemainingRangeView = v.findViewById(R.id.remaining_range);
        View stopRecordingButton = v.findViewById(R.id.stop_recording_button);
        stopRecordingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pausing is only a request; the host decides what happens next.
                mListener.onFragmentInteraction("pause");
            }
        });

        mCurrentSpeedAndDistance = v.findViewById(R.id.instrument_grid);
        mWaitingForGps = v.findViewById(R.id.waiting_for_gps);

        mPref = Helper.getSharedPreferences(getContext());
        String carUuid = mPref.getString("selected_car", "");
        mCar = CarDb.getInstance(getContext()).getCar(carUuid);

        // Init car fragment
        mCarFragment = new CarFragment();
        Bundle args = new Bundle();
        args.putString("uuid", carUuid);
        mCarFragment.setArguments(args);

        // Add car fragment to view
        getChildFragmentManager().beginTransaction().replace(R.id.speed_sign_fragment_container, mCarFragment).commit();

        mChargingButton = v.findViewById(R.id.charging_button);
        mChargingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the charging POI list only when TrackingService holds at least one station
                // UUID; with an empty list, the tap does nothing.
                if (TrackingService.mStationUUIDs.size() < 1) {
                    return;
                }
                Intent intent = new Intent(getActivity(), ChargingPoisActivity.class);
                getActivity().startActivity(intent);
            }
        });

        mRemainingChargeBox = v.findViewById(R.id.i3);
        mRemainingRangeBox = v.findViewById(R.id.i4);
        mTrackingInfo = v.findViewById(R.id.live_tracks_info);

        // On recreation, the last shown values are restored directly and the GPS overlay is
        // hidden; the timer restarted in onStart shows the overlay again if no fix arrives in
        // time.
        if (savedInstanceState != null) {
            mRemainingChargeBox.setVisibility(savedInstanceState.getInt("id1"));
            mRemainingRangeBox.setVisibility(savedInstanceState.getInt("id2"));
            mTrackingInfo.setVisibility(savedInstanceState.getInt("info"));
            mCurrentSpeedView.setText(savedInstanceState.getString("speed"));
            mCurrentDistanceView.setText(savedInstanceState.getString("distance"));
            mRemainingChargeView.setText(savedInstanceState.getString("energy"));
            mRemainingRangeView.setText(savedInstanceState.getString("range"));
            mWaitingForGps.setVisibility(View.INVISIBLE);
            mCurrentSpeedAndDistance.setVisibility(View.VISIBLE);
            mRemainingChargeView.setTextColor(savedInstanceState.getInt("energyColor"));
            remainingCharge= savedInstanceState.getInt("remainingCharge");

        }
        // Runs after the restore, so the button reflects the restored remainingCharge; for
        // example, a saved 18 with two current stations makes it visible.
        updateChargingButton();


        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG,outState.toString() );
        outState.putString("speed", mCurrentSpeedView.getText().toString());
        outState.putString("distance", mCurrentDistanceView.getText().toString());
        outState.putString("energy", mRemainingChargeView.getText().toString());
        outState.putString("range", mRemainingRangeView.getText().toString());
        // Visibilities are stored as the raw View constants and passed back to setVisibility on
        // restore.
        outState.putInt("id1",  mRemainingChargeBox.getVisibility());
        outState.putInt("id2", mRemainingRangeBox.getVisibility());
        outState.putInt("info", mTrackingInfo.getVisibility());
        outState.putInt("energyColor", mRemainingChargeView.getCurrentTextColor());
        outState.putInt("remainingCharge",  remainingCharge);
    }

    @Override
    public void onStart() {
        super.onStart();

        // We start the timer, if the location changed event is not fired within 10 seconds
        // then this means we have no gps signal and we inform the user.
        resetGpsLostTimer();

        // Events are received only between onStart and onStop, so values posted while the fragment
        // is stopped are missed until the next event arrives.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);

        // Cancelling only the pending task keeps a stale GPS-lost warning from firing while the
        // fragment is stopped, and leaves the Timer usable for the next onStart.
        mGpsLostTask.cancel();

        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The timer's thread would otherwise outlive this fragment.
        mGpsLostTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof InteractionListener) {
            mListener = (InteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement InteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    private void updateChargingButton() {
        // For example, three current stations and remainingCharge 15 show the button with the
        // count, while remainingCharge 21 or an empty station list hides it; INVISIBLE keeps the
        // button's layout space.
        if (TrackingService.mCurrentStations.size() >= 1 && remainingCharge<=20) {
            mChargingButton.setVisibility(View.VISIBLE);
            String chargingLabel = getString(R.string.RecordTrackFragm_Lademöglichkeieten);
            String radiusLabel = getString(R.string.recordTrackFragm_im_Umkreis_von_5_km);
            mChargingButton.setText(getString(R.string.RecordTrackFragm_Lademöglichkeieten) + "\n(" +
                    TrackingService.mCurrentStations.size() + " " + chargingLabel + " " + radiusLabel + ")");
        } else {
            mChargingButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * mRemainingChargeBox, mRemainingRangeBox and mTrackingInfo are only toggled when the
     * "live_tracking" preference is off (it defaults to on).
     */
    private void showWaitingForGps(boolean value) {
        // Called with true from the timer task and with false from each location event.
        if (value) {
            // While waiting, the charge and range boxes replace the tracking info; once a fix
            // arrives they swap back.
            if (!mPref.getBoolean("live_tracking", true)) {
                mRemainingChargeBox.setVisibility(View.VISIBLE);
                mRemainingRangeBox.setVisibility(View.VISIBLE);
                mTrackingInfo.setVisibility(View.GONE);
            }
            mCurrentSpeedAndDistance.setVisibility(View.INVISIBLE);
            mWaitingForGps.setVisibility(View.VISIBLE);

        } else {
             if (!mPref.getBoolean("live_tracking", true)) {
                mRemainingChargeBox.setVisibility(View.INVISIBLE);
                mRemainingRangeBox.setVisibility(View.INVISIBLE);
                mTrackingInfo.setVisibility(View.VISIBLE);

            }
            mCurrentSpeedAndDistance.setVisibility(View.VISIBLE);
            mWaitingForGps.setVisibility(View.INVISIBLE);
        }
    }

    private void resetGpsLostTimer() {
        if (mGpsLostTask != null) {
            mGpsLostTask.cancel();
        }
        // A TimerTask cannot be scheduled twice, so each reset cancels the old task and creates a
        // new one.
        mGpsLostTask = new GpsTimerTask();
        mGpsLostTimer.schedule(mGpsLostTask, Constants.TIMER_GPS_LOST_TIMEOUT);
    }

    /**
     * Timer, which gets reset everytime we receive a location change.
     */
    private class GpsTimerTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer thread; when the fragment is detached, getActivity() is null and
            // nothing happens, otherwise the UI change is posted with runOnUiThread.
            Activity activity = RecordTrackFragment1.this.getActivity();
            if (activity!=null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.w(TAG, "No GPS signal for at least " + Constants.TIMER_GPS_LOST_TIMEOUT + " seconds.");
                        showWaitingForGps(true);
                    }
                });
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LocationChangedEvent locationChangedEvent) {
        // Distance is divided by 1000 before formatting, so 2500 becomes 2.5.
        String speed = getString(R.string.record_geschwindigkeit_wert, locationChangedEvent.speed);
        String distance = getString(R.string.record_strecke_wert, locationChangedEvent.distance / 1000.0f);

        mCurrentSpeedView.setText(speed);
        mCurrentDistanceView.setText(distance);

        // Above the car's maxSpeed, the speed turns the warning colour and the sign shows
        // maxSpeed; below it, the sign is cleared with 0. At exactly maxSpeed neither branch runs,
        // so the previous colour and sign stay.
        if (locationChangedEvent.speed > mCar.maxSpeed) {
            mCurrentSpeedView.setTextColor(getResources().getColor(R.color.speedLimitWarningFg));
            mCarFragment.showSpeed(mCar.maxSpeed);
        } else if (locationChangedEvent.speed < mCar.maxSpeed) {
            mCurrentSpeedView.setTextColor(getResources().getColor(R.color.defaultTextFg));
            mCarFragment.showSpeed(0);
        }

        // Any location event counts as a fix: the overlay is hidden and the GPS-lost countdown
        // starts over.
        showWaitingForGps(false);
        resetGpsLostTimer();
        updateChargingButton();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RealtimeDataChangedEvent realtimeDataChangedEvent) {
        // -1 marks an unknown value and shows the placeholder string instead of a number.
        if (realtimeDataChangedEvent.remainingRange == -1) {
            mRemainingRangeView.setText(R.string.base_platzhalter);
        } else {
            mRemainingRangeView.setText(getString(R.string.record_restreichweite_wert, realtimeDataChangedEvent.remainingRange));
        }

        if (realtimeDataChangedEvent.remainingCharge == -1) {
            mRemainingChargeView.setText(R.string.base_platzhalter);
            // An unknown charge counts as 100, so updateChargingButton hides the button; the text
            // colour is left as it was.
            remainingCharge = 100;
        } else {

            remainingCharge = realtimeDataChangedEvent.remainingCharge;
            mRemainingChargeView.setText(getString(R.string.record_restladung_wert, realtimeDataChangedEvent.remainingCharge));

            // Warn when remaining charge is 20% or less
            if (realtimeDataChangedEvent.remainingCharge > 20) {
                mRemainingChargeView.setTextColor(getResources().getColor(R.color.defaultTextFg));
            } else {
                mRemainingChargeView.setTextColor(getResources().getColor(R.color.batteryLowWarningFg));
            }
        }
    }

    /**
     * This interface must be implemented by activities that contain this fragment to allow an
     * interaction in this fragment to be communicated to the activity.
     */
    public interface InteractionListener {
        /**
         * Receives "pause" from the stop button, which is the only name this fragment sends.
         */
        void onFragmentInteraction(String name);
    }
}
