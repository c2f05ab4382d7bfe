/*
 * Checks the settings diff that goes to the server: local preferences are renamed to the server's
 * keys and converted into JSON values. After the server's merged settings are taken over, the diff
 * is empty. After a restart, only what has changed since the merge is sent again.
 */
package de.eltetia.myedrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;

public class UserSettingsTest extends AppHarness {

  private JSONObject diff() throws Exception {
    // The diff's preference values sit under its settings key.
    return UserSettingsManager.getInstance(app).getLocalDiff().getJSONObject("settings");
  }

  @Test
  public void diffHoldsLocalSettingsUnderServerNamesUntilServerHasThem() throws Exception {
    prefs.edit().putFloat("consumption2", 5.5f).putInt("distance", 15000).putString("fuel_type2", "Diesel")
        .putBoolean("mode_tracks_only", true).putString("private_charging", "[{\"name\":\"Home\"}]")
        .putStringSet("custom_car_price", Collections.singleton("abc: 25000")).commit();

    JSONObject sent = diff();
    // All six local keys are sent: consumption2, distance and fuel_type2 under server names, the
    // private_charging string as an array, and the set entry "abc: 25000" as an object mapping abc
    // to 25000.
    assertEquals(6, sent.length());
    assertEquals(5.5, sent.getDouble("verbrauch_derzeitiges_Fahrzeug"), 0);
    assertEquals(15000, sent.getInt("jahresfahrleistung"));
    assertEquals("Diesel", sent.getString("treibstoff_derzeitiges_Fahrzeug"));
    assertTrue(sent.getBoolean("mode_tracks_only"));
    assertEquals("Home", sent.getJSONArray("private_charging").getJSONObject(0).getString("name"));
    assertEquals(25000, sent.getJSONObject("override_car_purchase_price").getInt("abc"));

    // the server's merge is taken over, its own settings too
    UserSettingsManager.getInstance(app).updateLocalData(sent.put("wifi_only", true).put("charge_soc", 0.8).toString());
    assertTrue(prefs.getBoolean("wifi_only", false));
    assertEquals(0.8f, prefs.getFloat("charge_soc", 0), 0);
    assertEquals(0, diff().length());

    // after a restart only what changed since is sent
    Field instance = UserSettingsManager.class.getDeclaredField("mInstance");
    instance.setAccessible(true);
    instance.set(null, null);
    prefs.edit().putInt("distance", 20000).remove("mode_tracks_only").commit();
    // Only the changed distance is sent; the removed mode_tracks_only key does not appear in the
    // diff.
    assertEquals("{\"jahresfahrleistung\":20000}", diff().toString());
  }
}
