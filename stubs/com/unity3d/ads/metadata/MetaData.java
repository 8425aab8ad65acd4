// Stand-in for the Unity Ads SDK's MetaData: settings for Unity Ads, which no Unity Ads service here reads.
package com.unity3d.ads.metadata;

import android.content.Context;

public class MetaData {
    public MetaData(Context context) {
    }

    public boolean set(String key, Object value) {
        return true;
    }

    public void commit() {
    }
}
