/*
 * Holds the remote notification list, built from a JSON object in which each key maps to a
 * notification object with title and url fields. load rebuilds the list and sorts it newest first
 * by parsing each item's date as dd.MM.yyyy. The seen-tracking methods then treat index 0 as the
 * most recent notification and compare its date with a single string kept in PrefsStore under
 * last_seen_notification. So load must run before hasUnseenNotification or markNotificationSeen
 * give meaningful answers.
 */
package net.welrania.free.vpn.proxy.client.ui.notifications.remote;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import net.welrania.protoconfid.sdk.Analytics;
import net.welrania.protoconfid.sdk.PrefsStore;

import org.json.JSONObject;

public class NotificationStore
{
    private List<NotificationItem> notifications = new ArrayList<>();

    public void load(JSONObject json)
    {
        if(json == null)
            return;

        try
        {
            // The list is cleared only for non-null input, so load(null) keeps the previous list.
            notifications.clear();

            for (Iterator<String> iterator = json.keys(); iterator.hasNext(); )
            {
                String key = iterator.next();
                JSONObject notif = json.optJSONObject(key);

                // Keys whose value is not a JSON object are skipped; the key itself is passed as
                // the item's third constructor argument.
                if (notif != null)
                {
                    NotificationItem item = new NotificationItem(
                            notif.optString("title"),
                            notif.optString("url"),
                            key
                    );

                    notifications.add(item);
                }
            }

            final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");

            // newest first
            Collections.sort(notifications, new Comparator<NotificationItem>()
            {
                @Override
                public int compare(NotificationItem o1, NotificationItem o2)
                {
                    try
                    {
                        Date date1 = sdf.parse(o1.getDate());
                        // The arguments are swapped so that later dates sort first: 02.01.2020
                        // against 01.01.2020 gives a negative result, which places the January 2
                        // item ahead.
                        return sdf.parse(o2.getDate()).compareTo(date1);
                    }
                    catch (ParseException e)
                    {
                        e.printStackTrace();
                    }

                    // If either date fails to parse, the pair compares as equal.
                    return 0;
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Analytics.logException(e);
        }
    }

    public List<NotificationItem> getNotifications()
    {
        return notifications;
    }

    public boolean hasNotifications()
    {
        return notifications != null && notifications.size() > 0;
    }

    public boolean hasUnseenNotification(Context context)
    {
        if(context == null || notifications == null || notifications.size() < 1)
            return false;

        NotificationItem mostRecentNotification = notifications.get(0);

        if(mostRecentNotification == null)
            return false;

        String lastSeenNotifDate = PrefsStore.getString(context, "last_seen_notification", null);

        // While no date has been stored by markNotificationSeen, nothing counts as unseen.
        if(lastSeenNotifDate == null)
            return false;

        // This is plain string equality, so any change of the newest date, earlier or later,
        // counts as unseen.
        return !lastSeenNotifDate.equals(mostRecentNotification.getDate());
    }

    public void markNotificationSeen(Context context)
    {
        if(context == null || notifications == null || notifications.size() < 1)
            return;

        NotificationItem mostRecentNotification = notifications.get(0);

        if(mostRecentNotification == null)
            return;

        PrefsStore.putString(context, "last_seen_notification", mostRecentNotification.getDate());
    }
}
