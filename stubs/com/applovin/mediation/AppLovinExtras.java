// Stand-in for the AdMob AppLovin adapter's AppLovinExtras: builds AppLovin's request extras.
package com.applovin.mediation;

import android.os.Bundle;

public class AppLovinExtras {
    private AppLovinExtras() {
    }

    public static class Builder {
        private boolean muteAudio;

        public Builder setMuteAudio(boolean muteAudio) {
            this.muteAudio = muteAudio;
            return this;
        }

        public Bundle build() {
            Bundle bundle = new Bundle();
            bundle.putBoolean("mute_audio", muteAudio);
            return bundle;
        }
    }
}
