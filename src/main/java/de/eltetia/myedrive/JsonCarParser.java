/*
 * Turns car JSON from the server into Car models and patches purchase prices inside a JSON array
 * string. One car object is read by the private parseCar. The public string overload and parseCars
 * parse the text first and delegate to it, and cars that fail return null or are skipped.
 */
package de.eltetia.myedrive;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.Nullable;

import de.eltetia.myedrive.models.Car;
import de.eltetia.myedrive.models.CarType;
import de.eltetia.myedrive.models.FuelType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class JsonCarParser {
    private static final String TAG = "JsonCarParser";

    @Nullable
    private static Car parseCar(JSONObject car, Context ctx) {
        Car parsed = null;

        try {
            String uuid = car.getString("uuid");
            // Missing manufacturer and model names leave just " ".
            String name = car.optString("manufacturer_name", "") + " " + car.optString("model_name", "");
            String desc = car.optString("desc", "");
            int price = car.optInt("purchase_price");
            // Keeps only the last path segment of the image address; for example,
            // ".../img/car.png" gives "car.png".
            String imageLocalName = Uri.parse(car.optString("_image")).getLastPathSegment();
            String imageUrl = car.optString("_image_uri");
            JSONObject specs = car.getJSONObject("specs");
            FuelType fuelType = FuelType.fromString(specs.optString("engine_type"));
            int rangeCombustion = specs.optInt("range");
            int rangeElectric = specs.optInt("range_electric");
            int maxPowerKw = specs.optInt("power_kw");
            float batteryCapacity = (float) specs.optDouble("battery_capacity");
            CarType carType = CarType.fromString(specs.optString("classification"));
            // max_speed is multiplied by 3.6 and truncated, so 50 gives 180. A missing value gives
            // 100.
            int maxSpeed = (specs.has("max_speed")) ? (int) (specs.getDouble("max_speed") * 3.6) : 100;
            float emissionCo2 = (float) specs.getJSONObject("emissions").optDouble("co2_g_km");

            parsed = new Car(uuid, name, desc, price, fuelType, rangeCombustion, rangeElectric, maxPowerKw, batteryCapacity, emissionCo2, carType, imageLocalName, imageUrl, maxSpeed);

        } catch (JSONException e) {
            Log.w(TAG, "Cannot parse car JSON", e);
        }

        return parsed;
    }

    static Car parseCar(String jsonCar, Context ctx) {
        Car parsed = null;

        try {
            JSONObject car = new JSONObject(jsonCar);
            parsed = parseCar(car, ctx);
        } catch (JSONException e) {
            Log.w(TAG, "Cannot parse car JSON", e);
        }

        return parsed;
    }

    /**
     * Elements that fail inside parseCar are skipped. An element that is not an object throws out
     * of the loop, so the cars parsed before it are still returned.
     */
    static List<Car> parseCars(String jsonCars, Context ctx) {
        List<Car>carEntries = new ArrayList<>();

        try {
            JSONArray cars = new JSONArray(jsonCars);
            int count = cars.length();

            for (int i = 0; i < count; i++) {
                JSONObject car = cars.getJSONObject(i);
                Car parsed = parseCar(car, ctx);

                if (parsed != null) carEntries.add(parsed);
            }
        } catch (JSONException e) {
            Log.w(TAG, "Cannot parse car JSON", e);
        }

        return carEntries;
    }

    /**
     * Sets purchase_price on the first element whose uuid matches and returns the whole array as a
     * string. It returns null when nothing matches or the JSON cannot be parsed.
     */
    static String updatePrice(String uuid, int price, String jsonBestPrices) {
        try {
            JSONArray cars = new JSONArray(jsonBestPrices);
            int count = cars.length();

            for (int i = 0; i < count; i++) {
                JSONObject car = cars.getJSONObject(i);
                String itemUuid = car.getString("uuid");
                if (itemUuid.equals(uuid)) {
                    car.put("purchase_price", price);
                    cars.put(i, car);
                    return cars.toString();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }
}
