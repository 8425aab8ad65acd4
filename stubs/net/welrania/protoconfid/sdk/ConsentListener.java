// Stand-in for the ad consent library's update listener: told how a consent-status update ended.
package net.welrania.protoconfid.sdk;

public interface ConsentListener {
    void onUpdated(ConsentInfo consentInfo);

    void onFailed(String errorDescription);
}
