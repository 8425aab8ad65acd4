package net.welrania.protoconfid.sdk;

import net.welrania.free.vpn.proxy.client.R;

/**
 * Countries with a flag drawable and a name string, for the upsell banner.
 */
public enum CountryFlag {
    CZ(R.drawable.flag_cz, R.string.country_cz),
    US(R.drawable.flag_us, R.string.country_us),
    DE(R.drawable.flag_de, R.string.country_de),
    NL(R.drawable.flag_nl, R.string.country_nl),
    GB(R.drawable.flag_gb, R.string.country_gb),
    FR(R.drawable.flag_fr, R.string.country_fr),
    SE(R.drawable.flag_se, R.string.country_se);

    private final int flagResId;
    private final int nameResId;

    CountryFlag(int flagResId, int nameResId) {
        this.flagResId = flagResId;
        this.nameResId = nameResId;
    }

    public static CountryFlag pickRandom() {
        CountryFlag[] all = values();
        return all[RandomUtils.randomInt(0, all.length - 1)];
    }

    public int getFlagResId() {
        return flagResId;
    }

    public int getNameResId() {
        return nameResId;
    }
}
