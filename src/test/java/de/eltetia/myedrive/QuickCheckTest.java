/*
 * Drives the quick-check flow and the car change through Robolectric activities, then checks what
 * lands in shared preferences and CarDb. The first test fills page one's bars and fuel choice,
 * filters page two's list down to one car, and checks page three's savings and the logged-out
 * finish. The second test logs in, opens page three directly, and edits, resets and empties the
 * price dialog, then resubmits it across a recreate. The third test changes the car from the
 * dashboard image and from the drawer and returns the result to MainActivity. The helpers at the
 * bottom find the shown fragment, read text, pick spinner items and fetch the latest dialog,
 * settling the looper before each lookup that needs it.
 */
package de.eltetia.myedrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.navigation.NavigationView;

import de.eltetia.myedrive.models.CarType;
import de.eltetia.myedrive.models.FuelType;
import de.eltetia.myedrive.ui.activities.ChangeCarActivity;
import de.eltetia.myedrive.ui.activities.LoginActivity;
import de.eltetia.myedrive.ui.activities.MainActivity;
import de.eltetia.myedrive.ui.activities.QuickCheckActivity;
import de.eltetia.myedrive.ui.fragments.QuickCheck2Fragment;
import de.eltetia.myedrive.ui.fragments.QuickCheck3Fragment;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class QuickCheckTest extends AppHarness {
  /**
   * The car left after both filters in the first test, shown as "Elektra Kompakt PHEV".
   */
  private static final String PHEV = "c0a80000-0000-4000-8000-000000000004";
  /**
   * A car with a list price of 29900, used for the price edits and the car change, shown as
   * "Stromer City Plus".
   */
  private static final String CITY = "c0a80000-0000-4000-8000-000000000002";

  @Test
  public void quickCheckStoresInputFiltersCarsAndSelectsOne() throws Exception {
    QuickCheckActivity activity = Robolectric.buildActivity(QuickCheckActivity.class).setup().get();
    // page 1: 20000 km, diesel, 7.0 l/100 km
    ((SeekBar) activity.findViewById(R.id.distance_bar)).setProgress(3);
    activity.findViewById(R.id.fuel_diesel).performClick();
    ((SeekBar) activity.findViewById(R.id.consumption_bar)).setProgress(40);
    // The values are stored as soon as the controls change, before Next is pressed. Bar step 3
    // gives 20000 km and step 40 gives 7.0 l/100 km.
    assertEquals(20000, prefs.getInt("distance", 0));
    assertEquals("Diesel", prefs.getString("fuel_type2", null));
    assertEquals(7.0f, prefs.getFloat("consumption2", 0), 0.001f);
    activity.findViewById(R.id.next_button).performClick();
    // Lets the fragment transaction to page 2 run before the list is read.
    settle(50);

    // page 2: six cars; class "Kompaktklasse" leaves two, drive "Plug-in-Hybrid" one
    assertTrue(current(activity) instanceof QuickCheck2Fragment);
    ListView list = activity.findViewById(R.id.car_list);
    assertEquals(6, list.getAdapter().getCount());
    select(activity, R.id.car_type_filter, CarType.COMPACT);
    assertEquals(2, list.getAdapter().getCount());
    select(activity, R.id.fuel_type_filter, FuelType.PLUG_IN_HYBRID);
    assertEquals(1, list.getAdapter().getCount());
    // performItemClick needs a row view, so getView builds one for row 0, the only row left.
    list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
    settle(50);

    // page 3: summary; (1 - (35 + (7873 + 10.4 * 80) / 260) / (7 * 28.9 + 7125 / 260)) = 70 %
    assertTrue(current(activity) instanceof QuickCheck3Fragment);
    assertEquals("Elektra Kompakt PHEV", text(activity, R.id.car_name));
    // The computed fraction is shown as a whole percent with a space before the sign.
    assertEquals("70 %", text(activity, R.id.car_savings));
    assertFalse("price is editable only when logged in", activity.findViewById(R.id.car_price).hasOnClickListeners());
    activity.findViewById(R.id.finish_button).performClick();

    assertEquals(PHEV, prefs.getString("selected_car", null));
    assertTrue(prefs.getBoolean("quick_check_completed", false));
    // A logged-out finish stores the selection and the completed flag, starts LoginActivity and
    // finishes this screen.
    assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void loggedInUserOverridesAndResetsPrice() throws Exception {
    logIn();
    // the car list refresh from the server (first start) is done before the page shows a car
    CarDb.getInstance(app);
    // Touching CarDb starts the server refresh. Waiting for its flag keeps the price read below
    // from racing that refresh.
    waitFor(() -> prefs.getBoolean(Constants.PREF_HAS_SERVER_CARS, false));
    ActivityController<QuickCheckActivity> controller = Robolectric.buildActivity(QuickCheckActivity.class).setup();
    QuickCheckActivity activity = controller.get();
    // Opens page 3 with the same action URI the pages send each other, skipping pages 1 and 2.
    activity.onFragmentInteraction(Uri.parse("action://show/QuickCheck3?uuid=" + CITY));
    settle(50);
    TextView price = activity.findViewById(R.id.car_price);
    // Builds the expected text with the default locale's grouping, so the test does not depend on
    // the machine's locale.
    assertEquals(String.format(Locale.getDefault(), "%,d €", 29900), price.getText().toString());

    price.performClick();
    AlertDialog dialog = latestDialog();
    ((EditText) dialog.findViewById(R.id.price_edit)).setText("25000");
    // The positive button writes 25000 in two places: the car in CarDb, and a "uuid: price" entry
    // in the custom price set.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    settle(20);
    assertEquals(String.format(Locale.getDefault(), "%,d €", 25000), price.getText().toString());
    assertEquals(25000, CarDb.getInstance(app).getCar(CITY).purchasePrice);
    assertTrue(prefs.getStringSet(Constants.PREF_CUSTOM_CAR_PRICE, null).contains(CITY + ": 25000"));

    price.performClick();
    // The neutral button restores 29900 and removes the entry, leaving an empty set rather than
    // null.
    latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
    settle(20);
    assertEquals(29900, CarDb.getInstance(app).getCar(CITY).purchasePrice);
    assertTrue(prefs.getStringSet(Constants.PREF_CUSTOM_CAR_PRICE, null).isEmpty());

    // an emptied field saves nothing
    price.performClick();
    dialog = latestDialog();
    ((EditText) dialog.findViewById(R.id.price_edit)).setText("");
    // With an empty field, the positive button changes neither the price nor the stored set.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    settle(20);
    assertEquals(String.format(Locale.getDefault(), "%,d €", 29900), price.getText().toString());

    // the dialog restored after a rotation has lost the page's listener and saves nothing
    price.performClick();
    settle(20);
    // recreate() rebuilds the activity. The platform DialogFragment is restored by its tag, so it
    // is looked up through getFragmentManager and not the support manager.
    activity = controller.recreate().get();
    settle(50);
    dialog = (AlertDialog) ((android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag("EditCarPriceDialog")).getDialog();
    ((EditText) dialog.findViewById(R.id.price_edit)).setText("24000");
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    settle(20);
    assertTrue(prefs.getStringSet(Constants.PREF_CUSTOM_CAR_PRICE, null).isEmpty());

    // logged in: finishing selects the car without sending to the login page
    activity.findViewById(R.id.finish_button).performClick();
    assertEquals(CITY, prefs.getString("selected_car", null));
    // When logged in, no activity is started after finishing.
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void changeCarFromDrawerAndDashboard() throws Exception {
    // These values are committed before setup(), so MainActivity reads them while it is created.
    prefs.edit().putBoolean("tutorial_completed", true).putBoolean("quick_check_completed", true)
        .putString("selected_car", PHEV).commit();
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity main = controller.get();
    settle(50);
    main.findViewById(R.id.car_image).performClick();
    // The image uses a plain start. The drawer item below uses a start for result, whose request
    // is returned to main at the end.
    assertEquals(ChangeCarActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

    ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_select_car, 0);
    ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
    assertEquals(ChangeCarActivity.class.getName(), request.intent.getComponent().getClassName());

    ChangeCarActivity change = Robolectric.buildActivity(ChangeCarActivity.class, request.intent).setup().get();
    settle(50);
    ListView list = change.findViewById(R.id.car_list);
    // Finds the CITY row by uuid so the test does not rely on list order. If CITY is missing the
    // index stays -1 and the click below fails.
    int city = -1;
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      if (((de.eltetia.myedrive.models.Car) list.getAdapter().getItem(i)).uuid.equals(CITY)) {
        city = i;
      }
    }
    list.performItemClick(list.getAdapter().getView(city, null, list), city, city);
    settle(50);
    change.findViewById(R.id.finish_button).performClick();
    // Finishing returns RESULT_OK and has already written selected_car.
    assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
    assertTrue(change.isFinishing());
    assertEquals(CITY, prefs.getString("selected_car", null));

    // Pausing, delivering the result and resuming mimics coming back to main. After that the
    // header shows the new car's name.
    controller.pause();
    shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
    controller.resume();
    settle(50);
    assertEquals("Stromer City Plus", text(main, R.id.car_name));
  }

  private static Fragment current(FragmentActivity activity) {
    return activity.getSupportFragmentManager().findFragmentById(R.id.content_container);
  }

  private static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  /**
   * Compares each adapter item with the given enum value. If several items match the last one
   * wins, and if none matches the selection is left unchanged. The closing settle lets the list
   * apply the filter.
   */
  private static void select(Activity activity, int spinnerId, Object value) throws Exception {
    Spinner spinner = activity.findViewById(spinnerId);
    for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
      if (spinner.getAdapter().getItem(i).equals(value)) {
        spinner.setSelection(i);
      }
    }
    settle(50);
  }

  /**
   * Settling first gives a dialog shown by a posted task time to exist. The cast fails if the
   * latest dialog is not an AppCompat AlertDialog.
   */
  private static AlertDialog latestDialog() throws Exception {
    settle(20);
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }
}
