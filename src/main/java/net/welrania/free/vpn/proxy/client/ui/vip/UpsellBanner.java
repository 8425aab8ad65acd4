/*
 * Shows a banner saying another VIP was bought from a country, with a randomly picked flag. It
 * shows at most once per process. After timeoutToHide milliseconds the view animates to one width
 * left of its position, and 6000 ms later it animates to one width right. Any failure while
 * filling the banner is printed and logged to Analytics.
 */
package net.welrania.free.vpn.proxy.client.ui.vip;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

import net.welrania.free.vpn.proxy.client.R;
import net.welrania.protoconfid.sdk.Analytics;
import net.welrania.protoconfid.sdk.CountryFlag;
import net.welrania.protoconfid.sdk.RandomUtils;

public class UpsellBanner
{
    /**
     * Static, so the flag persists across calls and instances, and nothing resets it.
     */
    private static boolean bannerShown;

    public static void showUpsellBanner(final Context context, final View view, final int timeoutToHide)
    {
        if(context == null)
            return;

        final int skipChancePercent = 50;

        // A draw below skipChancePercent skips the call without setting bannerShown, so a later call can
        // still show the banner.
        if(RandomUtils.randomInt(0, 100) < skipChancePercent)
            return;

        if(bannerShown)
            return;

        try
        {
            // This default name is used when pickRandom returns null, and in that case the flag
            // image is left unchanged.
            String countryName = context.getString(R.string.country_cz);

            CountryFlag flag = CountryFlag.pickRandom();
            if(flag != null)
            {
                ImageView pickedFlag = (ImageView) view.findViewById(R.id.location_icon);
                pickedFlag.setImageResource(flag.getFlagResId());

                countryName = context.getString(flag.getNameResId());
            }

            TextView locationLabel = (TextView) view.findViewById(R.id.upsell_text);

            locationLabel.setText(String.format(Locale.US, context.getString(R.string.another_vip_was_purchased_from), countryName));

            // Set only after the text has been filled, so an exception before this point leaves it
            // false and a later call can try again.
            bannerShown = true;

            // The handler is tied to the context's main looper, so the animations run on the UI
            // thread whichever thread called this method.
            final Handler handler = new Handler(context.getMainLooper());
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (view == null)
                        return;

                    // The width is read when the runnable runs, after layout, rather than when the
                    // method is called.
                    ObjectAnimator slideAnimation = ObjectAnimator.ofFloat(view, "translationX", -view.getWidth());
                    slideAnimation.start();

                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (view == null)
                                return;

                            ObjectAnimator slideAnimation = ObjectAnimator.ofFloat(view, "translationX", view.getWidth());
                            slideAnimation.start();
                        }
                    }, 6000);
                }
            }, timeoutToHide);
        }
        catch (Exception e)
        {
            e.printStackTrace();

            Analytics.logError("error", "Failed to init upsell", e);
        }
    }
}
