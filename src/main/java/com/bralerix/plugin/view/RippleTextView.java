/*
 * Draws a translucent white circle that grows over a TextView's normal drawing. startRipple
 * cancels any running ripple, then animates the radius from 0 to the distance of the farthest
 * corner over RIPPLE_TIME ms, redrawing on each frame. onDraw paints the circle only while the
 * radius is above zero, so resetting it to 0 in stopRipple hides the circle.
 */
package com.bralerix.plugin.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A button that draws a ripple over its text: a circle that grows from a point until it covers
 * the button.
 */
public class RippleTextView extends TextView {
    private static final long RIPPLE_TIME = 600;

    private final Paint ripplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator rippleAnimator;
    private float rippleX;
    private float rippleY;
    private float rippleRadius;

    public RippleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // An alpha of 0x66 is 102 of 255, about 40% opacity, so the text shows through.
        ripplePaint.setColor(0x66FFFFFF);
    }

    /**
     * Starts a ripple at (x, y), given relative to this button.
     */
    public void startRipple(int x, int y) {
        // Cancelling first stops the old animator's listener from overwriting the new radius.
        stopRipple();
        rippleX = x;
        rippleY = y;
        // The corner farthest from (x, y) is the last one the circle covers.
        float coverRadius = (float) Math.hypot(Math.max(x, getWidth() - x), Math.max(y, getHeight() - y));
        // On a 200x100 button with a touch at (50, 30), the radius runs from 0 to hypot(150, 70),
        // about 165.5.
        rippleAnimator = ValueAnimator.ofFloat(0, coverRadius);
        rippleAnimator.setDuration(RIPPLE_TIME);
        rippleAnimator.addUpdateListener(animation -> {
            rippleRadius = (float) animation.getAnimatedValue();
            invalidate();
        });
        rippleAnimator.start();
    }

    /** Ends the ripple and clears it. */
    public void stopRipple() {
        if (rippleAnimator != null) {
            rippleAnimator.cancel();
            rippleAnimator = null;
        }
        rippleRadius = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (rippleRadius > 0) {
            canvas.drawCircle(rippleX, rippleY, rippleRadius, ripplePaint);
        }
    }
}
