/*
 * Edits a car's purchase price as a whole number. The starting value arrives in the fragment
 * arguments under "price"; Save parses the field and reports the number through
 * PriceDialogListener.onEdit with isDefault false, while the neutral button reports isDefault true
 * with price 0 so the caller can restore the list price. Unlike the other dialogs here it extends
 * the platform android.app.DialogFragment rather than the AndroidX one.
 */
package de.eltetia.myedrive.ui.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import de.eltetia.myedrive.R;

public class EditCarPriceDialog extends DialogFragment {
    private int price;

    public PriceDialogListener listener;
    public void setListener(PriceDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments must be set before the fragment is created; a missing "price" key reads as 0.
        price = getArguments().getInt("price");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_edit_car_price, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);

        builder.setTitle(R.string.quick_car_anschaffung);

        final EditText priceEdit = view.findViewById(R.id.price_edit);

        // A price of 0 leaves the field empty instead of showing "0".
        if (price != 0) {
            priceEdit.setText(String.valueOf(price));
        }

        builder.setPositiveButton(R.string.editCarPrice_Speichern, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An empty field or a number too large for an int saves nothing.
                try {
                    price = Integer.parseInt(priceEdit.getText().toString());
                } catch (NumberFormatException e) {
                    return;
                }
                // A dialog recreated by the system has lost its listener, so the choice is dropped.
                if (listener != null)
                    listener.onEdit(false, price);
            }
        });

        builder.setNeutralButton(R.string.editCarPrice_Listpreis_zürucksetzen, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null)
                    listener.onEdit(true, 0);
            }
        });

        AlertDialog dialog = builder.create();
        // Asks for the soft keyboard to open as soon as the dialog window is shown, so the price
        // can be typed right away.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return dialog;
    }

    public interface PriceDialogListener {
        void onEdit(boolean isDefault, int price);
    }
}
