/*
 * Feeds a list of servers to an AdapterView, inflating one ServerListRowView per row and tracking
 * a single selected position. selectPosition records the choice and updates the visible rows so
 * that only the chosen row shows as expanded. getView binds each row with its selected state.
 */
package net.welrania.free.vpn.proxy.client.ui.servers;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.util.List;

import net.welrania.free.vpn.proxy.client.R;
import net.welrania.protoconfid.sdk.ServerInfo;

public class ServerListAdapter extends BaseAdapter {
    private final Context context;
    private final List<ServerInfo> servers;
    /**
     * -1 means nothing is selected yet; getSelectedServer relies on selectPosition having set a
     * real index.
     */
    private int selectedIndex = -1;

    public ServerListAdapter(Context context, List<ServerInfo> servers) {
        this.context = context;
        this.servers = servers;
    }

    public void selectPosition(AdapterView<?> parent, int pos) {

        // An out-of-range position is logged and replaced by 0.
        if (pos < 0 || pos >= servers.size()) {
            Log.e("21VPN", "invalid index selected " + pos);
            pos = 0;
        }

        selectedIndex = pos;

        //collapse others
        int visPos = pos - parent.getFirstVisiblePosition();
        // The child index is the list position minus the first visible position: position 7 with
        // row 5 at the top gives child 2. Indexes past the visible children return null and are
        // skipped.
        for (int i=0;i<parent.getCount();i++) {
            ServerListRowView rv = (ServerListRowView) parent.getChildAt(i);
            if (rv != null) {
                rv.setExpanded(false);
                rv.collapse();
            }
        }

        ServerListRowView rv = (ServerListRowView) parent.getChildAt(visPos);
        if (rv != null) {
            rv.setExpanded(true);
        }
    }

    @Override
    public int getCount() {
        return servers.size();
    }

    @Override
    public Object getItem(int position) {
        return servers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Each position gets its own view type, so the list hands back a recycled row only for
        // that same position.
        return getCount();
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.fragment_select_server_row,
                    parent, false);
        }

        // Each row is bound again on every call, and is expanded only at the selected index.
        ServerInfo server = (ServerInfo) getItem(position);
        ((ServerListRowView)convertView).bind(server, position == selectedIndex);

        return convertView;
    }

    public ServerInfo getSelectedServer() {
        return (ServerInfo)getItem(selectedIndex);
    }

}
