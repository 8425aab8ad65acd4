/*
 * Shows one connection of a server, with the server's flag, the connection name, and a check mark
 * when chosen. bind gives the sub-row an index and a listener; a tap checks it and reports the
 * index, and the listener then sets the check state of every sibling.
 */
package net.welrania.free.vpn.proxy.client.ui.servers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.welrania.free.vpn.proxy.client.R;
import net.welrania.protoconfid.sdk.ServerInfo;

public class ServerListSubRowView extends RelativeLayout implements  View.OnClickListener {

    public interface OnSubRowSelectedListener {
        void onSubRowSelected(int index);
    }

    private ImageView icon;
    private TextView city;
    private View checkbox;

    /**
     * Position of the connection in the server's list, as set by bind; the listener compares it to
     * decide which sub-row stays checked.
     */
    private int index;
    private OnSubRowSelectedListener listener;

    public ServerListSubRowView(Context context) {
        super(context);
    }

    public ServerListSubRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ServerListSubRowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        icon = findViewById(R.id.icon);
        city = findViewById(R.id.city);
        checkbox = findViewById(R.id.checkbox);

        // The whole sub-row is the click target.
        setOnClickListener(this);
    }

    public void bind(int index, int iconResId, String countryName, ServerInfo.ConnectionInfo connection, OnSubRowSelectedListener listener) {
        this.index = index;
        //display image flag
        icon.setImageResource(iconResId);

        // describe the flag for accessibility
        icon.setContentDescription(countryName == null ? "" : countryName);

        city.setText(connection.getName());

        this.listener = listener;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public void onClick(View v) {
        // The sub-row is checked right away, even with no listener. When a listener is set, its
        // pass over all sub-rows decides the final state.
        setChecked(true);
        if (listener != null) {
            listener.onSubRowSelected(index);
        }
    }

    public void setChecked(boolean checked) {
        // Unchecking hides the check mark with GONE, so it takes no layout space.
        checkbox.setVisibility(checked ?  View.VISIBLE : View.GONE);
    }

}
