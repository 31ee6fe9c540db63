// Stand-in for Google Mobile Ads (AdMob, com.google.android.gms.ads), which is not served here.
// No ad service is reached and no ad loads: see AdView.
package com.google.android.gms.ads;

/**
 * The ad events an AdView reports; each does nothing unless overridden.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }
}
