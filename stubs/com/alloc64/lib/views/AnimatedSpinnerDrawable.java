// Stand-in for the alloc64 views library's AnimatedSpinnerDrawable: draws a drawable scaled by a running animator.
package com.alloc64.lib.views;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.Interpolator;

public class AnimatedSpinnerDrawable extends Drawable implements Animatable {
    private final Drawable drawable;
    private ValueAnimator animator;
    private Interpolator interpolator;
    private boolean repeating;
    private float startScale = 1f;
    private float endScale = 1f;
    private long duration = 1000;
    private float scale = 1f;

    public AnimatedSpinnerDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void setRepeating(boolean repeating) {
        this.repeating = repeating;
    }

    public void setStartScale(float startScale) {
        this.startScale = startScale;
        this.scale = startScale;
        invalidateSelf();
    }

    public void setEndScale(float endScale) {
        this.endScale = endScale;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    @Override
    public void start() {
        if (isRunning())
            return;

        animator = ValueAnimator.ofFloat(startScale, endScale);
        animator.setDuration(duration);
        if (interpolator != null)
            animator.setInterpolator(interpolator);
        if (repeating)
            animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(a -> {
            scale = (float) a.getAnimatedValue();
            invalidateSelf();
        });
        animator.start();
    }

    @Override
    public void stop() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    public boolean isRunning() {
        return animator != null && animator.isRunning();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        int saved = canvas.save();
        canvas.scale(scale, scale, bounds.exactCenterX(), bounds.exactCenterY());
        drawable.draw(canvas);
        canvas.restoreToCount(saved);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        drawable.setBounds(bounds);
    }

    @Override
    public int getIntrinsicWidth() {
        return drawable.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return drawable.getIntrinsicHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        drawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        drawable.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
