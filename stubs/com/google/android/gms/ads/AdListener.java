// Stand-in for the AdMob SDK's AdListener: the callbacks an interstitial reports to.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
