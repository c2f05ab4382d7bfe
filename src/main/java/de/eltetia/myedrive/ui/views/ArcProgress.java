package de.eltetia.myedrive.ui.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import de.eltetia.myedrive.R;

/**
 * Battery gauge: an open arc of 270 degrees, filled from the lower left for progress 0 to 100.
 */
public class ArcProgress extends View {

    private static final float START_ANGLE = 135f;
    private static final float SWEEP_ANGLE = 270f;

    private final Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcRect = new RectF();
    private ValueAnimator mAnimator;
    private float mProgress;

    public ArcProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBackgroundPaint.setStyle(Paint.Style.STROKE);
        mBackgroundPaint.setStrokeCap(Paint.Cap.ROUND);
        mBackgroundPaint.setColor(Color.LTGRAY);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        mProgressPaint.setColor(getResources().getColor(R.color.batteryIndicatorFg));
    }

    /**
     * Shows the value at once; values outside 0..100 are clamped.
     */
    public void setProgress(int progress) {
        if (mAnimator != null)
            mAnimator.cancel();
        mProgress = clamp(progress);
        invalidate();
    }

    /**
     * Moves the arc to the value in an animation, starting from 0 when fromZero is set and from the
     * value shown otherwise.
     */
    public void setAnimatedProgress(int progress, boolean fromZero) {
        if (mAnimator != null)
            mAnimator.cancel();
        mAnimator = ValueAnimator.ofFloat(fromZero ? 0 : mProgress, clamp(progress));
        mAnimator.setDuration(800);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mProgress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.start();
    }

    private static float clamp(int progress) {
        return Math.max(0, Math.min(100, progress));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0)
            return;

        float stroke = size / 10f;
        mBackgroundPaint.setStrokeWidth(stroke);
        mProgressPaint.setStrokeWidth(stroke);

        // Square centred in the padded area, inset by half the stroke so the arc is not clipped.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2 + stroke / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2 + stroke / 2;
        mArcRect.set(left, top, left + size - stroke, top + size - stroke);

        canvas.drawArc(mArcRect, START_ANGLE, SWEEP_ANGLE, false, mBackgroundPaint);
        if (mProgress > 0)
            canvas.drawArc(mArcRect, START_ANGLE, SWEEP_ANGLE * mProgress / 100f, false, mProgressPaint);
    }
}
