package net.welrania.free.vpn.proxy.client.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import net.welrania.free.vpn.proxy.client.AppConstants;
import net.welrania.free.vpn.proxy.client.R;
import net.welrania.free.vpn.proxy.client.ui.servers.ServerListAdapter;
import net.welrania.free.vpn.proxy.client.ui.servers.ServerListRepository;
import net.welrania.protoconfid.sdk.ServerInfo;

/**
 * Server list: fetches the servers, lets the user pick a row (and a connection in it) and hands
 * the chosen server to the activity's ServerSelectListener. With the "preselect_server" argument
 * the saved server starts selected.
 */
public class ServerListFragment extends BaseFragment
{
    private ListView listView;
    private View progress;
    private TextView errorText;
    private View selectButton;
    private ServerListAdapter adapter;
    private boolean rowSelected = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_server_list, container, false);

        listView = (ListView) v.findViewById(R.id.server_list);
        progress = v.findViewById(R.id.server_list_progress);
        errorText = (TextView) v.findViewById(R.id.server_list_error);
        selectButton = v.findViewById(R.id.server_list_select);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                adapter.selectPosition(parent, position);
                rowSelected = true;
                selectButton.setEnabled(true);
            }
        });

        selectButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onSelectClicked();
            }
        });

        // A failed load is retried by tapping the message.
        errorText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                loadServers(true);
            }
        });

        loadServers(false);

        return v;
    }

    private void loadServers(boolean forceRefresh)
    {
        progress.setVisibility(View.VISIBLE);
        errorText.setVisibility(View.GONE);

        AppConstants.servers.fetchServers(getActivity(), forceRefresh, new ServerListRepository.OnServersLoadedListener()
        {
            @Override
            public void onServersLoaded(List<ServerInfo> servers)
            {
                showServers(servers);
            }
        });
    }

    private void showServers(List<ServerInfo> servers)
    {
        FragmentActivity activity = getActivity();

        // The answer may come after the screen was left.
        if (activity == null || listView == null)
            return;

        progress.setVisibility(View.GONE);

        if (servers == null || servers.isEmpty())
        {
            errorText.setVisibility(View.VISIBLE);
            return;
        }

        adapter = new ServerListAdapter(activity, servers);
        rowSelected = false;
        selectButton.setEnabled(false);
        listView.setAdapter(adapter);

        Bundle args = getArguments();

        if (args != null && args.getBoolean("preselect_server", false))
            preselect(servers);
    }

    /**
     * Selects the row of the saved server, once the rows are laid out.
     */
    private void preselect(List<ServerInfo> servers)
    {
        ServerInfo saved = AppConstants.tracker.getVpnServer().loadVpnServer(getActivity());

        if (saved == null || saved.getHost() == null)
            return;

        for (int i = 0; i < servers.size(); i++)
        {
            if (saved.getHost().equals(servers.get(i).getHost()))
            {
                final int position = i;

                listView.setSelection(position);
                listView.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        adapter.selectPosition(listView, position);
                        rowSelected = true;
                        selectButton.setEnabled(true);
                    }
                });
                break;
            }
        }
    }

    private void onSelectClicked()
    {
        FragmentActivity activity = getActivity();

        // Nothing to hand over until a row is selected.
        if (adapter == null || !rowSelected || !(activity instanceof ServerSelectListener))
            return;

        ((ServerSelectListener) activity).onServerSelected(adapter.getSelectedServer());
    }
}
