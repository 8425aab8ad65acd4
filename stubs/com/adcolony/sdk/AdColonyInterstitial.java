// Stand-in for the AdColony SDK's AdColonyInterstitial: a filled ad, which the stand-in never hands out.
package com.adcolony.sdk;

public class AdColonyInterstitial {
    private AdColonyInterstitial() {
    }

    public boolean show() {
        return false;
    }
}
