// Stand-in for the AdMob mediation adapter class: only names the bundle of AdMob's own request extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
