/*
 * On view creation reads the token and the selected car's id from shared preferences and looks the
 * car up in CarDb. Without a token, or with no car found, it shows only a hint; otherwise it shows
 * the stats block and starts GetResultData, which posts to the evaluation summary URL with the
 * token. The JSON answer goes to setData, which fills image, name, CO2 reduction, consumption,
 * drive counts and info text; a null answer shows the error view instead. The progress view is
 * hidden in both cases.
 */
package de.eltetia.myedrive.ui.fragments;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.eltetia.myedrive.CarDb;
import de.eltetia.myedrive.Helper;
import de.eltetia.myedrive.Network;
import de.eltetia.myedrive.R;
import de.eltetia.myedrive.UnauthorizedException;
import de.eltetia.myedrive.Urls;
import de.eltetia.myedrive.models.Car;

import java.io.IOException;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Results page of the drawer: the server's evaluation of the user's drives for the selected car,
 * shown with the views of the statistics dialog. Without login or car it only says so.
 */
public class ResultFragment extends Fragment {

    private ImageView mImage;
    private TextView mName;
    private TextView mCo2;
    private TextView mConsumption;
    private TextView mAvailableTracks;
    private TextView mInfoText;
    private View mError;
    private View mContent;
    private View mProgress;

    /**
     * Set in onCreateView and read by setData; the task only starts when it is not null.
     */
    private Car mCar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_result, container, false);

        mImage = v.findViewById(R.id.image);
        mName = v.findViewById(R.id.name);
        mCo2 = v.findViewById(R.id.co2);
        mConsumption = v.findViewById(R.id.consumption);
        mAvailableTracks = v.findViewById(R.id.available_tracks);
        mInfoText = v.findViewById(R.id.info_text);
        mError = v.findViewById(R.id.error);
        mContent = v.findViewById(R.id.content);
        mProgress = v.findViewById(R.id.progress);

        SharedPreferences prefs = Helper.getSharedPreferences(getContext());
        // An empty token means not logged in.
        String token = prefs.getString("login_token", "");
        mCar = CarDb.getInstance(getContext()).getCar(prefs.getString("selected_car", ""));

        TextView hint = v.findViewById(R.id.result_hint);
        // The token is checked first, so without login the missing-car hint never shows.
        if (token.isEmpty()) {
            hint.setText(R.string.resultFrag_nicht_angemeldet);
        } else if (mCar == null) {
            hint.setText(R.string.resultFrag_kein_fahrzeug);
        } else {
            hint.setVisibility(View.GONE);
            v.findViewById(R.id.stats).setVisibility(View.VISIBLE);
            new GetResultData(token, mCar.uuid).execute();
        }

        return v;
    }

    /**
     * Same request as the statistics dialog: the car id in the query string, an empty body. Null
     * on any failure.
     */
    private class GetResultData extends AsyncTask<Void, Void, JSONObject> {

        private final String mToken;
        private final String mCarUuid;

        GetResultData(String token, String carUuid) {
            mToken = token;
            mCarUuid = carUuid;
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            try {
                // The uuid is appended to the query string as it is.
                String url = Urls.evaluationDataSummary() + "?uuid_car=" + mCarUuid;
                return new JSONObject(Network.postWithChecks(url, mToken, ""));
            } catch (JSONException | IOException | UnauthorizedException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject data) {
            // The answer may arrive after the fragment is gone; then no view is touched.
            if (!isAdded())
                return;

            // INVISIBLE, not GONE, so the progress view keeps its space in the layout.
            mProgress.setVisibility(View.INVISIBLE);
            if (data == null)
                mError.setVisibility(View.VISIBLE);
            else
                setData(data);
        }
    }

    /**
     * Fills the fields the way the statistics dialog does.
     */
    private void setData(JSONObject data) {
        mImage.setImageDrawable(CarDb.getInstance(getContext()).getImage(mCar));
        mName.setText(getString(R.string.statsDialog_mein_fahrprofil) + " " + mCar.name);
        // The fraction becomes a truncated percentage: 0.237 gives 23.7, cast to 23, shown as "23
        // %". A missing key gives NaN, which casts to 0.
        mCo2.setText(((int) (data.optDouble("Minderung_CO2") * 100)) + " %");
        // "#.##" shows up to two decimals: 17.456 becomes "17.46" and 17.0 becomes "17".
        mConsumption.setText(new DecimalFormat("#.##").format(data.optDouble("average_kWh_per_100_km")) + " " + getString(R.string.statsDialog_khw));

        // Drive counts are shown unless mode_tracks_only is stored as false, which switches to
        // route counts.
        if (Helper.getSharedPreferences(getContext()).getBoolean("mode_tracks_only", true)) {
            mAvailableTracks.setText(data.optInt("anzahl_tracks_fahrbar") + " "
                    + getString(R.string.statsDialog_von) + " " + data.optInt("anzahl_tracks") + " "
                    + getString(R.string.trackGroupList_fahrten));
        } else {
            mAvailableTracks.setText(data.optInt("anzahl_routen_fahrbar") + " "
                    + getString(R.string.statsDialog_von) + " " + data.optInt("anzahl_routen") + " "
                    + getString(R.string.statsDialog_strecken));
        }

        // Each of the three values picks its own text followed by stats_tt; any other or missing
        // value leaves the info text unchanged.
        switch (data.optString("Strommix")) {
            case "heute":
                mInfoText.setText(Html.fromHtml(getString(R.string.stats_1) + " " + getString(R.string.stats_tt)));
                break;
            case "gleitend":
                mInfoText.setText(Html.fromHtml(getString(R.string.stats_2) + " " + getString(R.string.stats_tt)));
                break;
            case "erneuerbar":
                mInfoText.setText(Html.fromHtml(getString(R.string.stats_3) + " " + getString(R.string.stats_tt)));
                break;
        }

        // The content appears only after every field is filled.
        mContent.setVisibility(View.VISIBLE);
    }
}
