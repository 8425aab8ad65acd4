/*
 * Lets a fragment see touch events before the host activity dispatches them.
 */
package net.welrania.free.vpn.proxy.client.ui;

import android.view.MotionEvent;

public interface TouchInterceptor
{
    boolean onTouch(final MotionEvent event);
}
