/*
 * Shows a non-cancelable dialog after a declined subscription, with text chosen by
 * RejectionReason, and reports the user's choice through UpsellCallback. try_again calls onAccept
 * and no_thanks calls onDecline, and each then dismisses the dialog. A missing inflater or any
 * exception while building the dialog calls onDecline. A null context returns without calling back
 * at all.
 */
package net.welrania.free.vpn.proxy.client.ui.vip;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import net.welrania.free.vpn.proxy.client.R;
import net.welrania.free.vpn.proxy.client.ui.views.AnimatedClickHelper;
import net.welrania.protoconfid.sdk.Analytics;

public class UpsellDialog
{
    /**
     * The callback argument may be null, and every call site checks for it.
     */
    public interface UpsellCallback
    {
        void onAccept();
        void onDecline();
    }

    public void showRejectionDialog(final Context context, RejectionReason reason, final UpsellCallback callback)
    {
        if(context == null)
            return;

        try
        {
            LayoutInflater inflater = LayoutInflater.from(context);

            if(inflater == null)
            {
                if (callback != null)
                    callback.onDecline();

                return;
            }

            final View view = inflater.inflate(R.layout.dialog_become_vip_rejected, null);

            final TextView upsellText = (TextView) view.findViewById(R.id.upsell_text);

            // Only UserRejected gets the plain message; None and PaymentRejected both get the
            // message with payment info.
            upsellText.setText((reason == RejectionReason.UserRejected) ? R.string.vip_upsell_dialog : R.string.vip_upsell_dialog_with_payment_info);

            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.ApplicationTheme_AlertDialog);

            builder.setTitle(context.getString(android.R.string.dialog_alert_title));
            builder.setView(view);
            // Because the dialog is non-cancelable, only the two buttons close it, and each of
            // them reports a choice.
            builder.setCancelable(false);

            final AlertDialog dialog = builder.create();

            AnimatedClickHelper.setAnimatedClickListener(view.findViewById(R.id.try_again), new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The callback runs before dismiss, so it still fires if dismissing throws.
                    if (callback != null)
                        callback.onAccept();

                    try
                    {
                        if (dialog != null)
                            dialog.dismiss();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });

            AnimatedClickHelper.setAnimatedClickListener(view.findViewById(R.id.no_thanks), new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (callback != null)
                        callback.onDecline();

                    try
                    {
                        if (dialog != null)
                            dialog.dismiss();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });

            dialog.show();
        }
        catch (Exception e)
        {
            e.printStackTrace();

            Analytics.logException(e);

            if (callback != null)
                callback.onDecline();
        }
    }
}
