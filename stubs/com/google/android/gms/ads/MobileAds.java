// Stand-in for Google Mobile Ads (AdMob, com.google.android.gms.ads), which is not served here.
// No ad service is reached and no ad loads: see AdView.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /** Nothing to set up: there is no ad service. */
    public static void initialize(Context context, String applicationId) {
    }
}
