/*
 * A FrameLayout that clips its children's drawing to a rounded rectangle covering its full size.
 * The radius is read once from the cornerRadius XML attribute. onSizeChanged rebuilds the clip
 * path from the new width and height, and dispatchDraw applies it around the children's drawing.
 */
package com.cyderel.faceswap;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class RoundCornerFrameLayout extends FrameLayout {

    private final Path roundClipPath = new Path();
    private float cornerRadius = 0;

    public RoundCornerFrameLayout(final Context context) {
        this(context, null);
    }

    public RoundCornerFrameLayout(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundCornerFrameLayout(
            final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a =
                context.obtainStyledAttributes(
                        attrs, R.styleable.RoundCornerFrameLayout, 0, 0);

        try {
            // When the attribute is absent the radius defaults to 0, which gives square corners.
            cornerRadius = a.getDimension(R.styleable.RoundCornerFrameLayout_cornerRadius, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * Clipping in dispatchDraw rather than draw limits it to the children, leaving the layout's
     * own background unclipped. save and restoreToCount keep the clip from affecting anything
     * drawn afterwards.
     */
    @Override
    protected void dispatchDraw(final Canvas canvas) {
        final int save = canvas.save();
        canvas.clipPath(roundClipPath);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(save);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Reset clears the rectangle from the previous size, so shapes do not pile up across
        // resizes.
        roundClipPath.reset();
        roundClipPath.addRoundRect(
                0, 0, w, h, cornerRadius, cornerRadius, Path.Direction.CW);
        roundClipPath.close();
    }
}
