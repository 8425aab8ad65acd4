package net.welrania.protoconfid.sdk;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.welrania.free.vpn.proxy.client.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One VPN server of the server list: where it is, who may use it, and its connections, one of
 * which the user may pick. Stored and passed around as its JSON text.
 */
public class ServerInfo {
    private String host;
    private String key;
    private String country;
    private String city;
    private String tag;
    private int accessPolicy;
    private boolean paid;
    private boolean tor;
    private List<ConnectionInfo> connections = new ArrayList<>();
    /**
     * Index into connections; -1 while none is picked.
     */
    private int selectedConnection = -1;

    /**
     * Reads an entry of the server list (or a stored server). An entry without a host is refused.
     */
    public boolean load(JSONObject json) {
        if (json == null) {
            return false;
        }

        this.host = json.optString("host", null);
        if (this.host == null || this.host.length() < 1) {
            return false;
        }

        this.key = json.optString("key", null);
        this.country = json.optString("country", null);
        this.city = json.optString("city", null);
        this.tag = json.optString("tag", null);
        this.accessPolicy = json.optInt("accessPolicy", 0);
        this.paid = json.optBoolean("paid", false);
        this.tor = json.optBoolean("tor", false);

        this.connections = new ArrayList<>();
        JSONArray list = json.optJSONArray("connections");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.optJSONObject(i);
                if (item != null) {
                    this.connections.add(new ConnectionInfo(item.optString("name", null), item.optString("host", null)));
                }
            }
        }

        this.selectedConnection = json.optInt("selectedConnection", -1);
        return true;
    }

    /**
     * Text from toJsonString; null or text that is not a JSON object gives false.
     */
    public boolean parse(String text) {
        if (text == null) {
            return false;
        }

        try {
            return this.load(new JSONObject(text));
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * The same keys load reads, the picked connection included.
     */
    public String toJsonString() {
        try {
            JSONObject json = new JSONObject();
            json.put("host", this.host);
            json.putOpt("key", this.key);
            json.putOpt("country", this.country);
            json.putOpt("city", this.city);
            json.putOpt("tag", this.tag);
            json.put("accessPolicy", this.accessPolicy);
            json.put("paid", this.paid);
            json.put("tor", this.tor);

            JSONArray list = new JSONArray();
            for (ConnectionInfo connection : this.connections) {
                list.put(new JSONObject().putOpt("name", connection.getName()).putOpt("host", connection.getHost()));
            }

            json.put("connections", list);
            json.put("selectedConnection", this.selectedConnection);
            return json.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    public String getHost() {
        return this.host;
    }

    public String getKey() {
        return this.key;
    }

    public String getCityName() {
        return this.city;
    }

    public int getAccessPolicy() {
        return this.accessPolicy;
    }

    public boolean isPaid() {
        return this.paid;
    }

    public boolean isTor() {
        return this.tor;
    }

    public List<ConnectionInfo> getConnections() {
        return this.connections;
    }

    public int getSelectedConnection() {
        return this.selectedConnection;
    }

    public void setSelectedConnection(int index) {
        this.selectedConnection = index;
    }

    /**
     * Host of the picked connection; null while none is picked.
     */
    public String getSelectedConnectionHost() {
        ConnectionInfo connection = this.getSelected();
        return connection == null ? null : connection.getHost();
    }

    /**
     * The country's name in the language of the context, from its two-letter code.
     */
    public String getCountryName(Context context) {
        if (this.country == null) {
            return null;
        }

        return new Locale("", this.country).getDisplayCountry(context.getResources().getConfiguration().locale);
    }

    /**
     * The drawable flag_<code>, or flag_default for a country without one.
     */
    public int getFlagResId(Context context) {
        int id = 0;
        if (this.country != null) {
            id = context.getResources().getIdentifier("flag_" + this.country.toLowerCase(Locale.US), "drawable", context.getPackageName());
        }

        return id != 0 ? id : R.drawable.flag_default;
    }

    /**
     * "Country - City"; the picked connection's name stands in for the city.
     */
    public String formatLabel(Context context) {
        String name = this.getCountryName(context);
        ConnectionInfo connection = this.getSelected();
        String place = connection != null && connection.getName() != null ? connection.getName() : this.city;
        if (name == null) {
            return place;
        }

        return place == null || place.length() < 1 ? name : name + " - " + place;
    }

    /**
     * Shows the server's tag in the view, or hides the view when it has none.
     */
    public void applyTag(TextView view) {
        if (this.tag == null || this.tag.length() < 1) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(this.tag);
            view.setVisibility(View.VISIBLE);
        }
    }

    private ConnectionInfo getSelected() {
        if (this.selectedConnection < 0 || this.selectedConnection >= this.connections.size()) {
            return null;
        }

        return this.connections.get(this.selectedConnection);
    }

    /**
     * One way into the server: a display name and the host to ask for.
     */
    public static class ConnectionInfo {
        private final String name;
        private final String host;

        public ConnectionInfo(String name, String host) {
            this.name = name;
            this.host = host;
        }

        public String getName() {
            return this.name;
        }

        public String getHost() {
            return this.host;
        }
    }
}
