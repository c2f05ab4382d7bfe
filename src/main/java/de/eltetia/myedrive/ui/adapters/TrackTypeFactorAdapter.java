/*
 * Offers the multipliers 1 x through 59 x as fixed, untranslated text entries, so position p shows
 * p + 1 followed by x.
 */
package de.eltetia.myedrive.ui.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

public class TrackTypeFactorAdapter extends ArrayAdapter<String> {

  public TrackTypeFactorAdapter(Context context, int textViewResourceId) {
    super(context, textViewResourceId);
    // Entries keep insertion order; the chosen factor is the selected position plus one, e.g.
    // position 4 is 5 x.
    add("1 x");
    add("2 x");
    add("3 x");
    add("4 x");
    add("5 x");
    add("6 x");
    add("7 x");
    add("8 x");
    add("9 x");
    add("10 x");
    add("11 x");
    add("12 x");
    add("13 x");
    add("14 x");
    add("15 x");
    add("16 x");
    add("17 x");
    add("18 x");
    add("19 x");
    add("20 x");
    add("21 x");
    add("22 x");
    add("23 x");
    add("24 x");
    add("25 x");
    add("26 x");
    add("27 x");
    add("28 x");
    add("29 x");
    add("30 x");
    add("31 x");
    add("32 x");
    add("33 x");
    add("34 x");
    add("35 x");
    add("36 x");
    add("37 x");
    add("38 x");
    add("39 x");
    add("40 x");
    add("41 x");
    add("42 x");
    add("43 x");
    add("44 x");
    add("45 x");
    add("46 x");
    add("47 x");
    add("48 x");
    add("49 x");
    add("50 x");
    add("51 x");
    add("52 x");
    add("53 x");
    add("54 x");
    add("55 x");
    add("56 x");
    add("57 x");
    add("58 x");
    // 59 x is the last entry, so no larger factor can be selected here.
    add("59 x");
  }
}
