// Stand-in for the AdMob mediation adapter for AppLovin: only names the bundle of AppLovin's request extras.
package com.applovin.mediation;

public class ApplovinAdapter {
}
