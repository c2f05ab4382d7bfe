/*
 * Checks how CarDb loads the car list from the server, stores it in cars.json with an image file,
 * and applies purchase price overrides from preferences and from the user settings. CarDb starts
 * its refresh as an AsyncTask; refreshedCarDb waits for that task before any check. clearCarDb
 * drops the singleton so the next getInstance reads files and preferences again, as on a new
 * start.
 */
package de.eltetia.myedrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.json.JSONArray;
import org.junit.Test;

public class CarDataTest extends AppHarness {
  private static final String MINI = "c0a80000-0000-4000-8000-000000000001";

  /** The car list as the app has it once its refresh from the server is done. */
  private CarDb refreshedCarDb() throws Exception {
    CarDb cars = CarDb.getInstance(app);
    // mCheckDataTask is private, so it is read by reflection; waitFor runs the main looper while
    // the task finishes.
    Field task = CarDb.class.getDeclaredField("mCheckDataTask");
    task.setAccessible(true);
    waitFor(() -> ((AsyncTask<?, ?, ?>) task.get(cars)).getStatus() == AsyncTask.Status.FINISHED);
    return cars;
  }

  @Test
  public void refreshStoresServerCarsKeepsPriceOverrideAndAsksOnlyForChanges() throws Exception {
    // A saved override in the form id: price must survive the refresh and win over the server's
    // price.
    prefs.edit().putStringSet(Constants.PREF_CUSTOM_CAR_PRICE, Collections.singleton(MINI + ": 19999")).commit();
    CarDb cars = refreshedCarDb();

    File stored = new File(app.getFilesDir(), "cars.json");
    assertTrue(prefs.getBoolean(Constants.PREF_HAS_SERVER_CARS, false));
    assertEquals(6, new JSONArray(new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8)).length());
    assertTrue(new File(app.getFilesDir(), "ecar1.png").isFile());
    assertEquals(19999, cars.getCar(MINI).purchasePrice);
    assertEquals(21900, cars.getCar(MINI).purchaseListPrice);
    // Each entry pairs a URL with its Last-Modified value after a bar; one stored for the car URL
    // lets the next refresh ask only for changes.
    assertTrue(prefs.getStringSet(Constants.PREF_URLS_LAST_MODIFIED, null).toString().contains(Urls.cars() + "|"));

    // the next start reads the stored list; the server has nothing newer (304), so it stays
    try (FileWriter writer = new FileWriter(stored)) {
      // An empty list in the file shows whether a reload downloads again: the count of 0 below
      // means the stored file was kept.
      writer.write("[]");
    }
    clearCarDb();
    assertEquals(0, refreshedCarDb().getCars().size());

    // without the date the server sends the whole list again
    prefs.edit().remove(Constants.PREF_URLS_LAST_MODIFIED).commit();
    // With no date stored the request is unconditional, so the full list of six comes back.
    clearCarDb();
    assertEquals(6, refreshedCarDb().getCars().size());
  }

  @Test
  public void priceOverridesFollowSettingsAndDefaultPrice() throws Exception {
    CarDb cars = refreshedCarDb();
    // the server's settings bring an override for the mini: CarDb hears of it
    UserSettingsManager.getInstance(app).updateLocalData("{\"override_car_purchase_price\":{\"" + MINI + "\":25000,\"_\":0}}");
    assertEquals(25000, cars.getCar(MINI).purchasePrice);
    // The "_" entry with 0 beside the car id is not stored as an override; only the car's price
    // ends up in the set.
    assertEquals(Collections.singleton(MINI + ": 25000"), prefs.getStringSet(Constants.PREF_CUSTOM_CAR_PRICE, null));

    cars.setCustomPrice(MINI, 20000);
    assertEquals(Collections.singleton(MINI + ": 20000"), prefs.getStringSet(Constants.PREF_CUSTOM_CAR_PRICE, null));
    // setDefaultPrice drops the override, giving back the list price 21900 and an empty set.
    cars.setDefaultPrice(MINI);
    assertEquals(21900, cars.getCar(MINI).purchasePrice);
    assertTrue(prefs.getStringSet(Constants.PREF_CUSTOM_CAR_PRICE, null).isEmpty());
  }

  private static void clearCarDb() throws Exception {
    Field instance = CarDb.class.getDeclaredField("mInstance");
    instance.setAccessible(true);
    instance.set(null, null);
  }
}
