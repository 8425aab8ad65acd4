/*
 * Wraps a click listener so that each tap starts a bouncing scale-up animation on the tapped view
 * and then calls the wrapped listener right away, without waiting for the animation to finish.
 */
package net.welrania.free.vpn.proxy.client.ui.views;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;

import net.welrania.free.vpn.proxy.client.R;

public class AnimatedClickHelper
{
    public static void setAnimatedClickListener(View view, View.OnClickListener listener)
    {
        // With a null view or listener nothing is set, and any listener already on the view stays.
        if(view == null || listener == null)
            return;

        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(v == null)
                    return;

                Animation a = AnimationUtils.loadAnimation(v.getContext(), R.anim.scale_up);
                a.setInterpolator(new BounceInterpolator());

                v.startAnimation(a);

                if(listener != null)
                    listener.onClick(v);
            }
        });
    }
}
