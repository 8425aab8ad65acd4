/*
 * A layout-based button whose label is a child TextView found once inflation completes.
 * setText(int) resolves a string resource and passes it to setText(String).
 */
package net.welrania.free.vpn.proxy.client.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.welrania.free.vpn.proxy.client.R;

public class ConnectButton extends LinearLayout
{
    private TextView buttonText;

    public ConnectButton(Context context)
    {
        super(context);
    }

    public ConnectButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ConnectButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        // Found only after the layout is inflated. Before that, or when the child is missing,
        // setText calls are ignored.
        buttonText = (TextView) findViewById(R.id.button_text);
    }

    public void setText(int resId)
    {
        setText(getContext().getString(resId));
    }

    public void setText(String text)
    {
        // A resource id passed through setText(int) is still resolved before this check.
        if(buttonText == null)
            return;

        buttonText.setText(text);
    }
}
