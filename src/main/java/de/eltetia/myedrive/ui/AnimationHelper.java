/*
 * Height-and-fade animations for showing and hiding views, plus a cross-fade between a progress
 * bar and another view. expand and collapse each run a custom Animation that rewrites the view's
 * layout height on every frame and requests a layout, while a separate property animation fades
 * alpha alongside it. Both treat a duration of zero as a request for a duration derived from the
 * view's height in dp. showProgress sets visibility at once and again when each fade ends, so the
 * final state holds after the fade.
 */
package de.eltetia.myedrive.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

public class AnimationHelper {
    public static void expand(final View view, int duration) {
        view.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Target height for the animation, which grows the view from 0 up to this value.
        final int targetHeight = view.getMeasuredHeight();

        // The view starts at zero height before it becomes visible, so it does not appear at full
        // size before the first frame.
        view.getLayoutParams().height = 0;
        view.setVisibility(View.VISIBLE);

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the last frame the height goes back to WRAP_CONTENT instead of the fixed
                // measurement, so later content changes can still resize the view. Example: a
                // target of 300px at interpolatedTime 0.5 gives 150px.
                view.getLayoutParams().height = interpolatedTime == 1 ?
                        ViewGroup.LayoutParams.WRAP_CONTENT : (int) (targetHeight * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                // Reports that this animation changes the view's bounds while it runs.
                return true;
            }
        };

        // Without an explicit duration the animation runs 1ms per dp of height
        if (duration == 0) {
            // Example: 600px at density 2.0 gives a 300ms animation.
            a.setDuration((int) (targetHeight / view.getContext().getResources().getDisplayMetrics().density));
        } else {
            a.setDuration(duration);
        }
        view.startAnimation(a);

        // The fade runs 1.5 times the given duration, so 200ms gives a 300ms fade. With a duration
        // of 0 the fade also gets 0, not the height-derived duration.
        view.animate().alpha(1).setDuration((long) (duration * 1.5));
    }

    public static void collapse(final View view, int duration) {
        // Starts from the current measured height, so the view should already have been laid out.
        final int initialHeight = view.getMeasuredHeight();

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The last frame hides the view with GONE and leaves the height at its last
                // partial value. expand resets the height to 0 before showing the view again.
                if (interpolatedTime == 1) {
                    view.setVisibility(View.GONE);
                } else {
                    // Example: an initialHeight of 200 at interpolatedTime 0.25 gives 200 - 50 =
                    // 150px.
                    view.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        if (duration == 0) {
            a.setDuration((int) (initialHeight / view.getContext().getResources().getDisplayMetrics().density));
        } else {
            a.setDuration(duration);
        }

        view.startAnimation(a);
        // Fades to transparent over 1.5 times the given duration, as in expand.
        view.animate().alpha(0).setDuration((long) (duration * 1.5));
    }

    public static void showProgress(final Context context, final boolean show, final ProgressBar progressView, final View otherView) {
        // Fade out the other view and fade in the progress spinner (or vice versa).
        int shortAnimTime = context
                .getResources().getInteger(
                        android.R.integer.config_shortAnimTime);

        // Visibility is set right away so the end state is correct at once. The alpha fade then
        // runs from whatever alpha the view has now.
        otherView.setVisibility(show ? View.GONE : View.VISIBLE);
        otherView.animate().setDuration(shortAnimTime)
                .alpha(show ? 0 : 1)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Visibility is applied again when the fade finishes, so it still matches
                        // show if it was changed during the animation.
                        otherView.setVisibility(show ? View.GONE
                                : View.VISIBLE);
                    }
                });

        // Same steps as above with show inverted: when show is true the spinner becomes visible
        // and fades to full alpha.
        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        progressView.animate().setDuration(shortAnimTime)
                .alpha(show ? 1 : 0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        progressView
                                .setVisibility(show ? View.VISIBLE
                                        : View.GONE);
                    }
                });
    }
}
