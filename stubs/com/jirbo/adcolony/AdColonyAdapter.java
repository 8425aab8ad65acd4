// Stand-in for the AdMob mediation adapter for AdColony: only names the bundle of AdColony's request extras.
package com.jirbo.adcolony;

public class AdColonyAdapter {
}
