/*
 * Estimates the percentage of emissions an electric car saves over a fossil car, from weekly
 * distance, a usage period and a fixed production-emissions table. calculateSavings combines the
 * driving and production terms of both sides into a share clamped at 0. The string variant rounds
 * that share for display. The table is built lazily on the first lookup and then kept in a static
 * map.
 */
package de.eltetia.myedrive;

import androidx.core.util.Pair;

import de.eltetia.myedrive.models.Car;
import de.eltetia.myedrive.models.CarType;
import de.eltetia.myedrive.models.FuelType;

import java.util.HashMap;
import java.util.Locale;

public class QuickCheckHelper {


  /**
   * Keyed by fuel type and car class; androidx Pair compares and hashes by its two members, so a
   * freshly built Pair finds an existing entry.
   */
  private static HashMap<Pair<FuelType, CarType>, Integer> mProdEmissions;

  // Calc savings based on the quick calculation
  public static double calculateSavings(Car car, int weeks, float distancePerWeek, FuelType fuelType) {
    double emissionsFossil;

    double emissionFactorDiesel = 2.890d;
    double emissionFactorGasoline = 2.78d;

    int prodEmissionsFossil;
    float prodEmissionsEv;

    double electricalEmissions;

    if (fuelType.equals(FuelType.DIESEL)) {
      // Example: 100 per week with diesel gives 100 * 2.890 * 10 = 2890.
      emissionsFossil = distancePerWeek * emissionFactorDiesel * 10;
    } else {
      emissionsFossil = distancePerWeek * emissionFactorGasoline * 10;
    }


    prodEmissionsFossil = getProdEmissions(fuelType, car.classification);
    prodEmissionsFossil *= 1000;
    // This is integer division and truncates. For DIESEL and COMPACT with weeks = 52: 7,125,000 /
    // 676 = 10539.
    prodEmissionsFossil = prodEmissionsFossil / (weeks*13);

    prodEmissionsEv = getProdEmissions(car.engineType, car.classification);
    prodEmissionsEv = prodEmissionsEv + car.capacity * 80;
    prodEmissionsEv *= 1000;
    // This division happens in float, so unlike the fossil term it keeps its fraction.
    prodEmissionsEv = prodEmissionsEv / (weeks*13);


    electricalEmissions = car.emissions + prodEmissionsEv;
    emissionsFossil += prodEmissionsFossil;


    // Share of the fossil total saved. Above 1 only if electricalEmissions is negative, and below 0
    // when the electric side is higher.
    double savingsShare = 1 - electricalEmissions / emissionsFossil;



    // A negative share means the electric side emits more; it is reported as 0 instead of a
    // negative saving.
    if (savingsShare > 0)
      return savingsShare * 100;
    else
      return 0;
  }

  public static String calculateSavingsAsString(Car car, int weeks, float distancePerWeek, FuelType fuelType) {
    // Math.round gives a long, so %d applies, and %% prints a literal percent sign. For example,
    // 37.6 becomes "38 %".
    return String.format(Locale.getDefault(), "%d %%", Math.round(calculateSavings(car, weeks, distancePerWeek, fuelType)));
  }


  private static void initProdEmissions() {
    mProdEmissions = new HashMap<>();

    add(FuelType.GASOLINE, CarType.MINI, 4941);
    add(FuelType.GASOLINE, CarType.SMALL, 6000);
    add(FuelType.GASOLINE, CarType.COMPACT, 7059);
    add(FuelType.GASOLINE, CarType.MEDIUM, 8117);
    add(FuelType.GASOLINE, CarType.LARG, 9882);

    add(FuelType.DIESEL, CarType.MINI, 4988);
    add(FuelType.DIESEL, CarType.SMALL, 6056);
    add(FuelType.DIESEL, CarType.COMPACT, 7125);
    add(FuelType.DIESEL, CarType.MEDIUM, 8194);
    add(FuelType.DIESEL, CarType.LARG, 9975);

    add(FuelType.HYBRID, CarType.MINI, 6214);
    add(FuelType.HYBRID, CarType.SMALL, 7546);
    add(FuelType.HYBRID, CarType.COMPACT, 8877);
    add(FuelType.HYBRID, CarType.MEDIUM, 10209);
    add(FuelType.HYBRID, CarType.LARG, 12428);

    add(FuelType.PLUG_IN_HYBRID, CarType.MINI, 5511);
    add(FuelType.PLUG_IN_HYBRID, CarType.SMALL, 6692);
    add(FuelType.PLUG_IN_HYBRID, CarType.COMPACT, 7873);
    add(FuelType.PLUG_IN_HYBRID, CarType.MEDIUM, 9054);
    add(FuelType.PLUG_IN_HYBRID, CarType.LARG, 11023);

    add(FuelType.ELECTRO, CarType.MINI, 5025);
    add(FuelType.ELECTRO, CarType.SMALL, 6101);
    add(FuelType.ELECTRO, CarType.COMPACT, 7178);
    add(FuelType.ELECTRO, CarType.MEDIUM, 8255);
    add(FuelType.ELECTRO, CarType.LARG, 10049);
  }

  private static void add(FuelType fuelType, CarType carType, int emissions){
    mProdEmissions.put(new Pair<>(fuelType, carType), emissions);
  }

  private static int getProdEmissions(FuelType fuelType, CarType carType) {
    // Builds the table on first use. Any later caller of mProdEmissions must go through this
    // method.
    if (mProdEmissions == null)
      initProdEmissions();

    // A pair missing from the table returns null, and unboxing that null to int throws
    // NullPointerException.
    return mProdEmissions.get(new Pair<>(fuelType, carType));
  }
}
