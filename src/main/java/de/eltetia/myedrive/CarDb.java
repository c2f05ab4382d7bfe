/*
 * Keeps the selectable cars in memory, keyed by uuid, and keeps them in step with a server. On
 * first use it parses the bundled asset JSON, or the saved copy in the files directory once
 * PREF_HAS_SERVER_CARS is set. It then starts CheckDataTask, which fetches the car JSON with
 * If-Modified-Since, saves and swaps in a changed list, and downloads each car image. User-set
 * purchase prices are stored as "uuid: price" entries in a preference string set. They are applied
 * again after every load and on each UserSettingsChangedEvent from EventBus. Last-Modified values
 * per URL sit in a second set so that later requests can be conditional.
 */
package de.eltetia.myedrive;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import de.eltetia.myedrive.events.UserSettingsChangedEvent;
import de.eltetia.myedrive.models.Car;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarDb {

    /**
     * Shared instance: the first getInstance call creates it, and later calls ignore their context
     * argument.
     */
    private static CarDb mInstance;
    private final String TAG = getClass().getSimpleName();
    /**
     * readData and CheckDataTask replace the whole map rather than editing it in place.
     */
    private HashMap<String, Car> mCars = new HashMap<>();
    private final Context mContext;
    private SharedPreferences mPreferences;
    /**
     * Entries of the form "uuid: price", mirrored from PREF_CUSTOM_CAR_PRICE.
     */
    private Set<String> customCarPrice = new HashSet<>();

    private CheckDataTask mCheckDataTask;

    private CarDb(Context context) {
        mContext = context;
        init();
    }

    public static CarDb getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new CarDb(context);
        }

        return mInstance;
    }

    /**
     * Order matters: preferences must be set before readData, because getInputStream and the price
     * lookup read them, and local data is loaded before the background task may replace it.
     */
    private void init() {
        mPreferences = Helper.getSharedPreferences(mContext);
        readData();
        mCheckDataTask = new CheckDataTask();
        mCheckDataTask.execute();
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(UserSettingsChangedEvent event) {
        // Reloads custom prices from preferences and applies them to the current cars; returns
        // early if the instance or its state is not set up.
        if (mInstance == null) {
            return;
        }
        if (customCarPrice == null) {
            return;
        }
        if (mPreferences == null) {
            return;
        }
        customCarPrice = mPreferences.getStringSet(Constants.PREF_CUSTOM_CAR_PRICE, new HashSet<>());
        updateCustomPrice();
    }

    /**
     * An exception from one image leaves the loop, so the remaining images are not checked in that
     * run.
     */
    private void checkImages() throws IOException {
            for (Car car : mCars.values()) {
                checkImage(car);
            } //for

    }

    /**
     * Downloads car.imageUri into the files directory under its last path segment, sending the
     * stored Last-Modified value as If-Modified-Since.
     */
    private void checkImage(Car car) throws IOException {
        String url = car.imageUri;

        String fileName = Uri.parse(car.imageUri).getLastPathSegment();

        //check for last update
        String ifModifiedSince = getLastChecked(url);

        Request.Builder requestBuilder = new Request.Builder()
                .url(url);

        if (ifModifiedSince != null) {
            requestBuilder.addHeader("If-Modified-Since", ifModifiedSince);
        }

        Request request = requestBuilder.build();

        Response response = Network.getOkHttpClient().newCall(request).execute();
        Log.d(TAG, "Trying to download: " + url + "  With If-Modified-Since: " + ifModifiedSince);
        // A 304 Not Modified is outside the 2xx range, so an unchanged image takes the else branch
        // and the saved file is kept.
        if (response.isSuccessful()) {
            Log.d(TAG, "Downloaded: " + url);

            InputStream is = response.body().byteStream();

            String lastModified = response.headers().get("Last-Modified");

            Log.w(TAG, "LAST MODIFIED: " + lastModified);

            OutputStream os = new FileOutputStream(mContext.getFilesDir().getPath() + "/" + fileName);
            // Copies the body in 1024-byte chunks until read returns -1.
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }

            is.close();
            os.close();
            response.body().close();

            // The date is saved only after the file is fully written, so a copy that throws leads
            // to a full download next time.
            setLastChecked(url, lastModified);
        } else {
            Log.d(TAG, "NOT downloaded: " + url);
            response.body().close();
        }
    }

    /**
     * Parses the local JSON, indexes it by uuid and applies custom prices again; when two cars
     * share a uuid, the later one wins.
     */
    private void readData() {
        List<Car> carList = JsonCarParser.parseCars(getCarDataString().toString(), mContext);

        HashMap<String, Car> carMap = new HashMap<>();

        for (Car c : carList) {
            carMap.put(c.uuid, c);
        }

        mCars = carMap;

        customCarPrice = mPreferences.getStringSet(Constants.PREF_CUSTOM_CAR_PRICE, new HashSet<>());
        updateCustomPrice();
    }

    private void updateCustomPrice() {
        //update prices
        for (String item: customCarPrice) {
            // Splits on ": ", so "abc: 25000" sets car abc to 25000. Unknown uuids are skipped,
            // and a missing or non-numeric price throws inside the try and is only logged.
            String[] tmp = item.split(": ");
            Car c = getCar(tmp[0]);
            if (c == null) {
                continue;
            }
            try {
                c.purchasePrice = Integer.parseInt(tmp[1]);
            } catch (Exception e) {
                Log.e(TAG, "Could not custom car price for car: " + c.uuid);
            }
        }
    }

    /**
     * Sets the price on the in-memory car, then rebuilds the set without any entry whose text
     * contains the uuid and adds the new entry, so each car keeps at most one entry.
     */
    public void setCustomPrice(String uuid, int price) {
        Car c = getCar(uuid);
        if (c == null) {
            return;
        }

        //first set new price
        c.purchasePrice = price;

        // A new set is built because the set returned by getStringSet must not be changed in
        // place.
        Set<String> newSet = new HashSet<>();

        for (String item: customCarPrice) {
            if (!item.contains(c.uuid)) {
                newSet.add(item);
            }
        }

        newSet.add(c.uuid + ": " + price);

        mPreferences.edit().putStringSet(Constants.PREF_CUSTOM_CAR_PRICE, newSet).apply();
        customCarPrice = newSet;
    }

    /**
     * Restores the list price and drops the car's entries from the stored set; nothing is written
     * when the price already equals the list price.
     */
    public void setDefaultPrice(String uuid) {
        Car c = getCar(uuid);
        if (c == null) {
            return;
        }

        if (c.purchasePrice == c.purchaseListPrice) {
            return;
        }

        c.purchasePrice = c.purchaseListPrice;

        Set<String> newSet = new HashSet<>();

        for (String item: customCarPrice) {
            if (!item.contains(c.uuid)) {
                newSet.add(item);
            }
        }

        mPreferences.edit().putStringSet(Constants.PREF_CUSTOM_CAR_PRICE, newSet).apply();
        customCarPrice = newSet;
    }

    /**
     * Joins lines without breaks, which JSON allows; on a read error it returns whatever text was
     * read so far, possibly none.
     */
    private StringBuilder getCarDataString() {
        StringBuilder sb = new StringBuilder();

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(getInputStream("/cars.json", "cars.json"), "UTF-8"));

            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            Log.e(TAG, "Cannot read from assets", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e(TAG, "Cannot close reader", e);
                }
            }
        }
        return sb;
    }

    /**
     * Returns a new list sorted by name, so callers can change it without affecting the map.
     */
    public List<Car> getCars() {
        List<Car> list = new ArrayList<>(mCars.values());
        Collections.sort(list, new Comparator<Car>() {
            @Override
            public int compare(Car lhs, Car rhs) {
                return lhs.name.compareTo(rhs.name);
            }
        });
        return list;
    }

    public Car getCar(String uuid) {
        return mCars.get(uuid);
    }

    /**
     * Reads from the same source as the car data; a read error, a missing file or a stream that
     * cannot be decoded all give the placeholder.
     */
    public Drawable getImage(Car car) {
        InputStream inputStream;
        Drawable drawable = null;
        try {
            inputStream = getInputStream("/" + car.image, "img/" + car.image);
            drawable = Drawable.createFromStream(inputStream, null);
            inputStream.close();
        } catch (IOException | NullPointerException e) {
            Log.w(TAG, "Could not get drawable", e);
        }

        return drawable == null ? mContext.getResources().getDrawable(R.drawable.car_placeholder) : drawable;
    }

    /**
     * Uses the files directory once server data has been saved, otherwise the bundled assets; the
     * two paths are passed separately because the two locations have different layouts.
     */
    private InputStream getInputStream(String internalStoragePath, String assetPath) throws IOException {
        InputStream inputStream;
        if (mPreferences.getBoolean(Constants.PREF_HAS_SERVER_CARS, false)) {
            inputStream = new FileInputStream(mContext.getFilesDir().getPath() + internalStoragePath);
        } else {
            inputStream = mContext.getAssets().open(assetPath);
        }
        return inputStream;
    }

    /**
     * Stores value as a "url|value" entry, replacing the entry for the same url; null or empty
     * values are not stored.
     */
    private void setLastChecked(String url, String value) {
        if (value == null || value.isEmpty()) {
            Log.w(TAG, "Not saving Last-Modified because it is null or empty");
            return;
        }

        // Copied because the set from getStringSet must not be modified.
        Set<String> values = new HashSet<>(mPreferences.getStringSet(Constants.PREF_URLS_LAST_MODIFIED, new HashSet<>()));
        for (String entry: values) {
            if (entry.split("\\|")[0].equals(url)) {
                // Breaking right after remove stops the loop from going on over a set it just
                // changed, which would throw ConcurrentModificationException.
                values.remove(entry);
                break;
            }
        }

        values.add(url + "|" + value);
        mPreferences.edit().putStringSet(Constants.PREF_URLS_LAST_MODIFIED, values).apply();
    }

    /**
     * Returns the saved value for url, or null when none is stored. split takes a regex, so the
     * pipe is escaped: "a|b" gives ["a","b"].
     */
    private String getLastChecked(String url) {
        Set<String> values = mPreferences.getStringSet(Constants.PREF_URLS_LAST_MODIFIED, null);

        if (values == null) {
            Log.w(TAG, "Pref for PREF_URLS_LAST_MODIFIED is empty");
            return null;
        }

        for (String entry: values) {
            String[] splitted = entry.split("\\|");
            if (splitted[0].equals(url)) {
                return splitted[1];
            }
        }

        Log.w(TAG, "No Last-Modify found for: " + url);
        return null;
    }

    /**
     * Runs off the main thread after init. An IOException or JSONException is logged and ends the
     * run, which skips the image checks.
     */
    class CheckDataTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                String carsUrl = Urls.cars();
                Response response;

                //check for last update
                String ifModifiedSince = getLastChecked(carsUrl);

                Request request;

                if (ifModifiedSince == null) {
                    request = new Request.Builder()
                            .url(carsUrl)
                            .build();
                } else {
                    request = new Request.Builder()
                            .addHeader("If-Modified-Since", ifModifiedSince)
                            .url(carsUrl)
                            .build();
                }

                Log.d(TAG, "Trying to download car JSON");
                response = Network.getOkHttpClient().newCall(request).execute();

                if (response == null) {
                    return null;
                }

                //check if new data was found
                if (response.code() == 200) {
                    String jsonStr = response.body().string();
                    JSONObject json = new JSONObject(jsonStr);
                    // Only the "data" array is parsed and saved, the same text given to parseCars
                    // here, so readData can parse the saved file later.
                    JSONArray carJson = json.getJSONArray("data");

                    //parse the car json and compare to our current cars
                    List<Car> carList = JsonCarParser.parseCars(carJson.toString(), mContext);

                    //car map
                    HashMap<String, Car> carMap = new HashMap<>();

                    for (Car c : carList) {
                        carMap.put(c.uuid, c);
                    }

                    //the cars differ?
                    if (!carMap.equals(mCars)) {
                        FileWriter writer = new FileWriter(mContext.getFilesDir().getPath() + "/cars.json");
                        writer.write(carJson.toString());
                        writer.close();

                        setLastChecked(carsUrl, response.header("Last-Modified"));
                        mPreferences.edit().putBoolean(Constants.PREF_HAS_SERVER_CARS, true).apply();
                        //set new car map
                        mCars = carMap;
                        updateCustomPrice();
                    }
                    Log.d(TAG, "Downloaded car JSON");
                } else {
                    Log.d(TAG, "Not downloaded car JSON");
                    response.body().close();
                }

                //now check all images
                checkImages();
            } catch (IOException | JSONException e) {
                Log.e(TAG, "Issues loading or parsing car data", e);
            }

            return null;
        }

    }

}
