/*
 * Shows a car's image and fades a speed sign in or out over it. onViewCreated looks up the car
 * named by the "uuid" argument in CarDb and shows its image. showSpeed is then called from
 * outside, and mSignVisible makes sure each fade starts only when the sign actually changes state.
 */
package de.eltetia.myedrive.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.eltetia.myedrive.CarDb;
import de.eltetia.myedrive.R;

/**
 * Zeigt das Image des übergebenen Autos
 */
public class CarFragment extends Fragment {


    private ImageView mSpeedImage;
    private TextView mSpeedText;
    private ImageView mCarImage;
    /**
     * True while the sign is faded in. showSpeed compares it with the new speed, so repeated calls
     * with the same state start no new animation.
     */
    private boolean mSignVisible;

    public CarFragment() {
        mSignVisible = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The instance is retained across configuration changes, but the new views show no sign.
        setRetainInstance(true);
        mSignVisible = false;
        return inflater.inflate(R.layout.fragment_car, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mSpeedImage = view.findViewById(R.id.speed_image);
        mSpeedText = view.findViewById(R.id.speed_number);
        mCarImage = view.findViewById(R.id.car_image);

        Bundle arguments = getArguments();
        CarDb db = CarDb.getInstance(getContext());
        // The "uuid" argument must name a car stored in CarDb.
        mCarImage.setImageDrawable(db.getImage(db.getCar(arguments.getString("uuid"))));
    }

    public void showSpeed(int speed) {
        // Speed 0 hides the sign and brings the car from 40 % back to full opacity. A positive
        // speed shows the sign and dims the car. Negative speeds change nothing.
        if (speed == 0 && mSignVisible) {
            AlphaAnimation hideSpeed = getAnimation(1f, 0f);
            mSpeedText.startAnimation(hideSpeed);
            mSpeedImage.startAnimation(hideSpeed);
            mCarImage.startAnimation(getAnimation(0.4f, 1f));

            mSignVisible = false;
        } else if (speed > 0 && !mSignVisible) {
            // The number is set only when the sign appears. Later positive speeds while it stays
            // visible leave the old text in place.
            mSpeedText.setText(String.valueOf(speed));
            AlphaAnimation showSpeed = getAnimation(0f, 1f);
            mSpeedText.startAnimation(showSpeed);
            mSpeedImage.startAnimation(showSpeed);
            mCarImage.startAnimation(getAnimation(1f, 0.4f));
            mSignVisible = true;
        }
    }

    private AlphaAnimation getAnimation(float from, float to) {
        AlphaAnimation alpha = new AlphaAnimation(from, to);
        alpha.setDuration(1000);
        // Fill-after keeps the final alpha once the 1000 ms animation ends. Without it the views
        // would jump back to their layout opacity.
        alpha.setFillAfter(true);
        return alpha;
    }


    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Beim Verlassen innerhalb eines Eltern-Fragments sichtbar bleiben
        if (!enter && getParentFragment() != null) {
            // Alpha from 1 to 1 keeps the view fully opaque for 500 ms instead of letting it
            // vanish at once.
            Animation a = new AlphaAnimation(1f, 1f);
            a.setDuration(500);
            return a;
        } else {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
    }
}
