/*
 * Holds the server list fetched from the API and delivers it to callers through
 * OnServersLoadedListener. fetchServers returns the cached list while it is non-empty and at most
 * 3600 seconds old. Otherwise it sends an ApiRequest, and parseServers turns the JSON reply into
 * ServerInfo items. The listener receives null when there is no activity or the request fails.
 */
package net.welrania.free.vpn.proxy.client.ui.servers;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import net.welrania.free.vpn.proxy.client.AppConstants;
import net.welrania.protoconfid.sdk.ApiRequest;
import net.welrania.protoconfid.sdk.AppUtils;
import net.welrania.protoconfid.sdk.ResultListenerAdapter;
import net.welrania.protoconfid.sdk.ServerInfo;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerListRepository {


    public interface OnServersLoadedListener {
        void onServersLoaded(List<ServerInfo> servers);
    }

    private List<ServerInfo> servers;
    /**
     * -1 until the first parse, which keeps the cache check from passing before any fetch has
     * happened.
     */
    private long lastFetchTime = -1;

    public List<ServerInfo> getServers() {
        return servers;
    }

    /**
     * A null array keeps the previous list and timestamp. Items that are not objects, or that
     * ServerInfo.load rejects, are skipped, so the list can be shorter than the array, or empty.
     */
    public void parseServers(JSONArray array) {
        if (array == null) {
            return;
        }

        servers = new ArrayList<>();
        for (int i=0;i<array.length();i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                ServerInfo si = new ServerInfo();
                if (si.load(item)) {
                    servers.add(si);
                }
            }
        }

        // Cache age is measured from this stamp against the 3600 limit, in AppUtils.currentTimeSeconds
        // units.
        lastFetchTime = AppUtils.currentTimeSeconds();
    }

    public void fetchServers(final Activity activity, boolean forceRefresh, final OnServersLoadedListener listener) {
        if (activity == null) {
            if (listener != null) {
                listener.onServersLoaded(null);
            }

            return;
        }

        // reuse the cached list while it is recent enough
        if (!forceRefresh && servers != null && servers.size() > 0 && lastFetchTime != -1) {
            // Example: for a list fetched at time 1000, a call at 4600 reuses it (3600 is within
            // the limit), while a call at 4601 fetches again. With an activity, an empty cached
            // list is always fetched again.
            if ((AppUtils.currentTimeSeconds() - lastFetchTime) <= 3600) {
                if (listener != null) {
                    listener.onServersLoaded(servers);
                }

                return;
            }
        }


        new ApiRequest((byte) 21,  AppConstants.getSession(), activity, new ResultListenerAdapter() {
            @Override
            public void onJsonResult(int resultCode, JSONObject data) {
                // A reply with no "payload" array leaves servers as it was, so the listener gets
                // the old list, or null.
                ServerListRepository.this.parseServers(data.optJSONArray("payload"));

                if (listener != null) {
                    listener.onServersLoaded(servers);
                }
            }

            // Any outcome other than a JSON result is reported to the listener as null.
            @Override
            public void onResult(int resultCode, Object data) {
                if (listener != null) {
                    listener.onServersLoaded(null);
                }
            }
        }).execute();
    }
}
