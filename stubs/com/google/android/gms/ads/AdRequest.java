// Stand-in for Google Mobile Ads (AdMob, com.google.android.gms.ads), which is not served here.
// No ad service is reached and no ad loads: see AdView.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
