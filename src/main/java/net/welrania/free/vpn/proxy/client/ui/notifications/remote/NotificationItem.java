package net.welrania.free.vpn.proxy.client.ui.notifications.remote;

/**
 * One remote notification: its title, the page it opens and its date ("dd.MM.yyyy", its key).
 */
public class NotificationItem
{
    private String title;
    private String url;
    private String date;

    public NotificationItem(String title, String url, String date)
    {
        this.title = title;
        this.url = url;
        this.date = date;
    }

    public String getTitle()
    {
        return title;
    }

    public String getUrl()
    {
        return url;
    }

    public String getDate()
    {
        return date;
    }
}
