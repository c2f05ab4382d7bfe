/*
 * A numeric edit field that keeps a " km" suffix behind the typed digits and holds the cursor
 * before that suffix. A TextWatcher appends the suffix when it is missing and clears the field
 * when only the suffix remains. onSelectionChanged clamps the cursor, and getDistanceInM strips
 * the suffix and converts kilometres to metres.
 */
package de.eltetia.myedrive.ui.views;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * EditText-View welches für die Eingabe der Reichweite verwendet wird.
 */
public class InputDistanceView extends AppCompatEditText {

    public InputDistanceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // NUR NUMMERN!!!
        setInputType(InputType.TYPE_CLASS_NUMBER);

        // state storage, damit wir nicht immer " km" anhängen, wenn es geht
        final boolean [] isBackSpace = {false};

        // Die Action, die eigentlich den Magic Macht <3
        addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // The setText calls here re-enter this callback; the second pass finds " km" already
            // present and does nothing, which stops the recursion.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Backspacecase & Enterkey case
                if (s.toString().equals(" km"))
                    setText("");

                    // Settextcase
                else if (s.length() > 0 && !s.toString().contains(" km") && !s.toString().equals(" km")) {
                    // Example: typing "5" into an empty field yields "5 km" with the cursor at
                    // index 1, right after the digit.
                    String newString = s.toString().concat(" km");
                    setText(newString);
                    setSelection(newString.length() - 3);
                    isBackSpace[0] = true;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Backspacecase für ordentlichen State
                if (s.length() == 0)
                    isBackSpace[0] = false;
            }

        });

    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        // The superclass update runs first, so getText() below already reflects the current
        // content.
        super.onSelectionChanged(selStart, selEnd);

        // Example: "12 km" has length 5, so move is 2 and any selection end past 2 is pulled back,
        // keeping the cursor out of " km". Text shorter than 3 characters gives a negative value
        // and is left alone.
        int move = getText().toString().length() - 3;
        if (move < 0)
            return;
        if (move < selEnd)
            setSelection(move);
    }

    /** Gibt Distanz in Metern zurück */
    public int getDistanceInM() {
        try {
            // Example: "12 km" parses to 12 and returns 12000. An empty field or an unparsable
            // value throws, and the catch returns 0.
            return Integer.parseInt(getText().toString().replace(" km", "")) * 1000;
        } catch (Exception e) {
            return 0;
        }
    }

}
