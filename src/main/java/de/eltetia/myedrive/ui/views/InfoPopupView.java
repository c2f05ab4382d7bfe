package de.eltetia.myedrive.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.drawable.DrawableCompat;

import de.eltetia.myedrive.Helper;
import de.eltetia.myedrive.R;

/**
 * Ansicht, welche ein Icon zeigt, dass ist OnClick eine Mitteilung durch ein AlertDialog anzeigt.
 * Wird für Hinweise verwendet.
 */
public class InfoPopupView extends FrameLayout {

    public InfoPopupView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // attrs auslesen
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.InfoPopupView, 0, 0);
        String text = a.getString(R.styleable.InfoPopupView_infoText);
        // When the colour attribute is absent, the icon uses infoIconFg.
        int popupIconColor = a.getColor(R.styleable.InfoPopupView_iconColor, context.getResources().getColor(R.color.infoIconFg));
        a.recycle();

        // view aufblasen
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_info_popup, this, true);

        // noch ein klein wenig padding für OnClick-Recognition (granted)
        int padding = Helper.dpToPx(5, getResources());
        setPadding(padding, padding, padding, padding);

        // Drawable einfärben
        DrawableCompat.setTint(DrawableCompat.wrap(((ImageView) getChildAt(0)).getDrawable()), popupIconColor);

        // OnClick-Listener
        setListener(text);
    }

    /** Setzt Text für den AlertDialog der beim Klick angezeigt wird */
    public void setText(String text) {
        setListener(text);
    }

    /** OnClickListener setzen bzw. neuen setzen */
    private void setListener(String text) {
        // Null or empty text keeps any earlier listener, so it does not clear a previously set
        // message.
        if (text == null || text.equals("")) return;

        // formatiere text
        String alertText = text.replace("My eDrive", "<i>My eDrive</i>");

        // setze listener
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
                adb.setMessage(Html.fromHtml(alertText));
                adb.setPositiveButton(R.string.base_ok, null);
                adb.show();
            }
        });
    }
}
