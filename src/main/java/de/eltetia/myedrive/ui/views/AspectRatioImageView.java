/*
 * Sizes an image view so that its height follows from the width the parent offers and the
 * drawable's intrinsic aspect ratio. onMeasure scales the width by that ratio. Without a drawable
 * it falls back to the normal ImageView measuring.
 */
package de.eltetia.myedrive.ui.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * Ein Image-View, welches seine Höhe aus der verfügbaren Breite so wählt,
 * dass der Aspect-Ratio des angegebenen Drawables beibehalten wird.
 */
public class AspectRatioImageView extends ImageView {

    public AspectRatioImageView(Context context) {
        super(context);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            int width = View.MeasureSpec.getSize(widthMeasureSpec);
            // Example: a width of 1080 and a 400x300 drawable give 1080 * 300 / 400 = 810. ceil
            // rounds any fractional pixel up.
            int height = (int) Math.ceil((float) width * (float) drawable.getIntrinsicHeight() / (float) drawable.getIntrinsicWidth());
            // The height spec is ignored here; only its width is used.
            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
