package net.welrania.protoconfid.sdk;

import android.app.Activity;

/**
 * An app offered for install on the rewards screen, backed by an offer of the offer page.
 */
public class RewardedApp {
    private final Offer offer;

    public RewardedApp(Offer offer) {
        this.offer = offer;
    }

    public String getTitle() {
        return offer.getTitle();
    }

    public String getDescription() {
        return offer.getDescription();
    }

    public String getIconUrl() {
        return offer.getImageUrl();
    }

    /**
     * Opens the offer's page; subId tells the offer network whom to credit.
     */
    public void open(Activity activity, String subId) {
        offer.open(activity, subId);
    }
}
