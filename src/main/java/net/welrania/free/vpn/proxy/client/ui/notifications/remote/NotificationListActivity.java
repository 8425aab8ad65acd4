/*
 * Shows the remote notifications from AppConstants.remoteNotifications as a list of title and date
 * rows, and opens a tapped item's URL in SimpleWebViewActivity. Opening the screen records the
 * newest notification as seen. From then on the store's unseen check stays false until a
 * notification with a different date becomes the first one.
 */
package net.welrania.free.vpn.proxy.client.ui.notifications.remote;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import net.welrania.free.vpn.proxy.client.AppConstants;
import net.welrania.free.vpn.proxy.client.R;
import net.welrania.free.vpn.proxy.client.ui.VPNToolbarActivity;
import net.welrania.free.vpn.proxy.client.ui.web.SimpleWebViewActivity;

public class NotificationListActivity extends VPNToolbarActivity
{
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notification_list);

        setupToolbar();

        // Runs before the list is built and reads index 0 of the store's list, so it relies on
        // load having already sorted that list newest first; with an empty list nothing is stored.
        AppConstants.remoteNotifications.markNotificationSeen(this);

        listView = (ListView) findViewById(R.id.list);

        // Rows are built from the list that getNotifications returns, which is the store's own
        // list field.
        listView.setAdapter(new ArrayAdapter<NotificationItem>(this, R.layout.activity_notification_list_row, AppConstants.remoteNotifications.getNotifications())
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                NotificationItem item = getItem(position);

                // A recycled row is reused and only its two text views are overwritten; a new row
                // is inflated only when no row is offered for reuse.
                if (convertView == null)
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.activity_notification_list_row, parent, false);

                if (item != null)
                {
                    TextView title = (TextView) convertView.findViewById(R.id.title);
                    TextView date = (TextView) convertView.findViewById(R.id.date);

                    title.setText(item.getTitle());
                    date.setText(item.getDate());
                }

                return convertView;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The clicked item is read back from the adapter by position, and its URL goes
                // unchanged to the web view screen.
                NotificationItem item = (NotificationItem) parent.getItemAtPosition(position);

                SimpleWebViewActivity.launch(NotificationListActivity.this, item.getUrl());
            }
        });
    }

    public static void start(Context context)
    {
        // A null context makes the call a no-op instead of throwing.
        if(context == null)
            return;

        context.startActivity(new Intent(context, NotificationListActivity.class));
    }
}
