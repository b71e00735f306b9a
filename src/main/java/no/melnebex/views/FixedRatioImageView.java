/*
 * Measures itself from the width alone, ignoring the height spec.
 */
package no.melnebex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An image view whose height is always 9/16 of its width. */
public class FixedRatioImageView extends ImageView {

    public FixedRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Integer math rounds down, so width 320 gives 180 and width 100 gives 56.
        setMeasuredDimension(width, width * 9 / 16);
    }
}
