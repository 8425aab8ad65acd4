// Stand-in for the AdColony SDK's AdColonyAppOptions: the app options given to AdColony.configure, which sends them nowhere.
package com.adcolony.sdk;

public class AdColonyAppOptions {
    public AdColonyAppOptions setUserID(String userId) {
        return this;
    }

    public AdColonyAppOptions setGDPRRequired(boolean gdprRequired) {
        return this;
    }
}
