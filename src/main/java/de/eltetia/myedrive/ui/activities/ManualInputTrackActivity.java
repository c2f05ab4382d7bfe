/*
 * Lets the user enter a finished drive by hand: start and target places from place autocomplete, a
 * start date and time, a driving duration, a distance and a road category, which are then stored
 * as a Track with two waypoints in the local database. On creation a background request to the API
 * base URL decides whether the form can be used; on failure a non-cancelable dialog closes the
 * activity. Once both places are set, GetDataFromServer posts their coordinates and pre-fills
 * category, route shares, distance, duration and start time from the reply. The save handler reads
 * the shared mTrack, route and place fields that the pickers and that callback fill, and it runs
 * only after checkForAllData passes.
 */
package de.eltetia.myedrive.ui.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;

import de.eltetia.myedrive.Helper;
import de.eltetia.myedrive.IssueManager;
import de.eltetia.myedrive.Network;
import de.eltetia.myedrive.R;
import de.eltetia.myedrive.UnauthorizedException;
import de.eltetia.myedrive.Urls;
import de.eltetia.myedrive.db.DB;
import de.eltetia.myedrive.models.Track;
import de.eltetia.myedrive.models.TrackRoute;
import de.eltetia.myedrive.models.TrackType;
import de.eltetia.myedrive.models.WayPoint;
import de.eltetia.myedrive.ui.dialogs.AddTrackTypeDialog;
import de.eltetia.myedrive.ui.views.InputDistanceView;
import de.eltetia.myedrive.ui.views.TagGroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ManualInputTrackActivity extends BaseActivity {

    /**
     * Request codes passed to the autocomplete screen; onActivityResult uses them to tell whether
     * a returned place fills the start or the target field.
     */
    public static final int PLACE_AUTOCOMPLETE_REQUEST_CODE_START = 246;
    public static final int PLACE_AUTOCOMPLETE_REQUEST_CODE_TARGET = 245;
    /**
     * Tag for log output and issue reports, taken from the runtime simple class name.
     */
    private final String TAG = getClass().getSimpleName();

    // UI references.
    private EditText mStartAddress;
    private EditText mTargetAddress;
    private EditText mTime;
    private EditText mStartTime;
    private InputDistanceView mDistance;
    private Spinner mRouteCatagorySpinner;
    private Button mCancelButton;
    private Button mSaveButton;

    /**
     * Set only through setStartAddress and setTargetAddress; both must be non-null before the
     * server lookup starts and before saving, because the save handler reads their coordinates and
     * address text.
     */
    private Place mStartPlace;
    private Place mTargetPlace;
    /**
     * Track filled over the activity's life: startTime comes from the date and time pickers or the
     * server reply, and the other fields are set in the save handler.
     */
    private Track mTrack = new Track();
    /**
     * Default route used when no server reply arrives; GetDataFromServer replaces it when the
     * reply carries road types, and the save handler may still change its user preset.
     */
    private TrackRoute route = new TrackRoute(null, 0.0, 0.0, 0.0, "gem");
    private View mProgressView;
    private View mContentView;
    private SharedPreferences mPref;

    @Override
    public View createAndAddContent(ViewGroup viewGroup, Bundle savedInstanceState) {

        //Get the Layout Inflater
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //Inflate the layout into the root view
        View rootView = inflater.inflate(R.layout.activity_input_drive, viewGroup);

        // The overlay is hidden when the connectivity check succeeds and again each time a server
        // lookup finishes.
        mProgressView = rootView.findViewById(R.id.progress_overlay);
        mContentView = rootView.findViewById(R.id.content);

        // Check first whether we could connect to internet service
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {

                // Any unsuccessful status or any exception, a network failure included, leads to
                // error(); only a successful response hides the overlay.
                try {
                    OkHttpClient client = Network.getOkHttpClient();

                    Request request = new Request.Builder()
                            .url(Urls.api())
                            .build();

                    Response response = client.newCall(request).execute();

                    if (response.isSuccessful()){
                        // Views may only be changed on the UI thread, so the overlay is hidden
                        // through runOnUiThread from this background method.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mProgressView.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        error();
                    }
                    // The response body is never read; only the status code matters for this
                    // check.
                    response.close();

                } catch (Exception e) {
                    error();
                }
                return null;
            }

            // Shows a non-cancelable dialog whose only button closes the activity, so the form
            // can't be used without the server; the isFinishing check keeps a dialog from opening
            // on an activity that is already closing.
            private void error(){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            new AlertDialog.Builder(ManualInputTrackActivity.this)
                                    .setMessage(R.string.input_error_offline)
                                    .setPositiveButton(R.string.base_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            finish();
                                        }
                                    })
                                    .setCancelable(false)
                                    .create().show();
                        }
                    }
                });
            }

        }.execute();

        mPref = Helper.getSharedPreferences(this);

        // Set up the input form.
        mDistance = rootView.findViewById(R.id.distance);
        mRouteCatagorySpinner = rootView.findViewById(R.id.rodCatagory);
        mCancelButton = rootView.findViewById(R.id.cancle);
        mSaveButton = rootView.findViewById(R.id.save);
        mStartAddress = rootView.findViewById(R.id.start);
        mTargetAddress = rootView.findViewById(R.id.target);
        mTime = rootView.findViewById(R.id.time);
        mStartTime = rootView.findViewById(R.id.start_time);
        TagGroup tagGroup = rootView.findViewById(R.id.tag_group);

        initTagGroup(tagGroup);

        // The tag picker is hidden when "mode_tracks_only" is true, which is also the result when
        // the preference has never been written.
        if (mPref.getBoolean("mode_tracks_only", true)) {
            tagGroup.setVisibility(View.GONE);
        }

        // The order of these four entries matters: onPostExecute selects by index (0 freeway, 1
        // highway, 2 city, 3 mixed), while getSelectedRoute maps back by the displayed text.
        List<String> catagories = new ArrayList<>();
        catagories.add(getString(R.string.route_freeway));
        catagories.add(getString(R.string.route_highway));
        catagories.add(getString(R.string.route_city));
        catagories.add(getString(R.string.route_mixed));

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, catagories);
        mRouteCatagorySpinner.setAdapter(adapter);

        // click listener
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Validation comes first; if anything is missing, only a message is shown and
                // mTrack is left as it is.
                if (!checkForAllData()) {
                    new AlertDialog.Builder(ManualInputTrackActivity.this)
                            .setMessage(R.string.input_error)
                            .setPositiveButton(R.string.base_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create().show();
                    return;
                }

                DB db = DB.getInstance(ManualInputTrackActivity.this);

                // A track type is set only when tag mode is on and a tag is selected; otherwise
                // mTrack.type is not touched.
                if (!mPref.getBoolean("mode_tracks_only", false) && tagGroup.getSelectedTag() != null) {
                    String tag = tagGroup.getSelectedTag().getText();
                    mTrack.type = db.findTrackType(tag);
                }
                // Parse time
                String[] time = mTime.getText().toString().split(":");
                // The duration text is split at the colon: the part before it is hours, the part
                // after it is minutes once the resource suffix is removed. For example, a start of
                // 10:00 with "1:30" adds 1*3600000 + 30*60000 = 5400000 ms, which gives an end of
                // 11:30.
                mTrack.endTime = new Date(mTrack.startTime.getTime() + Integer.parseInt(time[0]) * 60 * 60 * 1000 + Integer.parseInt(time[1].replace(getString(R.string.manuellInputTrackActiv_stunden), "")) * 60 * 1000);
                // Distance is stored in meters, as the input view reports it.
                mTrack.setDistance(mDistance.getDistanceInM());
                mTrack.state = Track.State.FINISHED;
                // Each save creates a new random UUID, so saving twice would create two separate
                // tracks.
                mTrack.uuid = UUID.randomUUID().toString();

                //add start point
                mTrack.wayPoints = new ArrayList<>();
                // Each waypoint is built from a GPS-provider Location that holds only the place's
                // latitude and longitude, plus the place's address text; the start point is added
                // before the target point.
                Location l = new Location(LocationManager.GPS_PROVIDER);
                l.setLatitude(mStartPlace.getLatLng().latitude);
                l.setLongitude(mStartPlace.getLatLng().longitude);
                WayPoint wp = new WayPoint(mTrack, l);
                wp.address = mStartPlace.getAddress().toString();
                mTrack.wayPoints.add(wp);
                //add end point
                l = new Location(LocationManager.GPS_PROVIDER);
                l.setLatitude(mTargetPlace.getLatLng().latitude);
                l.setLongitude(mTargetPlace.getLatLng().longitude);
                wp = new WayPoint(mTrack, l);
                wp.address = mTargetPlace.getAddress().toString();
                mTrack.wayPoints.add(wp);

                //set route
                String selectedRoute = getSelectedRoute();
                // Route shares from the server are kept; the spinner's code is written with
                // setuPreset only when it differs from route.getsPreset().
                if (!selectedRoute.equals(route.getsPreset()))
                    route.setuPreset(selectedRoute);
                mTrack.route = route;

                // save track
                db.saveTrack(mTrack);

                // The activity closes as soon as saveTrack returns.
                finish();
            }
        });

        mStartAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens place autocomplete; the chosen place comes back in onActivityResult under
                // this request code.
                Helper.startPlaceAPI(ManualInputTrackActivity.this, PLACE_AUTOCOMPLETE_REQUEST_CODE_START);
            }
        });
        mTargetAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Helper.startPlaceAPI(ManualInputTrackActivity.this, PLACE_AUTOCOMPLETE_REQUEST_CODE_TARGET);
            }
        });
        // The start time is picked in two steps: a date dialog, then, once a date is set, a time
        // dialog. The field and mTrack.startTime change only when the time is set; dismissing the
        // time dialog keeps the earlier start time.
        mStartTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // A single Calendar is shared by both listeners, so the date chosen in the first
                // dialog carries over to the time set in the second. Both dialogs start at the
                // moment of the click.
                final Calendar c = Calendar.getInstance();
                final Context context = ManualInputTrackActivity.this;
                int minute = c.get(Calendar.MINUTE);
                int hour = c.get(Calendar.HOUR_OF_DAY);
                int day = c.get(Calendar.DAY_OF_MONTH);
                int month = c.get(Calendar.MONTH);
                int year = c.get(Calendar.YEAR);
                final boolean is24h = DateFormat.is24HourFormat(ManualInputTrackActivity.this);
                TimePickerDialog.OnTimeSetListener tp = new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        c.set(Calendar.MINUTE, minute);
                        mStartTime.setText(Helper.formatDate(c.getTime(), getBaseContext()));
                        mTrack.startTime = c.getTime();
                    }
                };
                DatePickerDialog.OnDateSetListener dp = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        c.set(Calendar.YEAR, year);
                        c.set(Calendar.MONTH, month);
                        c.set(Calendar.DAY_OF_MONTH, day);
                        // The time dialog opens at the hour and minute captured when the field was
                        // clicked, not at the date just chosen.
                        TimePickerDialog dialog = new TimePickerDialog(context, tp, hour, minute, is24h);
                        dialog.setTitle("");
                        dialog.show();
                    }
                };
                DatePickerDialog dialog = new DatePickerDialog(context, dp, year, month, day);
                dialog.setTitle("");
                dialog.show();
            }
        });
        mTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The duration reuses a time dialog that starts at 0:00; the chosen hour and
                // minute are read as a length of time, not a clock time.
                TimePickerDialog.OnTimeSetListener tp = new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                        updateTimeField(hourOfDay, minute);
                    }
                };
                TimePickerDialog dialog = new TimePickerDialog(ManualInputTrackActivity.this, tp, 0, 0, DateFormat.is24HourFormat(ManualInputTrackActivity.this));
                dialog.setTitle("");
                dialog.show();
            }
        });

        // click listener for whole view to get rid off focus of distance editText
        rootView.findViewById(R.id.touch).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On a touch down outside the distance field while that field has focus, focus
                // moves to the content view and the keyboard is hidden, which ends editing of the
                // distance.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (mDistance.isFocused()) {
                        Rect outRect = new Rect();
                        mDistance.getGlobalVisibleRect(outRect);
                        if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                            mContentView.requestFocus();
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        }
                    }
                }
                // Returning false leaves the touch unconsumed, so the views underneath still
                // handle it.
                return false;
            }
        });

        return rootView;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A place is set only for RESULT_OK under a matching request code; a cancelled search
        // keeps the previous place. Other request codes go to the superclass.
        switch (requestCode) {
            case PLACE_AUTOCOMPLETE_REQUEST_CODE_START:
                if (resultCode == Activity.RESULT_OK) {
                    // Get the user's selected place from the Intent.
                    Place place = Autocomplete.getPlaceFromIntent(data);
                    setStartAddress(place);

                }
                break;
            case PLACE_AUTOCOMPLETE_REQUEST_CODE_TARGET:
                if (resultCode == Activity.RESULT_OK) {
                    // Get the user's selected place from the Intent.
                    Place place = Autocomplete.getPlaceFromIntent(data);
                    setTargetAddress(place);

                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Fills the tag group with the types from db.findTrackTypes(true). The "new tag" action opens
     * AddTrackTypeDialog; a type added there is saved to the database and added to the group with
     * the extra true argument. Editing a tag does nothing here.
     */
    private void initTagGroup(final TagGroup tagGroup) {
        final DB db = DB.getInstance(this);

        List<TrackType> types = db.findTrackTypes(true);

        for (TrackType type : types) {
            tagGroup.addTag(type.name);
        }

        tagGroup.setOnNewTagClickedListener(new TagGroup.OnClickListener() {

            @Override
            public void onNewTagClicked() {
                final AddTrackTypeDialog dialog = new AddTrackTypeDialog();
                dialog.setPositivAction(new AddTrackTypeDialog.OnAddTagListener() {
                    @Override
                    public void onAddTag(TrackType trackType) {
                        db.saveTrackType(trackType);
                        tagGroup.addTag(trackType.name, true);
                    }
                });
                dialog.show(getSupportFragmentManager(), dialog.getClass().getSimpleName());
            }

            @Override
            public void onEditTagClicked(String tag) {

            }
        });
    }

    /**
     * Null places are ignored. Otherwise the field shows the place name, and checkPlaces runs the
     * server lookup once both places are known, so changing either place later runs the lookup
     * again and overwrites the pre-filled values.
     */
    public void setTargetAddress(Place place) {
        if (place == null) {
            return;
        }
        mTargetAddress.setText(place.getName());
        mTargetPlace = place;
        checkPlaces();
    }

    public void setStartAddress(Place place) {
        if (place == null) {
            return;
        }
        mStartAddress.setText(place.getName());
        mStartPlace = place;
        checkPlaces();
    }

    /**
     * Saving is allowed only with both places, a non-zero distance, a non-empty duration field and
     * a start time.
     */
    private boolean checkForAllData() {
        //check start and target place
        if (mTargetPlace == null)
            return false;
        if (mStartPlace == null)
            return false;
        //check distance
        if (mDistance.getDistanceInM() == 0)
            return false;
        //check driving time
        if (mTime.getText().toString().equals(""))
            return false;
        //check start time
        if (mTrack.startTime == null)
            return false;

        return true;
    }

    /**
     * Maps the spinner text back to route codes: city "io", highway "bab", freeway "ao". Anything
     * else, including mixed or no selection, gives "gem". This is the reverse of the switch in
     * onPostExecute.
     */
    private String getSelectedRoute() {

        String selectedItem = (String) mRouteCatagorySpinner.getSelectedItem();

        String result = "gem";

        if (getString(R.string.route_city).equals(selectedItem)) {
            result = "io";
        } else if (getString(R.string.route_highway).equals(selectedItem)) {
            result = "bab";
        } else if (getString(R.string.route_freeway).equals(selectedItem)) {
            result = "ao";
        }
        return result;
    }

    /**
     * Nothing happens until both places are set. The start and target order here becomes p[0] and
     * p[1] in doInBackground, and the overlay stays up until onPostExecute hides it.
     */
    private void checkPlaces() {
        if (mStartPlace == null || mTargetPlace == null) {
            return;
        }
        mProgressView.setVisibility(View.VISIBLE);
        new GetDataFromServer().execute(mStartPlace, mTargetPlace);
    }

    /**
     * Updates the time field
     *
     * @param hours
     * @param minutes
     */
    private void updateTimeField(int hours, int minutes) {
        // Minutes are padded to two digits and hours are not: 1 hour 5 minutes gives "1:05"
        // followed by the hours suffix.
        String m = String.valueOf(minutes);
        if (minutes <= 9) {
            m = "0" + m;
        }
        mTime.setText(hours + ":" + m + getString(R.string.manuellInputTrackActivity_Stunden));
    }

    /*****************************************************************
     * ****************** callback methods *****************************
     * ***************************************************************/

    private class GetDataFromServer extends AsyncTask<com.google.android.libraries.places.api.model.Place, Void, JSONObject> {

        /**
         * Posts the start and target coordinates to the track-properties endpoint and parses the
         * reply as JSON. On a JSON, I/O or authorization failure the problem is recorded with
         * IssueManager and null is returned, which onPostExecute treats as no data.
         */
        @Override
        protected JSONObject doInBackground(Place... p) {
            try {
                JSONObject postData = new JSONObject();
                postData.put("location_start", getLocation(p[0]));
                postData.put("location_dest", getLocation(p[1]));
                return new JSONObject(Network.postWithChecks(Urls.calcTrackProperties(), "", postData.toString()));
            } catch (JSONException | IOException | UnauthorizedException e) {
                IssueManager.getInstance(ManualInputTrackActivity.this).addIssue(TAG, "Could not get data for manual entered track", e);
            }

            return null;
        }

        /**
         * Runs on the UI thread. Each reply key is applied only when it is present and not null,
         * and the overlay is hidden in every case, including a null result or a parse error.
         */
        @Override
        protected void onPostExecute(JSONObject jsonObject) {

            if (jsonObject != null) {

                try {
                    Log.d(TAG, "Result: " + jsonObject.toString(2));

                    if (jsonObject.has("road_types") && !jsonObject.isNull("road_types")) {
                        JSONObject routeJson = jsonObject.getJSONObject("road_types");
                        // The preset falls back to "gem" when it is missing. An unknown preset
                        // leaves the spinner selection as it is, but it is still stored in the new
                        // route.
                        String preset = "gem";
                        if (routeJson.has("preset"))
                            preset = routeJson.getString("preset");

                        switch (preset) {
                            case "io":
                                mRouteCatagorySpinner.setSelection(2);
                                break;
                            case "bab":
                                mRouteCatagorySpinner.setSelection(1);
                                break;
                            case "ao":
                                mRouteCatagorySpinner.setSelection(0);
                                break;
                            case "gem":
                                mRouteCatagorySpinner.setSelection(3);
                                break;
                        }
                        // getDouble throws if any of the three shares is missing; the catch then
                        // skips the remaining distance, duration and start-time updates.
                        route = new TrackRoute(
                                preset,
                                routeJson.getDouble("io"),
                                routeJson.getDouble("ao"),
                                routeJson.getDouble("bab"),
                                null
                        );
                    }
                    //update distance
                    if (jsonObject.has("distance") && !jsonObject.isNull("distance")) {
                        // The server distance is in meters, cut down to whole kilometers and
                        // raised to at least 1: 12800 gives 12, and 400 gives 0 and then 1.
                        int kilometer = jsonObject.getInt("distance") / 1000;

                        if (kilometer < 1) {
                            kilometer = 1;
                        }
                        mDistance.setText(kilometer + " km");
                    }
                    //capture time
                    if (jsonObject.has("travel_time") && !jsonObject.isNull("travel_time")) {
                        // travel_time is in seconds: 5400 s gives 90 min, shown as "1:30".
                        int totalMinutes = (jsonObject.getInt("travel_time") / 60);
                        int minutes = totalMinutes % 60;
                        int hours = totalMinutes / 60;
                        updateTimeField(hours, minutes);
                    }
                    //set current time as start time
                    Date now = new Date();
                    // Every successful reply resets the start time to now, replacing any time
                    // picked earlier.
                    mStartTime.setText(Helper.formatDate(now, getBaseContext()));
                    mTrack.startTime = now;

                } catch (JSONException e) {
                    IssueManager.getInstance(ManualInputTrackActivity.this).addIssue(TAG, "Issue getting data for manual track entry.", e);
                }

            }
            mProgressView.setVisibility(View.GONE);
        }

        /**
         * Builds an object of the form {"lat": latitude, "lon": longitude} from the place's
         * coordinates.
         */
        private JSONObject getLocation(Place place) throws JSONException {
            JSONObject locations = new JSONObject();
            locations.put("lat", place.getLatLng().latitude);
            locations.put("lon", place.getLatLng().longitude);
            return locations;
        }
    }

}
