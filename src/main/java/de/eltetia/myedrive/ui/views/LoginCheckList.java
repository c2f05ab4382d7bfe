package de.eltetia.myedrive.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.Nullable;

import de.eltetia.myedrive.R;

/**
 * Manuelles Drawing eines Progress-Bars
 */
public class LoginCheckList extends View {

    /** Wird bei Fertigstellung ausgeführt */
    private OnFinishedEvent onFinished;

    /** Geschwindigkeit */
    private int add = 3;

    /** Text (Label) */
    private String text;

    /** State Variable (0 < x < 1) */
    private float state = -1f;

    /** Höhe des Striches/Linie */
    private float lineHeight = 0;

    /** Painter des Striches */
    private Paint linePaint;

    /** Painter für den Text */
    private Paint textPaint;

    /** Bisher gezeichnete Länge */
    private int lineEnd = 45;

    public LoginCheckList(Context context) {
        super(context);
    }

    public LoginCheckList(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public LoginCheckList(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Setter-Methoden
    //region

    /** Label-Text setzen */
    public void setText(String label) {
        this.text = label;
    }

    /** Wird bei Fertigstellung ausgeführt */
    public void setOnFinished(OnFinishedEvent onFinished) {
        this.onFinished = onFinished;
    }

    /** Geschwindigkeit je Redraw */
    public void setAdd(int add) {
        // Pixels the line grows per onDraw call, so the visible speed depends on how often the
        // view is redrawn.
        this.add = add;
    }

    /** State Variable (0 < x < 1) */
    public void setState(float state) {
        // Fraction of the span between the 45 px margins that the line should reach. The initial
        // -1 means unset.
        this.state = state;
    }
    //endregion

    /** Pinsel initiieren */
    protected void initPainters() {
        // gegeben falls Liniendicke aus default-spec-Wert generierne
        if (lineHeight == 0)
            lineHeight = convertSpToPixels(26, getContext());

        // Strichpainter
        linePaint = new Paint();
        linePaint.setColor(getResources().getColor(R.color.progressBarBg));
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(lineHeight);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);

        // Textpainter
        textPaint = new Paint();
        textPaint.setColor(getResources().getColor(R.color.progressBarFg));
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(convertSpToPixels(20, getContext()));
    }

    /**
     * The animation is driven by invalidating from inside onDraw. Each frame moves lineEnd by add
     * toward state · (width − 45). The 45 is a fixed pixel margin, not dp.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        // Neu zeichnen lassen, solange noch kein State gesetzt wurde
        if (state == -1f)
            super.invalidate();

        // Pinsel initialen wenn nicht da
        if (linePaint == null || textPaint == null)
            initPainters();

        // Hier wird bestimmt, wie weit die Linie gezeichnet werden soll
        if (lineEnd < state * (getWidth() - 45))
            lineEnd += add;

        // Wenn das Ende erreicht ist, die ganze Linie zeichnen
        if (lineEnd >= getWidth() - 45) {
            // Past the right end, the line is drawn at its full span instead of overshooting.
            canvas.drawLine(45, lineHeight, getWidth() - 45, lineHeight, linePaint);

            // onFinished runs on this draw and again on every later redraw, so it may be called
            // more than once.
            if (onFinished != null) {
                onFinished.onFinished();
            }
        } else {
            // Linie Zeichnen
            canvas.drawLine(45, lineHeight, lineEnd, lineHeight, linePaint);
            // Invaliden damit View weiß, dass gezeichnet wird
            super.invalidate();
        }

        // Text unterhalb der Linie positionieren
        canvas.drawText(text, 45, lineHeight * 1.24f, textPaint);
    }

    @Override
    protected int getSuggestedMinimumHeight() {
        if (lineHeight == 0) // lazy initialization ;)
            lineHeight = convertSpToPixels(26, getContext());

        // lineHeight is both the stroke width and the line's y position. The text baseline sits at
        // 1.24 × lineHeight, and 1.7 × lineHeight leaves room below it. For example, 52 px gives a
        // minimum height of 88.
        return (int)(1.7 * lineHeight); // Platz für Text
    }

    @Override
    protected int getSuggestedMinimumWidth() {
        // Minimum width in pixels, not dp.
        return 200;
    }

    // Interfaces
    //region
    /** Wird bei Fertigstellung ausgeführt */
    public interface OnFinishedEvent {
        void onFinished();
    }
    //endregion

    // Kleine Helfermethoden
    //region
    /** SP zu PX */
    public static int convertSpToPixels(float sp, Context context) {
        // applyDimension returns a float; the cast truncates it to whole pixels.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }
    //endregion

}
