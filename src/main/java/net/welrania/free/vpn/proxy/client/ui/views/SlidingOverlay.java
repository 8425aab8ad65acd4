/*
 * Slides a container up from below its bottom edge while a black overlay behind it fades in, and
 * reverses both on hide. Tapping the overlay hides it over 200 ms and then notifies the
 * HiddenListener. The animating flag makes show and hide requests do nothing while an animation
 * runs. shown becomes true as opening starts and false only once closing ends.
 */
package net.welrania.free.vpn.proxy.client.ui.views;

import android.graphics.Color;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

import net.welrania.protoconfid.sdk.Analytics;

public class SlidingOverlay
{
    public interface HiddenListener
    {
        void    onHidden();
    }

    /**
     * Set when an animation starts and cleared in applyTransformation on the last frame, not in
     * onAnimationEnd.
     */
    private boolean animating = false;
    private boolean shown = false;
    protected View overlay;
    protected RelativeLayout container;
    private HiddenListener listener;

    public SlidingOverlay(View overlay, RelativeLayout container, HiddenListener listener)
    {
        this.overlay = overlay;
        this.container = container;
        this.listener = listener;

        this.overlay.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                hide(200);
            }
        });
    }

    public boolean isShown()
    {
        return shown;
    }

    public void show(int duration)
    {
        animate(1, duration, null);
    }

    public void hide(int duration)
    {
        // Only hide passes a callback, and it reports the end to the listener; show passes none.
        animate(-1, duration, new SlideCallback()
        {
            @Override
            public void onSlideStart()
            {

            }

            @Override
            public void onSlideEnd(boolean show)
            {
                if (listener != null)
                    listener.onHidden();
            }
        });
    }

    public interface SlideCallback
    {
        void onSlideStart();

        void onSlideEnd(boolean show);
    }

    private void animate(int direction, int duration, SlideCallback callback)
    {
        if (animating)
            return;

        // Direction 1 opens; -1, or any value below 1, closes.
        boolean opening = direction >= 1;

        if (opening)
            shown = true;

        animating = true;

        if (opening)
            overlay.setVisibility(View.VISIBLE);

        if (callback != null)
            callback.onSlideStart();

        try
        {
            Animation a = new Animation()
            {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t)
                {
                    // Progress runs from 0 to 1 when opening and from 1 to 0 when closing.
                    float val = opening ? interpolatedTime : 1f - interpolatedTime;

                    // Alpha is 136 times the progress: 68 at half-way and 136 of 255 when fully
                    // open.
                    overlay.setBackgroundColor(Color.argb((int) (136f * val), 0, 0, 0));

                    applySlideOffset(val);

                    // Cleared once the time reaches 0.999, so a new show or hide can start after
                    // the final frame.
                    if (interpolatedTime >= 0.999f)
                        animating = false;
                }
            };

            a.setDuration(duration);

            a.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {

                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    // Only closing hides the overlay and clears shown; opening leaves both as set
                    // at the start.
                    if (!opening)
                    {
                        overlay.setVisibility(View.GONE);
                        shown = false;
                    }

                    if (callback != null)
                        callback.onSlideEnd(opening);
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {

                }
            });

            // The animation runs on the container, but its transformation is used only to change
            // the color and the margins.
            container.startAnimation(a);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Analytics.logException(e);
        }
    }

    private void applySlideOffset(float interpolatedTime)
    {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container.getLayoutParams();
        // bottomMargin = -h + h*progress. With h = 400: progress 0 gives -400 (fully below), 0.25
        // gives -300, and 1 gives 0.
        params.bottomMargin = -container.getHeight() + (int) (container.getHeight() * interpolatedTime);

        container.setLayoutParams(params);
    }
}
